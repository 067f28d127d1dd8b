// Stand-in for the Minecraft host (1.16.5): the English message catalogue, read from every
// assets/<namespace>/lang/en_us.json on the class path.
package net.minecraft.util.text;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.util.IReorderingProcessor;

/** Translation keys to their English text. */
public final class LanguageMap {
    private static volatile LanguageMap instance;

    private final Map<String, String> entries;

    private LanguageMap(Map<String, String> entries) {
        this.entries = entries;
    }

    /** The catalogue, read on first use. */
    public static LanguageMap func_74808_a() {
        LanguageMap map = instance;
        if (map == null) {
            synchronized (LanguageMap.class) {
                if (instance == null) {
                    // Each namespace's en_us.json on the class path is read, and the first text
                    // found for a key wins; the game's default catalogue reads only its own
                    // namespace's file.
                    instance = new LanguageMap(load());
                }
                map = instance;
            }
        }
        return map;
    }

    /** The text of {@code key}, or the key itself when it has none. */
    public String translate(String key) {
        return entries.getOrDefault(key, key);
    }

    /** Whether {@code key} has a text. */
    public boolean has(String key) {
        return entries.containsKey(key);
    }

    /** The text laid out for drawing. */
    public IReorderingProcessor func_241870_a(ITextProperties text) {
        // Styles are dropped and only the plain string is kept, unlike the game, which keeps each
        // character's style.
        String plain = text.getString();
        return () -> plain;
    }

    private static Map<String, String> load() {
        Map<String, String> entries = new HashMap<>();
        try {
            ClassLoader loader = LanguageMap.class.getClassLoader();
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URI uri = roots.nextElement().toURI();
                if (uri.getScheme().equals("jar")) {
                    FileSystem fs;
                    try {
                        fs = FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException e) {
                        fs = FileSystems.getFileSystem(uri);
                    }
                    read(fs.provider().getPath(uri), entries);
                } else {
                    read(Path.of(uri), entries);
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            // Unreadable files throw here, where the game logs the error and goes on.
            throw new IllegalStateException("cannot read the language files", e);
        }
        return entries;
    }

    private static void read(Path assets, Map<String, String> entries) throws IOException {
        List<Path> files;
        try (Stream<Path> namespaces = Files.list(assets)) {
            files = namespaces.map(ns -> ns.resolve("lang").resolve("en_us.json")).filter(Files::isRegularFile).toList();
        }
        for (Path file : files) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                    if (e.getValue().isJsonPrimitive()) {
                        entries.putIfAbsent(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
        }
    }
}
