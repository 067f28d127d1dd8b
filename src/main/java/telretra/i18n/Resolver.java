package telretra.i18n;

import java.util.Map;
import java.util.Optional;

/**
 * Resolves a raw key text and its named arguments to rendered text; empty when the key resolves to no
 * message.
 */
@FunctionalInterface
public interface Resolver {

    /** The rendered message for {@code key}, or empty when no message is found for it. */
    Optional<String> resolve(String key, Map<String, ?> arguments);
}
