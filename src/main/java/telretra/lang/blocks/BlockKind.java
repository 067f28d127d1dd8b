/*
 * Enumerates every block a C text projects to, grouped as declarations, types, statements,
 * expressions, preprocessor lines and text, each with an id used in palette message keys.
 * isOptional tells deletion which slot roles may vanish with their separator; every other role
 * gets a default written in its place.
 */
package telretra.lang.blocks;

/**
 * The kinds of block a C text projects to. Each kind has an id, which names its sentence in the
 * palette message keys ({@code ui.telretra.blocks.<id>}).
 */
public enum BlockKind {
    // Declarations
    FUNCTION("function"),
    PROTOTYPE("prototype"),
    VARIABLE("variable"),
    DECLARATOR("declarator"),
    PARAMETER("parameter"),
    TYPEDEF("typedef"),
    STRUCT("struct"),
    UNION("union"),
    MEMBER("member"),
    ENUM("enum"),
    ENUMERATOR("enumerator"),
    STATIC_ASSERT("static_assert"),
    ATTRIBUTE_DECLARATION("attribute_declaration"),
    // Types
    TYPE("type"),
    TYPEOF("typeof"),
    ALIGNAS("alignas"),
    BIT_INT("bit_int"),
    // Statements
    IF("if"),
    WHILE("while"),
    DO_WHILE("do_while"),
    FOR("for"),
    SWITCH("switch"),
    CASE("case"),
    DEFAULT("default"),
    BREAK("break"),
    CONTINUE("continue"),
    RETURN("return"),
    GOTO("goto"),
    LABEL("label"),
    COMPOUND("compound"),
    EMPTY("empty"),
    EXPRESSION_STATEMENT("expression_statement"),
    SET("set"),
    CHANGE("change"),
    INCREMENT_STATEMENT("increment_statement"),
    CALL_STATEMENT("call_statement"),
    // Expressions
    NAME("name"),
    INTEGER("integer"),
    FLOATING("floating"),
    CHARACTER("character"),
    STRING("string"),
    BOOLEAN("boolean"),
    NULLPTR("nullptr"),
    CALL("call"),
    BINARY("binary"),
    UNARY("unary"),
    ADDRESS_OF("address_of"),
    DEREFERENCE("dereference"),
    INCREMENT("increment"),
    ASSIGN("assign"),
    CONDITIONAL("conditional"),
    COMMA("comma"),
    SUBSCRIPT("subscript"),
    MEMBER_ACCESS("member_access"),
    CAST("cast"),
    SIZEOF("sizeof"),
    ALIGNOF("alignof"),
    GENERIC("generic"),
    ASSOCIATION("association"),
    COMPOUND_LITERAL("compound_literal"),
    INITIALIZER_LIST("initializer_list"),
    DESIGNATION("designation"),
    // Preprocessor lines
    INCLUDE("include"),
    DEFINE("define"),
    UNDEF("undef"),
    CONDITIONAL_LINE("conditional_line"),
    PRAGMA("pragma"),
    EMBED("embed"),
    ERROR("error"),
    WARNING("warning"),
    LINE("line"),
    MACRO_USE("macro_use"),
    // Text
    COMMENT("comment"),
    RAW("raw");

    /**
     * Each id is the constant's name in lower case, so STATIC_ASSERT maps to the key
     * ui.telretra.blocks.static_assert.
     */
    private final String id;

    BlockKind(String id) {
        this.id = id;
    }

    /** The id that names the kind's sentences. */
    public String id() {
        return id;
    }

    /**
     * Whether a slot of this role may be left out of a block of this kind, so that deleting its
     * block removes the slot's text with its separator rather than writing a default.
     */
    public boolean isOptional(SlotRole role) {
        // Decides by kind first and then by role; a kind with no case of its own falls to the
        // default arm and so has no optional slot.
        return switch (this) {
            // A declarator may drop its initializer or its array size, while a parameter may drop
            // only its size.
            case DECLARATOR -> role == SlotRole.INITIALIZER || role == SlotRole.SIZE;
            case PARAMETER -> role == SlotRole.SIZE;
            // Enumerators and returns share one rule: only the VALUE slot may go, as in `return;`
            // or an enumerator with no `=`.
            case ENUMERATOR, RETURN -> role == SlotRole.VALUE;
            case STATIC_ASSERT -> role == SlotRole.MESSAGE;
            // Each of the three for clauses may go on its own, and deleting all three leaves `for
            // (;;)`.
            case FOR -> role == SlotRole.INIT || role == SlotRole.CONDITION || role == SlotRole.STEP;
            // Every other kind, such as FUNCTION or IF, answers false for every role, so deleting
            // a block in one of its slots writes a default there.
            default -> false;
        };
    }
}
