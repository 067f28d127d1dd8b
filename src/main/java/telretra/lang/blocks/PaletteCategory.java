/*
 * Lists the palette's block groups; the palette shows them in declaration order, so reordering the
 * constants changes the palette.
 */
package telretra.lang.blocks;

/**
 * The groups of the block palette, in the order the palette shows them; a block takes the colour
 * of its category.
 */
public enum PaletteCategory {
    CONTROL,
    OPERATORS,
    VARIABLES,
    FUNCTIONS,
    TEXT_AND_CONSOLE,
    ARRAYS_AND_POINTERS,
    MEMORY,
    TYPES,
    PREPROCESSOR,
    AUTOMATON,
    C_LIBRARY,
    ADVANCED,
    COMMENT,
    RAW
}
