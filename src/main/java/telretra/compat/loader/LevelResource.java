package telretra.compat.loader;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.storage.FolderName;

/** A per-world directory resolved against a concrete server's save directory. */
public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource("");
    public static final LevelResource DATAPACK_DIR = new LevelResource("datapacks");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    /**
     * Always resolves from the server's save folder. An empty id yields the save directory itself,
     * and any other id resolves beneath it.
     */
    public Path in(MinecraftServer server) {
        Path root = server.func_240776_a_(FolderName.field_237253_i_).normalize();
        return id.isEmpty() ? root : root.resolve(id);
    }
}
