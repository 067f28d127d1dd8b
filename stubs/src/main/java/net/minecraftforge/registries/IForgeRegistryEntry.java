// Stand-in for the Forge host (1.16.5): an entry of a Forge registry, named by its id.
package net.minecraftforge.registries;

import net.minecraft.util.ResourceLocation;

import org.jspecify.annotations.Nullable;

/** An entry that carries its own registry name. */
public interface IForgeRegistryEntry<V> {
    /** Names this entry; returns it, for registering in one expression. */
    V setRegistryName(ResourceLocation name);

    /** The name, or null before it is named. */
    @Nullable ResourceLocation getRegistryName();
}
