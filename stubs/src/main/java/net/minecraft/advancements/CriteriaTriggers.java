// Stand-in for the host game (Minecraft 1.16.5): the registered criterion triggers, written from the mod's calls alone.
package net.minecraft.advancements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.advancements.criterion.SummonedEntityTrigger;
import net.minecraft.util.ResourceLocation;

public final class CriteriaTriggers {
    /**
     * Only the summoned-entity trigger is registered in this stub; the game's table registers
     * every vanilla trigger.
     */
    private static final Map<ResourceLocation, ICriterionTrigger<?>> TRIGGERS = new ConcurrentHashMap<>();

    /** The trigger of a player summoning an entity. */
    public static final SummonedEntityTrigger field_192133_m = func_192118_a(new SummonedEntityTrigger());

    private CriteriaTriggers() {
    }

    /** Registers the trigger under its id; an id is registered once. */
    public static <T extends ICriterionTrigger<?>> T func_192118_a(T trigger) {
        if (TRIGGERS.putIfAbsent(trigger.func_192163_a(), trigger) != null) {
            throw new IllegalArgumentException("Duplicate criterion id " + trigger.func_192163_a());
        }
        return trigger;
    }
}
