/*
 * Pairs each predefined constant with its lexer keyword and finds the constant that a keyword
 * spells.
 */
package telretra.lang.ast;

import java.util.Optional;

import telretra.lang.lex.Keyword;

/// The predefined constants of C23.
public enum PredefinedConstantKind {
    TRUE(Keyword.TRUE),
    FALSE(Keyword.FALSE),
    NULLPTR(Keyword.NULLPTR);

    private final Keyword keyword;

    PredefinedConstantKind(Keyword keyword) {
        this.keyword = keyword;
    }

    /// The keyword that spells this constant.
    public Keyword keyword() {
        return keyword;
    }

    /// The constant a keyword spells, or empty when it spells none of them.
    public static Optional<PredefinedConstantKind> of(Keyword keyword) {
        // Scans the three constants in order and compares by identity, so Keyword.NULLPTR gives
        // NULLPTR, and any other keyword, or null, gives empty.
        for (PredefinedConstantKind candidate : values()) {
            if (candidate.keyword == keyword) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }
}
