package telretra.lang.libc;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/// Formats a C `printf` format string against ordinal argument slots into a byte output capped at a
/// caller-given size.
public final class CFormatter {
  /// The most output, in bytes, a format may produce before it is reported as [Result.Overflow].
  public static final int MAX_OUTPUT = 16 * 1024 * 1024;

  /// What `%s` prints for a null pointer.
  private static final byte[] NULL_STRING = "(null)".getBytes(StandardCharsets.US_ASCII);

  /// What `%p` prints for a null pointer.
  private static final byte[] NIL_POINTER = "(nil)".getBytes(StandardCharsets.US_ASCII);

  private static final char[] LOWER_HEX = "0123456789abcdef".toCharArray();
  private static final char[] UPPER_HEX = "0123456789ABCDEF".toCharArray();

  /// C's default precision for `%e`, `%f` and `%g`.
  private static final int DEFAULT_PRECISION = 6;

  /// The home of a `double`'s low 52 mantissa bits — the hexadecimal engine reads them out by hand.
  private static final long FRACTION_MASK = 0x000F_FFFF_FFFF_FFFFL;

  private final byte[] format;
  private final Arguments arguments;
  private final Output output;

  /// How formatting ended: the formatted bytes, or why the call was declined.
  public sealed interface Result {
    /// The bytes formatted, kept up to the output limit, and the full length the format produced.
    ///
    /// `equals` and `hashCode` compare the array contents; `toString` reads the bytes as UTF-8 text.
    final class Formatted implements Result {
      private final byte[] bytes;
      private final long length;

      public Formatted(final byte[] bytes, final long length) {
        this.bytes = bytes.clone();
        this.length = length;
      }

      public byte[] bytes() {
        return bytes.clone();
      }

      public long length() {
        return length;
      }

      @Override
      public boolean equals(final @Nullable Object other) {
        return other instanceof Formatted that
                && length == that.length
                && Arrays.equals(bytes, that.bytes);
      }

      @Override
      public int hashCode() {
        return 31 * Arrays.hashCode(bytes) + Long.hashCode(length);
      }

      @Override
      public String toString() {
        return describe(new String(bytes, StandardCharsets.UTF_8), length);
      }

      private static String describe(final String text, final long length) {
        var linked = Linkage.cells.get(22);
        if (linked == null) {
          try {
            linked = Linkage.keep(22,
                    Linkage.link(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", describeType(),
                            "Formatted[bytes=\u0001, length=\u0001]"), null);
          } catch (LinkageError error) {
            linked = Linkage.keep(22, null, error);
          }
        }
        try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(text, length);
        } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
        }
      }

