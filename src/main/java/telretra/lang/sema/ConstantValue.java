package telretra.lang.sema;

import telretra.lang.types.CType;

/** A compile-time constant value produced by constant folding. */
public interface ConstantValue {
    CType type();

    /**
     * Used for logical negation and for conversion to null pointers.
     */
    boolean isZero();

    String spelling();
}
