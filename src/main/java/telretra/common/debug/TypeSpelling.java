/*
 * Parses the text of a C type into a byte width, a signedness, array dimensions and a pointer
 * depth, then uses that description to render raw little-endian memory as a readable value. parse
 * strips qualifiers, takes off array suffixes and trailing stars, then hands the remaining name to
 * scalar to classify. format walks the dimensions recursively, splitting the byte range into one
 * slice per element, and prints each leaf as a number, boolean, character, pointer or hex.
 */
package telretra.common.debug;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.types.IntegerKind;

/**
 * width is in bytes; dims lists array lengths outermost first, with 0 for an unsized or [*]
 * dimension.
 */
@RecordInfo({ "base", "width", "signed", "dims", "pointerDepth" })
public record TypeSpelling(Base base, int width, boolean signed, List<Integer> dims, int pointerDepth) {
    // nullptr_t is given POINTER with a pointerDepth of 0.
    public enum Base {
        BOOL, CHAR, INTEGER, FLOATING, POINTER, RECORD, OTHER
    }

    public TypeSpelling {
        dims = RuntimeCompat.listCopyOf(dims);
    }

    // Group 1 is the optional unsigned prefix. Since matches() is used, nothing may follow the
    // closing parenthesis.
    private static final Pattern BIT_INT = Pattern.compile("^(unsigned )?_BitInt\\((\\d+)\\)");
    private static final Pattern DIMENSION = Pattern.compile("\\[(\\d*|\\*)\\]");
    // Every pointer gets this width, whatever it points to.
    private static final int POINTER_SIZE = 8;
    // Byte width for a _BitInt wider than 64 bits, and also the most bytes hex prints.
    private static final int WIDE_WIDTH = 16;
    private static final int TEXT_CODES = 16;

    public static TypeSpelling parse(String spelling) {
        // Leading qualifiers go first, so "const unsigned int" reaches scalar as "unsigned int".
        String text = stripQualifiers(spelling.trim());
        List<Integer> dims = new ArrayList<>();
        Matcher dimension = DIMENSION.matcher(text);
        int firstDimension = -1;
        // Dimensions are gathered left to right, so "int [2][3]" gives dims [2, 3].
        while (dimension.find()) {
            if (firstDimension < 0) {
                firstDimension = dimension.start();
            }
            String length = dimension.group(1);
            dims.add(length.isEmpty() || length.equals("*") ? 0 : Integer.parseInt(length));
        }
        if (firstDimension >= 0) {
            text = text.substring(0, firstDimension).trim();
        }
        // A "(*" marks a pointer to a function or an array; it becomes one pointer, and any
        // dimensions already found are dropped.
        if (text.contains("(*")) {
            return new TypeSpelling(Base.POINTER, POINTER_SIZE, false, RuntimeCompat.listOf(), 1);
        }
        int pointerDepth = 0;
        // Suffixes are peeled from the right, but only stars are counted: "char *const *" gives
        // depth 2 and the base "char".
        for (String trailing = trailing(text); trailing != null; trailing = trailing(text)) {
            if (trailing.equals("*")) {
                pointerDepth++;
            }
            text = text.substring(0, text.length() - trailing.length()).trim();
        }
        // Pointer elements keep the array dims, so "int *[4]" becomes four 8-byte pointers.
        if (pointerDepth > 0) {
            return new TypeSpelling(Base.POINTER, POINTER_SIZE, false, dims, pointerDepth);
        }
        return scalar(text, dims);
    }

