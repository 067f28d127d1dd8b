/*
 * Lists every diagnostic as an enum constant paired with its id string, grouped by the stage that
 * raises it. The id drives everything else. Its first letter gives the default severity, and its
 * lower-case form builds the message-key prefix. A static id-to-code map, built once from
 * values(), answers byId lookups.
 */
package telretra.lang.diag;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * The catalogue of every diagnostic the compiler, the linker, the VM loader, the VM and the
 * content tools raise.
 *
 * <p>Each code has a stable {@linkplain #id() id}: a letter for its default severity ({@code E}
 * error, {@code W} warning) and four digits for where it arises ({@code 10xx} lexing, {@code 11xx}
 * preprocessing, {@code 20xx} declarations and syntax, {@code 30xx} semantic analysis, {@code 31xx}
 * language profiles, {@code 32xx} lowering, linking and loading, {@code 41xx} the running program).
 * Its messages live under its {@linkplain #messageKeyPrefix() message-key prefix}:
 * {@code .title}, {@code .explanation}, {@code .hint}, {@code .codex} and {@code .note.<name>}.
 */
public enum DiagnosticCode {
    // Lexing
    UNTERMINATED_COMMENT("E1001"),
    UNTERMINATED_STRING_LITERAL("E1002"),
    UNTERMINATED_CHARACTER_CONSTANT("E1003"),
    INVALID_CHARACTER("E1004"),
    INVALID_NUMERIC_LITERAL("E1005"),
    INTEGER_CONSTANT_TOO_LARGE("E1006"),
    INVALID_ESCAPE_SEQUENCE("E1007"),
    INVALID_UNIVERSAL_CHARACTER_NAME("E1008"),
    INVALID_ENCODING_PREFIX("E1009"),
    EMPTY_CHARACTER_CONSTANT("E1010"),
    /**
     * A W id makes this code a warning by default, while its neighbours are errors.
     */
    MULTI_CHARACTER_CONSTANT("W1011"),
    CHARACTER_CONSTANT_OUT_OF_RANGE("W1012"),

    // Preprocessing
    UNKNOWN_DIRECTIVE("E1101"),
    EXTRA_TOKENS_AFTER_DIRECTIVE("E1102"),
    INVALID_INCLUDE_DIRECTIVE("E1103"),
    INCLUDE_NOT_FOUND("E1104"),
    INCLUDE_LIMIT_EXCEEDED("E1105"),
    INVALID_EMBED_DIRECTIVE("E1106"),
    EMBED_NOT_FOUND("E1107"),
    INVALID_LINE_DIRECTIVE("E1108"),
    INVALID_PRAGMA_OPERATOR("E1109"),
    ERROR_DIRECTIVE("E1110"),
    WARNING_DIRECTIVE("W1111"),
    MISPLACED_CONDITIONAL_DIRECTIVE("E1112"),
    UNTERMINATED_CONDITIONAL_DIRECTIVE("E1113"),
    MISSING_MACRO_NAME("E1114"),
    INVALID_MACRO_DEFINITION("E1115"),
    MACRO_REDEFINED("E1116"),
    MACRO_ARGUMENT_COUNT_MISMATCH("E1117"),
    UNTERMINATED_MACRO_INVOCATION("E1118"),
    MACRO_EXPANSION_LIMIT_EXCEEDED("E1119"),
    INVALID_TOKEN_PASTING("E1120"),
    INVALID_PREPROCESSOR_EXPRESSION("E1121"),
    DIVISION_BY_ZERO_IN_PREPROCESSOR_EXPRESSION("E1122"),

    // Declarations and syntax
    MISSING_TYPE_SPECIFIER("E2001"),
    UNKNOWN_TYPE_NAME("E2002"),
    INVALID_TYPE_SPECIFIER_COMBINATION("E2003"),
    INVALID_STORAGE_CLASS_COMBINATION("E2004"),
    EXPECTED_TOKEN("E2005"),
    EXPECTED_EXPRESSION("E2006"),
    EXPECTED_IDENTIFIER("E2007"),
    UNEXPECTED_TOKEN("E2008"),

    // Semantic analysis
    UNDECLARED_IDENTIFIER("E3001"),
    CONFLICTING_DECLARATION("E3002"),
    TYPE_MISMATCH("E3003"),
    INCOMPLETE_TYPE("E3004"),
    NOT_ASSIGNABLE("E3005"),
    NOT_A_CONSTANT_EXPRESSION("E3006"),
    CONSTANT_EXPRESSION_OVERFLOW("E3007"),
    NO_SUCH_MEMBER("E3008"),
    ARGUMENT_COUNT_MISMATCH("E3009"),
    EXCESS_INITIALIZERS("E3010"),
    OBJECT_TOO_LARGE("E3011"),
    NESTING_TOO_DEEP("E3012"),
    STATIC_ASSERTION_FAILED("E3013"),
    INVALID_MAIN_SIGNATURE("E3014"),
    RETURN_WITHOUT_VALUE("E3015"),
    RETURN_VALUE_IN_VOID_FUNCTION("E3016"),
    JUMP_OUTSIDE_LOOP("E3017"),
    LABEL_OUTSIDE_SWITCH("E3018"),
    DUPLICATE_CASE_LABEL("E3019"),
    DUPLICATE_DEFAULT_LABEL("E3020"),
    UNDEFINED_LABEL("E3021"),
    UNDEFINED_STATIC_FUNCTION("E3022"),
    UNSUPPORTED_CONSTRUCT("E3023"),
    ASSIGNMENT_IN_CONDITION("W3024"),
    DISCARDED_RESULT("W3025"),
    UNUSED_VARIABLE("W3026"),
    MISSING_RETURN_VALUE("W3027"),
    OVERRIDDEN_INITIALIZER("W3028"),
    FORMAT_ARGUMENT_MISMATCH("W3029"),

    // Language profiles
    FEATURE_LOCKED("E3101"),

    // Lowering, linking and loading
    NO_MAIN_FUNCTION("E3201"),
    MULTIPLE_DEFINITION("E3202"),
    PROGRAM_TOO_LARGE("E3203"),
    INTERNAL_COMPILER_ERROR("E3204"),

    // The running program
    NULL_DEREFERENCE("E4101"),
    INVALID_ADDRESS("E4102"),
    MISALIGNED_ACCESS("E4103"),
    HEAP_OUT_OF_BOUNDS("E4104"),
    STACK_OUT_OF_BOUNDS("E4105"),
    USE_AFTER_FREE("E4106"),
    MEMORY_LEAK("W4107"),
    UNINITIALIZED_READ("E4108"),
    DIVISION_BY_ZERO("E4109"),
    INVALID_SHIFT("E4110"),
    SIGNED_OVERFLOW("E4111"),
    STACK_OVERFLOW("E4112"),
    INVALID_FUNCTION_POINTER("E4113"),
    INVALID_FORMAT("E4114"),
    INVALID_STREAM("E4115"),
    VA_ARG_EXHAUSTED("E4116"),
    OUTPUT_LIMIT_EXCEEDED("E4117"),
    ABORTED("E4118"),
    NO_PROGRESS_LOOP("E4119");

    /**
     * Enum constants are created before this static field is initialised, so values() already
     * holds every code when ids() runs.
     */
    private static final Map<String, DiagnosticCode> BY_ID = ids();

    private final String id;

    DiagnosticCode(String id) {
        this.id = id;
    }

    /** The code's stable id, such as {@code E1001}. */
    public String id() {
        return id;
    }

    /** The severity a diagnostic of this code has unless it is changed: from the id's letter. */
    public Severity defaultSeverity() {
        // Only the id's first character is read: W1011 gives WARNING, an N id would give NOTE, and
        // E or any other letter gives ERROR.
        return switch (id.charAt(0)) {
            case 'W' -> Severity.WARNING;
            case 'N' -> Severity.NOTE;
            default -> Severity.ERROR;
        };
    }

    /** The prefix of this code's message keys: {@code diag.} and the id in lower case. */
    public String messageKeyPrefix() {
        // Locale.ROOT keeps the lower-casing independent of the default locale: E1001 gives
        // diag.e1001, to which callers append suffixes such as .title.
        return "diag." + id.toLowerCase(Locale.ROOT);
    }

    /**
     * The code with the given id.
     *
     * @param id an id such as {@code E1001}
     * @return the code, or empty when no code has that id
     */
    public static Optional<DiagnosticCode> byId(String id) {
        // The lookup is exact and case-sensitive, so e1001 finds nothing, because keys are stored
        // as the constants write them.
        return Optional.ofNullable(BY_ID.get(id));
    }

    private static Map<String, DiagnosticCode> ids() {
        Map<String, DiagnosticCode> map = new HashMap<>();
        for (DiagnosticCode code : values()) {
            // Ids must be unique, because put replaces: of two codes sharing an id, only the later
            // in declaration order would be found.
            map.put(code.id, code);
        }
        // Map.copyOf gives an unmodifiable map, so the shared table cannot change after class
        // initialisation.
        return Map.copyOf(map);
    }
}
