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
 * These names must match RECORD_NAMES, in the same order. A component added to the constructor
 * belongs in both lists.
 */
@RecordInfo({"span", "attributes", "controllingExpression", "body"})
public final class SwitchStatement implements SelectionStatement {

  private final Span span;
  private final List<AttributeSpecifier> attributes;
  private final Expression controllingExpression;
  private final Statement body;

  public SwitchStatement(Span span, List<AttributeSpecifier> attributes, Expression controllingExpression, Statement body) {

    // The field holds what listCopyOf returns, not the list the caller passed in.
    attributes = RuntimeCompat.listCopyOf(attributes);

    this.span = span;
    this.attributes = attributes;
    this.controllingExpression = controllingExpression;
    this.body = body;
  }

  @Override
  public List<? extends AstNode> children() {

    // Children list the attributes first, then the controlling expression, then the body.
    return Children.concat(attributes, RuntimeCompat.listOf(controllingExpression, body));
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

  /** The source span of this statement. */
  @Override
  public Span span() {

    return span;
  }

  /** The attributes attached to the statement. */
  @Override
  public List<AttributeSpecifier> attributes() {

    return attributes;
  }

  /** The expression selecting the case. */
  public Expression controllingExpression() {

    return controllingExpression;
  }

  /** The switch body. */
  public Statement body() {

    return body;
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

    return MethodType.methodType(String.class, new Class<?>[] {SwitchStatement.class});
  }

  /** The type of the generated {@code hashCode}. */
  private static MethodType hashCodeType() {

    return MethodType.methodType(int.class, new Class<?>[] {SwitchStatement.class});
  }

  /** The type of the generated {@code equals}. */
  private static MethodType equalsType() {

    return MethodType.methodType(boolean.class, new Class<?>[] {SwitchStatement.class, Object.class});
  }

  /** Links (once) and invokes the generated {@code toString}. */
  private static String toStringSite(SwitchStatement node) {

    // Cell 0 holds toString. The cells are static in this class's own Linkage, so a call site
    // linked here never serves another node class. Threads racing on an empty cell may each run
    // the bootstrap, but only the first stored outcome is used.
    Linkage linked = Linkage.cells.get(0);
    if(linked == null) {
      try {
        // The lookup made here belongs to SwitchStatement and is handed to the bootstrap. A
        // LinkageError from bootstrapHandle() is caught below and fixes this cell's outcome as
        // well.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(),
          SwitchStatement.class, RECORD_NAMES), null);
      } catch(LinkageError error) {
        // Errors other than LinkageError are not caught, so they leave the cell empty and a later
        // call links again.
        linked = Linkage.keep(0, null, error);
      }
    }

    try {
      // The cast and the static argument type form the exact type invokeExact checks. They must
      // stay String and SwitchStatement to match toStringType().
      return (String)((CallSite)linked.get()).getTarget().invokeExact(node);
    } catch(Throwable thrown) {
      // Passes the throwable on unchanged, so a kept linkage error looks the same at every call.
      throw Linkage.pass(thrown);
    }
  }

  /** Links (once) and invokes the generated {@code hashCode}. */
  private static int hashCodeSite(SwitchStatement node) {

    Linkage linked = Linkage.cells.get(2);
    if(linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(),
          SwitchStatement.class, RECORD_NAMES), null);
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
  private static boolean equalsSite(SwitchStatement node, Object obj) {

    Linkage linked = Linkage.cells.get(3);
    if(linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(),
          SwitchStatement.class, RECORD_NAMES), null);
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

    // Throws the kept LinkageError if resolving failed. Callers catch it and store it in their own
    // cell.
    return (MethodHandle)linked.get();
  }

  /** The number of linkage cells: the three record methods and the bootstrap handle. */
  private static final int CELL_COUNT = 4;

  /** The component names handed to the bootstrap, separated by semicolons. */
  private static final String RECORD_NAMES =
        "span;attributes;controllingExpression;body";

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

    Linkage(Object value, LinkageError error) {

      this.value = value;
      this.error = error;
    }

    /**
     * Stores the outcome in the cell unless another caller got there first, and returns whatever the cell holds.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {

      // Only the first compareAndSet on a cell succeeds. Reading the cell afterwards returns the
      // winning outcome, whether or not it is this one.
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

      // A LinkageError cause is handed back directly, so it is not wrapped a second time.
      if(exception.getCause() instanceof LinkageError) {
        return (LinkageError)exception.getCause();
      }

      // The default for any other lookup exception. The instanceof checks below replace it, and
      // the last match wins.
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

      // Attaches the underlying cause when there is one, and otherwise the reflective exception
      // itself.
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
          // Thrown inside the try, so the catch below turns it into a BootstrapMethodError, which
          // the callers keep as a LinkageError.
          throw new ClassCastException();
        }

        // arguments[2] is the requested MethodType. A target of another type would fail in
        // invokeExact at every call, so the mismatch is turned into a linking failure here.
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

      // Erasure makes this cast a no-op, so the throwable leaves untouched even when it is
      // checked.
      throw (T)thrown;
    }
  }

}
