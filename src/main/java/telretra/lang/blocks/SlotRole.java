/*
 * Enumerates the roles a slot can play, from a document's top-level items to bodies, operands and
 * arguments. Precedence.operand gives LEFT and RIGHT their own rules and treats every other role
 * alike.
 */
package telretra.lang.blocks;

/** What a {@link Slot} of a block holds; its lower-case name is the sentence placeholder it fills. */
public enum SlotRole {
    /** The top-level items of a document. */
    ITEMS,
    BODY,
    THEN,
    ELSE,
    CONDITION,
    INIT,
    STEP,
    VALUE,
    TYPE,
    SPECIFIER,
    DECLARATORS,
    INITIALIZER,
    PARAMETERS,
    ARGUMENTS,
    CALLEE,
    OPERAND,
    LEFT,
    RIGHT,
    TARGET,
    ARRAY,
    INDEX,
    OBJECT,
    SIZE,
    WIDTH,
    MEMBERS,
    ENUMERATORS,
    ENTRIES,
    ASSOCIATIONS,
    MESSAGE
}
