/*
 * Unchecked exception an exhaustive switch throws when no case matches; it keeps the message and
 * cause given.
 */
package telretra.compat;

import org.jspecify.annotations.Nullable;

/**
 * Thrown when an exhaustive switch meets a value none of its cases match.
 */
public class MatchException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MatchException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
