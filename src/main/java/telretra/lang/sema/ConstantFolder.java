/*
 * Evaluates C constant expressions over the sealed ConstantValue kinds: convert handles casts and
 * dispatches on the target type to toInteger, toFloating or the pointer cases, while unary and
 * binary dispatch on operator and operand kinds to their integer, floating and pointer helpers.
 * Every integer result passes through wrap, or wrapChecked when signed overflow must be diagnosed,
 * so values always stay inside the layout's range for their type. The only shared state is the
 * Analysis, which supplies the layout queries and receives overflow reports; the folder itself
 * keeps nothing between calls.
 */
package telretra.lang.sema;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

import telretra.compat.MatchException;
import telretra.lang.ast.BinaryOperator;
import telretra.lang.ast.UnaryOperator;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.FloatingType;
import telretra.lang.types.IntegerType;
import telretra.lang.types.NullptrType;

/**
 * Folds constant operations. Operations without a constant result (shift
 * counts outside [0, W), division by zero, out-of-range or non-finite
 * floating-to-integer conversion, unsupported operand kinds) return
 * {@code null}, so callers decide the diagnostic. Signed overflow is
 * reported on the operator's span and the result is wrapped. Integer widths
 * and signedness come from the analysis layout.
 */
final class ConstantFolder {
    private final Analysis analysis;

    ConstantFolder(Analysis analysis) {
        this.analysis = analysis;
    }

    /**
     * Lowest value of the type: 0 for any unsigned type, otherwise -2^(bits-1), so a 32-bit int
     * gives -2147483648.
     */
    BigInteger minOf(CType integerType) {
        if (!analysis.layout.isSigned(integerType)) {
            return BigInteger.ZERO;
        }
        return BigInteger.ONE.shiftLeft(analysis.layout.bitsOf(integerType) - 1).negate();
    }

    /**
     * _Bool is capped at 1 whatever its storage width; otherwise a signed 8-bit type gives 2^7-1 =
     * 127 and an unsigned one 2^8-1 = 255.
     */
    BigInteger maxOf(CType integerType) {
        if (integerType.unqualified() instanceof IntegerType i && i.isBool()) {
            return BigInteger.ONE;
        }
        int bits = analysis.layout.bitsOf(integerType);
        int magnitude = analysis.layout.isSigned(integerType) ? bits - 1 : bits;
        return BigInteger.ONE.shiftLeft(magnitude).subtract(BigInteger.ONE);
    }

    /**
     * Inclusive on both ends, so exactly minOf and exactly maxOf both fit.
     */
    boolean fits(BigInteger value, CType integerType) {
        return value.compareTo(minOf(integerType)) >= 0 && value.compareTo(maxOf(integerType)) <= 0;
    }

    /** Wraps a mathematical result to a target width; _Bool normalises any non-zero value to 1. */
    IntegerValue wrap(BigInteger exact, CType type) {
        var unqualified = type.unqualified();
        if (unqualified instanceof IntegerType i && i.isBool()) {
            return new IntegerValue(exact.signum() == 0 ? BigInteger.ZERO : BigInteger.ONE, unqualified);
        }
        // BigInteger.mod never returns a negative value, so reduced lies in [0, 2^bits); for a
        // signed 8-bit type 200 stays 200, has bit 7 set and becomes 200-256 = -56, while -1 into
        // unsigned 8-bit becomes 255.
        int bits = analysis.layout.bitsOf(unqualified);
        BigInteger modulus = BigInteger.ONE.shiftLeft(bits);
        BigInteger reduced = exact.mod(modulus);
        if (analysis.layout.isSigned(unqualified) && reduced.testBit(bits - 1)) {
            reduced = reduced.subtract(modulus);
        }
        return new IntegerValue(reduced, unqualified);
    }

    /**
     * Wraps an exact arithmetic result: when the result type is signed and
     * cannot hold the value, reports CONSTANT_EXPRESSION_OVERFLOW on the
     * given span before wrapping the modular value.
     */
    IntegerValue wrapChecked(BigInteger exact, CType type, Span span) {
        // Only signed results are diagnosed; unsigned results wrap silently. For a signed 8-bit
        // type 127+1 reports the overflow and then yields -128.
        if (analysis.layout.isSigned(type) && !fits(exact, type)) {
            analysis.report(DiagnosticCode.CONSTANT_EXPRESSION_OVERFLOW, span,
                    "type", Analysis.spell(type.unqualified()), "value", exact.toString());
        }
        return wrap(exact, type);
    }

