// Stand-in for the host game (Minecraft 1.16.5): the chunks of a server level, written from the mod's calls alone.
package net.minecraft.world.server;

import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.chunk.Chunk;

import org.jspecify.annotations.Nullable;

/** Every column of the level is loaded, and ticks with its entities. */
public class ServerChunkProvider {
    private final ServerWorld level;

    ServerChunkProvider(ServerWorld level) {
        this.level = level;
    }

    /** The loaded column, here any column. */
    public @Nullable Chunk func_225313_a(int chunkX, int chunkZ) {
        // Any column gives a fresh Chunk on each call here; the game gives null for a column that
        // is not loaded.
        return new Chunk(level.tileEntitiesInChunk(chunkX, chunkZ));
    }

    /** Whether entities in the column tick. */
    public boolean func_222865_a(ChunkPos pos) {
        return true;
    }
}
