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
 * The names listed here and in RECORD_NAMES name the same components in the same order. Keep the
 * two in step when a component is added or renamed.
 */
@RecordInfo({"span", "array", "index"})
public final class SubscriptExpression implements Expression {

  private final Span span;
  private final Expression array;
  private final Expression index;

  public SubscriptExpression(Span span, Expression array, Expression index) {

    this.span = span;
    this.array = array;
    this.index = index;
  }

  @Override
  public List<? extends AstNode> children() {

    // Children come array first, then index.
    return RuntimeCompat.listOf(array, index);
  }

  /**
   * Renders this node through a call site built by the record bootstrap on first use.
   */
  @Override
  public final String toString() {

    return toStringSite(this);
  }

  /**
   * Hashes this node's components through a call site built by the record bootstrap on first use.
   */
  @Override
  public final int hashCode() {

    return hashCodeSite(this);
  }

  /**
   * Compares this node with another through a call site built by the record bootstrap on first use.
   */
  @Override
  public final boolean equals(Object obj) {

    return equalsSite(this, obj);
  }

  /** The source span of this expression. */
  @Override
  public Span span() {

    return span;
  }

  /** The expression being indexed. */
  public Expression array() {

    return array;
  }

  /** The index expression. */
  public Expression index() {

    return index;
  }

  // -- Bootstrap linkage ---------------------------------------------------------------------------------------------
  //
  // Each record method is linked once through RuntimeCompat.recordBootstrap. The outcome, a call site or the error
  // building it raised, is stored in a cell by compare-and-swap, so every caller sees the same answer.

