/*
 * Holds a declarator, its optional initializer and their source span, and supplies toString,
 * hashCode and equals by invoking CallSites that RuntimeCompat.recordBootstrap links for this
 * class. Each of the three methods links lazily into its own slot of the static Linkage.cells,
 * after fetching the bootstrap handle from a shared slot. Whatever linking yields, a CallSite or a
 * LinkageError, is kept for good, so each later call either invokes that target or throws that
 * error.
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

/// A declarator with an optional C initializer.
@RecordInfo({"span", "declarator", "initializer"})
public final class InitDeclarator implements AstNode {
  private final Span span;
  private final Declarator declarator;
  private final @Nullable Initializer initializer;

  // All three arguments are stored as passed, with no copying or null checks; initializer may be
  // null.
  public InitDeclarator(Span span, Declarator declarator, @Nullable Initializer initializer) {
    this.span = span;
    this.declarator = declarator;
    this.initializer = initializer;
  }

  @Override
  public List<? extends AstNode> children() {
    // The declarator precedes the initializer, and the initializer is passed to Children.of even
    // when null.
    return Children.of(declarator, initializer);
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

  public Declarator declarator() {
    return this.declarator;
  }

  public @Nullable Initializer initializer() {
    return this.initializer;
  }

  private static String toStringSite(InitDeclarator owner) {
    // Slot 0 caches the toString link for all InitDeclarator instances.
    Linkage resolved = Linkage.cells.get(0);
    if (resolved == null) {
      try {
        // The three names in the spec string follow the order in @RecordInfo; site throws only
        // Errors, so the catch below sees every LinkageError, BootstrapMethodError included.
        Object linked =
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "toString",
                toStringType(),
                InitDeclarator.class,
                "span;declarator;initializer");
        // Losing a race still returns the winner's Linkage, so only one CallSite per slot is ever
        // invoked.
        resolved = Linkage.keep(0, linked, null);
      } catch (LinkageError error) {
        // Once a LinkageError is stored, the slot is never relinked.
        resolved = Linkage.keep(0, null, error);
      }
    }
    try {
      // The site's target was checked to be exactly (InitDeclarator)String, the type this
      // invokeExact call presents.
      return (String) ((CallSite) resolved.get()).getTarget().invokeExact(owner);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1: the first site method to run looks up recordBootstrap with this class's lookup, and
    // the rest reuse that handle or its stored error.
    Linkage resolved = Linkage.cells.get(1);
    if (resolved == null) {
      try {
        Object linked =
            MethodHandles.lookup()
                .findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType());
        resolved = Linkage.keep(1, linked, null);
      } catch (ReflectiveOperationException error) {
        // failure maps the reflective exception to a LinkageError so get can rethrow it without a
        // throws clause.
        resolved = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        resolved = Linkage.keep(1, null, error);
      }
    }
    Object resolvedAgain = resolved.get();
    return (MethodHandle) resolvedAgain;
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(
        CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class);
  }

  private static MethodType toStringType() {
    return MethodType.methodType(String.class, InitDeclarator.class);
  }

  private static int hashCodeSite(InitDeclarator owner) {
    // Slot 2 holds the hashCode link, whose target type is (InitDeclarator)int.
    Linkage resolved = Linkage.cells.get(2);
    if (resolved == null) {
      try {
        Object linked =
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "hashCode",
                hashCodeType(),
                InitDeclarator.class,
                "span;declarator;initializer");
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
    return MethodType.methodType(int.class, InitDeclarator.class);
  }

  private static boolean equalsSite(InitDeclarator owner, Object other) {
    // Slot 3 holds the equals link; since other is an Object parameter, null and objects of other
    // classes are passed to the target as is.
    Linkage resolved = Linkage.cells.get(3);
    if (resolved == null) {
      try {
        Object linked =
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "equals",
                equalsType(),
                InitDeclarator.class,
                "span;declarator;initializer");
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
    return MethodType.methodType(boolean.class, InitDeclarator.class, Object.class);
  }

  private static final class Linkage {
    /**
     * One slot each, in index order, for toString, the bootstrap handle, hashCode and equals.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int key, Object value, LinkageError failure) {
      // compareAndSet from null keeps the first Linkage; reading the cell back returns that one
      // even if this call's Linkage was rejected.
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
        Object site = bootstrap.invokeWithArguments(lookup, name, type, owner, spec);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        // Equality with the requested type guarantees the invokeExact calls above never fail on
        // type; a mismatch becomes a BootstrapMethodError through the catch.
        if (!((CallSite) site).getTarget().type().equals(type)) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error error) {
        // Errors from the bootstrap, such as a LinkageError it throws, keep their own type; only
        // non-Error throwables are wrapped.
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
      // Example: an IllegalAccessException whose cause is null becomes an IllegalAccessError with
      // the same message, caused by the exception itself.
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
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }

}
