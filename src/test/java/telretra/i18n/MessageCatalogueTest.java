/*
 * Tests the pieces of the i18n layer. A MessageCatalogue is parsed from JSON, written back and
 * refused with a line and column when malformed. MessageKey enforces dot-separated segments and
 * prefix and vanilla checks. Messages resolves a key through a fallback chain of catalogues and
 * formats ICU plurals with named arguments. IcuArguments lists the argument names a pattern uses.
 */
package telretra.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class MessageCatalogueTest {

    /**
     * No catalogue exists for fr_ca, so the formatting test reaches this French catalogue through
     * fallback.
     */
    private static final TelretraLocale FR_FR = new TelretraLocale("fr_fr");

    @Test
    void catalogueRoundTripsThroughItsJsonForm() {
        MessageCatalogue catalogue = MessageCatalogue.parse(TelretraLocale.EN_US, """
                {
                  "ui.telretra.b": "Quote \\" and \\\\ and\\nnew line",
                  "ui.telretra.a": "{count, plural, one {# robot} other {# robots}} \\u00e9"
                }
                """);
        assertEquals(Optional.of("Quote \" and \\ and\nnew line"), catalogue.pattern(new MessageKey("ui.telretra.b")));
        assertEquals(Optional.of("{count, plural, one {# robot} other {# robots}} é"),
                catalogue.pattern(new MessageKey("ui.telretra.a")));
        // Writing to JSON and parsing again yields an equal catalogue.
        assertEquals(catalogue, MessageCatalogue.parse(TelretraLocale.EN_US, catalogue.toJson()));
        // Keys come out sorted, with a before b, although the input lists b first.
        assertTrue(catalogue.toJson().indexOf("ui.telretra.a") < catalogue.toJson().indexOf("ui.telretra.b"));
    }

    @Test
    void malformedCataloguesAreRefused() {
        // An unbalanced pattern, a value that is not a string, a key outside the key pattern, broken JSON.
        for (String json : List.of(
                "{\"ui.telretra.a\": \"{count, plural, one {x}\"}",
                "{\"ui.telretra.a\": 3}",
                "{\"ui.telretra.a\": {\"b\": \"nested\"}}",
                "{\"UI Telretra\": \"text\"}",
                "{\"ui.telretra.a\": \"one\", \"ui.telretra.a\": \"two\"}",
                "{\"ui.telretra.a\": \"text\"",
                "[\"ui.telretra.a\"]")) {
            // The list also covers a duplicated key and a top-level array, both refused.
            assertThrows(CatalogueFormatException.class, () -> MessageCatalogue.parse(TelretraLocale.EN_US, json), json);
        }
        CatalogueFormatException positioned = assertThrows(CatalogueFormatException.class,
                () -> MessageCatalogue.parse(TelretraLocale.EN_US, "{\n  \"ui.telretra.a\": 3\n}"));
        // Line and column are 1-based, and the column points at the offending value. Two spaces,
        // the 15-character quoted key, the colon and a space put the 3 at column 20.
        assertEquals(2, positioned.line());
        assertEquals(20, positioned.column());
        assertTrue(positioned.getMessage().contains("(line 2, column 20)"), positioned.getMessage());
    }

    @Test
    void keysAreDotSeparatedLowerCaseSegments() {
        assertTrue(MessageKey.isValid("ui.telretra.editor.key.blocks.move"));
        // The rejected keys are: empty, an empty middle segment, a trailing dot, a leading dot, an
        // upper-case letter, a space and a hyphen.
        for (String key : List.of("", "ui..telretra", "ui.telretra.", ".ui", "Ui.telretra", "ui telretra", "ui.telretra-x")) {
            assertTrue(!MessageKey.isValid(key), key);
        }
        // child appends one segment after a dot.
        assertEquals(new MessageKey("ui.telretra.hub"), new MessageKey("ui").child("telretra").child("hub"));
        // Keys under key. and block. count as vanilla, and the ui. key does not.
        assertTrue(new MessageKey("key.category.telretra.telretra").isVanilla());
        assertTrue(new MessageKey("block.telretra.terminal").isVanilla());
        assertTrue(!new MessageKey("ui.telretra.editor.title").isVanilla());
        assertTrue(new MessageKey("ui.telretra.hub.title").startsWith(new MessageKey("ui.telretra.hub")));
        // The prefix test compares whole segments, so hubs does not start with hub.
        assertTrue(!new MessageKey("ui.telretra.hubs.title").startsWith(new MessageKey("ui.telretra.hub")));
    }

    @Test
    void messagesFormatNamedArgumentsAndFallBackToEnglish() {
        MessageCatalogue english = MessageCatalogue.of(TelretraLocale.EN_US, Map.of(
                "lite.code.header", "Your code ({lines, plural, one {# line} other {# lines}}):",
                "lite.only.english", "Only in {where}"));
        MessageCatalogue french = MessageCatalogue.of(FR_FR, Map.of(
                "lite.code.header", "Votre code ({lines, plural, one {# ligne} other {# lignes}}) :"));
        Messages messages = Messages.of(List.of(english, french), new TelretraLocale("fr_ca"));

        // fr_ca falls back to fr_fr first and then to English.
        assertEquals(List.of(french, english), messages.chain());
        assertEquals(Optional.of("Votre code (1 ligne) :"), messages.format(new MessageKey("lite.code.header"), Map.of("lines", 1)));
        // 1234 takes the other plural branch and is grouped with a narrow no-break space, U+202F,
        // as French formatting does.
        assertEquals(Optional.of("Votre code (1\u202f234 lignes) :"),
                messages.format(new MessageKey("lite.code.header"), Map.of("lines", 1234)));
        // A key missing from French resolves from the English catalogue.
        assertEquals(Optional.of("Only in English"), messages.format(new MessageKey("lite.only.english"), Map.of("where", "English")));
        assertEquals(Optional.of("Your code (1 line):"),
                Messages.of(List.of(english, french), TelretraLocale.EN_US).resolver().resolve("lite.code.header", Map.of("lines", 1)));
        // An unknown key and a string that is not a valid key both give an empty result rather
        // than an exception.
        assertEquals(Optional.empty(), messages.resolver().resolve("lite.missing", Map.of()));
        assertEquals(Optional.empty(), messages.resolver().resolve("Not a key", Map.of()));
    }

    @Test
    void icuArgumentsNameEveryArgumentOfAPattern() {
        // Names nested inside the select and plural branches are found. The list is sorted, not in
        // order of appearance, and count, used three times, appears once.
        assertEquals(List.of("count", "name", "stream"),
                List.copyOf(IcuArguments.of("{stream, select, stderr {{name}: {count, plural, one {#} other {#}}} other {}}")));
        // printf-style %s is not an ICU argument, so the pattern names none.
        assertEquals(List.of(), List.copyOf(IcuArguments.of("Stray %s stays literal for the vanilla reader")));
    }
}
