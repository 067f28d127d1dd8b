/*
 * Adds nothing to MinerEntity; EntityClasses maps the builder path to this class and constructor.
 */
package telretra.compat.registry;

import net.minecraft.world.World;

import telretra.common.automaton.MinerEntity;

public final class BuilderEntity extends MinerEntity {
    public BuilderEntity(EntityType<? extends MinerEntity> type, World world) {
        super(type, world);
    }
}
