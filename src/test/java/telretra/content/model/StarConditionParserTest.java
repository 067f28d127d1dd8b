/*
 * Checks StarConditionParser for operator precedence, round trips through format, and the offsets
 * carried by ParseException.
 */
package telretra.content.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class StarConditionParserTest {

    @Test
    void conditionsParseByPrecedenceAndFormatBack() {
        // && groups the two atoms into one And node.
        StarCondition lean = StarConditionParser.parse("cycles <= 5000 && uses:loop");
        assertEquals(new StarCondition.And(new StarCondition.CyclesAtMost(5000),
                new StarCondition.UsesFeature("loop")), lean);
        // format puts spaces around <= and joins the atoms with " && ", whatever the spacing of
        // the input.
        assertEquals("cycles <= 5000 && uses:loop", lean.format());

        // ! binds tightest, then &&, then ||; calls: is sugar for its construct id.
        StarCondition mixed = StarConditionParser.parse("!(source_lines<=10||objectives_complete) && calls:bot_dig");
        assertEquals(new StarCondition.And(
                new StarCondition.Not(new StarCondition.Or(new StarCondition.SourceLinesAtMost(10),
                        new StarCondition.ObjectivesComplete())),
                new StarCondition.UsesFeature("calls:bot_dig")), mixed);
        assertEquals("!(source_lines <= 10 || objectives_complete) && calls:bot_dig", mixed.format());
        // Parsing the formatted text gives back an equal tree, because format keeps the
        // parentheses around the Or that hold the grouping.
        assertEquals(mixed, StarConditionParser.parse(mixed.format()));
    }

    @Test
    void malformedConditionsNameTheirOffset() {
        StarConditionParser.ParseException missing = assertThrows(StarConditionParser.ParseException.class,
                () -> StarConditionParser.parse("cycles < 3"));
        // Offset 7 is the '<' after "cycles " (six letters and a space), where '<=' was expected.
        assertEquals(7, missing.offset());
        assertEquals("Expected '<=' at offset 7", missing.getMessage());
        assertEquals("Unknown condition 'speed' at offset 0",
                assertThrows(StarConditionParser.ParseException.class,
                        () -> StarConditionParser.parse("speed <= 3")).getMessage());
        // The stray ')' sits at offset 10, after the nine characters of "uses:loop" and a space.
        assertEquals(10, assertThrows(StarConditionParser.ParseException.class,
                () -> StarConditionParser.parse("uses:loop )")).offset());
    }
}
