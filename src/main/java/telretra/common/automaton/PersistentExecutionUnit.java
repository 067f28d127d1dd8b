package telretra.common.automaton;

import telretra.content.runtime.ExecutionUnit;

/**
 * An {@linkplain ExecutionUnit execution unit} whose state can be saved with its miner and
 * revived through {@link ExecutionUnitFactory#restore}.
 */
public interface PersistentExecutionUnit extends ExecutionUnit {

    /** The unit's state, as {@link ExecutionUnitFactory#restore} takes it back. */
    byte[] saveState();

    /** The seed the unit was loaded with. */
    long seed();
}
