/*
 * Holds one word-like part of a block with its role, text and offset range. The constructor
 * rejects a negative start or an end before the start, but it allows an empty range.
 */
package telretra.lang.blocks;

/**
 * One token-like part of a block that the editor shows as a word: a name, a keyword, an operator,
 * a literal, a header, a note or a run of text.
 *
 * @param role what the field stands for
 * @param start the inclusive start offset in the document text
 * @param end the exclusive end offset
 * @param text the field's text as written
 */
public record Field(FieldRole role, int start, int end, String text) implements Ranged {

    public Field {
        if (start < 0 || end < start) {
            throw new IllegalArgumentException("A " + role + " field has the range " + start + ".." + end);
        }
    }
}
