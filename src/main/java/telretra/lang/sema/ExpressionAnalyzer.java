/*
 * Gives each C expression node a type, a value category, an optional folded constant and an
 * optional storage location. Results are stored in analysis.tables.expressions, and analyze
 * returns the stored info for any node it has seen, so a node's handler runs at most once. Control
 * enters at analyze, which first pre-analyzes the left spine and then dispatches through
 * analyzeNode to a handler for each node kind. Handlers fetch operands through analyze, which
 * keeps lvalues and arrays intact, or through value and promoted, which apply value conversions
 * and record the converted type via analysis.recordConverted. Constants fold through
 * analysis.constants. Most errors are reported and then replaced by an int rvalue so that analysis
 * can continue.
 */
package telretra.lang.sema;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AlignofExpression;
import telretra.lang.ast.AssignmentExpression;
import telretra.lang.ast.AssignmentOperator;
import telretra.lang.ast.BinaryExpression;
import telretra.lang.ast.BinaryOperator;
import telretra.lang.ast.CallExpression;
import telretra.lang.ast.CastExpression;
import telretra.lang.ast.CharacterConstant;
import telretra.lang.ast.CommaExpression;
import telretra.lang.ast.CompoundLiteral;
import telretra.lang.ast.ConditionalExpression;
import telretra.lang.ast.Expression;
import telretra.lang.ast.FloatingConstant;
import telretra.lang.ast.GenericAssociation;
import telretra.lang.ast.GenericSelection;
import telretra.lang.ast.IdentifierExpression;
import telretra.lang.ast.IntegerConstant;
import telretra.lang.ast.MemberAccessOperator;
import telretra.lang.ast.MemberExpression;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.PostfixIncrementExpression;
import telretra.lang.ast.PredefinedConstant;
import telretra.lang.ast.PrefixIncrementExpression;
import telretra.lang.ast.SizeofExpression;
import telretra.lang.ast.SizeofTypeExpression;
import telretra.lang.ast.StorageClassSpecifier;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.SubscriptExpression;
import telretra.lang.ast.TypeName;
import telretra.lang.ast.UnaryExpression;
import telretra.lang.ast.UnaryOperator;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.CharacterLiteral;
import telretra.lang.lex.EncodingPrefix;
import telretra.lang.lex.FloatingLiteral;
import telretra.lang.lex.IntegerLiteral;
import telretra.lang.lex.IntegerTypeCandidate;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.Span;
import telretra.lang.types.ArrayType;
import telretra.lang.types.BitIntType;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.FloatingType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.IntegerKind;
import telretra.lang.types.IntegerType;
import telretra.lang.types.NullptrType;
import telretra.lang.types.PointerType;
import telretra.lang.types.Qualifiers;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.VoidType;

/**
 * Analyzes expressions: determines each expression's type and value category, records
 * the conversions applied to operands, and folds constant expressions.
 *
 * <p>Nesting is bounded: past {@link #MAXIMUM_DEPTH} the analyzer reports {@link
 * DiagnosticCode#NESTING_TOO_DEEP} and records the subtree as an {@code int} rvalue.
 */
final class ExpressionAnalyzer {

  /**
   * Caps how many analyze frames can be inside analyzeNode at once. The depth field counts them.
   * Left-spine operands are pre-analyzed outside that count, so only right-hand nesting adds to
   * it.
   */
  static final int MAXIMUM_DEPTH = 512;

  /**
   * Shared state for the whole translation: the expression, use, member and string tables, the
   * constant folder, the diagnostic sink and the current scope.
   */
  private final Analysis analysis;
  /**
   * Taken from analysis once and used for sizes, alignments, integer promotions and the usual
   * arithmetic conversions.
   */
  private final DataLayout layout;
  /**
   * Only analyze changes this, by one around each analyzeNode call. The finally block puts it back
   * even when a handler throws, so the count stays balanced.
   */
  private int depth;

  /**
   * A converted operand. info is the recorded, unconverted result. type is the type after value
   * conversion or promotion. constant is folded at that converted type when one is known. For an
   * array a declared int[3], info.type() is the array type while type is the pointer it decays to.
   */
  record Value(
      Expression expression,
      ExpressionInfo info,
      CType type,
      @Nullable ConstantValue constant) {

    /** Whether this value is a null pointer constant in the sense of the standard. */
    boolean isNullPointerConstant() {
      // Judged on the converted type, so an operand that was an array or a function is judged as
      // the pointer it became.
      return Conversions.isNullPointerConstant(type, constant);
    }
  }

  /**
   * The layout is read once here, so every later query uses the layout analysis held at
   * construction.
   */
  ExpressionAnalyzer(Analysis analysis) {
    this.analysis = analysis;
    layout = analysis.layout;
  }

  /**
   * Analyzes {@code expression} once and records the result; nesting deeper than {@link
   * #MAXIMUM_DEPTH} is reported rather than recursed into.
   */
  ExpressionInfo analyze(Expression expression) {
    // A stored result is returned without reporting anything again. analyzeLeftSpine depends on
    // this to pre-analyze operands that their parent's handler will ask for once more.
    var recorded = analysis.tables.expressions.get(expression);
    if (recorded != null) {
      return recorded;
    }
    // The memo is checked before the limit, so a node recorded earlier is still returned once the
    // limit is reached. The int rvalue recorded here means the diagnostic for this subtree is
    // reported only once.
    if (depth >= MAXIMUM_DEPTH) {
      analysis.report(DiagnosticCode.NESTING_TOO_DEEP, expression.span(), "limit", MAXIMUM_DEPTH);
      return analysis.record(expression, ExpressionInfo.rvalue(IntegerType.INT));
    }
    // A chain of operators nests as its operands recurse, so that however small the source
    // is, the depth above is the length of the chain. Analyze each node's left operand
    // first, innermost out, and only then the node itself: the node's own recursion then
    // finds everything to its left already recorded and stops immediately, holding the
    // same two frames however long the chain runs. Only the right operands of the chain
    // still recurse, one nesting step each, which is the depth the source actually has.
    analyzeLeftSpine(expression);
    // Only this call is counted. The analyze calls made by analyzeLeftSpine run at the caller's
    // depth, which is what keeps a long left-leaning chain from reaching the limit.
    depth++;
    try {
      return analysis.record(expression, analyzeNode(expression));
    } finally {
      depth--;
    }
  }

  /**
   * Analyzes the leftmost operators of {@code expression}, innermost first, so none of
   * them is analyzed while one of its own operands is still unanalyzed.
   */
  private void analyzeLeftSpine(Expression expression) {
    // Used as a stack. The walk pushes from the outermost left operand inward, so popping returns
    // the innermost first. For ((a+b)+c)+d it pushes (a+b)+c, a+b and a, then analyzes a, a+b and
    // (a+b)+c in that order. The walk stops at the first recorded node, because everything beneath
    // it was recorded with it.
    var spine = new ArrayDeque<Expression>();
    for (Expression node = leftOperand(expression);
        node != null && !analysis.tables.expressions.containsKey(node);
        node = leftOperand(node)) {
      spine.push(node);
    }
    while (!spine.isEmpty()) {
      var node = spine.pop();
      // A node may already be recorded by the time it is popped. The check skips the call, and
      // analyze would return the stored info in that case anyway.
      if (!analysis.tables.expressions.containsKey(node)) {
        analyze(node);
      }
    }
  }

  /**
   * For each listed kind, returns the operand its handler fetches first. Unary, prefix increment,
   * cast, conditional, sizeof and the other kinds return null, which ends the spine, so their
   * operands recurse normally.
   */
  private static @Nullable Expression leftOperand(Expression expression) {
    return switch (expression) {
      case BinaryExpression binary -> binary.left();
      case CommaExpression comma -> comma.left();
      case SubscriptExpression subscript -> subscript.array();
      case MemberExpression member -> member.object();
      case CallExpression call -> call.callee();
      case PostfixIncrementExpression postfix -> postfix.operand();
      case AssignmentExpression assignment -> assignment.target();
      case ParenthesizedExpression parenthesized -> parenthesized.expression();
      default -> null;
    };
  }

  /**
   * The pattern switch has no default, so Java requires it to cover every permitted Expression
   * subtype. A new subtype will not compile until it is handled here.
   */
  private ExpressionInfo analyzeNode(Expression expression) {
    return switch (expression) {
      case IntegerConstant constant -> integerConstant(constant);
      case FloatingConstant constant -> floatingConstant(constant);
      case CharacterConstant constant -> characterConstant(constant);
      case PredefinedConstant constant -> predefinedConstant(constant);
      case StringLiteral literal -> stringLiteral(literal);
      case IdentifierExpression identifier -> identifier(identifier);
      // Returns the inner expression's info unchanged, so parentheses keep its category, location
      // and constant.
      case ParenthesizedExpression parenthesized -> analyze(parenthesized.expression());
      case UnaryExpression unary -> unary(unary);
      case PrefixIncrementExpression prefix -> increment(prefix, prefix.operand());
      case PostfixIncrementExpression postfix -> increment(postfix, postfix.operand());
      case BinaryExpression binary -> binary(binary);
      case AssignmentExpression assignment -> assignment(assignment);
      case CastExpression cast -> cast(cast);
      case ConditionalExpression conditional -> conditional(conditional);
      case CommaExpression comma -> comma(comma);
      case CallExpression call -> call(call);
      case SubscriptExpression subscript -> subscript(subscript);
      case MemberExpression member -> member(member);
      case SizeofExpression operand -> sizeofExpression(operand);
      case SizeofTypeExpression type -> sizeofType(type);
      case AlignofExpression align -> alignofType(align);
      case GenericSelection generic -> generic(generic);
      case CompoundLiteral literal -> compoundLiteral(literal);
    };
  }

  /**
   * Analyzes {@code expression} and applies the conversions that apply to an operand in
   * a value context: an lvalue undergoes lvalue-to-rvalue conversion, and an array or a
   * function designator becomes a pointer. The converted type is recorded.
   */
  Value value(Expression expression) {
    // The converted type is recorded on every call, after the memoized analyze. convertTo and
    // promoted then record a further type for the same expression when a context needs one.
    var info = analyze(expression);
    var type = Conversions.valueType(info.type());
    analysis.recordConverted(expression, type);

    var constant = info.constant();
    // Rvalues already carry whatever constant they have. Only lvalues and function designators
    // have a location from which an address or a constexpr value can be read.
    if (info.category() != ValueCategory.RVALUE) {
      var location = info.location();
      if (info.type().isArray() || info.type().isFunction()) {
        // An array or a function designator decays to the address of its first element or
        // of the function, which is a constant when the location resolves to one.
        constant = location == null ? null : location.addressConstant(type);
        // Decay counts as taking the address even without &, as when an array is passed to a
        // function.
        markAddressTaken(location);
        if (info.type().isArray() && location != null) {
          // Converting a register array to a pointer takes its address.
          if (location.symbol() instanceof VariableSymbol variable && isRegister(variable)) {
            report(
                DiagnosticCode.NOT_ASSIGNABLE,
                expression.span(),
                "operator",
                "array to pointer conversion",
                "reason",
                "register");
          }
        }
      } else if (info.type().isComplete() || info.type().isVoid()) {
        // The value of a constexpr object is known at translation time.
        if (constant == null && location != null) {
          // Tried only when the analysis gave no constant. constexprValue returns null unless the
          // location names a constexpr variable and the read type is scalar.
          constant = constexprValue(location, type);
        }
      } else {
        // An lvalue of incomplete non-array type, such as a struct declared but never defined,
        // cannot be read. The Value is still returned so the caller can go on.
        analysis.report(
            DiagnosticCode.INCOMPLETE_TYPE, expression.span(), "type", Analysis.spell(info.type()));
      }
      // A constant found here is written back into the memo, so later analyze calls on the same
      // expression see it without repeating the lookup.
      if (constant != null && info.constant() == null) {
        info = analysis.record(expression, info.withConstant(constant));
      }
    }
    return new Value(expression, info, type, constant);
  }

