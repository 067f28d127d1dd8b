/*
 * Turns the specifiers and declarators of C declarations into CType values, and declares along the
 * way the parameters, struct, union and enum tags, members and enumeration constants they
 * introduce. Specifier lists are first sorted into primitive keywords, other type specifiers,
 * qualifiers and storage flags, and a base type is chosen from them. declare and abstractType then
 * wrap that base in pointer, array and function types, from the outermost declarator layer inward.
 * Function layers push a prototype scope unless the caller supplies one, and tag specifiers go
 * through lookup, member or enumerator definition, and completion of a TagDeclaration. Scopes,
 * side tables, layout queries and diagnostics all go through the shared Analysis, while the
 * defining set marks tags whose members are still being resolved; invalid input is reported and
 * replaced by a fallback such as int or a one-element array, so callers get a type and can carry
 * on.
 */
package telretra.lang.sema;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.lang.ast.AbstractDeclarator;
import telretra.lang.ast.AlignmentSpecifier;
import telretra.lang.ast.ArrayAbstractDeclarator;
import telretra.lang.ast.ArrayDeclarator;
import telretra.lang.ast.AssignmentExpression;
import telretra.lang.ast.AstNode;
import telretra.lang.ast.AtomicTypeSpecifier;
import telretra.lang.ast.Attribute;
import telretra.lang.ast.AttributeSpecifier;
import telretra.lang.ast.BitIntTypeSpecifier;
import telretra.lang.ast.CallExpression;
import telretra.lang.ast.DeclarationSpecifier;
import telretra.lang.ast.DeclarationSpecifiers;
import telretra.lang.ast.Declarator;
import telretra.lang.ast.EnumSpecifier;
import telretra.lang.ast.Expression;
import telretra.lang.ast.FunctionAbstractDeclarator;
import telretra.lang.ast.FunctionDeclarator;
import telretra.lang.ast.FunctionSpecifier;
import telretra.lang.ast.Identifier;
import telretra.lang.ast.IdentifierDeclarator;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.ParameterDeclaration;
import telretra.lang.ast.ParameterTypeList;
import telretra.lang.ast.ParenthesizedAbstractDeclarator;
import telretra.lang.ast.ParenthesizedDeclarator;
import telretra.lang.ast.PointerAbstractDeclarator;
import telretra.lang.ast.PointerDeclarator;
import telretra.lang.ast.PostfixIncrementExpression;
import telretra.lang.ast.PrefixIncrementExpression;
import telretra.lang.ast.PrimitiveTypeKeyword;
import telretra.lang.ast.PrimitiveTypeSpecifier;
import telretra.lang.ast.SimpleMemberDeclaration;
import telretra.lang.ast.SizeofExpression;
import telretra.lang.ast.SpecifierQualifierList;
import telretra.lang.ast.StaticAssertDeclaration;
import telretra.lang.ast.StorageClass;
import telretra.lang.ast.StorageClassSpecifier;
import telretra.lang.ast.StructOrUnion;
import telretra.lang.ast.StructOrUnionSpecifier;
import telretra.lang.ast.TypeName;
import telretra.lang.ast.TypeQualifier;
import telretra.lang.ast.TypeSpecifier;
import telretra.lang.ast.TypedefName;
import telretra.lang.ast.TypeofSpecifier;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.Keyword;
import telretra.lang.source.Span;
import telretra.lang.types.ArrayType;
import telretra.lang.types.BitIntType;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.EnumType;
import telretra.lang.types.FloatingType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.IntegerType;
import telretra.lang.types.PointerType;
import telretra.lang.types.Qualifiers;
import telretra.lang.types.StructType;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.UnionType;
import telretra.lang.types.VoidType;

/// Resolves C type specifiers, qualifiers, and declarators into {@link CType} values, and declares
/// parameters. Type names, enumeration and tag definitions, and member lists of structures and
/// unions are completed here as well.
final class TypeResolver {
  /// The greatest derivation depth a recursive descent of a declarator or type will follow. The
  /// recursive walks over declarators, abstract declarators, and resolved types run on the
  /// call stack, and a source file can nest them without limit.
  static final int MAXIMUM_TYPE_DEPTH = 512;

  /**
   * The shared analysis state: scopes, the declaration, use, expression and type-name tables, the
   * data layout, constant arithmetic and diagnostics. Everything this resolver declares or records
   * goes through it.
   */
  private final Analysis analysis;

  /// The tags whose member lists are being resolved, so that a nested definition of the same tag
  /// is reported as a redefinition.
  private final Set<TagDeclaration> defining = Collections.newSetFromMap(new IdentityHashMap<>());

  /**
   * Holds no scope of its own: every lookup and declaration uses whatever analysis.scope() returns
   * at that moment, so results depend on which scopes the caller has pushed.
   */
  TypeResolver(Analysis analysis) {
    this.analysis = analysis;
  }

  /// The result of resolving declaration specifiers.
  @RecordInfo({"type", "hasTypeSpecifier", "storageClass", "isThreadLocal", "isConstexpr", "isInline", "isNoreturn", "attributes", "span"})
  record Specifiers(
      /// The specified type, without declarator modifiers applied.
      CType type,
      /// Whether a type specifier other than a type qualifier names the type.
      boolean hasTypeSpecifier,
      /// The storage-class specifier, or `null` when none appears.
      @Nullable StorageClass storageClass,
      boolean isThreadLocal,
      boolean isConstexpr,
      boolean isInline,
      boolean isNoreturn,
      /// The standard attributes carried by the specifiers and their attribute specifiers.
      Set<StandardAttribute> attributes,
      Span span) {
    // Only the first storage-class specifier is kept by resolve, so a list such as `typedef
    // static` counts as a typedef here.
    boolean isTypedef() {
      return storageClass == StorageClass.TYPEDEF;
    }
  }

  /// A declarator with its type applied: its name and its type, and for a declared function
  /// whose type is constructed here, the parameter symbols.
  @RecordInfo({"name", "type", "parameters", "attributes"})
  record Declared(@Nullable Identifier name, CType type, List<VariableSymbol> parameters, Set<StandardAttribute> attributes) {
    // Looks at the outermost derivation only, so a pointer to a function is not a function here.
    boolean isFunction() {
      return type instanceof FunctionType;
    }
  }

  // Specifiers

  Specifiers resolve(DeclarationSpecifiers specifiers, List<AttributeSpecifier> leading) {
    // Both public overloads feed the same worker, passing the list's own trailing attribute
    // specifiers and span; the caller supplies the attribute specifiers that lead the declaration.
    return resolve(specifiers.specifiers(), leading, specifiers.attributes(), specifiers.span());
  }

  /**
   * The same as the overload above, for a specifier-qualifier list such as the one naming an
   * enum's underlying type.
   */
  Specifiers resolve(SpecifierQualifierList list, List<AttributeSpecifier> leading) {
    return resolve(list.specifiers(), leading, list.attributes(), list.span());
  }

  /**
   * A single pass sorts the specifiers by kind in whatever order the source gives them. Only after
   * the pass is the base type chosen, restrict checked and the attributes merged, so `int const`
   * and `const int` give the same result.
   */
  private Specifiers resolve(List<? extends DeclarationSpecifier> specifiers, List<AttributeSpecifier> leading, List<AttributeSpecifier> trailing, Span span) {
    var primitives = new ArrayList<PrimitiveTypeKeyword>();
    var others = new ArrayList<TypeSpecifier>();
    Qualifiers qualifiers = Qualifiers.NONE;
    // Stays null until the first storage-class specifier other than thread_local and constexpr.
    // Those two are kept as separate flags because they can combine with another storage class.
    StorageClass storageClass = null;
    boolean threadLocal = false;
    boolean constexpr = false;
    boolean inline = false;
    boolean noreturn = false;
    for (var specifier : specifiers) {
      switch (specifier) {
        case StorageClassSpecifier storage -> {
          switch (storage.storageClass()) {
            case THREAD_LOCAL -> threadLocal = true;
            case CONSTEXPR -> constexpr = true;
            // A second storage class is dropped here without a diagnostic: for `static extern`,
            // storageClass stays STATIC.
            default -> storageClass = storageClass == null ? storage.storageClass() : storageClass;
          }
        }
        case FunctionSpecifier function -> {
          switch (function.keyword()) {
            case INLINE -> inline = true;
            case NORETURN -> noreturn = true;
            // Any other function-specifier keyword sets no flag.
            default -> {}
          }
        }
        // Qualifiers accumulate by union, so a repeated `const const` has the same effect as a
        // single one.
        case TypeQualifier qualifier -> qualifiers = qualifiers.union(qualifiersOf(qualifier));
        case AlignmentSpecifier alignment -> {
          // alignas is reported as unsupported, but its operand is still analyzed so errors inside
          // it are diagnosed. The alignment has no effect on the resulting type.
          analysis.unsupported(alignment.span(), Keyword.ALIGNAS);
          if (alignment.expression() != null) analysis.expressions.integerConstant(alignment.expression());
          if (alignment.typeName() != null) resolve(alignment.typeName());
        }
        case PrimitiveTypeSpecifier primitive -> primitives.add(primitive.keyword());
        // Struct, union, enum, typedef-name, typeof, atomic and _BitInt specifiers are kept in
        // source order; baseType takes its type from the first of them.
        case TypeSpecifier other -> others.add(other);
      }
    }
    // Computed before baseType supplies its default. A list of only qualifiers, such as `const`,
    // therefore resolves to const int yet reports hasTypeSpecifier as false.
    var hasTypeSpecifier = !primitives.isEmpty() || !others.isEmpty();
    var type = baseType(primitives, others, span);
    // restrict is checked against the base type alone. For `restrict int` it is reported and
    // removed here, while `int *restrict` is handled by the pointer declarator layer instead.
    qualifiers = checkRestrict(type, qualifiers, span);
    // attributes() returns a new set on each call, so adding the trailing attributes into it
    // changes no shared set.
    var attributes = attributes(leading);
    attributes.addAll(attributes(trailing));
    // Qualifiers are applied last, after the restrict check, so the type keeps const, volatile and
    // _Atomic from the list but keeps restrict only on a pointer to an object.
    return new Specifiers(type.qualified(qualifiers), hasTypeSpecifier, storageClass, threadLocal, constexpr, inline, noreturn, attributes, span);
  }

