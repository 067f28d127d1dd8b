// Stand-in for the Forge host (1.16.5): the common base of registry entries (blocks, items, types).
package net.minecraftforge.registries;

import net.minecraft.util.ResourceLocation;

import org.jspecify.annotations.Nullable;

/** Keeps the registry name; it can be set once. */
public abstract class ForgeRegistryEntry<V> implements IForgeRegistryEntry<V> {
    private @Nullable ResourceLocation registryName;

    @Override
    @SuppressWarnings("unchecked")
    public final V setRegistryName(ResourceLocation name) {
        // Giving the same name again passes here, while Forge throws once any name is set.
        if (registryName != null && !registryName.equals(name)) {
            throw new IllegalStateException("already named " + registryName + ", cannot rename to " + name);
        }
        registryName = name;
        return (V) this;
    }

    @Override
    public final @Nullable ResourceLocation getRegistryName() {
        return registryName;
    }
}
