// Stand-in for the host game (Minecraft 1.16.5): the base of criterion triggers; no advancement listens here, written from the mod's calls alone.
package net.minecraft.advancements.criterion;

import java.util.function.Predicate;

import com.google.gson.JsonObject;

import net.minecraft.advancements.ICriterionTrigger;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.loot.ConditionArrayParser;

/**
 * No listeners are kept in this stub, so triggering grants nothing, unlike the game, which grants
 * matching criteria to listening advancements.
 */
public abstract class AbstractCriterionTrigger<T extends CriterionInstance> implements ICriterionTrigger<T> {
    /** Reads a criterion of this trigger from an advancement's JSON. */
    protected abstract T func_230241_b_(JsonObject json, EntityPredicate.AndPredicate player, ConditionArrayParser conditions);

    /** Awards the criteria of the player's advancements that the test accepts; none are tracked here. */
    protected void func_235959_a_(ServerPlayerEntity player, Predicate<T> test) {
    }
}
