/*
 * Inside the TestGame harness, checks that a task given to NextTick.run runs once on the next
 * server tick and is not repeated afterwards.
 */
package telretra.compat.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static telretra.forge.TestGame.tick;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import telretra.forge.TestGame;

/** The loader registers NextTick from the mod file: a queued task runs at the next server tick. */
@ExtendWith(TestGame.class)
class NextTickTest {

    @Test
    void aQueuedTaskRunsAtTheNextServerTickAndNotBefore() {
        AtomicInteger runs = new AtomicInteger();
        NextTick.run(runs::incrementAndGet);
        // Queuing a task must not run it on the spot.
        assertEquals(0, runs.get());
        tick(1);
        assertEquals(1, runs.get());
        // A second tick leaves the count at 1, so a task is dropped once it has run.
        tick(1);
        assertEquals(1, runs.get());
    }
}
