// Stand-in for the host game (Minecraft 1.16.5): the structure templates of the loaded data, written from the mod's calls alone.
package net.minecraft.world.gen.feature.template;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.util.ResourceLocation;

import org.jspecify.annotations.Nullable;

/** Templates are read once from {@code data/<namespace>/structures/<path>.nbt} on the class path. */
public class TemplateManager {
    private final Map<ResourceLocation, Optional<Template>> templates = new ConcurrentHashMap<>();

    /** The template, or null when no structure file has that id. */
    public @Nullable Template func_200219_b(ResourceLocation id) {
        return templates.computeIfAbsent(id, TemplateManager::read).orElse(null);
    }

    private static Optional<Template> read(ResourceLocation id) {
        String path = "data/" + id.func_110624_b() + "/structures/" + id.func_110623_a() + ".nbt";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = TemplateManager.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                return Optional.empty();
            }
            Template template = new Template();
            template.load(CompressedStreamTools.readCompressed(in));
            return Optional.of(template);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read the structure " + path, e);
        }
    }
}
