package telretra.lang.preprocess;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;
import telretra.lang.lex.CharacterLiteral;
import telretra.lang.lex.IntegerLiteral;
import telretra.lang.lex.Punctuator;
import telretra.lang.lex.Token;
import telretra.lang.lex.TokenConverter;
import telretra.lang.lex.TokenKind;
import telretra.lang.source.Span;

/// Evaluates a preprocessor constant expression over an already expanded token sequence. The identifier
/// `true` reads as `1` and every other identifier as `0`.
///
/// Arithmetic is done in 64 bits, signed or unsigned; a constant is unsigned when it has a `u`/`U` suffix
/// or is too large for a signed 64-bit value. A binary operator's result is unsigned whenever either
/// operand is. There is no floating-point value; a floating constant is rejected.
/// A conditional operator (`? :`) is accepted. A comma is accepted only in an operand whose value does
/// not matter.
///
/// @apiNote once a malformed expression has been diagnosed, evaluation stops and no further diagnostic
/// is reported for it. A string literal or any other unmodeled token is a diagnosed error.
final class ExpressionEvaluator {
    /// Bounds the recursive-descent recursion so a deeply nested expression is diagnosed instead of
    /// overflowing the stack.
    static final int NESTING_LIMIT = 512;

    private final DiagnosticSink sink;
    private final List<Token> tokens;
    private final Span directive;
    /**
     * Cursor into `tokens`; equal to its size once the input is exhausted or the parse has failed.
     */
    private int index;
    /**
     * Current depth of nested parentheses, unary operators and conditionals, bounded by
     * `NESTING_LIMIT`.
     */
    private int nesting;
    /**
     * Sticky; once set, the expression's value is discarded and no further `fail` diagnostic is
     * reported.
     */
    private boolean failed;

    /// Constructs an evaluator over a token list.
    private ExpressionEvaluator(DiagnosticSink sink, List<Token> tokens, Span directive) {
        this.sink = sink;
        this.tokens = tokens;
        this.directive = directive;
    }

    /**
     * Evaluates the expression to a boolean for an `#if`/`#elif` condition.
     *
     * @param tokens the expanded token list of the expression
     * @param directive the span of the directive, for diagnostics with no token of their own
     * @param sink the diagnostic sink
     * @return whether the expression's value is nonzero
     */
    static boolean evaluate(List<Token> tokens, Span directive, DiagnosticSink sink) {
        Value value = evaluateValue(tokens, directive, sink);
        // A malformed expression, reported as `null`, reads as false.
        return value != null && value.isTrue();
    }

    /**
     * Evaluates the expression to its value.
     *
     * @param tokens the expanded token list of the expression
     * @param directive the span of the directive, for diagnostics with no token of their own
     * @param sink the diagnostic sink
     * @return the value, or `null` when the expression is malformed or cannot be evaluated
     */
    static @Nullable Value evaluateValue(List<Token> tokens, Span directive, DiagnosticSink sink) {
        ExpressionEvaluator evaluator = new ExpressionEvaluator(sink, tokens, directive);
        if (tokens.isEmpty()) {
            // With no token to point at, the diagnostic uses the directive's span.
            evaluator.fail(null, "empty");
            return null;
        }

        Value value = evaluator.parseConditional(true);
        if (evaluator.index < tokens.size() && !evaluator.failed)
            evaluator.fail(tokens.get(evaluator.index), "trailing_tokens");

        return evaluator.failed ? null : value;
    }

    /// Parses a conditional expression, `?:` included.
    ///
    /// @param live whether this operand's value actually matters; a division by zero or a comma is
    /// reported only in a live operand.
    private Value parseConditional(boolean live) {
        Value condition = parseBinary(0, live);
        if (!isPunctuator(Punctuator.QUESTION))
            return condition;

        Token question = current();
        if (!enter(question))
            return Value.ZERO;

        index++;
        // Only the arm that the condition selects is live. A division by zero in the other arm is
        // still parsed but not reported.
        Value whenTrue = parseConditional(live && condition.isTrue());
        if (!isPunctuator(Punctuator.COLON)) {
            fail(current(), "missing_colon");
            // The level charged by `enter` must be released on this early return too, or later
            // nesting would be over-counted.
            nesting--;
            return Value.ZERO;
        }

        index++;
        Value whenFalse = parseConditional(live && !condition.isTrue());
        nesting--;

        // Signedness comes from both arms, even the one not chosen. For example, `1 ? -1 : 0u`
        // yields all-ones bits marked unsigned.
        boolean unsigned = whenTrue.unsigned() || whenFalse.unsigned();
        Value chosen = condition.isTrue() ? whenTrue : whenFalse;
        return new Value(chosen.bits(), unsigned);
    }

