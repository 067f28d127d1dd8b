package telretra.compat.world;

import net.minecraft.init.Biomes;
import net.minecraft.world.DimensionType;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.biome.BiomeProviderSingle;
import net.minecraft.world.gen.IChunkGenerator;

/**
 * The world provider behind {@link ArenaDimension}'s level: a single plains biome, sky light, the
 * void {@link ArenaGenerator}, no respawning and not a surface world.
 */
public final class ArenaProvider extends WorldProvider {

   @Override
   protected void func_76572_b() {
      // Every position gets the same biome, so biome lookups never vary across the arena.
      this.field_76578_c = new BiomeProviderSingle(Biomes.field_76772_c);
      this.field_191067_f = true;   // the arena has sky light
   }

   @Override
   public DimensionType func_186058_p() {
      // Null until ArenaDimension.install has run.
      return ArenaDimension.type();
   }

   @Override
   public IChunkGenerator func_186060_c() {
      // A fresh generator on every call. It keeps no state beyond the world it is given.
      return new ArenaGenerator(field_76579_a);
   }

   @Override
   public boolean func_76567_e() {
      return false;   // players never respawn here
   }

   @Override
   public boolean func_76569_d() {
      return false;   // not a surface world
   }
}
