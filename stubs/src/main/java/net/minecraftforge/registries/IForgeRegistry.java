// Stand-in for the Forge host (1.16.5): a Forge registry, written from the mod's calls alone.
package net.minecraftforge.registries;

import java.util.Collection;

import net.minecraft.util.ResourceLocation;

import org.jspecify.annotations.Nullable;

/** Entries keyed by their registry names. */
public interface IForgeRegistry<V extends IForgeRegistryEntry<V>> {
    /** Registers a named entry under its name. */
    void register(V value);

    /** The entry named {@code id}, or null. */
    @Nullable V getValue(ResourceLocation id);

    /** The name {@code value} is registered under, or null. */
    @Nullable ResourceLocation getKey(V value);

    boolean containsKey(ResourceLocation id);

    Collection<V> getValues();

    /** The type of the entries. */
    Class<V> getRegistrySuperType();
}
