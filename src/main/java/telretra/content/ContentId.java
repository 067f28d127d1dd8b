package telretra.content;

import java.util.regex.Pattern;

import telretra.compat.RecordInfo;

/**
 * The namespaced identity of one content element.
 *
 * <p>{@code telretra:<path>} may be abbreviated to the bare {@code <path>}.
 */
@RecordInfo({"namespace", "path"})
public record ContentId(String namespace, String path) implements Comparable<ContentId> {
    public static final String TELRETRA_NAMESPACE = "telretra";

    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9_./-]+");

    // Rejects a namespace or path with no characters, or any character outside its pattern. Only
    // the path may contain '/'.
    public ContentId {
        if (!NAMESPACE.matcher(namespace).matches()) {
            throw new IllegalArgumentException("Invalid content namespace: '" + namespace + "'");
        }
        if (!PATH.matcher(path).matches()) {
            throw new IllegalArgumentException("Invalid content path: '" + path + "'");
        }
    }

    // Splits at the first colon only. A second colon stays in the path and fails the path pattern.
    // "a/b" becomes telretra:a/b, and "mod:a/b" becomes mod:a/b.
    public static ContentId parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0
            ? new ContentId(TELRETRA_NAMESPACE, text)
            : new ContentId(text.substring(0, colon), text.substring(colon + 1));
    }

    @Override
    public int compareTo(ContentId other) {
        // Compares the same two fields records use for equality, so the ordering agrees with
        // equals.
        int byNamespace = namespace.compareTo(other.namespace);
        return byNamespace != 0 ? byNamespace : path.compareTo(other.path);
    }

    @Override
    public String toString() {
        return namespace + ':' + path;
    }
}
