/*
 * Checks that a diagnostic renders as a headline with its location right-aligned to the given
 * width, then an underlined source line, then a note with its own underlined snippet, then a hint.
 * Messages come from a small in-memory resolver rather than bundles, and the code must map back
 * from its id.
 */
package telretra.lang.diag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;

class DiagnosticRendererTest {

    /** Resolves the keys below, substituting {@code {name}} arguments. */
    private static final MessageResolver MESSAGES = (key, arguments) -> {
        String pattern = Map.of(
                "diag.e3001.title", "Use of undeclared identifier {name}",
                "diag.e3001.hint", "Declare {name} before using it.",
                "diag.e3001.note.similar", "Did you mean {similar}?").get(key);
        if (pattern == null) {
            return Optional.empty();
        }
        for (var argument : arguments.entrySet()) {
            pattern = pattern.replace("{" + argument.getKey() + "}", String.valueOf(argument.getValue()));
        }
        return Optional.of(pattern);
    };

    @Test
    void rendersHeadlineLocationSnippetNoteAndSections() {
        SourceManager sources = new SourceManager();
        String text = "int count;\nint main(void) {\n\treturn coutn;\n}\n";
        int id = sources.add("main.c", text).id();
        int use = text.indexOf("coutn");
        Diagnostic diagnostic = Diagnostic.of(DiagnosticCode.UNDECLARED_IDENTIFIER, new Span(id, use, use + 5), "name", "coutn")
                .withNote(new DiagnosticNote("similar", new Span(id, 4, 9), Map.of("similar", "count")));

        String headline = "[E3001] Use of undeclared identifier coutn";
        // The headline is 42 characters and "main.c:3:9" is 10, so 8 spaces pad the line to
        // exactly 60. Column 9 counts the tab as one character, and the snippet shows that tab as
        // one space so the carets stay under "coutn".
        assertEquals(headline + " ".repeat(60 - headline.length() - "main.c:3:9".length()) + "main.c:3:9\n"
                + "  3 |  return coutn;\n"
                + "    |         ^^^^^\n"
                + "   = note: Did you mean count? (main.c:1:5)\n"
                + "  1 | int count;\n"
                + "    |     ~~~~~\n"
                + "Hint  Declare coutn before using it.\n",
                new DiagnosticRenderer(sources, MESSAGES, 60).render(diagnostic));
        // The id printed in brackets must lead back to the same code.
        assertEquals(Optional.of(DiagnosticCode.UNDECLARED_IDENTIFIER), DiagnosticCode.byId("E3001"));
    }
}
