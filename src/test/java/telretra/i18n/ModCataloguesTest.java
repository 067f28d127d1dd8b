/*
 * Loads the shipped English and French catalogues from the classpath and requires the same key set
 * in both. It then scans every Java file under src/main/java for quoted literals in the mod's key
 * families and requires each to be in the English catalogue. The relative path means the test must
 * run from the directory that holds src.
 */
package telretra.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The mod's own catalogues: both load, agree on their keys, and hold every key literal of the code. */
class ModCataloguesTest {

    /** The key families the mod catalogues own, as string literals in the code. */
    private static final Pattern KEY_LITERAL = Pattern.compile("\"((?:ui\\.telretra|lite|runtime|completion|import"
            + "|diag\\.label|dialogue\\.speaker|gui\\.narrate|narration|narrator|options|key\\.category)"
            + "\\.[a-z0-9_.]*[a-z0-9_])\"");

    private static MessageCatalogue load(TelretraLocale locale) throws IOException {
        // The path is built from the locale code, and a missing resource gives a null stream,
        // which the assertion reports.
        try (InputStream in = ModCataloguesTest.class.getResourceAsStream("/assets/telretra/lang/" + locale.code() + ".json")) {
            assertNotNull(in, locale.code());
            return MessageCatalogue.parse(locale, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void bothCataloguesLoadWithTheSameKeysAndEveryKeyTheCodeNames() throws IOException {
        MessageCatalogue english = load(TelretraLocale.EN_US);
        MessageCatalogue french = load(new TelretraLocale("fr_fr"));
        assertEquals(english.keys(), french.keys());

        Set<String> used = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                Matcher matcher = KEY_LITERAL.matcher(Files.readString(file));
                while (matcher.find()) {
                    // Group 1 is the key without its quotes; the pattern must end on a letter,
                    // digit or underscore, so a literal ending in a dot is skipped.
                    used.add(matcher.group(1));
                }
            }
        }
        // A floor on the count stops a scan that found nothing from passing the missing check
        // trivially.
        assertTrue(used.size() > 300, "the scan of src/main/java found " + used.size() + " keys");
        Set<String> missing = used.stream().filter(key -> !english.contains(new MessageKey(key)))
                .collect(Collectors.toCollection(TreeSet::new));
        // Comparing with an empty set lists every missing key at once.
        assertEquals(Set.of(), missing);
    }
}