    private static TypeSpelling scalar(String base, List<Integer> dims) {
        if (base.equals("bool")) {
            return new TypeSpelling(Base.BOOL, 1, false, dims, 0);
        } else if (base.equals("char")) {
            return new TypeSpelling(Base.CHAR, 1, true, dims, 0);
        } else {
            for (IntegerKind kind : IntegerKind.values()) {
                if (kind.spelling().equals(base)) {
                    return new TypeSpelling(Base.INTEGER, kind.size(), kind.isSigned(), dims, 0);
                }
            }
        }
        Matcher bitInt = BIT_INT.matcher(base);
        if (bitInt.matches()) {
            int bits = Integer.parseInt(bitInt.group(2));
            // Bit counts round up to a byte width: _BitInt(12) takes 2 bytes and _BitInt(33) takes
            // 8.
            int bytes = bits <= 8 ? 1 : bits <= 16 ? 2 : bits <= 32 ? 4 : bits <= 64 ? 8 : WIDE_WIDTH;
            return new TypeSpelling(Base.INTEGER, bytes, bitInt.group(1) == null, dims, 0);
        }
        return switch (base) {
            case "float" -> new TypeSpelling(Base.FLOATING, 4, true, dims, 0);
            case "double", "long double" -> new TypeSpelling(Base.FLOATING, 8, true, dims, 0);
            case "nullptr_t" -> new TypeSpelling(Base.POINTER, POINTER_SIZE, false, dims, 0);
            // struct and union get width 0, which format prints as {…}. An enum is read as a
            // signed 4-byte integer.
            default -> base.startsWith("struct ") || base.startsWith("union ") ? new TypeSpelling(Base.RECORD, 0,
                    false, dims, 0)
                    : base.startsWith("enum ") ? new TypeSpelling(Base.INTEGER, 4, true, dims, 0)
                    : new TypeSpelling(Base.OTHER, 0, false, dims, 0);
        };
    }

    private static @Nullable String trailing(String text) {
        for (String candidate : new String[] { "*", "const", "volatile", "restrict", "_Atomic" }) {
            // The length check stops a bare "*" or qualifier from being peeled down to an empty
            // string.
            if (text.endsWith(candidate) && text.length() > candidate.length()) {
                return candidate;
            }
        }
        return null;
    }

    private static String stripQualifiers(String text) {
        String stripped = text;
        boolean again = true;
        // Passes repeat until one strips nothing, so "volatile const int" loses both qualifiers.
        while (again) {
            again = false;
            for (String qualifier : new String[] { "const ", "volatile ", "_Atomic ", "restrict " }) {
                if (stripped.startsWith(qualifier)) {
                    stripped = stripped.substring(qualifier.length()).trim();
                    again = true;
                }
            }
        }
        return stripped;
    }

    public boolean isPointer() {
        return pointerDepth > 0 || base == Base.POINTER;
    }

    public int elementWidth() {
        return isPointer() ? POINTER_SIZE : width;
    }

    public String format(byte[] bytes, boolean truncated) {
        StringBuilder out = new StringBuilder();
        format(out, bytes, 0, bytes.length, 0);
        if (truncated) {
            out.append('…');
        }
        return out.toString();
    }

