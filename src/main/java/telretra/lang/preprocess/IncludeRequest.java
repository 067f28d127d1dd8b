package telretra.lang.preprocess;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.SourceFile;

/**
 * One request to resolve an {@code #include} or {@code #embed} operand.
 *
 * @param name     the header or resource name, as written between its delimiters.
 * @param angled   whether the name was written {@code <...>} rather than {@code "..."}.
 * @param includer the file holding the directive, or {@code null} when there is none.
 */
public record IncludeRequest(String name, boolean angled, @Nullable SourceFile includer) {
}
