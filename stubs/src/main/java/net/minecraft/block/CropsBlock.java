// Stand-in for the host game (Minecraft 1.16.5): a crop that grows on farmland, written from the mod's calls alone.
package net.minecraft.block;

public class CropsBlock extends Block {
    /**
     * This stub has no age property, unlike the game's crop, which grows through ages 0 to 7.
     */
    public CropsBlock(AbstractBlock.Properties properties) {
        super(properties);
    }
}
