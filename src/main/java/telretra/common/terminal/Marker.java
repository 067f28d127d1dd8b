package telretra.common.terminal;

/** One diagnostic span in a project file. */
public record Marker(
        int line,
        int column,
        int length,
        String code,
        boolean error,
        String message
) {
}