    /// Charges one nesting level, diagnosing past [NESTING_LIMIT].
    ///
    /// @return whether the level was entered
    private boolean enter(@Nullable Token at) {
        // The limit is tested before incrementing, so at most `NESTING_LIMIT` levels are ever
        // open.
        if (nesting >= NESTING_LIMIT) {
            fail(at, "nesting");
            return false;
        }

        nesting++;
        return true;
    }

    /// Precedence-climbs the binary operators. A comma starts a new operand parsed from the loosest
    /// precedence and is diagnosed when the operand is live; an assignment operator is always diagnosed.
    ///
    /// @param minimumPrecedence the loosest binary-operator precedence this call may consume
    /// @param live whether this operand's value actually matters, see [#parseConditional]
    private Value parseBinary(int minimumPrecedence, boolean live) {
        Value left = parseUnary(live);
        while (true) {
            Token token = current();
            // A non-punctuator right after an operand ends the expression here. For example, in `1
            // 2`, the `2` is then reported as a trailing token.
            if (token == null || token.kind() != TokenKind.PUNCTUATOR)
                return left;

            Punctuator operator = token.punctuator();
            if (operator == Punctuator.COMMA) {
                if (live)
                    fail(token, "comma");

                index++;
                // The left value is discarded; the comma's value is that of its right operand,
                // parsed from the loosest precedence.
                left = parseBinary(0, live);
                continue;
            }

            if (operator.isAssignment()) {
                fail(token, "assignment");
                return Value.ZERO;
            }

            int precedence = precedenceOf(operator);
            // A punctuator that is not a binary operator, such as `)`, `?` or `:`, ends the loop
            // and is left for the caller to consume.
            if (precedence < 0 || precedence < minimumPrecedence)
                break;

            index++;
            if (operator == Punctuator.AND_AND) {
                // The right operand is always parsed for syntax, but it is live only when the left
                // operand is true. This keeps `0 && 1/0` quiet.
                Value right = parseBinary(precedence + 1, live && left.isTrue());
                // Logical results are always signed 0 or 1, whatever the operands' signedness.
                left = Value.ofBoolean(left.isTrue() && right.isTrue());
            } else if (operator == Punctuator.OR_OR) {
                // The right operand is live only when the left operand is false, so `1 || 1/0` is
                // quiet.
                Value right = parseBinary(precedence + 1, live && !left.isTrue());
                left = Value.ofBoolean(left.isTrue() || right.isTrue());
            } else {
                Value right = parseBinary(precedence + 1, live);
                left = apply(operator, left, right, token, live);
            }
        }

        return left;
    }

    /// Parses a unary expression: `!`, `~`, `+`, `-`, a parenthesized expression, or a primary.
    ///
    /// @param live whether this operand's value actually matters, see [#parseConditional]
    private Value parseUnary(boolean live) {
        Token token = current();
        if (token == null || token.kind() != TokenKind.PUNCTUATOR)
            return parsePrimary();

        Punctuator operator = token.punctuator();
        if (operator == Punctuator.LEFT_PAREN || precedenceOfUnary(operator) >= 0) {
            if (!enter(token))
                return Value.ZERO;

            index++;
            if (operator == Punctuator.LEFT_PAREN) {
                Value inner = parseConditional(live);
                // The level is released before the parenthesis check, so both the success and the
                // missing-paren paths stay balanced.
                nesting--;
                if (!isPunctuator(Punctuator.RIGHT_PAREN)) {
                    fail(current(), "missing_paren");
                    return Value.ZERO;
                }

                index++;
                return inner;
            }

            Value operand = parseUnary(live);
            nesting--;
            return switch (operator) {
                case PLUS -> operand;
                // Negation wraps in two's complement: `Long.MIN_VALUE` negates to itself, and
                // `-1u` has all bits set.
                case MINUS -> new Value(-operand.bits(), operand.unsigned());
                case TILDE -> new Value(~operand.bits(), operand.unsigned());
                case BANG -> Value.ofBoolean(!operand.isTrue());
                default -> throw new IllegalStateException("Not a unary operator: " + operator);
            };
        }

        // Punctuators that cannot start an operand, such as `)`, are diagnosed as unexpected
        // tokens in `parsePrimary`.
        return parsePrimary();
    }

