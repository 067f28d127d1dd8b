package telretra.lang.ir;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;

/**
 * Immutable string constant, held as its bytes together with an alignment.
 *
 */
public final class IrString {
  /**
   * The string index.
   */
  private final int index;

  /**
   * The string bytes.
   */
  private final byte[] bytes;

  /**
   * The required alignment.
   */
  private final int alignment;

  /**
   * Creates a new string object.
   *
   * @param index     the string index
   * @param bytes     the string bytes, copied
   * @param alignment the required alignment, 1, 2 or 4
   */
  public IrString(int index, byte[] bytes, int alignment) {
    if (alignment != 1 && alignment != 2 && alignment != 4) {
      throw new IllegalArgumentException(alignmentMessage(alignment));
    }
    this.index = index;
    this.bytes = bytes.clone();
    this.alignment = alignment;
  }

  /**
   * Returns the string index.
   *
   * @return the string index
   */
  public int index() {
    return index;
  }

  /**
   * Returns a copy of the bytes.
   *
   * @return the bytes
   */
  public byte[] bytes() {
    return bytes.clone();
  }

  /**
   * Returns the byte size.
   *
   * @return the byte size
   */
  public int size() {
    return bytes.length;
  }

  /**
   * Returns the required alignment.
   *
   * @return the required alignment
   */
  public int alignment() {
    return alignment;
  }

  @Override
  public boolean equals(@Nullable Object object) {
    if (object instanceof IrString) {
      IrString other = (IrString) object;
      return index == other.index
                     && alignment == other.alignment
                     && Arrays.equals(bytes, other.bytes);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return 31 * (31 * index + alignment) + Arrays.hashCode(bytes);
  }

  @Override
  public String toString() {
    return describe(index, bytes.length, alignment);
  }

  /**
   * Lazily linked call sites and bootstrap handles, one cell per site; a failed link is kept and rethrown.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object linked = bootstrap.invokeWithArguments(arguments);
        if (!(linked instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) linked).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return linked;
      } catch (Error error) {
        throw error;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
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
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return(LinkageError) e.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        result = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(e.getMessage());
      }
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
      throw(T) error;
    }
  }

  private static String alignmentMessage(int alignment) {
    Linkage site = Linkage.cells.get(0);
    if (site == null) {
      try {
        site = Linkage.keep(0, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", alignmentMessageType(), "String alignment \u0001 is not 1, 2 or 4"), null);
      } catch (LinkageError e) {
        site = Linkage.keep(0, null, e);
      }
    }
    try {
      return(String) ((CallSite) site.get()).getTarget().invokeExact(alignment);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodHandle concatBootstrap() {
    Linkage site = Linkage.cells.get(1);
    if (site == null) {
      try {
        site = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", concatBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        site = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        site = Linkage.keep(1, null, e);
      }
    }
    return(MethodHandle) site.get();
  }

  private static MethodType concatBootstrapType() {
    Class<?>[] arguments = {MethodHandles.Lookup.class,
        String.class, MethodType.class, String.class, Object[].class};
    return MethodType.methodType(CallSite.class, arguments);
  }

  private static MethodType alignmentMessageType() {
    Class<?>[] arguments = {int.class};
    return MethodType.methodType(String.class, arguments);
  }

  private static String describe(int index, int size, int alignment) {
    Linkage site = Linkage.cells.get(2);
    if (site == null) {
      try {
        site = Linkage.keep(2, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", describeType(), "IrString[#\u0001, \u0001 bytes, aligned to \u0001]"), null);
      } catch (LinkageError e) {
        site = Linkage.keep(2, null, e);
      }
    }
    try {
      return(String) ((CallSite) site.get()).getTarget().invokeExact(index, size, alignment);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodType describeType() {
    Class<?>[] arguments = {int.class, int.class, int.class};
    return MethodType.methodType(String.class, arguments);
  }
}
