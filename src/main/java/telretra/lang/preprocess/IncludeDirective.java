/*
 * Records one include directive: its header name, angled or quoted form, its span, and the
 * resolved file, which may be null.
 */
package telretra.lang.preprocess;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.lang.source.SourceFile;
import telretra.lang.source.Span;

@RecordInfo({"name", "angled", "span", "resolved"})
public record IncludeDirective(
        String name,
        boolean angled,
        Span span,
        @Nullable SourceFile resolved) {
}
