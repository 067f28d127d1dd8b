/*
 * Keeps one Terminal's project files and their copy in a folder in step, without losing edits made
 * on either side. A map of the last synced text per file lets push and reconcile tell when a
 * differing disk copy was edited on disk; such a copy is backed up under a free .bak name before
 * MirrorLayout.write replaces it. Files that leave the project are moved to .deleted names. pull
 * reads single files back and sorts them into the Pulled cases. adopt must be called with the
 * current Terminal first, since it clears the synced map when the Terminal changes.
 */
package telretra.common.mirror;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.jspecify.annotations.Nullable;

import telretra.common.config.TelretraConfig;
import telretra.common.terminal.ProgramCompiler;
import telretra.common.terminal.TerminalBlockEntity;
import telretra.common.terminal.TextImport;
import telretra.lang.mirror.MirrorLayout;
import telretra.lang.mirror.MirrorPaths;

/**
 * One Terminal's folder on disk: the project files beside the {@link MirrorLayout} files.
 *
 * <p>The folder remembers, per file, the text last known to be the same in the Terminal and on
 * disk. A disk copy that differs from it was edited on disk: a push backs it up as
 * {@code <name>.bak} before writing over it, and a pull reads it back. A file the Terminal no
 * longer holds is kept as {@code <name>.deleted}. Used on the server thread only.
 */
public final class MirrorFolder {

    private static final String BACKUP = ".bak";
    private static final String TOMBSTONE = ".deleted";

    /** Refusal of a disk file that is not UTF-8 text; its argument is the file name. */
    public static final String NOT_UTF8_KEY = "ui.telretra.mirror.refused.not_utf8";
    /** Refusal of a disk file over the file size limit; its argument is the file name. */
    public static final String TOO_LARGE_KEY = "ui.telretra.mirror.refused.too_large";

    /** What a push did besides writing: backed-up disk copies and kept removed files. */
    public record Pushed(Map<String, String> backedUp, Map<String, String> tombstoned) {
    }

    /**
     * What a reconcile found: disk files to import into the Terminal, backed-up conflicting disk
     * copies, and disk files left out because the project has no room for them.
     */
    public record Reconciled(Map<String, String> imported, Map<String, String> backedUp, List<String> extra) {
    }

    /** One file read back from the disk. */
    public sealed interface Pulled permits Absent, Echo, Text, Refused, Unreadable {
    }

    /** The file is not on disk. */
    public record Absent() implements Pulled {
    }

    /** The disk holds the text last synced: nothing changed. */
    public record Echo() implements Pulled {
    }

    /** The disk holds new text. */
    public record Text(String text) implements Pulled {
    }

    /** The file cannot be taken into the Terminal; {@code key} says why. */
    public record Refused(String key) implements Pulled {
    }

    /** The file could not be read, possibly caught half-written. */
    public record Unreadable(String reason) implements Pulled {
    }

    private final Path directory;
    /** The text last known alike in the Terminal and on disk, by file name. */
    private final Map<String, String> synced = new HashMap<>();
    /**
     * Which Terminal the synced map belongs to; null until the first adopt.
     */
    private @Nullable World level;
    private @Nullable BlockPos pos;

    public MirrorFolder(Path directory) {
        this.directory = directory;
    }

    /** The folder on disk. */
    public Path directory() {
        return directory;
    }

    /**
     * Takes the Terminal this folder was reached from. A folder reached from another Terminal
     * than before (a mission folder of a new session) forgets what it knew as synced.
     */
    public void adopt(TerminalBlockEntity terminal) {
        World at = terminal.func_145831_w();
        BlockPos where = terminal.func_174877_v();
        // The level is compared by identity and the position by value, so the same spot in another
        // World object also counts as a new Terminal.
        if (at != level || !where.equals(pos)) {
            synced.clear();
            level = at;
            pos = where;
        }
    }

    /** Records {@code text} as alike in the Terminal and on disk. */
    public void markSynced(String name, String text) {
        synced.put(name, text);
    }

