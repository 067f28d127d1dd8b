// Stand-in for the host game (Minecraft 1.16.5): the kind of a level, written from the mod's calls alone.
package net.minecraft.world;

import net.minecraft.util.ResourceLocation;

public final class DimensionType {
    private final ResourceLocation id;

    /** The level kind named {@code id} (as in a data pack's {@code dimension_type} folder). */
    public DimensionType(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation id() {
        return id;
    }

    @Override
    public String toString() {
        return "DimensionType{" + id + "}";
    }
}
