/*
 * Describes each standard integer kind by its spelling, byte size, signedness and conversion rank.
 * The bit width, the promotion and the unsigned counterpart are all derived from those four
 * fields.
 */
package telretra.lang.types;

/**
 * C23 6.2.5: the standard integer kinds, {@code bool} and the three character kinds included.
 *
 * <p>Sizes follow the fixed target of {@link DataLayout}: {@code long} and {@code long long} are
 * both 8 bytes and differ only in rank. Plain {@code char} is signed.
 */
public enum IntegerKind {
  /**
   * Arguments are spelling, size in bytes, signedness and rank. bool has the lowest rank, 0, below
   * the character kinds' rank of 1.
   */
  BOOL("bool", 1, false, 0),
  CHAR("char", 1, true, 1),
  SIGNED_CHAR("signed char", 1, true, 1),
  UNSIGNED_CHAR("unsigned char", 1, false, 1),
  SHORT("short", 2, true, 2),
  UNSIGNED_SHORT("unsigned short", 2, false, 2),
  INT("int", 4, true, 3),
  UNSIGNED_INT("unsigned int", 4, false, 3),
  LONG("long", 8, true, 4),
  UNSIGNED_LONG("unsigned long", 8, false, 4),
  LONG_LONG("long long", 8, true, 5),
  UNSIGNED_LONG_LONG("unsigned long long", 8, false, 5);

  private final String spelling;
  private final int size;
  private final boolean isSigned;
  private final int rank;

  IntegerKind(String spelling, int size, boolean isSigned, int rank) {
    this.spelling = spelling;
    this.size = size;
    this.isSigned = isSigned;
    this.rank = rank;
  }

  /** The spelling of the type, e.g. {@code "unsigned long"}. */
  public String spelling() {
    return spelling;
  }

  /** The size in bytes. */
  public int size() {
    return size;
  }

  /** The width in bits: every byte of the object counts. */
  public int bits() {
    // Width follows from size alone: int gives 4 * CHAR_BIT bits, and bool counts every bit of its
    // byte.
    return size * DataLayout.CHAR_BIT;
  }

  public boolean isSigned() {
    return isSigned;
  }

  /**
   * 6.3.1.1: the conversion rank. A signed kind and its unsigned variant share a rank, and the
   * three character kinds share one.
   */
  public int rank() {
    return rank;
  }

  /** 6.3.1.1: the integer promotions; every kind ranked below {@code int} fits in {@code int}. */
  public IntegerKind promoted() {
    // The test compares ranks, not sizes. short and unsigned short (rank 2) promote to int, as do
    // bool and the character kinds, while unsigned int (rank 3) and the long kinds stay as they
    // are.
    return rank < INT.rank ? INT : this;
  }

  /** The unsigned kind of the same rank; an unsigned kind and {@code bool} are their own. */
  public IntegerKind unsignedVariant() {
    return switch (this) {
      // Plain char maps to unsigned char just as signed char does.
      case CHAR, SIGNED_CHAR -> UNSIGNED_CHAR;
      case SHORT -> UNSIGNED_SHORT;
      case INT -> UNSIGNED_INT;
      case LONG -> UNSIGNED_LONG;
      case LONG_LONG -> UNSIGNED_LONG_LONG;
      // Covers bool and the unsigned kinds, which are returned unchanged.
      default -> this;
    };
  }
}
