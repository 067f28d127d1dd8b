/*
 * Turns the tokens at the shared cursor into Expression nodes by recursive descent. The layers,
 * from loosest to tightest, are comma, assignment, conditional, precedence climbing over the
 * binary operators, cast, unary, postfix and primary. Type names, storage classes and braced
 * initializers are delegated to context.declarations from the cast, sizeof, alignof and _Generic
 * paths. Every recursion that can go arbitrarily deep passes through enterNesting, in
 * parseCastExpression or in nested, so input nested past NESTING_LIMIT aborts with a single
 * report. Errors are reported through the context and unwind as ParseAbort.
 */
package telretra.lang.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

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
import telretra.lang.ast.IncrementOperator;
import telretra.lang.ast.IntegerConstant;
import telretra.lang.ast.MemberAccessOperator;
import telretra.lang.ast.MemberExpression;
import telretra.lang.ast.ParenthesizedExpression;
import telretra.lang.ast.PostfixIncrementExpression;
import telretra.lang.ast.PredefinedConstant;
import telretra.lang.ast.PredefinedConstantKind;
import telretra.lang.ast.PrefixIncrementExpression;
import telretra.lang.ast.SizeofExpression;
import telretra.lang.ast.SizeofTypeExpression;
import telretra.lang.ast.StorageClass;
import telretra.lang.ast.StringLiteral;
import telretra.lang.ast.SubscriptExpression;
import telretra.lang.ast.TypeName;
import telretra.lang.ast.UnaryExpression;
import telretra.lang.ast.UnaryOperator;
import telretra.lang.diag.Phrase;
import telretra.lang.lex.Keyword;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenKind;

/**
 * Parses C23 expressions. Binary operators follow the usual ten precedence levels, from
 * {@code ||} (loosest) to the multiplicative operators (tightest), all left-associative;
 * the conditional and assignment operators are right-associative, and the comma operator is the
 * loosest of all.
 *
 * <p>A parenthesis followed by a type name starts a cast or, when a brace follows the closing
 * parenthesis, a compound literal; otherwise it is a parenthesized expression.
 */
final class ExpressionParser {
  private final ParserContext context;
  private final TokenCursor cursor;

  ExpressionParser(final ParserContext context) {
    this.context = context;
    this.cursor = context.cursor;
  }

  /** Parses an {@code expression}: assignment expressions joined by commas. */
  Expression parseExpression() {
    // Commas group to the left: a, b, c gives Comma(Comma(a, b), c). Each operand is an assignment
    // expression, so a = 1, b = 2 holds two assignments.
    var left = parseAssignmentExpression();
    while (cursor.accept(Punctuator.COMMA)) {
      final var right = parseAssignmentExpression();
      left = new CommaExpression(Spans.join(left.span(), right.span()), left, right);
    }
    return left;
  }

  /** Parses a {@code constant-expression}, which is a conditional expression. */
  Expression parseConstantExpression() {
    // Assignment and comma operators are not taken: for 1 = 2 this returns 1 and leaves = at the
    // cursor.
    return parseConditionalExpression();
  }

  /** Parses an {@code assignment-expression}; assignments group to the right. */
  Expression parseAssignmentExpression() {
    // The target is any conditional expression; nothing here checks that it can be assigned to.
    // Only an assignment operator right after it turns it into a target.
    final var target = parseConditionalExpression();
    final var operator = assignmentOperator(cursor.peek());
    if (operator == null) {
      return target;
    }
    cursor.advance();
    // The right side recurses into this method, so a = b = c gives Assign(a, Assign(b, c)). Going
    // through nested makes each such level count against the nesting limit. The enterNesting in
    // parseCastExpression has already been left by the time this recursion starts.
    final var value = nested(this::parseAssignmentExpression);
    return new AssignmentExpression(
        Spans.join(target.span(), value.span()), operator, target, value);
  }

  /** Parses a string literal: one or more adjacent string-literal tokens. */
  StringLiteral parseStringLiteral() {
    final var first = cursor.peek();
    final List<String> pieces = new ArrayList<>();
    // Adjacent literals such as "ab" "cd" become one node with two pieces, each kept as its token
    // text.
    while (cursor.peek().kind() == TokenKind.STRING_LITERAL) {
      pieces.add(cursor.advance().text());
    }
    return new StringLiteral(cursor.spanFrom(first.span()), pieces);
  }

