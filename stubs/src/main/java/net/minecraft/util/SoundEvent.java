// Stand-in for the Minecraft host (1.16.5): a sound by its id (sounds are inert here).
package net.minecraft.util;

/** A sound, named by its id. */
public class SoundEvent {
    private final ResourceLocation name;

    public SoundEvent(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation name() {
        return name;
    }

    @Override
    public String toString() {
        return "SoundEvent[" + name + "]";
    }
}
