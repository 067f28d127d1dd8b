/*
 * Defines the lookup the preprocessor calls for each #include and #embed operand. A request
 * carries the name, its delimiter form and the including file. An empty answer means nothing was
 * found, and the preprocessor then reports the miss.
 */
package telretra.lang.preprocess;

import java.util.Optional;

import telretra.lang.source.SourceFile;

/**
 * Finds the file an {@code #include} names, and the bytes an {@code #embed} names.
 */
public interface IncludeResolver {
    /**
     * Resolves a header.
     *
     * @param request the include to resolve.
     * @return the header's source file, or empty when this resolver has none by that name.
     */
    Optional<SourceFile> resolve(IncludeRequest request);

    /**
     * Resolves a resource for {@code #embed}. A resolver that serves no resources finds none.
     *
     * @param request the embed to resolve.
     * @return a copy of the resource's bytes, or empty when this resolver has none by that name.
     */
    default Optional<byte[]> resolveResource(IncludeRequest request) {
        return Optional.empty();
    }
}
