/*
 * Maps an attribute to a standard attribute by its spelling, after removing an optional
 * double-underscore wrapping.
 */
package telretra.lang.sema;

import java.util.Optional;

import telretra.lang.ast.Attribute;

/// C23 6.7.13: the standard attributes. Only unprefixed attributes are standard; each may also be
/// spelled with surrounding double underscores, as in `[[__nodiscard__]]`.
public enum StandardAttribute {
    DEPRECATED("deprecated"),
    FALLTHROUGH("fallthrough"),
    MAYBE_UNUSED("maybe_unused"),
    NODISCARD("nodiscard"),
    NORETURN("noreturn"),
    REPRODUCIBLE("reproducible"),
    UNSEQUENCED("unsequenced");

    private final String spelling;

    StandardAttribute(final String spelling) {
        this.spelling = spelling;
    }

    /// The standard attribute `attribute` names, if it names one.
    static Optional<StandardAttribute> of(final Attribute attribute) {
        // Any prefix rules out a standard attribute.
        if (attribute.prefix() != null) return Optional.empty();
        String name = attribute.name().name();
        // A length above 4 requires at least one character between the underscores: "____" stays
        // as it is, while "__nodiscard__" becomes "nodiscard".
        if (name.length() > 4 && name.startsWith("__") && name.endsWith("__")) {
            name = name.substring(2, name.length() - 2);
        }
        // `_Noreturn` remains an obsolescent spelling of `noreturn`.
        if (name.equals("_Noreturn")) return Optional.of(NORETURN);
        // A linear search over the constants, comparing spellings exactly, case included.
        for (final StandardAttribute candidate : values()) {
            if (candidate.spelling.equals(name)) return Optional.of(candidate);
        }
        return Optional.empty();
    }
}
