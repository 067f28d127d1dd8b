// Stand-in for the Forge host (1.16.5): the loaded mods, filled by the loader.
package net.minecraftforge.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

import org.jspecify.annotations.Nullable;

/** The loaded mods and their files, by mod id. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> containers = new ConcurrentHashMap<>();
    private final Map<String, ModFileInfo> files = new ConcurrentHashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** Adds a mod and its file. */
    public void add(ModContainer container, ModFileInfo file) {
        containers.put(container.getModId(), container);
        files.put(container.getModId(), file);
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId);
    }

    /** The file of mod {@code modId}, or null. */
    public @Nullable ModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }
}