  private CType baseType(List<PrimitiveTypeKeyword> primitives, List<TypeSpecifier> others, Span span) {
    // With keywords alone, primitiveType decides; with no type specifier at all, the type is int.
    if (others.isEmpty()) return primitives.isEmpty() ? IntegerType.INT : primitiveType(primitives, span);
    // Only the first type specifier gives the type; the others are still resolved for their
    // declarations and diagnostics.
    boolean unsigned = primitives.contains(PrimitiveTypeKeyword.UNSIGNED);
    // Once another specifier is present, only the unsigned keyword still matters, and only for
    // _BitInt: `unsigned _BitInt(8)` yields an unsigned 8-bit type, while `long struct S` yields
    // struct S with no diagnostic here.
    CType first = typeOfSpecifier(others.getFirst(), unsigned);
    // Later specifiers are resolved only for their effects; a second struct definition, for
    // example, still declares its tag and members.
    for (var extra : others.subList(1, others.size())) typeOfSpecifier(extra, unsigned);
    return first;
  }

  /**
   * Dispatches on the specifier kind. Struct, union and enum specifiers are resolved as
   * definitions or references, never as standalone declarations, since standalone is passed as
   * false.
   */
  private CType typeOfSpecifier(TypeSpecifier other, boolean unsigned) {
    return switch (other) {
      case StructOrUnionSpecifier structOrUnion -> resolveStructOrUnion(structOrUnion, false);
      case EnumSpecifier enumSpecifier -> resolveEnum(enumSpecifier, false);
      case TypedefName name -> typedefType(name);
      case TypeofSpecifier typeof -> typeofType(typeof);
      case AtomicTypeSpecifier atomic -> {
        // _Atomic(T) is reported as unsupported and resolves to T itself, without the atomic
        // qualifier.
        analysis.unsupported(atomic.span(), Phrase.ATOMIC_TYPE);
        yield resolve(atomic.typeName());
      }
      // A _BitInt is signed unless unsigned appears among the keywords.
      case BitIntTypeSpecifier bitInt -> bitIntType(bitInt, !unsigned);
      case PrimitiveTypeSpecifier ignored -> IntegerType.INT;
    };
  }

  /**
   * Interprets the arithmetic keywords in any order. The first of void, bool or a decimal keyword
   * returns at once and the rest are ignored. Otherwise float wins over double, double over char,
   * char over short, and the count of long then chooses between int, long and long long.
   */
  private CType primitiveType(List<PrimitiveTypeKeyword> keywords, Span span) {
    int longs = 0;
    boolean signed = false;
    boolean unsigned = false;
    boolean isChar = false;
    boolean isShort = false;
    boolean isFloat = false;
    boolean isDouble = false;
    boolean isComplex = false;
    for (var keyword : keywords) switch (keyword) {
      case VOID -> { return VoidType.VOID; }
      case BOOL -> { return IntegerType.BOOL; }
      case DECIMAL32, DECIMAL64, DECIMAL128 -> {
        // Decimal formats are not supported; the type is treated as `double`.
        analysis.unsupported(span, keyword.keyword());
        return FloatingType.DOUBLE;
      }
      case CHAR -> isChar = true;
      case SHORT -> isShort = true;
      case LONG -> longs++;
      case FLOAT -> isFloat = true;
      case DOUBLE -> isDouble = true;
      case SIGNED -> signed = true;
      case UNSIGNED -> unsigned = true;
      case COMPLEX -> isComplex = true;
      // Any keyword not listed sets no flag, so it only contributes through the int fallback at
      // the end.
      default -> {}
    }
    // _Complex is reported but otherwise ignored, so `double _Complex` resolves to plain double.
    if (isComplex) analysis.unsupported(span, Keyword.COMPLEX);
    if (isFloat) return FloatingType.FLOAT;
    // Any number of longs makes double a long double: `long double` counts one long.
    if (isDouble) return longs > 0 ? FloatingType.LONG_DOUBLE : FloatingType.DOUBLE;
    // Plain char stays distinct from signed char and unsigned char; SIGNED_CHAR is chosen only
    // when signed is written.
    if (isChar) return unsigned ? IntegerType.UNSIGNED_CHAR : signed ? IntegerType.SIGNED_CHAR : IntegerType.CHAR;
    // signed changes nothing for short, so `signed short` and `short` both give SHORT; any long
    // count is ignored once short is present.
    if (isShort) return unsigned ? IntegerType.UNSIGNED_SHORT : IntegerType.SHORT;
    // `unsigned long long` counts two longs. Three or more longs also give long long here, with no
    // diagnostic.
    if (longs >= 2) return unsigned ? IntegerType.UNSIGNED_LONG_LONG : IntegerType.LONG_LONG;
    if (longs == 1) return unsigned ? IntegerType.UNSIGNED_LONG : IntegerType.LONG;
    // Reached by int, signed, unsigned or no counted keyword at all; `unsigned` alone gives
    // unsigned int.
    return unsigned ? IntegerType.UNSIGNED_INT : IntegerType.INT;
  }

  /**
   * Looks the name up through all visible scopes; a typedef symbol yields its recorded type.
   */
  private CType typedefType(TypedefName name) {
    var symbol = analysis.scope().lookup(name.name()).orElse(null);
    if (symbol instanceof TypedefSymbol typedef) return typedef.type();
    // `__telretra_max_align_t` is built in when no declaration of it is visible.
    if (symbol == null && name.name().equals("__telretra_max_align_t")) return analysis.layout.maxAlignType();
    // A name bound to something other than a typedef, such as a variable, is reported. A name with
    // no visible binding falls to int without a diagnostic from this method.
    if (symbol != null) analysis.report(DiagnosticCode.UNKNOWN_TYPE_NAME, name.span(), "name", name.name());
    return IntegerType.INT;
  }

  /**
   * An expression operand is analyzed for its type, a type-name operand is resolved, and with
   * neither the type falls back to int. typeof_unqual then drops the top-level qualifiers of the
   * result.
   */
  private CType typeofType(TypeofSpecifier typeof) {
    var expression = typeof.expression();
    var typeName = typeof.typeName();
    CType type;
    if (expression != null) type = analysis.expressions.analyze(expression).type();
    else if (typeName != null) type = resolve(typeName);
    else type = IntegerType.INT;
    return typeof.unqualified() ? type.unqualified() : type;
  }

  /**
   * Evaluates the width as an integer constant and checks it against the minimum for the
   * signedness and against the supported maximum.
   */
  private CType bitIntType(BitIntTypeSpecifier specifier, boolean signed) {
    var width = analysis.expressions.integerConstant(specifier.width());
    // A signed `_BitInt` needs a sign bit, so its width is at least two; an unsigned one's is
    // at least one.
    int minimum = signed ? 2 : 1;
    // A width that does not evaluate to a constant falls back to 32 bits.
    if (width == null) return new BitIntType(32, signed, Qualifiers.NONE);
    BigInteger bits = width.value();
    if (bits.compareTo(BigInteger.valueOf(minimum)) < 0) {
      // For example, signed `_BitInt(1)` is reported and becomes width 2, and `unsigned
      // _BitInt(0)` becomes width 1.
      analysis.report(DiagnosticCode.INVALID_TYPE_SPECIFIER_COMBINATION, specifier.span(), "specifiers", "_BitInt(" + String.valueOf(bits) + ")");
      return new BitIntType(minimum, signed, Qualifiers.NONE);
    }
    if (bits.compareTo(BigInteger.valueOf(64)) > 0) {
      // Widths beyond 64 bits are unsupported; the type is modelled with its width clamped to
      // 128.
      analysis.unsupported(specifier.span(), Phrase.WIDE_BIT_INT);
      // Widths above 64 up to BitIntType.MAX_WIDTH are reported yet keep their width; only larger
      // ones are cut down to MAX_WIDTH, so intValue is exact.
      int clamped = bits.min(BigInteger.valueOf(BitIntType.MAX_WIDTH)).intValue();
      return new BitIntType(clamped, signed, Qualifiers.NONE);
    }
    // The width now lies between the minimum and 64, so intValue is exact.
    return new BitIntType(bits.intValue(), signed, Qualifiers.NONE);
  }

