/*
 * Maps C23 keyword spellings to enum constants through one immutable table, built while the class
 * initialises. The table holds each constant's own spelling plus five underscore forms, so two
 * spellings can lead to one constant, and spelling() then returns the lowercase form. A lookup
 * that misses gives empty.
 */
package telretra.lang.lex;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The keywords of C23, each with its spelling.
 *
 * <p>The alternative spellings C23 keeps ({@code _Alignas}, {@code _Alignof}, {@code _Bool},
 * {@code _Static_assert}, {@code _Thread_local}) name the same keywords.
 */
public enum Keyword {
    ALIGNAS("alignas"),
    ALIGNOF("alignof"),
    AUTO("auto"),
    BOOL("bool"),
    BREAK("break"),
    CASE("case"),
    CHAR("char"),
    CONST("const"),
    CONSTEXPR("constexpr"),
    CONTINUE("continue"),
    DEFAULT("default"),
    DO("do"),
    DOUBLE("double"),
    ELSE("else"),
    ENUM("enum"),
    EXTERN("extern"),
    FALSE("false"),
    FLOAT("float"),
    FOR("for"),
    GOTO("goto"),
    IF("if"),
    INLINE("inline"),
    INT("int"),
    LONG("long"),
    NULLPTR("nullptr"),
    REGISTER("register"),
    RESTRICT("restrict"),
    RETURN("return"),
    SHORT("short"),
    SIGNED("signed"),
    SIZEOF("sizeof"),
    STATIC("static"),
    STATIC_ASSERT("static_assert"),
    STRUCT("struct"),
    SWITCH("switch"),
    THREAD_LOCAL("thread_local"),
    TRUE("true"),
    TYPEDEF("typedef"),
    TYPEOF("typeof"),
    TYPEOF_UNQUAL("typeof_unqual"),
    UNION("union"),
    UNSIGNED("unsigned"),
    VOID("void"),
    VOLATILE("volatile"),
    WHILE("while"),
    ATOMIC("_Atomic"),
    BIT_INT("_BitInt"),
    COMPLEX("_Complex"),
    DECIMAL128("_Decimal128"),
    DECIMAL32("_Decimal32"),
    DECIMAL64("_Decimal64"),
    GENERIC("_Generic"),
    IMAGINARY("_Imaginary"),
    NORETURN("_Noreturn");

    /**
     * Declared after the constants, so values() is already filled when spellings() runs during
     * class initialisation.
     */
    private static final Map<String, Keyword> BY_SPELLING = spellings();

    private final String spelling;

    Keyword(String spelling) {
        this.spelling = spelling;
    }

    /** The keyword's spelling, as written in source. */
    public String spelling() {
        // For an alternative spelling this still gives the main one: Keyword.of("_Bool") returns
        // BOOL, whose spelling is "bool".
        return spelling;
    }

    /**
     * The keyword spelled {@code text}, or empty when it is not a keyword.
     *
     * @param text an identifier's spelling
     * @return the keyword
     */
    public static Optional<Keyword> of(String text) {
        // The match is case-sensitive, so "Int" gives empty. A null text throws
        // NullPointerException, because the map built by Map.copyOf rejects null lookups.
        return Optional.ofNullable(BY_SPELLING.get(text));
    }

    private static Map<String, Keyword> spellings() {
        Map<String, Keyword> map = new HashMap<>();
        for (Keyword keyword : values()) {
            map.put(keyword.spelling, keyword);
        }
        // The underscore forms are added after the loop; none equals a main spelling, so no entry
        // is overwritten.
        map.put("_Alignas", ALIGNAS);
        map.put("_Alignof", ALIGNOF);
        map.put("_Bool", BOOL);
        map.put("_Static_assert", STATIC_ASSERT);
        map.put("_Thread_local", THREAD_LOCAL);
        // Map.copyOf makes the table unmodifiable, so it cannot change after class initialisation.
        return Map.copyOf(map);
    }
}
