/*
 * Holds pc-to-span entries sorted by strictly rising pc and answers, for any pc, the span of the
 * last entry at or below it, falling back to Span.NONE. The constructor copies the list through
 * RuntimeCompat.listCopyOf and rejects any entry whose pc does not exceed the one before it, which
 * is the order spanAt's binary search relies on. toString, hashCode and equals on both the table
 * and SpanEntry go through call sites obtained from RuntimeCompat.recordBootstrap on first use and
 * cached in the nested Linkage cells. A linking failure is cached as well, so it is rethrown on
 * each later call.
 */
package telretra.lang.bytecode;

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
 * Maps bytecode program counters to source spans.
 */
@RecordInfo("entries")
public final class SpanTable {
  private final List<SpanEntry> entries;

  public SpanTable(List<SpanEntry> entries) {
    // The loop checks the stored copy rather than the argument, so the order checked is the order
    // spanAt later searches.
    this.entries = RuntimeCompat.listCopyOf(entries);
    // Starting at -1 lets a first entry at pc 0 pass, since SpanEntry already refuses negative
    // pcs. Pcs 0, 4, 4 fail at the second 4 because equal pcs are rejected too.
    int previous = -1;
    for (SpanEntry entry : this.entries) {
      if (entry.pc() <= previous) {
        throw new IllegalArgumentException("Span table entries must be strictly increasing, got pc " + entry.pc());
      }
      previous = entry.pc();
    }
  }

  /**
   * Binary search for the entry with the largest pc not above the given pc. For pcs 0, 5, 9 and a
   * query of 7: mid=1 (pc 5) qualifies, so out becomes its span and low=2. Then mid=2 (pc 9) is
   * too high, so high=1 and the loop ends, returning pc 5's span. A pc below the first entry, or
   * an empty table, returns Span.NONE.
   */
  public Span spanAt(int pc) {
    int low = 0;
    int high = entries.size() - 1;
    Span out = Span.NONE;
    while (low <= high) {
      // The unsigned shift keeps the midpoint non-negative even if low + high overflows int.
      int mid = (low + high) >>> 1;
      SpanEntry entry = entries.get(mid);
      if (entry.pc() <= pc) {
        out = entry.span();
        low = mid + 1;
      } else {
        high = mid - 1;
      }
    }
    return out;
  }

  /**
   * A table with no entries, so spanAt on it gives Span.NONE for every pc.
   */
  public static final SpanTable EMPTY = new SpanTable(RuntimeCompat.listOf());

  /**
   * One pc-to-span pair. The pc must be zero or more, while the span is stored as given.
   */
  @RecordInfo({"pc", "span"})
  public static final class SpanEntry {
    private final int pc;
    private final Span span;

    public SpanEntry(int pc, Span span) {
      if (pc < 0) {
        throw new IllegalArgumentException("Negative pc " + pc + " in span table");
      }
      this.pc = pc;
      this.span = span;
    }

    public int pc() {
      return pc;
    }

    public Span span() {
      return span;
    }

    // The cached target is invoked with the exact type (SpanEntry) -> String, so the cast must
    // stay String or invokeExact fails. Any Throwable is rethrown unchanged through Linkage.pass.
    @Override
    public final String toString() {
      try {
        return (String) toStringSite().getTarget().invokeExact(this);
      } catch (Throwable error) {
        throw Linkage.pass(error);
      }
    }

