/*
 * Supplies each analysis with an include resolver bound to that analysis's source space, so
 * resolved files join the same space as its other sources.
 */
package telretra.lang.edit;

import java.util.Optional;

import telretra.lang.preprocess.IncludeResolver;
import telretra.lang.source.SourceManager;

/**
 * Makes the include resolver of one analysis, over the source space that analysis loads its files
 * into.
 */
@FunctionalInterface
public interface IncludeResolverFactory {

    /** A resolver that registers the files it resolves with {@code sources}. */
    IncludeResolver create(SourceManager sources);

    /** A factory whose resolvers resolve nothing. */
    static IncludeResolverFactory none() {
        // Ignores the source space, and every request resolves to empty, so no include is ever
        // found.
        return sources -> request -> Optional.empty();
    }
}
