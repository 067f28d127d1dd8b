/*
 * Gives one slice of a program its read-only view of the world at slice start, plus the sink where
 * its commands go.
 */
package telretra.content.runtime;

import telretra.content.world.EntityState;
import telretra.content.world.WorldCommand;
import telretra.content.world.WorldSnapshot;

/**
 * What one slice of an automaton's program sees: the tick, a snapshot of the world taken at its
 * start, its own entity, and a sink for the commands it issues (applied at the tick boundary).
 */
public interface ExecutionContext {

    long tick();

    WorldSnapshot snapshot();

    EntityState self();

    /**
     * Commands are not applied during the slice, so snapshot() does not show the effect of
     * anything emitted in it.
     */
    void emit(WorldCommand command);
}
