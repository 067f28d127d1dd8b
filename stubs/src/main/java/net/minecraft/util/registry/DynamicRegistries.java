// Stand-in for the Minecraft host (1.16.5): a world's data-driven registries (none are read here).
package net.minecraft.util.registry;

/** The registries a world loads from its data packs; the built-in registries serve every lookup here. */
public class DynamicRegistries {
    public DynamicRegistries() {
    }
}