    private void format(StringBuilder out, byte[] bytes, int from, int to, int depth) {
        if (depth < dims.size()) {
            int length = dims.get(depth);
            int stride = elementWidth();
            // For int[2][3], the stride is 4*3 = 12 at depth 0 and 4 at depth 1. An unsized inner
            // dimension counts as 1.
            for (int inner = depth + 1; inner < dims.size(); inner++) {
                stride *= Math.max(1, dims.get(inner));
            }
            // The innermost char dimension prints as one quoted string. Byte codes are added only
            // when that dimension is also the outermost.
            if (base == Base.CHAR && !isPointer() && depth == dims.size() - 1) {
                text(out, bytes, from, to);
                if (depth == 0) {
                    codes(out, bytes, from, to);
                }
                return;
            }
            // With a width of 0 there is no way to step through the elements.
            if (stride == 0) {
                out.append("{…}");
                return;
            }
            out.append('{');
            int count = 0;
            // Only whole elements that fit in the range are printed. A nonzero length stops the
            // loop early, while a length of 0 runs until the bytes end.
            for (int at = from; at + stride <= to; at += stride) {
                if (length != 0 && count >= length) {
                    break;
                }
                if (count++ > 0) {
                    out.append(", ");
                }
                format(out, bytes, at, at + stride, depth + 1);
            }
            out.append('}');
            return;
        }
        int size = elementWidth();
        // A slice that is too short, or a type with no width, prints as hex of whatever bytes are
        // there.
        if (size == 0 || to - from < size) {
            if (base == Base.RECORD) {
                out.append("{…}");
            } else {
                hex(out, bytes, from, to);
            }
            return;
        }
        // Only a 16-byte _BitInt gets here; it does not fit in a long.
        if (size > 8) {
            hex(out, bytes, from, from + size);
            return;
        }
        // little fills the bytes above size with zeros, so raw holds the value as unsigned.
        long raw = little(bytes, from, size);
        if (isPointer()) {
            out.append(raw == 0 ? "NULL" : "0x" + Long.toHexString(raw));
            return;
        }
        switch (base) {
            case BOOL -> out.append(raw != 0);
            case CHAR -> {
                // 0x41 prints 'A' (65), and 0xFF prints (-1).
                int code = (byte) raw;
                if (code >= 32 && code < 127) {
                    out.append('\'').append((char) code).append("' ");
                }
                out.append('(').append(code).append(')');
            }
            case INTEGER -> {
                if (signed) {
                    // sign-extend the value from its byte width to 64 bits
                    int shift = 64 - 8 * size;
                    // For size 2 the shift is 48, so raw 0xFFFE becomes -2.
                    out.append(raw << shift >> shift);
                } else {
                    // 8-byte values above Long.MAX_VALUE still print as positive numbers.
                    out.append(Long.toUnsignedString(raw));
                }
            }
            case FLOATING -> {
                if (size == 4) {
                    out.append(Float.intBitsToFloat((int) raw));
                } else {
                    out.append(Double.longBitsToDouble(raw));
                }
            }
            case RECORD -> out.append("{…}");
            case POINTER, OTHER -> hex(out, bytes, from, from + size);
        }
    }

    private static void text(StringBuilder out, byte[] bytes, int from, int to) {
        out.append('"');
        // Printing stops at the first zero byte. Bytes outside printable ASCII become \xNN
        // escapes.
        for (int at = from; at < to && bytes[at] != 0; at++) {
            int code = bytes[at] & 0xFF;
            if (code == '"' || code == '\\') {
                out.append('\\').append((char) code);
            } else if (code >= 32 && code < 127) {
                out.append((char) code);
            } else {
                out.append(String.format("\\x%02x", code));
            }
        }
        out.append('"');
    }

    // Little-endian bytes are printed most significant first, at most WIDE_WIDTH of them.
    private static void hex(StringBuilder out, byte[] bytes, int from, int to) {
        out.append("0x");
        // The bytes {0x34, 0x12} print as 0x1234.
        for (int at = Math.min(to, from + WIDE_WIDTH) - 1; at >= from; at--) {
            out.append(String.format("%02x", bytes[at] & 0xFF));
        }
    }

    private static void codes(StringBuilder out, byte[] bytes, int from, int to) {
        out.append(" {");
        int at = from;
        // Bytes are listed unsigned up to and including the first zero. For the bytes h, i, 0, 0
        // this gives {104, 105, 0, …}, where the ellipsis marks bytes left over.
        while (at < to && at < from + TEXT_CODES) {
            out.append(at > from ? ", " : "").append(bytes[at] & 0xFF);
            if (bytes[at++] == 0) {
                break;
            }
        }
        out.append(at < to ? ", …}" : "}");
    }

    private static long little(byte[] bytes, int from, int width) {
        // The width bytes fill the low end of a zeroed 8-byte buffer. width must be at most 8.
        ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(bytes, from, width);
        return buffer.getLong(0);
    }
}
