/*
 * Encodes a whole BytecodeProgram as big-endian ints, booleans and modified-UTF-8 strings through
 * a DataOutputStream over an in-memory buffer. Every list is written as its size followed by its
 * items. toBytes writes the top-level parts in a fixed order, while writeFunction, writeBytes and
 * writeSpan encode the nested records, so a reader must consume fields in exactly this order.
 */
package telretra.lang.bytecode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import telretra.lang.source.Span;

/**
 * Writes a {@link BytecodeProgram} as one deterministic byte string: equal programs give equal
 * bytes, so the bytes can stand for the program (the VM hashes them into its load identity).
 */
public final class Serializer {

    /** The first four bytes of every serialized program. */
    private static final int MAGIC = 0x54_42_43_00; // "TBC\0"

    private Serializer() {
    }

    /** Every part of the program, in declaration order, after the magic and format version. */
    public static byte[] toBytes(BytecodeProgram program) {
        // The capacity is only a starting size of 64 bytes plus four bytes per code word; the
        // buffer grows as needed.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(64 + 4 * program.codeSize());
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeInt(BytecodeProgram.FORMAT_VERSION);
            out.writeInt(program.functions().size());
            for (FunctionInfo function : program.functions()) {
                writeFunction(function, out);
            }
            int[] code = program.code();
            // The word count comes first so a reader knows how many ints of code follow.
            out.writeInt(code.length);
            for (int word : code) {
                out.writeInt(word);
            }
            out.writeInt(program.constants().size());
            for (ConstantEntry constant : program.constants()) {
                // Constant kinds are written by enum name, so renaming a kind changes the bytes,
                // but reordering the kinds does not.
                out.writeUTF(constant.kind().name());
                out.writeInt(constant.alignment());
                writeBytes(constant.bytes(), out);
            }
            out.writeInt(program.globals().size());
            for (GlobalInfo global : program.globals()) {
                out.writeUTF(global.name());
                out.writeInt(global.size());
                out.writeInt(global.alignment());
                writeBytes(global.initialBytes(), out);
                out.writeUTF(global.typeSpelling());
                out.writeBoolean(global.isConst());
                writeSpan(global.declaration(), out);
            }
            out.writeInt(program.syscalls().size());
            for (SyscallImport syscall : program.syscalls()) {
                out.writeUTF(syscall.name());
                out.writeUTF(syscall.signature());
                out.writeInt(syscall.argumentCount());
                out.writeInt(syscall.cost());
            }
            out.writeInt(program.entryFunction());
            out.writeInt(program.sourcePaths().size());
            for (String path : program.sourcePaths()) {
                out.writeUTF(path);
            }
        } catch (IOException e) {
            // Every DataOutputStream write declares IOException, so it is wrapped here to keep
            // toBytes free of a throws clause.
            throw new UncheckedIOException("In-memory serialization cannot fail", e);
        }
        // Read after the try block, so the DataOutputStream has already been closed and flushed
        // into the buffer.
        return bytes.toByteArray();
    }

    /**
     * Writes the function's header fields, then three counted lists (frame regions, span-table
     * entries and register debug records), and the function's own span last.
     */
    private static void writeFunction(FunctionInfo function, DataOutputStream out) throws IOException {
        out.writeUTF(function.name());
        out.writeInt(function.entryPc());
        out.writeInt(function.codeLength());
        out.writeInt(function.registerCount());
        out.writeInt(function.parameterCount());
        out.writeInt(function.frameBytes());
        out.writeInt(function.frameRegions().size());
        for (FrameRegion region : function.frameRegions()) {
            out.writeInt(region.offset());
            out.writeInt(region.size());
            out.writeUTF(region.name());
            out.writeUTF(region.typeSpelling());
            writeSpan(region.declaration(), out);
            writeSpan(region.scope(), out);
        }
        out.writeInt(function.spanTable().entries().size());
        for (SpanTable.SpanEntry entry : function.spanTable().entries()) {
            out.writeInt(entry.pc());
            writeSpan(entry.span(), out);
        }
        out.writeInt(function.registerDebug().size());
        for (RegisterDebugInfo register : function.registerDebug()) {
            out.writeInt(register.register());
            out.writeUTF(register.name());
            out.writeUTF(register.typeSpelling());
            writeSpan(register.declaration(), out);
            writeSpan(register.scope(), out);
            out.writeBoolean(register.initialisedOnly());
        }
        writeSpan(function.span(), out);
    }

    /**
     * Length-prefixed so a reader knows how many raw bytes follow; an empty array writes just the
     * int 0.
     */
    private static void writeBytes(byte[] value, DataOutputStream out) throws IOException {
        out.writeInt(value.length);
        out.write(value);
    }

    /**
     * Always twelve bytes: source id, start and end as three ints.
     */
    private static void writeSpan(Span span, DataOutputStream out) throws IOException {
        out.writeInt(span.sourceId());
        out.writeInt(span.start());
        out.writeInt(span.end());
    }
}
