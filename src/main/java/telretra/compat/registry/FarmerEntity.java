/*
 * Adds nothing to MinerEntity; EntityClasses maps the farmer path to this class and constructor.
 */
package telretra.compat.registry;

import net.minecraft.world.World;

import telretra.common.automaton.MinerEntity;

public final class FarmerEntity extends MinerEntity {
    public FarmerEntity(EntityType<? extends MinerEntity> type, World world) {
        super(type, world);
    }
}
