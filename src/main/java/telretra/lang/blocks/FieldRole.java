package telretra.lang.blocks;

/** What a {@link Field} of a block stands for. */
public enum FieldRole {
    /** A declared or used name. */
    NAME,
    /** A keyword: a type word, a storage class, a qualifier, a specifier or a statement word. */
    KEYWORD,
    /** An operator. */
    OPERATOR,
    /** A literal value. */
    LITERAL,
    /** The header of an include or embed line. */
    HEADER,
    /** The star of a pointer declarator. */
    POINTER,
    /** The parentheses that group a declarator. */
    GROUP,
    /** The {@code ...} of a variadic list. */
    ELLIPSIS,
    /** An attribute specifier. */
    ATTRIBUTE,
    /** A comment trailing the block. */
    NOTE,
    /** Text kept as written. */
    TEXT
}
