// Stand-in for the host game (Minecraft 1.16.5): a kind of advancement criterion; inert, written from the mod's calls alone.
package net.minecraft.advancements;

import net.minecraft.util.ResourceLocation;

/**
 * The game's interface also has listener and instance-reading methods, which this stub lacks.
 */
public interface ICriterionTrigger<T> {
    ResourceLocation func_192163_a();
}
