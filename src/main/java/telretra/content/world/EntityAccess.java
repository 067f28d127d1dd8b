/*
 * Declares how code reads and changes a world's entities by numeric id: listing, looking up,
 * spawning, removing, moving and turning them. The changing methods report an unknown id or a
 * refusal through a boolean result rather than by throwing.
 */
package telretra.content.world;

import java.util.List;
import java.util.Optional;

import telretra.content.ContentId;

/** The entities of a world, by id: the automata and whatever else stands in it. */
public interface EntityAccess {

    /** Every entity, in a stable order. */
    List<EntityState> entities();

    /**
     * Looks up one entity by id; empty when no entity has that id.
     */
    Optional<EntityState> entity(long id);

    /** Creates an entity of {@code type} at {@code position}. */
    EntityState spawn(ContentId type, BlockPos position, Direction facing);

    /** Removes an entity; {@code false} when there was none. */
    boolean remove(long id);

    /** Moves an entity; {@code false} when it is unknown or the destination refuses it. */
    boolean moveEntity(long id, BlockPos destination);

    /** Turns an entity; {@code false} when it is unknown. */
    boolean turnEntity(long id, Direction facing);
}
