package telretra.lang.edit;

/** How a completion item's insert text is read. */
public enum InsertTextFormat {
    /** The text is inserted as it is. */
    PLAIN_TEXT,
    /** The text holds {@code $1} and {@code ${2:name}} tab stops. */
    SNIPPET
}