    // Cell 8 holds this site. On first use the bootstrap is asked for a site named toString, with
    // SpanEntry.class and the field list pc;span. If two threads race, keep stores only the first
    // result and both return it. A LinkageError is stored in place of the site, so every later
    // call throws it again.
    private static CallSite toStringSite() {
      Linkage<CallSite> linked = Linkage.at(8);
      if (linked == null) {
        try {
          linked = Linkage.keep(8, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", recordToStringType(), SpanEntry.class, "pc;span"), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(8, null, error);
        }
      }
      return linked.get();
    }

    // Same routing as toString, with the exact type (SpanEntry) -> int.
    @Override
    public final int hashCode() {
      try {
        return (int) hashCodeSite().getTarget().invokeExact(this);
      } catch (Throwable error) {
        throw Linkage.pass(error);
      }
    }

    // Same scheme as toStringSite, using cell 10. SpanEntry's cells 8 to 11 and the table's cells
    // 2 to 5 share one Linkage array, so the numbers must not overlap.
    private static CallSite hashCodeSite() {
      Linkage<CallSite> linked = Linkage.at(10);
      if (linked == null) {
        try {
          linked = Linkage.keep(10, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", recordHashCodeType(), SpanEntry.class, "pc;span"), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(10, null, error);
        }
      }
      return linked.get();
    }

    private static MethodType recordHashCodeType() {
      return MethodType.methodType(int.class, SpanEntry.class);
    }

    // other is passed as Object, so the linked target receives it unchanged and alone decides the
    // result.
    @Override
    public final boolean equals(Object other) {
      try {
        return (boolean) equalsSite().getTarget().invokeExact(this, other);
      } catch (Throwable error) {
        throw Linkage.pass(error);
      }
    }

    // Same scheme as toStringSite, using cell 11 and the type (SpanEntry, Object) -> boolean.
    private static CallSite equalsSite() {
      Linkage<CallSite> linked = Linkage.at(11);
      if (linked == null) {
        try {
          linked = Linkage.keep(11, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", recordEqualsType(), SpanEntry.class, "pc;span"), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(11, null, error);
        }
      }
      return linked.get();
    }

    private static MethodType recordEqualsType() {
      return MethodType.methodType(boolean.class, SpanEntry.class, Object.class);
    }

    private static MethodType recordToStringType() {
      return MethodType.methodType(String.class, SpanEntry.class);
    }

    // Finds RuntimeCompat.recordBootstrap once and keeps it in cell 9. Linkage.failure turns a
    // ReflectiveOperationException from the lookup into a matching LinkageError, so it is stored
    // and rethrown like any other link failure.
    private static MethodHandle recordBootstrap() {
      Linkage<MethodHandle> linked = Linkage.at(9);
      if (linked == null) {
        try {
          linked = Linkage.keep(9, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", recordBootstrapType()), null);
        } catch (ReflectiveOperationException error) {
          linked = Linkage.keep(9, null, Linkage.failure(error));
        } catch (LinkageError error) {
          linked = Linkage.keep(9, null, error);
        }
      }
      return linked.get();
    }

    // Must match the declared parameters of RuntimeCompat.recordBootstrap exactly, or findStatic
    // throws NoSuchMethodException.
    private static MethodType recordBootstrapType() {
      return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class);
    }
  }

  /**
   * Same routing as SpanEntry.toString, but through the table's own cells, with entries as the
   * only field.
   */
  @Override
  public final String toString() {
    try {
      return (String) toStringSite().getTarget().invokeExact(this);
    } catch (Throwable error) {
      throw Linkage.pass(error);
    }
  }

  /**
   * Cell 2 holds the table's toString site, built from the field list entries.
   */
  private static CallSite toStringSite() {
    Linkage<CallSite> linked = Linkage.at(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", recordToStringType(), SpanTable.class, "entries"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return linked.get();
  }

  @Override
  public final int hashCode() {
    try {
      return (int) hashCodeSite().getTarget().invokeExact(this);
    } catch (Throwable error) {
      throw Linkage.pass(error);
    }
  }

  /**
   * Cell 4, type (SpanTable) -> int.
   */
  private static CallSite hashCodeSite() {
    Linkage<CallSite> linked = Linkage.at(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", recordHashCodeType(), SpanTable.class, "entries"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return linked.get();
  }

  private static MethodType recordHashCodeType() {
    return MethodType.methodType(int.class, SpanTable.class);
  }

  @Override
  public final boolean equals(Object other) {
    try {
      return (boolean) equalsSite().getTarget().invokeExact(this, other);
    } catch (Throwable error) {
      throw Linkage.pass(error);
    }
  }

  /**
   * Cell 5, type (SpanTable, Object) -> boolean.
   */
  private static CallSite equalsSite() {
    Linkage<CallSite> linked = Linkage.at(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", recordEqualsType(), SpanTable.class, "entries"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    return linked.get();
  }

  private static MethodType recordEqualsType() {
    return MethodType.methodType(boolean.class, SpanTable.class, Object.class);
  }

  private static MethodType recordToStringType() {
    return MethodType.methodType(String.class, SpanTable.class);
  }

  /**
   * Cell 3 holds the bootstrap handle used by the table's three sites.
   */
  private static MethodHandle recordBootstrap() {
    Linkage<MethodHandle> linked = Linkage.at(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", recordBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(3, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    return linked.get();
  }

  private static MethodType recordBootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class);
  }

  public List<SpanEntry> entries() {
    return entries;
  }

  /**
   * Lazily linked values kept in numbered cells; a linkage failure is kept too and rethrown on every use.
   */
  private static final class Linkage<T> {
    /**
     * Twelve slots indexed by the fixed cell numbers above; an empty slot means not yet linked.
     * Each slot is written at most once, by compareAndSet in keep.
     */
    private static final AtomicReferenceArray<Linkage<?>> cells = new AtomicReferenceArray<>(12);
    private final T value;
    private final LinkageError error;

    private Linkage(T value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Throws the stored error instead of returning, so a failed link fails each use in the same
     * way.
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
     * Invokes the bootstrap with the lookup, name, method type and extra constants, then checks
     * that the result is a CallSite whose target type equals the requested type. Errors pass
     * through as they are. Any other Throwable, including the ClassCastException and
     * WrongMethodTypeException thrown here, becomes a BootstrapMethodError.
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
     * Prefers a LinkageError already set as the cause. Otherwise it picks an error by exception
     * type, defaulting to IncompatibleClassChangeError. For example, a NoSuchMethodException
     * becomes a NoSuchMethodError with the same message, whose cause is the original cause or, if
     * there is none, the exception itself.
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
