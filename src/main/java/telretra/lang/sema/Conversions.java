package telretra.lang.sema;

import java.util.ArrayList;

import org.jspecify.annotations.Nullable;

import telretra.lang.types.ArrayType;
import telretra.lang.types.CType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.IntegerType;
import telretra.lang.types.NullptrType;
import telretra.lang.types.PointerType;
import telretra.lang.types.Qualifiers;
import telretra.lang.types.StructType;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.UnionType;

/// Implicit conversion and qualified-type helpers shared across the passes.
///
/// Covers assignment compatibility, array and function decay, composite types, modifiable
/// types and const propagation, and recovery of record tags from a possibly qualified type.
final class Conversions {
  private Conversions() {}

  /// The outcome of implicitly converting a value of one type to another.
  ///
  /// An arithmetic value converts to any arithmetic type; a null pointer constant converts to any
  /// pointer type; a pointer converts if the target's pointed-to type is compatible and keeps the
  /// source pointee's qualifiers; compatible record types convert.
  enum Assignability {
    /// The implicit conversion the specification permits.
    OK,
    /// No conversion to the target can succeed.
    INCOMPATIBLE,
    /// The pointed-to type drops qualifiers the pointer requires.
    DISCARDS_QUALIFIERS,
    /// A pointer target takes an integer where only a null pointer constant is defined.
    POINTER_FROM_INTEGER,
    /// A non-`_Bool` integer target takes a pointer.
    INTEGER_FROM_POINTER,
  }

  /// How a value of `source` type assigns to an object of `target` type.
  static Assignability assignable(CType target, CType source, boolean sourceIsNullPointerConstant) {
    var to = target.unqualified();
    var from = source.unqualified();
    if (to.isArithmetic() && from.isArithmetic()) return Assignability.OK;
    // A _Bool target accepts any pointer or nullptr_t value. The arithmetic check above cannot
    // cover this because neither source is arithmetic.
    if (to instanceof IntegerType i && i.isBool() && (from.isPointer() || from instanceof NullptrType)) {
      return Assignability.OK;
    }
    if (to.isRecord()) {
      return to.isCompatibleWith(from) ? Assignability.OK : Assignability.INCOMPATIBLE;
    }
    // A nullptr_t target accepts only another nullptr_t value or a null pointer constant; an
    // ordinary pointer is INCOMPATIBLE.
    if (to instanceof NullptrType) {
      return from instanceof NullptrType || sourceIsNullPointerConstant
          ? Assignability.OK
          : Assignability.INCOMPATIBLE;
    }
    if (to instanceof PointerType targetPointer) {
      // This is checked before the pointer and integer cases, so a literal zero yields OK rather
      // than POINTER_FROM_INTEGER.
      if (sourceIsNullPointerConstant || from instanceof NullptrType) {
        return Assignability.OK;
      }
      if (from instanceof PointerType sourcePointer) {
        return pointerAssignable(targetPointer, sourcePointer);
      }
      return from.isInteger() ? Assignability.POINTER_FROM_INTEGER : Assignability.INCOMPATIBLE;
    }
    if (to.isInteger() && (from.isPointer() || from instanceof NullptrType)) {
      return Assignability.INTEGER_FROM_POINTER;
    }
    return Assignability.INCOMPATIBLE;
  }

  /// Whether a pointer to `source` converts to one to `target`.
  private static Assignability pointerAssignable(PointerType target, PointerType source) {
    var targetPointee = target.pointee();
    var sourcePointee = source.pointee();
    // A void pointee pairs with any object pointee but never with a function pointee. Otherwise,
    // the pointees must be compatible once their qualifiers are ignored.
    var compatible = targetPointee.isVoid() || sourcePointee.isVoid()
        ? !targetPointee.isFunction() && !sourcePointee.isFunction()
        : targetPointee.unqualified().isCompatibleWith(sourcePointee.unqualified());
    if (!compatible) return Assignability.INCOMPATIBLE;
    // The target pointee may add qualifiers but not drop them: int * to const int * is OK, and
    // const int * to int * is DISCARDS_QUALIFIERS. The pointers' own qualifiers were already
    // removed above.
    return targetPointee.qualifiers().includes(sourcePointee.qualifiers())
        ? Assignability.OK
        : Assignability.DISCARDS_QUALIFIERS;
  }

