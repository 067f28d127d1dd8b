/*
 * Models a declarator wrapped in parentheses as an AST node with final fields: a source span and
 * one inner declarator, which is the node's sole child. toString, hashCode and equals hold no
 * logic of their own. On first use, each links a call site that the static recordBootstrap method
 * of RuntimeCompat builds from the method name, its exact type, this class and the component
 * names. The nested Linkage class caches the bootstrap handle and the three call sites in four
 * atomic cells, keeping the first result stored in each. A linking failure is cached too, so it is
 * rethrown later rather than retried.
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
 * Parenthesized declarator.
 */
@RecordInfo({"span", "inner"})
public final class ParenthesizedDeclarator implements Declarator {

private final Span span;
private final Declarator inner;

/**
 * Creates a parenthesized declarator.
 * @param span Source span.
 * @param inner Inner declarator.
 */
public ParenthesizedDeclarator(Span span, Declarator inner) {
  this.span = span;
  this.inner = inner;
}

@Override
public List<? extends AstNode> children() {
  // Only the inner declarator is a child; the span is not listed.
  return RuntimeCompat.listOf(new AstNode[]{inner});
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
 * Returns the inner declarator.
 * @return Inner declarator.
 */
public Declarator inner() {
  return inner;
}

// Cell 0 holds the toString call site. On first use it is bootstrapped with the exact type
// String(ParenthesizedDeclarator) and the component names as one semicolon-separated string, in
// RecordInfo order. A LinkageError from that step is stored in the cell instead, including one
// cached by recordBootstrapHandle.
private static String recordToString(ParenthesizedDeclarator thisRecord) {
  Linkage linked = Linkage.cells.get(0);
  if (linked == null) {
    try {
      linked = Linkage.keep(0, Linkage.site(recordBootstrapHandle(),
          MethodHandles.lookup(),
          "toString",
          toStringType(),
          ParenthesizedDeclarator.class,
          "span;inner"),
          null);
    } catch (LinkageError error) {
      linked = Linkage.keep(0, null, error);
    }
  }
  try {
    // invokeExact demands that the static types at the call match the target exactly. The String
    // cast and the typed argument mirror toStringType, which site already checked against the
    // target's type.
    return (String) ((CallSite) linked.get()).getTarget().invokeExact(thisRecord);
  } catch (Throwable throwable) {
    throw Linkage.pass(throwable);
  }
}

// Cell 1 holds the handle to RuntimeCompat.recordBootstrap, shared by all three call sites.
// failure turns a checked ReflectiveOperationException into a LinkageError, so it can be cached
// like any other linking error.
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
  return MethodType.methodType(String.class, ParenthesizedDeclarator.class);
}

private static int recordHashCode(ParenthesizedDeclarator thisRecord) {
  Linkage linked = Linkage.cells.get(2);
  if (linked == null) {
    try {
      linked = Linkage.keep(2, Linkage.site(recordBootstrapHandle(),
          MethodHandles.lookup(),
          "hashCode",
          hashCodeType(),
          ParenthesizedDeclarator.class,
          "span;inner"),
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
  return MethodType.methodType(int.class, ParenthesizedDeclarator.class);
}

// Same scheme with cell 3. The Object given to equals, null included, reaches the target
// unchanged.
private static boolean recordEquals(ParenthesizedDeclarator thisRecord, Object parameter) {
  Linkage linked = Linkage.cells.get(3);
  if (linked == null) {
    try {
      linked = Linkage.keep(3, Linkage.site(recordBootstrapHandle(),
          MethodHandles.lookup(),
          "equals",
          equalsType(),
          ParenthesizedDeclarator.class,
          "span;inner"),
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
  return MethodType.methodType(boolean.class, ParenthesizedDeclarator.class, Object.class);
}
// Holds either a linked value or the error that linking it raised. Cell 0 is toString, 1 the
// bootstrap handle, 2 hashCode and 3 equals.
private static final class Linkage {

  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(4);

  final Object value;

  final LinkageError error;

  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  static Linkage keep(int which, Object value, LinkageError error) {
    // compareAndSet keeps only the first entry stored. A thread that loses a linking race drops
    // its own result and returns the winner's, so every caller sees the same call site or the same
    // error.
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
      // info goes to the bootstrap in order, so info[2] is the expected method type, and the
      // returned CallSite must have a target of exactly that type.
      Object value = bootstrap.invokeWithArguments(info);
      if (!(value instanceof CallSite)) {
        throw new ClassCastException();
      } else if (!((CallSite) value).getTarget().type().equals(info[2])) {
        throw new WrongMethodTypeException();
      }
      return value;
    } catch (Error error) {
      throw error;
    } catch (Throwable error) {
      // Errors pass through. Anything else, the two checks above included, becomes a
      // BootstrapMethodError, which callers catch as a LinkageError and cache.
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
   * Reuses the cause when it already is a LinkageError. Otherwise the later instanceof checks
   * override the default IncompatibleClassChangeError, so a NoSuchMethodException without a cause
   * becomes a NoSuchMethodError whose cause is that exception.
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
    // The RuntimeException return type lets callers write throw pass(...), so the compiler treats
    // the catch block as ending there.
    throw (T) throwable;
  }
}
}
