package telretra.lang.types;

/**
 * C23 6.2.5: the type of a value or object.
 *
 * <p>A type owns its {@link Qualifiers}; the unqualified type is the same
 * type with {@link Qualifiers#NONE}. Compatibility (6.2.7) is implemented per
 * category pair in each type's own {@link #isCompatibleWith}.
 */
public sealed interface CType permits ArrayType, BitIntType, EnumType, FloatingType, FunctionType,
    IntegerType, NullptrType, PointerType, StructType, UnionType, VoidType {

  /** The qualifiers on this type itself ({@link Qualifiers#NONE} if none). */
  Qualifiers qualifiers();

  /** This type carrying exactly the given qualifiers. */
  CType withQualifiers(Qualifiers newQualifiers);

  /** The unqualified version of this type. */
  default CType unqualified() {
    // Returns this same instance when already unqualified, so identity does not show whether a new
    // type was built.
    return qualifiers().isNone() ? this : withQualifiers(Qualifiers.NONE);
  }

  /** This type carrying the union of its qualifiers and {@code more}. */
  default CType qualified(Qualifiers more) {
    // The union keeps the existing qualifiers, and an empty addition returns this unchanged.
    return more.isNone() ? this : withQualifiers(qualifiers().union(more));
  }

  /** 6.2.5: an integer type — bit-precise, standard signed/unsigned, or char. */
  default boolean isInteger() {
    return false;
  }

  /** 6.2.5: a floating type — real or complex. */
  default boolean isFloating() {
    return false;
  }

  /** 6.2.5: an arithmetic type — integer or floating. */
  default boolean isArithmetic() {
    return isInteger() || isFloating();
  }

  /** 6.2.5: a scalar type — arithmetic or pointer. */
  default boolean isScalar() {
    // This is only arithmetic by default and never consults isPointer(), so a pointer type counts
    // as scalar only if it overrides this.
    return isArithmetic();
  }

  /** 6.2.5: a pointer type (to object or function). */
  default boolean isPointer() {
    return false;
  }

  /** 6.2.5: an array type. */
  default boolean isArray() {
    return false;
  }

  /** 6.2.5: a function type. */
  default boolean isFunction() {
    return false;
  }

  /** 6.2.5: a structure or union type. */
  default boolean isRecord() {
    return false;
  }

  /** 6.2.5: the void type. */
  default boolean isVoid() {
    return false;
  }

  /** Whether this type is complete. */
  boolean isComplete();

  /** 6.2.5: an object type is any type other than a function type. */
  default boolean isObject() {
    // Only function types are excluded, so void and incomplete types count as object types here.
    return !isFunction();
  }

  /** 6.2.7: compatibility, implemented per category pair in each type. */
  boolean isCompatibleWith(CType other);

  /** The debug spelling of this type (see {@link TypePrinter}). */
  default String spelling() {
    return TypePrinter.spell(this);
  }
}
