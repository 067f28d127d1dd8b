/*
 * Resolves include requests against in-memory maps of header text and binary resources, keyed by
 * normalized virtual paths. The constructor normalizes every key and include root; when two keys
 * normalize to the same path, the later one in iteration order wins. Both resolve methods walk
 * candidates() in order and return the first hit. Header hits are registered with the
 * SourceManager and cached, so repeated includes of one path yield the same SourceFile.
 */
package telretra.lang.preprocess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telretra.compat.RuntimeCompat;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;

public final class InMemoryIncludeResolver implements IncludeResolver {

    private final SourceManager sourceManager;
    private final Map<String, String> headers;
    private final Map<String, byte[]> resources;
    private final List<String> includePaths;
    /**
     * Grows as resolve finds headers, so the resolver keeps state across calls.
     */
    private final Map<String, SourceFile> registered = new LinkedHashMap<>();

    public InMemoryIncludeResolver(SourceManager sourceManager,
            Map<String, String> headers, Map<String, byte[]> resources,
            List<String> includePaths) {
        this.sourceManager = sourceManager;
        Map<String, String> canonicalHeaders = new LinkedHashMap<>();
        headers.forEach((path, text) -> canonicalHeaders.put(VirtualPaths.normalize(path), text));
        this.headers = Collections.unmodifiableMap(canonicalHeaders);
        Map<String, byte[]> canonicalResources = new LinkedHashMap<>();
        // Cloning keeps later changes to the caller's arrays out of the stored resources.
        resources.forEach((path, bytes) -> canonicalResources.put(VirtualPaths.normalize(path), bytes.clone()));
        this.resources = Collections.unmodifiableMap(canonicalResources);
        List<String> canonicalPaths = new ArrayList<>();
        for (String path : includePaths) {
            canonicalPaths.add(VirtualPaths.normalize(path));
        }
        this.includePaths = RuntimeCompat.listCopyOf(canonicalPaths);
    }

    public static InMemoryIncludeResolver ofHeaders(SourceManager sourceManager,
            Map<String, String> headers, List<String> includePaths) {
        // Builds a resolver that finds headers only; resolveResource then always returns empty.
        return new InMemoryIncludeResolver(sourceManager, headers, RuntimeCompat.mapOfVarargs(), includePaths);
    }

    @Override
    public Optional<SourceFile> resolve(IncludeRequest request) {
        for (String path : candidates(request)) {
            String text = headers.get(path);
            if (text != null) {
                return Optional.of(register(path, text));
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<byte[]> resolveResource(IncludeRequest request) {
        for (String path : candidates(request)) {
            byte[] bytes = resources.get(path);
            if (bytes != null) {
                // Each caller gets its own copy, so the stored bytes cannot be changed through the
                // result.
                return Optional.of(bytes.clone());
            }
        }
        return Optional.empty();
    }

    /**
     * Quoted requests first try the includer's directory, or "" when there is no includer; angled
     * requests skip that step. Each include root is then tried in order. A path already listed is
     * not added again, so it keeps its earliest position.
     */
    List<String> candidates(IncludeRequest request) {
        List<String> found = new ArrayList<>();
        if (!request.angled()) {
            SourceFile includer = request.includer();
            String directory = includer == null ? "" : VirtualPaths.directoryOf(includer.path());
            found.add(VirtualPaths.resolve(directory, request.name()));
        }
        for (String root : includePaths) {
            String candidate = VirtualPaths.resolve(root, request.name());
            if (!found.contains(candidate)) {
                found.add(candidate);
            }
        }
        return found;
    }

    private SourceFile register(String path, String text) {
        SourceFile existing = registered.get(path);
        if (existing != null) {
            return existing;
        }
        // A file the manager already holds at this path is reused, and this resolver's text for
        // that path is then ignored.
        SourceFile file = sourceManager.find(path)
                .orElseGet(() -> sourceManager.add(path, text));
        registered.put(path, file);
        return file;
    }
}
