/*
 * Pairs each type qualifier with its lexer keyword and finds the qualifier that a keyword spells.
 */
package telretra.lang.ast;

import java.util.Optional;

import telretra.lang.lex.Keyword;

/// A type qualifier keyword.
public enum TypeQualifierKeyword {
    CONST(Keyword.CONST),
    RESTRICT(Keyword.RESTRICT),
    VOLATILE(Keyword.VOLATILE),
    ATOMIC(Keyword.ATOMIC);

    private final Keyword keyword;

    TypeQualifierKeyword(Keyword keyword) {
        this.keyword = keyword;
    }

    /// The keyword that spells this constant.
    public Keyword keyword() {
        return keyword;
    }

    /// The constant a keyword spells, or empty when it spells none of them.
    public static Optional<TypeQualifierKeyword> of(Keyword keyword) {
        // Scans the four qualifiers and compares by identity, so Keyword.VOLATILE gives VOLATILE,
        // and any other keyword, or null, gives empty.
        for (TypeQualifierKeyword candidate : values()) {
            if (candidate.keyword == keyword) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }
}
