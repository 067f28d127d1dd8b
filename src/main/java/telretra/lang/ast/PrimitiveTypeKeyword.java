/*
 * Lists the keywords that each form a type specifier on their own, and pairs each with its lexer
 * keyword; a combination such as `unsigned long` is several of these in a row, not one constant.
 */
package telretra.lang.ast;

import java.util.Optional;

import telretra.lang.lex.Keyword;

/// A keyword that is a primitive type specifier on its own, such as `unsigned` or `double`.
public enum PrimitiveTypeKeyword {
    VOID(Keyword.VOID),
    CHAR(Keyword.CHAR),
    SHORT(Keyword.SHORT),
    INT(Keyword.INT),
    LONG(Keyword.LONG),
    FLOAT(Keyword.FLOAT),
    DOUBLE(Keyword.DOUBLE),
    SIGNED(Keyword.SIGNED),
    UNSIGNED(Keyword.UNSIGNED),
    BOOL(Keyword.BOOL),
    COMPLEX(Keyword.COMPLEX),
    DECIMAL32(Keyword.DECIMAL32),
    DECIMAL64(Keyword.DECIMAL64),
    DECIMAL128(Keyword.DECIMAL128);

    private final Keyword keyword;

    PrimitiveTypeKeyword(Keyword keyword) {
        this.keyword = keyword;
    }

    /// The keyword that spells this constant.
    public Keyword keyword() {
        return keyword;
    }

    /// The constant a keyword spells, or empty when it spells none of them.
    public static Optional<PrimitiveTypeKeyword> of(Keyword keyword) {
        // Walks all fourteen constants, compares by identity and returns the first match, so
        // Keyword.DOUBLE gives DOUBLE; a keyword outside the list, or null, gives empty.
        for (PrimitiveTypeKeyword candidate : values()) {
            if (candidate.keyword == keyword) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }
}