    /// Precedence of a unary operator, or a negative value when [operator] is not one.
    private static int precedenceOfUnary(Punctuator operator) {
        return switch (operator) {
            case PLUS, MINUS, TILDE, BANG -> 0;
            default -> -1;
        };
    }

    /// Parses a primary expression: an integer or character constant, or an identifier. Anything else
    /// reaching here is a diagnosed error.
    private Value parsePrimary() {
        Token token = current();
        if (token == null) {
            fail(null, "unexpected_end");
            return Value.ZERO;
        }

        index++;
        return switch (token.kind()) {
            case PP_NUMBER -> integerConstant(token);
            // A character constant is always signed.
            case CHARACTER_CONSTANT -> new Value(CharacterLiteral.parse(token, sink).value(), false);
            case IDENTIFIER -> // `true` reads as 1, any other identifier as 0
                Value.ofBoolean(token.text().equals("true"));
            case STRING_LITERAL -> {
                fail(token, "string");
                yield Value.ZERO;
            }

            default -> {
                fail(token, "unexpected_token");
                yield Value.ZERO;
            }
        };
    }

    /// Parses an integer constant for its value, or reports why it has none.
    private Value integerConstant(Token token) {
        // This check runs first so that a floating constant is diagnosed here rather than read as
        // an integer.
        if (TokenConverter.isFloatingSyntax(token.text())) {
            fail(token, "floating");
            return Value.ZERO;
        }
        IntegerLiteral literal = IntegerLiteral.parse(token, sink);

        // A `u`/`U` suffix, or a value too large for a signed 64-bit integer, makes the constant unsigned.
        boolean unsigned = literal.suffix().isUnsigned() || !literal.fitsInLong();
        // A constant too large for `long` keeps its 64 bits. For example, 18446744073709551615
        // becomes bits -1, marked unsigned.
        return new Value(literal.longBits(), unsigned);
    }

    /// Applies a non-short-circuit binary operator: the result is unsigned whenever either operand is.
    private Value apply(Punctuator operator, Value left, Value right, Token at, boolean live) {
        boolean unsigned = left.unsigned() || right.unsigned();
        long leftBits = left.bits();
        long rightBits = right.bits();

        return switch (operator) {
            case PLUS -> new Value(leftBits + rightBits, unsigned);
            case MINUS -> new Value(leftBits - rightBits, unsigned);
            case STAR -> new Value(leftBits * rightBits, unsigned);
            case SLASH, PERCENT -> {
                // Division by zero is reported only where the operand's value matters; otherwise it gives 0.
                if (rightBits == 0) {
                    if (live) {
                        // This uses its own diagnostic rather than `fail`. It marks the result
                        // failed but leaves the cursor in place, so parsing continues.
                        sink.report(DiagnosticCode.DIVISION_BY_ZERO_IN_PREPROCESSOR_EXPRESSION, at.span());
                        failed = true;
                    }

                    // The zero result keeps the operands' signedness so enclosing operators still
                    // combine correctly.
                    yield new Value(0, unsigned);
                }

                // Java's signed division does not trap on overflow: `Long.MIN_VALUE / -1` gives
                // `Long.MIN_VALUE` and `%` gives 0.
                yield operator == Punctuator.SLASH ? new Value(
                    unsigned ? Long.divideUnsigned(leftBits, rightBits) : leftBits / rightBits, unsigned)
                    : new Value(unsigned
                        ? Long.remainderUnsigned(leftBits, rightBits)
                        : leftBits % rightBits, unsigned);
            }

            // Unlike the other arithmetic operators, a shift takes its signedness from the left
            // operand alone.
            case SHIFT_LEFT -> new Value(shiftLeft(leftBits, right), left.unsigned());
            case SHIFT_RIGHT -> new Value(shiftRight(left, right), left.unsigned());
            case LESS -> Value.ofBoolean(compare(leftBits, rightBits, unsigned) < 0);
            case GREATER -> Value.ofBoolean(compare(leftBits, rightBits, unsigned) > 0);
            case LESS_EQUAL -> Value.ofBoolean(compare(leftBits, rightBits, unsigned) <= 0);
            case GREATER_EQUAL -> Value.ofBoolean(compare(leftBits, rightBits, unsigned) >= 0);
            // Equality compares raw bits, so signedness does not matter here. For example, `-1 ==
            // 18446744073709551615` is true.
            case EQUAL_EQUAL -> Value.ofBoolean(leftBits == rightBits);
            case NOT_EQUAL -> Value.ofBoolean(leftBits != rightBits);
            case AMPERSAND -> new Value(leftBits & rightBits, unsigned);
            case CARET -> new Value(leftBits ^ rightBits, unsigned);
            case PIPE -> new Value(leftBits | rightBits, unsigned);
            default -> throw new IllegalStateException("Not a binary operator: " + operator);
        };
    }

