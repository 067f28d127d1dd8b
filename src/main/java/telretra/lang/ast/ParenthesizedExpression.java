/*
 * Models a parenthesized expression as an AST node with final fields: a source span and the
 * wrapped expression, which is its only child. toString, hashCode and equals each forward to a
 * call site that RuntimeCompat.recordBootstrap builds on first use from the method name, its exact
 * type, this class and the component names. The nested Linkage class keeps the bootstrap handle
 * and the three call sites in four atomic cells, where the first result wins. Linking errors are
 * kept the same way, so they are rethrown rather than retried.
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
 * Parenthesized expression.
 */
@RecordInfo({"span", "expression"})
public final class ParenthesizedExpression implements Expression {

private final Span span;
private final Expression expression;

/**
 * Creates a parenthesized expression.
 * @param span Source span.
 * @param expression Inner expression.
 */
public ParenthesizedExpression(Span span, Expression expression) {
  this.span = span;
  this.expression = expression;
}

@Override
public List<? extends AstNode> children() {
  // The wrapped expression is the only child; the span is not included.
  return RuntimeCompat.listOf(new AstNode[]{expression});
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
 * Returns the inner expression.
 * @return Inner expression.
 */
public Expression expression() {
  return expression;
}

// Links lazily through cell 0: the first caller bootstraps a call site for
// String(ParenthesizedExpression), passing the component names as one semicolon-separated string
// in the order RecordInfo gives. If bootstrapping raises a LinkageError, the error itself goes
// into the cell, so later calls rethrow it without linking again.
private static String recordToString(ParenthesizedExpression thisRecord) {
  Linkage linked = Linkage.cells.get(0);
  if (linked == null) {
    try {
      linked = Linkage.keep(0, Linkage.site(recordBootstrapHandle(),
          MethodHandles.lookup(),
          "toString",
          toStringType(),
          ParenthesizedExpression.class,
          "span;expression"),
          null);
    } catch (LinkageError error) {
      linked = Linkage.keep(0, null, error);
    }
  }
  try {
    return (String) ((CallSite) linked.get()).getTarget().invokeExact(thisRecord);
  } catch (Throwable throwable) {
    // pass rethrows whatever the target throws, checked exceptions included, without wrapping it.
    throw Linkage.pass(throwable);
  }
}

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
      // findStatic reports failure with checked reflective exceptions. failure turns them into a
      // LinkageError so cell 1 can cache it like any other.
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
  return MethodType.methodType(String.class, ParenthesizedExpression.class);
}

// Same lazy scheme as recordToString, with cell 2 and type int(ParenthesizedExpression). The int
// cast makes the return type match what invokeExact expects.
private static int recordHashCode(ParenthesizedExpression thisRecord) {
  Linkage linked = Linkage.cells.get(2);
  if (linked == null) {
    try {
      linked = Linkage.keep(2, Linkage.site(recordBootstrapHandle(),
          MethodHandles.lookup(),
          "hashCode",
          hashCodeType(),
          ParenthesizedExpression.class,
          "span;expression"),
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
  return MethodType.methodType(int.class, ParenthesizedExpression.class);
}

private static boolean recordEquals(ParenthesizedExpression thisRecord, Object parameter) {
  Linkage linked = Linkage.cells.get(3);
  if (linked == null) {
    try {
      linked = Linkage.keep(3, Linkage.site(recordBootstrapHandle(),
          MethodHandles.lookup(),
          "equals",
          equalsType(),
          ParenthesizedExpression.class,
          "span;expression"),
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
  return MethodType.methodType(boolean.class, ParenthesizedExpression.class, Object.class);
}
private static final class Linkage {

  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(4);

  final Object value;

  final LinkageError error;

  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  /**
   * Only the first Linkage stored in a cell survives. The return value is read back from the cell,
   * so a thread that lost the race gets the winner's entry, not the one it built.
   */
  static Linkage keep(int which, Object value, LinkageError error) {
    cells.compareAndSet(which, null, new Linkage(value, error));
    return cells.get(which);
  }

  Object get() {
    // A cached error is thrown again on each call, so one failed link fails every later call the
    // same way.
    if (error != null) {
      throw error;
    }
    return value;
  }

  static Object site(MethodHandle bootstrap, Object... info) {
    try {
      // The arguments in info follow the bootstrap's parameter order: lookup, name, type, then the
      // class and the names. info[2] is therefore the type the target must have.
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
      // Runtime and checked exceptions, including the cast and type checks above, are wrapped so
      // callers receive a LinkageError they can cache. Errors pass through as they are.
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
   * The error type follows the reflective exception: IllegalAccessException gives
   * IllegalAccessError, NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
   * NoSuchFieldError, and any other gives IncompatibleClassChangeError. A cause that already is a
   * LinkageError is returned as it is.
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
    // The new error's cause is the exception's own cause when present, else the exception itself.
    error.initCause(exception.getCause() == null ? exception : exception.getCause());
    return error;
  }

  // Rethrows the throwable unchanged, bypassing checked exception rules.
  static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
    throw (T) throwable;
  }
}
}
