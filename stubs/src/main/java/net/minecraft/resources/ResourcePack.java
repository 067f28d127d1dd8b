// Stand-in for the Minecraft host (1.16.5): the base of packs read from a file (inert here).
package net.minecraft.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.util.ResourceLocation;

/** A pack backed by a file or folder; subclasses read its entries. */
public abstract class ResourcePack implements IResourcePack {
    protected final File file;

    public ResourcePack(File file) {
        this.file = file;
    }

    /** The pack's name: its file's name. */
    @Override
    public String func_195762_a() {
        return file.getName();
    }

    /** Opens the entry at {@code path}. */
    protected abstract InputStream func_195766_a(String path) throws IOException;

    /** Whether the entry at {@code path} exists. */
    protected abstract boolean func_195768_c(String path);

    /** The namespaces with content of {@code type}. */
    public abstract Set<String> func_195759_a(ResourcePackType type);

    /** The resources under {@code path} in {@code namespace}, to {@code depth} levels, whose names pass {@code filter}. */
    public abstract Collection<ResourceLocation> func_225637_a_(ResourcePackType type, String namespace, String path, int depth, Predicate<String> filter);

    @Override
    public abstract void close();
}
