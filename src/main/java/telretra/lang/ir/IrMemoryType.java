/*
 * Maps each memory access width to its byte count and to the register type it moves through. Load
 * uses registerType for its destination, so I8 and I16 accesses go through I32 registers.
 */
package telretra.lang.ir;

/** The width and kind of a memory access, and the register type it reads into or writes from. */
public enum IrMemoryType {
    I8(1, IrType.I32),
    I16(2, IrType.I32),
    I32(4, IrType.I32),
    I64(8, IrType.I64),
    F32(4, IrType.F32),
    F64(8, IrType.F64);

    private final int bytes;
    private final IrType registerType;

    IrMemoryType(int bytes, IrType registerType) {
        this.bytes = bytes;
        this.registerType = registerType;
    }

    /** The number of bytes accessed. */
    public int bytes() {
        return bytes;
    }

    /** The type of the register a load fills or a store reads. */
    public IrType registerType() {
        return registerType;
    }
}
