/*
 * Represents a typedef name as a Symbol, holding its declaration index, name, aliased type and
 * source span as given and returning them through the interface accessors. Its toString, hashCode
 * and equals each link on first use to a CallSite from RuntimeCompat.recordBootstrap, passing the
 * class and the four component names, and then invoke that site's target. A private Linkage class
 * keeps the bootstrap handle, the three call sites, or any LinkageError from linking, in a
 * four-slot array, so each slot is linked only once.
 */
package telretra.lang.sema;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.source.Span;
import telretra.lang.types.CType;

/**
 * A resolved typedef name.
 *
 * @param declarationIndex declaration index
 * @param name declaration name
 * @param type typedef type
 * @param span source span
 */
@RecordInfo({"declarationIndex", "name", "type", "span"})
public final class TypedefSymbol implements Symbol {
  private final int declarationIndex;
  private final String name;
  private final CType type;
  private final Span span;

  /** @param declarationIndex declaration index @param name typedef name @param type aliased type @param span source span */
  public TypedefSymbol(int declarationIndex, String name, CType type, Span span) {
    // No argument is checked; values are stored as given.
    this.declarationIndex = declarationIndex;
    this.name = name;
    this.type = type;
    this.span = span;
  }

  @Override
  public final String toString() {
    return recordToString(this);
  }

  @Override
  public final int hashCode() {
    return recordHashCode(this);
  }

  @Override
  public final boolean equals(Object o) {
    return recordEquals(this, o);
  }

  @Override
  public int declarationIndex() {
    return declarationIndex;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public CType type() {
    return type;
  }

  @Override
  public Span span() {
    return span;
  }

  private static String recordToString(TypedefSymbol instance) {
    // Slot 0 holds the toString site; slot 1 holds the bootstrap handle, slot 2 hashCode and slot
    // 3 equals.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The semicolon-separated names follow the field order and @RecordInfo; keep all three in
        // step when a component changes.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(), TypedefSymbol.class, "declarationIndex;name;type;span"), null);
      } catch (LinkageError error) {
        // The failure is cached, so later calls rethrow the same error.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact requires the String cast and the TypedefSymbol argument to match toStringType
      // exactly.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // Looked up as a static RuntimeCompat method with the signature built by bootstrapType.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Checked lookup failures become LinkageErrors so they can be cached like the rest.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType toStringType() {
    Class<?>[] parameters = {TypedefSymbol.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static int recordHashCode(TypedefSymbol instance) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(), TypedefSymbol.class, "declarationIndex;name;type;span"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType hashCodeType() {
    Class<?>[] parameters = {TypedefSymbol.class};
    return MethodType.methodType(int.class, parameters);
  }

  private static boolean recordEquals(TypedefSymbol instance, Object o) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(), TypedefSymbol.class, "declarationIndex;name;type;span"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      // Passes the receiver and the other object as (TypedefSymbol, Object), matching equalsType.
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(instance, o);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType equalsType() {
    Class<?>[] parameters = {TypedefSymbol.class, Object.class};
    return MethodType.methodType(boolean.class, parameters);
  }

  private static final class Linkage {
    /**
     * Four slots, each set at most once.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // Only the first stored entry is kept; a thread that loses a race returns the winner's
      // entry.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The target must have exactly the requested type because callers use invokeExact; a
        // mismatch leaves this method as a BootstrapMethodError through the catch below.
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
        if ((bootstrap.type().parameterCount() < 2) || !(bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned unchanged; otherwise the error type follows the exception
      // kind, falling back to IncompatibleClassChangeError.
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

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // Rethrows any throwable unchanged and never returns.
      throw (T) thrown;
    }
  }
}