  /** Convenience for analyzing an expression that is only used for its value. */
  CType convertValue(Expression expression) {
    return value(expression).type();
  }

  /** The constant value of an expression, if it has one. */
  @Nullable ConstantValue valueConstant(Expression expression) {
    return value(expression).constant();
  }

  /**
   * Used where the language requires an integer constant expression. Both failure paths report and
   * return null, so the caller must handle a missing value. A constant of any kind other than
   * IntegerValue counts as not constant.
   */
  @Nullable IntegerValue integerConstant(Expression expression) {
    var value = value(expression);
    // Checks the converted type but names the unconverted type in the diagnostic, so an array
    // operand is reported under its array type.
    if (!value.type().isInteger()) {
      analysis.report(
          DiagnosticCode.TYPE_MISMATCH,
          expression.span(),
          "expected",
          Phrase.INTEGER_CONSTANT_EXPRESSION,
          "actual",
          Analysis.spell(value.info().type()));
      return null;
    }
    return switch (value.constant()) {
      case IntegerValue integer -> integer;
      case null, default -> {
        analysis.report(DiagnosticCode.NOT_A_CONSTANT_EXPRESSION, expression.span());
        yield null;
      }
    };
  }

  /**
   * Converts {@code expression} so that it can be assigned, returned, passed, or used to
   * initialize an object of type {@code target}, reporting a violation under {@code
   * context}. Returns the converted constant, if any.
   */
  @Nullable ConstantValue assign(
      CType target, Expression expression, Object context, Object... extra) {
    // Discards the validity flag. A caller that needs to know whether the conversion was accepted
    // uses assignChecked.
    var checked = assignChecked(target, expression, context, extra);
    return checked.constant();
  }

  /** The result of assigning through {@link #assignChecked}. */
  record Assigned(boolean valid, @Nullable ConstantValue constant) {}

  /** As {@link #assign} but also reporting whether the assignment was valid. */
  Assigned assignChecked(CType target, Expression expression, Object context, Object... extra) {
    var value = value(expression);
    // The check runs before the conversion is recorded, and the conversion is recorded and folded
    // even when the check fails. A constant from an invalid assignment therefore still comes back,
    // and only valid says whether it should be used.
    var valid = checkAssignable(target, value, expression.span(), context, extra);
    return new Assigned(valid, convertTo(expression, value, target));
  }

  /** Records the conversion {@code target} applies to {@code value} and folds it. */
  @Nullable ConstantValue convertTo(Expression expression, Value value, CType target) {
    // Qualifiers are dropped from the target, so converting to const int records and folds at int.
    var converted = target.unqualified();
    analysis.recordConverted(expression, converted);
    var constant = value.constant();
    // A missing constant short-circuits. Otherwise the fold is left to analysis.constants.convert,
    // which produces the value at the unqualified target type.
    return constant == null ? null : analysis.constants.convert(constant, converted);
  }

  /** Reports a type mismatch when the converted {@code value} cannot initialize {@code target}. */
  boolean checkAssignable(
      CType target, Value value, Span span, Object context, Object... extra) {
    // Decided on the converted operand type together with the null-pointer-constant flag. The
    // target passed in keeps its qualifiers.
    var result =
        Conversions.assignable(target, value.type(), value.isNullPointerConstant());
    if (result != Conversions.Assignability.OK) {
      // The diagnostic arguments are alternating key and value pairs. extra is appended after
      // them; the argument check in call passes "index" with the 1-based position.
      var arguments = new ArrayList<Object>();
      Collections.addAll(
          arguments,
          "context", context,
          "expected", Analysis.spell(target.unqualified()),
          "actual", Analysis.spell(value.type()),
          "reason", result.name().toLowerCase(Locale.ROOT));
      Collections.addAll(arguments, extra);
      report(DiagnosticCode.TYPE_MISMATCH, span, arguments.toArray());
      return false;
    }
    return true;
  }

  /** Analyzes an expression required to have scalar type (conditions, logical operands). */
  Value scalar(Expression expression, String context) {
    // Only a bare plain = is flagged. A compound assignment such as a += b is not, and neither is
    // a parenthesized (a = b), because that node is a ParenthesizedExpression.
    if (expression instanceof AssignmentExpression assignment
        && assignment.operator() == AssignmentOperator.ASSIGN) {
      report(DiagnosticCode.ASSIGNMENT_IN_CONDITION, expression.span(), "context", context);
    }
    var value = value(expression);
    // A non-scalar operand is reported but still returned with its constant, so callers such as
    // logical fold as usual.
    if (!value.type().isScalar()) {
      report(
          DiagnosticCode.TYPE_MISMATCH,
          expression.span(),
          "context",
          context,
          "expected",
          Phrase.SCALAR_TYPE,
          "actual",
          Analysis.spell(value.info().type()));
    }
    return value;
  }

  /** Analyzes an expression, applying integer promotions to its value. */
  Value promoted(Expression expression) {
    // Only integer operands are promoted. Floating and pointer operands come back unchanged from
    // value.
    var value = value(expression);
    if (!value.type().isInteger()) {
      return value;
    }
    // layout.promote decides the promoted type, so a char or _Bool operand takes whatever that
    // layout promotes it to.
    var promoted = layout.promote(value.type());
    analysis.recordConverted(expression, promoted);
    var constant =
        value.constant() == null ? null : analysis.constants.convert(value.constant(), promoted);
    // info stays the unpromoted analysis result. Only the converted type and the constant reflect
    // the promotion.
    return new Value(expression, value.info(), promoted, constant);
  }

  // --- Constants and primary expressions ---

  private ExpressionInfo integerConstant(IntegerConstant constant) {
    // The spelling is re-tokenized so that the lexer's literal parser can decode value, suffix and
    // candidate types. Diagnostics from this parse are discarded, so problems in the spelling are
    // not reported from here.
    var token = new Token(TokenKind.INTEGER_CONSTANT, constant.spelling(), constant.span());
    var literal = IntegerLiteral.parse(token, DiagnosticSink.discarding());
    var type = integerConstantType(literal, constant.span());
    return ExpressionInfo.rvalue(type, analysis.constants.wrap(literal.value(), type));
  }

  private CType integerConstantType(IntegerLiteral literal, Span span) {
    var value = literal.value();
    // Candidates are tried in the order the literal lists them, and the first type whose range
    // holds the value wins. With a 32-bit int, 3000000000 fails INT and moves on to the next
    // candidate.
    for (var candidate : literal.candidateTypes()) {
      var type =
          switch (candidate) {
            case INT -> IntegerType.INT;
            case UNSIGNED_INT -> IntegerType.UNSIGNED_INT;
            case LONG -> IntegerType.LONG;
            case UNSIGNED_LONG -> IntegerType.UNSIGNED_LONG;
            case LONG_LONG -> IntegerType.LONG_LONG;
            case UNSIGNED_LONG_LONG -> IntegerType.UNSIGNED_LONG_LONG;
            // A _BitInt-suffixed literal gets a width computed from its own value, so that
            // candidate always holds the value unless the width is clamped.
            case BIT_PRECISE -> bitPreciseType(value, !literal.suffix().isUnsigned(), span);
          };
      if (analysis.constants.fits(value, type)) {
        return type;
      }
    }
    // Reached only when no candidate holds the value.
    return IntegerType.UNSIGNED_LONG_LONG;
  }

  private CType bitPreciseType(BigInteger value, boolean signed, Span span) {
    // Value bits plus one sign bit when signed, with a floor of 2 signed bits or 1 unsigned bit.
    // Examples: 5wb has bitLength 3 and becomes 4 bits signed; 0wb becomes 2 bits; 255uwb becomes
    // 8 bits unsigned.
    var width = Math.max(value.bitLength() + (signed ? 1 : 0), signed ? 2 : 1);
    // Widths above 64 are reported as unsupported, but a type is still built, clamped to
    // BitIntType.MAX_WIDTH, so analysis continues.
    if (width > 64) {
      analysis.unsupported(span, Phrase.WIDE_BIT_INT);
      width = Math.min(width, BitIntType.MAX_WIDTH);
    }
    return new BitIntType(width, signed, Qualifiers.NONE);
  }

  private ExpressionInfo floatingConstant(FloatingConstant constant) {
    var token = new Token(TokenKind.FLOATING_CONSTANT, constant.spelling(), constant.span());
    var literal = FloatingLiteral.parse(token, DiagnosticSink.discarding());
    // The suffix alone picks the type. F takes the value rounded to single precision. No suffix
    // and L both take literal.value(), so a long double constant carries that same value.
    return switch (literal.suffix()) {
      case F ->
          ExpressionInfo.rvalue(
              FloatingType.FLOAT, new FloatingValue(literal.singleValue(), FloatingType.FLOAT));
      case NONE ->
          ExpressionInfo.rvalue(
              FloatingType.DOUBLE, new FloatingValue(literal.value(), FloatingType.DOUBLE));
      case L ->
          ExpressionInfo.rvalue(
              FloatingType.LONG_DOUBLE, new FloatingValue(literal.value(), FloatingType.LONG_DOUBLE));
    };
  }

  private ExpressionInfo characterConstant(CharacterConstant constant) {
    var token = new Token(TokenKind.CHARACTER_CONSTANT, constant.spelling(), constant.span());
    // Unlike the integer and floating cases, this parse reports into analysis.sink, so
    // character-constant problems surface here.
    var literal = CharacterLiteral.parse(token, analysis.sink);
    IntegerType type =
        switch (literal.prefix()) {
          // An unprefixed character constant has type int, not char. u8 gives unsigned char, and
          // the wide and UTF-16/32 kinds take their types from the layout.
          case NONE -> IntegerType.INT;
          case UTF8 -> IntegerType.UNSIGNED_CHAR;
          case UTF16 -> layout.char16Type();
          case UTF32 -> layout.char32Type();
          case WIDE -> layout.wideCharacterType();
        };
    // The decoded value is wrapped into the chosen type's range through analysis.constants.wrap.
    return ExpressionInfo.rvalue(type, analysis.constants.wrap(BigInteger.valueOf(literal.value()), type));
  }

