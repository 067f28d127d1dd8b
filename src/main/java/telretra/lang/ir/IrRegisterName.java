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

@RecordInfo({"register", "name", "typeSpelling", "type", "declaration", "scope", "initialisedOnly", "declarationSpelling"})
public final class IrRegisterName {
  private final int register;
  private final String name;
  private final String typeSpelling;
  private final IrType type;
  private final Span declaration;
  private final Span scope;
  private final boolean initialisedOnly;
  private final String declarationSpelling;

  public IrRegisterName(
      int register,
      String name,
      String typeSpelling,
      IrType type,
      Span declaration,
      Span scope) {
    this(
        register,
        name,
        typeSpelling,
        type,
        declaration,
        scope,
        false,
        spellDeclaration(typeSpelling, name));
  }

  public IrRegisterName(int register, String name, String typeSpelling, IrType type, Span declaration) {
    this(register, name, typeSpelling, type, declaration, Span.NONE);
  }

  public IrRegisterName(
      int register,
      String name,
      String typeSpelling,
      IrType type,
      Span declaration,
      Span scope,
      boolean initialisedOnly,
      String declarationSpelling) {
    if (register < 0) {
      throw new IllegalArgumentException(negativeRegisterMessage(register, name));
    }
    this.register = register;
    this.name = name;
    this.typeSpelling = typeSpelling;
    this.type = type;
    this.declaration = declaration;
    this.scope = scope;
    this.initialisedOnly = initialisedOnly;
    this.declarationSpelling = declarationSpelling;
  }

  public IrRegisterName withInitialisedOnly(boolean initialisedOnly) {
    return new IrRegisterName(
        register,
        name,
        typeSpelling,
        type,
        declaration,
        scope,
        initialisedOnly,
        declarationSpelling);
  }

  private static String spellDeclaration(String typeSpelling, String name) {
    return typeSpelling.endsWith("*")
        ? pointerDeclaration(typeSpelling, name)
        : spacedDeclaration(typeSpelling, name);
  }

  @Override
  public final String toString() {
    return toStringSite(this);
  }

  @Override
  public final int hashCode() {
    return hashCodeSite(this);
  }

  @Override
  public final boolean equals(Object other) {
    return equalsSite(this, other);
  }

  public int register() {
    return register;
  }

  public String name() {
    return name;
  }

  public String typeSpelling() {
    return typeSpelling;
  }

  public IrType type() {
    return type;
  }

  public Span declaration() {
    return declaration;
  }

  public Span scope() {
    return scope;
  }

  public boolean initialisedOnly() {
    return initialisedOnly;
  }

  public String declarationSpelling() {
    return declarationSpelling;
  }

  private static String negativeRegisterMessage(int register, String name) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", intStringConcatType(),
                "Negative register \u0001 for \u0001"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(register, name);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle concatBootstrap() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", concatBootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType concatBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class,
        Object[].class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType intStringConcatType() {
    Class<?>[] parameters = {int.class, String.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String pointerDeclaration(String typeSpelling, String name) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", stringStringConcatType(),
                "\u0001\u0001"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(typeSpelling, name);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType stringStringConcatType() {
    Class<?>[] parameters = {String.class, String.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String spacedDeclaration(String typeSpelling, String name) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", stringStringConcatType(),
                "\u0001 \u0001"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(typeSpelling, name);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String toStringSite(IrRegisterName registerName) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", toStringType(), IrRegisterName.class,
                "register;name;typeSpelling;type;declaration;scope;initialisedOnly;declarationSpelling"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(registerName);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle recordBootstrap() {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", recordBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(5, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType recordBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType toStringType() {
    Class<?>[] parameters = {IrRegisterName.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static int hashCodeSite(IrRegisterName registerName) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), IrRegisterName.class,
                "register;name;typeSpelling;type;declaration;scope;initialisedOnly;declarationSpelling"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(registerName);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType hashCodeType() {
    Class<?>[] parameters = {IrRegisterName.class};
    return MethodType.methodType(int.class, parameters);
  }

  private static boolean equalsSite(IrRegisterName registerName, Object other) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7,
            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(), IrRegisterName.class,
                "register;name;typeSpelling;type;declaration;scope;initialisedOnly;declarationSpelling"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(registerName, other);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType equalsType() {
    Class<?>[] parameters = {IrRegisterName.class, Object.class};
    return MethodType.methodType(boolean.class, parameters);
  }

  // Lazily linked call sites and handles, each kept once per cell together with any linkage failure.
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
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
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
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
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