    /** Converts a constant to target, or null when the conversion has no constant result. */
    @Nullable ConstantValue convert(ConstantValue value, CType target) {
        var type = target.unqualified();
        if (type.isInteger()) {
            return toInteger(value, type);
        }
        if (type.isFloating()) {
            return toFloating(value, type);
        }
        if (type.isPointer()) {
            // An integer becomes a pointer constant only when it is zero, giving a null pointer;
            // any non-zero integer and any floating value have no constant pointer result.
            return switch (Objects.requireNonNull(value)) {
                case IntegerValue i -> i.isZero() ? new NullPointerValue(type) : null;
                case AddressValue a -> a.withType(type);
                case NullPointerValue n -> new NullPointerValue(type);
                case FloatingValue f -> null;
                default -> throw new MatchException(null, null);
            };
        }
        // nullptr_t accepts only a null pointer or an integer zero.
        if (type instanceof NullptrType) {
            return value instanceof NullPointerValue
                    || (value.isZero() && value instanceof IntegerValue) ? new NullPointerValue(type) : null;
        }
        // Any other target kind has no constant conversion.
        return null;
    }

    private @Nullable ConstantValue toInteger(ConstantValue value, CType type) {
        boolean toBool = type instanceof IntegerType i && i.isBool();
        return switch (Objects.requireNonNull(value)) {
            // Integer-to-integer conversion wraps without a diagnostic, since it is a conversion
            // and not arithmetic overflow.
            case IntegerValue i -> wrap(i.value(), type);
            case AddressValue a -> toBool ? IntegerValue.of(1, type) : null;
            case NullPointerValue n -> toBool ? IntegerValue.of(0, type) : null;
            case FloatingValue f -> {
                if (toBool) {
                    // NaN compares unequal to 0.0, so NaN converts to _Bool as 1.
                    yield IntegerValue.of(f.value() != 0.0 ? 1 : 0, type);
                }
                if (Double.isNaN(f.value()) || Double.isInfinite(f.value())) {
                    yield null;
                }
                // Truncates toward zero exactly; values outside the target range have no constant result.
                BigInteger truncated = new BigDecimal(f.value()).toBigInteger();
                // Example: 300.7 truncates to 300, which fails fits for an unsigned 8-bit type and
                // gives null; -3.9 gives -3.
                yield fits(truncated, type) ? new IntegerValue(truncated, type) : null;
            }
            default -> throw new MatchException(null, null);
        };
    }

    private @Nullable ConstantValue toFloating(ConstantValue value, CType type) {
        double result = switch (Objects.requireNonNull(value)) {
            // Large integers round to the nearest double, and magnitudes beyond the double range
            // become infinity.
            case IntegerValue i -> i.value().doubleValue();
            case FloatingValue f -> f.value();
            case AddressValue a -> Double.NaN;
            case NullPointerValue n -> Double.NaN;
            default -> throw new MatchException(null, null);
        };
        // Addresses and null pointers have no floating constant, so their NaN placeholders are
        // dropped here and never returned.
        if (value instanceof AddressValue || value instanceof NullPointerValue) {
            return null;
        }
        return floating(result, type);
    }

    FloatingValue floating(double value, CType type) {
        // For float the value is rounded to float precision and widened back, so 0.1 is stored as
        // 0.10000000149011612.
        boolean single = type.unqualified() instanceof FloatingType f && f.kind() == FloatingType.FloatingKind.FLOAT;
        return new FloatingValue(single ? (float) value : value, type.unqualified());
    }

    /**
     * Folds a unary operator. {@code span} is the operator's own span, used
     * for overflow diagnostics.
     */
    @Nullable ConstantValue unary(UnaryOperator operator, ConstantValue operand, CType resultType, Span span) {
        return switch (operator) {
            // Returns the operand unchanged, keeping its own type rather than resultType.
            case PLUS -> operand;
            case MINUS -> switch (operand) {
                // Negating the minimum, such as -(-2147483648) in a 32-bit int, reports overflow
                // and wraps back to -2147483648.
                case IntegerValue i -> wrapChecked(i.value().negate(), resultType, span);
                case FloatingValue f -> floating(-f.value(), resultType);
                default -> null;
            };
            // BigInteger.not gives -x-1, so ~0 is -1, which an unsigned 32-bit result wraps to
            // 4294967295; no overflow is reported.
            case BITWISE_NOT -> operand instanceof IntegerValue i ? wrap(i.value().not(), resultType) : null;
            // Works for every value kind through isZero and always yields an int.
            case LOGICAL_NOT -> IntegerValue.of(operand.isZero() ? 1 : 0, IntegerType.INT);
            case ADDRESS_OF, DEREFERENCE -> null;
        };
    }

    /**
     * Folds a binary operator. {@code span} is the operator's own span, used
     * for overflow diagnostics.
     */
    @Nullable ConstantValue binary(BinaryOperator operator, ConstantValue left, ConstantValue right, CType resultType, Span span) {
        // Both operands must be the same kind; mixed integer and floating operands fall through to
        // pointerBinary, which yields null for them.
        if (left instanceof IntegerValue a && right instanceof IntegerValue b) {
            return integerBinary(operator, a.value(), b.value(), resultType, span);
        }
        if (left instanceof FloatingValue a && right instanceof FloatingValue b) {
            return floatingBinary(operator, a.value(), b.value(), resultType);
        }
        return pointerBinary(operator, left, right);
    }

