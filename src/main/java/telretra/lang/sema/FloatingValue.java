/*
 * A folded floating constant whose type is checked at construction to be floating.
 */
package telretra.lang.sema;

import telretra.lang.types.CType;
import telretra.lang.types.FloatingType;

/** Constant floating value; a {@code float} constant holds its value already rounded to single precision. */
public record FloatingValue(double value, CType type) implements ConstantValue {
    public FloatingValue {
        if (!type.isFloating()) throw new IllegalArgumentException("Not a floating type: " + type);
    }

    /** Both zeros are zero; NaN is not. */
    @Override
    public boolean isZero() {
        // In Java -0.0 == 0.0 holds, and NaN compares unequal to everything.
        return value == 0.0;
    }

    @Override
    public String spelling() {
        // Float constants print at float precision, so 0.1f spells "0.1" rather than its widened
        // double digits.
        return type.unqualified() instanceof FloatingType f && f.kind() == FloatingType.FloatingKind.FLOAT
                ? Float.toString((float) value)
                : Double.toString(value);
    }
}
