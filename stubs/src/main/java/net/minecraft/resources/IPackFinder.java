// Stand-in for the Minecraft host (1.16.5): finds packs to offer (inert here).
package net.minecraft.resources;

import java.util.function.Consumer;

/** Offers the packs it finds to {@code sink}, making each entry through {@code factory}. */
@FunctionalInterface
public interface IPackFinder {
    void findPacks(Consumer<ResourcePackInfo> sink, ResourcePackInfo.IFactory factory);
}
