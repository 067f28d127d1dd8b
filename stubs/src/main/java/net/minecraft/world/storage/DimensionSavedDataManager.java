// Stand-in for the host game (Minecraft 1.16.5): a level's saved data files, written from the mod's calls alone.
package net.minecraft.world.storage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.IntNBT;
import net.minecraft.util.SharedConstants;

import org.jspecify.annotations.Nullable;

/**
 * Each data lives in {@code <folder>/<name>.dat}, compressed, as {@code {data: ..., DataVersion: n}}.
 * Without a folder the data are kept in memory only.
 */
public class DimensionSavedDataManager {
    private final @Nullable Path folder;
    private final Map<String, WorldSavedData> cache = new LinkedHashMap<>();

    public DimensionSavedDataManager(@Nullable Path folder) {
        this.folder = folder;
    }

    /** The data under the name: the one already in use, else the one the supplier makes (and reads). */
    @SuppressWarnings("unchecked")
    public synchronized <T extends WorldSavedData> T func_215752_a(Supplier<T> supplier, String name) {
        WorldSavedData known = cache.get(name);
        if (known != null) {
            return (T) known;
        }
        // Nothing is read from the file here, so the supplier must load its own data; the game
        // reads the file's data tag into the new data through func_76184_a.
        T made = supplier.get();
        cache.put(name, made);
        return made;
    }

    /** The whole tag of the file saved under the name; fails when there is no such file. */
    public CompoundNBT func_215755_a(String name, int dataVersion) throws IOException {
        if (folder == null) {
            throw new FileNotFoundException(name + ".dat (no save folder)");
        }
        Path file = folder.resolve(name + ".dat");
        if (!Files.exists(file)) {
            throw new FileNotFoundException(file.toString());
        }
        try (InputStream in = Files.newInputStream(file)) {
            return CompressedStreamTools.readCompressed(in);
        }
    }

    /** Writes every changed data to its file. */
    public synchronized void save() throws IOException {
        if (folder == null) {
            return;
        }
        Files.createDirectories(folder);
        for (Map.Entry<String, WorldSavedData> entry : cache.entrySet()) {
            WorldSavedData data = entry.getValue();
            if (!data.dirty()) {
                continue;
            }
            CompoundNBT file = new CompoundNBT();
            file.func_218657_a("data", data.func_189551_b(new CompoundNBT()));
            file.func_218657_a("DataVersion", IntNBT.of(SharedConstants.func_215069_a().getWorldVersion()));
            try (OutputStream out = Files.newOutputStream(folder.resolve(entry.getKey() + ".dat"))) {
                CompressedStreamTools.writeCompressed(file, out);
            }
            data.saved();
        }
    }
}
