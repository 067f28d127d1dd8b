/*
 * Lists the representation changes between register types. Each records the single type it
 * produces and the set of source types it takes, and IrInstruction.Convert uses result as the type
 * of the register it writes.
 */
package telretra.lang.ir;

import java.util.EnumSet;
import java.util.Set;

/**
 * A change of representation between register types. Each conversion is named after the
 * bytecode operation that performs it.
 */
public enum IrConversion {
    /** Sign-extends the low 8 bits. */
    SEXT_I8(IrType.I32, IrType.I32),
    /** Sign-extends the low 16 bits. */
    SEXT_I16(IrType.I32, IrType.I32),
    /** Zero-extends the low 8 bits. */
    ZEXT_I8(IrType.I32, IrType.I32),
    /** Zero-extends the low 16 bits. */
    ZEXT_I16(IrType.I32, IrType.I32),
    /**
     * The constructor takes the result first and the source second: SEXT_I32 turns an I32 into an
     * I64, while TRUNC_I32 below turns an I64 into an I32.
     */
    SEXT_I32(IrType.I64, IrType.I32),
    ZEXT_I32(IrType.I64, IrType.I32),
    TRUNC_I32(IrType.I32, IrType.I64),
    /** Any nonzero integer becomes 1. */
    TO_BOOL(IrType.I32, IrType.I32, IrType.I64),
    I32_TO_F32(IrType.F32, IrType.I32),
    I32_TO_F64(IrType.F64, IrType.I32),
    U32_TO_F32(IrType.F32, IrType.I32),
    U32_TO_F64(IrType.F64, IrType.I32),
    I64_TO_F32(IrType.F32, IrType.I64),
    I64_TO_F64(IrType.F64, IrType.I64),
    U64_TO_F32(IrType.F32, IrType.I64),
    U64_TO_F64(IrType.F64, IrType.I64),
    F32_TO_I32(IrType.I32, IrType.F32),
    F32_TO_I64(IrType.I64, IrType.F32),
    F64_TO_I32(IrType.I32, IrType.F64),
    F64_TO_I64(IrType.I64, IrType.F64),
    F32_TO_U32(IrType.I32, IrType.F32),
    F32_TO_U64(IrType.I64, IrType.F32),
    F64_TO_U32(IrType.I32, IrType.F64),
    F64_TO_U64(IrType.I64, IrType.F64),
    F32_TO_F64(IrType.F64, IrType.F32),
    F64_TO_F32(IrType.F32, IrType.F64);

    private final IrType result;
    private final Set<IrType> sources;

    /**
     * Extra source types arrive through the varargs array, which is how TO_BOOL accepts both I32
     * and I64. EnumSet.of keeps them as a set, so a repeated type is stored once.
     */
    IrConversion(IrType result, IrType source, IrType... more) {
        this.result = result;
        this.sources = EnumSet.of(source, more);
    }

    /** The type of the converted value. */
    public IrType result() {
        return result;
    }

    /** Whether an operand of {@code source} type can be converted. */
    public boolean accepts(IrType source) {
        return sources.contains(source);
    }
}
