package telretra.lang.ir;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.source.Span;

/**
 * A syscall contract: name, signature, argument count and cost.
 *
 */
@RecordInfo({"index", "name", "signature", "argumentCount", "cost", "declaration"})
public final class IrSyscall {
  /**
   * The syscall index.
   */
  private final int index;

  /**
   * The declared syscall name.
   */
  private final String name;

  /**
   * The declared signature.
   */
  private final String signature;

  /**
   * The declared argument count.
   */
  private final int argumentCount;

  /**
   * The declared cost.
   */
  private final int cost;

  /**
   * Source location of the declaration.
   */
  private final Span declaration;

  /**
   * Creates one syscall contract.
   *
   * @param index         the syscall index
   * @param name          the declared syscall name
   * @param signature     the declared signature
   * @param argumentCount the declared argument count, not negative
   * @param cost          the declared cost, at least 1
   * @param declaration   source location of the declaration
   */
  public IrSyscall(int index, String name, String signature, int argumentCount, int cost, Span declaration) {
    if (argumentCount < 0 || cost < 1) {
      throw new IllegalArgumentException(constructorMessage(name, argumentCount, cost));
    }
    this.index = index;
    this.name = name;
    this.signature = signature;
    this.argumentCount = argumentCount;
    this.cost = cost;
    this.declaration = declaration;
  }

  /**
   * Creates one syscall contract with no source declaration.
   *
   * @param index         the syscall index
   * @param name          the declared syscall name
   * @param signature     the declared signature
   * @param argumentCount the declared argument count
   * @param cost          the declared cost
   */
  public IrSyscall(int index, String name, String signature, int argumentCount, int cost) {
    this(index, name, signature, argumentCount, cost, Span.NONE);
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

  /**
   * Gives access to the syscall index.
   *
   * @return the syscall index
   */
  public int index() {
    return index;
  }

  /**
   * Gives access to the declared syscall name.
   *
   * @return the declared syscall name
   */
  public String name() {
    return name;
  }

  /**
   * Gives access to the declared signature.
   *
   * @return the declared signature
   */
  public String signature() {
    return signature;
  }

  /**
   * Gives access to the declared argument count.
   *
   * @return the declared argument count
   */
  public int argumentCount() {
    return argumentCount;
  }

  /**
   * Gives access to the declared cost.
   *
   * @return the declared cost
   */
  public int cost() {
    return cost;
  }

  /**
   * Gives access to the source location of the declaration.
   *
   * @return the source location of the declaration
   */
  public Span declaration() {
    return declaration;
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

  private static String constructorMessage(String name, int argumentCount, int cost) {
    Linkage site = Linkage.cells.get(0);
    if (site == null) {
      try {
        site = Linkage.keep(0, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", constructorMessageType(), "Syscall \u0001: argument count \u0001 must not be negative and cost \u0001 must be at least 1"), null);
      } catch (LinkageError e) {
        site = Linkage.keep(0, null, e);
      }
    }
    try {
      return(String) ((CallSite) site.get()).getTarget().invokeExact(name, argumentCount, cost);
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

  private static MethodType constructorMessageType() {
    Class<?>[] arguments = {String.class, int.class, int.class};
    return MethodType.methodType(String.class, arguments);
  }

  private static String recordToString(IrSyscall self) {
    Linkage site = Linkage.cells.get(2);
    if (site == null) {
      try {
        site = Linkage.keep(2, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", recordToStringType(), IrSyscall.class, "index;name;signature;argumentCount;cost;declaration"), null);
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
    Class<?>[] arguments = {IrSyscall.class};
    return MethodType.methodType(String.class, arguments);
  }

  private static int recordHashCode(IrSyscall self) {
    Linkage site = Linkage.cells.get(4);
    if (site == null) {
      try {
        site = Linkage.keep(4, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", recordHashCodeType(), IrSyscall.class, "index;name;signature;argumentCount;cost;declaration"), null);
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
    Class<?>[] arguments = {IrSyscall.class};
    return MethodType.methodType(int.class, arguments);
  }

  private static boolean recordEquals(IrSyscall self, Object other) {
    Linkage site = Linkage.cells.get(5);
    if (site == null) {
      try {
        site = Linkage.keep(5, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", recordEqualsType(), IrSyscall.class, "index;name;signature;argumentCount;cost;declaration"), null);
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
    Class<?>[] arguments = {IrSyscall.class, Object.class};
    return MethodType.methodType(boolean.class, arguments);
  }
}
