// Stand-in for the Minecraft host (1.16.5): a pack on offer, with how to open it (inert here).
package net.minecraft.resources;

import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/** A pack's id, whether it is always on, how to open it, its priority and its source. */
public class ResourcePackInfo {
    /** Where the pack goes in the load order. */
    public enum Priority {
        TOP, BOTTOM
    }

    /** Makes the pack's entry from what a finder found. */
    @FunctionalInterface
    public interface IFactory {
        @Nullable ResourcePackInfo create(String id, boolean required, Supplier<IResourcePack> pack, Priority priority, IPackNameDecorator decorator);
    }

    private final String id;
    private final boolean required;
    private final Supplier<IResourcePack> pack;
    private final Priority priority;
    private final IPackNameDecorator decorator;

    public ResourcePackInfo(String id, boolean required, Supplier<IResourcePack> pack, Priority priority, IPackNameDecorator decorator) {
        this.id = id;
        this.required = required;
        this.pack = pack;
        this.priority = priority;
        this.decorator = decorator;
    }

    /** The entry for the pack {@code pack} opens, made through {@code factory}. */
    public static @Nullable ResourcePackInfo func_195793_a(String id, boolean required, Supplier<IResourcePack> pack,
            IFactory factory, Priority priority, IPackNameDecorator decorator) {
        // The pack is not opened here; the game opens it to read its pack metadata and gives null,
        // without calling the factory, when that metadata is missing.
        return factory.create(id, required, pack, priority, decorator);
    }

    public String id() {
        return id;
    }

    public boolean required() {
        return required;
    }

    /** Opens the pack. */
    public IResourcePack open() {
        return pack.get();
    }

    public Priority priority() {
        return priority;
    }

    public IPackNameDecorator decorator() {
        return decorator;
    }
}
