/*
 * Holds one codex entry as a pack describes it: message keys for the title, the body and the four
 * headings, plus optional paths to an example program and to its expected output. Only
 * relatedNodes is copied, into an unmodifiable list; either path stays null when absent.
 */
package telretra.content.model;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.i18n.MessageKey;

/**
 * One codex entry: its title, its long body text (kept in the pack's {@code text/<locale>/}
 * files under the body key), its four section headings, and an optional runnable example.
 *
 * @param exampleFile an example program, relative to the content root, or {@code null}
 * @param relatedNodes skill-tree nodes the entry belongs with
 * @param expectedOutput the file holding the example's expected output, or {@code null}
 */
public record CodexEntry(
        int schemaVersion,
        ContentId id,
        MessageKey title,
        MessageKey body,
        Sections sections,
        @Nullable String exampleFile,
        List<ContentId> relatedNodes,
        @Nullable String expectedOutput
) {
    public CodexEntry {
        relatedNodes = List.copyOf(relatedNodes);
    }

    /** The keys of the four section headings. */
    public record Sections(MessageKey idea, MessageKey example, MessageKey pitfalls, MessageKey realWorld) {
    }
}
