/*
 * Builds, once at class initialisation, a read-only table from C keywords to the LanguageFeature
 * that gates each keyword, and answers two questions from it: which feature one keyword needs, and
 * which keywords have a feature at all. Both queries read the same static map, so they stay
 * consistent: a keyword left out of build gets an empty result from featureOf and is also absent
 * from offerable. Several keywords share one feature, so turning off a single feature can hide
 * more than one keyword.
 */
package telretra.lang.edit;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telretra.compat.RuntimeCompat;
import telretra.lang.lex.Keyword;
import telretra.lang.profile.LanguageFeature;

/// Maps each C keyword to the language feature that gates it.
final class KeywordFeatures {

        /**
         * Filled during class initialisation, before featureOf or offerable can run, and never
         * written afterwards, so no caller needs to synchronise on it.
         */
        private static final Map<Keyword, LanguageFeature> FEATURES = build();

        private KeywordFeatures() {}

        /**
         * EnumMap iterates in Keyword declaration order whatever order the puts come in, and
         * offerable relies on that for its ordering. The unmodifiable wrapper stops any later
         * write through FEATURES. Each key here is put once; putting a key twice would quietly
         * keep only the later feature.
         */
        private static Map<Keyword, LanguageFeature> build() {
                final EnumMap<Keyword, LanguageFeature> map = new EnumMap<>(Keyword.class);
                map.put(Keyword.ALIGNAS, LanguageFeature.ALIGNAS_SPECIFIER);
                map.put(Keyword.ALIGNOF, LanguageFeature.ALIGNOF_OPERATOR);
                map.put(Keyword.AUTO, LanguageFeature.AUTO_TYPE);
                map.put(Keyword.BOOL, LanguageFeature.BOOL_TYPE);
                map.put(Keyword.BREAK, LanguageFeature.BREAK_STATEMENT);
                map.put(Keyword.CASE, LanguageFeature.CASE_LABEL);
                map.put(Keyword.CHAR, LanguageFeature.CHAR_TYPE);
                map.put(Keyword.CONST, LanguageFeature.CONST_QUALIFIER);
                map.put(Keyword.CONSTEXPR, LanguageFeature.CONSTEXPR_STORAGE);
                map.put(Keyword.CONTINUE, LanguageFeature.CONTINUE_STATEMENT);
                // DEFAULT shares CASE_LABEL with CASE, so disabling that feature removes both
                // switch labels together.
                map.put(Keyword.DEFAULT, LanguageFeature.CASE_LABEL);
                map.put(Keyword.DO, LanguageFeature.DO_STATEMENT);
                map.put(Keyword.DOUBLE, LanguageFeature.DOUBLE_TYPE);
                map.put(Keyword.ELSE, LanguageFeature.ELSE_CLAUSE);
                map.put(Keyword.ENUM, LanguageFeature.ENUM_TYPE);
                map.put(Keyword.EXTERN, LanguageFeature.EXTERN_STORAGE);
                // FALSE, and TRUE further down, share BOOL_TYPE with BOOL, so the boolean
                // constants follow the boolean type.
                map.put(Keyword.FALSE, LanguageFeature.BOOL_TYPE);
                map.put(Keyword.FLOAT, LanguageFeature.FLOAT_TYPE);
                map.put(Keyword.FOR, LanguageFeature.FOR_STATEMENT);
                map.put(Keyword.GOTO, LanguageFeature.GOTO_STATEMENT);
                map.put(Keyword.IF, LanguageFeature.IF_STATEMENT);
                map.put(Keyword.INLINE, LanguageFeature.INLINE_SPECIFIER);
                map.put(Keyword.INT, LanguageFeature.INT_TYPE);
                map.put(Keyword.LONG, LanguageFeature.LONG_TYPE);
                map.put(Keyword.NULLPTR, LanguageFeature.NULLPTR_CONSTANT);
                map.put(Keyword.REGISTER, LanguageFeature.REGISTER_STORAGE);
                map.put(Keyword.RESTRICT, LanguageFeature.RESTRICT_QUALIFIER);
                map.put(Keyword.RETURN, LanguageFeature.RETURN_STATEMENT);
                map.put(Keyword.SHORT, LanguageFeature.SHORT_TYPE);
                map.put(Keyword.SIGNED, LanguageFeature.SIGNED_TYPE);
                map.put(Keyword.SIZEOF, LanguageFeature.SIZEOF_OPERATOR);
                map.put(Keyword.STATIC, LanguageFeature.STATIC_STORAGE);
                map.put(Keyword.STATIC_ASSERT, LanguageFeature.STATIC_ASSERT_DECLARATION);
                map.put(Keyword.STRUCT, LanguageFeature.STRUCT_TYPE);
                map.put(Keyword.SWITCH, LanguageFeature.SWITCH_STATEMENT);
                map.put(Keyword.THREAD_LOCAL, LanguageFeature.THREAD_LOCAL_STORAGE);
                map.put(Keyword.TRUE, LanguageFeature.BOOL_TYPE);
                map.put(Keyword.TYPEDEF, LanguageFeature.TYPEDEF_DECLARATION);
                map.put(Keyword.TYPEOF, LanguageFeature.TYPEOF_SPECIFIER);
                // Both typeof forms depend on the one TYPEOF_SPECIFIER feature.
                map.put(Keyword.TYPEOF_UNQUAL, LanguageFeature.TYPEOF_SPECIFIER);
                map.put(Keyword.UNION, LanguageFeature.UNION_TYPE);
                map.put(Keyword.UNSIGNED, LanguageFeature.UNSIGNED_TYPE);
                map.put(Keyword.VOID, LanguageFeature.VOID_TYPE);
                map.put(Keyword.VOLATILE, LanguageFeature.VOLATILE_QUALIFIER);
                map.put(Keyword.WHILE, LanguageFeature.WHILE_STATEMENT);
                map.put(Keyword.BIT_INT, LanguageFeature.BIT_INT_TYPE);
                map.put(Keyword.GENERIC, LanguageFeature.GENERIC_SELECTION);
                map.put(Keyword.NORETURN, LanguageFeature.NORETURN_SPECIFIER);
                return Collections.unmodifiableMap(map);
        }

        /// The language feature gating [keyword], or empty for a keyword with no entry.
        static Optional<LanguageFeature> featureOf(final Keyword keyword) {
                // A Keyword with no put in build, for example one added to the enum later without
                // an entry here, gives an empty Optional rather than an error.
                return Optional.ofNullable(FEATURES.get(keyword));
        }

        /// The keywords that have a gating feature, each once, in enum order.
        static List<Keyword> offerable() {
                // Copies the key set in EnumMap order, so the result follows Keyword declaration
                // order and lists each of the 48 mapped keywords once.
                return RuntimeCompat.listCopyOf(FEATURES.keySet());
        }
}
