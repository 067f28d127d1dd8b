// Stand-in for the Forge host (1.16.5): a Forge registry over one of the game's registries.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.List;

import net.minecraft.util.RegistryKey;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.registry.Registry;

import org.jspecify.annotations.Nullable;

/** Files entries into the game registry it wraps, so both see the same ids. */
public final class ForgeRegistry<V extends IForgeRegistryEntry<V>> implements IForgeRegistry<V> {
    private final Class<V> type;
    private final Registry<? super V> registry;

    public ForgeRegistry(Class<V> type, Registry<? super V> registry) {
        this.type = type;
        this.registry = registry;
    }

    /** A registry of its own, not shared with a game registry. */
    public ForgeRegistry(Class<V> type, ResourceLocation name) {
        this(type, new Registry<V>(RegistryKey.ofRegistry(name)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void register(V value) {
        // An unnamed entry throws IllegalArgumentException here, where Forge throws
        // NullPointerException.
        ResourceLocation id = value.getRegistryName();
        if (id == null) {
            throw new IllegalArgumentException("an entry must be named before it is registered: " + value);
        }
        ((Registry<Object>) registry).put(id, value);
    }

    @Override
    public @Nullable V getValue(ResourceLocation id) {
        // An unknown id gives null here, whereas Forge returns the registry's default entry, such
        // as air for blocks.
        Object value = registry.func_241873_b(id).orElse(null);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public @Nullable ResourceLocation getKey(V value) {
        return ((Registry<Object>) registry).func_177774_c(value);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return getValue(id) != null;
    }

    @Override
    public Collection<V> getValues() {
        return registry.keySet().stream().map(this::getValue).filter(v -> v != null).toList();
    }

    @Override
    public Class<V> getRegistrySuperType() {
        return type;
    }
}
