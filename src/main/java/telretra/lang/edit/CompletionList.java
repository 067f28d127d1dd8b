/*
 * Holds the completions offered at one position, with the range an accepted item overwrites; the
 * item list is fixed when the record is built.
 */
package telretra.lang.edit;

import java.util.List;

/**
 * The completions at a position: the items, and the range an accepted item replaces (the word
 * typed so far).
 */
public record CompletionList(Range replaceRange, List<CompletionItem> items) {

    public CompletionList {
        // Takes an unmodifiable copy, so changes to the caller's list afterwards don't reach the
        // record; List.copyOf throws on a null list or a null item.
        items = List.copyOf(items);
    }

    /** No completion, replacing nothing at the position. */
    public static CompletionList empty(Position position) {
        return new CompletionList(Range.at(position), List.of());
    }

    /** Whether there is no item at all, not even the locked summary. */
    public boolean isEmpty() {
        return items.isEmpty();
    }

    /** The labels of the items that insert something, in order. */
    public List<String> labels() {
        return items.stream().filter(item -> !item.isLockedSummary()).map(CompletionItem::label).toList();
    }
}