  /// The composite type of two compatible types.
  ///
  /// The composite of two array types takes the known length and the composite element type; if
  /// neither length is known it is a variable-length array when either side is one, else a
  /// length-less array. Pointer types take the composite pointee and the first pointer's
  /// qualifiers. Function types with equally many parameters take the return composite and the
  /// pairwise parameter composite, with any parameter name the other lacks. Anything else is
  /// left as `a`.
  static CType composite(CType a, CType b) {
    if (a instanceof ArrayType x && b instanceof ArrayType y) {
      // -1L marks an unknown length, so int[] with int[3] gives int[3].
      var length = x.length() != ArrayType.UNKNOWN_LENGTH ? x.length() : y.length();
      var element = composite(x.element(), y.element());
      if (length == ArrayType.UNKNOWN_LENGTH) {
        return x.isVariableLength() || y.isVariableLength() ? ArrayType.variableLength(element) : ArrayType.incomplete(element);
      }
      return ArrayType.of(element, length);
    }
    if (a instanceof PointerType x && b instanceof PointerType y) {
      // Qualifiers on b's pointer are dropped; only x's are kept.
      return new PointerType(composite(x.pointee(), y.pointee()), x.qualifiers());
    }
    if (a instanceof FunctionType x && b instanceof FunctionType y && x.parameters().size() == y.parameters().size()) {
      var parameters = new ArrayList<FunctionType.Parameter>();
      for (var i = 0; i < x.parameters().size(); i++) {
        var px = x.parameters().get(i);
        var py = y.parameters().get(i);
        // When both parameters are named, the name from x wins.
        var name = px.name() != null ? px.name() : py.name();
        parameters.add(new FunctionType.Parameter(composite(px.type(), py.type()), name));
      }
      // Variadicity is taken from x alone.
      return new FunctionType(composite(x.returnType(), y.returnType()), parameters, x.isVariadic());
    }
    return a;
  }

  /// Whether `type` is a modifiable object type: complete, not an array or function, and neither
  /// `const`-qualified nor holding a `const`-qualified member.
  static boolean isModifiable(CType type) {
    // An array is never modifiable as a whole, even when its elements are not const.
    if (type.isArray() || type.isFunction() || !type.isComplete()) return false;
    return !hasConstMember(type);
  }

  /// Whether `type` is `const`-qualified or contains a `const`-qualified member at any depth.
  static boolean hasConstMember(CType type) {
    // Qualifiers are read before any unwrapping, so a const array or const record answers true
    // here.
    if (type.qualifiers().isConst()) return true;
    if (type instanceof ArrayType a) return hasConstMember(a.element());
    var tag = recordTag(type);
    // An incomplete record has no members to inspect, so it counts as holding no const member.
    if (tag != null && tag.isComplete()) {
      for (var member : tag.members()) {
        if (hasConstMember(member.type())) return true;
      }
    }
    return false;
  }

  /// Whether `type` has a constant size, so its size is known at translation time: every array dimension
  /// from the outside in carries a constant length (not variable-length, not length-less) and the
  /// innermost element type is complete.
  static boolean hasConstantSize(CType type) {
    var current = type;
    while (current instanceof ArrayType a) {
      // Any variable or unknown length at any depth fails, so int[2][] gives false.
      if (a.isVariableLength() || a.length() == ArrayType.UNKNOWN_LENGTH) return false;
      current = a.element();
    }
    return current.isComplete();
  }

  /// Whether `type` is variably modified: it has a variable-length array at any dimension, so its
  /// size is known only at run time.
  static boolean isVariablyModified(CType type) {
    var current = type;
    // Only nested array dimensions are walked. An element of pointer or other type ends the
    // search.
    while (current instanceof ArrayType a) {
      if (a.isVariableLength()) return true;
      current = a.element();
    }
    return false;
  }

  /// The tag declaration a possibly qualified type names: a struct or union's tag, or `null` for a
  /// type with no tag.
  static @Nullable TagDeclaration recordTag(CType type) {
    return switch (type.unqualified()) {
      case StructType s -> s.declaration();
      case UnionType u -> u.declaration();
      default -> null;
    };
  }

  /// `type` with `qualifiers` applied.
  static CType withQualifiersOf(CType type, Qualifiers qualifiers) {
    return type.qualified(qualifiers);
  }

  /// The value type an expression of `type` has: an array becomes a pointer to its element
  /// type, a function a pointer to the function, and anything else its unqualified type.
  static CType valueType(CType type) {
    return switch (type) {
      // The element type becomes the pointee with its qualifiers, so const int[4] decays to a
      // pointer to const int.
      case ArrayType a -> PointerType.to(a.element());
      case FunctionType f -> PointerType.to(f);
      default -> type.unqualified();
    };
  }

  /// Whether an expression is a null pointer constant: a value of type `nullptr_t`, an integer
  /// constant with value zero, or a null pointer value of type `void *`.
  static boolean isNullPointerConstant(CType type, @Nullable ConstantValue constant) {
    var unqualified = type.unqualified();
    if (unqualified instanceof NullptrType) return true;
    // A zero constant counts only with an integer type; a floating zero is not a null pointer
    // constant.
    if (constant instanceof IntegerValue i && i.isZero() && unqualified.isInteger()) return true;
    return constant instanceof NullPointerValue && unqualified instanceof PointerType p && p.isVoidPointer();
  }

}
