package telretra.lang.preprocess;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.lang.source.Span;

/**
 * A named use at a source range, with the definition it refers to, if any.
 *
 * @param name       the used name.
 * @param span       the source range of the use.
 * @param definition the definition this use refers to, or {@code null}.
 */
@RecordInfo({"name", "span", "definition"})
public record DirectiveUse(String name, Span span, @Nullable MacroDefinition definition) {}
