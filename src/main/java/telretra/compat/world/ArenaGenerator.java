package telretra.compat.world;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.entity.EnumCreatureType;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.ChunkPrimer;
import net.minecraft.world.gen.IChunkGenerator;

/**
 * The arena's terrain: nothing. Every chunk comes back empty, with no structures and no mob spawns.
 */
final class ArenaGenerator implements IChunkGenerator {

   /**
    * The world every generated chunk is created in.
    */
   private final World level;

   ArenaGenerator(World level) {
      this.level = level;
   }

   @Override
   public Chunk func_185932_a(int chunkX, int chunkZ) {
      // A fresh primer is all air, so the chunk holds no blocks.
      Chunk chunk = new Chunk(level, new ChunkPrimer(), chunkX, chunkZ);
      chunk.func_76603_b();   // build the sky light map
      return chunk;
   }

   @Override
   public void func_185931_b(int chunkX, int chunkZ) {
      // nothing generates, so there is nothing on the chunk to decorate
   }

   @Override
   public boolean func_185933_a(Chunk chunk, int chunkX, int chunkZ) {
      return false;           // no structures
   }

   @Override
   public List<Biome.SpawnListEntry> func_177458_a(EnumCreatureType creatureType, BlockPos pos) {
      return Collections.emptyList();      // no mob spawns
   }

   @Nullable
   @Override
   public BlockPos func_180513_a(World world, String structureName, BlockPos pos, boolean flag) {
      // Callers must handle null, as this lookup never finds anything.
      return null;          // there is never a structure to find
   }

   @Override
   public void func_180514_a(Chunk chunk, int chunkX, int chunkZ) {
      // nothing generates, so there is no structure to place onto the chunk
   }

   @Override
   public boolean func_193414_a(World world, String structureName, BlockPos pos) {
      // No structure is ever reported at any position, in line with the null lookup above.
      return false;
   }
}
