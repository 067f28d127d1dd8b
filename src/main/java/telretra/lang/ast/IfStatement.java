/*
 * Holds an if statement's span, attributes, condition, then branch and optional else branch, and
 * routes toString, hashCode and equals to CallSites that RuntimeCompat.recordBootstrap creates
 * from a list of those five components. A site method checks its slot in the static Linkage.cells,
 * links on the first call and stores the outcome, a CallSite or a LinkageError. The bootstrap
 * handle sits in a shared slot that the first site to link fills. Later calls either invoke the
 * cached target or rethrow the cached error.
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

/// An `if` statement; the else branch is absent when not written.
@RecordInfo({"span", "attributes", "condition", "thenBranch", "elseBranch"})
public final class IfStatement implements SelectionStatement {
  private final Span span;
  private final List<AttributeSpecifier> attributes;
  private final Expression condition;
  private final Statement thenBranch;
  private final @Nullable Statement elseBranch;

  public IfStatement(
      Span span,
      List<AttributeSpecifier> attributes,
      Expression condition,
      Statement thenBranch,
      @Nullable Statement elseBranch) {
    // Only the attribute list goes through RuntimeCompat.listCopyOf; the other four arguments are
    // stored as passed, with no null checks.
    attributes = RuntimeCompat.listCopyOf(attributes);
    this.span = span;
    this.attributes = attributes;
    this.condition = condition;
    this.thenBranch = thenBranch;
    this.elseBranch = elseBranch;
  }

  @Override
  public List<? extends AstNode> children() {
    // Order is attributes, condition, then branch, else branch; elseBranch is handed to
    // Children.of even when it is null.
    return Children.concat(attributes, Children.of(condition, thenBranch, elseBranch));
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
  public final boolean equals(Object other) {
    return equalsSite(this, other);
  }

  @Override
  public Span span() {
    return this.span;
  }

  @Override
  public List<AttributeSpecifier> attributes() {
    return this.attributes;
  }

  public Expression condition() {
    return this.condition;
  }

  public Statement thenBranch() {
    return this.thenBranch;
  }

  public @Nullable Statement elseBranch() {
    return this.elseBranch;
  }

  private static String toStringSite(IfStatement owner) {
    // Slot 0 is the toString link, shared by all IfStatement instances because the array is
    // static.
    Linkage resolved = Linkage.cells.get(0);
    if (resolved == null) {
      try {
        // The spec string repeats the five @RecordInfo components in the same order, separated by
        // semicolons.
        Object linked =
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "toString",
                toStringType(),
                IfStatement.class,
                "span;attributes;condition;thenBranch;elseBranch");
        // keep returns whichever Linkage was stored first, possibly another thread's, so a
        // CallSite that lost the race is never used.
        resolved = Linkage.keep(0, linked, null);
      } catch (LinkageError error) {
        // Storing the LinkageError means the link is never retried; each later toString rethrows
        // this same error object.
        resolved = Linkage.keep(0, null, error);
      }
    }
    try {
      // get rethrows a cached error; otherwise the target was checked to have exactly type
      // (IfStatement)String, as invokeExact requires.
      return (String) ((CallSite) resolved.get()).getTarget().invokeExact(owner);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 holds the recordBootstrap handle. The three site methods call this within their try,
    // so a failed lookup stored here is rethrown and cached again in their own slot.
    Linkage resolved = Linkage.cells.get(1);
    if (resolved == null) {
      try {
        Object linked =
            MethodHandles.lookup()
                .findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType());
        resolved = Linkage.keep(1, linked, null);
      } catch (ReflectiveOperationException error) {
        // ReflectiveOperationException is checked, so failure converts it to a LinkageError that
        // get can rethrow.
        resolved = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        resolved = Linkage.keep(1, null, error);
      }
    }
    Object resolvedAgain = resolved.get();
    return (MethodHandle) resolvedAgain;
  }

  private static MethodType bootstrapType() {
    // findStatic needs this to equal recordBootstrap's declared type; any difference surfaces as
    // NoSuchMethodException, cached as NoSuchMethodError.
    return MethodType.methodType(
        CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class);
  }

  private static MethodType toStringType() {
    return MethodType.methodType(String.class, IfStatement.class);
  }

  private static int hashCodeSite(IfStatement owner) {
    // Slot 2 link; the target type is (IfStatement)int, verified by site before being cached.
    Linkage resolved = Linkage.cells.get(2);
    if (resolved == null) {
      try {
        Object linked =
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "hashCode",
                hashCodeType(),
                IfStatement.class,
                "span;attributes;condition;thenBranch;elseBranch");
        resolved = Linkage.keep(2, linked, null);
      } catch (LinkageError error) {
        resolved = Linkage.keep(2, null, error);
      }
    }
    try {
      return (int) ((CallSite) resolved.get()).getTarget().invokeExact(owner);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType hashCodeType() {
    return MethodType.methodType(int.class, IfStatement.class);
  }

  private static boolean equalsSite(IfStatement owner, Object other) {
    // Slot 3; other is typed Object, so null or an object of any class reaches the linked target
    // as is.
    Linkage resolved = Linkage.cells.get(3);
    if (resolved == null) {
      try {
        Object linked =
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "equals",
                equalsType(),
                IfStatement.class,
                "span;attributes;condition;thenBranch;elseBranch");
        resolved = Linkage.keep(3, linked, null);
      } catch (LinkageError error) {
        resolved = Linkage.keep(3, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) resolved.get()).getTarget().invokeExact(owner, other);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType equalsType() {
    return MethodType.methodType(boolean.class, IfStatement.class, Object.class);
  }

  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int key, Object value, LinkageError failure) {
      cells.compareAndSet(key, null, new Linkage(value, failure));
      return cells.get(key);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object lookup, Object name, Object type, Object owner, Object spec) {
      try {
        // Arguments in order: this class's lookup, the method name, the requested type, then the
        // class and the spec string.
        Object site = bootstrap.invokeWithArguments(lookup, name, type, owner, spec);
        // A non-CallSite result throws ClassCastException here, which the catch below, since it is
        // not an Error, wraps in BootstrapMethodError.
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) site).getTarget().type().equals(type)) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object lookup, Object name, Object type) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) type).invoke(bootstrap.invokeWithArguments(lookup, name, type));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException exception) {
      // A LinkageError cause is passed back directly; otherwise IllegalAccessException maps to
      // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
      // NoSuchFieldError, and anything else to IncompatibleClassChangeError.
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      // The new error's cause is the exception's own cause when present, else the exception
      // itself.
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }

}