  private ExpressionInfo predefinedConstant(PredefinedConstant constant) {
    return switch (constant.kind()) {
      // true and false are bool constants 1 and 0. nullptr is the only constant of nullptr type.
      case TRUE ->
          ExpressionInfo.rvalue(IntegerType.BOOL, IntegerValue.of(1L, IntegerType.BOOL));
      case FALSE ->
          ExpressionInfo.rvalue(IntegerType.BOOL, IntegerValue.of(0L, IntegerType.BOOL));
      case NULLPTR ->
          ExpressionInfo.rvalue(NullptrType.NULLPTR, new NullPointerValue(NullptrType.NULLPTR));
    };
  }

  private ExpressionInfo stringLiteral(StringLiteral literal) {
    var tokens = new ArrayList<Token>();
    // Each adjacent piece becomes its own token, all sharing the literal's whole span, and decode
    // joins them into one string.
    for (var piece : literal.pieces()) {
      tokens.add(new Token(TokenKind.STRING_LITERAL, piece, literal.span()));
    }
    var decoded = telretra.lang.lex.StringLiteral.decode(tokens, analysis.sink);
    // Interning gives a table index. The node-to-index map and the string location both use it, so
    // decay and & can form addresses into that string.
    var index = analysis.tables.intern(decoded);
    analysis.tables.stringIndices.put(literal, index);
    IntegerType elementType =
        switch (decoded.prefix()) {
          case NONE -> IntegerType.CHAR;
          case UTF8 -> IntegerType.UNSIGNED_CHAR;
          case UTF16 -> layout.char16Type();
          case UTF32 -> layout.char32Type();
          case WIDE -> layout.wideCharacterType();
        };
    // A string literal is an lvalue array whose element type follows the decoded encoding prefix
    // and whose length is the decoded length.
    return ExpressionInfo.lvalue(
        ArrayType.of(elementType, decoded.length()),
        ExpressionInfo.Location.ofString(index));
  }

  private ExpressionInfo identifier(IdentifierExpression identifier) {
    // __func__ is created only when lookup finds nothing. A visible declaration of that name is
    // used instead. After the first creation the body scope holds it, so later lookups succeed
    // directly.
    var symbol = analysis.scope().lookup(identifier.name()).orElse(null);
    if (symbol == null && identifier.name().equals(PREDEFINED_FUNCTION_NAME)) {
      symbol = predefinedFunctionName();
    }
    if (symbol == null) {
      reportUndeclared(identifier);
      // Recovery: an int rvalue keeps analysis going without cascading errors.
      return ExpressionInfo.rvalue(IntegerType.INT);
    }
    // Only resolved names are recorded. call uses the absence of an entry to tell an undeclared
    // callee, already reported, from a declared name of the wrong kind.
    analysis.tables.uses.put(identifier, symbol);
    return switch (symbol) {
      case VariableSymbol variable -> {
        variable.markUsed();
        // A variable is an lvalue with its own location, no constant and no bit-field flag. Its
        // value comes only later, through value.
        yield new ExpressionInfo(variable.type(), ValueCategory.LVALUE, null,
            ExpressionInfo.Location.of(variable), false);
      }
      case FunctionSymbol function -> {
        function.markUsed();
        // A function name is a function designator located at the function. value turns it into a
        // pointer and an address constant.
        yield new ExpressionInfo(function.type(), ValueCategory.FUNCTION_DESIGNATOR, null,
            ExpressionInfo.Location.of(function), false);
      }
      case EnumConstantSymbol constant -> {
        // Enumeration constants are rvalues whose value is already known, wrapped into the type
        // that analysis.types gives the constant.
        var type = analysis.types.enumConstantType(constant);
        yield ExpressionInfo.rvalue(type, analysis.constants.wrap(BigInteger.valueOf(constant.value()), type));
      }
      case TypedefSymbol typedef -> {
        // A typedef name used as a value is reported. For recovery the typedef's type is kept when
        // it is a complete object type, so a struct typedef misused this way still gives a struct
        // rvalue; otherwise int is used.
        report(
            DiagnosticCode.TYPE_MISMATCH,
            identifier.span(),
            "expected",
            Phrase.VALUE,
            "actual",
            Phrase.TYPE_NAME_OF,
            "name",
            typedef.name());
        yield ExpressionInfo.rvalue(
            typedef.type().isObject() && typedef.type().isComplete()
                ? typedef.type().unqualified()
                : IntegerType.INT);
      }
      // A label name gives an int rvalue with no diagnostic from this method.
      case LabelSymbol label -> ExpressionInfo.rvalue(IntegerType.INT);
    };
  }

  static final String PREDEFINED_FUNCTION_NAME = "__func__";

  /**
   * Creates the {@code __func__} object of the enclosing function on its first use and
   * declares it in the function's body scope; {@code null} outside a function.
   */
  private @Nullable Symbol predefinedFunctionName() {
    // Outside a function there is no __func__. The null leads identifier to report an undeclared
    // identifier.
    var function = analysis.function();
    if (function == null) {
      return null;
    }
    // The function name is encoded as UTF-8, and each byte is masked with 0xff because Java bytes
    // are signed. The units array has one extra slot left at zero for the terminator: main gives 4
    // bytes, 5 units and type const char[5].
    var bytes = function.function.name().getBytes(StandardCharsets.UTF_8);
    var units = new int[bytes.length + 1];
    for (var i = 0; i < bytes.length; i += 1) {
      units[i] = bytes[i] & 0xff;
    }
    var stringValue =
        new telretra.lang.lex.StringLiteral(EncodingPrefix.NONE, units);
    // Interned so the string is present in the string table. The index is not needed here.
    analysis.tables.intern(stringValue);

    var type = ArrayType.of(IntegerType.CHAR.qualified(Qualifiers.CONST), units.length);
    var symbol =
        analysis.newVariable(
            PREDEFINED_FUNCTION_NAME,
            type,
            StorageDuration.STATIC,
            Linkage.NONE,
            function.function.span(),
            false,
            false,
            true,
            Set.of());
    // The initializer is a single write at offset 0 covering the whole array with the interned
    // string, so reads of __func__ elements resolve like those of any static string object.
    var size = layout.sizeOf(type);
    analysis.tables.initializationsBySymbol.put(
        symbol,
        new Initialization(
            type,
            size,
            true,
            List.of(
                new InitialWrite(
                    0L,
                    type,
                    size,
                    0,
                    0,
                    new InitialValue.StringValue(stringValue, units.length)))));
    // Declared in the body scope so later uses in the function find the same object.
    function.bodyScope.declare(PREDEFINED_FUNCTION_NAME, symbol);
    return symbol;
  }

  private void reportUndeclared(IdentifierExpression identifier) {
    var name = identifier.name();
    // The header that declares a known library name, if any, goes with the diagnostic.
    var header = KnownLibraryNames.headerOf(name);
    // header is passed as "none" when the name is not a known library name.
    var arguments =
        new ArrayList<Object>(List.of("name", name, "header", header == null ? "none" : header));
    // The closest visible name and its declaration span. Span.NONE is used when there is no
    // suggestion or its declaration cannot be found again.
    var similar = Similarity.closest(name, analysis.scope());
    var similarSpan =
        similar == null ? Span.NONE : analysis.scope().lookup(similar).map(Symbol::span).orElse(Span.NONE);
    analysis.reportWithSimilar(
        DiagnosticCode.UNDECLARED_IDENTIFIER,
        identifier.span(),
        "similar_declared_here",
        similar,
        similarSpan,
        arguments);
  }

  private ExpressionInfo unary(UnaryExpression unary) {
    return switch (unary.operator()) {
      case ADDRESS_OF -> addressOf(unary);
      case DEREFERENCE -> dereference(unary);
      case PLUS, MINUS -> arithmeticUnary(unary);
      case BITWISE_NOT -> bitwiseNot(unary);
      case LOGICAL_NOT -> logicalNot(unary);
    };
  }

  private ExpressionInfo addressOf(UnaryExpression unary) {
    var operand = unary.operand();
    // Uses analyze rather than value, so there is no decay: &arr gives a pointer to the array type
    // and &f a pointer to the function type. The operand's own type is recorded as its converted
    // type.
    var info = analyze(operand);
    analysis.recordConverted(operand, info.type());
    var pointer = PointerType.to(info.type());
    // Both error paths still return a pointer to the operand's type, so later checks see the
    // pointer that was asked for.
    if (info.category() == ValueCategory.RVALUE) {
      report(
          DiagnosticCode.NOT_ASSIGNABLE,
          operand.span(),
          "operator",
          "&",
          "reason",
          "not_an_lvalue");
      return ExpressionInfo.rvalue(pointer);
    }
    if (info.isBitField()) {
      report(
          DiagnosticCode.NOT_ASSIGNABLE, operand.span(), "operator", "&", "reason", "bit_field");
      return ExpressionInfo.rvalue(pointer);
    }
    var location = info.location();
    if (location != null && location.symbol() instanceof VariableSymbol variable) {
      // Marked as address-taken before the register check, so a register variable is marked even
      // when that check reports.
      variable.markAddressTaken();
      if (isRegister(variable)) {
        report(
            DiagnosticCode.NOT_ASSIGNABLE,
            operand.span(),
            "operator",
            "&",
            "reason",
            "register");
      }
    }
    // The address constant comes from the location. An unresolved operand, such as *p for a
    // non-constant p, gives no constant.
    var constant = location == null ? null : location.addressConstant(pointer);
    return ExpressionInfo.rvalue(pointer, constant);
  }

  /** Whether the variable was declared {@code register}. */
  private boolean isRegister(VariableSymbol variable) {
    return analysis.declarations.isRegister(variable);
  }

  private ExpressionInfo dereference(UnaryExpression unary) {
    // Goes through value, so an array operand decays first and *arr designates the first element.
    var operand = value(unary.operand());
    var type = operand.type();
    if (type instanceof PointerType pointer) {
      var pointee = pointer.pointee();
      // A function pointee gives a function designator and a void pointee gives a void rvalue.
      // Only object pointees give an lvalue.
      if (pointee.isFunction()) {
        return new ExpressionInfo(
            pointee,
            ValueCategory.FUNCTION_DESIGNATOR,
            null,
            locationOf(operand.constant()),
            false);
      }
      if (pointee.isVoid()) {
        return ExpressionInfo.rvalue(pointee);
      }
      // The location comes from the pointer's own constant. A NullPointerValue gives a null-based
      // location, which nullBasedOffset later turns into an offset.
      return ExpressionInfo.lvalue(pointee, locationOf(operand.constant()));
    }
    report(
        DiagnosticCode.TYPE_MISMATCH,
        unary.operand().span(),
        "operator",
        "*",
        "expected",
        Phrase.POINTER,
        "actual",
        Analysis.spell(operand.info().type()));
    // Dereferencing a non-pointer is reported and recovers as an int rvalue.
    return ExpressionInfo.rvalue(IntegerType.INT);
  }