    /// Orders two values under the result's signedness.
    private static int compare(long leftBits, long rightBits, boolean unsigned) {
        return unsigned ? Long.compareUnsigned(leftBits, rightBits) : Long.compare(leftBits, rightBits);
    }

    /// Whether a shift count is nonnegative and below the 64-bit operand width.
    private static boolean isShiftCountInRange(Value count) {
        // An unsigned count is compared unsigned, so a count whose bits are negative, such as
        // `-1u`, counts as out of range rather than slipping through as a small value.
        return count.unsigned() ? Long.compareUnsigned(count.bits(), 64) < 0 : count.bits() >= 0 && count.bits() < 64;
    }

    /// Shifts left, giving 0 when the count is out of range.
    private static long shiftLeft(long bits, Value count) {
        // Java masks a `long` shift count to its low six bits, so without this check `1 << 64`
        // would give 1 instead of 0.
        return isShiftCountInRange(count) ? bits << (int) count.bits() : 0;
    }

    /// Shifts right, logically for an unsigned operand and arithmetically for a signed one. An out-of-range
    /// count gives -1 for a negative signed operand and 0 otherwise.
    private static long shiftRight(Value left, Value count) {
        return isShiftCountInRange(count)
            ? left.unsigned() ? left.bits() >>> (int) count.bits() : left.bits() >> (int) count.bits()
            : !left.unsigned() && left.bits() < 0 ? -1 : 0;
    }

    /// Precedence of a binary operator, higher binding tighter, or a negative value when [operator] is
    /// not one.
    private static int precedenceOf(Punctuator operator) {
        return switch (operator) {
            case STAR, SLASH, PERCENT -> 10;
            case PLUS, MINUS -> 9;
            case SHIFT_LEFT, SHIFT_RIGHT -> 8;
            case LESS, GREATER, LESS_EQUAL, GREATER_EQUAL -> 7;
            case EQUAL_EQUAL, NOT_EQUAL -> 6;
            case AMPERSAND -> 5;
            case CARET -> 4;
            case PIPE -> 3;
            case AND_AND -> 2;
            case OR_OR -> 1;
            default -> -1;
        };
    }

    private @Nullable Token current() {
        return index < tokens.size() ? tokens.get(index) : null;
    }

    private boolean isPunctuator(Punctuator punctuator) {
        Token token = current();
        return token != null && token.is(punctuator);
    }

    /// Reports a malformed expression once and abandons it.
    private void fail(@Nullable Token at, String reason) {
        if (!failed)
            sink.report(DiagnosticCode.INVALID_PREPROCESSOR_EXPRESSION, at == null ? directive : at.span(),
                "reason", reason);

        failed = true;
        // Moving the cursor to the end makes every caller see no further token, so the parse
        // unwinds without consuming more input. It also keeps the trailing-token check from firing
        // after a failure.
        index = tokens.size();
    }

    /**
     * A preprocessor-expression value: its two's-complement bits and whether it is unsigned.
     *
     * @param bits the value's bits, two's complement for a signed value
     * @param unsigned whether the value is unsigned
     */
    record Value(long bits, boolean unsigned) {
        /// The constant 0.
        static final Value ZERO = new Value(0, false);
        /// The constant 1.
        static final Value ONE = new Value(1, false);

        /** Converts a boolean to the value 1 or 0. */
        static Value ofBoolean(boolean value) {
            return value ? ONE : ZERO;
        }

        /** Whether the value is nonzero. */
        boolean isTrue() {
            return bits != 0;
        }
    }
}
