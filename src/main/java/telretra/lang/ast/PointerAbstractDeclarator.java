/*
 * Models a pointer abstract declarator as an AST node with final fields: a source span, lists of
 * attribute specifiers and type qualifiers, and an optional inner abstract declarator. The lists
 * pass through RuntimeCompat.listCopyOf before being stored. children() lists attributes, then
 * qualifiers, then the inner declarator. toString, hashCode and equals forward to call sites that
 * RuntimeCompat.recordBootstrap builds on first use from the method name, its exact type, this
 * class and the four component names, cached by the nested Linkage class in four atomic cells.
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
 * Pointer abstract declarator.
 */
@RecordInfo({"span", "attributes", "qualifiers", "inner"})
public final class PointerAbstractDeclarator implements AbstractDeclarator {

private final Span span;
private final List<AttributeSpecifier> attributes;
private final List<TypeQualifier> qualifiers;
// Null when absent; children() hands it to Children.of rather than listing it directly.
private final @Nullable AbstractDeclarator inner;

/**
 * Creates a pointer abstract declarator.
 * @param span Source span.
 * @param attributes Attribute specifiers.
 * @param qualifiers Type qualifiers.
 * @param inner Optional inner abstract declarator.
 */
public PointerAbstractDeclarator(Span span,
    List<AttributeSpecifier> attributes,
    List<TypeQualifier> qualifiers,
    @Nullable AbstractDeclarator inner) {
  // Both lists go through RuntimeCompat.listCopyOf before any field is set; the fields and
  // accessors hold what it returns.
  List<AttributeSpecifier> attributesOptional = RuntimeCompat.listCopyOf(attributes);
  List<TypeQualifier> qualifiersOptional = RuntimeCompat.listCopyOf(qualifiers);
  this.span = span;
  this.attributes = attributesOptional;
  this.qualifiers = qualifiersOptional;
  this.inner = inner;
}

@Override
public List<? extends AstNode> children() {
  // Children appear in a fixed order: all attributes, then all qualifiers, then the inner
  // declarator as produced by Children.of.
  return Children.concat(attributes, qualifiers, Children.of(inner));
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
public Span span() {
  return span;
}

/**
 * Returns attribute specifiers.
 * @return Attribute specifiers.
 */
public List<AttributeSpecifier> attributes() {
  return attributes;
}

/**
 * Returns type qualifiers.
 * @return Type qualifiers.
 */
public List<TypeQualifier> qualifiers() {
  return qualifiers;
}

/**
 * Returns the optional inner abstract declarator.
 * @return Inner declarator, when present.
 */
public @Nullable AbstractDeclarator inner() {
  return inner;
}

// Cell 0 caches the toString call site, bootstrapped once with the type
// String(PointerAbstractDeclarator) and the names span;attributes;qualifiers;inner in RecordInfo
// order. Only a LinkageError is cached. Any other Error thrown during linking leaves the cell
// empty, so the next call tries again.
private static String recordToString(PointerAbstractDeclarator thisRecord) {
  Linkage linked = Linkage.cells.get(0);
  if (linked == null) {
    try {
      linked = Linkage.keep(0, Linkage.site(recordBootstrapHandle(),
          MethodHandles.lookup(),
          "toString",
          toStringType(),
          PointerAbstractDeclarator.class,
          "span;attributes;qualifiers;inner"),
          null);
    } catch (LinkageError error) {
      linked = Linkage.keep(0, null, error);
    }
  }
  try {
    // The casts and argument type reproduce toStringType exactly, as invokeExact requires, and
    // site has already confirmed the target has that type.
    return (String) ((CallSite) linked.get()).getTarget().invokeExact(thisRecord);
  } catch (Throwable throwable) {
    throw Linkage.pass(throwable);
  }
}

// Cell 1 caches the recordBootstrap handle that all three call sites start from. When it holds an
// error, get() throws it, and the calling method caches that error in its own cell.
private static MethodHandle recordBootstrapHandle() {
  Linkage linked = Linkage.cells.get(1);
  if (linked == null) {
    try {
      linked = Linkage.keep(1,
          MethodHandles.lookup()
              .findStatic(RuntimeCompat.class,
                  "recordBootstrap",
                  recordBootstrapType()),
          null);
    } catch (ReflectiveOperationException exception) {
      linked = Linkage.keep(1, null, Linkage.failure(exception));
    } catch (LinkageError error) {
      linked = Linkage.keep(1, null, error);
    }
  }
  return (MethodHandle) linked.get();
}

private static MethodType recordBootstrapType() {
  return MethodType.methodType(CallSite.class,
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class,
      Object[].class);
}

private static MethodType toStringType() {
  return MethodType.methodType(String.class, PointerAbstractDeclarator.class);
}

private static int recordHashCode(PointerAbstractDeclarator thisRecord) {
  Linkage linked = Linkage.cells.get(2);
  if (linked == null) {
    try {
      linked = Linkage.keep(2, Linkage.site(recordBootstrapHandle(),
          MethodHandles.lookup(),
          "hashCode",
          hashCodeType(),
          PointerAbstractDeclarator.class,
          "span;attributes;qualifiers;inner"),
          null);
    } catch (LinkageError error) {
      linked = Linkage.keep(2, null, error);
    }
  }
  try {
    return (int) ((CallSite) linked.get()).getTarget().invokeExact(thisRecord);
  } catch (Throwable throwable) {
    throw Linkage.pass(throwable);
  }
}

private static MethodType hashCodeType() {
  return MethodType.methodType(int.class, PointerAbstractDeclarator.class);
}

// Cell 3 with type boolean(PointerAbstractDeclarator, Object). The argument to equals, whether
// null or of another class, reaches the target untouched.
private static boolean recordEquals(PointerAbstractDeclarator thisRecord, Object parameter) {
  Linkage linked = Linkage.cells.get(3);
  if (linked == null) {
    try {
      linked = Linkage.keep(3, Linkage.site(recordBootstrapHandle(),
          MethodHandles.lookup(),
          "equals",
          equalsType(),
          PointerAbstractDeclarator.class,
          "span;attributes;qualifiers;inner"),
          null);
    } catch (LinkageError error) {
      linked = Linkage.keep(3, null, error);
    }
  }
  try {
    return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(thisRecord, parameter);
  } catch (Throwable throwable) {
    throw Linkage.pass(throwable);
  }
}

private static MethodType equalsType() {
  return MethodType.methodType(boolean.class, PointerAbstractDeclarator.class, Object.class);
}
// Per-cell record of a linking outcome. In every call shown, exactly one of value and error is
// set, and cells is shared by all instances of the enclosing class.
private static final class Linkage {

  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(4);

  final Object value;

  final LinkageError error;

  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  static Linkage keep(int which, Object value, LinkageError error) {
    // A losing compareAndSet is ignored. Reading the cell back returns whichever Linkage won,
    // keeping one outcome per cell.
    cells.compareAndSet(which, null, new Linkage(value, error));
    return cells.get(which);
  }

  Object get() {
    if (error != null) {
      throw error;
    }
    return value;
  }

  static Object site(MethodHandle bootstrap, Object... info) {
    try {
      Object value = bootstrap.invokeWithArguments(info);
      // The bootstrap's result is checked twice: it must be a CallSite, and its target type must
      // equal info[2], the method type given to it.
      if (!(value instanceof CallSite)) {
        throw new ClassCastException();
      } else if (!((CallSite) value).getTarget().type().equals(info[2])) {
        throw new WrongMethodTypeException();
      }
      return value;
    } catch (Error error) {
      throw error;
    } catch (Throwable error) {
      // Non-Error failures, the two checks above among them, become a BootstrapMethodError, so
      // callers can cache them as a LinkageError.
      throw new BootstrapMethodError(error);
    }
  }

  static Object constant(MethodHandle bootstrap, Object... info) {
    try {
      if (bootstrap.type().parameterCount() < 2
          || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      return MethodHandles.identity((Class<?>) info[2])
          .invoke(bootstrap.invokeWithArguments(info));
    } catch (Error error) {
      throw error;
    } catch (Throwable error) {
      throw new BootstrapMethodError(error);
    }
  }

  /**
   * Maps a reflective lookup failure to the matching LinkageError. For example, an
   * IllegalAccessException with no cause becomes an IllegalAccessError carrying that exception as
   * its cause. A cause that is already a LinkageError is returned directly.
   */
  static LinkageError failure(ReflectiveOperationException exception) {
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

  // Rethrows the throwable unchanged, bypassing checked exception rules.
  static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
    // The cast to T is erased at runtime, so the throwable leaves as it is, whatever its type.
    throw (T) throwable;
  }
}
}