  /**
   * Only an address constant or a null pointer constant gives a location. Any other constant, or
   * none, gives null.
   */
  private static ExpressionInfo.@Nullable Location locationOf(@Nullable ConstantValue pointer) {
    return switch (pointer) {
      case AddressValue address -> ExpressionInfo.Location.of(address);
      case NullPointerValue nullPointer -> ExpressionInfo.Location.nullBased();
      case null, default -> null;
    };
  }

  private ExpressionInfo arithmeticUnary(UnaryExpression unary) {
    // The operand is promoted before the type check, so -c on a char yields the promoted type.
    // Folding is done at that promoted type.
    var operand = promoted(unary.operand());
    var operator = unary.operator().punctuator().spelling();
    if (!operand.type().isArithmetic()) {
      return operandMismatch(unary.operand(), operator, Phrase.ARITHMETIC_TYPE, operand);
    }
    var constant =
        operand.constant() == null
            ? null
            : analysis.constants.unary(unary.operator(), operand.constant(), operand.type(), unary.span());
    return ExpressionInfo.rvalue(operand.type(), constant);
  }

  private ExpressionInfo bitwiseNot(UnaryExpression unary) {
    var operand = promoted(unary.operand());
    if (!operand.type().isInteger()) {
      return operandMismatch(unary.operand(), "~", Phrase.INTEGER_TYPE, operand);
    }
    var constant =
        operand.constant() == null
            ? null
            : analysis.constants.unary(UnaryOperator.BITWISE_NOT, operand.constant(), operand.type(), unary.span());
    return ExpressionInfo.rvalue(operand.type(), constant);
  }

  private ExpressionInfo logicalNot(UnaryExpression unary) {
    // scalar applies the assignment-in-condition check here too, so !(a = b) is not flagged,
    // because of its parentheses. The result is always int, and folding is done at int.
    var operand = scalar(unary.operand(), "!");
    var constant =
        operand.constant() == null
            ? null
            : analysis.constants.unary(UnaryOperator.LOGICAL_NOT, operand.constant(), IntegerType.INT, unary.span());
    return ExpressionInfo.rvalue(IntegerType.INT, constant);
  }

  private ExpressionInfo operandMismatch(
      Expression operand, String operator, Phrase expected, Value value) {
    report(
        DiagnosticCode.TYPE_MISMATCH,
        operand.span(),
        "operator",
        operator,
        "expected",
        expected,
        "actual",
        Analysis.spell(value.info().type()));
    return ExpressionInfo.rvalue(IntegerType.INT);
  }

  private ExpressionInfo increment(Expression whole, Expression operand) {
    // Uses analyze because the operand must stay a modifiable lvalue. No promotion and no constant
    // folding happen, and prefix and postfix both yield the operand's unqualified type.
    var info = analyze(operand);
    analysis.recordConverted(operand, info.type());
    // The cast in the else branch holds because analyzeNode passes only prefix or postfix
    // increment nodes here.
    var operator =
        whole instanceof PrefixIncrementExpression p
            ? p.operator().punctuator().spelling()
            : ((PostfixIncrementExpression) whole).operator().punctuator().spelling();
    var type = info.type();
    // The type is checked before modifiability, so a struct operand gets a single type mismatch
    // and no not-assignable report.
    if (!(type.isArithmetic() || type.isPointer())) {
      report(
          DiagnosticCode.TYPE_MISMATCH,
          operand.span(),
          "operator",
          operator,
          "expected",
          Phrase.REAL_OR_POINTER_TYPE,
          "actual",
          Analysis.spell(type));
      return ExpressionInfo.rvalue(IntegerType.INT);
    }
    requireModifiable(operand, info, operator);
    if (type instanceof PointerType pointer) {
      requireCompleteObjectPointee(pointer, operand.span(), operator);
    }
    return ExpressionInfo.rvalue(type.unqualified());
  }

  /**
   * Reports the first reason the operand cannot be modified (not an lvalue, function
   * designator, array, incomplete type, const-qualified, const member), with a note at the
   * object's declaration when one is known. Returns whether the object is modifiable.
   */
  boolean requireModifiable(Expression operand, ExpressionInfo info, String operator) {
    // Only the first failing reason is reported, in this order: not an lvalue, array, incomplete,
    // const, const member. A const array is therefore reported as "array".
    if (info.category() != ValueCategory.LVALUE) {
      report(
          DiagnosticCode.NOT_ASSIGNABLE,
          operand.span(),
          "operator",
          operator,
          "reason",
          info.category() == ValueCategory.FUNCTION_DESIGNATOR
              ? "function"
              : "not_an_lvalue");
      return false;
    }
    var type = info.type();
    String reason = null;
    if (type.isArray()) {
      reason = "array";
    } else if (!type.isComplete()) {
      reason = "incomplete_type";
    } else if (type.qualifiers().isConst()) {
      reason = "const";
    } else if (Conversions.hasConstMember(type)) {
      reason = "const_member";
    }
    if (reason == null) {
      return true;
    }
    var diagnostic =
        Diagnostic.of(
            DiagnosticCode.NOT_ASSIGNABLE,
            operand.span(),
            "operator",
            operator,
            "reason",
            reason,
            "type",
            Analysis.spell(type));
    var location = info.location();
    var declared = location == null ? null : location.symbol();
    // The declared-here note is added only when the location names a symbol. Plain pointer
    // dereferences usually have no location, so they get none.
    if (declared != null) {
      diagnostic =
          diagnostic.withNote(
              new DiagnosticNote(
                  "declared_here",
                  declared.span(),
                  Map.of("name", declared.name())));
    }
    analysis.sink.report(diagnostic);
    return false;
  }

  /**
   * Returns false on a void or function pointee and on an incomplete pointee. increment and
   * pointerOffset ignore the result; subscript uses it to stop early.
   */
  private boolean requireCompleteObjectPointee(PointerType pointer, Span span, String operator) {
    var pointee = pointer.pointee();
    if (pointee.isFunction() || pointee.isVoid()) {
      report(
          DiagnosticCode.TYPE_MISMATCH,
          span,
          "operator",
          operator,
          "expected",
          Phrase.POINTER_TO_OBJECT_TYPE,
          "actual",
          Analysis.spell(pointer));
      return false;
    }
    if (!pointee.isComplete()) {
      report(DiagnosticCode.INCOMPLETE_TYPE, span, "type", Analysis.spell(pointee));
      return false;
    }
    return true;
  }

  // --- Binary operators ---

  private ExpressionInfo binary(BinaryExpression binary) {
    // Each case reaches a handler that applies its operand rules. REMAINDER and the bitwise
    // operators require integers, while multiply and divide accept any arithmetic type.
    return switch (binary.operator()) {
      case MULTIPLY, DIVIDE -> arithmetic(binary, false);
      case REMAINDER, BITWISE_AND, BITWISE_XOR, BITWISE_OR -> arithmetic(binary, true);
      case ADD, SUBTRACT -> additive(binary);
      case SHIFT_LEFT, SHIFT_RIGHT -> shift(binary);
      case LESS, GREATER, LESS_EQUAL, GREATER_EQUAL -> relational(binary);
      case EQUAL, NOT_EQUAL -> equality(binary);
      case LOGICAL_AND, LOGICAL_OR -> logical(binary);
    };
  }

  private ExpressionInfo arithmetic(BinaryExpression binary, boolean integerOnly) {
    var left = value(binary.left());
    var right = value(binary.right());
    var operator = binary.operator().punctuator().spelling();
    var expected = integerOnly ? Phrase.INTEGER_TYPE : Phrase.ARITHMETIC_TYPE;
    var leftOk = integerOnly ? left.type().isInteger() : left.type().isArithmetic();
    var rightOk = integerOnly ? right.type().isInteger() : right.type().isArithmetic();

    // The left operand is checked first and only one mismatch is reported. With s * t where both
    // are structs, only s is reported.
    if (!leftOk) {
      return operandMismatch(binary.left(), operator, expected, left);
    }
    if (!rightOk) {
      return operandMismatch(binary.right(), operator, expected, right);
    }
    return usualArithmetic(binary, left, right);
  }

  private ExpressionInfo usualArithmetic(BinaryExpression binary, Value left, Value right) {
    // Both operands are converted to the common type and those conversions recorded. Comparisons
    // fold at the common type but yield int. For example, 1 < 2.0 folds at double and yields int
    // 1.
    var common = layout.usualArithmeticConversions(left.type(), right.type());
    var leftConstant = convertTo(binary.left(), left, common);
    var rightConstant = convertTo(binary.right(), right, common);
    var comparison = isComparison(binary.operator());
    CType resultType = comparison ? IntegerType.INT : common;
    var constant =
        leftConstant == null || rightConstant == null
            ? null
            : analysis.constants.binary(binary.operator(), leftConstant, rightConstant, common, binary.span());
    return ExpressionInfo.rvalue(resultType, constant);
  }

  private static boolean isComparison(BinaryOperator operator) {
    return switch (operator) {
      case LESS, GREATER, LESS_EQUAL, GREATER_EQUAL, EQUAL, NOT_EQUAL -> true;
      default -> false;
    };
  }

  private ExpressionInfo additive(BinaryExpression binary) {
    var left = value(binary.left());
    var right = value(binary.right());
    var operator = binary.operator().punctuator().spelling();
    var subtract = binary.operator() == BinaryOperator.SUBTRACT;

    // The cases are tried in order: arithmetic with arithmetic, pointer with integer, integer plus
    // pointer (addition only), then pointer minus pointer. 1 - p reaches none of them and reports
    // p, because the left operand is arithmetic.
    if (left.type().isArithmetic() && right.type().isArithmetic()) {
      return usualArithmetic(binary, left, right);
    }
    if (left.type() instanceof PointerType pointer && right.type().isInteger()) {
      // The sign turns p - n into an offset of -n elements when folding.
      return pointerOffset(binary, left, right, pointer, subtract ? -1 : 1);
    }
    if (!subtract && left.type().isInteger() && right.type() instanceof PointerType pointer) {
      return pointerOffset(binary, right, left, pointer, 1);
    }
    if (subtract && left.type() instanceof PointerType leftPointer
        && right.type() instanceof PointerType rightPointer) {
      // Pointee compatibility is checked only when the left pointee is a complete object type. The
      // result has the layout's pointer difference type and is never folded, even for two address
      // constants.
      var completePointee = requireCompleteObjectPointee(leftPointer, binary.left().span(), operator);
      if (completePointee
          && !leftPointer
              .pointee()
              .unqualified()
              .isCompatibleWith(rightPointer.pointee().unqualified())) {
        report(
            DiagnosticCode.TYPE_MISMATCH,
            binary.span(),
            "operator",
            operator,
            "expected",
            Analysis.spell(leftPointer),
            "actual",
            Analysis.spell(rightPointer));
      }
      analysis.recordConverted(binary.left(), leftPointer);
      analysis.recordConverted(binary.right(), rightPointer);
      return ExpressionInfo.rvalue(layout.pointerDifferenceType());
    }
    // When the left operand has an acceptable kind, the right one is blamed; otherwise the left
    // one is.
    var offending = left.type().isArithmetic() || left.type().isPointer() ? right : left;
    return operandMismatch(offending.expression(), operator, Phrase.ARITHMETIC_OR_POINTER_TYPE, offending);
  }

