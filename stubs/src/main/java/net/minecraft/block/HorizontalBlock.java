// Stand-in for the host game (Minecraft 1.16.5): a block facing one of the four horizontal sides, written from the mod's calls alone.
package net.minecraft.block;

import java.util.Arrays;

import net.minecraft.state.EnumProperty;
import net.minecraft.util.Direction;

/**
 * This stub never turns or mirrors the facing; the game's horizontal block rotates it.
 */
public abstract class HorizontalBlock extends Block {
    /** The side the block faces: north, south, west or east. */
    public static final EnumProperty<Direction> field_185512_D = EnumProperty.of("facing", Direction.class,
            Arrays.stream(Direction.values()).filter(d -> d != Direction.UP && d != Direction.DOWN).toList());

    protected HorizontalBlock(AbstractBlock.Properties properties) {
        super(properties);
    }
}
