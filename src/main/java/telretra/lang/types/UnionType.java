package telretra.lang.types;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/**
 * A C union type bound to its {@link TagDeclaration}. Two unions are compatible only when they
 * reference the same declaration and equal qualifiers.
 */
@RecordInfo({ "declaration", "qualifiers" })
public final class UnionType implements CType
{
  private final TagDeclaration declaration;
  private final Qualifiers qualifiers;

  public UnionType(TagDeclaration declaration, Qualifiers qualifiers)
  {
    if (declaration.kind() != TagDeclaration.Kind.UNION)
      throw new IllegalArgumentException(notUnionMessage(String.valueOf(declaration)));
    this.declaration = declaration;
    this.qualifiers = qualifiers;
  }

  public static UnionType of(TagDeclaration declaration)
  {
    return new UnionType(declaration, Qualifiers.NONE);
  }

  @Override public CType withQualifiers(Qualifiers qualifiers)
  {
    return new UnionType(declaration, qualifiers);
  }

  @Override public boolean isRecord()
  {
    return true;
  }

  @Override public boolean isComplete()
  {
    return declaration.isComplete();
  }

  @Override public boolean isCompatibleWith(CType other)
  {
    return other instanceof UnionType u && u.declaration == declaration
        && u.qualifiers.equals(qualifiers);
  }

  /** @return the spelling of this union type. */
  @Override public String toString()
  {
    return spelling();
  }
    @Override public final int hashCode() { return hashCodeSite(this); }
    @Override public final boolean equals(Object o) { return equalsSite(this, o); }

  /** @return the tag declaration this type resolves to. */
  public TagDeclaration declaration()
  {
    return declaration;
  }

  /** @return the qualifiers applied to this type. */
  @Override public Qualifiers qualifiers()
  {
    return qualifiers;
  }

  /** Builds the "is not a union" message through a lazily linked string concatenation site. */
  private static String notUnionMessage(String declarationText)
  {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null)
      {
        try
          {
            linked = Linkage.keep(0,
                Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", stringType(),
                    "\u0001 is not a union"), null);
          }
        catch (LinkageError e)
          {
            linked = Linkage.keep(0, null, e);
          }
      }
    try
      {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(declarationText);
      }
    catch (Throwable t)
      {
        throw Linkage.pass(t);
      }
  }

  private static MethodHandle concatBootstrap()
  {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null)
      {
        try
          {
            linked = Linkage.keep(1,
                MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", concatBootstrapType()),
                null);
          }
        catch (ReflectiveOperationException e)
          {
            linked = Linkage.keep(1, null, Linkage.failure(e));
          }
        catch (LinkageError e)
          {
            linked = Linkage.keep(1, null, e);
          }
      }
    return (MethodHandle) linked.get();
  }

    private static MethodType concatBootstrapType()
    { return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class, Object[].class); }

    private static MethodType stringType()
    { return MethodType.methodType(String.class, String.class); }

  private static int hashCodeSite(UnionType self)
  {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null)
      {
        try
          {
            linked = Linkage.keep(2,
                Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), UnionType.class,
                    "declaration;qualifiers"), null);
          }
        catch (LinkageError e)
          {
            linked = Linkage.keep(2, null, e);
          }
      }
    try
      {
        return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
      }
    catch (Throwable t)
      {
        throw Linkage.pass(t);
      }
  }

  private static MethodHandle recordBootstrap()
  {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null)
      {
        try
          {
            linked = Linkage.keep(3,
                MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", recordBootstrapType()), null);
          }
        catch (ReflectiveOperationException e)
          {
            linked = Linkage.keep(3, null, Linkage.failure(e));
          }
        catch (LinkageError e)
          {
            linked = Linkage.keep(3, null, e);
          }
      }
    return (MethodHandle) linked.get();
  }

    private static MethodType recordBootstrapType()
    { return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class); }

    private static MethodType hashCodeType()
    { return MethodType.methodType(int.class, UnionType.class); }

  private static boolean equalsSite(UnionType self, Object other)
  {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null)
      {
        try
          {
            linked = Linkage.keep(4,
                Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(), UnionType.class,
                    "declaration;qualifiers"), null);
          }
        catch (LinkageError e)
          {
            linked = Linkage.keep(4, null, e);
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
    { return MethodType.methodType(boolean.class, UnionType.class, Object.class); }

  /** Lazily linked call sites and bootstrap handles, one cell each; the first stored result wins. */
  private static final class Linkage
  {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error)
    {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get()
    {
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
          if (!((CallSite) site).getTarget().type().equals(arguments[2]))
            throw new WrongMethodTypeException();
          return site;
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

    /** Runs a constant bootstrap method and converts its result to the requested class. */
    static Object constant(MethodHandle root, Object... arguments)
    {
      try
        {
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
      if (e.getCause() instanceof LinkageError)
        return (LinkageError) e.getCause();
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException)
        error = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException)
        error = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException)
        error = new NoSuchFieldError(e.getMessage());
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T
    { throw (T) throwable; }
  }
}
