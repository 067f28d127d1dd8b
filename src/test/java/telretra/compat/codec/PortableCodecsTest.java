/*
 * Exercises the PortableCodecs helpers through a record codec over Gson JSON: a required long with
 * a range check, an optional int with a default, and an optional bounded list. read parses a JSON
 * string, and write encodes and unwraps the result with orThrow. The tests cover round trips,
 * defaults left out of the output, failure messages, and the checks that also run on encoding.
 */
package telretra.compat.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

class PortableCodecsTest {

    record Entry(String name, long ticks, int count, Optional<List<String>> tags) {
    }

    /**
     * ticks must lie in 0 to 100, count must lie in 1 to 9 and reads as 1 when absent, and tags
     * holds at most two strings and reads as empty when absent.
     */
    private static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("name").forGetter(Entry::name),
            PortableCodecs.validate(Codec.LONG, Codec.checkRange(0L, 100L)).fieldOf("ticks").forGetter(Entry::ticks),
            PortableCodecs.optionalField(Codec.intRange(1, 9), "count", 1).forGetter(Entry::count),
            PortableCodecs.optionalField(PortableCodecs.listOf(Codec.STRING, 0, 2), "tags").forGetter(Entry::tags))
            .apply(i, Entry::new));

    /**
     * Returns the DataResult unchanged so tests can inspect both the value and the error message.
     */
    private static DataResult<Entry> read(String json) {
        return CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json));
    }

    private static String write(Entry entry) {
        return PortableCodecs.orThrow(CODEC.encodeStart(JsonOps.INSTANCE, entry)).toString();
    }

    @Test
    void roundTripsThroughJsonWithDefaultsLeftOut() {
        Entry full = new Entry("a", 5L, 3, Optional.of(List.of("x", "y")));
        // Fields are written in the order of the group, so the expected JSON depends on that
        // order.
        assertEquals("{\"name\":\"a\",\"ticks\":5,\"count\":3,\"tags\":[\"x\",\"y\"]}", write(full));
        assertEquals(full, PortableCodecs.orThrow(read(write(full))));

        Entry plain = new Entry("b", 0L, 1, Optional.empty());
        // A count equal to its default 1 and an empty tags are both left out, and reading that
        // short JSON back restores an equal Entry.
        assertEquals("{\"name\":\"b\",\"ticks\":0}", write(plain));
        assertEquals(plain, PortableCodecs.orThrow(read("{\"name\":\"b\",\"ticks\":0}")));
    }

    @Test
    void missingOrBadFieldsFail() {
        DataResult<Entry> missing = read("{\"ticks\":5}");
        assertTrue(missing.result().isEmpty());
        // A missing required field fails with a message that names the field.
        assertTrue(PortableCodecs.message(missing).orElseThrow().contains("name"));

        DataResult<Entry> outOfRange = read("{\"name\":\"a\",\"ticks\":101}");
        assertTrue(outOfRange.result().isEmpty());
        assertTrue(PortableCodecs.message(outOfRange).orElseThrow().contains("ticks"));

        // An optional field that is present must hold a good value.
        assertTrue(read("{\"name\":\"a\",\"ticks\":5,\"count\":0}").result().isEmpty());
        // The string "3" where an int is expected fails rather than being converted.
        assertTrue(read("{\"name\":\"a\",\"ticks\":5,\"count\":\"3\"}").result().isEmpty());
        // Three tags exceed the maximum of two.
        assertTrue(read("{\"name\":\"a\",\"ticks\":5,\"tags\":[\"x\",\"y\",\"z\"]}").result().isEmpty());

        // The checks also run on writing.
        DataResult<JsonElement> written = CODEC.encodeStart(JsonOps.INSTANCE, new Entry("a", -1L, 1, Optional.empty()));
        // A ticks of -1 is below 0, so encoding fails as well and names the field.
        assertTrue(written.result().isEmpty());
        assertTrue(PortableCodecs.message(written).orElseThrow().contains("ticks"));
    }

    @Test
    void failCarriesItsMessageToOrThrow() {
        // fail gives an error result whose message comes back through message and becomes the
        // IllegalStateException message in orThrow.
        DataResult<String> failed = PortableCodecs.fail("no good");
        assertEquals(Optional.of("no good"), PortableCodecs.message(failed));
        assertEquals("no good", assertThrows(IllegalStateException.class, () -> PortableCodecs.orThrow(failed)).getMessage());
    }
}