  /** The type of the record bootstrap: lookup, method name, method type and the extra bootstrap arguments. */
  private static final MethodType BOOTSTRAP_TYPE = MethodType.methodType(CallSite.class,
    new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class});

  /** The type of the generated {@code toString}. */
  private static MethodType toStringType() {

    return MethodType.methodType(String.class, new Class<?>[] {SubscriptExpression.class});
  }

  /** The type of the generated {@code hashCode}. */
  private static MethodType hashCodeType() {

    return MethodType.methodType(int.class, new Class<?>[] {SubscriptExpression.class});
  }

  /** The type of the generated {@code equals}. */
  private static MethodType equalsType() {

    return MethodType.methodType(boolean.class, new Class<?>[] {SubscriptExpression.class, Object.class});
  }

  /** Links (once) and invokes the generated {@code toString}. */
  private static String toStringSite(SubscriptExpression node) {

    // Several threads can find this cell empty and link at once. The bootstrap may then run more
    // than once, but keep stores only the first outcome, and every caller uses that one.
    Linkage linked = Linkage.cells.get(0);
    if(linked == null) {
      try {
        // MethodHandles.lookup() here yields a lookup on this class, and that lookup is what the
        // bootstrap receives. If resolving the bootstrap handle failed, its LinkageError is caught
        // below and kept in this cell too.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(),
          SubscriptExpression.class, RECORD_NAMES), null);
      } catch(LinkageError error) {
        // Only linkage errors are kept. Any other Error escapes without being stored, so the next
        // call tries to link again.
        linked = Linkage.keep(0, null, error);
      }
    }

    try {
      // invokeExact takes its type from the static types at the call. The String cast and the
      // SubscriptExpression argument must equal toStringType() exactly, or every call throws
      // WrongMethodTypeException.
      return (String)((CallSite)linked.get()).getTarget().invokeExact(node);
    } catch(Throwable thrown) {
      // The target's own exceptions and a kept LinkageError leave here unchanged, without
      // wrapping.
      throw Linkage.pass(thrown);
    }
  }

  /** Links (once) and invokes the generated {@code hashCode}. */
  private static int hashCodeSite(SubscriptExpression node) {

    Linkage linked = Linkage.cells.get(2);
    if(linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(),
          SubscriptExpression.class, RECORD_NAMES), null);
      } catch(LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }

    try {
      return (int)((CallSite)linked.get()).getTarget().invokeExact(node);
    } catch(Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /** Links (once) and invokes the generated {@code equals}. */
  private static boolean equalsSite(SubscriptExpression node, Object obj) {

    Linkage linked = Linkage.cells.get(3);
    if(linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(),
          SubscriptExpression.class, RECORD_NAMES), null);
      } catch(LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }

    try {
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(node, obj);
    } catch(Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Returns the handle of the record bootstrap, resolving it once and keeping the handle or the linkage error the
   * lookup produced.
   */
  private static MethodHandle bootstrapHandle() {

    Linkage linked = Linkage.cells.get(1);
    if(linked == null) {
      try {
        // The bootstrap is looked up by name at run time.
        linked = Linkage.keep(1,
          MethodHandles.lookup().findStatic(RuntimeCompat.class, RECORD_BOOTSTRAP_NAME, BOOTSTRAP_TYPE), null);
      } catch(ReflectiveOperationException exception) {
        linked = Linkage.keep(1, null, Linkage.failure(exception));
      } catch(LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }

    // Throws the kept LinkageError when the lookup failed. Each record method catches it while
    // linking its own cell.
    return (MethodHandle)linked.get();
  }

  /** The number of linkage cells: the three record methods and the bootstrap handle. */
  private static final int CELL_COUNT = 4;

  /** The component names handed to the bootstrap, separated by semicolons. */
  private static final String RECORD_NAMES =
    "span;array;index";

  /** The name of the record bootstrap in {@link RuntimeCompat}. */
  private static final String RECORD_BOOTSTRAP_NAME = "recordBootstrap";

  /**
   * A decided linkage: either the linked value or the error linking it raised. Cell 0 holds {@code toString}, cell 1
   * the bootstrap handle, cell 2 {@code hashCode} and cell 3 {@code equals}.
   */
  private static final class Linkage {

    /** The decided linkages. A set cell is final, whether linking succeeded or failed. */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(CELL_COUNT);

    /** The linked value, when linking succeeded. */
    final Object value;

    /** The error linking failed with, handed to every later caller. */
    final LinkageError error;

    /**
     * In the shown callers exactly one of value and error is non-null.
     */
    Linkage(Object value, LinkageError error) {

      this.value = value;
      this.error = error;
    }

    /**
     * Stores the outcome in the cell unless another caller got there first, and returns whatever the cell holds.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {

      // A losing compareAndSet leaves the earlier outcome in place, and the Linkage just built is
      // dropped.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Returns the linked value, re-raising the error linking produced, so a failed linkage fails the same way at every
     * call.
     */
    Object get() {

      if(error != null) {
        throw error;
      }

      return value;
    }

    /**
     * Translates the {@link ReflectiveOperationException} the lookup can produce into the matching linkage error.
     */
    static LinkageError failure(ReflectiveOperationException exception) {

      // A cause that is already a LinkageError is returned as it is rather than wrapped.
      if(exception.getCause() instanceof LinkageError) {
        return (LinkageError)exception.getCause();
      }

      // Each later check overrides an earlier one. A lookup exception of none of these kinds stays
      // an IncompatibleClassChangeError.
      LinkageError linkage = new IncompatibleClassChangeError(exception.getMessage());

      if(exception instanceof IllegalAccessException) {
        linkage = new IllegalAccessError(exception.getMessage());
      }

      if(exception instanceof NoSuchMethodException) {
        linkage = new NoSuchMethodError(exception.getMessage());
      }

      if(exception instanceof NoSuchFieldException) {
        linkage = new NoSuchFieldError(exception.getMessage());
      }

      // The new error was built without a cause, so initCause succeeds here. The cause points at
      // the underlying cause, or at the exception itself when there is none.
      linkage.initCause(exception.getCause() != null ? exception.getCause() : exception);

      return linkage;
    }

    /**
     * Calls the bootstrap and checks that it produced a call site whose target has the requested type, which is
     * {@code arguments[2]}.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {

      try {
        Object site = bootstrap.invokeWithArguments(arguments);

        if(!(site instanceof CallSite)) {
          // This exception is caught below and wrapped in a BootstrapMethodError, which is a
          // LinkageError and so gets kept in the cell.
          throw new ClassCastException();
        }

        // arguments[2] is the MethodType, coming after the lookup and the name. Checking it once
        // makes a mistyped target fail at linking, instead of inside invokeExact at every call.
        if(!((CallSite)site).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }

        return site;
      }

      // Errors pass through unwrapped; anything else becomes a BootstrapMethodError.
      catch(Error thrown) {
        throw thrown;
      }

      catch(Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Links a dynamic constant through the bootstrap, which must take a lookup as its first parameter; the result is
     * converted to the type in {@code arguments[2]}.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {

      try {
        if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));

      } catch(Error thrown) {
        throw thrown;
      } catch(Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /** Rethrows any throwable unchecked; the return type only lets callers write {@code throw pass(...)}. */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {

      // The cast is unchecked and erased, so the throwable is rethrown as it is, checked
      // exceptions included.
      throw (T)thrown;
    }
  }

}