  /**
   * Maps one qualifier keyword to a set holding just that qualifier; the constructor arguments run
   * const, volatile, restrict, atomic, as the rebuild in checkRestrict also shows.
   */
  static Qualifiers qualifiersOf(TypeQualifier qualifier) {
    return switch (qualifier.keyword()) {
      case CONST -> Qualifiers.CONST;
      case VOLATILE -> new Qualifiers(false, true, false, false);
      case RESTRICT -> new Qualifiers(false, false, true, false);
      case ATOMIC -> new Qualifiers(false, false, false, true);
    };
  }

  /// The union of the type qualifiers in a declarator qualifier list.
  static Qualifiers qualifiersOf(List<TypeQualifier> qualifiers) {
    var result = Qualifiers.NONE;
    for (var qualifier : qualifiers) result = result.union(qualifiersOf(qualifier));
    return result;
  }

  /// `restrict` qualifies only a pointer to an object or to an incomplete type; applied to
  /// anything else it is reported and dropped.
  private Qualifiers checkRestrict(CType qualified, Qualifiers qualifiers, Span span) {
    // Without restrict there is nothing to check, and the qualifiers pass through unchanged.
    if (!qualifiers.isRestrict()) return qualifiers;
    CType type = qualified.unqualified();
    // A pointer to anything but a function keeps restrict. The test uses the unqualified type, so
    // a const pointer passes as well.
    if (type instanceof PointerType pointer && !pointer.pointee().isFunction()) return qualifiers;
    analysis.report(DiagnosticCode.TYPE_MISMATCH, span, "context", "restrict", "expected", Phrase.POINTER_TO_OBJECT_TYPE, "actual", Analysis.spell(qualified.unqualified()));
    // Only restrict is removed: for `const restrict int` the result is plain const.
    return new Qualifiers(qualifiers.isConst(), qualifiers.isVolatile(), false, qualifiers.isAtomic());
  }

  /// Collects the qualifiers of one pointer declarator, reporting and dropping `restrict` on a
  /// function pointer.
  private Qualifiers pointerQualifiers(List<TypeQualifier> qualifiers, CType pointee, Span span) {
    // restrict on a pointer to an object passes without a check. Only a function pointee is sent
    // to checkRestrict, wrapped in a temporary unqualified pointer, which that method reports and
    // strips.
    var result = qualifiersOf(qualifiers);
    if (result.isRestrict() && pointee.isFunction()) return checkRestrict(new PointerType(pointee, Qualifiers.NONE), result, span);
    return result;
  }

  // Declarators

  /// Walks the derivations of a declarator that could not be applied to a type, so that array
  /// sizes and parameters are still analyzed.
  private void analyzeSkipped(Declarator declarator) {
    // Follows the declarator from the outside in. Every chain ends at an IdentifierDeclarator,
    // which stops the loop, and pointer and parenthesis layers need no analysis.
    Declarator current = declarator;
    while (true) switch (current) {
      case IdentifierDeclarator id -> { return; }
      case ParenthesizedDeclarator p -> current = p.inner();
      case PointerDeclarator p -> current = p.inner();
      case ArrayDeclarator a -> {
        // The size is analyzed as a value for its diagnostics; the result is not used.
        if (a.size() != null) analysis.expressions.value(a.size());
        current = a.element();
      }
      case FunctionDeclarator f -> {
        // The parameters are analyzed in a prototype scope of their own.
        functionType(IntegerType.INT, f.parameters(), f, f.span());
        current = f.inner();
      }
    }
  }

  /**
   * The same walk for an abstract declarator, whose chain ends in null instead of a name.
   */
  private void analyzeSkipped(AbstractDeclarator declarator) {
    AbstractDeclarator current = declarator;
    while (current != null) switch (current) {
      case ParenthesizedAbstractDeclarator p -> current = p.inner();
      case PointerAbstractDeclarator p -> current = p.inner();
      case ArrayAbstractDeclarator a -> {
        if (a.size() != null) analysis.expressions.value(a.size());
        current = a.element();
      }
      case FunctionAbstractDeclarator f -> {
        functionType(IntegerType.INT, f.parameters(), f, f.span());
        current = f.inner();
      }
    };
  }

  /// Diagnoses a type whose derivation chain is deeper than a recursive walk may follow.
  private void reportTooDeep(Span span) {
    analysis.report(DiagnosticCode.NESTING_TOO_DEEP, span, "limit", MAXIMUM_TYPE_DEPTH);
  }

  /// Whether a recursive walk over the derivation chain of this type would exceed the depth
  /// limit, and so must not take place. Reaching the limit itself is accepted: only a chain
  /// deeper than {@link #MAXIMUM_TYPE_DEPTH} is too deep.
  static boolean isTooDeep(CType type) {
    // Steps down pointee, element and return types at most MAXIMUM_TYPE_DEPTH + 1 times, so the
    // check itself is a bounded loop. A chain of exactly MAXIMUM_TYPE_DEPTH derivations reaches
    // its base type on the last pass and returns false; with one more derivation the loop runs out
    // and returns true.
    CType current = type;
    for (int depth = 0; depth <= MAXIMUM_TYPE_DEPTH; depth++) {
      switch (current) {
        case PointerType pointer -> current = pointer.pointee();
        case ArrayType array -> current = array.element();
        case FunctionType function -> current = function.returnType();
        // Any other type ends the chain, including struct, union and enum, whose members are not
        // followed.
        default -> { return false; }
      }
    }
    return true;
  }

  /// The standard attributes carried by a list of attribute specifiers.
  static Set<StandardAttribute> attributes(List<AttributeSpecifier> specifiers) {
    // Attributes that StandardAttribute.of does not map are skipped, and duplicates collapse in
    // the set. The set is new on each call, so callers may add to it.
    Set<StandardAttribute> result = EnumSet.noneOf(StandardAttribute.class);
    for (var specifier : specifiers) for (Attribute attribute : specifier.attributes())
      StandardAttribute.of(attribute).ifPresent(result::add);
    return result;
  }

  CType resolve(TypeName typeName) {
    var specifiers = resolve(typeName.specifiers(), List.of());
    var type = specifiers.type();
    var declarator = typeName.abstractDeclarator();
    if (declarator != null) type = abstractType(declarator, type);
    // The result is stored under the TypeName node, so later lookups of that node find it without
    // resolving again.
    analysis.tables.typeNames.put(typeName, type);
    return type;
  }

  /// Applies an abstract declarator to a base type, returning the declared type.
  private CType abstractType(AbstractDeclarator declarator, CType base) {
    return abstractType(declarator, base, 0);
  }

  /**
   * The recursive worker; depth counts the declarator layers already applied.
   */
  private CType abstractType(AbstractDeclarator declarator, CType base, int depth) {
    // Both the declarator nesting and the derivation chain of the base type are bounded.
    if (depth >= MAXIMUM_TYPE_DEPTH || isTooDeep(base)) {
      reportTooDeep(declarator.span());
      analyzeSkipped(declarator);
      return IntegerType.INT;
    }
    int deeper = depth + 1;
    return switch (declarator) {
      case ParenthesizedAbstractDeclarator p -> abstractType(p.inner(), base, deeper);
      case PointerAbstractDeclarator p -> {
        // The outer layer wraps the base first, and the inner layer wraps that result. For a
        // pointer layer whose inner layer is an array of 3 over int, the pointer gives int *, and
        // the array then gives an array of 3 int *.
        var pointer = new PointerType(base, pointerQualifiers(p.qualifiers(), base, p.span()));
        // A null inner layer means this node is the innermost one, and its type is the result.
        yield p.inner() == null ? pointer : abstractType(p.inner(), pointer, deeper);
      }
      case ArrayAbstractDeclarator a -> {
        var array = arrayType(base, a.size(), a.unspecifiedVariableLength(), a.span());
        yield a.element() == null ? array : abstractType(a.element(), array, deeper);
      }
      case FunctionAbstractDeclarator f -> {
        // Parameters of an abstract function declarator get a prototype scope of their own,
        // because the short functionType overload passes no scope.
        var function = functionType(base, f.parameters(), f, f.span());
        yield f.inner() == null ? function : abstractType(f.inner(), function, deeper);
      }
    };
  }

