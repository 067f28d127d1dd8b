// Stand-in for the game's client (Minecraft 1.16.5): the level as the client sees it. Nothing is synced
// over the loopback: the client sees the integrated server's level as it is.
package net.minecraft.client.world;

import net.minecraft.entity.Entity;
import net.minecraft.world.World;

import org.jspecify.annotations.Nullable;

/** A client-side view of a level: entities and time are the viewed level's. */
public class ClientWorld extends World {
    private final World level;

    /** A view of {@code level}. */
    public ClientWorld(World level) {
        super(level.func_234923_W_(), true);
        this.level = level;
    }

    /** Whether this is a view of {@code level}. */
    public boolean views(World level) {
        return this.level == level;
    }

    /** The entity with the network id {@code id}, or null. */
    @Override
    public @Nullable Entity func_73045_a(int id) {
        // The viewed level's own entities come back here, while the game's client looks them up in
        // its own synced copies.
        return level.func_73045_a(id);
    }

    /** Ticks since the level began. */
    @Override
    public long func_82737_E() {
        return level.func_82737_E();
    }
}
