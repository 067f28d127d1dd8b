/*
 * Immutable entity snapshot of id, type, block position and facing; at and facing return a copy
 * with one field replaced, leaving the original unchanged.
 */
package telretra.content.world;

import telretra.compat.RecordInfo;
import telretra.content.ContentId;

@RecordInfo({"id", "type", "position", "facing"})
public record EntityState(
        long id,
        ContentId type,
        BlockPos position,
        Direction facing
) {
    public EntityState at(BlockPos newPosition) {
        return new EntityState(id, type, newPosition, facing);
    }

    public EntityState facing(Direction newFacing) {
        return new EntityState(id, type, position, newFacing);
    }
}
