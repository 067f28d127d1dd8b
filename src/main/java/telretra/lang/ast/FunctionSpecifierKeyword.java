/*
 * Pairs each function specifier constant with the lexer keyword that spells it, and supports
 * lookup in both directions.
 */
package telretra.lang.ast;

import java.util.Optional;

import telretra.lang.lex.Keyword;

/// A function specifier keyword.
public enum FunctionSpecifierKeyword {
    INLINE(Keyword.INLINE),
    NORETURN(Keyword.NORETURN);

    private final Keyword keyword;

    FunctionSpecifierKeyword(Keyword keyword) {
        this.keyword = keyword;
    }

    /// The keyword that spells this constant.
    public Keyword keyword() {
        return keyword;
    }

    /// The constant a keyword spells, or empty when it spells none of them.
    public static Optional<FunctionSpecifierKeyword> of(Keyword keyword) {
        // Scans both constants and compares by identity, so Keyword.INLINE gives INLINE, while any
        // other keyword, or null, matches nothing and gives empty.
        for (FunctionSpecifierKeyword candidate : values()) {
            if (candidate.keyword == keyword) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }
}
