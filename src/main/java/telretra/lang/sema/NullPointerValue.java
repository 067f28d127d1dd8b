/*
 * A constant null pointer: it always counts as zero and always spells "nullptr", whatever its
 * type.
 */
package telretra.lang.sema;

import telretra.lang.types.CType;

/** A constant null pointer of a pointer type or of {@code nullptr_t}. */
public record NullPointerValue(CType type) implements ConstantValue {
    @Override
    public boolean isZero() {
        return true;
    }

    @Override
    public String spelling() {
        return "nullptr";
    }
}
