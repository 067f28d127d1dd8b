package telretra.lang.edit;

import java.util.List;
import java.util.Optional;

import telretra.compat.RuntimeCompat;

/**
 * A queryable library index of documented functions: each entry is a signature, a documentation key,
 * and an optional upgrade reference. Implementations decide where the entries come from.
 */
public interface LibraryIndex {
    
    /** The documented functions. */
    List<LibraryFunction> functions();
    
    /**
     * Resolves a documented function by its name.
     * 
     * @param name a function name
     * @return the documented function, or empty when the library does not show it
     */
    Optional<LibraryFunction> find(String name);
    
    /**
     * The summary paragraph of the first function carrying a documentation key.
     *
     * @param docKey a function documentation key
     * @param locale a locale tag for {@link LibraryFunction#summary(String)}
     * @return the summary, or empty when no function carries the key
     */
    default Optional<String> documentation(String docKey, String locale) {
        // The first match in functions() order wins. If that function has no summary for the
        // locale or English, the result is empty even when a later function carries the same key.
        for (LibraryFunction function : functions()) {
            if (function.docKey().equals(docKey)) return function.summary(locale);
        }
        return Optional.empty();
    }
    
    /** An empty index. */
    static LibraryIndex empty() { return InMemoryLibraryIndex.of(RuntimeCompat.listOf()); }
}