      private static MethodHandle concatBootstrap() {
        var linked = Linkage.cells.get(23);
        if (linked == null) {
          try {
            linked = Linkage.keep(23,
                    MethodHandles.lookup()
                            .findStatic(RuntimeCompat.class, "makeConcatWithConstants", concatBootstrapType()), null);
          } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(23, null, Linkage.failure(error));
          } catch (LinkageError error) {
            linked = Linkage.keep(23, null, error);
          }
        }
        return (MethodHandle) linked.get();
      }

      private static MethodType concatBootstrapType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class,
                Object[].class };
        return MethodType.methodType(CallSite.class, parameters);
      }

      private static MethodType describeType() {
        final Class<?>[] parameters = { String.class, long.class };
        return MethodType.methodType(String.class, parameters);
      }
    }

    /// A conversion needed an argument the caller did not supply.
    @RecordInfo({ "position", "conversion" })
    final class ArgumentsExhausted implements Result {
      private final int position;

      private final String conversion;

      public ArgumentsExhausted(final int position, final String conversion) {
        this.position = position;
        this.conversion = conversion;
      }

      @Override
      public final String toString() {
        return describe(this);
      }

      @Override
      public final int hashCode() {
        return hash(this);
      }

      @Override
      public final boolean equals(final Object o) {
        return same(this, o);
      }

      public int position() {
        return position;
      }

      public String conversion() {
        return conversion;
      }

      private static String describe(final ArgumentsExhausted self) {
        var linked = Linkage.cells.get(18);
        if (linked == null) {
          try {
            linked = Linkage.keep(18,
                    Linkage.link(recordBootstrap(), MethodHandles.lookup(), "toString", describeType(),
                            ArgumentsExhausted.class, "position;conversion"), null);
          } catch (LinkageError error) {
            linked = Linkage.keep(18, null, error);
          }
        }
        try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
        }
      }

      private static MethodHandle recordBootstrap() {
        var linked = Linkage.cells.get(19);
        if (linked == null) {
          try {
            linked = Linkage.keep(19,
                    MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", recordBootstrapType()),
                    null);
          } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(19, null, Linkage.failure(error));
          } catch (LinkageError error) {
            linked = Linkage.keep(19, null, error);
          }
        }
        return (MethodHandle) linked.get();
      }

      private static MethodType recordBootstrapType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(CallSite.class, parameters);
      }

      private static MethodType describeType() {
        final Class<?>[] parameters = { ArgumentsExhausted.class };
        return MethodType.methodType(String.class, parameters);
      }

      private static int hash(final ArgumentsExhausted self) {
        var linked = Linkage.cells.get(20);
        if (linked == null) {
          try {
            linked = Linkage.keep(20,
                    Linkage.link(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashType(),
                            ArgumentsExhausted.class, "position;conversion"), null);
          } catch (LinkageError error) {
            linked = Linkage.keep(20, null, error);
          }
        }
        try {
          return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
        }
      }

      private static MethodType hashType() {
        final Class<?>[] parameters = { ArgumentsExhausted.class };
        return MethodType.methodType(int.class, parameters);
      }

      private static boolean same(final ArgumentsExhausted self, final Object other) {
        var linked = Linkage.cells.get(21);
        if (linked == null) {
          try {
            linked = Linkage.keep(21,
                    Linkage.link(recordBootstrap(), MethodHandles.lookup(), "equals", sameType(),
                            ArgumentsExhausted.class, "position;conversion"), null);
          } catch (LinkageError error) {
            linked = Linkage.keep(21, null, error);
          }
        }
        try {
          return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
        } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
        }
      }

      private static MethodType sameType() {
        final Class<?>[] parameters = { ArgumentsExhausted.class, Object.class };
        return MethodType.methodType(boolean.class, parameters);
      }
    }

    /// A `%s` string that could not be read, or an argument slot that held no value.
    @RecordInfo("position")
    final class MemoryFault implements Result {
      private final int position;

      public MemoryFault(final int position) {
        this.position = position;
      }

      @Override
      public final String toString() {
        return describe(this);
      }

      @Override
      public final int hashCode() {
        return hash(this);
      }

      @Override
      public final boolean equals(final Object o) {
        return same(this, o);
      }

      public int position() {
        return position;
      }

      private static String describe(final MemoryFault self) {
        var linked = Linkage.cells.get(10);
        if (linked == null) {
          try {
            linked = Linkage.keep(10,
                    Linkage.link(recordBootstrap(), MethodHandles.lookup(), "toString", describeType(),
                            MemoryFault.class, "position"), null);
          } catch (LinkageError error) {
            linked = Linkage.keep(10, null, error);
          }
        }
        try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
        }
      }

      private static MethodHandle recordBootstrap() {
        var linked = Linkage.cells.get(11);
        if (linked == null) {
          try {
            linked = Linkage.keep(11,
                    MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", recordBootstrapType()),
                    null);
          } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(11, null, Linkage.failure(error));
          } catch (LinkageError error) {
            linked = Linkage.keep(11, null, error);
          }
        }
        return (MethodHandle) linked.get();
      }

      private static MethodType recordBootstrapType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(CallSite.class, parameters);
      }

      private static MethodType describeType() {
        final Class<?>[] parameters = { MemoryFault.class };
        return MethodType.methodType(String.class, parameters);
      }

      private static int hash(final MemoryFault self) {
        var linked = Linkage.cells.get(12);
        if (linked == null) {
          try {
            linked = Linkage.keep(12,
                    Linkage.link(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashType(),
                            MemoryFault.class, "position"), null);
          } catch (LinkageError error) {
            linked = Linkage.keep(12, null, error);
          }
        }
        try {
          return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
        }
      }

      private static MethodType hashType() {
        final Class<?>[] parameters = { MemoryFault.class };
        return MethodType.methodType(int.class, parameters);
      }

      private static boolean same(final MemoryFault self, final Object other) {
        var linked = Linkage.cells.get(13);
        if (linked == null) {
          try {
            linked = Linkage.keep(13,
                    Linkage.link(recordBootstrap(), MethodHandles.lookup(), "equals", sameType(),
                            MemoryFault.class, "position"), null);
          } catch (LinkageError error) {
            linked = Linkage.keep(13, null, error);
          }
        }
        try {
          return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
        } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
        }
      }

      private static MethodType sameType() {
        final Class<?>[] parameters = { MemoryFault.class, Object.class };
        return MethodType.methodType(boolean.class, parameters);
      }
    }

    /// A conversion the formatter declines: one the parse rejected, `%n`, or `%c` or `%s` under the
    /// length modifier [FormatSpec.LengthModifier#L].
    @RecordInfo({ "position", "conversion" })
    final class InvalidConversion implements Result {
      private final int position;
      private final String conversion;

      public InvalidConversion(final int position, final String conversion) {
        this.position = position;
        this.conversion = conversion;
      }

      @Override
      public final String toString() {
        return describe(this);
      }

      @Override
      public final int hashCode() {
        return hash(this);
      }

      @Override
      public final boolean equals(final Object o) {
        return same(this, o);
      }

      public int position() {
        return position;
      }

      public String conversion() {
        return conversion;
      }

      private static String describe(final InvalidConversion self) {
        var linked = Linkage.cells.get(14);
        if (linked == null) {
          try {
            linked = Linkage.keep(14,
                    Linkage.link(recordBootstrap(), MethodHandles.lookup(), "toString", describeType(),
                            InvalidConversion.class, "position;conversion"), null);
          } catch (LinkageError error) {
            linked = Linkage.keep(14, null, error);
          }
        }
        try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
        }
      }

      private static MethodHandle recordBootstrap() {
        var linked = Linkage.cells.get(15);
        if (linked == null) {
          try {
            linked = Linkage.keep(15,
                    MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", recordBootstrapType()),
                    null);
          } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(15, null, Linkage.failure(error));
          } catch (LinkageError error) {
            linked = Linkage.keep(15, null, error);
          }
        }
        return (MethodHandle) linked.get();
      }

      private static MethodType recordBootstrapType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(CallSite.class, parameters);
      }

      private static MethodType describeType() {
        final Class<?>[] parameters = { InvalidConversion.class };
        return MethodType.methodType(String.class, parameters);
      }

      private static int hash(final InvalidConversion self) {
        var linked = Linkage.cells.get(16);
        if (linked == null) {
          try {
            linked = Linkage.keep(16,
                    Linkage.link(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashType(),
                            InvalidConversion.class, "position;conversion"), null);
          } catch (LinkageError error) {
            linked = Linkage.keep(16, null, error);
          }
        }
        try {
          return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
        }
      }

      private static MethodType hashType() {
        final Class<?>[] parameters = { InvalidConversion.class };
        return MethodType.methodType(int.class, parameters);
      }

      private static boolean same(final InvalidConversion self, final Object other) {
        var linked = Linkage.cells.get(17);
        if (linked == null) {
          try {
            linked = Linkage.keep(17,
                    Linkage.link(recordBootstrap(), MethodHandles.lookup(), "equals", sameType(),
                            InvalidConversion.class, "position;conversion"), null);
          } catch (LinkageError error) {
            linked = Linkage.keep(17, null, error);
          }
        }
        try {
          return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
        } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
        }
      }

      private static MethodType sameType() {
        final Class<?>[] parameters = { InvalidConversion.class, Object.class };
        return MethodType.methodType(boolean.class, parameters);
      }
    }

    /// The output grew past [CFormatter#MAX_OUTPUT] bytes.
    @RecordInfo({})
    final class Overflow implements Result {
      @Override
      public final String toString() {
        return describe(this);
      }

      @Override
      public final int hashCode() {
        return hash(this);
      }

      @Override
      public final boolean equals(final Object o) {
        return same(this, o);
      }

      private static String describe(final Overflow self) {
        var linked = Linkage.cells.get(6);
        if (linked == null) {
          try {
            linked = Linkage.keep(6,
                    Linkage.link(recordBootstrap(), MethodHandles.lookup(), "toString", describeType(),
                            Overflow.class, ""), null);
          } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
          }
        }
        try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
        }
      }

      private static MethodHandle recordBootstrap() {
        var linked = Linkage.cells.get(7);
        if (linked == null) {
          try {
            linked = Linkage.keep(7,
                    MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", recordBootstrapType()),
                    null);
          } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(7, null, Linkage.failure(error));
          } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
          }
        }
        return (MethodHandle) linked.get();
      }

      private static MethodType recordBootstrapType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(CallSite.class, parameters);
      }

      private static MethodType describeType() {
        final Class<?>[] parameters = { Overflow.class };
        return MethodType.methodType(String.class, parameters);
      }

      private static int hash(final Overflow self) {
        var linked = Linkage.cells.get(8);
        if (linked == null) {
          try {
            linked = Linkage.keep(8,
                    Linkage.link(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashType(),
                            Overflow.class, ""), null);
          } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
          }
        }
        try {
          return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
        }
      }

      private static MethodType hashType() {
        final Class<?>[] parameters = { Overflow.class };
        return MethodType.methodType(int.class, parameters);
      }

      private static boolean same(final Overflow self, final Object other) {
        var linked = Linkage.cells.get(9);
        if (linked == null) {
          try {
            linked = Linkage.keep(9,
                    Linkage.link(recordBootstrap(), MethodHandles.lookup(), "equals", sameType(),
                            Overflow.class, ""), null);
          } catch (LinkageError error) {
            linked = Linkage.keep(9, null, error);
          }
        }
        try {
          return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
        } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
        }
      }

      private static MethodType sameType() {
        final Class<?>[] parameters = { Overflow.class, Object.class };
        return MethodType.methodType(boolean.class, parameters);
      }
    }
  }

  private CFormatter(final byte[] format, final Arguments arguments, final int maxBytes) {
    this.format = format;
    this.arguments = arguments;
    this.output = new Output(maxBytes);
  }

  /// Formats [format] against [arguments] into at most [maxBytes] bytes.
  public static Result format(final byte[] format, final Arguments arguments, final int maxBytes) {
    return new CFormatter(format, arguments, maxBytes).run();
  }

  private Result run() {
    var index = 0;
    while (index < format.length) {
      final var c = format[index];
      if (c != '%') {
        output.append(c);
        index++;
        continue;
      }

      final var spec = FormatSpec.parse(format, index);
      final var failure = convert(spec);
      if (failure != null) {
        return failure;
      }

      if (output.length > MAX_OUTPUT) {
        return new Result.Overflow();
      }

      index = spec.end();
    }

    if (output.length > MAX_OUTPUT) {
      return new Result.Overflow();
    }

    return new Result.Formatted(output.bytes(), output.length);
  }

  /// Consumes [spec]'s arguments and appends its text, returning a [Result] only when the call cannot
  /// be honoured.
  private @Nullable Result convert(final FormatSpec spec) {
    if (!spec.isValid()) {
      return invalid(spec);
    }

    if (spec.conversion() == '%') {
      output.append((byte) '%');
      return null;
    }

    if (spec.conversion() == 'n') {
      return invalid(spec);
    }

    var leftAdjust = spec.leftAdjust();
    int width;
    // -2 marks a `*` width, read from the next slot.
    if (spec.width() == FormatSpec.FROM_ARGUMENT) {
      final var slot = nextSlot();
      if (slot == null) {
        return exhaustedOrFault(spec);
      }

      final var value = (int) slot.longValue();
      // A negative `*` width left-adjusts a field of its magnitude.
      if (value < 0) {
        leftAdjust = true;
      }
      width = value < 0
              ? value == Integer.MIN_VALUE ? Integer.MAX_VALUE : -value
              : value;

      if (width > FormatSpec.MAX_FIELD) {
        return invalid(spec);
      }
    } else {
      width = spec.width();
    }

    int precision;
    // -2 marks a `*` precision, read from the next slot.
    if (spec.precision() == FormatSpec.FROM_ARGUMENT) {
      final var slot = nextSlot();
      if (slot == null) {
        return exhaustedOrFault(spec);
      }

      final var value = (int) slot.longValue();
      // A negative `*` precision reads as absent (-1): no precision, not a zero one.
      precision = value < 0 ? FormatSpec.ABSENT : value;

      if (precision > FormatSpec.MAX_FIELD) {
        return invalid(spec);
      }
    } else {
      precision = spec.precision();
    }

    final var slot = nextSlot();
    if (slot == null) {
      return exhaustedOrFault(spec);
    }

    final var raw = (long) slot;
    final Field field;
    switch (spec.conversion()) {
      case 'd', 'i' -> field = signedInteger(spec, raw, precision);

      case 'o', 'u', 'x', 'X' -> field = unsignedInteger(spec, raw, precision);

      case 'c' -> {
        if (spec.length() == FormatSpec.LengthModifier.L) {
          return invalid(spec);
        }

        field = new Field("", new byte[] { (byte) raw }, false);
      }

      case 's' -> {
        if (spec.length() == FormatSpec.LengthModifier.L) {
          return invalid(spec);
        }

        final byte[] text;
        if (raw == 0) {
          // A null `%s` prints `(null)`, or nothing when the precision is too short to hold all of it.
          text = precision == FormatSpec.ABSENT || precision >= NULL_STRING.length
                  ? NULL_STRING
                  : new byte[0];
        } else {
          final var read = arguments.string(raw, precision);
          if (read == null) {
            return new Result.MemoryFault(spec.start());
          }
          if (precision != FormatSpec.ABSENT && read.length > precision) {
            text = Arrays.copyOf(read, precision);
          } else {
            text = read;
          }
        }

        field = new Field("", text, false);
      }

      case 'p' -> field = pointer(raw);

      default -> field = floating(spec, Double.longBitsToDouble(raw), precision);
    }

    emit(field, width, leftAdjust, spec.zeroPad() && field.zeroPadAllowed());
    return null;
  }

  /// The slot a conversion reads next, or `null` when there is none to read.
  private @Nullable Long nextSlot() {
    return arguments.hasNext() ? arguments.next() : null;
  }

  /// A missing value is a fault when [arguments] still reports slots, and an exhausted argument list
  /// otherwise.
  private Result exhaustedOrFault(final FormatSpec spec) {
    return arguments.hasNext()
            ? new Result.MemoryFault(spec.start())
            : new Result.ArgumentsExhausted(spec.start(), spec.spelling(format));
  }

  private Result invalid(final FormatSpec spec) {
    return new Result.InvalidConversion(spec.start(), spec.spelling(format));
  }

  /// One converted conversion, its text not yet padded: the numeric part and the sign-like prefix kept
  /// apart so a zero pad can be inserted between them.
  private static final class Field {
    private final String prefix;
    private final byte[] body;

    private final boolean zeroPadAllowed;

    Field(final String prefix, final byte[] body, final boolean zeroPadAllowed) {
      this.prefix = prefix;
      this.body = body;
      this.zeroPadAllowed = zeroPadAllowed;
    }

    String prefix() {
      return prefix;
    }

    byte[] body() {
      return body;
    }

    boolean zeroPadAllowed() {
      return zeroPadAllowed;
    }
  }

  /// Places [field] in a [width]-column field: padded with spaces after it when [leftAdjust], with
  /// zeros between prefix and body when [zeroPad], and with spaces before it otherwise. A width of -1
  /// means none was given.
  private void emit(final Field field, final int width, final boolean leftAdjust, final boolean zeroPad) {
    final var prefix = field.prefix().getBytes(StandardCharsets.US_ASCII);
    final var length = prefix.length + (long) field.body().length;
    final var pad = width == FormatSpec.ABSENT ? 0 : Math.max(0, (long) width - length);

    if (leftAdjust) {
      output.append(prefix);
      output.append(field.body());
      output.repeat((byte) ' ', pad);
    } else if (zeroPad) {
      output.append(prefix);
      output.repeat((byte) '0', pad);
      output.append(field.body());
    } else {
      output.repeat((byte) ' ', pad);
      output.append(prefix);
      output.append(field.body());
    }
  }

  private static Field signedInteger(final FormatSpec spec, final long raw, final int precision) {
    // Narrow the slot to the width the length modifier names; with none the argument is an `int`.
    final var value = switch (spec.length()) {
      case HH -> (long) (byte) raw;
      case H -> (long) (short) raw;
      case NONE -> (long) (int) raw;
      default -> raw;
    };

    final var negative = value < 0;
    final String digits;
    if (negative) {
      // Long.toString keeps the sign, so dropping its first character also covers Long.MIN_VALUE.
      digits = Long.toString(value).substring(1);
    } else {
      digits = Long.toString(value);
    }

    final String prefix;
    if (negative) {
      prefix = "-";
    } else if (spec.plus()) {
      prefix = "+";
    } else if (spec.space()) {
      prefix = " ";
    } else {
      prefix = "";
    }

    return new Field(prefix, applyPrecision(digits, precision), precision == FormatSpec.ABSENT);
  }

  private static Field unsignedInteger(final FormatSpec spec, final long raw, final int precision) {
    final var value = switch (spec.length()) {
      case HH -> raw & 0xFF;
      case H -> raw & 0xFFFF;
      case NONE -> raw & 0xFFFF_FFFFL;
      default -> raw;
    };

    String digits;
    var prefix = "";
    switch (spec.conversion()) {
      case 'o' -> {
        digits = Long.toOctalString(value);
        if (spec.alternate() && digits.startsWith("0") == false) {
          digits = alternateOctal(digits);
        }
      }
      case 'x' -> {
        digits = Long.toHexString(value);
        if (spec.alternate() && value != 0) {
          prefix = "0x";
        }
      }
      case 'X' -> {
        digits = Long.toHexString(value).toUpperCase(Locale.ROOT);
        if (spec.alternate() && value != 0) {
          prefix = "0X";
        }
      }
      default -> digits = Long.toUnsignedString(value);
    }

    var body = applyPrecision(digits, precision);
    // `%#.0o` of zero prints a single `0` — the alternate form owes one digit and precision descended.
    if (spec.conversion() == 'o' && spec.alternate() && body.length == 0) {
      body = new byte[] { '0' };
    }

    return new Field(prefix, body, precision == FormatSpec.ABSENT);
  }

  /// Left-pads [digits] with zeros to [precision]. An absent precision (-1) pads nothing and a
  /// precision of zero against a zero value prints nothing at all.
  private static byte[] applyPrecision(final String digits, final int precision) {
    if (precision == FormatSpec.ABSENT) {
      return digits.getBytes(StandardCharsets.US_ASCII);
    }

    if (precision == 0 && digits.equals("0")) {
      return new byte[0];
    }

    if (digits.length() >= precision) {
      return digits.getBytes(StandardCharsets.US_ASCII);
    }

    final var body = new byte[precision];
    Arrays.fill(body, 0, precision - digits.length(), (byte) '0');
    System.arraycopy(digits.getBytes(StandardCharsets.US_ASCII), 0, body, precision - digits.length(), digits.length());
    return body;
  }

  private static Field pointer(final long address) {
    if (address == 0) {
      return new Field("", NIL_POINTER, false);
    }

    return new Field("0x", Long.toHexString(address).getBytes(StandardCharsets.US_ASCII), true);
  }

  private static Field floating(final FormatSpec spec, final double value, final int precision) {
    final var negative = (Double.doubleToRawLongBits(value) & 0x8000_0000_0000_0000L) != 0;
    final String prefix;
    if (negative) {
      prefix = "-";
    } else if (spec.plus()) {
      prefix = "+";
    } else if (spec.space()) {
      prefix = " ";
    } else {
      prefix = "";
    }

    final var upper = spec.isUpperCase();
    if (Double.isNaN(value) || Double.isInfinite(value)) {
      var text = Double.isNaN(value) ? "nan" : "inf";
      if (upper) {
        text = text.toUpperCase(Locale.ROOT);
      }
      // Non-finite values never take a zero pad.
      return new Field(prefix, text.getBytes(StandardCharsets.US_ASCII), false);
    }

    final var magnitude = Math.abs(value);
    final var text = switch (Character.toLowerCase(spec.conversion())) {
      case 'f' -> fixed(magnitude, precision == FormatSpec.ABSENT ? DEFAULT_PRECISION : precision, spec.alternate());
      case 'e' -> scientific(magnitude,
              precision == FormatSpec.ABSENT ? DEFAULT_PRECISION : precision,
              spec.alternate(),
              upper);
      case 'g' -> general(magnitude, precision, spec.alternate(), upper);
      default -> hexadecimal(magnitude, precision, spec.alternate(), upper);
    };

    if (Character.toLowerCase(spec.conversion()) == 'a') {
      return new Field(hexPrefix(prefix, upper ? "0X" : "0x"), text.getBytes(StandardCharsets.US_ASCII), true);
    }

    return new Field(prefix, text.getBytes(StandardCharsets.US_ASCII), true);
  }

  /// A fixed-point rendering of the magnitude at exactly [precision] places, from its exact decimal
  /// expansion rounded half-even.
  private static String fixed(final double magnitude, final int precision, final boolean alternate) {
    final var exact = new BigDecimal(magnitude);
    final var text = scaled(exact, precision);
    return precision == 0 && alternate ? alternateFixed(text) : text;
  }

  /// The exact value at [scale] places: rounded half-even when it has more, padded with `0`s when it
  /// has fewer.
  static String scaled(final BigDecimal exact, final int scale) {
    if (scale <= exact.scale()) {
      return exact.setScale(scale, RoundingMode.HALF_EVEN).toPlainString();
    }

    final var text = new StringBuilder(exact.toPlainString());
    if (exact.scale() == 0) {
      text.append('.');
    }
    RuntimeCompat.sbRepeat(text, '0', scale - exact.scale());
    return text.toString();
  }

  private static String scientific(final double magnitude,
          final int precision,
          final boolean alternate,
          final boolean upper) {
    final var parts = Scientific.of(magnitude, precision);

    final var text = new StringBuilder();
    text.append(parts.mantissa());
    // Precision 0 leaves no point unless `#` asks for one.
    if (precision == 0 && alternate) {
      text.append('.');
    }

    appendExponent(text, parts.exponent(), upper);
    return text.toString();
  }

  private static void appendExponent(final StringBuilder text, final int exponent, final boolean upper) {
    text.append(upper ? 'E' : 'e').append(exponent < 0 ? '-' : '+');
    final var magnitude = Math.abs(exponent);
    // at least two exponent digits, more only when the exponent needs them
    if (magnitude < 10) {
      text.append('0');
    }
    text.append(magnitude);
  }

  /// `%g` uses the fixed form when the exponent lies in `[-4, p)` and the scientific form otherwise,
  /// stripping trailing zeros unless `#` keeps them.
  private static String general(final double magnitude,
          final int precision,
          final boolean alternate,
          final boolean upper) {
    final var p = precision == FormatSpec.ABSENT ? DEFAULT_PRECISION : precision == 0 ? 1 : precision;
    final var exponent = magnitude == 0 ? 0 : Scientific.of(magnitude, p - 1).exponent();

    String text;
    if (p > exponent && exponent >= -4) {
      final var fixed = scaled(new BigDecimal(magnitude), p - 1 - exponent);
      if (alternate) {
        text = p - 1 - exponent == 0 ? alternateGeneralFixed(fixed) : fixed;
      } else {
        text = stripTrailingZeros(fixed);
      }
    } else {
      final var parts = Scientific.of(magnitude, p - 1);
      var mantissa = parts.mantissa();
      if (alternate) {
        mantissa = p - 1 == 0 ? alternateMantissa(mantissa) : mantissa;
      } else {
        mantissa = stripTrailingZeros(mantissa);
      }

      final var built = new StringBuilder(mantissa);
      appendExponent(built, parts.exponent(), upper);
      text = built.toString();
    }

    return text;
  }

  /// Drops the trailing zeros after a decimal point, and the point itself when nothing follows it.
  private static String stripTrailingZeros(final String text) {
    if (text.indexOf('.') < 0) {
      return text;
    }

    var end = text.length();
    while (end > 0 && text.charAt(end - 1) == '0') {
      end--;
    }
    if (end > 0 && text.charAt(end - 1) == '.') {
      end--;
    }
    return text.substring(0, end);
  }

  /// A decimal mantissa and its base-10 exponent.
  @RecordInfo({ "mantissa", "exponent" })
  private static final class Scientific {
    private final String mantissa;

    private final int exponent;

    private Scientific(final String mantissa, final int exponent) {
      this.mantissa = mantissa;
      this.exponent = exponent;
    }

    /// Splits [magnitude] into a mantissa with [precision] decimals, rounded half-even, and its
    /// exponent.
    static Scientific of(final double magnitude, final int precision) {
      if (magnitude == 0) {
        return new Scientific(scaled(BigDecimal.ZERO, precision), 0);
      }

      final var exact = new BigDecimal(magnitude);
      // the decimal exponent of the leading digit
      final var exponent = exact.precision() - exact.scale() - 1;
      final var mantissa = exact.movePointLeft(exponent);
      if (precision >= mantissa.scale()) {
        // Enough places to hold every digit: pad rather than round.
        return new Scientific(scaled(mantissa, precision), exponent);
      }

      var rounded = mantissa.setScale(precision, RoundingMode.HALF_EVEN);
      var carried = exponent;
      if (rounded.compareTo(BigDecimal.TEN) >= 0) {
        // Rounding carried into a new leading digit: step the exponent and round again.
        carried = exponent + 1;
        rounded = exact.movePointLeft(carried).setScale(precision, RoundingMode.HALF_EVEN);
      }

      return new Scientific(rounded.toPlainString(), carried);
    }

    @Override
    public final String toString() {
      return describe(this);
    }

    @Override
    public final int hashCode() {
      return hash(this);
    }

    @Override
    public final boolean equals(final Object o) {
      return same(this, o);
    }

    public String mantissa() {
      return mantissa;
    }

    public int exponent() {
      return exponent;
    }

    private static String describe(final Scientific self) {
      var linked = Linkage.cells.get(24);
      if (linked == null) {
        try {
          linked = Linkage.keep(24,
                  Linkage.link(recordBootstrap(), MethodHandles.lookup(), "toString", describeType(), Scientific.class,
                          "mantissa;exponent"), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(24, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    private static MethodHandle recordBootstrap() {
      var linked = Linkage.cells.get(25);
      if (linked == null) {
        try {
          linked = Linkage.keep(25,
                  MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", recordBootstrapType()),
                  null);
        } catch (ReflectiveOperationException error) {
          linked = Linkage.keep(25, null, Linkage.failure(error));
        } catch (LinkageError error) {
          linked = Linkage.keep(25, null, error);
        }
      }
      return (MethodHandle) linked.get();
    }

    private static MethodType recordBootstrapType() {
      final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
      return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType describeType() {
      final Class<?>[] parameters = { Scientific.class };
      return MethodType.methodType(String.class, parameters);
    }

    private static int hash(final Scientific self) {
      var linked = Linkage.cells.get(26);
      if (linked == null) {
        try {
          linked = Linkage.keep(26,
                  Linkage.link(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashType(), Scientific.class,
                          "mantissa;exponent"), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(26, null, error);
        }
      }
      try {
        return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    private static MethodType hashType() {
      final Class<?>[] parameters = { Scientific.class };
      return MethodType.methodType(int.class, parameters);
    }

    private static boolean same(final Scientific self, final Object other) {
      var linked = Linkage.cells.get(27);
      if (linked == null) {
        try {
          linked = Linkage.keep(27,
                  Linkage.link(recordBootstrap(), MethodHandles.lookup(), "equals", sameType(), Scientific.class,
                          "mantissa;exponent"), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(27, null, error);
        }
      }
      try {
        return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    private static MethodType sameType() {
      final Class<?>[] parameters = { Scientific.class, Object.class };
      return MethodType.methodType(boolean.class, parameters);
    }
  }

  /// The `%a` rendering, read straight from the double's bits: a leading digit, up to 13 fraction hex
  /// digits rounded half-even to [precision], and a binary exponent after `p`.
  private static String hexadecimal(final double magnitude,
          final int precision,
          final boolean alternate,
          final boolean upper) {
    final var digits = upper ? UPPER_HEX : LOWER_HEX;
    final var bits = Double.doubleToRawLongBits(magnitude);
    final var biasedExponent = (int) ((bits >>> 52) & 0x7FF);
    var fraction = bits & FRACTION_MASK;

    int lead;
    int exponent;
    if (biasedExponent == 0) {
      // Zero, or a subnormal with its exponent fixed at -1022.
      lead = 0;
      exponent = fraction == 0 ? 0 : -1022;
    } else {
      lead = 1;
      exponent = biasedExponent - 1023;
    }

    var digitCount = 13;
    if (precision == FormatSpec.ABSENT) {
      // No precision: drop the trailing zero nibbles.
      while (digitCount > 0 && (fraction & 0xF) == 0) {
        fraction >>>= 4;
        digitCount--;
      }
    } else if (precision < 13) {
      // Round half-even on the discarded nibbles; a carry out of the kept digits goes into the leading
      // digit.
      final var shift = 4 * (13 - precision);
      var truncated = fraction >>> shift;
      final var discarded = fraction & ((1L << shift) - 1);
      final var half = 1L << (shift - 1);
      final var keep = precision == 0 ? lead : truncated;
      if (discarded > half || discarded == half && (keep & 1) != 0) {
        truncated++;
        if ((truncated >> (4 * precision)) != 0) {
          truncated = 0;
          lead++;
        }
      }

      fraction = truncated;
      digitCount = precision;
    }

    final var text = new StringBuilder();
    text.append(digits[lead]);

    // `#` keeps the point even with no fraction digits after it.
    final var decimals = precision == FormatSpec.ABSENT ? digitCount : precision;
    if (decimals > 0 || alternate) {
      text.append('.');
    }

    final var fractionDigits = new char[digitCount];
    for (var i = digitCount - 1; i >= 0; i--) {
      fractionDigits[i] = digits[(int) (fraction & 0xF)];
      fraction >>>= 4;
    }

    text.append(fractionDigits);
    for (var i = digitCount; i < decimals; i++) {
      text.append('0');
    }

    text.append(upper ? 'P' : 'p').append(exponent < 0 ? '-' : '+').append(Math.abs(exponent));
    return text.toString();
  }

  private static String alternateOctal(final String digits) {
    var linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
                Linkage.link(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", unaryConcatType(),
                        "0\u0001"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(digits);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle concatBootstrap() {
    var linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
                MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", concatBootstrapType()),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType concatBootstrapType() {
    final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class,
            Object[].class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType unaryConcatType() {
    final Class<?>[] parameters = { String.class };
    return MethodType.methodType(String.class, parameters);
  }

  private static String hexPrefix(final String prefix, final String digits) {
    var linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
                Linkage.link(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", binaryConcatType(),
                        "\u0001\u0001"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(prefix, digits);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType binaryConcatType() {
    final Class<?>[] parameters = { String.class, String.class };
    return MethodType.methodType(String.class, parameters);
  }

  private static String alternateFixed(final String text) {
    var linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
                Linkage.link(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", unaryConcatType(),
                        "\u0001."), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(text);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String alternateGeneralFixed(final String text) {
    var linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
                Linkage.link(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", unaryConcatType(),
                        "\u0001."), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(text);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String alternateMantissa(final String mantissa) {
    var linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
                Linkage.link(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", unaryConcatType(),
                        "\u0001."), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(mantissa);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /// The argument slots a format reads, one at a time.
  public interface Arguments {
    boolean hasNext();

    @Nullable Long next();

    /// The string at [address], read with [precision] as a bound when one is given (-1 when not), or
    /// `null` when it cannot be read.
    byte @Nullable [] string(long address, int precision);
  }

  /// A lazily linked call site or bootstrap handle, cached per cell together with any linkage failure
  /// so that failure is rethrown on every later use.
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(28);

    final Object value;

    final LinkageError error;

    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(final int cell, final Object value, final LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /// Invokes a bootstrap that returns a `CallSite` and checks that its target has the requested type.
    static Object link(final MethodHandle bootstrap, final Object... arguments) {
      try {
        final Object site = bootstrap.invokeWithArguments(arguments);
        if ((site instanceof CallSite) == false) {
          throw new ClassCastException();
        }
        if (((CallSite) site).getTarget().type().equals(arguments[2]) == false) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /// Invokes a dynamic-constant bootstrap, which must take a lookup first, and converts its result to
    /// the requested type.
    static Object constant(final MethodHandle bootstrap, final Object... arguments) {
      final Object value;
      try {
        if (bootstrap.type().parameterCount() < 2
                || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        value = bootstrap.invokeWithArguments(arguments);
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(final ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError errorCause) {
        return errorCause;
      }

      LinkageError error;
      error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    /// Rethrows [thrown] unchanged, checked or not.
    static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  /// A growable byte buffer with a cap: it stores at most [#max] bytes but counts everything appended.
  private static final class Output {
    private final int max;
    private byte[] buffer = new byte[64];
    long length;

    Output(final int max) {
      this.max = max;
    }

    void append(final byte value) {
      if (length < max) {
        ensure(1);
        buffer[(int) length] = value;
      }
      length++;
    }

    void append(final byte[] values) {
      final var room = max - length;
      if (room > 0) {
        final var stored = (int) Math.min(room, values.length);
        ensure(stored);
        System.arraycopy(values, 0, buffer, (int) length, stored);
      }
      length += values.length;
    }

    void repeat(final byte value, final long count) {
      final var room = max - length;
      if (room > 0) {
        final var stored = (int) Math.min(room, count);
        ensure(stored);
        Arrays.fill(buffer, (int) length, (int) length + stored, value);
      }
      length += count;
    }

    private void ensure(final int extra) {
      final var needed = (int) length + extra;
      if (needed > buffer.length) {
        buffer = Arrays.copyOf(buffer, Math.max(needed, Math.min(max, buffer.length * 2)));
      }
    }

    byte[] bytes() {
      return Arrays.copyOf(buffer, (int) Math.min(length, max));
    }
  }
}
