package telretra.lang.preprocess;

import java.util.List;
import java.util.Optional;

import telretra.compat.RuntimeCompat;
import telretra.lang.source.SourceFile;

/**
 * Tries resolvers in order, returning the first match.
 */
public final class CompositeIncludeResolver implements IncludeResolver {
	/** The resolvers, in priority order. */
	private final List<IncludeResolver> resolvers;

	/**
	 * Creates a composite over the given resolvers.
	 *
	 * @param resolvers the resolvers to try in order.
	 */
	public CompositeIncludeResolver(List<IncludeResolver> resolvers) {
		// Lookup order follows the order of the given list; earlier resolvers take priority.
		this.resolvers = RuntimeCompat.listCopyOf(resolvers);
	}

	@Override
	public Optional<SourceFile> resolve(IncludeRequest request) {
		// The first present result wins and later resolvers are not called; an empty resolver list
		// always yields empty.
		for (var resolver : resolvers) {
			var file = resolver.resolve(request);
			if (file.isPresent())
				return file;
		}
		return Optional.empty();
	}

	@Override
	public Optional<byte[]> resolveResource(IncludeRequest request) {
		// Searched separately from source files, so a different resolver may answer here.
		for (var resolver : resolvers) {
			var bytes = resolver.resolveResource(request);
			if (bytes.isPresent())
				return bytes;
		}
		return Optional.empty();
	}
}
