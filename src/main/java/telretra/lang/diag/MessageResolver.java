/*
 * Functional interface mapping a message key plus named arguments to text; an empty Optional means
 * the key has no message.
 */
package telretra.lang.diag;

import java.util.Map;
import java.util.Optional;

/**
 * Turns a localized-message key and its named arguments into display text.
 */
@FunctionalInterface
public interface MessageResolver {

    /**
     * Resolves a key with its arguments substituted.
     *
     * @param key the localized-message key
     * @param arguments the named arguments
     * @return the text, or empty where the key has no message
     */
    Optional<String> resolve(String key, Map<String, Object> arguments);

    /** A resolver that gives every key back as its own text, for runs whose text nobody reads. */
    static MessageResolver echoing() {
        // Arguments are ignored and the result is never empty: diag.e1001.title resolves to
        // diag.e1001.title.
        return (key, arguments) -> Optional.of(key);
    }
}
