package telretra.i18n.quality;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

import telretra.compat.RuntimeCompat;
import telretra.i18n.CatalogueFormatException;
import telretra.i18n.MessageCatalogue;
import telretra.i18n.PercentArguments;
import telretra.i18n.TelretraLocale;
import telretra.shaded.icu.text.MessagePattern;

/**
 * Generation of pseudo-localized catalogs.
 * <p>
 * The letters of every literal span are replaced by accented look-alikes, while argument syntax
 * and printf directives are left intact, so the pseudo text reaches the engine with its
 * placeholders usable. Each pattern is then padded with {@code ~} by {@value #EXPANSION} of its
 * literal length, counted over the whole pattern rather than per span, and bracketed.
 */
public final class PseudoTranslation {

  /** The pseudo locale of the generated catalogs. */
  public static final TelretraLocale LOCALE = new TelretraLocale("qps_ploc");

  /** The fraction of the literal length that is added as padding. */
  public static final double EXPANSION = 0.4;

  private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
  /**
   * Index-aligned with LOWER, one char per letter, so indexOf in one finds the substitute in the
   * other; q has no look-alike and maps to itself.
   */
  private static final String LOWER_ACCENTED = "àḃçḋèḟġḧìĵķłṁñòṗqŕšţùṽŵẋýž";
  private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  private static final String UPPER_ACCENTED = "ÀḂÇḊÈḞĠḦÌĴĶŁṀÑÒṖQŔŠŢÙṼŴẊÝŽ";
  private static final char PADDING = '~';

  private PseudoTranslation() {

  }

  /**
   * The pseudo-localized counterpart of a catalog: every pattern accented and padded, every key
   * untouched. The result is a catalog of its own, bearing {@link #LOCALE}.
   */
  public static MessageCatalogue expand(final MessageCatalogue catalogue) {
    final Map<String, String> expanded = new LinkedHashMap<>();
    // Keys keep their catalogue order; only the pattern is rewritten.
    catalogue.patterns().forEach((key, pattern) -> expanded.put(key.value(), expand(pattern)));
    return MessageCatalogue.of(LOCALE, expanded);
  }

  /** The pseudo-localized rendering of one pattern, bracketed and padded as a whole sentence. */
  public static String expand(final String pattern) {
    final MessagePattern parsed;
    try {
      parsed = new MessagePattern(pattern);
    } catch (final IllegalArgumentException | IndexOutOfBoundsException illFormed) {
      throw new CatalogueFormatException(
        invalidPatternMessage(illFormed.getMessage()));
    }
    final StringBuilder out = new StringBuilder();
    // Top is true inside message text and false inside an argument's grammar; text before the
    // first part, with an empty stack, is copied as is.
    final Deque<Boolean> inMessage = new ArrayDeque<>();
    int literalLength = 0;
    int cursor = 0;
    for (int i = 0; i < parsed.countParts(); i++) {
      final MessagePattern.Part part = parsed.getPart(i);
      final String gap = pattern.substring(cursor, part.getIndex());
      if (!inMessage.isEmpty() && inMessage.peek()) {
        out.append(accent(gap));
        // The raw gap length is counted, printf directives and non-letters included.
        literalLength += gap.length();
      } else {
        out.append(gap); // between a select case label and its '{' the text is still grammar
      }
      switch (part.getType()) {
        case MSG_START -> inMessage.push(true);
        case ARG_START -> inMessage.push(false);
        // A limit closes whichever start was pushed last, so messages nested inside select or
        // plural cases are accented again.
        case MSG_LIMIT, ARG_LIMIT -> inMessage.pop();
        default -> { }
      }
      out.append(pattern, part.getIndex(), part.getLimit()); // syntax parts are copied unchanged
      cursor = part.getLimit();
    }
    // Text after the last part is copied unaccented.
    out.append(pattern.substring(cursor));
    // Rounded up: 12 literal chars give 4.8, hence 5 tildes; a pattern with no literal text gets
    // none, only the brackets.
    final int padding = (int) Math.ceil(literalLength * EXPANSION);
    return paddedMessage(String.valueOf(out), repeat(String.valueOf(PADDING), padding));
  }

  private static String accent(final String text) {
    final StringBuilder out = new StringBuilder(text.length());
    final Matcher specifier = PercentArguments.SPECIFIER.matcher(text); // a printf directive is
    int at = 0;                                                        // grammar, not a span
    while (specifier.find()) {
      accent(out, text, at, specifier.start());
      out.append(specifier.group());
      at = specifier.end();
    }
    accent(out, text, at, text.length());
    return out.toString();
  }

  private static void accent(final StringBuilder out, final String text, final int from,
                             final int to) {
    for (int i = from; i < to; i++) {
      final char c = text.charAt(i);
      final int lower = LOWER.indexOf(c);
      final int upper = UPPER.indexOf(c);
      if (lower >= 0) {
        out.append(LOWER_ACCENTED.charAt(lower));
      } else if (upper >= 0) {
        out.append(UPPER_ACCENTED.charAt(upper));
      } else {
        out.append(c);
      }
    }
  }

  private static String invalidPatternMessage(final String reason) {
    return "Invalid ICU pattern: " + reason;
  }

  private static String repeat(final String text, final int times) {
    return repeatText(text, times);
  }

  private static String repeatText(final String text, final int times) {
    return RuntimeCompat.stringRepeat(text, times);
  }

  private static String paddedMessage(final String pattern, final String padding) {
    return paddedMessageText(pattern, padding);
  }

  private static String paddedMessageText(final String pattern, final String padding) {
    return "[" + pattern + padding + "]";
  }
}