  private Expression parseConditionalExpression() {
    // Level 1 is the loosest, so every binary operator from || down is taken.
    final var condition = parseBinaryExpression(1);
    if (!cursor.accept(Punctuator.QUESTION)) {
      return condition;
    }
    // The middle operand is a full expression, so a ? b, c : d is accepted. The else operand is
    // another conditional, so a ? b : c ? d : e groups as a ? b : (c ? d : e).
    final var thenExpression = parseExpression();
    context.expect(Punctuator.COLON);
    final var elseExpression = nested(this::parseConditionalExpression);
    return new ConditionalExpression(
        Spans.join(condition.span(), elseExpression.span()),
        condition, thenExpression, elseExpression);
  }

  /**
   * Parses binary operators of precedence {@code minimumLevel} and tighter. Each operator's right
   * operand takes only tighter operators, so equal levels group to the left.
   */
  private Expression parseBinaryExpression(final int minimumLevel) {
    var left = parseCastExpression();
    while (true) {
      final var operator = binaryOperator(cursor.peek());
      if (operator == null || level(operator) < minimumLevel) {
        return left;
      }
      cursor.advance();
      // Passing level + 1 stops the right operand at an operator of the same level. For a - b - c
      // from level 1, the right operand is parseBinaryExpression(10), which returns b at the
      // second -, so the result is (a - b) - c. For a + b * c the * has level 10, so b * c is
      // built first and becomes the right operand of +.
      final var right = parseBinaryExpression(level(operator) + 1);
      left = new BinaryExpression(Spans.join(left.span(), right.span()), operator, left, right);
    }
  }

  /** The precedence level of a binary operator: 1 for {@code ||} up to 10 for {@code * / %}. */
  private static int level(final BinaryOperator operator) {
    // The switch has no default, so a new BinaryOperator constant does not compile until it is
    // given a level here.
    return switch (operator) {
      case LOGICAL_OR -> 1;
      case LOGICAL_AND -> 2;
      case BITWISE_OR -> 3;
      case BITWISE_XOR -> 4;
      case BITWISE_AND -> 5;
      case EQUAL, NOT_EQUAL -> 6;
      case LESS, GREATER, LESS_EQUAL, GREATER_EQUAL -> 7;
      case SHIFT_LEFT, SHIFT_RIGHT -> 8;
      case ADD, SUBTRACT -> 9;
      case MULTIPLY, DIVIDE, REMAINDER -> 10;
    };
  }

  /** Parses a {@code cast-expression}, which also covers compound literals. */
  private Expression parseCastExpression() {
    // Every cast-expression level, including each binary operand, holds one nesting level.
    // enterNesting sits outside the try because, when it aborts, no level was entered and
    // exitNesting must not run.
    context.enterNesting();
    try {
      if (!startsParenthesizedTypeName()) {
        return parseUnaryExpression();
      }
      final var open = cursor.advance();
      // Storage classes are read before the type name. Any that are found send the parse down the
      // compound-literal branch below.
      final var storageClasses = context.declarations.parseStorageClassSpecifiers();
      final var typeName = context.declarations.parseTypeName();
      context.expectClosing(Punctuator.RIGHT_PAREN);
      // A brace after the parenthesis, as in (int[]){1, 2}, or any storage class makes a compound
      // literal. The literal then takes postfix suffixes, as in (struct s){0}.x. Anything else
      // makes the parenthesis a cast.
      if (cursor.at(Punctuator.LEFT_BRACE) || !storageClasses.isEmpty()) {
        final var initializer = context.declarations.parseBracedInitializer();
        return parsePostfixSuffixes(
            new CompoundLiteral(cursor.spanFrom(open.span()), storageClasses, typeName, initializer));
      }
      // A cast's operand is itself a cast expression, so (long)(int)x nests two casts, each
      // holding its own nesting level.
      final var operand = parseCastExpression();
      return new CastExpression(Spans.join(open.span(), operand.span()), typeName, operand);
    } finally {
      context.exitNesting();
    }
  }

  /**
   * Whether a parenthesized type name starts here: a parenthesis followed by a type name, or by the
   * storage-class specifiers of a compound literal.
   */
  private boolean startsParenthesizedTypeName() {
    if (!cursor.at(Punctuator.LEFT_PAREN)) {
      return false;
    }
    final var next = cursor.peek(1);
    // Looks only at the token after the parenthesis and consumes nothing. Whether that token
    // starts a type name is decided by context.declarations.
    return next.asKeyword().flatMap(StorageClass::of).isPresent()
        || context.declarations.startsTypeName(1);
  }

