package telretra.lang.mirror;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import telretra.compat.RuntimeCompat;
import telretra.lang.libc.StandardHeaders;

/**
 * The mirror directories of every cartridge: an {@code include/} copy of
 * the shipped C headers, and the workflow files
 * ({@code compile_flags.txt}, {@code compile_commands.json}) that let
 * tooling compile a cartridge's C files with the same headers. New
 * mirror-produced path shapes must extend {@link #isLayoutPath}.
 */
public final class MirrorLayout {

    /**
     * Every header shipped with the language: the standard headers, then
     * the {@code telretra/} headers.
     */
    public static final List<String> HEADERS = RuntimeCompat.streamToList(Stream.concat(
            StandardHeaders.NAMES.stream(),
            Stream.of("telretra/bot.h", "telretra/world.h", "telretra/blocks.h")));

    /**
     * The compile flags every cartridge syncs to its {@code compile_flags.txt};
     * {@code include} is the subdirectory holding the shipped headers.
     */
    public static final String FLAGS = "-std=c23\n-Iinclude\n";

    private static final String INCLUDE = "include/";
    private static final String FLAGS_FILE = "compile_flags.txt";
    private static final String COMMANDS_FILE = "compile_commands.json";

    private MirrorLayout() {
    }

    /**
     * Whether a cartridge-relative path names mirror layout content rather
     * than payload: the whole {@code include/} tree, the two workflow files
     * at the root, and {@code .bak} and {@code .deleted} files.
     */
    public static boolean isLayoutPath(String relative) {
        // The prefix keeps its slash, so "include" alone or "includes.c" still count as payload.
        return relative.startsWith(INCLUDE)
                || relative.equals(FLAGS_FILE)
                || relative.equals(COMMANDS_FILE)
                || relative.endsWith(".bak")
                || relative.endsWith(".deleted");
    }

    /**
     * Writes the mirror layout for a cartridge: {@code include/telretra} gets
     * the shipped headers, {@code compile_flags.txt} the fixed flags, and
     * {@code compile_commands.json} an entry per C file found among
     * {@code files}, all written before the caller's payload files. The call
     * is refused before anything is written when a component of the header
     * directory is a link, and each file is skipped when it already holds
     * identical bytes.
     *
     * @param directory the mirror root
     * @param files     the cartridge's payload files, keyed by relative path
     * @return the cartridge-relative paths whose contents were (re)written
     * @throws IOException when a component of the header directory is a
     *                     link, or a layout path resolves onto a non-file
     */
    public static Set<String> write(Path directory, Map<String, String> files) throws IOException {
        var root = directory.toAbsolutePath().normalize();
        var headers = root.resolve("include/telretra");
        // Starting the check at the parent also tests the mirror root itself for links, not just
        // include and include/telretra.
        var parent = root.getParent();
        var cartridge = parent == null ? root : parent;
        var linked = MirrorPaths.linkedComponent(cartridge, headers);
        if (linked != null) {
            throw new IOException("link: " + linked);
        }
        // Directories are created only after the link check passes, so a refused call leaves the
        // tree untouched.
        Files.createDirectories(headers);
        // Insertion order is write order: headers, the flags file, the commands file, then payload
        // by path.
        var changed = new LinkedHashSet<String>();
        for (var header : HEADERS) {
            var text = StandardHeaders.text(header)
                    .orElseThrow(() -> new IllegalStateException("missing shipped header " + header));
            // For example "telretra/bot.h" lands at "include/telretra/bot.h".
            put(root, INCLUDE + header, text, changed);
        }
        put(root, FLAGS_FILE, FLAGS, changed);
        put(root, COMMANDS_FILE, compileCommands(root, files), changed);
        // A sorted copy gives a stable write and report order whatever map the caller passes.
        for (var file : new TreeMap<>(files).entrySet()) {
            put(root, file.getKey(), file.getValue(), changed);
        }
        return changed;
    }

    private static void put(Path root, String relative, String text,
                            Set<String> changed) throws IOException {
        var path = MirrorPaths.resolveInside(root, relative);
        var bytes = text.getBytes(StandardCharsets.UTF_8);
        BasicFileAttributes attributes;
        try {
            // NOFOLLOW_LINKS reports a link as itself, so the regular-file test below rejects
            // links and directories alike.
            attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException absent) {
            attributes = null;
        }
        if (attributes != null) {
            if (!attributes.isRegularFile()) {
                throw new IOException("symlink: " + path);
            }
            // Comparing sizes first avoids reading a file whose length already differs.
            if (attributes.size() == bytes.length && Arrays.equals(Files.readAllBytes(path), bytes)) {
                return; // already identical: no write
            }
        }
        // TRUNCATE_EXISTING drops the old tail when the new text is shorter.
        Files.write(path, bytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
        changed.add(relative);
    }

    // One clang command entry per cartridge C file, in path order.
    private static String compileCommands(Path root, Map<String, String> files) {
        var entries = new ArrayList<String>();
        for (var file : new TreeMap<>(files).keySet()) {
            if (file.endsWith(".c")) {
                entries.add("  {\"directory\": \"" + json(root.toString())
                        + "\", \"file\": \"" + json(file)
                        + "\", \"arguments\": [\"clang\", \"-std=c23\", \"-Iinclude\", \"-c\", \""
                        + json(file) + "\"]}");
            }
        }
        // With no C files this yields an empty array, "[\n\n]\n".
        return "[\n" + String.join(",\n", entries) + "\n]\n";
    }

    private static String json(String text) {
        // Backslashes are doubled first, because the other order would also double the backslash
        // just added before each quote.
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
