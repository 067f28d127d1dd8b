/*
 * Holds the checked arms of one switch: the controlling expression's type, the Case list as
 * returned by RuntimeCompat.listCopyOf, and an optional DefaultLabel, with each Case pairing a
 * BigInteger constant with its CaseLabel. Neither SwitchTable nor Case writes toString, hashCode
 * or equals by hand. Instead, each links on first use to a CallSite from
 * RuntimeCompat.recordBootstrap, passing the class and its component names, and then invokes that
 * site's target. The nested Linkage class keeps each linked handle, or the LinkageError from
 * linking, in one slot of a shared eight-slot array, so later calls reuse the first result.
 */
package telretra.lang.sema;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.ast.CaseLabel;
import telretra.lang.ast.DefaultLabel;
import telretra.lang.types.CType;

/**
 * The validated arms of one {@code switch}.
 *
 * @param controllingType type of the controlling expression
 * @param cases case labels with their constant values
 * @param defaultLabel the label when present
 */
@RecordInfo({"controllingType", "cases", "defaultLabel"})
public final class SwitchTable {
  private final CType controllingType;
  private final List<SwitchTable.Case> cases;
  // Null when the switch has no default label; hasDefault tests exactly this.
  private final @Nullable DefaultLabel defaultLabel;

  /** @param cases case labels, copied @param defaultLabel optional default label */
  public SwitchTable(CType controllingType, List<SwitchTable.Case> cases, @Nullable DefaultLabel defaultLabel) {
    // The parameter is replaced by the listCopyOf result before it is stored, so the field and
    // cases() hold that result rather than the caller's list.
    cases = RuntimeCompat.listCopyOf(cases);
    this.controllingType = controllingType;
    this.cases = cases;
    this.defaultLabel = defaultLabel;
  }

