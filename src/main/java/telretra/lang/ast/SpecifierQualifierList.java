/*
 * Holds a specifier-qualifier list as an AST node: a span, the type specifiers and qualifiers in
 * one list, and the attribute specifiers in another. The constructor passes both lists through
 * RuntimeCompat.listCopyOf before storing them, and children() joins them for traversal. toString,
 * hashCode and equals each delegate to a lazily linked CallSite from
 * RuntimeCompat.recordBootstrap, built with the field list "span;specifiers;attributes", so their
 * results come from that bootstrap and not from code here. The nested Linkage class keeps the
 * bootstrap handle and the three sites in a static four-cell atomic array. The first result in
 * each cell, whether a success or a LinkageError, is reused by every later call.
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
 * A {@code specifier-qualifier-list}. {@link #specifiers} holds the type-specifiers and
 * type-qualifiers in source order; {@link #attributes} holds the attribute specifiers.
 *
 * <p>A site-linked record; both lists are copied on construction.
 */
@RecordInfo({"span", "specifiers", "attributes"})
public final class SpecifierQualifierList implements AstNode {

  private final Span span;
  private final List<TypeSpecifierQualifier> specifiers;
  private final List<AttributeSpecifier> attributes;

  public SpecifierQualifierList(
      Span span, List<TypeSpecifierQualifier> specifiers, List<AttributeSpecifier> attributes) {
    // The parameters are reassigned with the listCopyOf results before the fields are set. The
    // fields and accessors therefore hold those results, not the caller's list objects.
    specifiers = RuntimeCompat.listCopyOf(specifiers);
    attributes = RuntimeCompat.listCopyOf(attributes);
    this.span = span;
    this.specifiers = specifiers;
    this.attributes = attributes;
  }

  @Override
  public List<? extends AstNode> children() {
    // Both lists go to Children.concat with the specifiers first, and the span is not among the
    // children.
    return Children.concat(specifiers, attributes);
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

  /** The type-specifiers and qualifiers, in source order. */
  public List<TypeSpecifierQualifier> specifiers() {
    return specifiers;
  }

  /** The attribute specifiers. */
  public List<AttributeSpecifier> attributes() {
    return attributes;
  }

  /** The record's {@code toString}, site-linked. */
  private static String siteToString(SpecifierQualifierList self) {
    // Cell 0 holds the toString site. When two threads find it empty, both link, keep stores only
    // the first result, and both go on with that stored one.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The static arguments are a lookup on this class, the name, the exact target type, the
        // record class, and the field names joined by semicolons in the order of @RecordInfo.
        linked =
            Linkage.keep(
                0,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "toString",
                    toStringType(),
                    SpecifierQualifierList.class,
                    "span;specifiers;attributes"),
                null);
      } catch (LinkageError e) {
        // A kept LinkageError, including one rethrown from bootstrapHandle, makes every later
        // toString throw that same error. Other Errors are not caught, so the cell stays empty and
        // linking is tried again.
        linked = Linkage.keep(0, null, e);
      }
    }
    try {
      // Without the (String) cast, invokeExact would see a different symbolic return type and
      // throw WrongMethodTypeException. The cast keeps the call's type equal to
      // (SpecifierQualifierList)String.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      // Exceptions from the target pass through unwrapped, checked ones included.
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    // Cell 1 caches the handle for RuntimeCompat.recordBootstrap, and all three sites share it.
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
        // failure converts findStatic's checked exceptions into LinkageErrors, so the kept error
        // has the same kind as the errors site throws.
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    // If cell 1 holds an error, get throws it here, and the calling helper's catch then stores it
    // in that site's own cell as well.
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // This must match the bootstrap's declared parameter and return types exactly for findStatic
    // to find it.
    return MethodType.methodType(
        CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class);
  }

  private static MethodType toStringType() {
    return MethodType.methodType(String.class, SpecifierQualifierList.class);
  }

  private static int siteHashCode(SpecifierQualifierList self) {
    // The hashCode site lives in cell 2, and its target type is (SpecifierQualifierList)int.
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
                    SpecifierQualifierList.class,
                    "span;specifiers;attributes"),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    try {
      // The (int) cast keeps the invokeExact call type equal to the target type checked in site.
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType hashCodeType() {
    return MethodType.methodType(int.class, SpecifierQualifierList.class);
  }

  private static boolean siteEquals(SpecifierQualifierList self, Object other) {
    // The equals site lives in cell 3. Any other object, including null, is handed to the target
    // unchanged.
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
                    SpecifierQualifierList.class,
                    "span;specifiers;attributes"),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      // The call type is (SpecifierQualifierList,Object)boolean, matching equalsType exactly.
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType equalsType() {
    return MethodType.methodType(boolean.class, SpecifierQualifierList.class, Object.class);
  }

  /** Lazily linked values, one cell per site; a linkage failure is kept and rethrown on every use. */
  private static final class Linkage {
    /**
     * There is one array per record class, because each class declares its own nested Linkage.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int i, Object value, LinkageError error) {
      // Only the first Linkage stored in a cell is kept, and the cell is never cleared. Returning
      // cells.get(i) gives every racing caller the same winner.
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    Object get() {
      if (error != null) {
        // A failure is rethrown on each use instead of linking again.
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... staticArguments) {
      try {
        // The bootstrap is expected to return a CallSite whose target has exactly the MethodType
        // given as staticArguments[2]. Both checks below turn a mismatch into BootstrapMethodError
        // through the Throwable branch.
        Object made = bootstrap.invokeWithArguments(staticArguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(staticArguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error e) {
        // Errors, such as a BootstrapMethodError raised inside the bootstrap, are rethrown as they
        // are rather than wrapped a second time.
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
      // If the reflective exception already wraps a LinkageError, that error is returned itself.
      // Otherwise, for example, an IllegalAccessException becomes an IllegalAccessError with the
      // same message, and its cause is set to e when e has no cause of its own.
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
      // The generic cast rethrows any Throwable as if it were unchecked. The declared
      // RuntimeException return type only lets callers write throw in front of the call.
      throw (T) t;
    }
  }
}
