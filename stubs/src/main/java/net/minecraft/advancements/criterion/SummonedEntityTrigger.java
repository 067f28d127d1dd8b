// Stand-in for the host game (Minecraft 1.16.5): the trigger of summoning an entity; inert, written from the mod's calls alone.
package net.minecraft.advancements.criterion;

import net.minecraft.advancements.ICriterionTrigger;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.ResourceLocation;

/**
 * Keeps no listeners in this stub, so a summon grants nothing, unlike the game's trigger.
 */
public class SummonedEntityTrigger implements ICriterionTrigger<CriterionInstance> {
    @Override
    public ResourceLocation func_192163_a() {
        return new ResourceLocation("summoned_entity");
    }

    /** The player summoned the entity; no advancement listens here. */
    public void func_192229_a(ServerPlayerEntity player, Entity entity) {
    }
}
