package telretra.compat.loader;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/** A per-world directory resolved against a concrete server's save directory. */
public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource("");
    public static final LevelResource DATAPACK_DIR = new LevelResource("datapacks");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    /**
     * Always resolves from the world returned for 0. An empty id yields the save directory itself,
     * and any other id resolves beneath it.
     */
    public Path in(MinecraftServer server) {
        Path root = server.func_71218_a(0).func_72860_G().func_75765_b().toPath();
        return id.isEmpty() ? root : root.resolve(id);
    }
}
