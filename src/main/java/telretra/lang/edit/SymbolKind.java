/*
 * Names the kinds of symbol a hover or outline reports, keeping the player's own functions apart
 * from library ones and each kind of tag.
 */
package telretra.lang.edit;

/** What a hovered or outlined name is. */
public enum SymbolKind {
    VARIABLE,
    PARAMETER,
    /** A function of the player's own sources. */
    FUNCTION,
    /** A function declared outside the player's sources, as by a library header. */
    LIBRARY_FUNCTION,
    TYPEDEF,
    ENUM_CONSTANT,
    LABEL,
    MACRO,
    MEMBER,
    STRUCT,
    UNION,
    ENUM
}
