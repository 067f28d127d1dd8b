package telretra.lang.sema;

import telretra.lang.types.CType;

/** A compile-time constant value produced by constant folding. */
public sealed interface ConstantValue
        permits IntegerValue, FloatingValue, NullPointerValue, AddressValue {
    CType type();

    /**
     * Used for logical negation and for conversion to null pointers.
     */
    boolean isZero();

    String spelling();
}
