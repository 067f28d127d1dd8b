// Stand-in for the host game (Minecraft 1.16.5): an entity that lives, written from the mod's calls alone.
package net.minecraft.entity;

import net.minecraft.world.World;

public abstract class LivingEntity extends Entity {
    /**
     * None of the game's health, attributes or effects are kept here.
     */
    protected LivingEntity(EntityType<? extends LivingEntity> type, World level) {
        super(type, level);
    }
}
