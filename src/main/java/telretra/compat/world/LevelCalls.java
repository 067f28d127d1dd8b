package telretra.compat.world;

import java.util.Optional;

import net.minecraft.block.properties.IProperty;
import net.minecraft.entity.Entity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.DimensionType;
import net.minecraft.world.World;

/**
 * Level and server helpers, kept in one place so callers share one spelling of each.
 */
public final class LevelCalls {

   /* Block update flags. */
   public static final int UPDATE_CLIENTS = 2;

   /**
    * The flags are bits that can be OR'ed together: UPDATE_ALL, 3, includes UPDATE_CLIENTS, 2.
    */
   public static final int UPDATE_ALL = 3;

   /**
    * A separate bit. Example: UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE is 18.
    */
   public static final int UPDATE_KNOWN_SHAPE = 16;

   private LevelCalls() {
   }

   /** Whether {@code entity}'s box is free of both the world's blocks and other entities. */
   public static boolean noCollision(World level, Entity entity) {
      AxisAlignedBB box = entity.func_174813_aQ();
      // The block check runs first, and && skips the entity check once it has failed.
      return level.func_184144_a(entity, box).isEmpty() && level.func_72917_a(box, entity);
   }

   /**
    * The parsed form of {@code property}'s value, empty when the text names no valid value.
    */
   public static <T extends Comparable<T>> Optional<T> parse(IProperty<T> property, String value) {
      com.google.common.base.Optional<T> parsed = property.func_185929_b(value);
      // Turns the Guava Optional into java.util.Optional; an absent value gives Optional.empty().
      return parsed.isPresent() ? Optional.of(parsed.get()) : Optional.empty();
   }

   /** The centre of the block at {@code pos}. */
   public static Vec3d centre(BlockPos pos) {
      // Example: block (2, 64, -3) gives (2.5, 64.5, -2.5), still inside that block.
      return new Vec3d(pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5, pos.func_177952_p() + 0.5);
   }

   /**
    * Whether the server is an integrated server opened to LAN; a dedicated server is never
    * counted as published.
    */
   public static boolean published(MinecraftServer server) {
      // The cast is reached only for a server that passes both tests.
      if (!server.func_71262_S() && server instanceof IntegratedServer) {
         IntegratedServer lan = (IntegratedServer) server;
         if (lan.func_71344_c()) {
            return true;
         }
      }
      return false;
   }

   /**
    * The name of the dimension registered under {@code id}, as a resource location.
    */
   public static ResourceLocation dimensionName(int id) {
      return new ResourceLocation(DimensionType.func_186069_a(id).func_186065_b());
   }

   /** The low 32 bits of a packed {@link net.minecraft.util.math.ChunkPos} long, its chunk x. */
   public static int chunkX(long chunkLong) {
      // Example: 0x00000002FFFFFFFF gives x -1.
      return (int) (chunkLong & 0xFFFFFFFFL);
   }

   /** The high 32 bits of a packed {@link net.minecraft.util.math.ChunkPos} long, its chunk z. */
   public static int chunkZ(long chunkLong) {
      // Example: 0x00000002FFFFFFFF gives z 2, and 0xFFFFFFFE00000000 gives z -2.
      return (int) (chunkLong >> 32 & 0xFFFFFFFFL);
   }
}
