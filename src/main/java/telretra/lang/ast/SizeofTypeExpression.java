/*
 * Represents sizeof applied to a type name as an AST node that holds a source span and the operand
 * type name. Its toString, hashCode and equals are not written here. Each forwards to a static
 * helper that, on first use, gets a CallSite from RuntimeCompat.recordBootstrap using the field
 * list "span;typeName", then calls that site's target with invokeExact. The nested Linkage class
 * keeps the bootstrap handle and the three sites in a four-cell atomic array shared by all
 * instances. A linkage failure is remembered, so later calls rethrow it instead of linking again.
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
 * A {@code sizeof (type-name)} expression, whose operand is a {@link TypeName}.
 *
 * <p>A site-linked {@linkplain RecordInfo record}.
 */
@RecordInfo({"span", "typeName"})
public final class SizeofTypeExpression implements Expression {

  private final Span span;
  private final TypeName typeName;

  public SizeofTypeExpression(Span span, TypeName typeName) {
    this.span = span;
    this.typeName = typeName;
  }

  @Override
  public List<? extends AstNode> children() {
    // Only the type name is returned as a child; the span is left out of the children.
    return RuntimeCompat.listOf(typeName);
  }

  @Override
  public final String toString() {
    return siteToString(this);
  }

  @Override
  public final int hashCode() {
    return siteHashCode(this);
  }

  @Override
  public final boolean equals(Object o) {
    return siteEquals(this, o);
  }

  @Override
  public Span span() {
    return span;
  }

  /** The operand type name. */
  public TypeName typeName() {
    return typeName;
  }

  /** The record's {@code toString}, site-linked. */
  private static String siteToString(SizeofTypeExpression self) {
    // Cell 0 holds the toString site, and null means it is not linked yet. Several threads may
    // link at the same time, but keep stores only the first result and every racer then uses that
    // one.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The static arguments, in the order the bootstrap receives them, are a lookup on this
        // class, the method name, the exact target type, the record class and the
        // semicolon-separated field names.
        linked =
            Linkage.keep(
                0,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "toString",
                    toStringType(),
                    SizeofTypeExpression.class,
                    "span;typeName"),
                null);
      } catch (LinkageError e) {
        // This stores a BootstrapMethodError from site, or an error already kept by
        // bootstrapHandle, so every later call rethrows it. Errors that are not LinkageErrors
        // escape without being stored, and a later call links again.
        linked = Linkage.keep(0, null, e);
      }
    }
    try {
      // The (String) cast fixes the call's symbolic type to (SizeofTypeExpression)String, which
      // must match the target's type exactly; site checked that equality before the site was
      // stored.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      // pass rethrows whatever the target threw unchanged, checked or not. It never returns; the
      // throw keyword only satisfies the compiler.
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    // Cell 1 caches the bootstrap handle, so one successful lookup serves all three sites.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        // findStatic reports a missing or inaccessible method as a checked exception; failure
        // turns it into the matching LinkageError so it can be kept like the other errors.
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // This type must equal recordBootstrap's declared signature exactly. Otherwise findStatic
    // throws NoSuchMethodException, which failure keeps as NoSuchMethodError.
    return MethodType.methodType(
        CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class);
  }

  private static MethodType toStringType() {
    return MethodType.methodType(String.class, SizeofTypeExpression.class);
  }

  private static int siteHashCode(SizeofTypeExpression self) {
    // This follows the same pattern as toString, using cell 2, and the target must have type
    // (SizeofTypeExpression)int.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                2,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "hashCode",
                    hashCodeType(),
                    SizeofTypeExpression.class,
                    "span;typeName"),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType hashCodeType() {
    return MethodType.methodType(int.class, SizeofTypeExpression.class);
  }

  private static boolean siteEquals(SizeofTypeExpression self, Object other) {
    // Cell 3 holds the equals site. other is passed on without any check, so null or an object of
    // another type reaches the target as it is.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "equals",
                    equalsType(),
                    SizeofTypeExpression.class,
                    "span;typeName"),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType equalsType() {
    return MethodType.methodType(boolean.class, SizeofTypeExpression.class, Object.class);
  }

  /** Lazily linked values, one cell per site; a linkage failure is kept and rethrown on every use. */
  private static final class Linkage {
    /**
     * The indices are 0 for toString, 1 for the bootstrap handle, 2 for hashCode and 3 for equals.
     * As a static field of this nested class, the array belongs to this record class alone.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int i, Object value, LinkageError error) {
      // compareAndSet from null makes the first stored Linkage final for its cell. A losing
      // caller's value or error is dropped, and the winner is returned.
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    Object get() {
      if (error != null) {
        // The same error instance is thrown on every call, so a failed link stays failed for this
        // class.
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... staticArguments) {
      try {
        Object made = bootstrap.invokeWithArguments(staticArguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // staticArguments[2] is the expected MethodType. Comparing it with the target's type
        // rejects a site that invokeExact in the callers could not call.
        if (!((CallSite) made).getTarget().type().equals(staticArguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... staticArguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Object made = bootstrap.invokeWithArguments(staticArguments);
        MethodHandle identity =
            MethodHandles.identity(((Class<?>) staticArguments[2]));
        return identity.invoke(made);
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned as it is. Otherwise the default is
      // IncompatibleClassChangeError, replaced by a more specific error for three types: for
      // example, NoSuchMethodException("x") with no cause becomes NoSuchMethodError("x") with e as
      // its cause.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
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

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