  /// Applies a declarator to a base type. When a function declarator directly bears the
  /// declared name, its parameters are declared in the current scope and returned; other
  /// prototypes get a scope of their own.
  Declared declare(Declarator declarator, CType base, @Nullable Scope parameterScope) {
    return declare(declarator, base, parameterScope, 0);
  }

  /**
   * The recursive worker. parameterScope is passed unchanged to every layer, but only a function
   * layer that directly names the entity uses it.
   */
  private Declared declare(Declarator declarator, CType base, @Nullable Scope parameterScope, int depth) {
    // Both the declarator nesting and the derivation chain of the base type are bounded.
    if (depth >= MAXIMUM_TYPE_DEPTH || isTooDeep(base)) {
      reportTooDeep(declarator.span());
      analyzeSkipped(declarator);
      // The name is still found through the whole declarator so that the caller can declare it,
      // with int as its type and no parameters or attributes.
      return new Declared(nameOf(declarator), IntegerType.INT, List.of(), Set.of());
    }
    int deeper = depth + 1;
    return switch (declarator) {
      // The innermost layer: the name, the fully built type, and the attributes written after the
      // identifier.
      case IdentifierDeclarator id -> new Declared(id.name(), base, List.of(), attributes(id.attributes()));
      case ParenthesizedDeclarator p -> declare(p.inner(), base, parameterScope, deeper);
      case PointerDeclarator p -> {
        // Pointer, array and function layers build their type from base, hand it to the inner
        // layer, and then add their own attributes to what the inner layer returned.
        var pointer = new PointerType(base, pointerQualifiers(p.qualifiers(), base, p.span()));
        var inner = declare(p.inner(), pointer, parameterScope, deeper);
        yield withAttributes(inner, p.attributes());
      }
      case ArrayDeclarator a -> {
        var array = arrayType(base, a.size(), a.unspecifiedVariableLength(), a.span());
        var inner = declare(a.element(), array, parameterScope, deeper);
        yield withAttributes(inner, a.attributes());
      }
      case FunctionDeclarator f -> {
        // For `int f(int a)` the inner layer is the name f, so a is declared in parameterScope and
        // returned as f's parameters. For `int (*fp)(int a)` the inner layer is a pointer, so a
        // goes into a prototype scope of its own.
        boolean namesTheEntity = namesEntity(f.inner());
        Scope scope = namesTheEntity ? parameterScope : null;
        var parameters = new ArrayList<VariableSymbol>();
        // Parameters are declared before the inner layers are walked. When scope is null,
        // functionType opens and closes the prototype scope itself.
        var function = functionType(base, f.parameters(), f, f.span(), scope, parameters);
        var inner = declare(f.inner(), function, parameterScope, deeper);
        // When this layer does not name the entity, an inner layer's parameters are passed
        // outward: in `int (*f(int a))(int b)`, b stays in its prototype scope and f gets a as its
        // parameter.
        yield withAttributes(new Declared(inner.name(), inner.type(), namesTheEntity ? parameters : inner.parameters(), inner.attributes()), f.attributes());
      }
    };
  }

  /**
   * Returns the same record when there is nothing to add; otherwise it builds a new record with a
   * fresh set, leaving the inner record's set untouched.
   */
  private static Declared withAttributes(Declared declared, List<AttributeSpecifier> more) {
    if (more.isEmpty()) return declared;
    Set<StandardAttribute> attributes = EnumSet.noneOf(StandardAttribute.class);
    attributes.addAll(declared.attributes());
    attributes.addAll(attributes(more));
    return new Declared(declared.name(), declared.type(), declared.parameters(), attributes);
  }

  /// Whether the declarator is the declared identifier itself, through any parentheses.
  private static boolean namesEntity(Declarator inner) {
    // Only parentheses are looked through, so `*f` or `f[2]` does not count as the bare name.
    return switch (inner) {
      case IdentifierDeclarator id -> true;
      case ParenthesizedDeclarator p -> namesEntity(p.inner());
      default -> false;
    };
  }

  /// The identifier a declarator names.
  static Identifier nameOf(Declarator declarator) {
    // Descends through the inner layers until it reaches the identifier; every declarator chain
    // ends in one, which ends the loop.
    Declarator current = declarator;
    while (true) switch (current) {
      case IdentifierDeclarator id -> { return id.name(); }
      case ParenthesizedDeclarator p -> current = p.inner();
      case PointerDeclarator p -> current = p.inner();
      case ArrayDeclarator a -> current = a.element();
      case FunctionDeclarator f -> current = f.inner();
    }
  }

  /**
   * Builds the array layer for an element type and a size expression. Every branch returns an
   * array type, whether bounded, incomplete or variable-length, with errors reported and replaced
   * along the way.
   */
  private CType arrayType(CType element, @Nullable Expression size, boolean unspecifiedVariableLength, Span span) {
    if (element.isFunction()) {
      analysis.report(DiagnosticCode.TYPE_MISMATCH, span, "expected", Phrase.OBJECT_TYPE, "actual", Analysis.spell(element));
      // An array of functions is reported and continues as an array of function pointers.
      element = PointerType.to(element);
    }
    else if (!element.isComplete()) {
      analysis.report(DiagnosticCode.INCOMPLETE_TYPE, span, "type", Analysis.spell(element));
      // An array of void is reported and continues as an array of int, so `void a[4]` becomes
      // int[4].
      element = element.isVoid() ? IntegerType.INT : element;
      // Any other incomplete element, such as a struct that is only declared, cannot be sized. The
      // size is analyzed for its diagnostics, and int[1] stands in.
      if (!element.isComplete()) {
        if (size != null) analysis.expressions.value(size);
        return ArrayType.of(IntegerType.INT, 1);
      }
    }
    // `[*]` gives a variable-length array whatever the element is, and is reported as unsupported.
    if (unspecifiedVariableLength) {
      analysis.unsupported(span, Phrase.VARIABLE_LENGTH_ARRAY);
      return ArrayType.variableLength(element);
    }
    // No size gives an incomplete array such as int[].
    if (size == null) return ArrayType.incomplete(element);
    var info = analysis.expressions.analyze(size);
    // The converted size must have an integer type, so `a[1.5]` is reported and given length 1.
    var sizeType = analysis.expressions.convertValue(size);
    if (!sizeType.isInteger()) {
      analysis.report(DiagnosticCode.TYPE_MISMATCH, size.span(), "expected", Phrase.INTEGER, "actual", Analysis.spell(info.type()));
      return boundedArray(element, BigInteger.ONE, span);
    }
    // An integer constant fixes the length: `a[4]` gives length 4, while `a[0]` and `a[-1]` are
    // reported and become length 1.
    var value = analysis.expressions.valueConstant(size);
    if (value instanceof IntegerValue length) {
      if (length.value().signum() <= 0) {
        analysis.report(DiagnosticCode.TYPE_MISMATCH, size.span(), "expected", Phrase.POSITIVE_INTEGER_CONSTANT, "actual", length.value().toString());
        return boundedArray(element, BigInteger.ONE, span);
      }
      return boundedArray(element, length.value(), span);
    }
    // A non-constant size that depends on run-time values becomes a variable-length array,
    // reported as unsupported. Any other integer size that fails to evaluate to a constant is
    // reported as not constant and gets length 1.
    if (dependsOnRunTime(size)) {
      analysis.unsupported(size.span(), Phrase.VARIABLE_LENGTH_ARRAY);
      return ArrayType.variableLength(element);
    }
    analysis.report(DiagnosticCode.NOT_A_CONSTANT_EXPRESSION, size.span());
    return boundedArray(element, BigInteger.ONE, span);
  }

  /// Whether a size expression needs evaluation at run time: it names a non-constexpr object, a
  /// function or an unresolved name, calls, assigns or increments, or takes the size of an
  /// operand without a constant size.
  private boolean dependsOnRunTime(Expression size) {
    // An explicit stack keeps the walk at constant call-stack depth however the expression
    // nests.
    var pending = new ArrayDeque<AstNode>();
    // Returns at the first node that settles the answer; the order in which nodes are visited does
    // not change the result.
    pending.push(size);
    while (!pending.isEmpty()) {
      var node = pending.pop();
      switch (node) {
        case IdentifierExpression id -> {
          // Reads the binding recorded for this use; arrayType analyzes the size before calling
          // here.
          var symbol = analysis.tables.uses.get(id);
          // A constexpr variable counts as constant. Any other variable, a function, or a name
          // with no recorded binding forces run-time evaluation, while other bindings, such as
          // enumeration constants, do not.
          if (symbol instanceof VariableSymbol variable && !variable.isConstexpr()) return true;
          if (symbol instanceof FunctionSymbol || symbol == null) return true;
        }
        case CallExpression ignored -> { return true; }
        case AssignmentExpression ignored -> { return true; }
        case PrefixIncrementExpression ignored -> { return true; }
        case PostfixIncrementExpression ignored -> { return true; }
        // sizeof of an operand with a constant size is constant however the operand is written, so
        // its subtree is not walked: `sizeof n`, with n an int variable, stays constant. An
        // operand with no recorded analysis also stops the walk at this node.
        case SizeofExpression sizeof -> {
          var operand = analysis.tables.expressions.get(sizeof.operand());
          if (operand != null && !Conversions.hasConstantSize(operand.type())) return true;
        }
        // Any other node is transparent and its children are queued, so `n + 1` is decided by n.
        default -> pending.addAll(node.children());
      }
    }
    return false;
  }

