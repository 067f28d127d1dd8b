/*
 * Lists every C feature a profile can allow or lock, each tied to the act that unlocks it by
 * default. The lower-cased constant name is the external id, messageKey derives a localization key
 * from it, and byId maps ids back to constants by scanning values(). The constant names themselves
 * therefore form the vocabulary that profiles and content packs read.
 */
package telretra.lang.profile;

import java.util.Locale;
import java.util.Optional;

/**
 * A C language feature a {@link LanguageProfile} allows or locks. Its {@linkplain #id() id} is how
 * profiles, content packs and diagnostics name it; its {@linkplain #stage() stage} is the act that
 * unlocks it when no chapter does.
 */
public enum LanguageFeature {
    // Act 1.
    FUNCTION_DEFINITION(LanguageStage.L1),
    /**
     * Renaming a constant changes its id, so profiles, content packs and message keys naming the
     * old id no longer find it.
     */
    RETURN_STATEMENT(LanguageStage.L1),
    INT_TYPE(LanguageStage.L1),
    VOID_TYPE(LanguageStage.L1),
    FUNCTION_CALL(LanguageStage.L1),
    STRING_LITERAL(LanguageStage.L1),
    INCLUDE_DIRECTIVE(LanguageStage.L1),
    VARIABLE_DECLARATION(LanguageStage.L1),
    ASSIGNMENT(LanguageStage.L1),
    ARITHMETIC_OPERATOR(LanguageStage.L1),
    REMAINDER_OPERATOR(LanguageStage.L1),
    COMPOUND_ASSIGNMENT(LanguageStage.L1),
    INCREMENT_DECREMENT(LanguageStage.L1),
    CHAR_TYPE(LanguageStage.L1),
    SHORT_TYPE(LanguageStage.L1),
    LONG_TYPE(LanguageStage.L1),
    LONG_LONG_TYPE(LanguageStage.L1),
    UNSIGNED_TYPE(LanguageStage.L1),
    SIGNED_TYPE(LanguageStage.L1),
    FLOAT_TYPE(LanguageStage.L1),
    DOUBLE_TYPE(LanguageStage.L1),
    LONG_DOUBLE_TYPE(LanguageStage.L1),
    BOOL_TYPE(LanguageStage.L1),
    CHARACTER_CONSTANT(LanguageStage.L1),
    FLOATING_CONSTANT(LanguageStage.L1),
    DIGIT_SEPARATOR(LanguageStage.L1),
    CONST_QUALIFIER(LanguageStage.L1),
    OBJECT_LIKE_MACRO(LanguageStage.L1),
    IF_STATEMENT(LanguageStage.L1),
    ELSE_CLAUSE(LanguageStage.L1),
    COMPARISON_OPERATOR(LanguageStage.L1),
    LOGICAL_OPERATOR(LanguageStage.L1),
    SWITCH_STATEMENT(LanguageStage.L1),
    CASE_LABEL(LanguageStage.L1),
    BREAK_STATEMENT(LanguageStage.L1),
    CONDITIONAL_OPERATOR(LanguageStage.L1),
    ATTRIBUTE(LanguageStage.L1),
    FOR_STATEMENT(LanguageStage.L1),
    WHILE_STATEMENT(LanguageStage.L1),
    DO_STATEMENT(LanguageStage.L1),
    CONTINUE_STATEMENT(LanguageStage.L1),
    COMMA_OPERATOR(LanguageStage.L1),
    FUNCTION_PROTOTYPE(LanguageStage.L1),
    PARAMETER(LanguageStage.L1),
    ARRAY_1D(LanguageStage.L1),
    ARRAY_MULTIDIMENSIONAL(LanguageStage.L1),
    INITIALIZER_LIST(LanguageStage.L1),
    SUBSCRIPT_EXPRESSION(LanguageStage.L1),
    BITWISE_OPERATOR(LanguageStage.L1),
    SHIFT_OPERATOR(LanguageStage.L1),
    BINARY_LITERAL(LanguageStage.L1),

