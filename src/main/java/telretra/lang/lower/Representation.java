/*
 * Maps C types to the IR's register and memory types, taking sizes and alignments from the data
 * layout. registerType picks the register class, memoryType picks the load or store width from the
 * object's size, and shape gives the width and signedness that loadsSigned and other callers build
 * on. Enums resolve through their underlying type, and types with no representation throw
 * IllegalArgumentException.
 */
package telretra.lang.lower;

import telretra.lang.ir.IrMemoryType;
import telretra.lang.ir.IrType;
import telretra.lang.types.ArrayType;
import telretra.lang.types.BitIntType;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.EnumType;
import telretra.lang.types.FloatingType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.IntegerKind;
import telretra.lang.types.IntegerType;
import telretra.lang.types.NullptrType;
import telretra.lang.types.PointerType;
import telretra.lang.types.StructType;
import telretra.lang.types.UnionType;
import telretra.lang.types.VoidType;

/**
 * How C values are represented: the register type of a scalar, the memory access of an object,
 * and the width and signedness of an integer within its register.
 *
 * <p>Integers of up to 32 bits, and floats, sit in 32-bit registers; wider integers, pointers and
 * doubles in 64-bit ones. Arrays and functions stand for their address, and so do records.
 */
final class Representation {

    /**
     * The bits an integer value occupies and the register that holds it. A value narrower than its
     * register is kept extended by its signedness.
     *
     * @param bits   the value's width
     * @param signed whether the value is signed
     * @param isBool whether the value is a {@code bool}, holding only 0 or 1
     */
    record IntegerShape(int bits, boolean signed, boolean isBool) {

        /** The width of the register: 32 or 64. */
        int registerBits() {
            // A 17-bit value lives in a 32-bit register and a 33-bit value in a 64-bit one, so bit
            // counts of exactly 32 and 64 fill their register.
            return bits <= 32 ? 32 : 64;
        }

        /** Whether the value uses every bit of its register. */
        boolean fillsRegister() {
            // False for narrow values such as a 16-bit short or a bool, whose upper register bits
            // are kept extended by their signedness.
            return bits == registerBits();
        }

        /** The register type holding the value. */
        IrType registerType() {
            return registerBits() == 32 ? IrType.I32 : IrType.I64;
        }
    }

    private final DataLayout layout;

    Representation(DataLayout layout) {
        this.layout = layout;
    }

    /** The data layout sizes and alignments come from. */
    DataLayout layout() {
        return layout;
    }

    long sizeOf(CType type) {
        return layout.sizeOf(type);
    }

    int alignmentOf(CType type) {
        return layout.alignmentOf(type);
    }

    /** The type of the register holding a value of {@code type}. */
    IrType registerType(CType type) {
        return switch (type.unqualified()) {
            // Enums and _BitInt take the integer path through shape, so an unsigned _BitInt(40) is
            // held in an I64.
            case IntegerType _, EnumType _, BitIntType _ -> shape(type).registerType();
            case FloatingType floating ->
                    floating.kind() == FloatingType.FloatingKind.FLOAT ? IrType.F32 : IrType.F64;
            // Aggregates and functions get I64 because their register holds an address rather than
            // their contents.
            case PointerType _, NullptrType _, ArrayType _, FunctionType _, StructType _, UnionType _ ->
                    IrType.I64;
            case VoidType _ -> throw new IllegalArgumentException("void has no register type");
        };
    }

    /** The memory access that reads or writes a scalar object of {@code type}. */
    IrMemoryType memoryType(CType type) {
        CType unqualified = type.unqualified();
        // Floating types are handled first, ahead of the size switch below, so they always get a
        // floating access rather than an integer one of the same size.
        if (unqualified instanceof FloatingType) {
            return registerType(unqualified) == IrType.F32 ? IrMemoryType.F32 : IrMemoryType.F64;
        }
        if (unqualified.isScalar() || unqualified.isPointer() || unqualified instanceof NullptrType) {
            // The access width follows the layout's size, so a 2-byte short uses I16. A size other
            // than 1, 2, 4 or 8 throws.
            return switch ((int) sizeOf(unqualified)) {
                case 1 -> IrMemoryType.I8;
                case 2 -> IrMemoryType.I16;
                case 4 -> IrMemoryType.I32;
                case 8 -> IrMemoryType.I64;
                default -> throw new IllegalArgumentException("No memory access for " + type);
            };
        }
        throw new IllegalArgumentException("No memory access for " + type);
    }

    /** Whether a narrow load of {@code type} sign-extends. */
    boolean loadsSigned(CType type) {
        CType unqualified = type.unqualified();
        // Pointers are not integers here, so loads of them never sign-extend, even though shape
        // accepts pointers.
        return unqualified.isInteger() && shape(unqualified).signed();
    }

    /** The shape of an integer, or of a pointer seen as an unsigned 64-bit integer. */
    IntegerShape shape(CType type) {
        return switch (type.unqualified()) {
            case IntegerType integer -> new IntegerShape(integer.kind().bits(), integer.kind().isSigned(),
                    integer.kind() == IntegerKind.BOOL);
            // An enum takes the shape of its declaration's underlying type, so an enum over
            // unsigned char is an unsigned 8-bit value.
            case EnumType enumeration -> shape(enumeration.declaration().underlyingType());
            case BitIntType bitInt -> new IntegerShape(bitInt.width(), bitInt.isSigned(), false);
            // Pointers and nullptr are treated as unsigned 64-bit values that fill their register.
            case PointerType _, NullptrType _ -> new IntegerShape(64, false, false);
            default -> throw new IllegalArgumentException("Not an integer type: " + type);
        };
    }
}
