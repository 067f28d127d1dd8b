package telretra.lang.preprocess;

import java.util.ArrayDeque;

/** Helpers for slash-separated virtual paths. */
final class VirtualPaths {

    private VirtualPaths() {
    }

    /** Removes empty and {@code .} entries and resolves {@code ..} without consulting a host filesystem. */
    static String normalize(String path) {
        var result = new ArrayDeque<String>();
        var index = 0;
        // Using <= lets the text after the last slash be read as a final segment. When no slash
        // remains, index moves past the length and the loop ends.
        while (index <= path.length()) {
            var slash = path.indexOf('/', index);
            var end = slash < 0 ? path.length() : slash;
            var segment = path.substring(index, end);
            index = end + 1;
            if (segment.isEmpty() || segment.equals("."))
                continue;
            if (segment.equals("..")) {
                // Extra .. entries that would climb above the start are dropped, so "../x" becomes
                // "x". A leading slash is also lost, so "/a/b" becomes "a/b".
                result.pollLast();
                continue;
            }
            result.addLast(segment);
        }
        return String.join("/", result);
    }

    /** Returns the part of a path before its last slash, or an empty string if there is none. */
    static String directoryOf(String path) {
        var slash = path.lastIndexOf('/');
        // "a/b/c.h" gives "a/b", and "c.h" gives "".
        return slash < 0 ? "" : path.substring(0, slash);
    }

    /** Resolves a name against a directory and normalizes the result. */
    static String resolve(String parentDirectory, String operand) {
        // An operand with a leading slash is still joined to the parent, so "inc" and "/x" give
        // "inc/x".
        var combined = parentDirectory.isEmpty() ? operand : parentDirectory + "/" + operand;
        return normalize(combined);
    }
}
