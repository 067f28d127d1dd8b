// Stand-in for the host game (Minecraft 1.16.5): values item models switch on; kept but never drawn, written from the mod's calls alone.
package net.minecraft.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

import org.jspecify.annotations.Nullable;

public final class ItemModelsProperties {
    private static final Map<Item, Map<ResourceLocation, Getter>> PROPERTIES = new ConcurrentHashMap<>();

    private ItemModelsProperties() {
    }

    /** Registers the property of the item's model. */
    public static void func_239418_a_(Item item, ResourceLocation name, Getter getter) {
        PROPERTIES.computeIfAbsent(item, i -> new ConcurrentHashMap<>()).put(name, getter);
    }

    /** The property's value for a stack, or null when none is registered. */
    public static @Nullable Getter property(Item item, ResourceLocation name) {
        // Only per-item registrations are looked up here; the game also answers built-in
        // properties such as damage and cooldown for every item.
        Map<ResourceLocation, Getter> properties = PROPERTIES.get(item);
        return properties == null ? null : properties.get(name);
    }

    /** Computes a model property of a stack. */
    @FunctionalInterface
    public interface Getter {
        float call(ItemStack stack, @Nullable World level, @Nullable LivingEntity entity);
    }
}
