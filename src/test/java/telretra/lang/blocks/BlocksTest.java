/*
 * Checks the projection of C source into blocks and the edits made on them. Projector.project
 * gives a BlockDocument of nested blocks whose fields record offsets into the text.
 * BlockEdits.apply takes an edit at a BlockPath or Place and returns a BlockChange with text edits
 * plus the document after them. The helpers list every block in preorder and replay a change's
 * text edits to confirm they match its after document.
 */
package telretra.lang.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.Test;

import telretra.lang.edit.IncludeResolverFactory;
import telretra.lang.edit.TextEdit;
import telretra.lang.libc.StandardHeaders;

class BlocksTest {

    private static final IncludeResolverFactory HEADERS = StandardHeaders::new;

    private static final String PROGRAM = """
            #include <telretra/bot.h>

            int main(void) {
                int steps = 0;
                while (steps < 3) {
                    bot_move_forward();
                    steps += 1;
                }
                if (steps == 3) {
                    bot_dig();
                } else {
                    bot_turn_left();
                }
                return 0;
            }
            """;

    /** Every block of the document, each before the blocks it holds. */
    private static List<Block> all(BlockDocument document) {
        List<Block> blocks = new ArrayList<>();
        // An explicit stack gives preorder: items, slots and slot contents are pushed in reverse,
        // so they pop in source order, each block's children before its next sibling.
        Deque<Block> pending = new ArrayDeque<>(document.items().reversed());
        while (!pending.isEmpty()) {
            Block block = pending.pop();
            blocks.add(block);
            for (Slot slot : block.slots().reversed()) {
                slot.blocks().reversed().forEach(pending::push);
            }
        }
        return blocks;
    }

    /** The text the change writes. */
    private static String applied(BlockDocument document, BlockEdit edit) {
        BlockChange change = BlockEdits.apply(document, edit, HEADERS);
        // The edits are replayed on the old text apart from apply, so a change whose edits and
        // after document disagree fails here.
        String text = TextEdit.applyAll(document.text(), change.edits());
        assertEquals(text, change.after().text());
        return text;
    }

    @Test
    void aProgramProjectsToBlocksThatSpellItsSource() {
        BlockDocument document = Projector.project("main.c", PROGRAM, HEADERS, true);
        // Projection keeps the text unchanged.
        assertEquals(PROGRAM, document.text());
        assertEquals(List.of(BlockKind.INCLUDE, BlockKind.FUNCTION),
                document.items().stream().map(Block::kind).toList());
        Block main = document.items().get(1);
        assertEquals(List.of(BlockKind.VARIABLE, BlockKind.WHILE, BlockKind.IF, BlockKind.RETURN),
                main.slot(SlotRole.BODY).orElseThrow().blocks().stream().map(Block::kind).toList());
        for (Block block : all(document)) {
            // No construct in this program may fall back to a RAW block, the form the next test
            // shows.
            assertFalse(block.kind() == BlockKind.RAW, block::toString);
            for (Field field : block.fields()) {
                // Each field's offsets must cut exactly its own text out of the source.
                assertEquals(PROGRAM.substring(field.start(), field.end()), field.text());
            }
        }
        // Projected once more, the same text gives the same blocks.
        assertEquals(document, Projector.project("main.c", document.text(), HEADERS));
    }

    @Test
    void aConstructWithNoBlockStaysText() {
        // _Atomic(int) has no block, so y is still a VARIABLE, but its TYPE slot holds one RAW
        // block with that text kept as written.
        String text = "int x = 1;\n_Atomic(int) y;\n";
        BlockDocument document = Projector.project("main.c", text, HEADERS);
        Block y = document.items().get(1);
        assertEquals(BlockKind.VARIABLE, y.kind());
        Block type = y.slot(SlotRole.TYPE).orElseThrow().blocks().getFirst();
        assertEquals(BlockKind.RAW, type.kind());
        assertEquals("_Atomic(int)", type.field(FieldRole.TEXT).orElseThrow().text());
    }

    @Test
    void editsWriteTheTextTheyImply() {
        BlockDocument document = Projector.project("main.c", PROGRAM, HEADERS);
        // Item 1 is main, the second top-level item after the include.
        BlockPath main = BlockPath.item(1);
        // Slot positions are looked up by role in slots() rather than assumed.
        int body = document.items().get(1).slots().indexOf(document.items().get(1).slot(SlotRole.BODY).orElseThrow());

        // A block inserted at the end of the while body takes a line of its own.
        BlockPath loop = main.child(body, 1);
        Block whileBlock = document.resolve(loop).orElseThrow();
        int loopBody = whileBlock.slots().indexOf(whileBlock.slot(SlotRole.BODY).orElseThrow());
        // The Place gives the loop, its body slot and position 2, after both statements, so the
        // call lands below steps += 1 with the same indent.
        assertEquals(PROGRAM.replace("        steps += 1;\n", "        steps += 1;\n        bot_dig();\n"),
                applied(document, new BlockEdit.Insert(new Place(loop, loopBody, 2), "bot_dig();")));

        // A changed operator field changes only its token.
        BlockPath condition = loop.child(whileBlock.slots().indexOf(whileBlock.slot(SlotRole.CONDITION).orElseThrow()), 0);
        // Block 0 of the CONDITION slot is the comparison whose OPERATOR field holds <.
        Block comparison = document.resolve(condition).orElseThrow();
        int operator = comparison.fields().indexOf(comparison.field(FieldRole.OPERATOR).orElseThrow());
        assertEquals(PROGRAM.replace("steps < 3", "steps <= 3"),
                applied(document, new BlockEdit.ReplaceField(condition, operator, "<=")));

        // A deleted statement leaves with its line.
        assertEquals(PROGRAM.replace("    return 0;\n", ""),
                applied(document, new BlockEdit.Delete(main.child(body, 3), 1)));

        // A block that does not fit the slot is refused.
        assertThrows(IllegalArgumentException.class, () -> BlockEdits.apply(document,
                new BlockEdit.Insert(new Place(null, 0, 0), "while (1) {}"), HEADERS));
    }
}
