// Stand-in for the host game (Minecraft 1.16.5): the structure templates of the loaded data, written from the mod's calls alone.
package net.minecraft.world.gen.feature.template;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.util.ResourceLocation;

import org.jspecify.annotations.Nullable;

/**
 * Templates are read once from {@code data/<namespace>/structures/<path>.nbt}: in the world's data
 * packs first (the pack folders with a {@code pack.mcmeta}, the last by name on top), then on the
 * class path. A reload of the data packs reads them again.
 */
public class TemplateManager {
    private final Path datapacks;
    private final Map<ResourceLocation, Optional<Template>> templates = new ConcurrentHashMap<>();

    /** The templates of the data packs in {@code datapacks} and of the class path. */
    public TemplateManager(Path datapacks) {
        this.datapacks = datapacks;
    }

    /** The template, or null when no structure file has that id. */
    public @Nullable Template func_200219_b(ResourceLocation id) {
        return templates.computeIfAbsent(id, this::read).orElse(null);
    }

    /** Forgets the templates read: the data packs were reloaded. */
    public void reload() {
        templates.clear();
    }

    private Optional<Template> read(ResourceLocation id) {
        String path = "data/" + id.func_110624_b() + "/structures/" + id.func_110623_a() + ".nbt";
        try (InputStream in = open(path)) {
            if (in == null) {
                return Optional.empty();
            }
            Template template = new Template();
            template.load(CompressedStreamTools.readCompressed(in));
            return Optional.of(template);
        } catch (IOException e) {
            // A file that exists but cannot be read fails here; the game logs the error and treats
            // the template as missing.
            throw new UncheckedIOException("cannot read the structure " + path, e);
        }
    }

    private @Nullable InputStream open(String path) throws IOException {
        if (Files.isDirectory(datapacks)) {
            try (Stream<Path> packs = Files.list(datapacks)) {
                // Only unzipped pack folders are scanned here, ordered by folder name; the game
                // reads its packs through its resource manager, zipped ones too, in the world's
                // enabled pack order.
                List<Path> files = packs.filter(pack -> Files.isRegularFile(pack.resolve("pack.mcmeta")))
                        .sorted(Comparator.comparing(pack -> pack.getFileName().toString()))
                        .map(pack -> pack.resolve(path)).filter(Files::isRegularFile).toList();
                if (!files.isEmpty()) {
                    return Files.newInputStream(files.getLast());
                }
            }
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = TemplateManager.class.getClassLoader();
        }
        return loader.getResourceAsStream(path);
    }
}
