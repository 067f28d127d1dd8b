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

/** A frame slot of a function. */
@RecordInfo({
    "index",
    "name",
    "typeSpelling",
    "offset",
    "size",
    "alignment",
    "declaration",
    "scope"
})
public final class IrLocal {
  private final int index;
  private final String name;
  private final String typeSpelling;
  private final long offset;
  private final long size;
  private final int alignment;
  private final Span declaration;
  private final Span scope;

  /** Creates a local whose scope is {@link Span#NONE}. */
  public IrLocal(
      int index, String name, String typeSpelling, long offset, long size, int alignment,
      Span declaration) {
    this(index, name, typeSpelling, offset, size, alignment, declaration, Span.NONE);
  }

  /** Creates a local and validates its offset, size and alignment. */
  public IrLocal(
      int index, String name, String typeSpelling, long offset, long size, int alignment,
      Span declaration, Span scope) {
    if (offset < 0 || size <= 0) {
      throw new IllegalArgumentException(sizeMessage(name, offset, size));
    }
    if (alignment < 1 || Integer.bitCount(alignment) != 1 || offset % alignment != 0) {
      throw new IllegalArgumentException(alignmentMessage(name, offset, alignment));
    }
    this.index = index;
    this.name = name;
    this.typeSpelling = typeSpelling;
    this.offset = offset;
    this.size = size;
    this.alignment = alignment;
    this.declaration = declaration;
    this.scope = scope;
  }

  /** The end offset of this slot within the function frame. */
  public long end() {
    return offset + size;
  }

  @Override public final String toString() {
    return recordToString(this);
  }

  @Override public final int hashCode() {
    return recordHashCode(this);
  }

  @Override public final boolean equals(Object o) {
    return recordEquals(this, o);
  }

  /** Returns the index. */
  public int index() {
    return index;
  }

  /** Returns the name. */
  public String name() {
    return name;
  }

  /** Returns the type spelling. */
  public String typeSpelling() {
    return typeSpelling;
  }

  /** Returns the byte offset. */
  public long offset() {
    return offset;
  }

  /** Returns the slot size in bytes. */
  public long size() {
    return size;
  }

  /** Returns the required power-of-two alignment. */
  public int alignment() {
    return alignment;
  }

  /** Returns the declaration span. */
  public Span declaration() {
    return declaration;
  }

  /** Returns the declaration scope span. */
  public Span scope() {
    return scope;
  }

  private static String alignmentMessage(String name, long offset, int alignment) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                alignmentMessageType(), "Local \u0001 at offset \u0001 is not aligned to \u0001"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(name, offset, alignment);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle concatBootstrap() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants",
                concatBootstrapType()),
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

  private static MethodType alignmentMessageType() {
    Class<?>[] parameters = {String.class, long.class, int.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String sizeMessage(String name, long offset, long size) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                sizeMessageType(), "Local \u0001 has offset \u0001 and size \u0001; the offset must not be negative and the size must be positive"), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(name, offset, size);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType sizeMessageType() {
    Class<?>[] parameters = {String.class, long.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String recordToString(IrLocal local) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", toStringType(),
                IrLocal.class, "index;name;typeSpelling;offset;size;alignment;declaration;scope"),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(local);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle recordBootstrap() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap",
                recordBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType recordBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class,
        Object[].class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType toStringType() {
    Class<?>[] parameters = {IrLocal.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static int recordHashCode(IrLocal local) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(),
                IrLocal.class, "index;name;typeSpelling;offset;size;alignment;declaration;scope"),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(local);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType hashCodeType() {
    Class<?>[] parameters = {IrLocal.class};
    return MethodType.methodType(int.class, parameters);
  }

  private static boolean recordEquals(IrLocal local, Object other) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(),
                IrLocal.class, "index;name;typeSpelling;offset;size;alignment;declaration;scope"),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(local, other);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType equalsType() {
    Class<?>[] parameters = {IrLocal.class, Object.class};
    return MethodType.methodType(boolean.class, parameters);
  }

  /** Lazily linked call sites and bootstrap handles, each kept once in its own cell. */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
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
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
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

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
