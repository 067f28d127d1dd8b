/*
 * Says, for each slot form, whether it is a list, whether that list runs down the page, and which
 * block kinds accepts admits; Slot calls isList and accepts to check its blocks. accepts first
 * lets RAW and MACRO_USE through everywhere. It then tests the kind against shared sets for lines,
 * declarations, statements, values and types, combined per shape in one switch. The switch names
 * every constant, so adding a shape without a case fails to compile.
 */
package telretra.lang.blocks;

import java.util.EnumSet;
import java.util.Set;

/**
 * The form of a {@link Slot}: whether it holds a list of blocks or a single one, whether the list
 * runs down the page, and which kinds of block it takes.
 */
public enum SlotShape {
    /** The top-level items of a file. */
    DECLARATIONS(true, true),
    /** The lines of a body. */
    STATEMENTS(true, true),
    /** The members of a struct or union. */
    MEMBERS(true, true),
    /** The enumerators of an enum. */
    ENUMERATORS(true, true),
    /** The declarators of a declaration. */
    DECLARATORS(true, false),
    /** The parameters of a function declarator. */
    PARAMETERS(true, false),
    /** The arguments of a call. */
    ARGUMENTS(true, false),
    /** The entries of an initializer list. */
    ENTRIES(true, false),
    /** The associations of a generic selection. */
    ASSOCIATIONS(true, false),
    /** One value. */
    VALUE(false, false),
    /** One value read as true or false. */
    CONDITION(false, false),
    /** The initializer of a declarator. */
    INITIALIZER(false, false),
    /** The first clause of a for: a declaration or a value. */
    CLAUSE(false, false),
    /** One type. */
    TYPE(false, false);

    /** The kinds any slot takes: text kept as written and macro calls. */
    private static final Set<BlockKind> ANYWHERE = EnumSet.of(BlockKind.RAW, BlockKind.MACRO_USE);

    /**
     * Preprocessor lines and comments, which the four vertical list shapes take among their own
     * kinds.
     */
    private static final Set<BlockKind> LINES = EnumSet.of(BlockKind.COMMENT, BlockKind.INCLUDE,
            BlockKind.DEFINE, BlockKind.UNDEF, BlockKind.CONDITIONAL_LINE, BlockKind.PRAGMA, BlockKind.EMBED,
            BlockKind.ERROR, BlockKind.WARNING, BlockKind.LINE);

    /**
     * Declaration kinds other than FUNCTION. Top-level slots add FUNCTION, and statement bodies
     * take these kinds too, so a local variable or struct may stand among statements while a
     * function definition may not.
     */
    private static final Set<BlockKind> DECLARATIONS_TAKEN = EnumSet.of(BlockKind.PROTOTYPE, BlockKind.VARIABLE,
            BlockKind.TYPEDEF, BlockKind.STRUCT, BlockKind.UNION, BlockKind.ENUM, BlockKind.STATIC_ASSERT,
            BlockKind.ATTRIBUTE_DECLARATION);

    /**
     * Statement kinds, taken only by STATEMENTS.
     */
    private static final Set<BlockKind> STATEMENTS_TAKEN = EnumSet.of(BlockKind.IF, BlockKind.WHILE,
            BlockKind.DO_WHILE, BlockKind.FOR, BlockKind.SWITCH, BlockKind.CASE, BlockKind.DEFAULT, BlockKind.BREAK,
            BlockKind.CONTINUE, BlockKind.RETURN, BlockKind.GOTO, BlockKind.LABEL, BlockKind.COMPOUND,
            BlockKind.EMPTY, BlockKind.EXPRESSION_STATEMENT, BlockKind.SET, BlockKind.CHANGE,
            BlockKind.INCREMENT_STATEMENT, BlockKind.CALL_STATEMENT);

    /**
     * Expression kinds, taken by argument, value, condition, entry, initializer and clause slots.
     */
    private static final Set<BlockKind> VALUES = EnumSet.of(BlockKind.NAME, BlockKind.INTEGER,
            BlockKind.FLOATING, BlockKind.CHARACTER, BlockKind.STRING, BlockKind.BOOLEAN, BlockKind.NULLPTR,
            BlockKind.CALL, BlockKind.BINARY, BlockKind.UNARY, BlockKind.ADDRESS_OF, BlockKind.DEREFERENCE,
            BlockKind.INCREMENT, BlockKind.ASSIGN, BlockKind.CONDITIONAL, BlockKind.COMMA, BlockKind.SUBSCRIPT,
            BlockKind.MEMBER_ACCESS, BlockKind.CAST, BlockKind.SIZEOF, BlockKind.ALIGNOF, BlockKind.GENERIC,
            BlockKind.COMPOUND_LITERAL);

    /**
     * STRUCT, UNION and ENUM are also in DECLARATIONS_TAKEN, so the same block kind may stand as a
     * type or as a declaration.
     */
    private static final Set<BlockKind> TYPES = EnumSet.of(BlockKind.TYPE, BlockKind.STRUCT, BlockKind.UNION,
            BlockKind.ENUM, BlockKind.TYPEOF, BlockKind.ALIGNAS, BlockKind.BIT_INT);

    /**
     * Set once from each constant's two arguments; only the four vertical list shapes have both
     * true.
     */
    private final boolean list;
    private final boolean vertical;

    SlotShape(boolean list, boolean vertical) {
        this.list = list;
        this.vertical = vertical;
    }

    /** Whether the slot holds any number of blocks rather than at most one. */
    public boolean isList() {
        return list;
    }

    /** Whether the slot's blocks stand one per line. */
    public boolean isVertical() {
        return vertical;
    }

    /** Whether a block of the kind may stand in the slot. */
    public boolean accepts(BlockKind kind) {
        // This test runs before the switch, so RAW and MACRO_USE fit even shapes such as
        // DECLARATORS that otherwise take a single kind.
        if (ANYWHERE.contains(kind)) {
            return true;
        }
        return switch (this) {
            case DECLARATIONS -> kind == BlockKind.FUNCTION || DECLARATIONS_TAKEN.contains(kind)
                    || LINES.contains(kind);
            case STATEMENTS -> STATEMENTS_TAKEN.contains(kind) || DECLARATIONS_TAKEN.contains(kind)
                    || LINES.contains(kind);
            // Members may include nested STRUCT and UNION blocks but not ENUM or any other
            // declaration.
            case MEMBERS -> kind == BlockKind.MEMBER || kind == BlockKind.STRUCT || kind == BlockKind.UNION
                    || kind == BlockKind.STATIC_ASSERT || LINES.contains(kind);
            case ENUMERATORS -> kind == BlockKind.ENUMERATOR || LINES.contains(kind);
            case DECLARATORS -> kind == BlockKind.DECLARATOR;
            case PARAMETERS -> kind == BlockKind.PARAMETER;
            case ARGUMENTS, VALUE, CONDITION -> VALUES.contains(kind);
            case ENTRIES -> VALUES.contains(kind) || kind == BlockKind.INITIALIZER_LIST
                    || kind == BlockKind.DESIGNATION;
            case ASSOCIATIONS -> kind == BlockKind.ASSOCIATION;
            case INITIALIZER -> VALUES.contains(kind) || kind == BlockKind.INITIALIZER_LIST;
            // A for clause takes a value or a VARIABLE declaration, as in for (int i = 0; ...),
            // but no other declaration.
            case CLAUSE -> VALUES.contains(kind) || kind == BlockKind.VARIABLE;
            case TYPE -> TYPES.contains(kind);
        };
    }
}
