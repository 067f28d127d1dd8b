/*
 * Tells struct from union and records the keyword that spells each; unlike the other keyword
 * enums, it offers no lookup from a keyword.
 */
package telretra.lang.ast;

import telretra.lang.lex.Keyword;

/// Whether a struct-or-union specifier declares a struct or a union.
public enum StructOrUnion {
    STRUCT(Keyword.STRUCT),
    UNION(Keyword.UNION);

    private final Keyword keyword;

    StructOrUnion(Keyword keyword) {
        this.keyword = keyword;
    }

    /// The keyword that spells this constant.
    public Keyword keyword() {
        return keyword;
    }
}
