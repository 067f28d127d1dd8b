/*
 * Holds a labeled-statement label's span, attribute list and identifier, and answers toString,
 * hashCode and equals through CallSites built by RuntimeCompat.recordBootstrap for this class.
 * Each of those three methods links its CallSite on first use, and all three share one bootstrap
 * handle that is looked up once. Every link result, success or failure, is stored in the static
 * Linkage.cells, so later calls reuse the same CallSite or rethrow the same LinkageError. No call
 * order is needed; whichever method runs first links what it depends on.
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

/// An `identifier : statement` labeled-statement label.
@RecordInfo({"span", "attributes", "name"})
public final class IdentifierLabel implements Label {
  private final Span span;
  private final List<AttributeSpecifier> attributes;
  private final Identifier name;

  // The attributes field keeps whatever RuntimeCompat.listCopyOf returns for the argument; span
  // and name are stored as passed.
  public IdentifierLabel(Span span, List<AttributeSpecifier> attributes, Identifier name) {
    attributes = RuntimeCompat.listCopyOf(attributes);
    this.span = span;
    this.attributes = attributes;
    this.name = name;
  }

  @Override
  public List<? extends AstNode> children() {
    // Attribute specifiers come first in the result and the identifier comes last.
    return Children.concat(attributes, RuntimeCompat.listOf(name));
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

  public Identifier name() {
    return this.name;
  }

  private static String toStringSite(IdentifierLabel owner) {
    // Cell 0 holds the toString link for every IdentifierLabel; null means no result is stored
    // yet, so this call links it.
    Linkage resolved = Linkage.cells.get(0);
    if (resolved == null) {
      try {
        // The spec string names the same components in the same order as @RecordInfo; it and the
        // class reach the bootstrap as trailing arguments.
        Object linked =
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "toString",
                toStringType(),
                IdentifierLabel.class,
                "span;attributes;name");
        // When another thread stored first, keep hands back that thread's Linkage, so all callers
        // invoke one shared CallSite.
        resolved = Linkage.keep(0, linked, null);
      } catch (LinkageError error) {
        // A cached failure makes each later toString rethrow this error without relinking; other
        // Errors escape uncached, and linking is retried on the next call.
        resolved = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact demands exactly (IdentifierLabel)String, which site verified at link time, so
      // this cast and owner's static type must stay in step with toStringType.
      return (String) ((CallSite) resolved.get()).getTarget().invokeExact(owner);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 holds the recordBootstrap handle shared by the three site methods; they call this
    // inside their try, so a failure stored here is also cached in their cells.
    Linkage resolved = Linkage.cells.get(1);
    if (resolved == null) {
      try {
        Object linked =
            MethodHandles.lookup()
                .findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType());
        resolved = Linkage.keep(1, linked, null);
      } catch (ReflectiveOperationException error) {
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
    return MethodType.methodType(String.class, IdentifierLabel.class);
  }

  private static int hashCodeSite(IdentifierLabel owner) {
    Linkage resolved = Linkage.cells.get(2);
    if (resolved == null) {
      try {
        Object linked =
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "hashCode",
                hashCodeType(),
                IdentifierLabel.class,
                "span;attributes;name");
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
    return MethodType.methodType(int.class, IdentifierLabel.class);
  }

  private static boolean equalsSite(IdentifierLabel owner, Object other) {
    Linkage resolved = Linkage.cells.get(3);
    if (resolved == null) {
      try {
        Object linked =
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "equals",
                equalsType(),
                IdentifierLabel.class,
                "span;attributes;name");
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
    return MethodType.methodType(boolean.class, IdentifierLabel.class, Object.class);
  }

  private static final class Linkage {
    /**
     * Fixed slots: 0 toString, 1 bootstrap handle, 2 hashCode, 3 equals.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int key, Object value, LinkageError failure) {
      // Only an empty cell is filled, so the first result wins: if threads A and B both link
      // toString, A stores S1, B's S2 is dropped, and both return S1.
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
        // A target of another type would make every invokeExact above throw, so the mismatch is
        // caught once here.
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
      // A LinkageError cause is returned as is. Otherwise, for example, a NoSuchMethodException
      // with message m and no cause becomes NoSuchMethodError(m), caused by that exception.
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
