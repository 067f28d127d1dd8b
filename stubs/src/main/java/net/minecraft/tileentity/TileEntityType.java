// Stand-in for the host game (Minecraft 1.16.5): a kind of tile entity and its factory, written from the mod's calls alone.
package net.minecraft.tileentity;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.block.Block;
import net.minecraftforge.registries.ForgeRegistryEntry;

import org.jspecify.annotations.Nullable;

public class TileEntityType<T extends TileEntity> extends ForgeRegistryEntry<TileEntityType<?>> {
    private final Supplier<? extends T> factory;
    /**
     * The set is kept but never checked here; the game uses it to test whether a block may hold
     * this type.
     */
    private final Set<Block> validBlocks;

    public TileEntityType(Supplier<? extends T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    /** A new tile entity of this type. */
    public @Nullable T create() {
        return factory.get();
    }

    public static final class Builder<T extends TileEntity> {
        private final Supplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(Supplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        public static <T extends TileEntity> Builder<T> func_223042_a(Supplier<T> factory, Block... validBlocks) {
            // Set.of throws on a repeated block, where the game's builder keeps one copy.
            return new Builder<>(factory, Set.of(validBlocks));
        }

        /** The type; the data fixer type is not used here. */
        public TileEntityType<T> func_206865_a(@Nullable Object dataFixerType) {
            return new TileEntityType<>(factory, validBlocks);
        }
    }
}
