package telretra.lang.edit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telretra.compat.RuntimeCompat;
import telretra.lang.preprocess.IncludeRequest;
import telretra.lang.preprocess.IncludeResolver;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;

/**
 * An {@link IncludeResolver} that resolves from a {@link Workspace}'s open
 * documents and defers everything else to other handlers. Open documents are
 * registered with the {@link SourceManager} <em>by path</em>, and the versions
 * actually consumed are recorded per path. A failed lookup reports an
 * unresolved include.
 */
public final class WorkspaceIncludeResolver implements IncludeResolver {
    private final Workspace workspace;
    private final SourceManager sources;
    /**
     * Caches one SourceFile per path for this resolver's lifetime, so a path that is requested
     * again returns the same file.
     */
    private final Map<String, SourceFile> registered = new LinkedHashMap<>();
    private final Map<String, Integer> resolvedVersions = new LinkedHashMap<>();
    /**
     * This is never reset once a request has missed.
     */
    private boolean missed;

    public WorkspaceIncludeResolver(Workspace workspace, SourceManager sources) {
        this.workspace = workspace;
        this.sources = sources;
    }

    @Override
    public Optional<SourceFile> resolve(IncludeRequest request) {
        // The first open candidate wins. A quoted include tries the includer's directory first,
        // then the roots in order.
        for (String candidate : candidates(request)) {
            Optional<Workspace.Document> document = workspace.document(candidate);
            if (document.isPresent()) {
                return Optional.of(register(document.get()));
            }
        }
        missed = true;
        return Optional.empty();
    }

    /** Workspace document versions consumed so far, by path. */
    public Map<String, Integer> resolvedVersions() {
        return RuntimeCompat.mapCopyOf(resolvedVersions);
    }

    /** Whether any include request missed the open-document set. */
    public boolean missedAnyRequest() {
        return missed;
    }

    List<String> candidates(IncludeRequest request) {
        List<String> candidates = new ArrayList<>();
        if (!request.angled()) {
            SourceFile includer = request.includer();
            // An include with no includer resolves relative to the workspace root.
            String directory = includer == null ? "" : WorkspacePaths.directoryOf(includer.path());
            candidates.add(WorkspacePaths.resolve(directory, request.name()));
        }
        for (String root : workspace.roots()) {
            String candidate = WorkspacePaths.resolve(root, request.name());
            // Skips a root candidate that duplicates one already listed, such as the includer's
            // directory.
            if (!candidates.contains(candidate)) {
                candidates.add(candidate);
            }
        }
        return candidates;
    }

    private SourceFile register(Workspace.Document document) {
        SourceFile cached = registered.get(document.path());
        if (cached != null) {
            return cached;
        }

        // A source already registered under this path is reused instead of adding a second one.
        SourceFile file = sources.find(document.path())
            .orElseGet(() -> sources.add(document.path(), document.text()));
        registered.put(document.path(), file);
        // Only the version from a path's first registration is recorded.
        resolvedVersions.put(document.path(), document.version());
        return file;
    }
}