  ArrayType boundedArray(CType element, BigInteger length, Span span) {
    // An element without a constant size, such as a variable-length array, makes the whole array
    // variable-length.
    if (!Conversions.hasConstantSize(element)) return ArrayType.variableLength(element);
    // The total size is exact, so it cannot overflow: an 8-byte element with length 1000 gives
    // 8000 bytes.
    var bytes = analysis.layout.exactSizeOf(element).multiply(length);
    // Above DataLayout.MAX_OBJECT_SIZE the array is reported and shrunk to a single element.
    if (bytes.compareTo(BigInteger.valueOf(DataLayout.MAX_OBJECT_SIZE)) > 0) {
      reportOversized(ArrayType.incomplete(element).spelling(), length, bytes, span);
      return ArrayType.of(element, 1);
    }
    return ArrayType.of(element, length.longValue());
  }

  /// Diagnoses an object whose total size exceeds the two-to-the-forty-seventh-power limit.
  private void reportOversized(String spelling, BigInteger length, BigInteger bytes, Span span) {
    // Spells the array type by putting the length into the first empty brackets of the incomplete
    // array's spelling, so int[] with length 1000 becomes int[1000].
    var type = spelling.replaceFirst("\\[]", "[" + String.valueOf(length) + "]");
    analysis.report(DiagnosticCode.OBJECT_TOO_LARGE, span, "type", type, "size", bytes.toString(), "limit", DataLayout.MAX_OBJECT_SIZE);
  }

  /**
   * For function layers whose parameters are not returned: they get a prototype scope of their
   * own, and the collected symbols are thrown away.
   */
  private CType functionType(CType returnType, @Nullable ParameterTypeList parameters, AstNode opener, Span span) {
    return functionType(returnType, parameters, opener, span, null, new ArrayList<>());
  }

  /// Builds a function type, declaring the prototype's named parameters and adding their symbols
  /// to {@code declaredParameters}. Without a {@code parameterScope} the parameters get a
  /// function prototype scope of their own; otherwise they go into the current scope.
  private CType functionType(CType returnType, @Nullable ParameterTypeList parameters, AstNode opener, Span span, @Nullable Scope parameterScope, List<VariableSymbol> declaredParameters) {
    // An array return type is reported and decays to a pointer to its element, and a function
    // return type to a pointer to that function, so `int f(void)[3]` continues as returning int *.
    var result = returnType;
    if (result.isArray() || result.isFunction()) {
      analysis.report(DiagnosticCode.TYPE_MISMATCH, span, "expected", Phrase.NON_ARRAY_NON_FUNCTION_RETURN_TYPE, "actual", Analysis.spell(result));
      result = result.isArray() ? PointerType.to(((ArrayType) result).element()) : PointerType.to(result);
    }
    // With no parameter type list, the type has no parameters, is not variadic, and no scope is
    // opened.
    if (parameters == null) return new FunctionType(result, List.of(), false);
    boolean ownScope = parameterScope == null;
    // A prototype scope is opened only when the caller gave none. The finally block pops it on
    // every exit, including the early return for `(void)`.
    if (ownScope) analysis.pushScope(Scope.Kind.FUNCTION_PROTOTYPE, opener);
    var adjusted = new ArrayList<FunctionType.Parameter>();
    try {
      var list = parameters.parameters();
      // A lone unnamed void without attributes means no parameters. Its specifiers are still
      // resolved for their diagnostics, and the variadic flag is kept as written.
      if (list.size() == 1 && isVoidParameter(list.getFirst())) {
        resolve(list.getFirst().specifiers(), list.getFirst().attributes());
        return new FunctionType(result, List.of(), parameters.variadic());
      }
      // Each parameter is resolved, adjusted and, if named, declared in the scope now current, in
      // source order.
      for (var parameter : list) adjusted.add(parameter(parameter, declaredParameters));
    } finally {
      if (ownScope) analysis.popScope();
    }
    return new FunctionType(result, adjusted, parameters.variadic());
  }

  /**
   * Matches only the exact form `void`. Forms such as `const void` or `void x` fall through to
   * parameter(), where a type that is still void after adjustment is reported; `void *` is an
   * ordinary pointer parameter.
   */
  private static boolean isVoidParameter(ParameterDeclaration parameter) {
    return parameter.declarator() == null && parameter.abstractDeclarator() == null
        && parameter.specifiers().specifiers().size() == 1
        && parameter.specifiers().specifiers().getFirst() instanceof PrimitiveTypeSpecifier primitive
        && primitive.keyword() == PrimitiveTypeKeyword.VOID && parameter.specifiers().attributes().isEmpty();
  }