  private ExpressionInfo pointerOffset(
      BinaryExpression binary, Value pointerValue, Value offset, PointerType pointer, int sign) {
    requireCompleteObjectPointee(pointer, pointerValue.expression().span(), binary.operator().punctuator().spelling());
    analysis.recordConverted(pointerValue.expression(), pointer);
    // The integer offset keeps its own type. Only the pointer's converted type matters to the
    // result.
    analysis.recordConverted(offset.expression(), offset.type());
    // An address constant plus a small constant index folds to an address constant.
    ConstantValue constant = null;
    // Folds only an address constant offset by an integer constant whose pointee has a constant
    // size. Indices of 62 bits or more are not folded. With 4-byte int, an address plus 3 moves 12
    // bytes, and minus 3 moves -12.
    if (pointerValue.constant() instanceof AddressValue address
        && offset.constant() instanceof IntegerValue index) {
      if (Conversions.hasConstantSize(pointer.pointee())
          && index.value().bitLength() < 62) {
        var elementSize = layout.sizeOf(pointer.pointee());
        constant = address.plus(sign * index.longValue() * elementSize, pointer);
      }
    }
    return ExpressionInfo.rvalue(pointer, constant);
  }

  private ExpressionInfo shift(BinaryExpression binary) {
    // Each operand is promoted on its own, with no usual arithmetic conversion between them. The
    // result and the fold use the left operand's promoted type, so 1 << 2L has the promoted type
    // of 1.
    var left = promoted(binary.left());
    var right = promoted(binary.right());
    var operator = binary.operator().punctuator().spelling();
    if (!left.type().isInteger()) {
      return operandMismatch(binary.left(), operator, Phrase.INTEGER_TYPE, left);
    }
    if (!right.type().isInteger()) {
      return operandMismatch(binary.right(), operator, Phrase.INTEGER_TYPE, right);
    }
    var constant =
        left.constant() == null || right.constant() == null
            ? null
            : analysis.constants.binary(
                binary.operator(), left.constant(), right.constant(), left.type(), binary.span());
    return ExpressionInfo.rvalue(left.type(), constant);
  }

  private ExpressionInfo relational(BinaryExpression binary) {
    var left = value(binary.left());
    var right = value(binary.right());
    var operator = binary.operator().punctuator().spelling();

    // Arithmetic operands take the usual conversions. usualArithmetic sees a comparison operator,
    // so the result is int.
    if (left.type().isArithmetic() && right.type().isArithmetic()) {
      return usualArithmetic(binary, left, right);
    }
    if (left.type() instanceof PointerType leftPointer
        && right.type() instanceof PointerType rightPointer) {
      // Pointer comparisons are reported when either pointee is a function, or when the
      // unqualified pointees are incompatible and neither is void. Either way the result is an
      // unfolded int.
      boolean functions = leftPointer.pointee().isFunction() || rightPointer.pointee().isFunction();
      if (functions
          || (!leftPointer.pointee().unqualified().isCompatibleWith(
                  rightPointer.pointee().unqualified())
              && !leftPointer.pointee().isVoid()
              && !rightPointer.pointee().isVoid())) {
        report(
            DiagnosticCode.TYPE_MISMATCH,
            binary.span(),
            "operator",
            operator,
            "expected",
            Analysis.spell(leftPointer),
            "actual",
            Analysis.spell(rightPointer));
      }
      return ExpressionInfo.rvalue(IntegerType.INT);
    }
    // A pointer compared with an integer, including a literal 0, reaches this branch and the
    // integer operand is reported.
    var offending = left.type().isArithmetic() || left.type().isPointer() ? right : left;
    return operandMismatch(offending.expression(), operator, Phrase.REAL_OR_POINTER_TYPE, offending);
  }

  private ExpressionInfo equality(BinaryExpression binary) {
    var left = value(binary.left());
    var right = value(binary.right());
    var operator = binary.operator().punctuator().spelling();

    if (left.type().isArithmetic() && right.type().isArithmetic()) {
      return usualArithmetic(binary, left, right);
    }
    // Non-arithmetic operands need a common pointer or nullptr type. Unlike relational operators,
    // both sides are then converted to it and may fold, as when comparing two address constants.
    var common = pointerComparisonType(left, right);
    if (common == null) {
      report(
          DiagnosticCode.TYPE_MISMATCH,
          binary.span(),
          "operator",
          operator,
          "expected",
          Analysis.spell(left.type()),
          "actual",
          Analysis.spell(right.type()));
      return ExpressionInfo.rvalue(IntegerType.INT);
    }
    var leftConstant = convertTo(binary.left(), left, common);
    var rightConstant = convertTo(binary.right(), right, common);
    var constant =
        leftConstant == null || rightConstant == null
            ? null
            : analysis.constants.binary(binary.operator(), leftConstant, rightConstant, common, binary.span());
    return ExpressionInfo.rvalue(IntegerType.INT, constant);
  }

  private static @Nullable CType pointerComparisonType(Value left, Value right) {
    var leftType = left.type();
    var rightType = right.type();
    boolean leftNull = left.isNullPointerConstant();
    boolean rightNull = right.isNullPointerConstant();
    // For two pointers, a void pointee on either side picks that side's type unless the other side
    // points to a function. Otherwise the unqualified pointees must be compatible and the left
    // type is used. For int *p == (void *)0 the result is the void pointer type.
    if (leftType instanceof PointerType pa && rightType instanceof PointerType pb) {
      if (pa.pointee().isVoid() && !pb.pointee().isFunction()) {
        return pa;
      }
      if (pb.pointee().isVoid() && !pa.pointee().isFunction()) {
        return pb;
      }
      // Qualification of the pointees is ignored for this check.
      return pa.pointee().unqualified().isCompatibleWith(pb.pointee().unqualified()) ? pa : null;
    }
    // A pointer against a null pointer constant of non-pointer type, such as a literal 0, compares
    // at the pointer type.
    if (leftType instanceof PointerType && rightNull) {
      return leftType;
    }
    if (rightType instanceof PointerType && leftNull) {
      return rightType;
    }
    // nullptr_t compares with nullptr_t or with a null pointer constant at nullptr type.
    if (leftType instanceof NullptrType && (rightType instanceof NullptrType || rightNull)) {
      return leftType;
    }
    if (rightType instanceof NullptrType && leftNull) {
      return rightType;
    }
    return null;
  }

  private ExpressionInfo logical(BinaryExpression binary) {
    var operator = binary.operator().punctuator().spelling();
    // Both operands are analyzed whatever the left constant is, so errors in a right operand that
    // is never evaluated are still reported.
    var left = scalar(binary.left(), operator);
    var right = scalar(binary.right(), operator);
    // A constant left operand that decides the result folds it without the right operand.
    ConstantValue constant = null;
    var leftConstant = left.constant();
    var rightConstant = right.constant();
    // Folding needs a constant left operand. 0 && x gives 0 and 1 || x gives 1 without x, 1 && 2
    // gives 1, and 1 && x stays unknown. x && 0 is never folded, because the left operand decides
    // first.
    if (leftConstant != null) {
      var leftTrue = !leftConstant.isZero();
      if (binary.operator() == BinaryOperator.LOGICAL_AND && !leftTrue) {
        constant = ConstantFolder.comparison(false);
      } else if (binary.operator() == BinaryOperator.LOGICAL_OR && leftTrue) {
        constant = ConstantFolder.comparison(true);
      } else if (rightConstant != null) {
        constant = ConstantFolder.comparison(!rightConstant.isZero());
      }
    }
    return ExpressionInfo.rvalue(IntegerType.INT, constant);
  }

  // --- Assignment and the rest ---

  private ExpressionInfo assignment(AssignmentExpression assignment) {
    // The target is analyzed without value conversion because it must stay an lvalue. Its own type
    // is recorded as its converted type.
    var target = analyze(assignment.target());
    analysis.recordConverted(assignment.target(), target.type());
    var operator = assignment.operator().punctuator().spelling();
    boolean modifiable = requireModifiable(assignment.target(), target, operator);
    var targetType = target.type().unqualified();

    var binaryOperator = assignment.operator().binaryOperator();
    if (binaryOperator.isEmpty()) {
      // Assignability is checked only when the target is modifiable, so an unmodifiable target
      // gets one diagnostic, not two. The check uses the qualified target type; the conversion
      // uses the unqualified one.
      var value = value(assignment.value());
      if (modifiable) {
        checkAssignable(target.type(), value, assignment.value().span(), operator);
      }
      convertTo(assignment.value(), value, targetType);
      // The result is an rvalue of the unqualified target type and is never folded.
      return ExpressionInfo.rvalue(targetType);
    }
    if (modifiable) {
      compoundAssignment(assignment, target, binaryOperator.get(), operator);
    } else {
      // When the target cannot be modified, the right operand is still analyzed so its nodes are
      // recorded and its own errors are reported.
      value(assignment.value());
    }
    return ExpressionInfo.rvalue(targetType);
  }

  private void compoundAssignment(
      AssignmentExpression assignment,
      ExpressionInfo target,
      BinaryOperator operator,
      String spelling) {
    var targetType = target.type().unqualified();
    boolean additive = operator == BinaryOperator.ADD || operator == BinaryOperator.SUBTRACT;
    boolean integerOnly =
        switch (operator) {
          case REMAINDER, BITWISE_AND, BITWISE_XOR, BITWISE_OR, SHIFT_LEFT, SHIFT_RIGHT -> true;
          default -> false;
        };
    // For p += n and p -= n only an integer right operand is accepted. Any other operator on a
    // pointer target, such as p *= 2, falls through to the arithmetic check below and is reported
    // there on the target.
    if (additive && targetType instanceof PointerType pointer) {
      var value = value(assignment.value());
      if (!value.type().isInteger()) {
        operandMismatch(assignment.value(), spelling, Phrase.INTEGER_TYPE, value);
        return;
      }
      requireCompleteObjectPointee(pointer, assignment.target().span(), spelling);
      return;
    }
    var value =
        operator == BinaryOperator.SHIFT_LEFT || operator == BinaryOperator.SHIFT_RIGHT
            ? promoted(assignment.value())
            : value(assignment.value());
    var expected = integerOnly ? Phrase.INTEGER_TYPE : Phrase.ARITHMETIC_TYPE;
    var targetOk = integerOnly ? targetType.isInteger() : targetType.isArithmetic();
    var valueOk = integerOnly ? value.type().isInteger() : value.type().isArithmetic();
    // The target is checked before the value, and at most one mismatch is reported.
    if (!targetOk) {
      report(
          DiagnosticCode.TYPE_MISMATCH,
          assignment.target().span(),
          "operator",
          spelling,
          "expected",
          expected,
          "actual",
          Analysis.spell(target.type()));
      return;
    }
    if (!valueOk) {
      operandMismatch(assignment.value(), spelling, expected, value);
      return;
    }
    if (operator != BinaryOperator.SHIFT_LEFT && operator != BinaryOperator.SHIFT_RIGHT) {
      // The right operand is converted to the common type of target and value. For char c, c +=
      // 1.5 records a conversion to whatever the layout's usual arithmetic conversions give for
      // char and double.
      convertTo(
          assignment.value(), value, layout.usualArithmeticConversions(targetType, value.type()));
    }
  }

