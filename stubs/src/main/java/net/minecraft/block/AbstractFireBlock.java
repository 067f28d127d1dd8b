// Stand-in for the host game (Minecraft 1.16.5): the base of fire blocks, written from the mod's calls alone.
package net.minecraft.block;

public abstract class AbstractFireBlock extends Block {
    /**
     * This stub takes no fire damage amount, unlike the game's constructor.
     */
    protected AbstractFireBlock(AbstractBlock.Properties properties) {
        super(properties);
    }
}
