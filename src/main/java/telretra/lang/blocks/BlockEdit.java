package telretra.lang.blocks;

/** One change to a block document, applied to its text by {@link BlockEdits}. */
public sealed interface BlockEdit {

    /** The parts of a block that {@link AddPart} and {@link RemovePart} add or remove. */
    enum Part {
        /** The else of an if. */
        ELSE,
        /** An else if of an if. */
        ELSE_IF,
        /** A keyword of a declaration. */
        KEYWORD,
        /** A pointer star of a declarator. */
        POINTER,
        /** An array dimension of a declarator. */
        ARRAY,
        /** The fixed underlying type of an enum. */
        FIXED_TYPE,
        /** The body of a struct, union or enum. */
        DEFINITION
    }

    /** Writes {@code text} as new blocks at a place of a list slot. */
    record Insert(Place place, String text) implements BlockEdit {}

    /** Writes {@code text} into the empty single slot {@code slot} of {@code owner}. */
    record Fill(BlockPath owner, int slot, String text) implements BlockEdit {}

    /** Writes {@code text} over a block. */
    record Replace(BlockPath block, String text) implements BlockEdit {}

    /** Removes {@code count} blocks from {@code block} on. */
    record Delete(BlockPath block, int count) implements BlockEdit {}

    /** Moves a block, with the blocks after it in its list when {@code withFollowing}, to a place. */
    record Move(BlockPath block, boolean withFollowing, Place target) implements BlockEdit {}

    /** Replaces the text of field {@code field} of a block. */
    record ReplaceField(BlockPath block, int field, String text) implements BlockEdit {}

    /** Puts {@code count} lines from {@code first} inside the opening and the closing of a template. */
    record Wrap(BlockPath first, int count, String opening, String closing) implements BlockEdit {}

    /** Replaces a block by the lines of its body. */
    record Unwrap(BlockPath block) implements BlockEdit {}

    /** Writes a copy of a block right after it. */
    record Duplicate(BlockPath block) implements BlockEdit {}

    /** Adds a part to a block; {@code text} is the keyword of a {@link Part#KEYWORD}, empty otherwise. */
    record AddPart(BlockPath block, Part part, String text) implements BlockEdit {}

    /** Removes the {@code occurrence}-th part of a kind from a block. */
    record RemovePart(BlockPath block, Part part, int occurrence) implements BlockEdit {}
}