  private ExpressionInfo cast(CastExpression cast) {
    // The type name is resolved before the operand is analyzed. A cast to void accepts any
    // operand, records its own converted type and yields no constant.
    var target = analysis.types.resolve(cast.typeName());
    var operand = value(cast.operand());
    var to = target.unqualified();
    if (to.isVoid()) {
      analysis.recordConverted(cast.operand(), operand.type());
      return ExpressionInfo.rvalue(VoidType.VOID);
    }
    // An invalid cast is reported but still yields an rvalue of the target type without a
    // constant, so later uses see the intended type.
    boolean valid = castAllowed(to, operand);
    if (!valid) {
      report(
          DiagnosticCode.TYPE_MISMATCH,
          cast.span(),
          "operator",
          "cast",
          "expected",
          Analysis.spell(to),
          "actual",
          Analysis.spell(operand.type()));
      return ExpressionInfo.rvalue(to);
    }
    var constant = convertTo(cast.operand(), operand, to);
    // A cast to a record type carries no constant.
    if (to.isRecord()) {
      return ExpressionInfo.rvalue(to);
    }
    // A cast of the address of a null-based location to an integer type folds to the
    // position's offset, the folded form of the offsetof idiom.
    if (constant == null && to.isInteger()) {
      constant = nullBasedOffset(cast.operand(), to);
    }
    return ExpressionInfo.rvalue(to, constant);
  }

  /**
   * The converted offset when {@code operand} is the address of a position computed
   * through a null base pointer, as offsetof expands to; {@code null} when it is not.
   */
  private @Nullable ConstantValue nullBasedOffset(Expression operand, CType to) {
    // Parentheses are stripped, so both &p->m and (&p->m) are recognized.
    var unwrapped = operand;
    while (unwrapped instanceof ParenthesizedExpression parenthesized) {
      unwrapped = parenthesized.expression();
    }
    if (unwrapped instanceof UnaryExpression unary
        && unary.operator() == UnaryOperator.ADDRESS_OF) {
      // Reads the stored result of the & operand directly; value has already analyzed the operand.
      // Bit-fields have no address, so they give no offset.
      var target = analysis.tables.expressions.get(unary.operand());
      if (target == null || target.isBitField()) {
        return null;
      }
      var location = target.location();
      // Given (size_t)&((struct S *)0)->b with b at offset 4: if the cast leaves a
      // NullPointerValue, -> builds a null-based location plus 4, so this returns 4 at the target
      // type.
      return location != null && location.isNullBased()
          ? IntegerValue.of(location.offset(), to)
          : null;
    }
    return null;
  }

  /**
   * Both types must be scalar. nullptr_t may be cast to only from nullptr_t or a null pointer
   * constant, and from only to a pointer or bool. Pointer-floating casts are refused in both
   * directions. Every other scalar pair, including integer and pointer, is allowed.
   */
  private static boolean castAllowed(CType to, Value operand) {
    var from = operand.type();
    if (!(to.isScalar() && from.isScalar())) {
      return false;
    }
    if (to instanceof NullptrType) {
      return from instanceof NullptrType || operand.isNullPointerConstant();
    }
    if (from instanceof NullptrType) {
      return to.isPointer() || (to instanceof IntegerType i && i.isBool());
    }
    if (to.isPointer() && from.isFloating() || to.isFloating() && from.isPointer()) {
      return false;
    }
    return true;
  }

  private ExpressionInfo conditional(ConditionalExpression conditional) {
    // Both branches are always analyzed and converted to the result type. When the condition is
    // constant, the chosen branch's constant is taken even if the other branch has none: 1 ? 5 : x
    // folds to 5 at the result type.
    var condition = scalar(conditional.condition(), "?:");
    var then = value(conditional.thenExpression());
    var otherwise = value(conditional.elseExpression());
    var result = conditionalType(then, otherwise);
    if (result == null) {
      report(
          DiagnosticCode.TYPE_MISMATCH,
          conditional.span(),
          "operator",
          "?:",
          "expected",
          Analysis.spell(then.type()),
          "actual",
          Analysis.spell(otherwise.type()));
      // On a branch mismatch the then-branch type is used, with no constant and no recorded
      // conversion for the branches.
      return ExpressionInfo.rvalue(then.type());
    }
    var thenConstant = convertTo(conditional.thenExpression(), then, result);
    var elseConstant = convertTo(conditional.elseExpression(), otherwise, result);
    var chosen = condition.constant();
    var constant =
        chosen == null ? null : (chosen.isZero() ? elseConstant : thenConstant);
    return ExpressionInfo.rvalue(result, constant);
  }

  private @Nullable CType conditionalType(Value then, Value otherwise) {
    var thenType = then.type();
    var elseType = otherwise.type();
    // Two arithmetic branches take the usual arithmetic conversions. Records must be compatible
    // and keep the then type. Two voids give void.
    if (thenType.isArithmetic() && elseType.isArithmetic()) {
      return layout.usualArithmeticConversions(thenType, elseType);
    }
    if (thenType.isRecord() && elseType.isRecord()) {
      return thenType.isCompatibleWith(elseType) ? thenType : null;
    }
    if (thenType.isVoid() && elseType.isVoid()) {
      return VoidType.VOID;
    }
    if (thenType instanceof PointerType pa && elseType instanceof PointerType pb) {
      var qualifiers = pa.pointee().qualifiers().union(pb.pointee().qualifiers());
      // Against a null pointer constant the result points to the other operand's pointee
      // with the union of qualifiers.
      if (then.isNullPointerConstant()) {
        return PointerType.to(pb.pointee().qualified(qualifiers));
      }
      if (otherwise.isNullPointerConstant()) {
        return PointerType.to(pa.pointee().qualified(qualifiers));
      }
      if ((pa.pointee().isVoid() && !pb.pointee().isFunction())
          || (pb.pointee().isVoid() && !pa.pointee().isFunction())) {
        return PointerType.to(new VoidType(qualifiers));
      }
      if (pa.pointee().unqualified().isCompatibleWith(pb.pointee().unqualified())) {
        var pointee =
            Conversions.composite(pa.pointee().unqualified(), pb.pointee().unqualified());
        return PointerType.to(pointee.qualified(qualifiers));
      }
      return null;
    }
    // A pointer against a non-pointer null pointer constant, or against nullptr_t, keeps the
    // pointer's type.
    if ((thenType instanceof PointerType && (otherwise.isNullPointerConstant() || elseType instanceof NullptrType))) {
      return thenType;
    }
    if ((elseType instanceof PointerType && (then.isNullPointerConstant() || thenType instanceof NullptrType))) {
      return elseType;
    }
    if (thenType instanceof NullptrType && elseType instanceof NullptrType) {
      return thenType;
    }
    return null;
  }

  private ExpressionInfo comma(CommaExpression comma) {
    // The left operand is analyzed only for its effects and diagnostics. The result has the right
    // operand's type and no constant, so a comma expression never folds.
    value(comma.left());
    var right = value(comma.right());
    return ExpressionInfo.rvalue(right.type());
  }

  private ExpressionInfo call(CallExpression call) {
    // value decays a function designator to a pointer, so a pointer to a function type is the only
    // form accepted here. It covers both direct calls and calls through function pointers.
    var callee = value(call.callee());
    FunctionType function = null;
    if (callee.type() instanceof PointerType pointer
        && pointer.pointee() instanceof FunctionType f) {
      function = f;
    }
    if (function == null) {
      // A name that resolved to a declared entity of another kind is the wrong kind of
      // thing to call; one that did not resolve at all is the undeclared-identifier
      // diagnostic, reported once.
      if (call.callee() instanceof IdentifierExpression id && analysis.tables.uses.get(id) != null) {
        report(
            DiagnosticCode.TYPE_MISMATCH,
            call.callee().span(),
            "operator",
            "call",
            "expected",
            Phrase.FUNCTION,
            "actual",
            Analysis.spell(callee.info().type()));
      } else if (!(call.callee() instanceof IdentifierExpression)) {
        report(
            DiagnosticCode.TYPE_MISMATCH,
            call.callee().span(),
            "operator",
            "call",
            "expected",
            Phrase.FUNCTION,
            "actual",
            Analysis.spell(callee.info().type()));
      }
      for (var argument : call.arguments()) {
        defaultPromotion(argument, true);
      }
      return ExpressionInfo.rvalue(IntegerType.INT);
    }

    var parameters = function.parameters();
    var arguments = call.arguments();
    // Too few arguments is reported even for a variadic function, and too many only for a
    // non-variadic one. f(int, ...) called with no arguments is reported with variadic true.
    boolean tooFew = arguments.size() < parameters.size();
    boolean tooMany = arguments.size() > parameters.size() && !function.isVariadic();
    if (tooFew || tooMany) {
      report(
          DiagnosticCode.ARGUMENT_COUNT_MISMATCH,
          call.span(),
          "name",
          calleeName(call.callee()),
          "expected",
          parameters.size(),
          "actual",
          arguments.size(),
          "variadic",
          function.isVariadic());
    }
    // Arguments matched to a parameter are converted as assignments, and the diagnostic index is
    // 1-based. Extra arguments get the default promotions instead.
    for (int i = 0; i < arguments.size(); i++) {
      var argument = arguments.get(i);
      if (i < parameters.size()) {
        var parameter = parameters.get(i).type();
        // An argument cannot be converted to a parameter of incomplete type.
        if (!parameter.isComplete()) {
          analysis.report(
              DiagnosticCode.INCOMPLETE_TYPE, argument.span(), "type", Analysis.spell(parameter));
          // A parameter of incomplete type cannot be converted to, so the argument only records
          // its own type.
          analysis.recordConverted(argument, analyze(argument).type());
        } else {
          assign(parameter, argument, Phrase.ARGUMENT, "index", i + 1);
        }
      } else {
        // The unsupported-record report for extra arguments applies only to variadic calls. Extras
        // passed to a non-variadic function were already reported as too many.
        defaultPromotion(argument, function.isVariadic());
      }
    }
    var returnType = function.returnType();
    // A call whose return type is incomplete and not void is reported at the call, but it still
    // yields that type, unqualified.
    if (!returnType.isVoid() && !returnType.isComplete()) {
      analysis.report(DiagnosticCode.INCOMPLETE_TYPE, call.span(), "type", Analysis.spell(returnType));
    }
    return ExpressionInfo.rvalue(returnType.unqualified());
  }