    // Act 2.
    POINTER_TYPE(LanguageStage.L2),
    /**
     * The stage argument, not the Act comments, is what stage() returns; a constant placed in the
     * wrong group still reports its own argument.
     */
    ADDRESS_OF_OPERATOR(LanguageStage.L2),
    DEREFERENCE_OPERATOR(LanguageStage.L2),
    NULLPTR_CONSTANT(LanguageStage.L2),
    SIZEOF_OPERATOR(LanguageStage.L2),
    STRUCT_TYPE(LanguageStage.L2),
    MEMBER_ACCESS(LanguageStage.L2),
    TYPEDEF_DECLARATION(LanguageStage.L2),
    ENUM_TYPE(LanguageStage.L2),
    ENUM_FIXED_UNDERLYING_TYPE(LanguageStage.L2),
    UNION_TYPE(LanguageStage.L2),
    STATIC_ASSERT_DECLARATION(LanguageStage.L2),
    EMBED_DIRECTIVE(LanguageStage.L2),
    EXTERN_STORAGE(LanguageStage.L2),
    STATIC_STORAGE(LanguageStage.L2),
    FUNCTION_LIKE_MACRO(LanguageStage.L2),
    VARIADIC_MACRO(LanguageStage.L2),
    CONDITIONAL_COMPILATION(LanguageStage.L2),
    PRAGMA_DIRECTIVE(LanguageStage.L2),
    FUNCTION_POINTER_TYPE(LanguageStage.L2),
    TYPEOF_SPECIFIER(LanguageStage.L2),
    AUTO_TYPE(LanguageStage.L2),
    SEPARATE_COMPILATION(LanguageStage.L2),

    // Act 3: what no chapter teaches.
    CAST_EXPRESSION(LanguageStage.L3),
    COMPOUND_LITERAL(LanguageStage.L3),
    DESIGNATED_INITIALIZER(LanguageStage.L3),
    VARIABLE_LENGTH_ARRAY(LanguageStage.L3),
    VARIADIC_PARAMETERS(LanguageStage.L3),
    GOTO_STATEMENT(LanguageStage.L3),
    BIT_FIELD(LanguageStage.L3),
    BIT_INT_TYPE(LanguageStage.L3),
    GENERIC_SELECTION(LanguageStage.L3),
    ALIGNAS_SPECIFIER(LanguageStage.L3),
    ALIGNOF_OPERATOR(LanguageStage.L3),
    INLINE_SPECIFIER(LanguageStage.L3),
    NORETURN_SPECIFIER(LanguageStage.L3),
    REGISTER_STORAGE(LanguageStage.L3),
    THREAD_LOCAL_STORAGE(LanguageStage.L3),
    CONSTEXPR_STORAGE(LanguageStage.L3),
    VOLATILE_QUALIFIER(LanguageStage.L3),
    RESTRICT_QUALIFIER(LanguageStage.L3);

    /**
     * Set once by the constructor from each constant's argument and never changed.
     */
    private final LanguageStage stage;

    /**
     * Every constant must pass a stage, as this is the only constructor.
     */
    LanguageFeature(LanguageStage stage) {
        this.stage = stage;
    }

    /** The feature's id: its name in lower case, as profiles and content packs write it. */
    public String id() {
        // Locale.ROOT keeps the result the same on every machine; under a Turkish default locale,
        // for instance, INT_TYPE would lower-case to a dotless ı and never match int_type.
        return name().toLowerCase(Locale.ROOT);
    }

    /** The key of the feature's localized name. */
    public String messageKey() {
        // E.g. CHAR_TYPE yields feature.char_type.
        return "feature." + id();
    }

    /** The stage whose act unlocks the feature when no chapter does. */
    public LanguageStage stage() {
        // Unlike id(), this does not come from the name, so it is unaffected by renaming.
        return stage;
    }

    /** The feature with the given id, or empty for an unknown id. */
    public static Optional<LanguageFeature> byId(String id) {
        // A linear scan in declaration order; matching is case-sensitive, so INT_TYPE or Int_Type
        // finds nothing, and a null id compares unequal to every id and also yields empty.
        for (LanguageFeature feature : values()) {
            if (feature.id().equals(id)) {
                return Optional.of(feature);
            }
        }
        // Unknown ids give empty rather than an exception, leaving the caller to decide how to
        // report them.
        return Optional.empty();
    }
}
