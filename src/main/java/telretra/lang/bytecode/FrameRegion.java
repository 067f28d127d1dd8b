package telretra.lang.bytecode;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.source.Span;

/**
 * One region in a function's frame layout: a {@code [offset, offset + size)} span of the frame that one declared binding occupies.
 * Construction rejects a negative {@code offset}, a non-positive {@code size}, and a region ending past slot 1048576. The span is
 * half-open, so two regions {@code [0, 1)} and {@code [1, 2)} are adjacent and disjoint — not overlapping.
 */
@RecordInfo({"offset", "size", "name", "typeSpelling", "declaration", "scope"})
public final class FrameRegion {
   private final int offset;

   private final int size;

   private final String name;

   private final String typeSpelling;

   private final Span declaration;

   private final Span scope;

   /**
    * A region with no scoped lifetime; equivalent to the full constructor with {@link Span#NONE} as its {@link #scope}.
    */
   public FrameRegion(final int offset, final int size, final String name, final String typeSpelling, final Span declaration) {
      this(offset, size, name, typeSpelling, declaration, Span.NONE);
   }

   /**
    * A region over {@code [offset, offset + size)} — a negative offset, a non-positive size, or a region ending past slot 1048576 is
    * rejected.
    */
   public FrameRegion(final int offset, final int size, final String name, final String typeSpelling, final Span declaration, final Span scope) {
      if (offset < 0 || size <= 0 || (long) offset + size > 1048576L)
         throw new IllegalArgumentException(describeRange(offset, size, name));
      this.offset = offset;
      this.size = size;
      this.name = name;
      this.typeSpelling = typeSpelling;
      this.declaration = declaration;
      this.scope = scope;
   }

   /**
    * One past the last slot the region occupies — the exclusive end of its half-open {@code [offset, end())} span, the boundary at which
    * a following, disjoint region may begin.
    */
   public int end() {
      return offset + size;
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
   public final boolean equals(final Object other) {
      return recordEquals(this, other);
   }

   public int offset() {
      return offset;
   }

   public int size() {
      return size;
   }

   public String name() {
      return name;
   }

   public String typeSpelling() {
      return typeSpelling;
   }

   public Span declaration() {
      return declaration;
   }

   public Span scope() {
      return scope;
   }

   private static String describeRange(final int offset, final int size, final String name) {
      var linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(concatHandle(), MethodHandles.lookup(), "makeConcatWithConstants", describeType(), "Frame region at \u0001 of \u0001 bytes (\u0001) is outside [0, 1048576)"), null);
         } catch (final LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, size, name);
      } catch (final Throwable t) {
         throw Linkage.pass(t);
      }
   }

   private static MethodHandle concatHandle() {
      var linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", concatLookupType()), null);
         } catch (final ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (final LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static java.lang.invoke.MethodType concatLookupType() {
      final var parameters = new Class<?>[5];
      parameters[0] = MethodHandles.Lookup.class;
      parameters[1] = String.class;
      parameters[2] = java.lang.invoke.MethodType.class;
      parameters[3] = String.class;
      parameters[4] = Object[].class;
      return java.lang.invoke.MethodType.methodType(CallSite.class, parameters);
   }

   private static java.lang.invoke.MethodType describeType() {
      final var parameters = new Class<?>[3];
      parameters[0] = int.class;
      parameters[1] = int.class;
      parameters[2] = String.class;
      return java.lang.invoke.MethodType.methodType(String.class, parameters);
   }

   private static String recordToString(final FrameRegion value) {
      var linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(recordHandle(), MethodHandles.lookup(), "toString", recordToStringType(), FrameRegion.class, "offset;size;name;typeSpelling;declaration;scope"),
                  null);
         } catch (final LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
      } catch (final Throwable t) {
         throw Linkage.pass(t);
      }
   }

   private static MethodHandle recordHandle() {
      var linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", recordLookupType()), null);
         } catch (final ReflectiveOperationException error) {
            linked = Linkage.keep(3, null, Linkage.failure(error));
         } catch (final LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static java.lang.invoke.MethodType recordLookupType() {
      final var parameters = new Class<?>[4];
      parameters[0] = MethodHandles.Lookup.class;
      parameters[1] = String.class;
      parameters[2] = java.lang.invoke.MethodType.class;
      parameters[3] = Object[].class;
      return java.lang.invoke.MethodType.methodType(CallSite.class, parameters);
   }

   private static java.lang.invoke.MethodType recordToStringType() {
      final var parameters = new Class<?>[1];
      parameters[0] = FrameRegion.class;
      return java.lang.invoke.MethodType.methodType(String.class, parameters);
   }

   private static int recordHashCode(final FrameRegion value) {
      var linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(recordHandle(), MethodHandles.lookup(), "hashCode", recordHashCodeType(), FrameRegion.class, "offset;size;name;typeSpelling;declaration;scope"),
                  null);
         } catch (final LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      try {
         return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
      } catch (final Throwable t) {
         throw Linkage.pass(t);
      }
   }

   private static java.lang.invoke.MethodType recordHashCodeType() {
      final var parameters = new Class<?>[1];
      parameters[0] = FrameRegion.class;
      return java.lang.invoke.MethodType.methodType(int.class, parameters);
   }

   private static boolean recordEquals(final FrameRegion value, final Object other) {
      var linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(recordHandle(), MethodHandles.lookup(), "equals", recordEqualsType(), FrameRegion.class, "offset;size;name;typeSpelling;declaration;scope"),
                  null);
         } catch (final LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }
      try {
         return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value, other);
      } catch (final Throwable t) {
         throw Linkage.pass(t);
      }
   }

   private static java.lang.invoke.MethodType recordEqualsType() {
      final var parameters = new Class<?>[2];
      parameters[0] = FrameRegion.class;
      parameters[1] = Object.class;
      return java.lang.invoke.MethodType.methodType(boolean.class, parameters);
   }

   /** Lazily linked call sites and handles, each cell holding either the linked value or the linkage error it failed with. */
   private static final class Linkage {
      static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(6);

      final Object value;

      final LinkageError error;

      Linkage(final Object value, final LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(final int index, final Object value, final LinkageError error) {
         cells.compareAndSet(index, null, new Linkage(value, error));
         return cells.get(index);
      }

      Object get() {
         if (error != null) throw error;
         return value;
      }

      static Object site(final MethodHandle bootstrap, final Object... values) {
         try {
            final var made = bootstrap.invokeWithArguments(values);
            if (!(made instanceof final CallSite call)) throw new ClassCastException();
            if (!call.getTarget().type().equals(values[2])) throw new WrongMethodTypeException();
            return made;
         } catch (final Error error) {
            throw error;
         } catch (final Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(final MethodHandle bootstrap, final Object... values) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
            final var result = bootstrap.invokeWithArguments(values);
            return MethodHandles.identity((Class<?>) values[2]).invoke(result);
         } catch (final Error error) {
            throw error;
         } catch (final Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(final ReflectiveOperationException cause) {
         if (cause.getCause() instanceof final LinkageError linkage) return linkage;
         LinkageError target = new IncompatibleClassChangeError(cause.getMessage());
         if (cause instanceof IllegalAccessException) target = new IllegalAccessError(cause.getMessage());
         if (cause instanceof NoSuchMethodException) target = new NoSuchMethodError(cause.getMessage());
         if (cause instanceof NoSuchFieldException) target = new NoSuchFieldError(cause.getMessage());
         target.initCause(cause.getCause() == null ? cause : cause.getCause());
         return target;
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(final Throwable value) throws T {
         throw (T) value;
      }
   }
}
