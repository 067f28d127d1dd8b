package telretra.editor.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import telretra.compat.RuntimeCompat;
import telretra.editor.model.Highlighter.StyledSpan;
import telretra.lang.lex.Keyword;
import telretra.lang.profile.LanguageFeature;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.profile.Profiles;

/**
 * Paints and names the words the profile does not yet allow.
 *
 * <p>Two kinds of word are found here: a keyword whose feature the profile does not
 * allow, and a standard function the profile does not allow.</p>
 */
public final class LockedWords
{
    /** The message key and its argument naming where a word unlocks. */
    public record Unlock(String key, String argument)
    {
    }

    // Message keys for the note shown on a locked word.
    public static final String CHAPTER_KEY = "ui.telretra.editor.locked";
    /**
     * The note for an act reference, its argument being the act number.
     */
    public static final String ACT_KEY = "ui.telretra.editor.locked_act";
    /**
     * The note for any reference in neither shape, always with an empty argument.
     */
    public static final String LATER_KEY = "ui.telretra.editor.locked_later";

    /** chapter:act3.ch6 or act:3, the two shapes a profile writes its reference in. */
    private static final Pattern REFERENCE = Pattern.compile(
        "chapter:act(\\d+)\\.ch(\\d+)|act:(\\d+)");

    /** Which feature each keyword is. */
    private static final Map<Keyword, LanguageFeature> FEATURES = RuntimeCompat.mapOfEntries(
        RuntimeCompat.mapEntry(Keyword.ALIGNAS, LanguageFeature.ALIGNAS_SPECIFIER),
        RuntimeCompat.mapEntry(Keyword.ALIGNOF, LanguageFeature.ALIGNOF_OPERATOR),
        RuntimeCompat.mapEntry(Keyword.AUTO, LanguageFeature.AUTO_TYPE),
        RuntimeCompat.mapEntry(Keyword.BOOL, LanguageFeature.BOOL_TYPE),
        RuntimeCompat.mapEntry(Keyword.BREAK, LanguageFeature.BREAK_STATEMENT),
        RuntimeCompat.mapEntry(Keyword.CASE, LanguageFeature.CASE_LABEL),
        RuntimeCompat.mapEntry(Keyword.CHAR, LanguageFeature.CHAR_TYPE),
        RuntimeCompat.mapEntry(Keyword.CONST, LanguageFeature.CONST_QUALIFIER),
        RuntimeCompat.mapEntry(Keyword.CONSTEXPR, LanguageFeature.CONSTEXPR_STORAGE),
        RuntimeCompat.mapEntry(Keyword.CONTINUE, LanguageFeature.CONTINUE_STATEMENT),
        RuntimeCompat.mapEntry(Keyword.DEFAULT, LanguageFeature.CASE_LABEL),
        RuntimeCompat.mapEntry(Keyword.DO, LanguageFeature.DO_STATEMENT),
        RuntimeCompat.mapEntry(Keyword.DOUBLE, LanguageFeature.DOUBLE_TYPE),
        RuntimeCompat.mapEntry(Keyword.ELSE, LanguageFeature.ELSE_CLAUSE),
        RuntimeCompat.mapEntry(Keyword.ENUM, LanguageFeature.ENUM_TYPE),
        RuntimeCompat.mapEntry(Keyword.EXTERN, LanguageFeature.EXTERN_STORAGE),
        RuntimeCompat.mapEntry(Keyword.FALSE, LanguageFeature.BOOL_TYPE),
        RuntimeCompat.mapEntry(Keyword.FLOAT, LanguageFeature.FLOAT_TYPE),
        RuntimeCompat.mapEntry(Keyword.FOR, LanguageFeature.FOR_STATEMENT),
        RuntimeCompat.mapEntry(Keyword.GOTO, LanguageFeature.GOTO_STATEMENT),
        RuntimeCompat.mapEntry(Keyword.IF, LanguageFeature.IF_STATEMENT),
        RuntimeCompat.mapEntry(Keyword.INLINE, LanguageFeature.INLINE_SPECIFIER),
        RuntimeCompat.mapEntry(Keyword.INT, LanguageFeature.INT_TYPE),
        RuntimeCompat.mapEntry(Keyword.LONG, LanguageFeature.LONG_TYPE),
        RuntimeCompat.mapEntry(Keyword.NULLPTR, LanguageFeature.NULLPTR_CONSTANT),
        RuntimeCompat.mapEntry(Keyword.REGISTER, LanguageFeature.REGISTER_STORAGE),
        RuntimeCompat.mapEntry(Keyword.RESTRICT, LanguageFeature.RESTRICT_QUALIFIER),
        RuntimeCompat.mapEntry(Keyword.RETURN, LanguageFeature.RETURN_STATEMENT),
        RuntimeCompat.mapEntry(Keyword.SHORT, LanguageFeature.SHORT_TYPE),
        RuntimeCompat.mapEntry(Keyword.SIGNED, LanguageFeature.SIGNED_TYPE),
        RuntimeCompat.mapEntry(Keyword.SIZEOF, LanguageFeature.SIZEOF_OPERATOR),
        RuntimeCompat.mapEntry(Keyword.STATIC, LanguageFeature.STATIC_STORAGE),
        RuntimeCompat.mapEntry(Keyword.STATIC_ASSERT, LanguageFeature.STATIC_ASSERT_DECLARATION),
        RuntimeCompat.mapEntry(Keyword.STRUCT, LanguageFeature.STRUCT_TYPE),
        RuntimeCompat.mapEntry(Keyword.SWITCH, LanguageFeature.SWITCH_STATEMENT),
        RuntimeCompat.mapEntry(Keyword.THREAD_LOCAL, LanguageFeature.THREAD_LOCAL_STORAGE),
        RuntimeCompat.mapEntry(Keyword.TRUE, LanguageFeature.BOOL_TYPE),
        RuntimeCompat.mapEntry(Keyword.TYPEDEF, LanguageFeature.TYPEDEF_DECLARATION),
        RuntimeCompat.mapEntry(Keyword.TYPEOF, LanguageFeature.TYPEOF_SPECIFIER),
        RuntimeCompat.mapEntry(Keyword.TYPEOF_UNQUAL, LanguageFeature.TYPEOF_SPECIFIER),
        RuntimeCompat.mapEntry(Keyword.UNION, LanguageFeature.UNION_TYPE),
        RuntimeCompat.mapEntry(Keyword.UNSIGNED, LanguageFeature.UNSIGNED_TYPE),
        RuntimeCompat.mapEntry(Keyword.VOID, LanguageFeature.VOID_TYPE),
        RuntimeCompat.mapEntry(Keyword.VOLATILE, LanguageFeature.VOLATILE_QUALIFIER),
        RuntimeCompat.mapEntry(Keyword.WHILE, LanguageFeature.WHILE_STATEMENT),
        RuntimeCompat.mapEntry(Keyword.BIT_INT, LanguageFeature.BIT_INT_TYPE),
        RuntimeCompat.mapEntry(Keyword.GENERIC, LanguageFeature.GENERIC_SELECTION),
        RuntimeCompat.mapEntry(Keyword.NORETURN, LanguageFeature.NORETURN_SPECIFIER));

