/*
 * Serves built-in C header text as include targets. text checks a name, then loads the matching
 * class-path resource and caches the result in a map shared by every instance. resolve turns found
 * text into a SourceFile: it reuses a file already in the source manager at that path or adds one,
 * then remembers it for this resolver. withWorkspace places this resolver after a workspace
 * resolver.
 */
package telretra.lang.libc;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.preprocess.CompositeIncludeResolver;
import telretra.lang.preprocess.IncludeRequest;
import telretra.lang.preprocess.IncludeResolver;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;

/**
 * Resolves includes of the built-in C headers from class-path resources under
 * /telretra/lang/include/. Each header gets a path prefixed with <telretra>/.
 */
public final class StandardHeaders implements IncludeResolver {
    public static final List<String> NAMES = RuntimeCompat.listOf("assert.h", "ctype.h", "errno.h",
            "float.h", "inttypes.h", "iso646.h", "limits.h", "math.h", "stdalign.h", "stdarg.h",
            "stdbool.h", "stddef.h", "stdint.h", "stdio.h", "stdlib.h", "stdnoreturn.h",
            "string.h", "time.h");

    public static final String PATH_PREFIX = "<telretra>/";
    private static final String RESOURCE_DIRECTORY = "/telretra/lang/include/";
    private static final ConcurrentHashMap<String, Optional<String>> RESOURCES = new ConcurrentHashMap<String, Optional<String>>();

    private final SourceManager sourceManager;
    /**
     * Holds the files this resolver has already returned, so repeated includes of one name give
     * back the same SourceFile.
     */
    private final Map<String, SourceFile> registered = new LinkedHashMap<String, SourceFile>();

    public StandardHeaders(SourceManager sourceManager) {
        this.sourceManager = sourceManager;
    }

    /// Workspace headers are tried before the built-in ones.
    public static IncludeResolver withWorkspace(SourceManager sourceManager, IncludeResolver workspace) {
        return new CompositeIncludeResolver(RuntimeCompat.listOf(workspace, new StandardHeaders(sourceManager)));
    }

    /// Lookups, including misses, are cached per name; only resources whose real path matches the name exactly are loaded.
    public static Optional<String> text(String name) {
        if (!isAcceptableName(name)) {
            return Optional.empty();
        }
        // Names that fail the check return before the cache and are never stored. If load throws,
        // computeIfAbsent records nothing, so the next call tries again.
        return RESOURCES.computeIfAbsent(name, StandardHeaders::load);
    }

    public static boolean exists(String name) {
        return text(name).isPresent();
    }

    public static String pathOf(String name) {
        return PATH_PREFIX + name;
    }

    @Override
    public Optional<SourceFile> resolve(IncludeRequest request) {
        String name = request.name();
        SourceFile cached = registered.get(name);
        if (cached != null) {
            return Optional.of(cached);
        }
        Optional<String> text = text(name);
        if (RuntimeCompat.optionalIsEmpty(text)) {
            return Optional.empty();
        }
        String path = pathOf(name);
        // A file already registered at this path, for example by another StandardHeaders instance,
        // is reused rather than added a second time.
        SourceFile file = sourceManager.find(path).orElseGet(() -> sourceManager.add(path, text.get()));
        registered.put(name, file);
        return Optional.of(file);
    }

    static boolean isAcceptableName(String name) {
        // Only relative names ending in .h pass. split with -1 keeps empty segments, so "a//b.h"
        // fails on its empty segment, and "../x.h" fails on its dot segment.
        if (!name.endsWith(".h") || name.startsWith("/")) {
            return false;
        }
        String[] segments = name.split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty()
                    || segment.equals(".")
                    || segment.equals("..")) {
                return false;
            }
            for (int index = 0; index < segment.length(); index++) {
                char c = segment.charAt(index);
                boolean plain = false;
                // Only ASCII letters, digits, underscore, hyphen and dot are allowed.
                // "sys/types.h" passes, while "my header.h" fails on the space.
                if (c >= 97) {
                    plain |= c <= 122;
                }
                if (c >= 65) {
                    plain |= c <= 90;
                }
                if (c >= 48) {
                    plain |= c <= 57;
                }
                plain |= c == 95;
                plain |= c == 45;
                plain |= c == 46;
                if (!plain) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Optional<String> load(String name) {
        @Nullable URL resource = StandardHeaders.class.getResource(RESOURCE_DIRECTORY + name);
        if (resource == null || !hasExactName(resource, name)) {
            return Optional.empty();
        }
        try (InputStream stream = resource.openStream()) {
            // The text is decoded as UTF-8 and CRLF line endings become LF.
            return Optional.of(new String(RuntimeCompat.readAllBytes(stream), StandardCharsets.UTF_8)
                    .replace("\r\n", "\n"));
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot read built-in header " + name, exception);
        }
    }

    private static boolean hasExactName(URL resource, String name) {
        if (!"file".equals(resource.getProtocol())) {
            // Resources outside the file system are accepted as found.
            return true;
        }
        try {
            // toRealPath resolves links and returns the path as the file system stores it, and
            // backslashes become slashes so the suffix test also works with Windows separators. A
            // name spelled differently from the stored path, such as a case mismatch, fails the
            // test.
            String real = Paths.get(resource.toURI()).toRealPath().toString().replace('\\', '/');
            return real.endsWith("/" + name);
        } catch (IOException | URISyntaxException exception) {
            // A path that cannot be resolved counts as not found.
            return false;
        }
    }
}
