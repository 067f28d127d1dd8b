/*
 * Represents one initializer-list entry as a span, an optional designation and an initializer,
 * with the latter two as its children. Its toString, hashCode and equals each bootstrap a CallSite
 * on first use and then invoke that site's target. The bootstrap is RuntimeCompat.recordBootstrap,
 * called with the operation name, the exact method type, this class and the field names. The
 * nested Linkage class caches the bootstrap handle and the three sites in a four-slot atomic
 * array. It keeps a failure in place of a value, so later calls rethrow it rather than relink.
 */
package telretra.lang.ast;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.source.Span;

/**
 * Names the fields in the same order as the "span;designation;initializer" string passed to each
 * bootstrap below, so the two lists should change together.
 */
@RecordInfo({"span", "designation", "initializer"})
public final class InitializerListEntry implements AstNode {
  private final Span span;
  private final @Nullable Designation designation;
  private final Initializer initializer;

  public InitializerListEntry(Span span, @Nullable Designation designation, Initializer initializer) {
    this.span = span;
    this.designation = designation;
    this.initializer = initializer;
  }

  @Override
  public List<? extends AstNode> children() {
    // The designation goes in even when null, so Children.of decides how an entry without one is
    // listed.
    return Children.of(designation, initializer);
  }

  @Override
  public final String toString() {
    return toStringSite(this);
  }

  @Override
  public final int hashCode() {
    return hashCodeSite(this);
  }

  @Override
  public final boolean equals(Object o) {
    return equalsSite(this, o);
  }

  @Override
  public Span span() { return span; }

  public @Nullable Designation designation() { return designation; }

  public Initializer initializer() { return initializer; }

  private static String toStringSite(InitializerListEntry self) {
    // Cell 0 holds the toString site; threads racing here may each bootstrap, but keep stores only
    // the first result and all of them use it.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", toStringType(),
            InitializerListEntry.class, "span;designation;initializer"), null);
      } catch (LinkageError error) {
        // A BootstrapMethodError from site, or the error cached for the bootstrap handle, is
        // stored here so every later toString throws the same error.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact demands exactly the type from toStringType, a String result and one
      // InitializerListEntry argument; changing the cast or the argument type throws
      // WrongMethodTypeException. The catch below also receives a cached error thrown by get.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle recordBootstrap() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // A failed findStatic, such as one raising NoSuchMethodException, is turned into a
        // matching LinkageError so it can be cached like any other.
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
    Class<?>[] parameters = {InitializerListEntry.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static int hashCodeSite(InitializerListEntry self) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(),
            InitializerListEntry.class, "span;designation;initializer"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType hashCodeType() {
    Class<?>[] parameters = {InitializerListEntry.class};
    return MethodType.methodType(int.class, parameters);
  }

  private static boolean equalsSite(InitializerListEntry self, Object other) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(),
            InitializerListEntry.class, "span;designation;initializer"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType equalsType() {
    Class<?>[] parameters = {InitializerListEntry.class, Object.class};
    return MethodType.methodType(boolean.class, parameters);
  }

  // Lazily linked call sites, each cell holding either the linked value or the linkage error.
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // Only the first write to an empty cell wins; reading the cell back makes a thread that lost
      // the race return the winner's entry, not its own.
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
        // arguments[2] is the caller's MethodType, e.g. (InitializerListEntry)int for hashCode,
        // and a site whose target has another type is refused. The ClassCastException and
        // WrongMethodTypeException thrown here are not Errors, so they reach the second catch and
        // leave as BootstrapMethodError.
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

    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      // This is the default mapping, replaced below by the error named after the exception:
      // IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
      // NoSuchMethodError and NoSuchFieldException gives NoSuchFieldError.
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

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // Rethrows the throwable unchanged, checked or not, because T is inferred as an unchecked
      // type at the call site; the RuntimeException return type only lets callers write throw
      // pass(...).
      throw (T) thrown;
    }
  }
}
