/*
 * Holds an exact integer constant with its type, rejecting non-integer types when the record is
 * built.
 */
package telretra.lang.sema;

import java.math.BigInteger;

import telretra.lang.types.CType;

/** Exact constant integer value. */
public record IntegerValue(BigInteger value, CType type) implements ConstantValue {
    public IntegerValue {
        if (!type.isInteger()) throw new IllegalArgumentException("Not an integer type: " + type);
    }

    public static IntegerValue of(long value, CType type) {
        return new IntegerValue(BigInteger.valueOf(value), type);
    }

    /**
     * Keeps only the low 64 bits when the value is outside long range, so 2^64 gives 0.
     */
    public long longValue() {
        return value.longValue();
    }

    @Override
    public boolean isZero() {
        return value.signum() == 0;
    }

    @Override
    public String spelling() {
        return value.toString();
    }
}
