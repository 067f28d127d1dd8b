package telretra.content.i18n;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.model.AutomatonDefinition;
import telretra.i18n.MessageKey;
import telretra.i18n.Messages;
import telretra.i18n.Resolver;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.MessageResolver;
import telretra.lang.diag.Phrase;
import telretra.lang.profile.LanguageFeature;

/**
 * Turns diagnostic message keys and their arguments into localized text.
 */
public final class DiagnosticMessages {
    /**
     * The key family of a locked feature, from the code's own prefix; keys
     * in it get their arguments enriched by {@link #enrich}.
     */
    private static final String FEATURE_LOCKED_PREFIX = DiagnosticCode.FEATURE_LOCKED.messageKeyPrefix() + ".";

    /**
     * The unlock-value prefix naming the chapter that unlocks a locked
     * feature.
     */
    private static final String CHAPTER_UNLOCK = "chapter:";

    /**
     * The unlock-value prefix naming the automaton model that unlocks a
     * locked feature.
     */
    private static final String MODEL_UNLOCK = "model:";

    /** The placeholder used when there is no unlock, title or model. */
    private static final String NONE = "none";

    /**
     * The arguments the resolver words: a {@link Phrase} through its message
     * key, a plain string as quoted code.
     */
    private static final List<String> PHRASE_ARGUMENTS =
            List.of("context", "expected", "construct", "actual");

    /** The key suffix of messages whose text is a Codex reference. */
    private static final String CODEX_SUFFIX = ".codex";

    /** The prefix of a language-neutral Codex reference. */
    private static final String CODEX_REFERENCE = "codex:";

    private DiagnosticMessages() {}

    /**
     * The diagnostic resolver over {@code messages}.
     */
    public static MessageResolver resolver(Messages messages) {
        // Phrases are worded before enrichment, so enrich sees ids and worded text in place of
        // Phrase objects. The Codex title lookup runs last, on the finished text.
        Resolver plain = messages.resolver();
        return (key, arguments) -> {
            Map<String, Object> worded = wordPhrases(messages, arguments);
            // The trailing dot in the prefix limits enrichment to keys inside the feature-locked
            // family, not to keys that merely share its leading letters.
            return plain.resolve(key, key.startsWith(FEATURE_LOCKED_PREFIX) ? enrich(messages, worded) : worded)
                    .map(text -> key.endsWith(CODEX_SUFFIX) ? codexTitle(messages, text) : text);
        };
    }

    /**
     * Only text beginning with "codex:" is looked up; for example "codex:loops" reads the key
     * "codex.loops.title". When the key is invalid or has no message, the raw reference is
     * returned.
     */
    private static String codexTitle(Messages messages, String reference) {
        if (!reference.startsWith(CODEX_REFERENCE)) {
            return reference;
        }
        String key = "codex." + reference.substring(CODEX_REFERENCE.length()) + ".title";
        return MessageKey.isValid(key)
                ? messages.format(new MessageKey(key), Map.of()).orElse(reference)
                : reference;
    }

    /**
     * The arguments with each {@link Phrase} replaced by its id, and the
     * {@link #PHRASE_ARGUMENTS} worded: a phrase formatted from its message
     * key, a string wrapped in backticks.
     */
    private static Map<String, Object> wordPhrases(Messages messages, Map<String, Object> arguments) {
        // Phrases are swapped for their ids first, so a phrase's own message can use the other
        // arguments without receiving Phrase objects.
        Map<String, Object> ids = new HashMap<>(arguments);
        ids.replaceAll((name, value) -> value instanceof Phrase phrase ? phrase.id() : value);
        Map<String, Object> worded = new HashMap<>(ids);
        for (String name : PHRASE_ARGUMENTS) {
            // This reads the original arguments, because the phrases in ids have already been
            // replaced by plain ids. A Phrase under any name outside PHRASE_ARGUMENTS stays as its
            // id.
            Object value = arguments.get(name);
            if (value instanceof Phrase phrase) {
                // A phrase with no message for its key falls back to its id.
                worded.put(name, messages.format(new MessageKey(phrase.messageKey()), ids)
                        .orElse(phrase.id()));
            } else if (value instanceof String code) {
                worded.put(name, "`" + code + "`");
            }
        }
        return worded;
    }

    /**
     * The arguments enriched with their meaning: feature ids read as their
     * names, and the unlock value yields a chapter {@code title} and an
     * automaton {@code model}.
     */
    private static Map<String, Object> enrich(Messages messages, Map<String, Object> arguments) {
        Map<String, Object> enriched = new HashMap<>(arguments);
        /* A feature of kind "feature" reads as its name; any other is
         * quoted as code. */
        Object feature = arguments.get("feature");
        // An absent feature is left unset rather than filled with a placeholder.
        if (feature != null) {
            enriched.put("feature", "feature".equals(arguments.get("kind"))
                    ? featureName(messages, feature.toString())
                    : "`" + feature + "`");
        }
        Object alternative = arguments.get("alternative");
        if (alternative != null) {
            enriched.put("alternative", featureName(messages, alternative.toString()));
        }
        /* Two unlock tracks land here: a model unlock names the automaton
         * model, a chapter unlock names the chapter title. */
        String unlock = String.valueOf(arguments.getOrDefault("unlock", NONE));
        // For example, "chapter:intro" looks up "chapter.intro.title". Any other unlock value
        // gives a null key and so "none".
        enriched.put("title", name(messages, chapterTitleKey(unlock), NONE));
        enriched.put("model", unlock.startsWith(MODEL_UNLOCK)
                ? name(messages, modelNameKey(unlock), unlock.substring(MODEL_UNLOCK.length()))
                : NONE);
        return enriched;
    }

    /**
     * The localized name of the language feature {@code id}, or the id
     * itself when no such feature or name is found.
     */
    private static String featureName(Messages messages, String id) {
        return LanguageFeature.byId(id)
                .map(feature -> name(messages, feature.messageKey(), id))
                .orElse(id);
    }

    /**
     * The chapter-title key named by an unlock value, or {@code null}.
     */
    private static @Nullable String chapterTitleKey(String unlock) {
        return unlock.startsWith(CHAPTER_UNLOCK)
                ? "chapter." + unlock.substring(CHAPTER_UNLOCK.length()) + ".title"
                : null;
    }

    /**
     * The display-name key of an automaton-model unlock, or {@code null}
     * when the model id does not parse.
     */
    private static @Nullable String modelNameKey(String unlock) {
        // This is only reached for values starting with "model:", so the substring is in range. An
        // id that does not parse yields null, and the caller's fallback applies.
        try {
            return AutomatonDefinition.displayKeyOf(
                    ContentId.parse(unlock.substring(MODEL_UNLOCK.length())));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String name(Messages messages, @Nullable String key, String fallback) {
        // A null or invalid key skips formatting entirely and returns the fallback.
        return key == null || !MessageKey.isValid(key)
                ? fallback
                : messages.format(new MessageKey(key)).orElse(fallback);
    }
}
