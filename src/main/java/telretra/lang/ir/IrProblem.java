/*
 * Holds one IR diagnostic, made of function, block and instruction indices plus a message, and
 * renders it as text. Equality and hashing go through call sites built by
 * RuntimeCompat.recordBootstrap, which receives the class and the four component names. The nested
 * Linkage class links the bootstrap handle and both call sites on first use. It keeps each in one
 * cell of a shared array and caches any linkage failure, so later calls rethrow the same error.
 */
package telretra.lang.ir;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

@RecordInfo({"function", "block", "instruction", "message"})
public final class IrProblem {
  private final int function;
  private final int block;
  private final int instruction;
  private final String message;

  public IrProblem(int function, int block, int instruction, String message) {
    this.function = function;
    this.block = block;
    this.instruction = instruction;
    this.message = message;
  }

  @Override
  public String toString() {
    StringBuilder text = new StringBuilder();
    // A negative index leaves its part out. For function 2, block -1, instruction 5 and message
    // "bad", the result is "function 2 instruction 5: bad". With all three negative, only the
    // message remains.
    if (function >= 0) text.append("function ").append(function);
    if (block >= 0) text.append(" block ").append(block);
    if (instruction >= 0) text.append(" instruction ").append(instruction);
    // The separator is added only after some location text; with function negative but block 3,
    // the result starts with a space: " block 3: bad".
    if (!RuntimeCompat.charSequenceIsEmpty(text)) text.append(": ");
    return text.append(message).toString();
  }

  @Override
  public final int hashCode() {
    return hashCodeSite(this);
  }

  @Override
  public final boolean equals(Object other) {
    return equalsSite(this, other);
  }

  public int function() {
    return function;
  }

  public int block() {
    return block;
  }

  public int instruction() {
    return instruction;
  }

  public String message() {
    return message;
  }

  private static int hashCodeSite(IrProblem problem) {
    // Cell 0 holds the hashCode call site, cell 1 the bootstrap handle and cell 2 the equals call
    // site, which is why the array has three cells.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), IrProblem.class,
                "function;block;instruction;message"), null);
      } catch (LinkageError error) {
        // The failure is cached as well, so every later call rethrows this error instead of
        // retrying the link.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the cast and argument to match (IrProblem)int exactly; Linkage.site has
      // already checked the target's type against hashCodeType.
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(problem);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle recordBootstrap() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", recordBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // A reflective failure, such as RuntimeCompat lacking a matching method, is mapped to a
        // LinkageError before it is cached.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType recordBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType hashCodeType() {
    Class<?>[] parameters = {IrProblem.class};
    return MethodType.methodType(int.class, parameters);
  }

  private static boolean equalsSite(IrProblem problem, Object other) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(), IrProblem.class,
                "function;block;instruction;message"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(problem, other);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType equalsType() {
    Class<?>[] parameters = {IrProblem.class, Object.class};
    return MethodType.methodType(boolean.class, parameters);
  }

  // Lazily linked call sites and handles, each kept once per cell together with any linkage failure.
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // Only the first value stored in a cell survives, and a thread that loses the race gets the
      // winner's value back, so all callers share one call site.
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
          throw new ClassCastException();
        }
        // arguments[2] is the requested MethodType, because the arguments run lookup, name, type
        // and then the extra constants.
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
        // The bootstrap must take a Lookup first and at least two parameters. Its result goes
        // through an identity handle for the class in arguments[2], which converts it to that
        // type.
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
      // A LinkageError cause is returned unchanged. Otherwise the error starts as
      // IncompatibleClassChangeError and is replaced by a more specific one; a
      // NoSuchMethodException with no cause becomes a NoSuchMethodError caused by that exception.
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
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Rethrows any Throwable, checked ones included, without wrapping it; the return type lets
     * callers write throw Linkage.pass(thrown).
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
