package telretra.lang.libc;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/**
 * A single parsed <code>printf</code> directive: flags, field width, precision,
 * length modifier and conversion. A spec records offsets into the format
 * blob rather than copying bytes, and {@link #isValid()} tells whether the
 * directive was well formed.
 *
 * @param leftAdjust <code>-</code> flag
 * @param plus <code>+</code> flag
 * @param space <code>space</code> flag
 * @param alternate <code>#</code> flag
 * @param zeroPad <code>0</code> flag
 * @param width field width: {@link #ABSENT} when not given,
 * {@link #FROM_ARGUMENT} for <code>*</code>
 * @param precision field precision: {@link #ABSENT} when not given,
 * {@link #FROM_ARGUMENT} for <code>.*</code>
 * @param length length modifier
 * @param conversion conversion character, or {@code 0} for an invalid spec
 * @param start blob index of the leading <code>%</code>
 * @param end blob index just past the terminating conversion
 */
@RecordInfo
({
    "leftAdjust", "plus", "space", "alternate", "zeroPad",
    "width", "precision", "length", "conversion", "start", "end"
})
public final class FormatSpec
{
    /** The length modifiers a spec can carry. */
    public enum LengthModifier { NONE, HH, H, L, LL, J, Z, T, BIG_L }

    /** Returned for a missing width or precision. */
    public static final int ABSENT = -1;

    /** Returned when the width or precision comes from an argument (<code>*</code>). */
    public static final int FROM_ARGUMENT = -2;

    /** The largest width or precision a directive may spell out. */
    public static final int MAX_FIELD = 1048576;

    // Includes % so that '%%' parses as a valid spec.
    private static final String CONVERSIONS = "diouxXfFeEgGaAcspn%";

    // Names separated by ';', in the same order as the @RecordInfo list; keep the two in step.
    private static final String COMPONENTS =
        "leftAdjust;plus;space;alternate;zeroPad;width;precision;length;conversion;start;end";

    // Record-style toString, hashCode and equals, linked lazily through the
    // compat bootstrap and cached per method.
    private static final AtomicReferenceArray<MethodHandle> TARGETS = new AtomicReferenceArray<>(3);

    private final boolean leftAdjust;
    private final boolean plus;
    private final boolean space;
    private final boolean alternate;
    private final boolean zeroPad;
    private final int width;
    private final int precision;
    private final LengthModifier length;
    private final char conversion;
    private final int start;
    private final int end;

    /** Create a spec from its parsed parts. */
    public FormatSpec(boolean leftAdjust, boolean plus, boolean space,
        boolean alternate, boolean zeroPad, int width, int precision,
        LengthModifier length, char conversion, int start, int end)
    {
        this.leftAdjust = leftAdjust;
        this.plus = plus;
        this.space = space;
        this.alternate = alternate;
        this.zeroPad = zeroPad;
        this.width = width;
        this.precision = precision;
        this.length = length;
        this.conversion = conversion;
        this.start = start;
        this.end = end;
    }