    /**
     * Writes the layout and the Terminal's files. A disk copy edited since the last sync is
     * backed up first; a file synced before that the Terminal no longer holds is kept as a
     * tombstone.
     */
    public Pushed push(Map<String, String> files) throws IOException {
        Map<String, String> backedUp = new LinkedHashMap<>();
        // Walking a sorted copy makes the backups happen, and be reported, in file name order.
        for (Map.Entry<String, String> file : new TreeMap<>(files).entrySet()) {
            Optional<String> disk = read(file.getKey());
            // Backs up when the disk text differs both from the new text and from the synced text,
            // for example disk "b", Terminal "c", synced "a". A disk copy equal to either of them
            // is written over without a backup. When read gives nothing but a regular file is
            // there, the file is not decodable text, and it is backed up before being replaced.
            if (disk.isPresent() ? !disk.get().equals(file.getValue())
                    && !disk.get().equals(synced.get(file.getKey()))
                    : Files.isRegularFile(path(file.getKey()), LinkOption.NOFOLLOW_LINKS)) {
                backedUp.put(file.getKey(), copy(file.getKey(), BACKUP));
            }
        }
        Map<String, String> tombstoned = new LinkedHashMap<>();
        // Iterates a sorted copy because tombstone removes names from synced while the loop runs.
        for (String name : new TreeSet<>(synced.keySet())) {
            if (!files.containsKey(name)) {
                tombstone(name).ifPresent(grave -> tombstoned.put(name, grave));
            }
        }
        // Writes only after all backups and tombstones are done, so no disk edit is overwritten
        // before it is copied.
        MirrorLayout.write(directory, files);
        synced.clear();
        // The pushed map becomes the whole synced state; names not pushed drop out of it.
        synced.putAll(files);
        return new Pushed(backedUp, tombstoned);
    }

    /**
     * Compares the disk with the Terminal's files, then pushes. Disk files the project lacks are
     * imported while the project has room, and the others reported as extra; a disk copy that
     * differs from the Terminal's is backed up, except that a Terminal holding only the starting
     * program takes the disk's {@code main.c}.
     */
    public Reconciled reconcile(Map<String, String> files, boolean templateOnly) throws IOException {
        Map<String, String> imported = new LinkedHashMap<>();
        Map<String, String> backedUp = new LinkedHashMap<>();
        List<String> extra = new ArrayList<>();
        // Room is zero or negative when the project is already full, and then every new disk file
        // goes to extra. For example, with a limit of 8 and 6 files held, the first two new disk
        // files in name order are imported and the rest reported.
        int room = TelretraConfig.current().projectMaxFiles() - files.size();
        for (String name : diskFiles()) {
            Optional<String> disk = read(name);
            // Disk files that are not decodable text are skipped here, neither imported nor backed
            // up.
            if (disk.isEmpty()) {
                continue;
            }
            String text = disk.get();
            String held = files.get(name);
            if (held == null) {
                if (room > 0) {
                    room--;
                    imported.put(name, text);
                } else {
                    extra.add(name);
                }
            } else if (held.equals(text)) {
                synced.put(name, text);
            } else if (templateOnly && name.equals("main.c")) {
                imported.put(name, text);
            } else if (!text.equals(synced.get(name))) {
                backedUp.put(name, copy(name, BACKUP));
                // Taken as synced, so the push below writes over it without a second backup.
                synced.put(name, text);
            }
        }
        // Merging into a copy leaves the caller's map unchanged. Imported entries equal the disk
        // text, so push backs none of them up.
        Map<String, String> result = new TreeMap<>(files);
        result.putAll(imported);
        push(result);
        return new Reconciled(imported, backedUp, extra);
    }