    private @Nullable ConstantValue integerBinary(BinaryOperator operator, BigInteger a, BigInteger b, CType resultType, Span span) {
        return switch (operator) {
            case MULTIPLY -> wrapChecked(a.multiply(b), resultType, span);
            // BigInteger division truncates toward zero and the remainder takes the dividend's
            // sign: -7/2 is -3 and -7%2 is -1; INT_MIN / -1 is caught by wrapChecked.
            case DIVIDE -> b.signum() == 0 ? null : wrapChecked(a.divide(b), resultType, span);
            case REMAINDER -> b.signum() == 0 ? null : wrapChecked(a.remainder(b), resultType, span);
            case ADD -> wrapChecked(a.add(b), resultType, span);
            case SUBTRACT -> wrapChecked(a.subtract(b), resultType, span);
            // Shifts are wrapped without an overflow diagnostic, even when a left shift drops
            // bits.
            case SHIFT_LEFT, SHIFT_RIGHT -> shift(operator, a, b, resultType);
            // Comparisons use the exact operand values, not resultType, and produce int 1 or 0.
            case LESS -> comparison(a.compareTo(b) < 0);
            case GREATER -> comparison(a.compareTo(b) > 0);
            case LESS_EQUAL -> comparison(a.compareTo(b) <= 0);
            case GREATER_EQUAL -> comparison(a.compareTo(b) >= 0);
            case EQUAL -> comparison(a.equals(b));
            case NOT_EQUAL -> comparison(!a.equals(b));
            // BigInteger bitwise operators act on infinite two's-complement values, so negative
            // operands combine correctly before wrapping.
            case BITWISE_AND -> wrap(a.and(b), resultType);
            case BITWISE_XOR -> wrap(a.xor(b), resultType);
            case BITWISE_OR -> wrap(a.or(b), resultType);
            case LOGICAL_AND, LOGICAL_OR -> null; // not folded here
        };
    }

    private @Nullable ConstantValue shift(BinaryOperator operator, BigInteger a, BigInteger b, CType resultType) {
        int width = analysis.layout.bitsOf(resultType);
        // The count is checked against the result width, so shifting a 32-bit value by 32 or by -1
        // has no constant result.
        if (b.signum() < 0 || b.compareTo(BigInteger.valueOf(width)) >= 0) {
            return null;
        }
        // BigInteger.shiftRight floors, so -8 >> 1 is -4 and -1 >> 1 stays -1.
        int count = b.intValue();
        return operator == BinaryOperator.SHIFT_LEFT
                ? wrap(a.shiftLeft(count), resultType)
                : wrap(a.shiftRight(count), resultType);
    }

    /**
     * IEEE semantics apply, so division by zero gives an infinity or NaN rather than null, and
     * every comparison with NaN except != is false.
     */
    private @Nullable ConstantValue floatingBinary(BinaryOperator operator, double a, double b, CType resultType) {
        return switch (operator) {
            case MULTIPLY -> floating(a * b, resultType);
            case DIVIDE -> floating(a / b, resultType);
            case ADD -> floating(a + b, resultType);
            case SUBTRACT -> floating(a - b, resultType);
            case LESS -> comparison(a < b);
            case GREATER -> comparison(a > b);
            case LESS_EQUAL -> comparison(a <= b);
            case GREATER_EQUAL -> comparison(a >= b);
            case EQUAL -> comparison(a == b);
            case NOT_EQUAL -> comparison(a != b);
            // Remainder, shifts, bitwise and logical operators have no floating fold.
            default -> null;
        };
    }

    private static @Nullable ConstantValue pointerBinary(BinaryOperator operator, ConstantValue left, ConstantValue right) {
        // Only null against null, or null against an address, is folded; two addresses, or an
        // integer mixed with any other kind, give null.
        boolean bothNull = left instanceof NullPointerValue && right instanceof NullPointerValue;
        boolean oneNull = (left instanceof NullPointerValue) != (right instanceof NullPointerValue)
                && (left instanceof AddressValue || right instanceof AddressValue);
        if (!bothNull && !oneNull) {
            return null;
        }
        return switch (operator) {
            // An address never equals null, so null == &x gives 0 and null != &x gives 1.
            case EQUAL -> comparison(bothNull);
            case NOT_EQUAL -> comparison(!bothNull);
            default -> null;
        };
    }

    static IntegerValue comparison(boolean result) {
        return IntegerValue.of(result ? 1 : 0, IntegerType.INT);
    }
}
