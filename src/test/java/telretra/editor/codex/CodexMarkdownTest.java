/*
 * Checks that CodexMarkdown.parse turns page text into block records: headings keep their level,
 * wrapped lines join into one paragraph with a space, and both "-" and "*" start bullets. A link
 * becomes a link span only when its target is a content id, and each fenced sample carries the
 * samples above it. The second test covers a page with no level-1 heading and a fence left open.
 */
package telretra.editor.codex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import telretra.content.ContentId;
import telretra.editor.codex.CodexMarkdown.Bullet;
import telretra.editor.codex.CodexMarkdown.Code;
import telretra.editor.codex.CodexMarkdown.Heading;
import telretra.editor.codex.CodexMarkdown.Page;
import telretra.editor.codex.CodexMarkdown.Paragraph;
import telretra.editor.codex.CodexMarkdown.Span;

class CodexMarkdownTest {

    @Test
    void blocksFollowTheMarkdown() {
        Page page = CodexMarkdown.parse("""
                # Loops
                A loop repeats
                its body.

                ## Pitfalls
                - forget the *step*
                * see [while](telretra:while) and [the web](https://x.org/a b)
                ```
                int i = 0;
                ```
                Then:
                ```
                while (i < 3) i++;
                ```
                """);

        // The title is the text of the single level-1 heading.
        assertEquals("Loops", page.title());
        // Emphasis stays as literal asterisks, and the web link with a space in its target stays
        // plain text inside the bullet.
        assertEquals(List.of(
                new Heading(1, "Loops"),
                new Paragraph(List.of(new Span("A loop repeats its body.", null))),
                new Heading(2, "Pitfalls"),
                new Bullet(List.of(new Span("forget the *step*", null))),
                new Bullet(List.of(new Span("see ", null), new Span("while", new ContentId("telretra", "while")),
                        new Span(" and [the web](https://x.org/a b)", null))),
                // Each sample carries the samples above it as its prelude.
                new Code("int i = 0;", ""),
                new Paragraph(List.of(new Span("Then:", null))),
                new Code("while (i < 3) i++;", "int i = 0;\n")), page.blocks());
    }

    @Test
    void aPageWithoutTopHeadingHasNoTitle() {
        // The input ends inside the fence, with no closing backticks.
        Page page = CodexMarkdown.parse("## Only a section\n```\nunclosed");
        assertNull(page.title());
        // The open fence still becomes a code block at the end of input, with an empty prelude
        // since no sample comes before it.
        assertEquals(List.of(new Heading(2, "Only a section"), new Code("unclosed", "")), page.blocks());
    }
}
