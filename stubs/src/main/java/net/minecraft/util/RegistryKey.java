// Stand-in for the Minecraft host (1.16.5): a registry key, written from the mod's calls alone.
package net.minecraft.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.registry.Registry;

/** The key of an entry in one registry: the registry's own id and the entry's id. Keys are interned. */
public final class RegistryKey<T> {
    private static final Map<String, RegistryKey<?>> KEYS = new ConcurrentHashMap<>();

    private final ResourceLocation registry;
    private final ResourceLocation location;

    private RegistryKey(ResourceLocation registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    /** The key of {@code location} in the registry that {@code registry} names. */
    @SuppressWarnings("unchecked")
    public static <T> RegistryKey<T> func_240903_a_(RegistryKey<? extends Registry<T>> registry, ResourceLocation location) {
        return (RegistryKey<T>) KEYS.computeIfAbsent(registry.location + " / " + location, k -> new RegistryKey<>(registry.location, location));
    }

    /** The key of a registry itself, in the root registry. */
    @SuppressWarnings("unchecked")
    public static <T> RegistryKey<Registry<T>> ofRegistry(ResourceLocation location) {
        ResourceLocation root = new ResourceLocation("root");
        return (RegistryKey<Registry<T>>) KEYS.computeIfAbsent(root + " / " + location, k -> new RegistryKey<>(root, location));
    }

    /** The entry's id. */
    public ResourceLocation func_240901_a_() {
        return location;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + location + "]";
    }
}
