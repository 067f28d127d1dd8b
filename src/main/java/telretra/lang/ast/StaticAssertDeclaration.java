/*
 * Models a _Static_assert as an AST node that can be used wherever either a Declaration or a
 * MemberDeclaration is expected. It holds a span, the asserted condition, and an optional
 * string-literal message. toString, hashCode and equals are not computed here: each calls a helper
 * that links a CallSite through RuntimeCompat.recordBootstrap with the field list
 * "span;condition;message" and invokes its target exactly. The nested Linkage class caches the
 * bootstrap handle and the three sites in four atomic cells shared by all instances. Whatever is
 * stored first in a cell, a site or a LinkageError, is kept for good.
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
 * A {@code _Static_assert} declaration: a {@code condition} and, when present, its string-literal
 * {@code message}.
 */
@RecordInfo({"span", "condition", "message"})
public final class StaticAssertDeclaration implements Declaration, MemberDeclaration {

  private final Span span;
  private final Expression condition;
  // A null here stands for an absent message.
  private final @Nullable StringLiteral message;

  public StaticAssertDeclaration(
      Span span, Expression condition, @Nullable StringLiteral message) {
    this.span = span;
    this.condition = condition;
    // The constructor has no null checks. A null message is stored as it is, and message is still
    // listed among the fields given to the linked equals, hashCode and toString.
    this.message = message;
  }

  @Override
  public List<? extends AstNode> children() {
    // message may be null; it is passed to Children.of as it is, after the condition.
    return Children.of(condition, message);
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

  /** The asserted expression. */
  public Expression condition() {
    return condition;
  }

  /** The string-literal message, or {@code null} when absent. */
  public @Nullable StringLiteral message() {
    return message;
  }

  /** The record's {@code toString}, site-linked. */
  private static String siteToString(StaticAssertDeclaration self) {
    // Cell 0 holds the toString site. Concurrent first calls may each link, but keep stores only
    // one result, and everyone then uses it.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The bootstrap receives, in this order, a lookup on this class, the name, the exact
        // target type, this class, and the field names separated by semicolons.
        linked =
            Linkage.keep(
                0,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "toString",
                    toStringType(),
                    StaticAssertDeclaration.class,
                    "span;condition;message"),
                null);
      } catch (LinkageError e) {
        // The LinkageError is kept, so each later toString rethrows the same instance. Errors of
        // other kinds propagate without being stored.
        linked = Linkage.keep(0, null, e);
      }
    }
    try {
      // The (String) cast makes the invokeExact call type (StaticAssertDeclaration)String, the
      // type site verified.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      // pass rethrows the target's exception unwrapped and never returns normally.
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    // Cell 1 holds the bootstrap handle that all three sites use.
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
        // NoSuchMethodException and IllegalAccessException from findStatic are turned by failure
        // into NoSuchMethodError and IllegalAccessError, then kept.
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        // A LinkageError raised while resolving the lookup is kept directly.
        linked = Linkage.keep(1, null, e);
      }
    }
    // A kept error is thrown here, and the calling helper then stores it in its own cell too.
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // This is the exact signature findStatic looks for on RuntimeCompat.recordBootstrap.
    return MethodType.methodType(
        CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class);
  }

  private static MethodType toStringType() {
    return MethodType.methodType(String.class, StaticAssertDeclaration.class);
  }

  private static int siteHashCode(StaticAssertDeclaration self) {
    // The hashCode site lives in cell 2, and its target type is (StaticAssertDeclaration)int.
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
                    StaticAssertDeclaration.class,
                    "span;condition;message"),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    try {
      // The (int) cast keeps the call type equal to hashCodeType, so invokeExact accepts it.
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType hashCodeType() {
    return MethodType.methodType(int.class, StaticAssertDeclaration.class);
  }

  private static boolean siteEquals(StaticAssertDeclaration self, Object other) {
    // The equals site lives in cell 3. other goes to the target without a type or null check.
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
                    StaticAssertDeclaration.class,
                    "span;condition;message"),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      // The call type is (StaticAssertDeclaration,Object)boolean, the same as equalsType.
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType equalsType() {
    return MethodType.methodType(boolean.class, StaticAssertDeclaration.class, Object.class);
  }

  /** Lazily linked values, one cell per site; a linkage failure is kept and rethrown on every use. */
  private static final class Linkage {
    /**
     * Cell 0 is toString, 1 is the bootstrap handle, 2 is hashCode and 3 is equals; the array is
     * private to this class's Linkage.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int i, Object value, LinkageError error) {
      // The first Linkage stored in a cell wins. Later calls to keep drop their own value and
      // return the stored one.
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    Object get() {
      if (error != null) {
        // A failed link is never retried; the stored error is thrown on every use.
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... staticArguments) {
      try {
        // The bootstrap's result must be a CallSite whose target type equals staticArguments[2].
        // Failing either check throws a non-Error, which the Throwable branch wraps in
        // BootstrapMethodError.
        Object made = bootstrap.invokeWithArguments(staticArguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // Checking the type here means a mismatch surfaces once as a kept LinkageError, instead of
        // as a WrongMethodTypeException from invokeExact in the callers.
        if (!((CallSite) made).getTarget().type().equals(staticArguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error e) {
        // Errors thrown by the bootstrap itself are rethrown unchanged.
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
      // A LinkageError cause is reused as it is.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      // The default IncompatibleClassChangeError is replaced by IllegalAccessError,
      // NoSuchMethodError or NoSuchFieldError when e has the matching exception type; the message
      // is kept.
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      // The new error's cause is e's own cause when there is one, and otherwise e itself.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The cast to the type parameter T is erased, so the Throwable is thrown without a check and
      // without a throws clause in the callers.
      throw (T) t;
    }
  }
}
