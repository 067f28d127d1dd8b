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
 * Keep this list and RECORD_NAMES naming the same components in the same order.
 */
@RecordInfo({"span", "declarations"})
public final class TranslationUnit implements AstNode {

  private final Span span;
  private final List<ExternalDeclaration> declarations;

  public TranslationUnit(Span span, List<ExternalDeclaration> declarations) {

    // The field keeps the list listCopyOf returns, not the argument itself.
    declarations = RuntimeCompat.listCopyOf(declarations);

    this.span = span;
    this.declarations = declarations;
  }

  @Override
  public List<? extends AstNode> children() {

    // Returns the same list object as declarations(); the children are exactly the declarations.
    return declarations;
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

  /** The source span of this unit. */
  @Override
  public Span span() {

    return span;
  }

  /** The external declarations in the unit. */
  public List<ExternalDeclaration> declarations() {

    return declarations;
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

    return MethodType.methodType(String.class, new Class<?>[] {TranslationUnit.class});
  }

  /** The type of the generated {@code hashCode}. */
  private static MethodType hashCodeType() {

    return MethodType.methodType(int.class, new Class<?>[] {TranslationUnit.class});
  }

  /** The type of the generated {@code equals}. */
  private static MethodType equalsType() {

    return MethodType.methodType(boolean.class, new Class<?>[] {TranslationUnit.class, Object.class});
  }

  /** Links (once) and invokes the generated {@code toString}. */
  private static String toStringSite(TranslationUnit node) {

    // Cell 0 is toString. With no lock, concurrent first calls may all link, and keep makes them
    // settle on the first stored outcome.
    Linkage linked = Linkage.cells.get(0);
    if(linked == null) {
      try {
        // The lookup passed to the bootstrap is TranslationUnit's own. A failed bootstrap lookup
        // throws a LinkageError here, which is then kept in cell 0 as well.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(),
          TranslationUnit.class, RECORD_NAMES), null);
      } catch(LinkageError error) {
        // Only LinkageError is stored. Other errors propagate and leave the cell open for another
        // attempt.
        linked = Linkage.keep(0, null, error);
      }
    }

    try {
      // invokeExact requires the call's static type to match the target exactly, which here means
      // a String result and a TranslationUnit argument.
      return (String)((CallSite)linked.get()).getTarget().invokeExact(node);
    } catch(Throwable thrown) {
      // Rethrows without wrapping, so exceptions from the generated method keep their own type.
      throw Linkage.pass(thrown);
    }
  }

  /** Links (once) and invokes the generated {@code hashCode}. */
  private static int hashCodeSite(TranslationUnit node) {

    Linkage linked = Linkage.cells.get(2);
    if(linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(),
          TranslationUnit.class, RECORD_NAMES), null);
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
  private static boolean equalsSite(TranslationUnit node, Object obj) {

    Linkage linked = Linkage.cells.get(3);
    if(linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(),
          TranslationUnit.class, RECORD_NAMES), null);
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

    // Re-raises the stored LinkageError when the lookup failed. Record-method callers catch it
    // while linking.
    return (MethodHandle)linked.get();
  }

  /** The number of linkage cells: the three record methods and the bootstrap handle. */
  private static final int CELL_COUNT = 4;

  /** The component names handed to the bootstrap, separated by semicolons. */
  private static final String RECORD_NAMES =
        "span;declarations";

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

      cells.compareAndSet(cell, null, new Linkage(value, error));
      // Returns the cell's value after the compareAndSet, so a caller that lost the race uses the
      // winner's outcome.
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

      if(exception.getCause() instanceof LinkageError) {
        // An existing LinkageError cause is reused as the result.
        return (LinkageError)exception.getCause();
      }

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

      // The message-only constructors leave the cause unset, so initCause can assign it here.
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
          // Caught below and wrapped in a BootstrapMethodError, a LinkageError that the callers
          // store.
          throw new ClassCastException();
        }

        // arguments[2] holds the requested MethodType. Comparing target types here moves a type
        // mismatch from every invocation to the single linking step.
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

      // With T erased, the cast does nothing and the original throwable propagates as it is.
      throw (T)thrown;
    }
  }

}