  /**
   * Parentheses around a name are looked through. Any other callee form, such as table[0](), gives
   * an empty name.
   */
  private static String calleeName(Expression callee) {
    return switch (callee) {
      case IdentifierExpression id -> id.name();
      case ParenthesizedExpression p -> calleeName(p.expression());
      default -> "";
    };
  }

  private void defaultPromotion(Expression argument, boolean passedInSlot) {
    var value = value(argument);
    var type = value.type();
    // Passing a record where no parameter type is declared is not supported.
    if (passedInSlot && type.isRecord()) {
      analysis.unsupported(argument.span(), Phrase.AGGREGATE_VARIADIC_ARGUMENT);
    }
    // Integers take the layout's promotion and float becomes double. Every other type, including
    // double, pointers and records, keeps the type value recorded.
    if (type.isInteger()) {
      analysis.recordConverted(argument, layout.promote(type));
    } else if (type.unqualified() instanceof FloatingType f
        && f.kind() == FloatingType.FloatingKind.FLOAT) {
      analysis.recordConverted(argument, FloatingType.DOUBLE);
    }
  }

  private ExpressionInfo subscript(SubscriptExpression subscript) {
    // Both operands go through value, so an array decays first. Either order is accepted: a[2] and
    // 2[a] both make the pointer the base and the integer the index.
    var array = value(subscript.array());
    var index = value(subscript.index());
    Value pointerValue;
    Value indexValue;
    if (array.type() instanceof PointerType && index.type().isInteger()) {
      pointerValue = array;
      indexValue = index;
    } else if (index.type() instanceof PointerType && array.type().isInteger()) {
      pointerValue = index;
      indexValue = array;
    } else {
      // When the array operand is a pointer the index is blamed; otherwise the array operand is
      // blamed, as not a pointer or array.
      var offending = array.type().isPointer() ? index : array;
      var expected =
          array.type().isPointer() ? Phrase.INTEGER_INDEX : Phrase.POINTER_OR_ARRAY;
      return operandMismatchLvalue(offending.expression(), "[]", expected, offending);
    }
    var pointer = (PointerType) pointerValue.type();
    // Recovery returns an int lvalue without a location, so assignments to the result are not
    // reported a second time as not-an-lvalue.
    if (!requireCompleteObjectPointee(pointer, pointerValue.expression().span(), "[]")) {
      return ExpressionInfo.lvalue(IntegerType.INT, null);
    }
    var element = pointer.pointee();
    ExpressionInfo.Location location = null;
    // A location is kept only for a constant index into a constant-size element with a known base.
    // For a file-scope int a[10] with 4-byte int, a[3] is the base plus 12, and address constants
    // and constexpr reads can use that.
    if (indexValue.constant() instanceof IntegerValue i
        && Conversions.hasConstantSize(element) && i.value().bitLength() < 62) {
      var offset = i.longValue() * layout.sizeOf(element);
      var base = arrayLocation(pointerValue);
      location = base == null ? null : base.plus(offset);
    }
    return ExpressionInfo.lvalue(element, location);
  }

  /** The location to offset when a subscript's array operand is a known object. */
  private static ExpressionInfo.@Nullable Location arrayLocation(Value pointerValue) {
    // An address constant from decay or pointer arithmetic is used first. Otherwise an operand
    // that was an array before decay gives the array's own location, even when decay produced no
    // address constant.
    if (pointerValue.constant() instanceof AddressValue address) {
      return ExpressionInfo.Location.of(address);
    }
    if (pointerValue.info().type().isArray()) {
      return pointerValue.info().location();
    }
    return null;
  }

  /**
   * Returns an lvalue, so handlers that expect lvalues from subscript and member access do not
   * report a second error.
   */
  private ExpressionInfo operandMismatchLvalue(
      Expression operand, String operator, Phrase expected, Value value) {
    operandMismatch(operand, operator, expected, value);
    return ExpressionInfo.lvalue(IntegerType.INT, null);
  }

  private ExpressionInfo member(MemberExpression member) {
    // The object is analyzed first under both operators; for -> the value call just below reuses
    // the stored result. The arrow result is always an lvalue, based on the pointer's constant
    // when there is one.
    var object = analyze(member.object());
    var operator = member.operator().punctuator().spelling();
    CType recordType;
    boolean lvalue;
    ExpressionInfo.Location base;
    if (member.operator() == MemberAccessOperator.ARROW) {
      var pointer = value(member.object());
      if (!(pointer.type() instanceof PointerType p) || !p.pointee().isRecord()) {
        return operandMismatchLvalue(
            member.object(), operator, Phrase.POINTER_TO_STRUCT_OR_UNION, pointer);
      }
      recordType = p.pointee();
      lvalue = true;
      base = locationOf(pointer.constant());
    } else {
      // The dot operand keeps its own type, with no decay or lvalue conversion.
      analysis.recordConverted(member.object(), object.type());
      if (!object.type().isRecord()) {
        // A pointer to a record gets a note suggesting the arrow operator.
        var arguments =
            new Object[] {
              "operator", operator, "expected", Phrase.STRUCT_OR_UNION,
              "actual", Analysis.spell(object.type())
            };
        // A pointer to a record used with dot gets a note at the operator suggesting ->, naming
        // the member and the pointer type.
        if (object.type() instanceof PointerType p && p.pointee().isRecord()) {
          var noteArguments = new LinkedHashMap<String, Object>();
          noteArguments.put("member", member.member().name());
          noteArguments.put("type", Analysis.spell(object.type()));
          analysis.reportWithNote(
              DiagnosticCode.TYPE_MISMATCH,
              member.object().span(),
              new DiagnosticNote("use_arrow", operatorSpan(member), noteArguments),
              arguments);
        } else {
          report(DiagnosticCode.TYPE_MISMATCH, member.object().span(), arguments);
        }
        return ExpressionInfo.lvalue(IntegerType.INT, null);
      }
      recordType = object.type();
      // Dot access is an lvalue only when the object is one, so a member of a function's returned
      // struct is an rvalue and gets no location.
      lvalue = object.category() == ValueCategory.LVALUE;
      base = object.location();
    }
    // A record without a complete tag declaration has no members to look up, so the access is
    // reported as incomplete.
    var tag = Conversions.recordTag(recordType);
    if (tag == null || !tag.isComplete()) {
      analysis.report(
          DiagnosticCode.INCOMPLETE_TYPE, member.object().span(), "type", Analysis.spell(recordType));
      return ExpressionInfo.lvalue(IntegerType.INT, null);
    }
    var path = MemberPath.find(layout, tag, member.member().name());
    if (path == null) {
      reportNoSuchMember(member, recordType, tag);
      return ExpressionInfo.lvalue(IntegerType.INT, null);
    }
    analysis.tables.members.put(member, path);
    // The member's type takes on the record's qualifiers, so a member of a const struct is const.
    // Its location is the base moved by the member's offset from MemberPath.
    var type = path.member().type().qualified(recordType.qualifiers());
    var location = base == null ? null : base.plus(path.offset());
    return new ExpressionInfo(
        type,
        lvalue ? ValueCategory.LVALUE : ValueCategory.RVALUE,
        null,
        lvalue ? location : null,
        path.member().isBitField());
  }

  /**
   * The source between an operand and the member name following it, where the operator
   * is; the whole member expression when the two are not in order in one source.
   */
  private static Span operatorSpan(MemberExpression member) {
    var object = member.object().span();
    var name = member.member().span();
    // Given an object span ending at 10 and a name starting at 12 in the same source, the operator
    // span is 10 to 12. Otherwise the whole member expression is used.
    return object.sourceId() == name.sourceId() && object.end() <= name.start()
        ? new Span(object.sourceId(), object.end(), name.start())
        : member.span();
  }

  private void reportNoSuchMember(
      MemberExpression member, CType recordType, TagDeclaration tag) {
    // The member names are gathered from the tag so the closest one can be suggested.
    var names = new ArrayList<String>();
    MemberPath.collectNames(tag, names);
    var similar = Similarity.closest(member.member().name(), names);
    analysis.reportWithSimilar(
        DiagnosticCode.NO_SUCH_MEMBER,
        member.member().span(),
        "similar_member",
        similar,
        similarMemberSpan(tag, similar),
        List.of(
            "name", member.member().name(),
            "type", Analysis.spell(recordType.unqualified())));
  }

  /**
   * The declared extent of the named member, or {@link Span#NONE} when no suggestion was
   * made or the member cannot be located again.
   */
  Span similarMemberSpan(TagDeclaration tag, @Nullable String similar) {
    if (similar == null) {
      return Span.NONE;
    }
    // Looked up by name again because only the suggested name, not its declaration, came back from
    // the similarity search.
    var path = MemberPath.find(layout, tag, similar);
    return path == null ? Span.NONE : path.member().span();
  }

  private ExpressionInfo sizeofExpression(SizeofExpression sizeof) {
    // Uses analyze so an array operand keeps its array type: sizeof arr gives the whole array's
    // size, not a pointer's. The operand is still fully analyzed, so its errors are reported.
    var operand = analyze(sizeof.operand());
    analysis.recordConverted(sizeof.operand(), operand.type());
    // A bit-field operand is reported and yields an unfolded size_t rvalue.
    if (operand.isBitField()) {
      // sizeof is not applied to a bit-field member.
      report(
          DiagnosticCode.TYPE_MISMATCH,
          sizeof.operand().span(),
          "operator",
          "sizeof",
          "expected",
          Phrase.OBJECT,
          "actual",
          Phrase.BIT_FIELD);
      return ExpressionInfo.rvalue(layout.sizeType());
    }
    return sizeOf(operand.type(), sizeof.operand().span());
  }

  private ExpressionInfo sizeofType(SizeofTypeExpression sizeof) {
    return sizeOf(analysis.types.resolve(sizeof.typeName()), sizeof.typeName().span());
  }

