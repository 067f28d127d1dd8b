/*
 * Describes one completion candidate as an immutable record. The two factories build the two
 * shapes the rest of the code tells apart: ordinary items, and the single locked summary that
 * isLockedSummary recognises by its kind alone.
 */
package telretra.lang.edit;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * One completion candidate.
 *
 * @param label the name shown and filtered on
 * @param kind what it inserts
 * @param detail its type, signature or expansion; empty when it has none
 * @param insertText the text that replaces the list's range
 * @param insertTextFormat how {@code insertText} is read
 * @param docKey the documentation key of a library function, or null
 * @param lockedCount for the locked summary, how many matches the profile locks; 0 otherwise
 */
public record CompletionItem(String label, CompletionKind kind, String detail, String insertText,
        InsertTextFormat insertTextFormat, @Nullable String docKey, int lockedCount) {

    /** A plain item that inserts its label. */
    public static CompletionItem of(String label, CompletionKind kind, String detail, @Nullable String docKey) {
        // The insert text is the label itself, read as plain text, and lockedCount stays 0 because
        // only the summary carries a count.
        return new CompletionItem(label, kind, detail, label, InsertTextFormat.PLAIN_TEXT, docKey, 0);
    }

    /** The summary item that counts the matches the profile locks. */
    public static CompletionItem lockedSummary(int count) {
        // Label, detail and insert text are all empty, so the summary carries only its count;
        // CompletionList.labels drops it.
        return new CompletionItem("", CompletionKind.LOCKED, "", "", InsertTextFormat.PLAIN_TEXT, null, count);
    }

    /** Whether the item is the locked summary, which inserts nothing. */
    public boolean isLockedSummary() {
        return kind == CompletionKind.LOCKED;
    }

    /** The documentation key, if the item has one. */
    public Optional<String> documentation() {
        return Optional.ofNullable(docKey);
    }
}
