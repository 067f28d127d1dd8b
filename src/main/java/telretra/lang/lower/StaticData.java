/*
 * Turns a semantic Initialization into an Image of raw bytes plus relocations for one static
 * object. encode allocates a zeroed buffer of the object's size and applies each write at its
 * offset. Strings become code units of the literal's width, and constants are encoded by the
 * target type, with bit-fields merged into their storage unit. Each address is left as zero bytes
 * with a relocation. Constants are read from the unit's semantic model and global and function
 * indices come from ModuleLowering, so both must be resolvable when an initializer is encoded.
 */
package telretra.lang.lower;

import java.util.ArrayList;
import java.util.List;

import telretra.lang.ir.IrRelocation;
import telretra.lang.lex.EncodingPrefix;
import telretra.lang.sema.AddressValue;
import telretra.lang.sema.ConstantValue;
import telretra.lang.sema.FloatingValue;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.InitialValue;
import telretra.lang.sema.InitialWrite;
import telretra.lang.sema.Initialization;
import telretra.lang.sema.IntegerValue;
import telretra.lang.sema.NullPointerValue;
import telretra.lang.sema.VariableSymbol;
import telretra.lang.source.Span;
import telretra.lang.types.CType;

/**
 * Encodes the static initializer of an object into its initial bytes, little-endian. Addresses
 * cannot be known before the program is laid out, so each address constant leaves zero bytes and a
 * relocation naming the global, string or function it points into.
 */
final class StaticData {

    /** An encoded initializer: the object's bytes and the relocations to apply to them. */
    static final class Image {
        final byte[] bytes;
        final List<IrRelocation> relocations;

        Image(byte[] bytes, List<IrRelocation> relocations) {
            this.bytes = bytes;
            this.relocations = relocations;
        }
    }

    private final ModuleLowering module;

    StaticData(ModuleLowering module) {
        this.module = module;
    }

    /** The byte width of one code unit of a string literal with this prefix. */
    static int unitSize(EncodingPrefix prefix) {
        // An 8-bit prefix gives 1 byte per unit, a 16-bit prefix 2 and a 32-bit prefix 4.
        return prefix.codeUnitBits() / 8;
    }

    /** Writes the low {@code width} bytes of {@code value} at {@code offset}, least significant first. */
    static void putLittleEndian(byte[] bytes, int offset, long value, int width) {
        for (int i = 0; i < width; i++) {
            // The unsigned shift takes each byte in turn, so 0x1234 with width 2 writes 0x34 and
            // then 0x12, and any bytes above the width are dropped.
            bytes[offset + i] = (byte) (value >>> (8 * i));
        }
    }

    /** Encodes a constant initialization: every write must hold a constant or a string. */
    Image encode(Initialization initialization) {
        // New arrays are zero-filled, so bytes that no write covers stay zero, and null pointers
        // and relocated addresses depend on that. toIntExact throws if the size exceeds an int.
        byte[] bytes = new byte[Math.toIntExact(initialization.size())];
        List<IrRelocation> relocations = new ArrayList<>();
        for (InitialWrite write : initialization.writes()) {
            int offset = Math.toIntExact(write.offset());
            switch (write.value()) {
                case InitialValue.StringValue string -> {
                    int unit = unitSize(string.literal().prefix());
                    int[] units = string.literal().codeUnits();
                    // The loop stops at both copiedUnits and the literal's length, so with
                    // copiedUnits 3 and a six-unit literal only units 0 to 2 are written, and a
                    // shorter literal leaves the rest of the buffer zero.
                    for (int i = 0; i < string.copiedUnits() && i < units.length; i++) {
                        putLittleEndian(bytes, offset + i * unit, units[i], unit);
                    }
                }
                case InitialValue.ExpressionValue expression -> {
                    ConstantValue constant = expression.constant();
                    // When the write carries no constant, the model is asked; an expression with
                    // no constant in either place fails with IllegalStateException.
                    if (constant == null) {
                        constant = module.model.constantValue(expression.expression()).orElseThrow(
                                () -> new IllegalStateException("Static initializer is not constant: " + write));
                    }
                    constant(bytes, write, constant, expression.expression().span(), relocations);
                }
            }
        }
        return new Image(bytes, relocations);
    }

    private void constant(byte[] bytes, InitialWrite write, ConstantValue constant, Span span,
            List<IrRelocation> relocations) {
        int offset = Math.toIntExact(write.offset());
        int width = Math.toIntExact(write.size());
        CType type = write.type().unqualified();
        switch (constant) {
            case IntegerValue integer -> {
                long value = integer.longValue();
                // An integer constant written to a floating object is stored as a floating value,
                // so 3 written to a double is stored as the bits of 3.0.
                if (type.isFloating()) {
                    putFloating(bytes, offset, width, value);
                } else if (write.isBitField()) {
                    putBits(bytes, offset, width, write.bitOffset(), write.bitWidth(), value);
                } else {
                    // For a bool any nonzero value is stored as 1, so 2 becomes 1. Other integers
                    // keep only their low width bytes.
                    putLittleEndian(bytes, offset, module.representation.shape(type).isBool() && value != 0
                            ? 1 : value, width);
                }
            }
            case FloatingValue floating -> {
                if (type.isFloating()) {
                    putFloating(bytes, offset, width, floating.value());
                } else {
                    // A floating constant written to an integer object is cast to long first,
                    // which truncates toward zero, so 2.9 is stored as 2.
                    putLittleEndian(bytes, offset, (long) floating.value(), width);
                }
            }
            case NullPointerValue _ -> {
                // The bytes are already zero.
            }
            // The relocation sits at the write's offset and carries the address's own byte offset
            // as its addend, and the bytes themselves stay zero.
            case AddressValue address -> relocations.add(switch (address.kind()) {
                case GLOBAL -> new IrRelocation(offset, IrRelocation.Kind.GLOBAL,
                        module.globalIndex((VariableSymbol) address.symbol()), address.offset());
                case STRING_CONSTANT -> new IrRelocation(offset, IrRelocation.Kind.STRING,
                        address.stringConstantIndex(), address.offset());
                case FUNCTION -> new IrRelocation(offset, IrRelocation.Kind.FUNCTION,
                        module.functionAddressIndex((FunctionSymbol) address.symbol(), span), address.offset());
            });
        }
    }

    private static void putFloating(byte[] bytes, int offset, int width, double value) {
        if (width == 4) {
            // Width 4 stores the float bits of the narrowed double; any other width stores all 8
            // bytes of the double.
            putLittleEndian(bytes, offset, Float.floatToRawIntBits((float) value), 4);
        } else {
            putLittleEndian(bytes, offset, Double.doubleToRawLongBits(value), 8);
        }
    }

    /** Merges a bit-field's value into the storage unit at {@code offset}. */
    private static void putBits(byte[] bytes, int offset, int width, int bitOffset, int bitWidth, long value) {
        long unit = 0;
        for (int i = 0; i < width; i++) {
            // The storage unit is read back first, so bit-fields already merged into it by earlier
            // writes are kept.
            unit |= (bytes[offset + i] & 0xFFL) << (8 * i);
        }
        // A width of 64 or more gives all ones, because 1L << 64 would wrap to 1. For bitOffset 3
        // and bitWidth 4 the mask is 0x78.
        long mask = (bitWidth >= 64 ? -1L : (1L << bitWidth) - 1L) << bitOffset;
        // Value bits above bitWidth are cut off by the mask, so 0x1F written to a 4-bit field
        // stores 0xF.
        unit = (unit & ~mask) | ((value << bitOffset) & mask);
        putLittleEndian(bytes, offset, unit, width);
    }
}
