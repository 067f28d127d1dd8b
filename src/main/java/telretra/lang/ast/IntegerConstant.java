/*
 * Represents an integer constant by its span and its spelling string, and has no child nodes.
 * equals, hashCode and toString are each served by a CallSite built once and then reused. Each
 * site comes from invoking RuntimeCompat.recordBootstrap, found by name, with this class and the
 * names "span;spelling". Linkage keeps these sites and the bootstrap handle in cells 0 to 3, and a
 * cell once filled, with a value or an error, is never replaced.
 */
package telretra.lang.ast;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.source.Span;

/**
 * The field names here match, in order, the "span;spelling" string given to every bootstrap call
 * below.
 */
@RecordInfo({"span", "spelling"})
public final class IntegerConstant implements Constant {
  private final Span span;
  // Kept as the text it was written as; nothing in this class parses it into a number.
  private final String spelling;

  public IntegerConstant(Span span, String spelling) {
    this.span = span;
    this.spelling = spelling;
  }

  @Override
  public List<? extends AstNode> children() {
    // Built from an empty array, since a constant has no subnodes.
    return RuntimeCompat.listOf(new AstNode[0]);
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

  public String spelling() { return spelling; }

  private static String toStringSite(IntegerConstant self) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // recordBootstrap() runs before MethodHandles.lookup(), so a failure to find the bootstrap
        // surfaces as a LinkageError caught just below and is cached in cell 0 too.
        linked = Linkage.keep(0,
            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", toStringType(), IntegerConstant.class,
            "span;spelling"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // The (String) cast and the IntegerConstant argument are part of the exact call type; they
      // must agree with toStringType or invokeExact fails.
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
        // Reflective failures are translated by failure, which keeps a LinkageError cause as is,
        // so the cached error is always a LinkageError.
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
    Class<?>[] parameters = {IntegerConstant.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static int hashCodeSite(IntegerConstant self) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), IntegerConstant.class,
            "span;spelling"), null);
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
    Class<?>[] parameters = {IntegerConstant.class};
    return MethodType.methodType(int.class, parameters);
  }

  private static boolean equalsSite(IntegerConstant self, Object other) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(), IntegerConstant.class,
            "span;spelling"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      // other is passed as an Object and may be null or of any class; what counts as equal is up
      // to the linked target.
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType equalsType() {
    Class<?>[] parameters = {IntegerConstant.class, Object.class};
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
      // compareAndSet against null makes each cell write-once; a second thread's Linkage is
      // dropped, and cells.get returns the stored one.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        // A failed link is never retried: each call on a cell holding an error rethrows that same
        // error object.
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        // A bootstrap that returns, say, a String instead of a CallSite is rejected here, and the
        // ClassCastException is then wrapped in BootstrapMethodError by the catch below.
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

    static LinkageError failure(ReflectiveOperationException thrown) {
      // When the reflective exception already wraps a LinkageError, that error is returned as is,
      // without a new wrapper.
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
      // For a NoSuchMethodException with no cause, the result is a NoSuchMethodError whose cause
      // is that exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The unchecked cast to T is erased, so the original throwable escapes unchanged and callers
      // need no throws clause for it.
      throw (T) thrown;
    }
  }
}
