package telretra.lang.edit;

import java.util.ArrayDeque;
import java.util.Deque;

/** Normalises '/'-separated workspace paths. */
final class WorkspacePaths {
    private WorkspacePaths() {
    }

    /** Normalises to '/'-separated form, removing '.' and resolving '..'. */
    static String normalize(String path) {
        // Backslashes count as separators.
        String unix = path.replace('\\', '/');
        Deque<String> parts = new ArrayDeque<>();
        int start = 0;
        // The bound is <= so the segment after the last slash is also processed.
        while (start <= unix.length()) {
            int end = unix.indexOf('/', start);
            if (end < 0) {
                end = unix.length();
            }
            String segment = unix.substring(start, end);
            start = end + 1;
            // Empty segments from leading, doubled or trailing slashes are dropped, so "/a//b/"
            // becomes "a/b".
            if (segment.isEmpty() || segment.equals(".")) {
                continue;
            }
            if (segment.equals("..")) {
                // On an empty deque this does nothing, so ".." cannot climb above the root; for
                // example, "../a" becomes "a".
                parts.pollLast();
            } else {
                parts.addLast(segment);
            }
        }
        return String.join("/", parts);
    }

    /** Directory part of a normalised path ("" for top level). */
    static String directoryOf(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    /** Joins a directory and an include name into a normalised path. */
    static String resolve(String directory, String name) {
        // For example, resolve("inc", "../x.h") gives "x.h".
        return normalize(directory.isEmpty() ? name : directory + "/" + name);
    }
}
