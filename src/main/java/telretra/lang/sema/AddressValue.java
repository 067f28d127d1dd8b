/*
 * Represents a constant address as what it designates plus a byte offset and pointer type;
 * withType and plus build new values, leaving this one unchanged, and spelling renders it for
 * display.
 */
package telretra.lang.sema;

import org.jspecify.annotations.Nullable;

import telretra.lang.types.CType;

/**
 * An address constant: the address of an object with static storage, of a string constant or of
 * a function, plus a byte offset into it.
 *
 * @param kind what the address designates
 * @param symbol the variable or function designated; {@code null} for a string constant
 * @param stringConstantIndex the string constant's index for {@link Kind#STRING_CONSTANT}, else -1
 * @param offset the byte offset from the start of the object
 * @param type the pointer type of the constant
 */
public record AddressValue(Kind kind, @Nullable Symbol symbol, int stringConstantIndex, long offset, CType type)
        implements ConstantValue {

    /** What an address constant designates. */
    public enum Kind { GLOBAL, STRING_CONSTANT, FUNCTION }

    /** The same address viewed as another pointer type. */
    AddressValue withType(CType newType) {
        // Both builders store the new type unqualified, so qualifiers on the pointer type never
        // reach the new value.
        return new AddressValue(kind, symbol, stringConstantIndex, offset, newType.unqualified());
    }

    /** The address {@code delta} bytes further on, as {@code newType}. */
    AddressValue plus(long delta, CType newType) {
        // delta may be negative: offset 8 plus -12 gives -4.
        return new AddressValue(kind, symbol, stringConstantIndex, offset + delta, newType.unqualified());
    }

    /** An address is never null. */
    @Override
    public boolean isZero() {
        return false;
    }

    @Override
    public String spelling() {
        // A missing symbol, or one with an empty name, is shown as <compound literal>.
        String base = kind == Kind.STRING_CONSTANT
                ? "&string#" + stringConstantIndex
                : "&" + (symbol == null || symbol.name().isEmpty() ? "<compound literal>" : symbol.name());
        // E.g. string 2 at offset 3 gives &string#2 + 3, and symbol x at offset -4 gives &x - 4.
        return offset == 0 ? base : base + (offset > 0 ? " + " : " - ") + Math.abs(offset);
    }
}