  /**
   * Function and void types are mismatches, and incomplete types get their own report. A type
   * without a constant size, such as a variable length array, yields size_t with no constant.
   * Otherwise the layout's size folds, so int[10] with 4-byte int gives 40.
   */
  private ExpressionInfo sizeOf(CType type, Span span) {
    var sizeType = layout.sizeType();
    if (type.isFunction() || type.isVoid()) {
      report(
          DiagnosticCode.TYPE_MISMATCH,
          span,
          "operator",
          "sizeof",
          "expected",
          Phrase.COMPLETE_OBJECT_TYPE,
          "actual",
          Analysis.spell(type));
      return ExpressionInfo.rvalue(sizeType);
    }
    if (!type.isComplete()) {
      analysis.report(DiagnosticCode.INCOMPLETE_TYPE, span, "type", Analysis.spell(type));
      return ExpressionInfo.rvalue(sizeType);
    }
    if (!Conversions.hasConstantSize(type)) {
      return ExpressionInfo.rvalue(sizeType);
    }
    return ExpressionInfo.rvalue(
        sizeType, IntegerValue.of(layout.sizeOf(type), sizeType));
  }

  private ExpressionInfo alignofType(AlignofExpression alignof) {
    var type = analysis.types.resolve(alignof.typeName());
    var sizeType = layout.sizeType();
    // Unlike sizeOf there is no constant-size check: alignment folds for any complete object type.
    if (type.isFunction() || type.isVoid()) {
      report(
          DiagnosticCode.TYPE_MISMATCH,
          alignof.typeName().span(),
          "operator",
          "alignof",
          "expected",
          Phrase.COMPLETE_OBJECT_TYPE,
          "actual",
          Analysis.spell(type));
      return ExpressionInfo.rvalue(sizeType);
    }
    if (!type.isComplete()) {
      analysis.report(
          DiagnosticCode.INCOMPLETE_TYPE, alignof.typeName().span(), "type", Analysis.spell(type));
      return ExpressionInfo.rvalue(sizeType);
    }
    return ExpressionInfo.rvalue(
        sizeType,
        IntegerValue.of(layout.alignmentOf(type), sizeType));
  }

  private ExpressionInfo generic(GenericSelection generic) {
    // Matching uses the converted controlling type, so an array controlling expression is matched
    // as the pointer it decays to.
    var controlling = value(generic.controllingExpression());
    var seen = new ArrayList<CType>();
    var associations = generic.associations();
    int chosen = -1;
    int defaultIndex = -1;
    for (int i = 0; i < associations.size(); i++) {
      var association = associations.get(i);
      var typeName = association.typeName();
      if (typeName != null) {
        var type = analysis.types.resolve(typeName);
        // An invalid association type is reported but is still added to seen and can still be
        // chosen.
        if (!type.isComplete() || type.isFunction()) {
          report(
              DiagnosticCode.TYPE_MISMATCH,
              typeName.span(),
              "operator",
              "_Generic",
              "expected",
              Phrase.COMPLETE_OBJECT_TYPE,
              "actual",
              Analysis.spell(type));
        } else if (type instanceof ArrayType array && array.isVariableLength()) {
          // A variable length array type is not allowed in an association either.
          report(
              DiagnosticCode.TYPE_MISMATCH,
              typeName.span(),
              "operator",
              "_Generic",
              "expected",
              Phrase.COMPLETE_OBJECT_TYPE,
              "actual",
              Analysis.spell(type));
        }
        // A type compatible with an earlier association is reported once, against the first
        // compatible one found.
        for (var previous : seen) {
          if (previous.isCompatibleWith(type)) {
            report(
                DiagnosticCode.CONFLICTING_DECLARATION,
                typeName.span(),
                "name",
                Analysis.spell(type));
            break;
          }
        }
        seen.add(type);
        // The first compatible association wins.
        if (chosen < 0 && type.isCompatibleWith(controlling.type())) {
          chosen = i;
        }
      } else {
        // A second default is reported against the previous one, and defaultIndex moves to the
        // later one, so the last default is the one used.
        if (defaultIndex >= 0) {
          analysis.reportWithPrevious(
              DiagnosticCode.CONFLICTING_DECLARATION,
              association.span(),
              associations.get(defaultIndex).span(),
              "name",
              "default");
        }
        defaultIndex = i;
      }
    }
    if (chosen < 0) {
      chosen = defaultIndex;
    }
    // Without a match or a default, the selection is reported and yields an int rvalue.
    if (chosen < 0) {
      report(
          DiagnosticCode.TYPE_MISMATCH,
          generic.span(),
          "operator",
          "_Generic",
          "expected",
          Phrase.MATCHING_ASSOCIATION,
          "actual",
          Analysis.spell(controlling.type()));
    }
    // Every result is analyzed and recorded; only the chosen one gives the result.
    var result = ExpressionInfo.rvalue(IntegerType.INT);
    // The chosen result's info is returned as is, so an lvalue association keeps its category and
    // location. Its node is recorded in genericChoices.
    for (int i = 0; i < associations.size(); i++) {
      var selected = associations.get(i).result();
      var info = analyze(selected);
      analysis.recordConverted(selected, info.type());
      if (i == chosen) {
        result = info;
        analysis.tables.genericChoices.put(generic, selected);
      }
    }
    return result;
  }

  // --- Compound literals ---

  private ExpressionInfo compoundLiteral(CompoundLiteral literal) {
    var type = analysis.types.resolve(literal.typeName());
    // At file scope a compound literal has static storage. static or thread_local forces it
    // elsewhere, and thread_local also selects thread storage.
    boolean isStatic = analysis.atFileScope();
    boolean isThreadLocal = false;
    boolean isConstexpr = false;
    for (var specifier : literal.storageClassSpecifiers()) {
      switch (specifier.storageClass()) {
        case STATIC -> isStatic = true;
        case THREAD_LOCAL -> {
          isStatic = true;
          isThreadLocal = true;
        }
        case CONSTEXPR -> isConstexpr = true;
        // extern and typedef are reported. Any other specifier leaves the flags unchanged.
        case EXTERN, TYPEDEF -> analysis.report(
            DiagnosticCode.INVALID_STORAGE_CLASS_COMBINATION,
            specifier.span(),
            "specifiers",
            specifier.storageClass().keyword().spelling() + " (compound literal)");
        default -> {
        }
      }
    }
    // A function, void or variable length array type is replaced by int so the initializer can
    // still be analyzed.
    if (type.isFunction() || type.isVoid() || (type instanceof ArrayType array && array.isVariableLength())) {
      report(
          DiagnosticCode.TYPE_MISMATCH,
          literal.typeName().span(),
          "operator",
          "compound literal",
          "expected",
          Phrase.OBJECT_TYPE,
          "actual",
          Analysis.spell(type));
      type = IntegerType.INT;
    }
    // A constexpr compound literal is const-qualified.
    if (isConstexpr) {
      type = type.qualified(Qualifiers.CONST);
    }
    var initialization =
        analysis.initializers.analyze(type, literal.initializer(), isStatic || isConstexpr, isConstexpr, literal.span());
    analysis.tables.initializations.put(literal, initialization);
    var objectType = initialization.type();
    VariableSymbol object = null;
    // Only static or thread storage literals get an unnamed symbol, with its initialization keyed
    // by that symbol. Automatic ones get no location, so their addresses never fold.
    if (isStatic) {
      object =
          analysis.newVariable(
              "",
              objectType,
              isThreadLocal ? StorageDuration.THREAD : StorageDuration.STATIC,
              Linkage.NONE,
              literal.span(),
              false,
              isConstexpr,
              true,
              Set.of());
      analysis.tables.declarations.put(literal, object);
      analysis.tables.initializationsBySymbol.put(object, initialization);
    }
    return ExpressionInfo.lvalue(objectType, object == null ? null : ExpressionInfo.Location.of(object));
  }

  /**
   * The compile-time value of a {@code constexpr} object designated by {@code location}
   * as read at scalar type {@code type}: its declared value when the whole object is read,
   * the constant of the initializer write covering the read bytes, or zero when no write
   * touches them. {@code null} whenever the value cannot be named.
   */
  private @Nullable ConstantValue constexprValue(
      ExpressionInfo.Location location, CType type) {
    // Only a constexpr variable read at a scalar type can give a value. All other cases give null.
    if (!(location.symbol() instanceof VariableSymbol variable) || !variable.isConstexpr()) {
      return null;
    }
    if (!type.isScalar()) {
      return null;
    }
    // A named constexpr's declared value converted to the read's type when the whole
    // object is what is being read.
    if (location.offset() == 0 && variable.constantValue().isPresent()) {
      var value = variable.constantValue().get();
      return value.type().unqualified().equals(type.unqualified())
          ? value
          : analysis.constants.convert(value, type);
    }
    var initialization = analysis.tables.initializationsBySymbol.get(variable);
    if (initialization == null) {
      return null;
    }
    // Otherwise a read of size bytes at the location's offset is matched against the initializer
    // writes.
    var size = layout.sizeOf(type);
    var write = initialization.writeAt(location.offset(), size).orElse(null);
    if (write == null) {
      // Bytes no write touches are zero. A read overlapping a write without being covered
      // by it has no spelled value and stays unknown.
      for (var other : initialization.writes()) {
        // The overlap test uses half-open byte ranges. For constexpr int a[3] = {1, 2} with 4-byte
        // int, reading a[2] covers bytes 8 to 12; the writes cover 0 to 4 and 4 to 8, none
        // overlap, and the read gives zero.
        if (other.offset() < location.offset() + size && location.offset() < other.end()) {
          return null;
        }
      }
      return zeroOf(type);
    }
    // Only a write whose value is an expression with a known constant gives a value, converted to
    // the read type. Other kinds of write give null.
    return write.value() instanceof InitialValue.ExpressionValue e && e.constant() != null
        ? analysis.constants.convert(e.constant(), type)
        : null;
  }

  /** The all-zero representation's value at a scalar type: a null pointer is all bits zero. */
  private @Nullable ConstantValue zeroOf(CType type) {
    // Integers give 0, floating types 0.0, and pointer or nullptr_t types a null pointer value.
    // Any other scalar gives null.
    var unqualified = type.unqualified();
    if (unqualified.isInteger()) {
      return IntegerValue.of(0L, unqualified);
    }
    if (unqualified.isFloating()) {
      return new FloatingValue(0.0, unqualified);
    }
    if (unqualified.isPointer() || unqualified instanceof NullptrType) {
      return new NullPointerValue(unqualified);
    }
    return null;
  }

  // --- Helpers ---

  /** Marks the variable designated by {@code location}, if any, as having its address taken. */
  private static void markAddressTaken(ExpressionInfo.@Nullable Location location) {
    // value calls this when an array or function decays, so an address formed without an explicit
    // & is still marked.
    if (location != null && location.symbol() instanceof VariableSymbol variable) {
      variable.markAddressTaken();
    }
  }

  private void report(DiagnosticCode code, Span span, Object... arguments) {
    analysis.report(code, span, arguments);
  }

  /** Whether {@code kind} is one of the character types. */
  static boolean isCharacterKind(IntegerKind kind) {
    // Only the three plain character kinds count. The types layout chooses for wide and UTF-16/32
    // characters are not included.
    return kind == IntegerKind.CHAR
        || kind == IntegerKind.SIGNED_CHAR
        || kind == IntegerKind.UNSIGNED_CHAR;
  }
}
