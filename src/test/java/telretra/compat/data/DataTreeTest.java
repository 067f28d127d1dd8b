/*
 * Checks that a reader taken from in() is a snapshot. Values written through out() afterwards stay
 * invisible to it, while a fresh in() sees them.
 */
package telretra.compat.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import com.mojang.serialization.Codec;

class DataTreeTest {

    @Test
    void readersSeeWhatWasWrittenBeforeThemOnly() {
        DataTree tree = Data.tree();
        tree.out().putInt("ticks", 7);
        tree.out().put("name", Codec.STRING, "miner");
        // Taken after ticks and name but before late, so it holds only the first two keys.
        DataIn before = tree.in();
        tree.out().putString("late", "x");

        assertEquals(Optional.of(7), before.getInt("ticks"));
        assertEquals(Optional.of("miner"), before.get("name", Codec.STRING));
        assertFalse(before.has("late"));
        assertEquals(Optional.of("x"), tree.in().getString("late"));
    }
}
