package telretra.content.lite;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Stream;

import telretra.compat.RuntimeCompat;
import telretra.content.pack.ContentPack;
import telretra.i18n.MessageCatalogue;
import telretra.i18n.MessageKey;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;

/** Lite message resolution over merged i18n catalogues. */
final class LiteMessages {
    /**
     * Locales whose bundled JSON files are looked up; a locale outside this list never gets a
     * bundled catalogue.
     */
    static final List<TelretraLocale> LOCALES = RuntimeCompat.listOf(TelretraLocale.EN_US, new TelretraLocale("fr_fr"));

    /**
     * Sorted by locale, so Messages.of receives the catalogues in the same order on every call.
     */
    private final SortedMap<TelretraLocale, MessageCatalogue> merged = new TreeMap<>();
    /**
     * Per-locale views, built on first request and then reused.
     */
    private final Map<TelretraLocale, Messages> views = new HashMap<>();

    LiteMessages(ContentPack pack, List<MessageCatalogue> mod) {
        Map<TelretraLocale, Map<MessageKey, String>> patterns = new TreeMap<>();
        for (MessageCatalogue catalogue : mod) {
            patterns.computeIfAbsent(catalogue.locale(), l -> new TreeMap<>()).putAll(catalogue.patterns());
        }
        // putAll overwrites any mod pattern with the same locale and key, so bundled lite text
        // wins over mod text.
        for (MessageCatalogue catalogue : bundled("/telretra/lite/lang/")) {
            patterns.computeIfAbsent(catalogue.locale(), l -> new TreeMap<>()).putAll(catalogue.patterns());
        }
        for (MessageCatalogue catalogue : ofPack(pack)) {
            Map<MessageKey, String> into = patterns.computeIfAbsent(catalogue.locale(), l -> new TreeMap<>());
            // putIfAbsent lets pack patterns fill only keys that neither earlier source defined.
            // Because namespaces are sorted, a key defined in both assets/a and assets/b keeps the
            // pattern from a.
            catalogue.patterns().forEach(into::putIfAbsent);
        }
        patterns.forEach((locale, all) -> merged.put(locale, MessageCatalogue.ofKeys(locale, all)));
    }

    static List<MessageCatalogue> bundled(String directory) {
        List<MessageCatalogue> catalogues = new ArrayList<>();
        for (TelretraLocale locale : LOCALES) {
            try (InputStream in = LiteMessages.class.getResourceAsStream(directory + locale.code() + ".json")) {
                // A missing resource is skipped rather than treated as an error.
                if (in != null) {
                    String json = new String(RuntimeCompat.readAllBytes(in), StandardCharsets.UTF_8);
                    catalogues.add(MessageCatalogue.parse(locale, json));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return catalogues;
    }

    private static List<MessageCatalogue> ofPack(ContentPack pack) {
        List<MessageCatalogue> catalogues = new ArrayList<>();
        Path assets = pack.root().resolve("assets");
        if (!Files.isDirectory(assets)) return catalogues;
        try (Stream<Path> namespaces = Files.list(assets)) {
            for (Path namespace : (Iterable<Path>) namespaces.sorted()::iterator) {
                Path lang = namespace.resolve("lang");
                if (Files.isDirectory(lang)) catalogues.addAll(MessageCatalogue.loadDirectory(lang).values());
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot list " + assets, e);
        }
        return catalogues;
    }

    Messages messages(TelretraLocale locale) {
        return views.computeIfAbsent(locale, l -> Messages.of(merged.values(), l));
    }

    String format(TelretraLocale locale, MessageKey key, Map<String, Object> arguments) {
        return messages(locale).format(key, arguments).orElse(key.value());
    }
}
