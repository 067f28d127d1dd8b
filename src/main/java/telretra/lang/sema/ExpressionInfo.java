/*
 * Records what analysis learned about one expression and, through the nested Location, where a
 * translation-time address points. The factories cover the common shapes: rvalues may carry a
 * folded constant, lvalues a location, and none of them sets isBitField. A Location is built from
 * a symbol, a string constant index, an address constant or the null base. plus shifts it as
 * offsets add up, and addressConstant turns it back into a constant when the address itself is the
 * value.
 */
package telretra.lang.sema;

import org.jspecify.annotations.Nullable;

import telretra.lang.types.CType;

/**
 * The analysis of one expression: its type before value conversions, its value category, its
 * folded constant (or {@code null}), the object it designates when that is known at translation
 * time (or {@code null}), and whether it designates a bit-field.
 */
record ExpressionInfo(
        CType type,
        ValueCategory category,
        @Nullable ConstantValue constant,
        @Nullable Location location,
        boolean isBitField) {

    /**
     * An rvalue with no folded constant.
     */
    static ExpressionInfo rvalue(CType type) {
        return rvalue(type, null);
    }

    static ExpressionInfo rvalue(CType type, @Nullable ConstantValue constant) {
        return new ExpressionInfo(type, ValueCategory.RVALUE, constant, null, false);
    }

    /**
     * An lvalue never carries a constant here. The location may be null when the designated object
     * is not known at translation time.
     */
    static ExpressionInfo lvalue(CType type, @Nullable Location location) {
        return new ExpressionInfo(type, ValueCategory.LVALUE, null, location, false);
    }

    /**
     * Category, location and the bit-field flag are kept; only the constant changes.
     */
    ExpressionInfo withConstant(@Nullable ConstantValue newConstant) {
        return new ExpressionInfo(type, category, newConstant, location, isBitField);
    }

    /**
     * A position known at translation time: a byte offset into a declared object or function, into
     * a string constant, or from a null base pointer (as {@code offsetof} expands to).
     *
     * @param symbol the designated variable or function; {@code null} for the other two bases
     * @param stringConstantIndex the string constant's index, or -1
     * @param isNullBased whether the position counts from a null pointer
     * @param offset the byte offset from the base
     */
    record Location(@Nullable Symbol symbol, int stringConstantIndex, boolean isNullBased, long offset) {

        static Location of(Symbol symbol) {
            return new Location(symbol, -1, false, 0);
        }

        static Location ofString(int index) {
            return new Location(null, index, false, 0);
        }

        /** The position an address constant points at. */
        static Location of(AddressValue address) {
            // The null-based flag is always false here, so an address constant never yields a
            // null-based position.
            return new Location(address.symbol(), address.stringConstantIndex(), false, address.offset());
        }

        static Location nullBased() {
            return new Location(null, -1, true, 0);
        }

        /**
         * Offsets simply add: plus(8) on a location at offset 4 gives offset 12, with the same
         * base.
         */
        Location plus(long delta) {
            return new Location(symbol, stringConstantIndex, isNullBased, offset + delta);
        }

        /**
         * The address of this position as a constant of {@code pointerType}: an address constant
         * for an object with static storage, a function or a string constant, a null pointer for
         * the null base itself; {@code null} when the address is not a translation-time constant
         * (an automatic object, or a nonzero offset from a null base, which only the cast to an
         * integer type folds).
         */
        @Nullable ConstantValue addressConstant(CType pointerType) {
            // Qualifiers are dropped, so the constant's type is the unqualified pointer type.
            CType type = pointerType.unqualified();
            if (isNullBased) {
                // A null base at offset 0 is a null pointer. At offset 16 it gives null, so
                // offsetof-style positions fold only through the integer cast.
                return offset == 0 ? new NullPointerValue(type) : null;
            }
            // A null symbol leaves a string constant or nothing as the base; index -1 marks no
            // string and yields null.
            return switch (symbol) {
                case null -> stringConstantIndex < 0 ? null
                        : new AddressValue(AddressValue.Kind.STRING_CONSTANT, null, stringConstantIndex, offset, type);
                // An object without static storage has no fixed address, so it folds to nothing.
                case VariableSymbol variable -> variable.hasStaticStorage()
                        ? new AddressValue(AddressValue.Kind.GLOBAL, variable, -1, offset, type)
                        : null;
                case FunctionSymbol function ->
                        new AddressValue(AddressValue.Kind.FUNCTION, function, -1, offset, type);
                // Other symbol kinds, such as labels, have no address constant.
                default -> null;
            };
        }
    }
}
