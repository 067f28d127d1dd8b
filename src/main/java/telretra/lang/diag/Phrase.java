/*
 * Enumerates fixed phrases that diagnostics pass as argument values. Each constant derives both
 * its id and its message key from its own name, so renaming a constant changes both strings that
 * catalogues look up. The constants carry no other state.
 */
package telretra.lang.diag;

import java.util.Locale;

/**
 * A fixed phrase a diagnostic inserts into its message, such as what was expected or the context
 * a problem was found in ({@code "expected", Phrase.INTEGER_TYPE}).
 *
 * <p>A phrase is worded through its own {@linkplain #messageKey() message key}; its message may
 * use the other arguments of the diagnostic that carries it.
 */
public enum Phrase {
    AGGREGATE_VARIADIC_ARGUMENT,
    ARGUMENT,
    ARITHMETIC_OR_POINTER_TYPE,
    ARITHMETIC_TYPE,
    ARRAY,
    ARRAY_STRUCT_OR_UNION,
    ATTRIBUTE,
    ATOMIC_TYPE,
    BIT_FIELD,
    BIT_FIELD_WIDTH,
    BRACED_INITIALIZER,
    CASE_LABEL,
    COMPLETE_OBJECT_TYPE,
    CONSTEXPR_INITIALIZER,
    DECLARATION,
    DECLARATOR,
    DECLARATOR_COUNT,
    DESIGNATOR,
    EMPTY_ENUM,
    EMPTY_STRUCT,
    EMPTY_UNION,
    ENUMERATOR,
    ENUM_SPECIFIER,
    EXTERNAL_FUNCTION_ADDRESS,
    FLEXIBLE_ARRAY_MEMBER,
    FUNCTION,
    FUNCTION_DECLARATOR,
    FUNCTION_DEFINITION,
    FUNCTION_NAMED,
    GOTO_STATEMENT,
    INITIALIZER,
    INTEGER,
    INTEGER_CONSTANT_EXPRESSION,
    INTEGER_INDEX,
    INTEGER_TYPE,
    LABEL,
    MATCHING_ASSOCIATION,
    MEMBER_ACCESS,
    MEMBER_DECLARATION,
    NON_ARRAY_NON_FUNCTION_RETURN_TYPE,
    NULL_POINTER_CONSTANT,
    OBJECT,
    OBJECT_TYPE,
    PARAMETER_DECLARATION,
    PLAIN_IDENTIFIER,
    POINTER,
    POINTER_OR_ARRAY,
    POINTER_TO_OBJECT_TYPE,
    POINTER_TO_STRUCT_OR_UNION,
    POSITIVE_INTEGER_CONSTANT,
    POSITIVE_WIDTH_FOR_NAMED_BIT_FIELD,
    REAL_OR_POINTER_TYPE,
    SCALAR_TYPE,
    SINGLE_DECLARATOR,
    STATEMENT,
    STRING_LITERAL,
    STRUCT_OR_UNION,
    STRUCT_OR_UNION_SPECIFIER,
    TWO_VALUES,
    TYPE_NAME,
    TYPE_NAME_OF,
    VALUE,
    VALUES_OF_ONE_INTEGER_TYPE,
    VALUE_OF_LONG_OR_UNSIGNED_LONG,
    VALUE_OF_TYPE,
    VALUE_REPRESENTABLE_IN,
    VARIABLE_LENGTH_ARRAY,
    VARIABLY_MODIFIED_MEMBER,
    WIDE_BIT_INT;

    /** The phrase's id: its name in lower case, as catalogues and arguments name it. */
    public String id() {
        // Locale.ROOT keeps the result independent of the default locale: INTEGER_TYPE gives
        // integer_type, the form an argument or catalogue uses to name the phrase.
        return name().toLowerCase(Locale.ROOT);
    }

    /** The key of the phrase's localized message. */
    public String messageKey() {
        // Built from id(), so INTEGER_TYPE resolves its wording through the key
        // diag.phrase.integer_type.
        return "diag.phrase." + id();
    }
}