  /**
   * Resolves one parameter declaration into its adjusted type. When the parameter is named, it is
   * declared in the current scope as an automatic variable with no linkage and recorded in
   * declaredParameters and the declaration tables.
   */
  private FunctionType.Parameter parameter(ParameterDeclaration parameter, List<VariableSymbol> declaredParameters) {
    var specifiers = resolve(parameter.specifiers(), parameter.attributes());
    var storage = specifiers.storageClass();
    // register is the only storage class allowed on a parameter. thread_local and constexpr are
    // checked only when no other storage class was reported, so this pair of checks issues at most
    // one diagnostic.
    if (storage != null && storage != StorageClass.REGISTER) analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION, specifiers.span(), "specifiers", storage.keyword().spelling() + " (parameter)");
    else if (specifiers.isThreadLocal() || specifiers.isConstexpr()) analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION, specifiers.span(), "specifiers", (specifiers.isThreadLocal() ? "thread_local" : "constexpr") + " (parameter)");
    reportFunctionSpecifiers(specifiers, "parameter");
    CType type = specifiers.type();
    Identifier name = null;
    Set<StandardAttribute> attributes = EnumSet.noneOf(StandardAttribute.class);
    attributes.addAll(specifiers.attributes());
    Declarator declarator = parameter.declarator();
    var abstractDeclarator = parameter.abstractDeclarator();
    if (declarator != null) {
      // Nested function declarators inside the parameter, as in `int (*cb)(int x)`, get prototype
      // scopes of their own because no scope is passed.
      var declared = declare(declarator, type, null);
      type = declared.type();
      name = declared.name();
      attributes.addAll(declared.attributes());
    } else if (abstractDeclarator != null) type = abstractType(abstractDeclarator, type);
    // Adjustment comes before the void check and before the symbol is made, so both the symbol and
    // the function type see the adjusted type: `int a[10]` becomes int *, and `int g(void)`
    // becomes a pointer to a function.
    CType adjustedType = adjustParameter(type, declarator);
    if (adjustedType.isVoid()) {
      analysis.report(DiagnosticCode.INCOMPLETE_TYPE, parameter.span(), "type", "void");
      adjustedType = IntegerType.INT;
    }
    // An unnamed parameter contributes only its type; nothing is declared or recorded for it.
    if (name == null) return new FunctionType.Parameter(adjustedType, null);
    String parameterName = name.name();
    // A second parameter of the same name in this scope is reported against the first, but is
    // still declared below.
    var previous = analysis.scope().lookupLocal(parameterName).orElse(null);
    if (previous != null)
      analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, name.span(), previous.span(), "name", parameterName);
    var symbol = analysis.newVariable(parameterName, adjustedType, StorageDuration.AUTOMATIC, Linkage.NONE, name.span(), true, false, true, attributes);
    analysis.scope().declare(parameterName, symbol);
    analysis.tables.declarations.put(parameter, symbol);
    // Only a concrete declarator is mapped layer by layer; the ParameterDeclaration node itself
    // was mapped just above.
    if (declarator != null) recordDeclarator(declarator, symbol);
    declaredParameters.add(symbol);
    return new FunctionType.Parameter(adjustedType, parameterName);
  }

  /// `inline` and `_Noreturn` apply only to function declarations, not to other object
  /// declarations, parameters, or members.
  void reportFunctionSpecifiers(Specifiers specifiers, String context) {
    // When both are present, only inline is named in the single diagnostic.
    if (specifiers.isInline() || specifiers.isNoreturn())
      analysis.report(DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION, specifiers.span(), "specifiers", (specifiers.isInline() ? "inline" : "_Noreturn") + " (" + context + ")");
  }

  /// Points every declarator node on the path to the one naming the entity at that entity.
  void recordDeclarator(Declarator declarator, Symbol symbol) {
    // Walks from the outermost layer to the identifier, mapping each declarator node and finally
    // the name node to the symbol, so a lookup from any layer finds the entity.
    Declarator current = declarator;
    while (true) {
      analysis.tables.declarations.put(current, symbol);
      switch (current) {
        case IdentifierDeclarator id -> { analysis.tables.declarations.put(id.name(), symbol); return; }
        case ParenthesizedDeclarator p -> current = p.inner();
        case PointerDeclarator p -> current = p.inner();
        case ArrayDeclarator a -> current = a.element();
        case FunctionDeclarator f -> current = f.inner();
      }
    }
  }

  /// Adjusts a declared parameter type: an array becomes a pointer and a function becomes a
  /// pointer to a function.
  private static CType adjustParameter(CType type, @Nullable Declarator declarator) {
    // An array parameter becomes a pointer to its element, and the qualifiers written inside the
    // outermost brackets move onto that pointer: `int a[const 5]` gives int *const.
    if (type instanceof ArrayType array) {
      var qualifiers = Qualifiers.NONE;
      if (declarator != null) {
        var outermost = outermostArray(declarator);
        // Qualifiers are taken only when the top layer of the declarator, through parentheses, is
        // an array. An array type that comes from a typedef, or a parameter with an abstract
        // declarator, gives an unqualified pointer.
        if (outermost instanceof ArrayDeclarator a) qualifiers = qualifiersOf(a.qualifiers());
      }
      return new PointerType(array.element(), qualifiers);
    }
    // A function parameter becomes a pointer to that function; any other type passes unchanged.
    if (type instanceof FunctionType) return PointerType.to(type);
    return type;
  }

  /// The array declarator at the top of a declarator, through any parentheses.
  private static @Nullable Declarator outermostArray(Declarator declarator) {
    return switch (declarator) {
      case ArrayDeclarator a -> a;
      case ParenthesizedDeclarator p -> outermostArray(p.inner());
      default -> null;
    };
  }

  // Tags

  CType resolveStructOrUnion(StructOrUnionSpecifier specifier, boolean standalone) {
    // Resolves a struct or union specifier to a tag, then wraps the tag in the matching type. With
    // standalone set, only the current scope is searched, so `struct S;` declares a new tag even
    // when an outer scope already has one named S.
    var kind = specifier.kind() == StructOrUnion.STRUCT ? TagDeclaration.Kind.STRUCT : TagDeclaration.Kind.UNION;
    var tagName = specifier.tag();
    TagDeclaration tag;
    if (specifier.definition()) {
      tag = tagForDefinition(kind, tagName, specifier.span());
      // The node is mapped to its tag before the members are resolved.
      analysis.tables.tagsByNode.put(specifier, tag);
      defineMembers(tag, specifier);
    } else {
      tag = tagForReference(kind, tagName, specifier.span(), standalone);
      analysis.tables.tagsByNode.put(specifier, tag);
    }
    // Every specifier naming the same tag shares one TagDeclaration, so the types built from it
    // refer to one entity.
    return kind == TagDeclaration.Kind.STRUCT ? StructType.of(tag) : UnionType.of(tag);
  }

  /**
   * Picks the tag that a definition completes. An unnamed definition always creates a fresh tag,
   * which this method enters in no scope.
   */
  private TagDeclaration tagForDefinition(TagDeclaration.Kind kind, @Nullable Identifier tagName, Span span) {
    if (tagName == null) return analysis.newTag(kind, null, span);
    var existing = analysis.scope().lookupLocalTag(tagName.name()).orElse(null);
    // An earlier declaration in this same scope is reused only if it has the same kind, is not yet
    // complete and is not currently being defined, so `struct S; struct S { int x; };` completes
    // the first tag.
    if (existing != null && existing.kind() == kind && !existing.isComplete() && !defining.contains(existing)) return existing;
    // Otherwise the conflict is reported against the earlier definition or declaration, and a
    // fresh tag takes over the name. This covers a second definition of S, a union named as a
    // struct, and a nested definition of S inside S's own member list.
    if (existing != null)
      analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, tagName.span(), existing.definitionSpan().orElse(existing.declarationSpan()), "name",
          existing.kind().keyword() + " " + tagName.name());
    var tag = analysis.newTag(kind, tagName.name(), tagName.span());
    analysis.scope().declareTag(tagName.name(), tag);
    return tag;
  }

  /**
   * Finds the tag that a reference names, declaring an incomplete one when none is found: `struct
   * S *p;` with no S in sight introduces S in the current scope.
   */
  private TagDeclaration tagForReference(TagDeclaration.Kind kind, @Nullable Identifier tagName, Span span, boolean standalone) {
    if (tagName == null) return analysis.newTag(kind, null, span);
    // Without standalone the lookup also searches enclosing scopes, so a reference inside a
    // function reaches a file-scope tag.
    var existing = standalone ? analysis.scope().lookupLocalTag(tagName.name()).orElse(null) : analysis.scope().lookupTag(tagName.name()).orElse(null);
    if (existing != null) {
      // A tag of the other kind, such as `union S` after `struct S`, is reported, and a new tag of
      // the requested kind replaces the name in the current scope.
      if (existing.kind() == kind) return existing;
      analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, tagName.span(), existing.declarationSpan(), "name", existing.kind().keyword() + " " + tagName.name());
    }
    var tag = analysis.newTag(kind, tagName.name(), tagName.span());
    analysis.scope().declareTag(tagName.name(), tag);
    return tag;
  }

  /**
   * Resolves the member list in order, completes the tag with the members collected, and then
   * checks the size of the resulting layout.
   */
  private void defineMembers(TagDeclaration tag, StructOrUnionSpecifier specifier) {
    var members = new ArrayList<TagDeclaration.Member>();
    Set<String> names = new LinkedHashSet<>();
    var declarations = specifier.members();
    // The tag is marked while its members are resolved and unmarked in finally even if resolution
    // throws, so tagForDefinition refuses reuse only during this window.
    defining.add(tag);
    try {
      for (var i = 0; i < declarations.size(); i++) {
        // Only the last declaration may hold a flexible array member, so this flag is passed down.
        var last = i == declarations.size() - 1;
        switch (declarations.get(i)) {
          // Static assertions in the member list are checked in place and add no member.
          case StaticAssertDeclaration assertion -> analysis.declarations.analyzeStaticAssert(assertion);
          case SimpleMemberDeclaration member -> {
            memberDeclaration(member, members, names, tag, last);
          }
        }
      }
    } finally {
      defining.remove(tag);
    }
    // An empty member list is reported, but the tag is still completed, with no members.
    if (members.isEmpty()) analysis.unsupported(specifier.span(), tag.kind() == TagDeclaration.Kind.STRUCT ? Phrase.EMPTY_STRUCT : Phrase.EMPTY_UNION);
    // The tag is completed before layoutOf is asked, so the layout sees these members.
    tag.complete(members, specifier.span());
    var layout = analysis.layout.layoutOf(tag);
    // An oversized record keeps its members; only a diagnostic is issued.
    if (layout.isOversized())
      analysis.report(DiagnosticCode.OBJECT_TOO_LARGE, specifier.span(), "type", (tag.kind() == TagDeclaration.Kind.STRUCT ? StructType.of(tag) : UnionType.of(tag)).spelling(),
          "size", layout.exactSize().toString(), "limit", DataLayout.MAX_OBJECT_SIZE);
  }

  /**
   * Resolves the shared specifiers once, then declares each member declarator over that base,
   * computing bit-field widths and checking member types.
   */
  private void memberDeclaration(SimpleMemberDeclaration member, List<TagDeclaration.Member> members, Set<String> names, TagDeclaration tag, boolean lastDeclaration) {
    var specifiers = resolve(member.specifiers(), member.attributes());
    reportFunctionSpecifiers(specifiers, "member");
    CType base = specifiers.type();
    // A declaration without declarators can only add an anonymous struct or union member; anything
    // else adds nothing.
    if (member.declarators().isEmpty()) {
      anonymousMember(member, base, members, names);
      return;
    }
    var declarators = member.declarators();
    for (var i = 0; i < declarators.size(); i++) {
      var declarator = declarators.get(i);
      // True only for the last declarator of the last declaration, so `int n; char data[];`
      // qualifies and `char data[], x;` does not.
      var lastMember = lastDeclaration && i == declarators.size() - 1;
      var named = declarator.declarator();
      CType type = base;
      String name = null;
      Span span = declarator.span();
      if (named != null) {
        // Functions inside member declarators get their own prototype scopes, since no scope is
        // passed.
        var declared = declare(named, base, null);
        type = declared.type();
        var identifier = declared.name();
        if (identifier != null) {
          // A named member is diagnosed at its identifier; an unnamed bit-field keeps the span of
          // the whole declarator.
          name = identifier.name();
          span = identifier.span();
        }
      }
      int bitWidth = TagDeclaration.Member.NOT_A_BIT_FIELD;
      var width = declarator.bitFieldWidth();
      // The width is checked against the declared type before checkMemberType can replace that
      // type.
      if (width != null) bitWidth = bitFieldWidth(width, type, name, declarator.span());
      type = checkMemberType(type, span, tag, members.size(), lastMember);
      // A name already in use, directly or through a member promoted from an anonymous struct or
      // union, is reported against its first use, and the duplicate is dropped. Unnamed members
      // such as `int : 3` never collide.
      if (name != null && !names.add(name)) {
        var previous = previousMember(members, name);
        analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, span, previous, "name", name);
      } else members.add(new TagDeclaration.Member(name, type, bitWidth, span));
    }
  }

  /**
   * Finds the span of the first member with this name, also looking inside anonymous members. It
   * returns Span.NONE when no such member is found.
   */
  private static Span previousMember(List<TagDeclaration.Member> members, String name) {
    for (var member : members) {
      if (name.equals(member.name())) return member.span();
      if (member.isAnonymous()) {
        var nested = Conversions.recordTag(member.type());
        if (nested != null && nested.isComplete() && nested.findMember(name).isPresent())
          return nested.findMember(name).get().span();
      }
    }
    return Span.NONE;
  }

  /**
   * Only an unnamed struct or union defined right there, such as `struct { int a; };`, becomes an
   * anonymous member. `int;` or a reference to a named tag adds no member.
   */
  private void anonymousMember(SimpleMemberDeclaration member, CType type, List<TagDeclaration.Member> members, Set<String> names) {
    var nested = Conversions.recordTag(type);
    // The tag must have no name and the specifiers must hold a definition, so an unnamed struct
    // reached through a typedef name does not count.
    var anonymousDefinition = nested != null && nested.name().isEmpty() && member.specifiers().specifiers().stream()
        .anyMatch(s -> s instanceof StructOrUnionSpecifier sou && sou.definition());
    // An incomplete nested tag has no members to promote, so it is skipped.
    if (!anonymousDefinition || nested == null || !nested.isComplete()) return;
    for (var inner : nested.members()) {
      var name = inner.name();
      // Promoted names share the outer name set: in `struct { int a; struct { int a; }; }` the
      // inner a is reported against the outer one.
      if (name != null && !names.add(name))
        analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, inner.span(), previousMember(members, name), "name", name);
    }
    // The anonymous member has no name and no bit-field width; its members are reached through its
    // type.
    members.add(new TagDeclaration.Member(null, type, TagDeclaration.Member.NOT_A_BIT_FIELD, member.span()));
  }

  /**
   * Reports bit-fields as unsupported, then checks the declared type and the width. It returns
   * NOT_A_BIT_FIELD for a type that is not an integer, and 1 as a fallback for a bad or
   * non-constant width.
   */
  private int bitFieldWidth(Expression width, CType type, @Nullable String name, Span span) {
    analysis.unsupported(span, Phrase.BIT_FIELD);
    var value = analysis.expressions.integerConstant(width);
    var unqualified = type.unqualified();
    // Integer, _BitInt and enum types are accepted, qualified or not, so `float f : 3` is reported
    // and is not a bit-field.
    var allowed = unqualified instanceof IntegerType || unqualified instanceof BitIntType || unqualified instanceof EnumType;
    if (!allowed) {
      analysis.report(DiagnosticCode.TYPE_MISMATCH, span, "expected", Phrase.INTEGER_TYPE, "actual", Analysis.spell(type));
      return TagDeclaration.Member.NOT_A_BIT_FIELD;
    }
    if (value == null) return 1;
    // The limit is the type's width in bits, or 32 when the type is incomplete.
    int bits = unqualified.isComplete() ? analysis.layout.bitsOf(unqualified) : 32;
    // With a 32-bit int, `int x : 33` and `int x : -1` are reported and get width 1, while 32
    // itself is accepted.
    if (value.value().signum() < 0 || value.value().compareTo(BigInteger.valueOf(bits)) > 0) {
      analysis.report(DiagnosticCode.TYPE_MISMATCH, width.span(), "expected", Phrase.BIT_FIELD_WIDTH, "actual", value.value().toString(), "limit", bits);
      return 1;
    }
    // A zero width is allowed only without a name: `int : 0` returns 0, while `int x : 0` is
    // reported and gets 1.
    if (value.value().signum() == 0 && name != null) {
      analysis.report(DiagnosticCode.TYPE_MISMATCH, width.span(), "expected", Phrase.POSITIVE_WIDTH_FOR_NAMED_BIT_FIELD, "actual", "0");
      return 1;
    }
    return value.value().intValue();
  }

  /**
   * Returns a usable type after each diagnostic. index is the number of members already collected,
   * so it is zero for the first member.
   */
  private CType checkMemberType(CType type, Span span, TagDeclaration tag, int index, boolean lastDeclaration) {
    if (type.isFunction()) {
      analysis.report(DiagnosticCode.TYPE_MISMATCH, span, "expected", Phrase.OBJECT_TYPE, "actual", Analysis.spell(type));
      // A function member is reported and continues as a pointer to that function.
      return PointerType.to(type);
    }
    if (Conversions.isVariablyModified(type)) {
      analysis.unsupported(span, Phrase.VARIABLY_MODIFIED_MEMBER);
      // Variably modified types are reported and rewritten with fixed lengths.
      return withConstantLengths(type);
    }
    if (type.isComplete()) return type;
    // A flexible array member needs an incomplete array type in the last declarator of a struct
    // that already has a member: `struct { int n; char d[]; }` qualifies, but a union, or a struct
    // with only `char d[];`, does not.
    boolean flexible = type instanceof ArrayType && tag.kind() == TagDeclaration.Kind.STRUCT && index > 0 && lastDeclaration;
    if (flexible) {
      analysis.unsupported(span, Phrase.FLEXIBLE_ARRAY_MEMBER);
      // It is modelled as an array of length 0 over the same element.
      return ArrayType.of(((ArrayType) type).element(), 0);
    }
    analysis.report(DiagnosticCode.INCOMPLETE_TYPE, span, "type", Analysis.spell(type));
    // Any other incomplete member is reported; an array continues with length 1, and anything else
    // continues as int.
    return type instanceof ArrayType array ? ArrayType.of(array.element(), 1) : IntegerType.INT;
  }

  /**
   * Rewrites each array layer along the element chain, using length 1 wherever the length is
   * ArrayType.UNKNOWN_LENGTH and keeping known lengths. Other types, pointers included, are
   * returned as they are.
   */
  private static CType withConstantLengths(CType type) {
    if (type instanceof ArrayType array)
      return ArrayType.of(withConstantLengths(array.element()), array.length() == ArrayType.UNKNOWN_LENGTH ? 1 : array.length());
    return type;
  }

  // Enums

  CType resolveEnum(EnumSpecifier specifier, boolean standalone) {
    // The written underlying type is resolved before the tag is looked up, so a bad one has
    // already been replaced by int when it is compared with an earlier declaration.
    var tagName = specifier.tag();
    CType fixed = null;
    var fixedSpecifier = specifier.underlyingType();
    if (fixedSpecifier != null) fixed = underlyingType(fixedSpecifier.specifiers());
    TagDeclaration tag;
    if (specifier.definition()) {
      tag = enumForDefinition(tagName, fixed, specifier.span());
      analysis.tables.tagsByNode.put(specifier, tag);
      defineEnumerators(tag, specifier, fixed);
    } else {
      tag = enumForReference(tagName, fixed, specifier.span(), standalone);
      analysis.tables.tagsByNode.put(specifier, tag);
    }
    return EnumType.of(tag);
  }

  /**
   * Only an integer type is accepted, after its qualifiers are dropped; anything else, such as
   * `enum : float`, is reported, and int is used.
   */
  private CType underlyingType(SpecifierQualifierList list) {
    var specifiers = resolve(list, List.of());
    var type = specifiers.type().unqualified();
    if (!(type instanceof IntegerType)) {
      analysis.report(DiagnosticCode.INVALID_TYPE_SPECIFIER_COMBINATION, list.span(), "specifiers", "enum : " + Analysis.spell(type));
      return IntegerType.INT;
    }
    return type;
  }

  /**
   * An unnamed definition always creates a fresh tag, which this method enters in no scope.
   */
  private TagDeclaration enumForDefinition(@Nullable Identifier tagName, @Nullable CType fixed, Span span) {
    if (tagName == null) return analysis.newTag(TagDeclaration.Kind.ENUM, null, span);
    var existing = analysis.scope().lookupLocalTag(tagName.name()).orElse(null);
    // An earlier enum in this scope without enumerators is reused when the two agree. With no
    // fixed type here it must still be incomplete; with one, it must be incomplete or have that
    // same underlying type, as in `enum E : short; enum E : short { A };`.
    if (existing != null && existing.kind() == TagDeclaration.Kind.ENUM && !existing.hasEnumerators()
        && (fixed == null ? !existing.isComplete() : !existing.isComplete() || existing.underlyingType().equals(fixed))) return existing;
    // Any other earlier tag of that name, including an enum that already has enumerators, is
    // reported and shadowed by a fresh tag.
    if (existing != null) {
      analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, tagName.span(), existing.definitionSpan().orElse(existing.declarationSpan()), "name", existing.kind().keyword() + " " + tagName.name());
    }
    var tag = analysis.newTag(TagDeclaration.Kind.ENUM, tagName.name(), tagName.span());
    analysis.scope().declareTag(tagName.name(), tag);
    return tag;
  }

  /**
   * Finds or declares the enum that a reference names, applying any fixed type written in the
   * reference.
   */
  private TagDeclaration enumForReference(@Nullable Identifier tagName, @Nullable CType fixed, Span span, boolean standalone) {
    if (tagName == null) {
      var tag = analysis.newTag(TagDeclaration.Kind.ENUM, null, span);
      // An unnamed reference makes a fresh tag and takes any fixed type written with it.
      if (fixed != null) tag.fixUnderlyingType(fixed, span);
      return tag;
    }
    var existing = standalone ? analysis.scope().lookupLocalTag(tagName.name()).orElse(null) : analysis.scope().lookupTag(tagName.name()).orElse(null);
    if (existing != null) {
      if (existing.kind() == TagDeclaration.Kind.ENUM) {
        // A complete enum conflicts when the reference writes a fixed type and the enum has none
        // or a different one; the existing tag is returned either way. An enum that is not yet
        // complete instead takes on the fixed type written here.
        boolean disagree = fixed != null && existing.isComplete() && (!existing.hasFixedUnderlyingType() || !existing.underlyingType().equals(fixed));
        if (disagree)
          analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, tagName.span(), existing.definitionSpan().orElse(existing.declarationSpan()), "name", "enum " + tagName.name());
        else if (fixed != null && !existing.isComplete()) existing.fixUnderlyingType(fixed, span);
        return existing;
      }
      // A tag of another kind is reported, and a new enum tag replaces the name in the current
      // scope.
      analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, tagName.span(), existing.declarationSpan(), "name", existing.kind().keyword() + " " + tagName.name());
    }
    var tag = analysis.newTag(TagDeclaration.Kind.ENUM, tagName.name(), tagName.span());
    analysis.scope().declareTag(tagName.name(), tag);
    if (fixed != null) tag.fixUnderlyingType(fixed, span);
    return tag;
  }

  /**
   * Gives each enumerator its value, declares it as a constant of the enum type in the current
   * scope, tracks the range of values, and at the end completes the tag.
   */
  private void defineEnumerators(TagDeclaration tag, EnumSpecifier specifier, @Nullable CType fixed) {
    var enumType = EnumType.of(tag);
    // Only a tag that is not yet complete takes the fixed type here; the enumerators below have
    // the enum type either way.
    if (fixed != null && !tag.isComplete()) tag.fixUnderlyingType(fixed, specifier.span());
    var enumerators = new ArrayList<TagDeclaration.Enumerator>();
    BigInteger next = BigInteger.ZERO;
    // minimum and maximum start at zero rather than at the first value, so the range always
    // includes zero: for `enum { A = 5, B = 10 }` the range is 0 to 10.
    BigInteger minimum = BigInteger.ZERO;
    BigInteger maximum = BigInteger.ZERO;
    for (var enumerator : specifier.enumerators()) {
      // An enumerator without a value takes the previous value plus one, starting at 0. One whose
      // value is not a constant also takes that implicit value.
      BigInteger value = next;
      var expression = enumerator.value();
      if (expression != null) {
        var constant = analysis.expressions.integerConstant(expression);
        value = constant == null ? next : constant.value();
      }
      // Without a fixed type, values may run from the minimum of long up to the maximum of
      // unsigned long.
      var range = fixed != null ? fixed : IntegerType.UNSIGNED_LONG;
      // With a fixed type, each value must fit it or is reported and wrapped into it; `enum :
      // unsigned char { A = 300 }` reports 300 and stores the wrapped value.
      if (fixed != null && !analysis.constants.fits(value, fixed)) {
        analysis.report(DiagnosticCode.TYPE_MISMATCH, enumerator.span(), "expected", Phrase.VALUE_OF_TYPE, "actual", value.toString(), "type", Analysis.spell(fixed));
        value = analysis.constants.wrap(value, fixed).value();
      } else if (fixed == null && (value.compareTo(analysis.constants.minOf(IntegerType.LONG)) < 0 || value.compareTo(analysis.constants.maxOf(range)) > 0)) {
        analysis.report(DiagnosticCode.TYPE_MISMATCH, enumerator.span(), "expected", Phrase.VALUE_OF_LONG_OR_UNSIGNED_LONG, "actual", value.toString());
        value = analysis.constants.wrap(value, IntegerType.LONG).value();
      }
      minimum = minimum.min(value);
      maximum = maximum.max(value);
      String name = enumerator.name().name();
      Span span = enumerator.name().span();
      // A clash with any ordinary name in the current scope, not only with another enumerator, is
      // reported, but the constant is still declared.
      var previous = analysis.scope().lookupLocal(name).orElse(null);
      if (previous != null)
        analysis.reportWithPrevious(DiagnosticCode.CONFLICTING_DECLARATION, span, previous.span(), "name", name);
      // The value is stored as a long; enumConstantType reads it back in the underlying type.
      var symbol = analysis.newEnumConstant(name, value.longValue(), enumType, span);
      analysis.scope().declare(name, symbol);
      analysis.tables.declarations.put(enumerator, symbol);
      analysis.tables.declarations.put(enumerator.name(), symbol);
      enumerators.add(new TagDeclaration.Enumerator(name, value.longValue(), span));
      // The next implicit value follows the value just stored, which may already have been
      // wrapped.
      next = value.add(BigInteger.ONE);
    }
    // An empty enumerator list is reported, yet the enum is still completed below.
    if (enumerators.isEmpty()) analysis.unsupported(specifier.span(), Phrase.EMPTY_ENUM);
    // With no fixed type the range decides: 0 to 10 gives unsigned int, and -1 to 10 gives int.
    CType underlying = fixed != null ? fixed : implicitUnderlyingType(minimum, maximum);
    // A range may fit no single candidate, such as a minimum of -1 with a maximum beyond long;
    // that is reported, and long is kept as the type.
    if (fixed == null && (!analysis.constants.fits(minimum, underlying) || !analysis.constants.fits(maximum, underlying))) {
      analysis.report(DiagnosticCode.TYPE_MISMATCH, specifier.span(), "expected", Phrase.VALUES_OF_ONE_INTEGER_TYPE, "actual", Phrase.TWO_VALUES, "minimum", minimum.toString(), "maximum", maximum.toString());
    }
    // A forward declaration followed by the definition completes the enum exactly once.
    if (!tag.hasEnumerators() && (!tag.isComplete() || tag.underlyingType().equals(underlying)))
      tag.completeEnum(enumerators, underlying, specifier.span());
  }

  /**
   * Picks the first candidate that holds both ends of the range: unsigned int, then unsigned long,
   * when nothing is negative, and int, then long, otherwise. If neither holds them, the wider
   * candidate is returned, and the caller decides whether to report it.
   */
  private CType implicitUnderlyingType(BigInteger minimum, BigInteger maximum) {
    List<IntegerType> candidates = minimum.signum() >= 0
        ? List.of(IntegerType.UNSIGNED_INT, IntegerType.UNSIGNED_LONG)
        : List.of(IntegerType.INT, IntegerType.LONG);
    for (var candidate : candidates)
      if (analysis.constants.fits(minimum, candidate) && analysis.constants.fits(maximum, candidate))
        return candidate;
    return candidates.getLast();
  }

  // Enumeration constants

  CType enumConstantType(EnumConstantSymbol constant) {
    // Gives the type that an enumeration constant has when used in an expression. For a complete
    // enum with a fixed underlying type, it is the enum type itself.
    var tag = constant.type().declaration();
    if (tag.isComplete() && tag.hasFixedUnderlyingType()) return constant.type();
    var value = BigInteger.valueOf(constant.value());
    // For a complete enum without a fixed type, every constant has type int when each stored
    // value, wrapped back into the underlying type, fits int; otherwise every constant has the
    // enum type.
    if (tag.isComplete() && tag.hasEnumerators())
      return tag.enumerators().stream().allMatch(e -> analysis.constants.fits(analysis.constants.wrap(BigInteger.valueOf(e.value()), tag.underlyingType()).value(), IntegerType.INT))
          ? IntegerType.INT : constant.type();
    // Otherwise, as while the definition is still in progress, each constant is judged alone: a
    // value that fits int has type int, and a larger one takes the first implicit candidate that
    // holds it.
    return analysis.constants.fits(value, IntegerType.INT) ? IntegerType.INT : implicitUnderlyingType(value, value);
  }
}
