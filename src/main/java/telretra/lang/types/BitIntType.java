package telretra.lang.types;

import telretra.compat.RecordInfo;

/**
 * C23 {@code _BitInt(N)} / {@code unsigned _BitInt(N)}: an integer with
 * exactly the {@code N} value bits named in the spelling. Two
 * {@code _BitInt} types are the same type only at the same width
 * ({@link #equals} is a record comparison).
 *
 * <p>Invariants: {@code width >= (isSigned ? 2 : 1)} (a signed bit-int needs
 * a sign bit) and {@code width <= MAX_WIDTH}; qualifiers follow {@link CType}.
 */
@RecordInfo({"width", "isSigned", "qualifiers"})
public record BitIntType(int width, boolean isSigned, Qualifiers qualifiers) implements CType {
  /** The largest supported width. */
  public static final int MAX_WIDTH = 128;

  public BitIntType {
    // A signed width needs a sign bit plus one value bit. So signed width 1 throws, unsigned width
    // 1 is accepted, and 129 throws either way.
    int minimum = isSigned ? 2 : 1;
    if (width < minimum || width > MAX_WIDTH) {
      throw new IllegalArgumentException(
          "_BitInt width " + width + " outside [" + minimum + ", " + MAX_WIDTH + "]");
    }
  }

  @Override public CType withQualifiers(Qualifiers newQualifiers) {
    return new BitIntType(width, isSigned, newQualifiers);
  }

  @Override public boolean isInteger() {
    return true;
  }

  @Override public boolean isComplete() {
    return true;
  }

  /** Same width, signedness, and qualifiers. */
  @Override public boolean isCompatibleWith(CType other) {
    // Qualifiers are part of the comparison, so a const _BitInt(8) is not compatible with a plain
    // _BitInt(8).
    return other instanceof BitIntType b && b.width == width && b.isSigned == isSigned
        && b.qualifiers.equals(qualifiers);
  }

  @Override public String toString() {
    return spelling();
  }
}