    /**
     * Reads one file back: absent, an echo of the synced text, new text, or refused when it is
     * not UTF-8 or longer than a project file may be.
     */
    public Pulled pull(String name) {
        byte[] bytes;
        try {
            // Reads the raw bytes so TextImport can judge the encoding and size.
            bytes = Files.readAllBytes(path(name));
        } catch (NoSuchFileException absent) {
            return new Absent();
        } catch (IOException | IllegalArgumentException e) {
            return new Unreadable(String.valueOf(e.getMessage()));
        }
        TextImport.Result decoded = TextImport.decode(bytes);
        if (!(decoded instanceof TextImport.Text text)) {
            TextImport.Refused refused = (TextImport.Refused) decoded;
            // TextImport's not-UTF-8 key maps to this class's own key; every other refusal is
            // reported as too large.
            return new Refused(refused.key().equals(TextImport.NOT_UTF8_KEY) ? NOT_UTF8_KEY : TOO_LARGE_KEY);
        }
        // A second limit: the decoded text is measured in chars against the configured per-file
        // maximum.
        if (text.text().length() > TelretraConfig.current().projectMaxFileChars()) {
            return new Refused(TOO_LARGE_KEY);
        }
        // Equality with the synced text tells an echo of this folder's own write from a real disk
        // edit.
        return text.text().equals(synced.get(name)) ? new Echo() : new Text(text.text());
    }

    /**
     * Copies the disk copy of {@code name} to a fresh {@code .bak} file and takes its text as
     * synced, so the save that follows writes over it without a second backup. Empty when the
     * disk holds no such file.
     */
    public Optional<String> backup(String name) throws IOException {
        Optional<String> disk = read(name);
        if (disk.isEmpty()) {
            return Optional.empty();
        }
        String backup = copy(name, BACKUP);
        // Taking the disk text as synced makes the next push's backup test false for this file, so
        // it writes without a second copy.
        synced.put(name, disk.get());
        return Optional.of(backup);
    }

    /**
     * Moves the disk copy of a file the Terminal no longer holds to a fresh {@code .deleted}
     * file. Empty when the disk holds no such file.
     */
    public Optional<String> tombstone(String name) throws IOException {
        // The name is forgotten even when no file is on disk, so later pushes never try to
        // tombstone it again.
        synced.remove(name);
        Path file = path(name);
        // With NOFOLLOW_LINKS a symbolic link is not a regular file, so a link is never moved.
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            return Optional.empty();
        }
        String grave = freeName(name, TOMBSTONE);
        Files.move(file, path(grave));
        return Optional.of(grave);
    }

    /** The project files on disk: valid names that are not layout files, sorted. */
    private List<String> diskFiles() throws IOException {
        // A folder not created yet has no files rather than raising an error.
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        try (Stream<Path> children = Files.list(directory)) {
            return children.filter(child -> Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS))
                    .map(child -> String.valueOf(child.getFileName()))
                    .filter(name -> ProgramCompiler.isValidPath(name) && !MirrorLayout.isLayoutPath(name))
                    .sorted()
                    .toList();
        }
    }

    /** The decoded disk text of a file, empty when absent or not readable as a project file. */
    private Optional<String> read(String name) throws IOException {
        Path file = path(name);
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            return Optional.empty();
        }
        // Any refusal from TextImport reads as empty, the same as a missing file.
        return TextImport.decode(Files.readAllBytes(file)) instanceof TextImport.Text text
                ? Optional.of(text.text()) : Optional.empty();
    }

    /** Copies the disk copy of {@code name} under a fresh name with {@code suffix}. */
    private String copy(String name, String suffix) throws IOException {
        String target = freeName(name, suffix);
        // freeName picked a name not on disk, so the copy does not meet an existing target;
        // attributes such as the modified time are kept.
        Files.copy(path(name), path(target), StandardCopyOption.COPY_ATTRIBUTES);
        return target;
    }

    /** {@code name + suffix}, or {@code name.2 + suffix} and on, the first not on disk. */
    private String freeName(String name, String suffix) {
        String candidate = name + suffix;
        // For example, main.c gives main.c.bak, then main.c.2.bak, then main.c.3.bak. A dangling
        // link counts as taken, since existence is tested without following links.
        for (int n = 2; Files.exists(path(candidate), LinkOption.NOFOLLOW_LINKS); n++) {
            candidate = name + "." + n + suffix;
        }
        return candidate;
    }

    private Path path(String name) {
        return MirrorPaths.resolveInside(directory, name);
    }
}
