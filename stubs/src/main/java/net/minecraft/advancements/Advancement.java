// Stand-in for the host game (Minecraft 1.16.5): an advancement; inert, written from the mod's calls alone.
package net.minecraft.advancements;

import net.minecraft.util.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;

    public Advancement(ResourceLocation id) {
        this.id = id;
    }
}
