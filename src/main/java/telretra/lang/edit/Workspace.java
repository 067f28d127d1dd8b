package telretra.lang.edit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;

import telretra.compat.RuntimeCompat;
import telretra.lang.source.SourceManager;

/**
 * In-memory multi-file workspace with versioned documents for live editing.
 *
 * <p>Documents are addressed by normalised workspace-relative path. Versions
 * are assigned per path, increasing with every observed edit, and
 * are never reused after a close/reopen cycle, so analysis caches and include
 * resolvers can detect stale results by version. Include roots are themselves
 * workspace-relative paths; the empty string denotes the workspace root.
 */
public final class Workspace {
    /** One open document. */
    public record Document(String path, int version, String text) {}

    private final List<String> roots;
    /**
     * A sorted map keeps paths() and documents() in path order.
     */
    private final SortedMap<String, Document> documents = new TreeMap<>();
    /**
     * Entries are kept after close, so a reopened path continues its numbering instead of
     * restarting at 1.
     */
    private final Map<String, Integer> lastVersions = new HashMap<>();
    private long generation;
    private long structureGeneration;

    /** Creates a workspace with a single (root) include root. */
    public Workspace() {
        // The empty root stands for the workspace root.
        this(RuntimeCompat.listOf(""));
    }

    /** Creates a workspace with the given include roots (normalised, deduplicated). */
    public Workspace(List<String> roots) {
        List<String> normalised = new ArrayList<>();
        for (String root : roots) {
            String path = WorkspacePaths.normalize(root);
            // Deduplication happens after normalisation, so "a/" and "./a" both become "a" and
            // only the first keeps its place in the order.
            if (!normalised.contains(path)) {
                normalised.add(path);
            }
        }
        this.roots = RuntimeCompat.listCopyOf(normalised);
    }

    /** The include roots. */
    public List<String> roots() {
        return roots;
    }

    /** Opens or replaces the document at {@code path} and bumps the global generation. */
    public Document open(String path, String text) {
        String key = WorkspacePaths.normalize(path);
        // This must be read before the put below, because it decides whether the open-document set
        // changes.
        boolean fresh = !documents.containsKey(key);
        // For example, opening a path twice gives versions 1 and 2, and closing then reopening it
        // gives 3.
        int version = lastVersions.getOrDefault(key, 0) + 1;

        Document document = new Document(key, version, text);
        documents.put(key, document);
        lastVersions.put(key, version);
        generation++;
        if (fresh) {
            // Only a newly opened path changes the open-document set, so replacing the text of an
            // open path bumps just the generation.
            structureGeneration++;
        }
        return document;
    }

    /** Replaces the text of an already open document. */
    public Document update(String path, String text) {
        String key = WorkspacePaths.normalize(path);
        // open would silently create the document, so an update refuses a path that is not open.
        if (!documents.containsKey(key)) {
            throw new IllegalArgumentException("No open file at '" + key + "'");
        }
        // The key is already open here, so open only bumps the version and the generation.
        return open(key, text);
    }

    /** Applies one text edit to an open document, producing a new version. */
    public Document applyEdit(String path, TextEdit edit) {
        // requireText throws before the edit runs if the path is not open.
        return update(path, edit.applyTo(requireText(path)));
    }

    /** Applies a batch of text edits to an open document, producing a new version. */
    public Document applyEdits(String path, List<TextEdit> edits) {
        return update(path, TextEdit.applyAll(requireText(path), edits));
    }

    /** Closes a document. Returns whether it was open. */
    public boolean close(String path) {
        // lastVersions is left alone so that versions are never reused after a reopen.
        Document removed = documents.remove(WorkspacePaths.normalize(path));
        if (removed != null) {
            generation++;
            structureGeneration++;
        }
        return removed != null;
    }

    public Optional<Document> document(String path) {
        return Optional.ofNullable(documents.get(WorkspacePaths.normalize(path)));
    }

    public Optional<String> text(String path) {
        return document(path).map(Document::text);
    }

    public boolean contains(String path) {
        return documents.containsKey(WorkspacePaths.normalize(path));
    }

    /** Open document paths in stable (sorted) order. */
    public List<String> paths() {
        return RuntimeCompat.listCopyOf(documents.keySet());
    }

    /** Open documents in stable (sorted by path) order. */
    public List<Document> documents() {
        return RuntimeCompat.listCopyOf(documents.values());
    }

    /**
     * Monotonic counter bumped on every open, replacement version, edit, or
     * close.
     */
    public long generation() {
        return generation;
    }

    /**
     * Monotonic counter bumped on every open-document set change: a new path was
     * opened, or an open document was closed. Version replacements within an
     * existing document do not bump it.
     */
    public long structureGeneration() {
        return structureGeneration;
    }

    /**
     * An include resolver that resolves from open documents
     * (recording their versions) and leaves everything else for other handlers.
     *
     * <p>It does not read the filesystem: a failed lookup reports an
     * unresolved include.
     */
    public WorkspaceIncludeResolver includeResolver(SourceManager sources) {
        return new WorkspaceIncludeResolver(this, sources);
    }

    /**
     * The error message shows the normalised path, not the path the caller gave.
     */
    private String requireText(String path) {
        return text(path)
            .orElseThrow(() ->
                new IllegalArgumentException("No open file at '" + WorkspacePaths.normalize(path) + "'"));
    }
}