    /**
     * Parse one directive starting at the <code>%</code> at
     * <code>format[start]</code>.
     *
     * @param format the format blob
     * @param start the index of the leading <code>%</code>
     * @return the parsed spec; check {@link #isValid()}
     */
    public static FormatSpec parse(byte[] format, int start)
    {
        // The byte at start is not checked; parsing begins just after it.
        int i = start + 1;
        boolean leftAdjust = false;
        boolean plus = false;
        boolean space = false;
        boolean alternate = false;
        boolean zeroPad = false;
        // Flags may repeat and come in any order; the first non-flag byte goes to the default
        // branch, which always returns.
        while (i < format.length)
        {
            switch (format[i])
            {
                case '-': leftAdjust = true; break;
                case '+': plus = true; break;
                case ' ': space = true; break;
                case '#': alternate = true; break;
                // A leading 0 is always taken as a flag, so a width never starts with 0: '%05d'
                // gives zeroPad and width 5.
                case '0': zeroPad = true; break;
                default:
                    int width = ABSENT;
                    if (i < format.length && format[i] == '*')
                    {
                        width = FROM_ARGUMENT;
                        i++;
                    }
                    else
                    {
                        // ABSENT also means no digits seen yet; Math.max turns it into 0 at the
                        // first digit, so '%12d' goes 1, then 12.
                        long value = ABSENT;
                        while (i < format.length && isDigit(format[i]))
                        {
                            // Clamp each step so a pathological digit
                            // run can never overflow the accumulator.
                            value = Math.min((long) MAX_FIELD + 1,
                                Math.max(value, 0) * 10 + (format[i] - '0'));
                            i++;
                        }
                        // A value of MAX_FIELD + 1 marks an over-long field: '%2000000d' stops at
                        // 1048577 and gives an invalid spec ending just past the digits.
                        if (value > MAX_FIELD) return invalid(start, i);
                        if (value >= 0) width = (int) value;
                    }
                    int precision = ABSENT;
                    if (i < format.length && format[i] == '.')
                    {
                        i++;
                        if (i < format.length && format[i] == '*')
                        {
                            precision = FROM_ARGUMENT;
                            i++;
                        }
                        else
                        {
                            // A bare '.' with no digits means precision 0, as in C, so '%.f' has
                            // precision 0.
                            long value = 0;
                            while (i < format.length && isDigit(format[i]))
                            {
                                value = Math.min((long) MAX_FIELD + 1,
                                    value * 10 + (format[i] - '0'));
                                i++;
                            }
                            if (value > MAX_FIELD) return invalid(start, i);
                            precision = (int) value;
                        }
                    }
                    LengthModifier length = LengthModifier.NONE;
                    if (i < format.length)
                    {
                        switch (format[i])
                        {
                            case 'h':
                                i++;
                                // Only a second h makes hh; in '%hd' the d stays the conversion.
                                if (i < format.length && format[i] == 'h')
                                {
                                    i++;
                                    length = LengthModifier.HH;
                                }
                                else length = LengthModifier.H;
                                break;
                            case 'l':
                                i++;
                                if (i < format.length && format[i] == 'l')
                                {
                                    i++;
                                    length = LengthModifier.LL;
                                }
                                else length = LengthModifier.L;
                                break;
                            case 'j': i++; length = LengthModifier.J; break;
                            case 'z': i++; length = LengthModifier.Z; break;
                            case 't': i++; length = LengthModifier.T; break;
                            case 'L': i++; length = LengthModifier.BIG_L; break;
                            default: length = LengthModifier.NONE; break;
                        }
                    }
                    // Running off the blob or meeting an unknown letter is invalid; end then
                    // covers the offending byte, if any, so spelling() shows it.
                    if (i >= format.length || CONVERSIONS.indexOf(format[i]) < 0)
                        return invalid(start, Math.min(i + 1, format.length));
                    // Every byte that passes the check above is ASCII, so this cast loses nothing.
                    char conversion = (char) format[i];
                    return new FormatSpec(leftAdjust, plus, space, alternate,
                        zeroPad, width, precision, length, conversion, start, i + 1);
            }
            i++;
        }
        // Only flags up to the end of the blob: invalid, spanning to the end.
        return invalid(start, Math.min(i + 1, format.length));
    }

    private static FormatSpec invalid(int start, int end)
    {
        // Conversion 0 is the invalid marker; CONVERSIONS holds no 0, so a parsed spec never
        // carries it.
        return new FormatSpec(false, false, false, false, false, ABSENT, ABSENT,
            LengthModifier.NONE, (char) 0, start, end);
    }

    private static boolean isDigit(byte b)
    {
        return b >= '0' && b <= '9';
    }

    /** True when the directive was well formed. */
    public boolean isValid() { return conversion != 0; }

    /** True for the integer conversions <code>d i o u x X</code>. */
    public boolean isInteger()
    {
        return "diouxX".indexOf(conversion) >= 0;
    }

    /** True for the floating conversions <code>f F e E g G a A</code>. */
    public boolean isFloating()
    {
        return "fFeEgGaA".indexOf(conversion) >= 0;
    }

