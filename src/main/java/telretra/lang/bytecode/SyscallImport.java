/*
 * Holds one syscall's name, signature, argument count and cost, and rejects a negative argument
 * count or a cost below 1 at construction. Equality, hashing and the string form come from call
 * sites that RuntimeCompat.recordBootstrap builds over all four fields. Each site is linked on
 * first use and cached in a private seven-cell Linkage table, and a link failure is cached too and
 * rethrown on each use.
 */
package telretra.lang.bytecode;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/**
 * Declares a syscall expected by a program.
 */
@RecordInfo({"name", "signature", "argumentCount", "cost"})
public final class SyscallImport {
  private final String name;
  private final String signature;
  private final int argumentCount;
  private final int cost;

  // Only the two numbers are checked; name and signature are stored unchecked. A cost of 0 fails,
  // so every accepted import costs at least 1, while an argument count of 0 is allowed.
  public SyscallImport(String name, String signature, int argumentCount, int cost) {
    if (argumentCount < 0) {
      throw new IllegalArgumentException("Syscall " + name + " has negative argument count " + argumentCount);
    }
    if (cost < 1) {
      throw new IllegalArgumentException("Syscall " + name + " must cost at least 1, got " + cost);
    }
    this.name = name;
    this.signature = signature;
    this.argumentCount = argumentCount;
    this.cost = cost;
  }

  public String name() {
    return name;
  }

  public String signature() {
    return signature;
  }

  public int argumentCount() {
    return argumentCount;
  }

  public int cost() {
    return cost;
  }

  // Invokes the site from cell 3 with the exact type (SyscallImport) -> String. Any failure is
  // rethrown unwrapped via Linkage.pass.
  @Override
  public final String toString() {
    try {
      return (String) toStringSite().getTarget().invokeExact(this);
    } catch (Throwable error) {
      throw Linkage.pass(error);
    }
  }

  // Links once by asking the bootstrap for a toString site over name;signature;argumentCount;cost.
  // The same field list is given to all three sites in this class.
  private static CallSite toStringSite() {
    Linkage<CallSite> linked = Linkage.at(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", recordToStringType(), SyscallImport.class, "name;signature;argumentCount;cost"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    return linked.get();
  }

  // Cell 5 site, exact type (SyscallImport) -> int.
  @Override
  public final int hashCode() {
    try {
      return (int) hashCodeSite().getTarget().invokeExact(this);
    } catch (Throwable error) {
      throw Linkage.pass(error);
    }
  }

  // Same scheme as toStringSite, using cell 5. A stored LinkageError makes each later hashCode
  // call throw.
  private static CallSite hashCodeSite() {
    Linkage<CallSite> linked = Linkage.at(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", recordHashCodeType(), SyscallImport.class, "name;signature;argumentCount;cost"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    return linked.get();
  }

  private static MethodType recordHashCodeType() {
    return MethodType.methodType(int.class, SyscallImport.class);
  }

  // other is handed to the linked target as Object, and the target alone decides the result.
  @Override
  public final boolean equals(Object other) {
    try {
      return (boolean) equalsSite().getTarget().invokeExact(this, other);
    } catch (Throwable error) {
      throw Linkage.pass(error);
    }
  }

  // Cell 6, type (SyscallImport, Object) -> boolean.
  private static CallSite equalsSite() {
    Linkage<CallSite> linked = Linkage.at(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", recordEqualsType(), SyscallImport.class, "name;signature;argumentCount;cost"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return linked.get();
  }

  private static MethodType recordEqualsType() {
    return MethodType.methodType(boolean.class, SyscallImport.class, Object.class);
  }

  private static MethodType recordToStringType() {
    return MethodType.methodType(String.class, SyscallImport.class);
  }

  // The bootstrap handle lives in cell 4. Lookup exceptions are turned into LinkageErrors by
  // Linkage.failure before being cached.
  private static MethodHandle recordBootstrap() {
    Linkage<MethodHandle> linked = Linkage.at(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", recordBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return linked.get();
  }

  // Must equal RuntimeCompat.recordBootstrap's declared type for findStatic to find it.
  private static MethodType recordBootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class);
  }

  /**
   * Lazily linked values kept in numbered cells; a linkage failure is kept too and rethrown on every use.
   */
  private static final class Linkage<T> {
    /**
     * Sized so the highest cell used here, 6, is a valid index.
     */
    private static final AtomicReferenceArray<Linkage<?>> cells = new AtomicReferenceArray<>(7);
    private final T value;
    private final LinkageError error;

    private Linkage(T value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Returns the linked value, or throws the cached error each time.
     */
    private T get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    @SuppressWarnings("unchecked")
    private static <T> Linkage<T> at(int cell) {
      return (Linkage<T>) cells.get(cell);
    }

    @SuppressWarnings("unchecked")
    private static <T> Linkage<T> keep(int cell, T value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage<>(value, error));
      return (Linkage<T>) cells.get(cell);
    }

    /**
     * Wraps non-Error failures, and a result that is not a CallSite or whose target type differs
     * from arguments[2], in BootstrapMethodError.
     */
    private static CallSite site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the method type the call site was requested with
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return (CallSite) made;
      } catch (Error error) {
        throw error;
      } catch (Throwable error) {
        throw new BootstrapMethodError(error);
      }
    }

    private static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable error) {
        throw new BootstrapMethodError(error);
      }
    }

    /**
     * Maps a reflective lookup failure to the matching LinkageError subtype, reusing a
     * LinkageError cause when one exists.
     */
    private static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }
      LinkageError lowered = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        lowered = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        lowered = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        lowered = new NoSuchFieldError(error.getMessage());
      }
      lowered.initCause(error.getCause() == null ? error : error.getCause());
      return lowered;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
      throw (T) error;
    }
  }
}
