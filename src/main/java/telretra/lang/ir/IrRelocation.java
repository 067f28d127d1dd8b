package telretra.lang.ir;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

@RecordInfo({"offset", "kind", "index", "addend"})
public final class IrRelocation {
  public enum Kind {
    GLOBAL,
    STRING,
    FUNCTION
  }

  private final long offset;

  private final Kind kind;

  private final int index;

  private final long addend;

  public IrRelocation(long offset, Kind kind, int index, long addend) {
    if (offset < 0L || index < 0) {
      throw new IllegalArgumentException(concatMessage(offset, index));
    }
    this.offset = offset;
    this.kind = kind;
    this.index = index;
    this.addend = addend;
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

  public long offset() {
    return offset;
  }

  public Kind kind() {
    return kind;
  }

  public int index() {
    return index;
  }

  public long addend() {
    return addend;
  }

  /**
   * Lazily linked call sites and bootstrap handles, one cell per site; a failed link is kept and rethrown.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object linked = bootstrap.invokeWithArguments(arguments);
        if (!(linked instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) linked).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return linked;
      } catch (Error error) {
        throw error;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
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
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return(LinkageError) e.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        result = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(e.getMessage());
      }
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
      throw(T) error;
    }
  }

  private static String concatMessage(long offset, int index) {
    Linkage site = Linkage.cells.get(0);
    if (site == null) {
      try {
        site = Linkage.keep(0, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", concatType(), "Relocation offset \u0001 and index \u0001 must not be negative"), null);
      } catch (LinkageError e) {
        site = Linkage.keep(0, null, e);
      }
    }
    try {
      return(String) ((CallSite) site.get()).getTarget().invokeExact(offset, index);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodHandle concatBootstrap() {
    Linkage site = Linkage.cells.get(1);
    if (site == null) {
      try {
        site = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", concatBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        site = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        site = Linkage.keep(1, null, e);
      }
    }
    return(MethodHandle) site.get();
  }

  private static MethodType concatBootstrapType() {
    Class<?>[] arguments = {MethodHandles.Lookup.class,
        String.class, MethodType.class, String.class, Object[].class};
    return MethodType.methodType(CallSite.class, arguments);
  }

  private static MethodType concatType() {
    Class<?>[] arguments = {long.class, int.class};
    return MethodType.methodType(String.class, arguments);
  }

  private static String recordToString(IrRelocation self) {
    Linkage site = Linkage.cells.get(2);
    if (site == null) {
      try {
        site = Linkage.keep(2, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", recordToStringType(), IrRelocation.class, "offset;kind;index;addend"), null);
      } catch (LinkageError e) {
        site = Linkage.keep(2, null, e);
      }
    }
    try {
      return(String) ((CallSite) site.get()).getTarget().invokeExact(self);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodHandle recordBootstrap() {
    Linkage site = Linkage.cells.get(3);
    if (site == null) {
      try {
        site = Linkage.keep(3, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", recordBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        site = Linkage.keep(3, null, Linkage.failure(e));
      } catch (LinkageError e) {
        site = Linkage.keep(3, null, e);
      }
    }
    return(MethodHandle) site.get();
  }

  private static MethodType recordBootstrapType() {
    Class<?>[] arguments = {MethodHandles.Lookup.class,
        String.class, MethodType.class, Object[].class};
    return MethodType.methodType(CallSite.class, arguments);
  }

  private static MethodType recordToStringType() {
    Class<?>[] arguments = {IrRelocation.class};
    return MethodType.methodType(String.class, arguments);
  }

  private static int recordHashCode(IrRelocation self) {
    Linkage site = Linkage.cells.get(4);
    if (site == null) {
      try {
        site = Linkage.keep(4, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", recordHashCodeType(), IrRelocation.class, "offset;kind;index;addend"), null);
      } catch (LinkageError e) {
        site = Linkage.keep(4, null, e);
      }
    }
    try {
      return(int) ((CallSite) site.get()).getTarget().invokeExact(self);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodType recordHashCodeType() {
    Class<?>[] arguments = {IrRelocation.class};
    return MethodType.methodType(int.class, arguments);
  }

  private static boolean recordEquals(IrRelocation self, Object other) {
    Linkage site = Linkage.cells.get(5);
    if (site == null) {
      try {
        site = Linkage.keep(5, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", recordEqualsType(), IrRelocation.class, "offset;kind;index;addend"), null);
      } catch (LinkageError e) {
        site = Linkage.keep(5, null, e);
      }
    }
    try {
      return(boolean) ((CallSite) site.get()).getTarget().invokeExact(self, other);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodType recordEqualsType() {
    Class<?>[] arguments = {IrRelocation.class, Object.class};
    return MethodType.methodType(boolean.class, arguments);
  }
}
