// Stand-in for the host game (Minecraft 1.16.5): one criterion of an advancement; inert, written from the mod's calls alone.
package net.minecraft.advancements.criterion;

import com.google.gson.JsonObject;

import net.minecraft.loot.ConditionArraySerializer;
import net.minecraft.util.ResourceLocation;

public abstract class CriterionInstance {
    private final ResourceLocation criterion;
    private final EntityPredicate.AndPredicate player;

    public CriterionInstance(ResourceLocation criterion, EntityPredicate.AndPredicate player) {
        this.criterion = criterion;
        this.player = player;
    }

    /** The criterion's conditions as JSON; the base writes none. */
    public JsonObject func_230240_a_(ConditionArraySerializer serializer) {
        // Writes nothing in this stub; the game's base writes the player conditions under
        // "player".
        return new JsonObject();
    }
}
