/*
 * Models the C void type with its qualifiers: it reports itself as void and never complete, and is
 * compatible only with another VoidType whose qualifiers are equal. hashCode and equals are handed
 * to call sites built on first use by the recordBootstrap method in RuntimeCompat, given the class
 * and the component list "qualifiers". Each built site, bootstrap handle or linkage failure is
 * cached in a fixed cell of Linkage, so later calls reuse it. A cached failure is thrown again on
 * every later call and is never retried.
 */
package telretra.lang.types;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/** The C {@code void} type, which is never complete. */
@RecordInfo("qualifiers")
public final class VoidType implements CType
{
  private final Qualifiers qualifiers;

  public VoidType(Qualifiers qualifiers)
  {
    this.qualifiers = qualifiers;
  }

  /** An unqualified {@code void} type. */
  public static final VoidType VOID = new VoidType(Qualifiers.NONE);

  @Override public CType withQualifiers(Qualifiers qualifiers)
  {
    return new VoidType(qualifiers);
  }

  @Override public boolean isVoid()
  {
    return true;
  }

  @Override public boolean isComplete()
  {
    return false;
  }

  @Override public boolean isCompatibleWith(CType other)
  {
    // Equal qualifiers are required, so a qualified void and plain void are not compatible.
    return other instanceof VoidType v && v.qualifiers.equals(qualifiers);
  }

  /** @return the spelling of this type. */
  @Override public String toString()
  {
    return spelling();
  }
    @Override public final int hashCode() { return hashCodeSite(this); }
    @Override public final boolean equals(Object o) { return equalsSite(this, o); }

  /** @return the qualifiers applied to this type. */
  @Override public Qualifiers qualifiers()
  {
    return qualifiers;
  }

  private static int hashCodeSite(VoidType self)
  {
    // Cell 0 holds the hashCode site, cell 1 the bootstrap handle and cell 2 the equals site. If
    // two threads link at once, both build a site, but keep stores only the first and both go on
    // with that one.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null)
      {
        try
          {
            linked = Linkage.keep(0,
                Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), VoidType.class,
                    "qualifiers"), null);
          }
        catch (LinkageError e)
          {
            linked = Linkage.keep(0, null, e);
          }
      }
    try
      {
        // invokeExact needs the exact type (VoidType)int, which site has already checked against
        // hashCodeType.
        return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
      }
    catch (Throwable t)
      {
        // Any throwable from the target goes to the caller unchanged and unwrapped.
        throw Linkage.pass(t);
      }
  }

  private static MethodHandle recordBootstrap()
  {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null)
      {
        try
          {
            linked = Linkage.keep(1,
                MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", recordBootstrapType()), null);
          }
        catch (ReflectiveOperationException e)
          {
            // A reflective lookup failure is turned into the matching LinkageError before caching,
            // for example NoSuchMethodException into NoSuchMethodError.
            linked = Linkage.keep(1, null, Linkage.failure(e));
          }
        catch (LinkageError e)
          {
            linked = Linkage.keep(1, null, e);
          }
      }
    return (MethodHandle) linked.get();
  }

    private static MethodType recordBootstrapType()
    { return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class); }

    private static MethodType hashCodeType()
    { return MethodType.methodType(int.class, VoidType.class); }

  private static boolean equalsSite(VoidType self, Object other)
  {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null)
      {
        try
          {
            linked = Linkage.keep(2,
                Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(), VoidType.class,
                    "qualifiers"), null);
          }
        catch (LinkageError e)
          {
            linked = Linkage.keep(2, null, e);
          }
      }
    try
      {
        return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
      }
    catch (Throwable t)
      {
        throw Linkage.pass(t);
      }
  }

    private static MethodType equalsType()
    { return MethodType.methodType(boolean.class, VoidType.class, Object.class); }

  /** Lazily linked call sites and bootstrap handles, one cell each; the first stored result wins. */
  private static final class Linkage
  {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error)
    {
      // The store succeeds only while the cell is empty, and the cell is read again, so a thread
      // that loses the race returns the winner's entry.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get()
    {
      // The same cached error instance is thrown on each call.
      if (error != null)
        throw error;
      return value;
    }

    /** Runs a bootstrap method and checks that the call site it returns has the requested type. */
    static Object site(MethodHandle root, Object... arguments)
    {
      try
        {
          Object site = root.invokeWithArguments(arguments);
          if (!(site instanceof CallSite))
            throw new ClassCastException();
          // arguments[2] is the requested MethodType, such as hashCodeType(), so a site whose
          // target has any other type is refused.
          if (!((CallSite) site).getTarget().type().equals(arguments[2]))
            throw new WrongMethodTypeException();
          return site;
        }
      catch (Error e)
        {
          // Errors pass through as they are, while any other throwable is wrapped in a
          // BootstrapMethodError.
          throw e;
        }
      catch (Throwable t)
        {
          throw new BootstrapMethodError(t);
        }
    }

    /** Runs a constant bootstrap method and converts its result to the requested class. */
    static Object constant(MethodHandle root, Object... arguments)
    {
      try
        {
          // The handle must take a Lookup first and at least two parameters; arguments[2] is then
          // the Class the result is converted to.
          if (root.type().parameterCount() < 2
              || root.type().parameterType(0) != MethodHandles.Lookup.class)
            throw new BootstrapMethodError();
          return MethodHandles.identity((Class<?>) arguments[2]).invoke(root.invokeWithArguments(arguments));
        }
      catch (Error e)
        {
          throw e;
        }
      catch (Throwable t)
        {
          throw new BootstrapMethodError(t);
        }
    }

    static LinkageError failure(ReflectiveOperationException e)
    {
      // A cause that is already a LinkageError is returned as it is, not wrapped.
      if (e.getCause() instanceof LinkageError)
        return (LinkageError) e.getCause();
      // IncompatibleClassChangeError is kept only when none of the three checks below matches.
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException)
        error = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException)
        error = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException)
        error = new NoSuchFieldError(e.getMessage());
      // The cause is the exception's own cause when present, otherwise the exception itself.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    /**
     * The cast to T is erased, so the throwable is thrown without wrapping, and the
     * RuntimeException return type lets callers write throw pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T
    { throw (T) throwable; }
  }
}