  private Expression parseUnaryExpression() {
    final var token = cursor.peek();
    final var increment = incrementOperator(token);
    if (increment != null) {
      cursor.advance();
      // ++ and -- take a unary expression, not a cast. In ++(int)x the parenthesis is read as a
      // parenthesized expression, so int is reported as not starting an expression.
      final var operand = nested(this::parseUnaryExpression);
      return new PrefixIncrementExpression(
          Spans.join(token.span(), operand.span()), increment, operand);
    }
    final var operator = unaryOperator(token);
    if (operator != null) {
      cursor.advance();
      // The other unary operators take a cast expression, so -(int)x negates a cast.
      final var operand = parseCastExpression();
      return new UnaryExpression(Spans.join(token.span(), operand.span()), operator, operand);
    }
    if (token.is(Keyword.SIZEOF)) {
      return parseSizeof();
    }
    if (token.is(Keyword.ALIGNOF)) {
      cursor.advance();
      // alignof takes only a parenthesized type name. For alignof x, the missing ( is reported and
      // parsing aborts.
      context.expect(Punctuator.LEFT_PAREN);
      final TypeName typeName = context.declarations.parseTypeName();
      context.expectClosing(Punctuator.RIGHT_PAREN);
      return new AlignofExpression(cursor.spanFrom(token.span()), typeName);
    }
    return parsePostfixSuffixes(parsePrimaryExpression());
  }

  /** Parses {@code sizeof ( type-name )} or {@code sizeof} applied to a unary expression. */
  private Expression parseSizeof() {
    final var start = cursor.advance().span();
    // Only a parenthesized type name takes the type form. For sizeof (x) where x starts no type
    // name, the unary path reads (x) as a parenthesized expression.
    if (startsParenthesizedTypeName()) {
      final var open = cursor.advance();
      final var storageClasses = context.declarations.parseStorageClassSpecifiers();
      final var typeName = context.declarations.parseTypeName();
      context.expectClosing(Punctuator.RIGHT_PAREN);
      // sizeof (int){1} measures a compound literal, an expression.
      if (cursor.at(Punctuator.LEFT_BRACE) || !storageClasses.isEmpty()) {
        final var initializer = context.declarations.parseBracedInitializer();
        final var operand = parsePostfixSuffixes(
            new CompoundLiteral(cursor.spanFrom(open.span()), storageClasses, typeName, initializer));
        return new SizeofExpression(Spans.join(start, operand.span()), operand);
      }
      return new SizeofTypeExpression(cursor.spanFrom(start), typeName);
    }
    // Chains such as sizeof sizeof x recurse here, so each level goes through nested.
    final var operand = nested(this::parseUnaryExpression);
    return new SizeofExpression(Spans.join(start, operand.span()), operand);
  }

  /** Parses the subscripts, calls, member accesses and postfix increments after an operand. */
  private Expression parsePostfixSuffixes(final Expression operand) {
    var expression = operand;
    while (true) {
      final var token = cursor.peek();
      // Suffixes apply from left to right on the growing expression: f(x)[i]->m++ is built as a
      // call, then a subscript, then a member access, then a postfix increment.
      if (token.is(Punctuator.LEFT_BRACKET)) {
        cursor.advance();
        final var index = parseExpression();
        context.expectClosing(Punctuator.RIGHT_BRACKET);
        // The span runs from the operand's start to the closing bracket that expectClosing just
        // consumed.
        expression = new SubscriptExpression(cursor.spanFrom(expression.span()), expression, index);
      } else if (token.is(Punctuator.LEFT_PAREN)) {
        cursor.advance();
        final List<Expression> arguments = new ArrayList<>();
        // An empty argument list is recognised only by an immediate ). Each argument is an
        // assignment expression, so commas separate arguments rather than forming comma
        // expressions.
        if (!cursor.at(Punctuator.RIGHT_PAREN)) {
          do {
            arguments.add(parseAssignmentExpression());
          } while (cursor.accept(Punctuator.COMMA));
        }
        context.expectClosing(Punctuator.RIGHT_PAREN);
        expression = new CallExpression(cursor.spanFrom(expression.span()), expression, arguments);
      } else if (token.is(Punctuator.DOT) || token.is(Punctuator.ARROW)) {
        cursor.advance();
        final var operator = token.is(Punctuator.DOT)
            ? MemberAccessOperator.DOT : MemberAccessOperator.ARROW;
        // Only an identifier may follow . or ->; anything else is reported within MEMBER_ACCESS
        // and aborts.
        final var member = context.expectIdentifier(Phrase.MEMBER_ACCESS);
        expression = new MemberExpression(
            Spans.join(expression.span(), member.span()), expression, operator, member);
      } else {
        final var increment = incrementOperator(token);
        // A token that is none of [, (, ., -> or an increment ends the suffix loop and returns
        // what has been built.
        if (increment == null) {
          return expression;
        }
        cursor.advance();
        expression = new PostfixIncrementExpression(
            Spans.join(expression.span(), token.span()), expression, increment);
      }
    }
  }

