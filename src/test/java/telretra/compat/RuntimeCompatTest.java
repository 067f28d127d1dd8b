/*
 * Checks that the RuntimeCompat helpers and the Span and SyscallImport records behave as the JDK
 * features they serve. It covers record equality, hashing and toString, concatenated exception
 * messages, the indexes the type-switch bootstrap returns, and the immutable collection factories,
 * each compared against fixed expected values.
 */
package telretra.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import telretra.lang.bytecode.SyscallImport;
import telretra.lang.source.Span;

class RuntimeCompatTest {

    @Test
    void backPortedRecordsGetRecordSemantics() {
        // Equal components must give equal records and equal hash codes, and changing only the
        // last component from 7 to 8 must break equality.
        Span span = new Span(2, 3, 7);
        assertEquals(new Span(2, 3, 7), span);
        assertEquals(new Span(2, 3, 7).hashCode(), span.hashCode());
        assertNotEquals(new Span(2, 3, 8), span);
        // The expected text fixes the component order (name, signature, argumentCount, cost) in
        // the generated toString.
        assertEquals("SyscallImport[name=bot_move, signature=ii, argumentCount=2, cost=5]",
                new SyscallImport("bot_move", "ii", 2, 5).toString());
    }

    @Test
    void backPortedConcatenationGivesTheJdkResult() {
        assertEquals("2:[3,7)", new Span(2, 3, 7).toString());
        // A start of 5 past an end of 1 is refused, and the message must show both offsets in
        // their given order.
        IllegalArgumentException thrown = assertThrows(IllegalArgumentException.class, () -> new Span(0, 5, 1));
        assertEquals("Invalid span offsets: [5, 1)", thrown.getMessage());
    }

    @Test
    void typeSwitchGivesTheFirstMatchingLabel() throws Throwable {
        MethodType type = MethodType.methodType(int.class, Object.class, int.class);
        // The bootstrap takes the labels Integer, CharSequence and String, and returns a handle
        // from (Object, int) to int, where the int is the label index to start searching from.
        CallSite site = RuntimeCompat.typeSwitch(MethodHandles.lookup(), "typeSwitch", type,
                Integer.class, CharSequence.class, String.class);
        // "text" searched from 0 skips Integer and matches CharSequence at 1, and from 2 it
        // matches String. A Double matches no label and yields 3, the label count, and null yields
        // -1.
        assertEquals(1, (int) site.getTarget().invokeExact((Object) "text", 0));
        assertEquals(2, (int) site.getTarget().invokeExact((Object) "text", 2));
        assertEquals(3, (int) site.getTarget().invokeExact((Object) 1.5, 0));
        assertEquals(-1, (int) site.getTarget().invokeExact((Object) null, 0));
    }

    @Test
    void immutableHelpersRefuseNullsAndChanges() {
        assertThrows(NullPointerException.class, () -> RuntimeCompat.listOf("a", null));
        assertThrows(NullPointerException.class, () -> RuntimeCompat.mapEntry("a", null));
        List<String> source = new ArrayList<>(List.of("a"));
        // The copy must not follow later changes to its source, and it must refuse changes itself.
        List<String> copy = RuntimeCompat.listCopyOf(source);
        source.add("b");
        assertEquals(List.of("a"), copy);
        assertThrows(UnsupportedOperationException.class, () -> copy.add("c"));
        // A duplicate element in setOf is an error rather than being silently collapsed.
        assertThrows(IllegalArgumentException.class, () -> RuntimeCompat.setOf("a", "a"));
        assertThrows(UnsupportedOperationException.class,
                () -> RuntimeCompat.mapOfVarargs("k", 1).put("j", 2));
    }
}