    /** The lock under the sandbox profile. */
    private static final LockedWords NONE = new LockedWords(Profiles.SANDBOX);

    private final LanguageProfile profile;

    private LockedWords(LanguageProfile profile)
    {
        this.profile = profile;
    }

    /** The lock as this profile draws it. */
    public static LockedWords of(LanguageProfile profile)
    {
        // A new instance on every call; nothing is cached per profile.
        return new LockedWords(profile);
    }

    /** The shared lock under the sandbox profile. */
    public static LockedWords none()
    {
        // The same instance on every call, built once from the sandbox profile.
        return NONE;
    }

    /** The language feature behind a keyword. */
    static Optional<LanguageFeature> featureOf(Keyword keyword)
    {
        // A keyword missing from FEATURES is never locked. DEFAULT shares CASE_LABEL, TRUE and
        // FALSE share BOOL_TYPE, and TYPEOF_UNQUAL shares TYPEOF_SPECIFIER, so each group locks
        // and unlocks together.
        return Optional.ofNullable(FEATURES.get(keyword));
    }

    /** Where this word stops being locked, when the profile holds it. */
    public Optional<Unlock> unlockOf(String word)
    {
        var keyword = Keyword.of(word);

        // A keyword the profile does not allow, or a standard function it does not allow.
        if (keyword.isPresent())
            return featureOf(keyword.get())
                .filter(feature -> !profile.allows(feature))
                .map(feature -> unlock(profile.unlockOf(feature).orElse("")));

        // Reached only for words that are not keywords, so a keyword is never judged as a
        // function. A function absent from functionUnlocks is never locked, whatever
        // allowsFunction says.
        if (profile.functionUnlocks().containsKey(word) && !profile.allowsFunction(word))
            return Optional.of(unlock(profile.unlockOfFunction(word).orElse("")));

        return Optional.empty();
    }

    /**
     * Repaints the keyword and identifier spans the profile holds as locked, and leaves
     * the rest as they were.
     */
    public List<StyledSpan> decorate(List<StyledSpan> spans, String text)
    {
        // A profile that locks nothing and restricts no library has nothing to paint.
        if (profile.lockedFeatures().isEmpty() && profile.hasUnrestrictedLibrary())
            return spans;

        // Sized to the input, since each span gives exactly one output span.
        var out = new ArrayList<StyledSpan>(spans.size());

        for (var span : spans)
        {
            var candidate = span.style() == Highlighter.Style.KEYWORD
                || span.style() == Highlighter.Style.IDENTIFIER;

            // Only keyword and identifier spans are checked, so the same word inside another kind
            // of span keeps its style. Span bounds must lie within text, or substring throws.
            if (candidate && unlockOf(text.substring(span.start(), span.end())).isPresent())
                out.add(new StyledSpan(span.start(), span.end(), Highlighter.Style.LOCKED));
            else
                out.add(span);
        }

        // The result always has the same spans in the same order as the input; only the style of
        // locked words changes.
        return RuntimeCompat.listCopyOf(out);
    }

    private static Unlock unlock(String reference)
    {
        var matcher = REFERENCE.matcher(reference);

        // matches() needs the whole reference to fit one shape, and both shapes need at least one
        // digit, so a missing reference (passed as "") or any other text falls back to LATER_KEY
        // with an empty argument.
        if (!matcher.matches())
            return new Unlock(LATER_KEY, "");

        // Group 3 is set only by the act alternative, so "act:3" gives ACT_KEY with argument "3";
        // in the chapter shape it is null.
        if (matcher.group(3) != null)
            return new Unlock(ACT_KEY, matcher.group(3));

        // The chapter shape joins act and chapter with a dot, so "chapter:act3.ch6" gives
        // CHAPTER_KEY with argument "3.6".
        return new Unlock(CHAPTER_KEY, matcher.group(1) + "." + matcher.group(2));
    }
}