    /** True for the signed integer conversions. */
    public boolean isSigned()
    {
        return conversion == 'd' || conversion == 'i';
    }

    /** True when the conversion letter is upper case. */
    public boolean isUpperCase()
    {
        // Matches X F E G A; an invalid spec's 0 is not upper case.
        return Character.isUpperCase(conversion);
    }

    /** The literal directive text. */
    public String spelling(byte[] format)
    {
        // Decodes the raw bytes from start up to end, so it needs the same blob the spec was
        // parsed from.
        return new String(format, start, end - start, StandardCharsets.UTF_8);
    }

    @Override
    public final String toString()
    {
        // Cell 0 caches toString, 1 hashCode and 2 equals; the type must exactly match the
        // invokeExact call below.
        MethodHandle target = target(0, "toString", MethodType.methodType(String.class, FormatSpec.class));
        try
        {
            return (String) target.invokeExact(this);
        }
        catch (Throwable thrown)
        {
            // Rethrows whatever the handle threw, unchanged; pass never returns, and the throw
            // only satisfies the compiler.
            throw FormatSpec.<RuntimeException>pass(thrown);
        }
    }

    @Override
    public final int hashCode()
    {
        MethodHandle target = target(1, "hashCode", MethodType.methodType(int.class, FormatSpec.class));
        try
        {
            return (int) target.invokeExact(this);
        }
        catch (Throwable thrown)
        {
            throw FormatSpec.<RuntimeException>pass(thrown);
        }
    }

    @Override
    public final boolean equals(Object other)
    {
        MethodHandle target = target(2, "equals",
            MethodType.methodType(boolean.class, FormatSpec.class, Object.class));
        try
        {
            return (boolean) target.invokeExact(this, other);
        }
        catch (Throwable thrown)
        {
            throw FormatSpec.<RuntimeException>pass(thrown);
        }
    }

    private static MethodHandle target(int cell, String name, MethodType type)
    {
        MethodHandle target = TARGETS.get(cell);
        if (target != null) return target;
        try
        {
            Object made = RuntimeCompat.recordBootstrap(MethodHandles.lookup(), name, type,
                new Object[] {FormatSpec.class, COMPONENTS});
            // A wrong result kind or handle type becomes a BootstrapMethodError here rather than
            // failing later inside invokeExact.
            if (!(made instanceof CallSite)) throw new ClassCastException();
            target = ((CallSite) made).getTarget();
            if (!target.type().equals(type)) throw new WrongMethodTypeException();
        }
        catch (Error error)
        {
            throw error;
        }
        catch (Throwable thrown)
        {
            throw new BootstrapMethodError(thrown);
        }
        // Racing callers may each bootstrap; only the first stored handle is kept, and every
        // caller returns that one.
        TARGETS.compareAndSet(cell, null, target);
        return TARGETS.get(cell);
    }

    // Rethrows any throwable unchanged, checked or not.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    {
        // The cast to T is erased, so the throwable leaves with its real type even when checked.
        throw (T) thrown;
    }

    /** The value backing the {@code leftAdjust} component. */
    public boolean leftAdjust() { return leftAdjust; }

    /** The value backing the {@code plus} component. */
    public boolean plus() { return plus; }

    /** The value backing the {@code space} component. */
    public boolean space() { return space; }

    /** The value backing the {@code alternate} component. */
    public boolean alternate() { return alternate; }

    /** The value backing the {@code zeroPad} component. */
    public boolean zeroPad() { return zeroPad; }

    /** The value backing the {@code width} component. */
    public int width() { return width; }

    /** The value backing the {@code precision} component. */
    public int precision() { return precision; }

    /** The value backing the {@code length} component. */
    public LengthModifier length() { return length; }

    /** The value backing the {@code conversion} component. */
    public char conversion() { return conversion; }

    /** The value backing the {@code start} component. */
    public int start() { return start; }

    /** The value backing the {@code end} component. */
    public int end() { return end; }
}