  private Expression parsePrimaryExpression() {
    final var token = cursor.peek();
    switch (token.kind()) {
      case IDENTIFIER -> {
        cursor.advance();
        return new IdentifierExpression(token.span(), token.text());
      }
      case INTEGER_CONSTANT -> {
        cursor.advance();
        return new IntegerConstant(token.span(), token.text());
      }
      case FLOATING_CONSTANT -> {
        cursor.advance();
        return new FloatingConstant(token.span(), token.text());
      }
      case CHARACTER_CONSTANT -> {
        cursor.advance();
        return new CharacterConstant(token.span(), token.text());
      }
      case STRING_LITERAL -> {
        return parseStringLiteral();
      }
      // Arrow cases do not fall through. A keyword that is neither _Generic nor a predefined
      // constant leaves the switch and is reported below as not starting an expression.
      case KEYWORD -> {
        final var keyword = token.keyword();
        if (keyword == Keyword.GENERIC) {
          return parseGenericSelection();
        }
        final var constant = PredefinedConstantKind.of(keyword).orElse(null);
        if (constant != null) {
          cursor.advance();
          return new PredefinedConstant(token.span(), constant);
        }
      }
      case PUNCTUATOR -> {
        // Reached only after startsParenthesizedTypeName was false, so the parenthesis is taken to
        // hold an expression.
        if (token.is(Punctuator.LEFT_PAREN)) {
          cursor.advance();
          final var inner = parseExpression();
          context.expectClosing(Punctuator.RIGHT_PAREN);
          return new ParenthesizedExpression(cursor.spanFrom(token.span()), inner);
        }
      }
      default -> {
      }
    }
    context.reportExpectedExpression(token);
    throw context.abort();
  }

  /** Parses {@code _Generic ( assignment-expression , generic-assoc-list )}. */
  private GenericSelection parseGenericSelection() {
    final var start = cursor.advance().span();
    context.expect(Punctuator.LEFT_PAREN);
    // The controlling operand and every result are assignment expressions, so the commas in the
    // parentheses separate associations.
    final var controlling = parseAssignmentExpression();
    context.expect(Punctuator.COMMA);
    final List<GenericAssociation> associations = new ArrayList<>();
    do {
      // Taken before the type name or default is consumed, so each association's span starts at
      // its first token.
      final var associationStart = cursor.peek().span();
      // A default association has no type name.
      final @Nullable TypeName typeName =
          cursor.accept(Keyword.DEFAULT) ? null : context.declarations.parseTypeName();
      context.expect(Punctuator.COLON);
      final var result = parseAssignmentExpression();
      associations.add(new GenericAssociation(
          Spans.join(associationStart, result.span()), typeName, result));
    } while (cursor.accept(Punctuator.COMMA));
    // The list needs at least one association, and each is followed either by a comma and another
    // or by the closing parenthesis.
    context.expectClosing(Punctuator.RIGHT_PAREN);
    return new GenericSelection(cursor.spanFrom(start), controlling, associations);
  }

  /** Parses one more level of a right-recursive construct within the nesting bound. */
  private Expression nested(final Supplier<Expression> parse) {
    // As in parseCastExpression, entering stays outside the try so that a failed enter is never
    // undone.
    context.enterNesting();
    try {
      return parse.get();
    } finally {
      context.exitNesting();
    }
  }

  private static @Nullable AssignmentOperator assignmentOperator(final Token token) {
    return operator(token, AssignmentOperator.values(), AssignmentOperator::punctuator);
  }

  private static @Nullable BinaryOperator binaryOperator(final Token token) {
    return operator(token, BinaryOperator.values(), BinaryOperator::punctuator);
  }

  private static @Nullable UnaryOperator unaryOperator(final Token token) {
    return operator(token, UnaryOperator.values(), UnaryOperator::punctuator);
  }

  private static @Nullable IncrementOperator incrementOperator(final Token token) {
    return operator(token, IncrementOperator.values(), IncrementOperator::punctuator);
  }

  /** The operator among {@code operators} that {@code token} spells, or {@code null}. */
  private static <T> @Nullable T operator(final Token token, final T[] operators,
      final Function<T, Punctuator> punctuatorOf) {
    // Tokens that are not punctuators, such as identifiers and keywords, match no operator.
    final var punctuator = token.asPunctuator().orElse(null);
    if (punctuator == null) {
      return null;
    }
    // A linear scan in declaration order that compares punctuator constants by identity. The first
    // matching operator wins, so if two operators of one enum shared a punctuator, the later one
    // would never be returned.
    for (final var operator : operators) {
      if (punctuatorOf.apply(operator) == punctuator) {
        return operator;
      }
    }
    return null;
  }

}
