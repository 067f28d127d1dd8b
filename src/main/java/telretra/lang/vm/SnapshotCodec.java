/*
 * Converts spans and diagnostics to and from a fixed binary layout on DataOutput and DataInput
 * streams. A diagnostic is written as its code id, severity name, span and tagged argument map,
 * then a counted list of notes, each with a name, span and arguments. readDiagnostic consumes the
 * fields in exactly that order, so both sides must change together. Readers turn bad counts,
 * unknown codes, severities or tags, and rejected spans into IOException. Some argument types
 * change on a round trip: Float comes back as Double, numbers other than Integer as Long, and
 * Phrase as its id String.
 */
package telretra.lang.vm;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.diag.Phrase;
import telretra.lang.diag.Severity;
import telretra.lang.source.Span;

/**
 * Binary encoders and decoders for source spans, structured diagnostics and their
 * type-tagged arguments.
 */
final class SnapshotCodec {
    /**
     * Each argument value is preceded by one of these tag bytes, and the numbers are part of the
     * stored format, so changing one makes earlier snapshots decode as the wrong type or fail.
     */
    private static final byte TAG_STRING = 0;
    private static final byte TAG_LONG = 1;
    private static final byte TAG_DOUBLE = 2;
    private static final byte TAG_BOOLEAN = 3;
    private static final byte TAG_INT = 4;

    private SnapshotCodec() {
    }

    /**
     * Writes exactly twelve bytes, three big-endian ints, which is the fixed size readSpan
     * consumes.
     */
    static void writeSpan(Span span, DataOutput output) throws IOException {
        output.writeInt(span.sourceId());
        output.writeInt(span.start());
        output.writeInt(span.end());
    }

    static Span readSpan(DataInput input) throws IOException {
        int sourceId = input.readInt();
        int start = input.readInt();
        int end = input.readInt();
        // The Span constructor's own argument checks become IOException, so a corrupt snapshot is
        // reported the same way as any other read failure.
        try {
            return new Span(sourceId, start, end);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Corrupt span: " + exception.getMessage());
        }
    }

    /** Reads a non-negative entry count, rejecting counts above {@code maximum}. */
    static int count(DataInput input, int maximum) throws IOException {
        int count = input.readInt();
        // The count is bounded before anything is allocated, so a corrupt value such as
        // 2,000,000,000 cannot size a huge list; zero is accepted and yields an empty collection.
        if (count < 0 || count > maximum) {
            throw new IOException("Corrupt count " + count);
        }
        return count;
    }

    /** Reads a non-negative count whose elements of {@code minimumElementBytes} each fit in the remaining input. */
    static int sized(DataInputStream input, int minimumElementBytes) throws IOException {
        int count = input.readInt();
        // The product is taken as long so it cannot overflow: a count of 1,000,000,000 with
        // 12-byte elements needs 12,000,000,000 bytes, which would wrap as an int. available()
        // only reports what can be read without blocking, so the check is only as tight as that
        // estimate.
        if (count < 0 || (long) count * minimumElementBytes > input.available()) {
            throw new IOException("Corrupt count " + count + " for the remaining input");
        }
        return count;
    }

    static void writeDiagnostic(Diagnostic diagnostic, DataOutput output) throws IOException {
        // writeUTF limits each string to 65,535 encoded bytes and throws UTFDataFormatException
        // beyond that.
        output.writeUTF(diagnostic.code().id());
        output.writeUTF(diagnostic.severity().name());
        writeSpan(diagnostic.span(), output);
        writeArguments(diagnostic.arguments(), output);
        output.writeInt(diagnostic.notes().size());
        for (DiagnosticNote note : diagnostic.notes()) {
            output.writeUTF(note.name());
            writeSpan(note.span(), output);
            writeArguments(note.arguments(), output);
        }
    }

    static Diagnostic readDiagnostic(DataInput input) throws IOException {
        DiagnosticCode code = DiagnosticCode.byId(input.readUTF())
                .orElseThrow(() -> new IOException("Unknown diagnostic code in snapshot"));
        Severity severity;
        try {
            severity = Severity.valueOf(input.readUTF());
        } catch (IllegalArgumentException exception) {
            throw new IOException("Unknown severity in snapshot");
        }
        Span span = readSpan(input);
        Map<String, Object> arguments = readArguments(input);
        // The 65,536 cap, the same one used for argument maps, also bounds the list's initial
        // capacity.
        int noteCount = count(input, 65_536);
        List<DiagnosticNote> notes = new ArrayList<>(noteCount);
        for (int index = 0; index < noteCount; index++) {
            String name = input.readUTF();
            Span noteSpan = readSpan(input);
            notes.add(new DiagnosticNote(name, noteSpan, readArguments(input)));
        }
        return new Diagnostic(code, severity, span, arguments, notes);
    }

    private static void writeArguments(Map<String, Object> arguments, DataOutput output) throws IOException {
        output.writeInt(arguments.size());
        for (Map.Entry<String, Object> argument : arguments.entrySet()) {
            output.writeUTF(argument.getKey());
            Object value = argument.getValue();
            // Case order matters: Float is widened to double under the double tag. Integer must
            // come before the general Number case, which narrows every other number, Short or Long
            // alike, through longValue. A null value makes the pattern switch throw
            // NullPointerException rather than IOException.
            switch (value) {
                case String string -> {
                    output.writeByte(TAG_STRING);
                    output.writeUTF(string);
                }
                case Boolean bool -> {
                    output.writeByte(TAG_BOOLEAN);
                    output.writeBoolean(bool);
                }
                case Double real -> {
                    output.writeByte(TAG_DOUBLE);
                    output.writeDouble(real);
                }
                case Float real -> {
                    output.writeByte(TAG_DOUBLE);
                    output.writeDouble(real.floatValue());
                }
                case Integer integer -> {
                    output.writeByte(TAG_INT);
                    output.writeInt(integer);
                }
                case Number number -> {
                    output.writeByte(TAG_LONG);
                    output.writeLong(number.longValue());
                }
                // A Phrase is stored only as its id under the string tag, so it reads back as a
                // plain String.
                case Phrase phrase -> {
                    output.writeByte(TAG_STRING);
                    output.writeUTF(phrase.id());
                }
                default -> throw new IOException(
                        "Unsupported diagnostic argument " + value.getClass());
            }
        }
    }

    private static Map<String, Object> readArguments(DataInput input) throws IOException {
        int count = count(input, 65_536);
        // The map keeps entries in stream order, which is the writer's iteration order; a repeated
        // name keeps only its last value.
        Map<String, Object> arguments = new LinkedHashMap<>();
        for (int index = 0; index < count; index++) {
            String name = input.readUTF();
            byte tag = input.readByte();
            Object value =
                    switch (tag) {
                        case TAG_STRING -> input.readUTF();
                        case TAG_BOOLEAN -> input.readBoolean();
                        case TAG_INT -> input.readInt();
                        case TAG_LONG -> input.readLong();
                        case TAG_DOUBLE -> input.readDouble();
                        default -> throw new IOException("Unknown argument tag " + tag);
                    };
            arguments.put(name, value);
        }
        return arguments;
    }
}
