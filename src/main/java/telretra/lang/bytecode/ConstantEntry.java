package telretra.lang.bytecode;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;

/**
 * Raw constant bytes with their alignment (a power of two in 1..16) and
 * kind. Equality covers the bytes, the alignment and the kind.
 */
public final class ConstantEntry {

  private final byte[] bytes;
  private final int alignment;
  private final ConstantKind kind;

  public ConstantEntry(byte[] bytes, int alignment, ConstantKind kind) {
    if (alignment < 1 || alignment > 16 || Integer.bitCount(alignment) != 1) {
      throw new IllegalArgumentException(alignmentMessage(alignment));
    }
    this.bytes = bytes.clone();
    this.alignment = alignment;
    this.kind = kind;
  }

  /** A constant string: UTF-8 bytes plus a trailing NUL, byte aligned. */
  public static ConstantEntry ofString(String value) {
    byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
    byte[] withNul = Arrays.copyOf(utf8, utf8.length + 1);
    return new ConstantEntry(withNul, 1, ConstantKind.STRING);
  }

  public byte[] bytes() {
    return bytes.clone();
  }

  public int size() {
    return bytes.length;
  }

  /** Copies the content into dest starting at destPos. */
  public void copyTo(byte[] dest, int destPos) {
    System.arraycopy(bytes, 0, dest, destPos, bytes.length);
  }

  public int alignment() {
    return alignment;
  }

  public ConstantKind kind() {
    return kind;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (!(o instanceof ConstantEntry other)) {
      return false;
    }
    return alignment == other.alignment
        && kind == other.kind
        && Arrays.equals(bytes, other.bytes);
  }

  @Override
  public int hashCode() {
    int h = Arrays.hashCode(bytes);
    h = 31 * h + alignment;
    h = 31 * h + kind.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return toStringText(String.valueOf(kind), bytes.length, alignment);
  }

  private static String alignmentMessage(int alignment) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intMessageType(),
                "Constant alignment \u0001 is not a power of two in 1..16"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(alignment);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /** The string concatenation bootstrap provided by RuntimeCompat, resolved once. */
  private static MethodHandle concatBootstrap() {
    Linkage linked = Linkage.cells.get(1);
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
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class,
        Object[].class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType intMessageType() {
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String toStringText(String kind, int size, int alignment) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", summaryType(),
                "ConstantEntry[\u0001, \u0001 bytes, alignment \u0001]"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(kind, size, alignment);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType summaryType() {
    Class<?>[] parameters = {String.class, int.class, int.class};
    return MethodType.methodType(String.class, parameters);
  }

  /** Lazily linked call sites and handles, cached per slot together with any linkage failure. */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /** Stores the result unless another thread got there first; returns the stored one. */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /** Maps a reflective lookup failure to the matching linkage error. */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /** Rethrows any throwable unchecked. */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

}
