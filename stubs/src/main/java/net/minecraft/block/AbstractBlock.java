// Stand-in for the host game (Minecraft 1.16.5): the base of blocks with their build properties, written from the mod's calls alone.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.material.MaterialColor;
import net.minecraftforge.registries.ForgeRegistryEntry;

public abstract class AbstractBlock extends ForgeRegistryEntry<Block> {
    protected final Material material;
    protected final float hardness;
    protected final float resistance;
    protected final SoundType soundType;

    /**
     * Keeps only material, hardness, resistance and sound in this stub; the game's block also
     * takes collision, random ticking and friction from its properties.
     */
    protected AbstractBlock(Properties properties) {
        this.material = properties.material;
        this.hardness = properties.hardness;
        this.resistance = properties.resistance;
        this.soundType = properties.soundType;
    }

    /** How the block is drawn. */
    public BlockRenderType func_149645_b(BlockState state) {
        return BlockRenderType.MODEL;
    }

    public static class Properties {
        private final Material material;
        private final MaterialColor color;
        private float hardness;
        private float resistance;
        private SoundType soundType = SoundType.DEFAULT;

        Properties(Material material, MaterialColor color) {
            this.material = material;
            this.color = color;
        }

        public static Properties func_200949_a(Material material, MaterialColor color) {
            return new Properties(material, color);
        }

        /** Time to break (negative: unbreakable) and blast resistance. */
        public Properties func_200948_a(float hardness, float resistance) {
            this.hardness = hardness;
            this.resistance = Math.max(0.0F, resistance);
            return this;
        }
    }
}
