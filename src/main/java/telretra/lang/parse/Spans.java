/*
 * Computes the span of a whole construct from the spans of its first and last parts. It falls back
 * to one part when the other has no span or lies in a different source.
 */
package telretra.lang.parse;

import telretra.lang.source.Span;

/** Joins the spans of the parts of a construct into the span of the whole. */
final class Spans {
  private Spans() {}

  /**
   * The span from the start of {@code first} to the end of {@code last}. A missing span gives the
   * other one; spans in different sources, as when a construct is assembled from tokens of another
   * file, give {@code first}.
   */
  static Span join(final Span first, final Span last) {
    if (first.isNone()) {
      return last;
    }
    if (last.isNone() || first.sourceId() != last.sourceId()) {
      return first;
    }
    return first.union(last);
  }
}
