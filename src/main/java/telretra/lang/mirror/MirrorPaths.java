package telretra.lang.mirror;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;

/**
 * Safe path derivation from namespace-qualified identifiers: mission and
 * terminal folder names, containment checks, and link detection for the
 * cartridge mirror.
 */
public final class MirrorPaths {

    /**
     * Maximum length of one derived path component.
     */
    public static final int MAX_NAME_LENGTH = 64;

    private static final Pattern UNSAFE = Pattern.compile("[^A-Za-z0-9._-]");

    private static final Set<String> RESERVED = RuntimeCompat.setOf(
            "CON", "PRN", "AUX", "NUL",
            "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9");

    private MirrorPaths() {
    }

    /**
     * Reduces arbitrary text to one safe filesystem component: NFC,
     * characters outside {@code A-Za-z0-9._-} → {@code _}, leading dots
     * removed, reserved device names suffixed with {@code _}, length capped
     * at {@link #MAX_NAME_LENGTH}, trailing dots removed, empty results →
     * {@code _}. Lossy by design.
     */
    public static String sanitize(String value) {
        // NFC runs first, so a letter with a combining accent is one character and becomes a
        // single _ rather than a letter plus _.
        var result = UNSAFE.matcher(Normalizer.normalize(value, Normalizer.Form.NFC)).replaceAll("_");
        // Leading dots go after replacement, so ".." becomes empty and ends as "_".
        result = result.replaceFirst("^\\.+", "");
        var dot = result.indexOf('.');
        // Only the part before the first dot is matched: "con.txt" becomes "con_.txt", and "LPT1"
        // becomes "LPT1_".
        var stem = dot < 0 ? result : result.substring(0, dot);
        if (RESERVED.contains(stem.toUpperCase(Locale.ROOT))) {
            result = stem + "_" + (dot < 0 ? "" : result.substring(dot));
        }
        // The cap applies after the reserved suffix, so the suffix counts toward the 64.
        if (result.length() > MAX_NAME_LENGTH) {
            result = result.substring(0, MAX_NAME_LENGTH);
        }
        // Trailing dots are stripped after the cap because the cut can end on a dot.
        result = result.replaceFirst("\\.+$", "");
        return result.isEmpty() ? "_" : result;
    }

    /**
     * The mission folder for an artifact id: the path with {@code /} turned
     * into {@code _}, prefixed with {@code <namespace>_} unless the
     * namespace is {@code telretra}, then sanitized.
     */
    public static String missionSlug(String namespace, String path) {
        // For example namespace "foo" with path "a/b" gives "foo_a_b"; under "telretra" it gives
        // "a_b".
        var flat = path.replace('/', '_');
        return sanitize(namespace.equals("telretra") ? flat : namespace + "_" + flat);
    }

    /**
     * The terminal folder for an artifact id: {@code x_y_z} in the vanilla
     * overworld, otherwise the sanitized dimension path, shortened so that
     * {@code <dimension>_x_y_z} stays within {@link #MAX_NAME_LENGTH}.
     */
    public static String terminalSlug(String dimensionNamespace, String dimensionPath, int x, int y, int z) {
        var coordinates = x + "_" + y + "_" + z;
        if (dimensionNamespace.equals("minecraft") && dimensionPath.equals("overworld")) {
            return coordinates;
        }
        var dimension = sanitize(dimensionPath);
        // An int prints as at most 11 characters, so coordinates take at most 35 and the budget
        // never drops below 28. Only the dimension path enters the name.
        var budget = MAX_NAME_LENGTH - 1 - coordinates.length();
        if (dimension.length() > budget) {
            dimension = dimension.substring(0, budget);
        }
        return dimension + "_" + coordinates;
    }

    /**
     * Joins {@code segments} under {@code root}, normalizes, and rejects
     * any result that is not strictly inside {@code root}.
     *
     * @throws IllegalArgumentException when the result escapes {@code root}
     */
    public static Path resolveInside(Path root, String... segments) {
        var base = root.toAbsolutePath().normalize();
        var target = base;
        for (var segment : segments) {
            target = target.resolve(segment);
        }
        target = target.normalize();
        // Path.startsWith compares whole components, so /a/bc is not inside /a/b; the root itself
        // is rejected too.
        if (target.equals(base) || !target.startsWith(base)) {
            throw new IllegalArgumentException("escapes the mirror root: " + String.join("/", segments));
        }
        return target;
    }

    /**
     * The first path between {@code path} and {@code root} (exclusive) that
     * is a link, or {@code null} when the whole chain is plain. A component
     * counts as linked when it is a symbolic link, when its real path
     * differs (ignoring case) from its real parent's child of the same name,
     * when it lives on another file store than its parent, or when it cannot
     * be resolved.
     */
    public static @Nullable Path linkedComponent(Path root, Path path) {
        var component = path;
        // If root is not an ancestor, every ancestor up to the filesystem root is checked.
        while (component != null && !component.equals(root)) {
            if (isLink(component)) {
                return component;
            }
            component = component.getParent();
        }
        return null;
    }

    private static boolean isLink(Path component) {
        if (Files.isSymbolicLink(component)) {
            return true;
        }
        var parent = component.getParent();
        var name = component.getFileName();
        if (parent == null || name == null) {
            return false; // a filesystem root: nothing to compare against
        }
        if (Files.notExists(component, LinkOption.NOFOLLOW_LINKS)) {
            return false; // missing: nothing to resolve yet
        }
        try {
            var realChild = component.toRealPath().toString();
            var realParent = parent.toRealPath();
            var canonicalChild = realParent.resolve(name.toString()).toString();
            // Case is ignored, so a name that differs only in case from its on-disk spelling is
            // not taken as a link.
            if (!realChild.equalsIgnoreCase(canonicalChild)) {
                return true; // resolves to another location
            }
            // A different file store marks a mount point under the parent.
            return !Files.getFileStore(component).equals(Files.getFileStore(parent));
        } catch (IOException unprovable) {
            return true; // an unresolvable component is not trusted
        }
    }
}
