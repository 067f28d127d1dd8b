package telretra.i18n;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.stream.Stream;

import telretra.compat.RuntimeCompat;

/**
 * The message patterns of one language: an immutable map from {@link MessageKey} to ICU MessageFormat
 * pattern text, bound to the {@link TelretraLocale} it is translated for.
 *
 * <p>Every pattern is validated up front, so a malformed catalogue fails when it is loaded rather than
 * when a message is requested. On disk a catalogue is one flat JSON object {@code keyValue -> pattern},
 * ordered by key.
 */
public final class MessageCatalogue {

    /** The suffix of a context catalogue file, which is not loaded as a translation. */
    static final String CONTEXT_SUFFIX = ".context.json";

    private final TelretraLocale locale;
    private final NavigableMap<MessageKey, String> patterns;
    private final SortedMap<MessageKey, String> view;
    private final SortedSet<MessageKey> keys;

    private MessageCatalogue(TelretraLocale locale, NavigableMap<MessageKey, String> patterns) {
        this.locale = locale;
        this.patterns = patterns;
        this.view = Collections.unmodifiableSortedMap(patterns);
        this.keys = Collections.unmodifiableSortedSet(patterns.navigableKeySet());
    }

    /** Builds a catalogue from raw key-value-to-pattern pairs, validating every key and pattern. */
    public static MessageCatalogue of(TelretraLocale locale, Map<String, String> entries) {
        NavigableMap<MessageKey, String> patterns = new TreeMap<>();
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            if (!MessageKey.isValid(entry.getKey())) {
                throw new CatalogueFormatException("The key '" + entry.getKey()
                        + "' is not a valid message key in the " + locale + " catalogue.");
            }
            try {
                IcuArguments.validate(entry.getValue());
            } catch (CatalogueFormatException e) {
                throw new CatalogueFormatException("The pattern of '" + entry.getKey() + "' in the "
                        + locale + " catalogue is not a valid ICU MessageFormat pattern (" + e.getMessage() + ").");
            }
            patterns.put(new MessageKey(entry.getKey()), entry.getValue());
        }
        return new MessageCatalogue(locale, patterns);
    }

    /** Builds a catalogue from parsed keys and their ICU patterns. */
    public static MessageCatalogue ofKeys(TelretraLocale locale, Map<MessageKey, String> entries) {
        Map<String, String> texts = new LinkedHashMap<>();
        entries.forEach((key, pattern) -> texts.put(key.value(), pattern));
        return of(locale, texts);
    }

    /** Parses the flat JSON document that is the on-disk form of a catalogue. */
    public static MessageCatalogue parse(TelretraLocale locale, String json) {
        return of(locale, FlatJson.parse(json));
    }

    /** Loads one catalogue from its file; the locale is taken from the file name. */
    public static MessageCatalogue load(Path file) {
        return parse(localeOf(file), read(file));
    }

    /** Loads every catalogue in a directory, keyed by locale. */
    public static SortedMap<TelretraLocale, MessageCatalogue> loadDirectory(Path directory) {
        SortedMap<TelretraLocale, MessageCatalogue> catalogues = new TreeMap<>();
        try (Stream<Path> files = Files.list(directory)) {
            files.filter(MessageCatalogue::isCatalogueFile)
                    .sorted()
                    .forEach(file -> catalogues.put(localeOf(file), load(file)));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot list the catalogue directory " + directory, e);
        }
        return Collections.unmodifiableSortedMap(catalogues);
    }

    /** Tells whether a file in a catalogue directory holds a translation the system loads. */
    public static boolean isCatalogueFile(Path file) {
        String name = String.valueOf(file.getFileName());
        return name.endsWith(".json")
                && !name.endsWith(CONTEXT_SUFFIX)
                && Files.isRegularFile(file)
                && isLocaleCode(name.substring(0, name.length() - ".json".length()));
    }

    static TelretraLocale localeOf(Path file) {
        String name = String.valueOf(file.getFileName());
        if (!name.endsWith(".json")) {
            throw new CatalogueFormatException("The catalogue file " + file + " is not a JSON file.");
        }
        String code = name.substring(0, name.length() - ".json".length());
        if (code.endsWith(".context")) {
            code = code.substring(0, code.length() - ".context".length());
        }
        if (!isLocaleCode(code)) {
            throw new CatalogueFormatException(
                    "The catalogue file " + file + " does not name a valid locale; name it <language>[_<region>].json.");
        }
        return new TelretraLocale(code);
    }

    private static boolean isLocaleCode(String code) {
        try {
            new TelretraLocale(code);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    static String read(Path file) {
        try {
            return RuntimeCompat.filesReadString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the catalogue file " + file, e);
        }
    }

    public TelretraLocale locale() {
        return locale;
    }

    /** The keys held by this catalogue, in key order. */
    public SortedSet<MessageKey> keys() {
        return keys;
    }

    /** Reveals the raw pattern text of every key, ordered by key. */
    public SortedMap<MessageKey, String> patterns() {
        return view;
    }

    /** Reveals the pattern of a key, or empty when this catalogue holds no translation for it. */
    public Optional<String> pattern(MessageKey key) {
        return Optional.ofNullable(patterns.get(key));
    }

    /** Decides whether this catalogue holds a translation for the given key. */
    public boolean contains(MessageKey key) {
        return patterns.containsKey(key);
    }

    /** Counts the translations this catalogue holds. */
    public int size() {
        return patterns.size();
    }

    /** Serialises this catalogue to its on-disk form: a flat JSON object ordered by key. */
    public String toJson() {
        Map<String, String> entries = new LinkedHashMap<>();
        patterns.forEach((key, pattern) -> entries.put(key.value(), pattern));
        return FlatJson.write(entries);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MessageCatalogue that
                && locale.equals(that.locale)
                && patterns.equals(that.patterns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(locale, patterns);
    }

    @Override
    public String toString() {
        return "MessageCatalogue[" + locale + ", " + patterns.size() + " keys]";
    }
}
