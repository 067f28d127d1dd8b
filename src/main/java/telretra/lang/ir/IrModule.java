package telretra.lang.ir;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/** A whole IR program. */
@RecordInfo({
    "globals",
    "strings",
    "syscalls",
    "functions",
    "entryFunction",
    "sourcePaths"
})
public final class IrModule {
  private final List<IrGlobal> globals;
  private final List<IrString> strings;
  private final List<IrSyscall> syscalls;
  private final List<IrFunction> functions;
  private final int entryFunction;
  private final List<String> sourcePaths;

  /** Creates a module and validates its entry index. */
  public IrModule(
      List<IrGlobal> globals,
      List<IrString> strings,
      List<IrSyscall> syscalls,
      List<IrFunction> functions,
      int entryFunction,
      List<String> sourcePaths) {
    globals = RuntimeCompat.listCopyOf(globals);
    strings = RuntimeCompat.listCopyOf(strings);
    syscalls = RuntimeCompat.listCopyOf(syscalls);
    functions = RuntimeCompat.listCopyOf(functions);
    sourcePaths = RuntimeCompat.listCopyOf(sourcePaths);
    if (entryFunction < 0 || entryFunction >= functions.size()) {
      throw new IllegalArgumentException(entryFunctionMessage(entryFunction));
    }
    this.globals = globals;
    this.strings = strings;
    this.syscalls = syscalls;
    this.functions = functions;
    this.entryFunction = entryFunction;
    this.sourcePaths = sourcePaths;
  }

  /** Looks up a function by its IR index. */
  public IrFunction function(int index) {
    return functions.get(index);
  }

  @Override public final String toString() {
    return recordToString(this);
  }

  @Override public final int hashCode() {
    return recordHashCode(this);
  }

  @Override public final boolean equals(Object o) {
    return recordEquals(this, o);
  }

  /** Returns the globals. */
  public List<IrGlobal> globals() {
    return globals;
  }

  /** Returns the string records. */
  public List<IrString> strings() {
    return strings;
  }

  /** Returns the syscalls. */
  public List<IrSyscall> syscalls() {
    return syscalls;
  }

  /** Returns the functions. */
  public List<IrFunction> functions() {
    return functions;
  }

  /** Returns the entry function index. */
  public int entryFunction() {
    return entryFunction;
  }

  /** Returns the source paths. */
  public List<String> sourcePaths() {
    return sourcePaths;
  }

  private static String entryFunctionMessage(int entryFunction) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                entryFunctionMessageType(), "Entry function \u0001 is not in the module"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(entryFunction);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle concatBootstrap() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants",
                concatBootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType concatBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class,
        Object[].class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType entryFunctionMessageType() {
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String recordToString(IrModule module) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", toStringType(),
                IrModule.class, "globals;strings;syscalls;functions;entryFunction;sourcePaths"),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(module);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle recordBootstrap() {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap",
                recordBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(3, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType recordBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class,
        Object[].class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType toStringType() {
    Class<?>[] parameters = {IrModule.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static int recordHashCode(IrModule module) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(),
                IrModule.class, "globals;strings;syscalls;functions;entryFunction;sourcePaths"),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(module);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType hashCodeType() {
    Class<?>[] parameters = {IrModule.class};
    return MethodType.methodType(int.class, parameters);
  }

  private static boolean recordEquals(IrModule module, Object other) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(),
                IrModule.class, "globals;strings;syscalls;functions;entryFunction;sourcePaths"),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(module, other);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType equalsType() {
    Class<?>[] parameters = {IrModule.class, Object.class};
    return MethodType.methodType(boolean.class, parameters);
  }

  /** Lazily linked call sites and bootstrap handles, each kept once in its own cell. */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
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
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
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

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