  /** @return whether a default label is present */
  public boolean hasDefault() {
    return this.defaultLabel != null;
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

  public CType controllingType() {
    return controllingType;
  }

  public List<SwitchTable.Case> cases() {
    return cases;
  }

  public @Nullable DefaultLabel defaultLabel() {
    return defaultLabel;
  }

  private static String recordToString(SwitchTable instance) {
    // Slot 0 caches the toString call site; slots 1 to 3 hold the bootstrap handle and the
    // hashCode and equals sites, and slots 4 to 7 serve Case.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The bootstrap receives the lookup, the method name, the expected type, the owning class
        // and the component names joined by semicolons; keep this string in step with the fields
        // and @RecordInfo, in the same order, when a component changes.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(), SwitchTable.class, "controllingType;cases;defaultLabel"), null);
      } catch (LinkageError error) {
        // A linking failure is cached too, so every later toString rethrows the same error instead
        // of retrying.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the String cast and the SwitchTable argument to match toStringType
      // exactly; changing either static type makes the call fail with WrongMethodTypeException.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      // pass rethrows whatever the target threw, checked or not, without wrapping; it never
      // returns, and its RuntimeException return type only lets this line be written as a throw.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // The bootstrap is found by name as a static method of RuntimeCompat with the (Lookup,
        // String, MethodType, Object[]) to CallSite signature from bootstrapType.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // findStatic reports a missing or inaccessible method with a checked exception; failure
        // converts it to the matching LinkageError so it can be cached like the other cases.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    // Throws the cached error if the lookup failed; the caller's catch then stores that same error
    // in its own slot as well.
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType toStringType() {
    Class<?>[] parameters = {SwitchTable.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static int recordHashCode(SwitchTable instance) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(), SwitchTable.class, "controllingType;cases;defaultLabel"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType hashCodeType() {
    Class<?>[] parameters = {SwitchTable.class};
    return MethodType.methodType(int.class, parameters);
  }

  private static boolean recordEquals(SwitchTable instance, Object o) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(), SwitchTable.class, "controllingType;cases;defaultLabel"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      // equals passes the receiver and the other object, matching the (SwitchTable, Object) shape
      // of equalsType, so any value, null included, reaches the linked target.
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(instance, o);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType equalsType() {
    Class<?>[] parameters = {SwitchTable.class, Object.class};
    return MethodType.methodType(boolean.class, parameters);
  }

  /**
   * One case arm.
   *
   * @param value the constant value of the case label
   * @param label the source {@code CaseLabel}
   */
  @RecordInfo({"value", "label"})
  public static final class Case {
    private final BigInteger value;
    private final CaseLabel label;

    /** @param value constant case value @param label source case label */
    public Case(BigInteger value, CaseLabel label) {
      // Neither argument is checked or copied here.
      this.value = value;
      this.label = label;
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

    public BigInteger value() {
      return value;
    }

    public CaseLabel label() {
      return label;
    }

    private static String recordToString(SwitchTable.Case instance) {
      // Case uses slots 4 to 7 of the same array as SwitchTable, so its sites never overwrite the
      // outer class's cached entries.
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
        try {
          linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(), SwitchTable.Case.class, "value;label"), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(4, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(instance);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    private static MethodHandle bootstrapHandle() {
      // Case keeps its own bootstrap handle in slot 5, looked up separately from the one in slot
      // 1.
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
        try {
          linked = Linkage.keep(5, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException error) {
          linked = Linkage.keep(5, null, Linkage.failure(error));
        } catch (LinkageError error) {
          linked = Linkage.keep(5, null, error);
        }
      }
      return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType toStringType() {
      // The parameter type is Case, so this type differs from the outer toStringType and must stay
      // paired with the Case call site.
      Class<?>[] parameters = {SwitchTable.Case.class};
      return MethodType.methodType(String.class, parameters);
    }

    private static int recordHashCode(SwitchTable.Case instance) {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
        try {
          linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(), SwitchTable.Case.class, "value;label"), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(6, null, error);
        }
      }
      try {
        return (int) ((CallSite) linked.get()).getTarget().invokeExact(instance);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    private static MethodType hashCodeType() {
      Class<?>[] parameters = {SwitchTable.Case.class};
      return MethodType.methodType(int.class, parameters);
    }

    private static boolean recordEquals(SwitchTable.Case instance, Object o) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
        try {
          linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(), SwitchTable.Case.class, "value;label"), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(7, null, error);
        }
      }
      try {
        return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(instance, o);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    private static MethodType equalsType() {
      Class<?>[] parameters = {SwitchTable.Case.class, Object.class};
      return MethodType.methodType(boolean.class, parameters);
    }
  }

  private static final class Linkage {
    /**
     * Eight slots, one per cached linkage; each starts null and is set at most once.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
    final Object value;
    /**
     * Non-null only for a failed link; value is then null and get rethrows this error.
     */
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet from null lets only the first writer store its entry; a thread that loses
      // the race discards its own and returns the winner's, so all callers share one result.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        // Rethrows the same cached error object on every call.
        throw this.error;
      }
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // Positions 0 to 4 of arguments are the lookup, name, method type, class and component
        // names, passed in that order to the bootstrap.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          // This ClassCastException, and the WrongMethodTypeException below, are caught by the
          // Throwable clause and reach the caller wrapped in BootstrapMethodError.
          throw new ClassCastException();
        }
        // The target must have exactly the requested type, for example (SwitchTable)String for
        // toString, because callers invoke it with invokeExact.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        // Errors, including LinkageErrors raised by the bootstrap itself, pass through unwrapped.
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if ((bootstrap.type().parameterCount() < 2) || !(bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) {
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
      // A LinkageError cause is returned as it is, with no new wrapper.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      // IncompatibleClassChangeError is the fallback, and the checks below replace it by kind; a
      // NoSuchMethodException with no cause, for example, becomes a NoSuchMethodError whose cause
      // is that exception.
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
      // The cause is the original cause when there is one, otherwise the reflective exception
      // itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // T is inferred as an unchecked type at call sites, so checked exceptions are rethrown
      // without a throws clause; the cast is erased and never fails.
      throw (T) thrown;
    }
  }
}
