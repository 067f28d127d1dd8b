package telretra.lang.types;

import java.util.OptionalLong;

import telretra.compat.RecordInfo;

/**
 * An array type: a fixed array {@code element[length]}, an incomplete array
 * {@code element[]}, or a variable-length array.
 *
 * <p>A variable-length array's bound is not a constant, so it is represented
 * as {@code element[]} with {@code isVariableLength() == true}.
 *
 * <p>Invariants: the element is an object type; a fixed length is non-negative;
 * a variable-length array has length {@code -1}.
 */
@RecordInfo({"element", "length", "isVariableLength"})
public record ArrayType(CType element, long length, boolean isVariableLength) implements CType {
  /** The length of an incomplete or variable-length array. */
  public static final long UNKNOWN_LENGTH = -1;

  public ArrayType {
    if (!element.isObject()) {
      throw new IllegalArgumentException("Array elements must be object types, got " + element);
    }
    // The lower bound is -1, not 0, because -1 marks incomplete and variable-length arrays. So -2
    // and below throw, while 0 is a valid fixed length.
    if (length < UNKNOWN_LENGTH) {
      throw new IllegalArgumentException("Negative array length " + length);
    }
    // A variable-length array must carry -1, so that constantLength() and the compatibility check
    // treat it as having no constant bound.
    if (isVariableLength && length != UNKNOWN_LENGTH) {
      throw new IllegalArgumentException("A variable-length array has no constant length");
    }
  }

  /** A fixed array of {@code length} elements, {@code length >= 0}. */
  public static ArrayType of(CType element, long length) {
    return new ArrayType(element, length, false);
  }

  /** The incomplete array type {@code element[]}. */
  public static ArrayType incomplete(CType element) {
    return new ArrayType(element, UNKNOWN_LENGTH, false);
  }

  /** The representation for every variable-length array. */
  public static ArrayType variableLength(CType element) {
    return new ArrayType(element, UNKNOWN_LENGTH, true);
  }

  /** The element count when it is a compile-time constant. */
  public OptionalLong constantLength() {
    return length == UNKNOWN_LENGTH ? OptionalLong.empty() : OptionalLong.of(length);
  }

  /** An array is not a scalar; the qualifiers of its element are its own. */
  @Override public Qualifiers qualifiers() {
    return element.qualifiers();
  }

  /** Qualifies the element (arrays qualify through their element type). */
  @Override public CType withQualifiers(Qualifiers newQualifiers) {
    // Only the element changes; the length and the variable-length flag are kept as they are.
    return new ArrayType(element.withQualifiers(newQualifiers), length, isVariableLength);
  }

  @Override public boolean isArray() {
    return true;
  }

  /** A fixed or variable-length array has a bound; only {@code []} is incomplete. */
  @Override public boolean isComplete() {
    // A length of -1 without the variable-length flag is exactly the incomplete case.
    return length != UNKNOWN_LENGTH || isVariableLength;
  }

  /**
   * The C11 array compatibility rule: compatible elements, and equal lengths
   * whenever both bounds are constants.
   */
  @Override public boolean isCompatibleWith(CType other) {
    if (!(other instanceof ArrayType otherArray)
        || !otherArray.element.isCompatibleWith(element)) {
      return false;
    }
    // Lengths are compared only when neither side is variable-length or incomplete. For example,
    // int[3] matches int[] and int[3], but not int[4].
    boolean bothConstant = !isVariableLength
        && !otherArray.isVariableLength
        && length != UNKNOWN_LENGTH
        && otherArray.length != UNKNOWN_LENGTH;
    return !bothConstant || length == otherArray.length;
  }

  @Override public String toString() {
    return spelling();
  }
}
