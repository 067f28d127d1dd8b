/*
 * Represents a labeled statement, holding a span, the Label and the Statement, with label and
 * statement as its two children in that order. Its equality, hash and string form come from
 * CallSites produced on demand by RuntimeCompat.recordBootstrap and invoked with exact types. Each
 * bootstrap call is given this class and the names "span;label;statement". Linkage caches each
 * site and the bootstrap handle once per class in a four-cell array, and stores a linkage failure
 * so it is rethrown on later calls.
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
 * The order here matches "span;label;statement" in the bootstrap arguments below.
 */
@RecordInfo({"span", "label", "statement"})
public final class LabeledStatement implements Statement {
  private final Span span;
  private final Label label;
  private final Statement statement;

  public LabeledStatement(Span span, Label label, Statement statement) {
    this.span = span;
    this.label = label;
    this.statement = statement;
  }

  @Override
  public List<? extends AstNode> children() {
    // The order is fixed: first the label, then the labeled statement.
    return RuntimeCompat.listOf(new AstNode[] {label, statement});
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

  public Label label() { return label; }

  public Statement statement() { return statement; }

  private static String toStringSite(LabeledStatement self) {
    // Reads the cell without locking; a null means no thread has stored a toString site yet.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", toStringType(), LabeledStatement.class,
            "span;label;statement"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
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
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        // A LinkageError thrown by findStatic itself is cached without translation.
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
    // Gives the bootstrap shape (Lookup, String, MethodType, Object[]) returning CallSite;
    // findStatic fails with NoSuchMethodException if RuntimeCompat declares a different signature.
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType toStringType() {
    Class<?>[] parameters = {LabeledStatement.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static int hashCodeSite(LabeledStatement self) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), LabeledStatement.class,
            "span;label;statement"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      // The (int) cast fixes the return type for invokeExact; casting to Integer instead would
      // give a call type that no longer matches hashCodeType, and the call would fail.
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType hashCodeType() {
    Class<?>[] parameters = {LabeledStatement.class};
    return MethodType.methodType(int.class, parameters);
  }

  private static boolean equalsSite(LabeledStatement self, Object other) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(), LabeledStatement.class,
            "span;label;statement"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      // Cell 3 links a two-argument target, (LabeledStatement, Object)boolean, so both self and
      // other are passed.
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType equalsType() {
    Class<?>[] parameters = {LabeledStatement.class, Object.class};
    return MethodType.methodType(boolean.class, parameters);
  }

  // Lazily linked call sites, each cell holding either the linked value or the linkage error.
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
    /**
     * The callers here never set both value and error, so a stored Linkage carries either the
     * linked object or the error.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // A thread that loses the compareAndSet discards its own Linkage, and the value it linked is
      // not used.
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
          // Thrown inside the try, so the Throwable catch converts it to BootstrapMethodError, as
          // it does the type mismatch below.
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
      // For example, an IllegalAccessException caused by an IllegalAccessError yields that
      // IllegalAccessError directly.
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
      // The cause links back to the underlying failure: the exception's own cause if it has one,
      // otherwise the exception.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // Never returns normally; the throw inside always leaves with the given throwable.
      throw (T) thrown;
    }
  }
}
