/*
 * Carries no data: ParserContext.abort creates instances, parsers throw them, and recovery points
 * catch them by type.
 */
package telretra.lang.parse;

/**
 * Unwinds the parser from a syntax error, which has already been reported, to the nearest point
 * that can recover: a block item, a member, a list entry or an external declaration.
 */
final class ParseAbort extends RuntimeException {
  private static final long serialVersionUID = 1L;

  ParseAbort() {
    // Thrown for control flow only: no message, no cause, no stack trace.
    super(null, null, false, false);
  }
}
