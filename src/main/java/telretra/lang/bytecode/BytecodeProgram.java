package telretra.lang.bytecode;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;

/**
 * A complete executable image: function metadata, one unified code array,
 * the constants, the runtime globals, the syscall imports, the entry
 * function and the source paths.
 */
public final class BytecodeProgram {

  public static final int FORMAT_VERSION = 2;

  public static final int MAX_FUNCTIONS = 0xFFFF;

  public static final int MAX_REGISTERS = 4096;

  public static final int MAX_FRAME_BYTES = 1_048_576;

  private final List<FunctionInfo> functions;
  private final int[] code;
  private final List<ConstantEntry> constants;
  private final List<GlobalInfo> globals;
  private final List<SyscallImport> syscalls;
  private final int entryFunction;
  private final List<String> sourcePaths;

  public BytecodeProgram(
      List<FunctionInfo> functions,
      int[] code,
      List<ConstantEntry> constants,
      List<GlobalInfo> globals,
      List<SyscallImport> syscalls,
      int entryFunction,
      List<String> sourcePaths) {
    this.functions = RuntimeCompat.listCopyOf(functions);
    this.code = code.clone();
    this.constants = RuntimeCompat.listCopyOf(constants);
    this.globals = RuntimeCompat.listCopyOf(globals);
    this.syscalls = RuntimeCompat.listCopyOf(syscalls);
    this.entryFunction = entryFunction;
    this.sourcePaths = RuntimeCompat.listCopyOf(sourcePaths);
    if (this.functions.size() > MAX_FUNCTIONS) {
      throw new IllegalArgumentException(functionCountMessage(this.functions.size()));
    }
    if (entryFunction < 0 || entryFunction >= this.functions.size()) {
      throw new IllegalArgumentException(entryFunctionMessage(entryFunction));
    }
    for (FunctionInfo f : this.functions) {
      if (f.endPc() > code.length) {
        throw new IllegalArgumentException(
            functionRangeMessage(f.name(), f.entryPc(), f.endPc(), code.length));
      }
    }
  }

  public List<FunctionInfo> functions() {
    return functions;
  }

  public FunctionInfo function(int index) {
    return functions.get(index);
  }

  /** Looks up a function by name; null when absent. */
  public @Nullable FunctionInfo findFunction(String name) {
    for (FunctionInfo f : functions) {
      if (f.name().equals(name)) {
        return f;
      }
    }
    return null;
  }

  public int[] code() {
    return code;
  }

  public int codeSize() {
    return code.length;
  }

  public List<ConstantEntry> constants() {
    return constants;
  }

  public List<GlobalInfo> globals() {
    return globals;
  }

  public List<SyscallImport> syscalls() {
    return syscalls;
  }

  public int entryFunction() {
    return entryFunction;
  }

  public List<String> sourcePaths() {
    return sourcePaths;
  }

  /** The function whose code span covers pc; -1 when none does. */
  public int functionAt(int pc) {
    for (int i = 0; i < functions.size(); i++) {
      FunctionInfo f = functions.get(i);
      if (pc >= f.entryPc() && pc < f.endPc()) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (!(o instanceof BytecodeProgram other)) {
      return false;
    }
    return functions.equals(other.functions)
        && Arrays.equals(code, other.code)
        && constants.equals(other.constants)
        && globals.equals(other.globals)
        && syscalls.equals(other.syscalls)
        && entryFunction == other.entryFunction
        && sourcePaths.equals(other.sourcePaths);
  }

  @Override
  public int hashCode() {
    int h = functions.hashCode();
    h = 31 * h + Arrays.hashCode(code);
    h = 31 * h + constants.hashCode();
    h = 31 * h + globals.hashCode();
    h = 31 * h + syscalls.hashCode();
    h = 31 * h + entryFunction;
    h = 31 * h + sourcePaths.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return programSummary(functions.size(), code.length);
  }

  private static String functionCountMessage(int functionCount) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intMessageType(),
                "Too many functions: \u0001, at most 65535"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(functionCount);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /** The string concatenation bootstrap provided by RuntimeCompat, resolved once. */
  private static MethodHandle concatBootstrap() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", concatBootstrapType()),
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

  private static MethodType intMessageType() {
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String functionRangeMessage(String name, int entryPc, int endPc, int codeSize) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                functionRangeMessageType(), "Function \u0001 spans [\u0001, \u0001), past the code array of \u0001 words"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(name, entryPc, endPc, codeSize);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType functionRangeMessageType() {
    Class<?>[] parameters = {String.class, int.class, int.class, int.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String entryFunctionMessage(int entryFunction) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intMessageType(),
                "Entry function \u0001 is not in the function table"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(entryFunction);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String programSummary(int functionCount, int codeLength) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", summaryType(),
                "BytecodeProgram[\u0001 functions, \u0001 code words]"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(functionCount, codeLength);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType summaryType() {
    Class<?>[] parameters = {int.class, int.class};
    return MethodType.methodType(String.class, parameters);
  }

  /** Lazily linked call sites and handles, cached per slot together with any linkage failure. */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /** Stores the result unless another thread got there first; returns the stored one. */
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
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /** Maps a reflective lookup failure to the matching linkage error. */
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

    /** Rethrows any throwable unchecked. */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

}
