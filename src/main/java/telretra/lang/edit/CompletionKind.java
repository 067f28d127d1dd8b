/*
 * Lists the kinds a completion item can have; LOCKED marks only the count summary, which
 * isLockedSummary detects and labels leaves out.
 */
package telretra.lang.edit;

/** What a completion item inserts. */
public enum CompletionKind {
    KEYWORD,
    SNIPPET,
    VARIABLE,
    PARAMETER,
    /** A function of the player's own sources. */
    FUNCTION,
    /** A documented library function. */
    LIBRARY_FUNCTION,
    TYPEDEF,
    ENUM_CONSTANT,
    MACRO,
    MEMBER,
    /** A struct, union or enum tag. */
    TAG,
    /** A header name of an include line. */
    HEADER,
    /** The summary of the matches the profile locks. */
    LOCKED
}
