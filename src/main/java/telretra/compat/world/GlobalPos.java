/*
 * GlobalPos pairs a dimension id with a block position, and its toString, hashCode and equals each
 * run through a call site built on first use by calling RuntimeCompat.recordBootstrap through a
 * method handle. The bootstrap receives a lookup, the method name, the exact method type, this
 * class and the component string "dimension;pos". Each linked site, the shared bootstrap handle,
 * or the LinkageError from linking them is kept in one of four cells of Linkage.cells. Once a cell
 * is set, every later call reuses it, so a failed link is rethrown each time rather than retried.
 */
package telretra.compat.world;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.util.math.BlockPos;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/**
 * A dimension id and a block position, in record form. {@code toString}, {@code hashCode} and
 * {@code equals} are linked lazily through {@code RuntimeCompat.recordBootstrap} over the
 * components {@code dimension;pos}.
 */
@RecordInfo({"dimension", "pos"})
public final class GlobalPos {

   private final Integer dimension;

   private final BlockPos pos;

   public GlobalPos(Integer dimension, BlockPos pos) {
      this.dimension = dimension;
      this.pos = pos;
   }

   public static GlobalPos of(Integer dimension, BlockPos pos) {
      return new GlobalPos(dimension, pos);
   }

   public Integer dimension() {
      return this.dimension;
   }

   public BlockPos pos() {
      return this.pos;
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

   private static String toStringSite(GlobalPos record) {
      // Cell 0 holds the toString site; null means nothing is linked yet, and two threads racing
      // here may both bootstrap, but keep hands both the same stored result.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // Linkage.site checks that the site's target type equals toStringType(), so the
            // invokeExact below cannot fail on a signature mismatch.
            linked = Linkage.keep(0, Linkage.site(bootstrap(), MethodHandles.lookup(), "toString", toStringType(), GlobalPos.class, "dimension;pos"), null);
         } catch (LinkageError error) {
            // Storing the error, including a BootstrapMethodError from site, makes later calls
            // rethrow it instead of bootstrapping again.
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // linked.get() throws any stored error first; invokeExact needs the exact
         // (GlobalPos)String shape, which the cast and the argument type supply.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(record);
      } catch (Throwable thrown) {
         // Exceptions from the target, checked or not, propagate unchanged rather than wrapped.
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrap() {
      // Cell 1 caches the bootstrap handle that all three sites share.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflection failures become LinkageError subtypes so every cell stores the same kind
            // of error.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType toStringType() {
      Class<?>[] parameters = {GlobalPos.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static int hashCodeSite(GlobalPos record) {
      // Cell 2 holds the hashCode site, linked and cached the same way as toString.
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), GlobalPos.class, "dimension;pos"), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      try {
         return (int) ((CallSite) linked.get()).getTarget().invokeExact(record);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType hashCodeType() {
      Class<?>[] parameters = {GlobalPos.class};
      return MethodType.methodType(int.class, parameters);
   }

   private static boolean equalsSite(GlobalPos record, Object other) {
      // Cell 3 holds the equals site; its type takes the record and an Object.
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrap(), MethodHandles.lookup(), "equals", equalsType(), GlobalPos.class, "dimension;pos"), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      try {
         return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(record, other);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType equalsType() {
      Class<?>[] parameters = {GlobalPos.class, Object.class};
      return MethodType.methodType(boolean.class, parameters);
   }

   /** One linked value or linkage failure per cell, published once. */
   private static final class Linkage {

      /**
       * Indices: 0 toString site, 1 bootstrap handle, 2 hashCode site, 3 equals site.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

      final Object value;

      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {   // the first published result wins
         // compareAndSet only writes an empty cell, so a losing thread discards its own result and
         // returns the winner's.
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
            // arguments[2] is the requested MethodType; a site whose target type differs is
            // rejected here.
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
            // The bootstrap must take at least two parameters with a Lookup first; otherwise
            // linking fails at once.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // arguments[2] is used as the expected Class, and the identity handle converts the
            // bootstrap result to it.
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is; otherwise the error defaults to
         // IncompatibleClassChangeError and is narrowed, e.g. NoSuchMethodException becomes
         // NoSuchMethodError.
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
         // The cause is the reflection exception's own cause when it has one, else the exception
         // itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /** Rethrows {@code thrown} unchecked; the return type only lets callers write {@code throw}. */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // The cast to T is erased, so the original throwable is thrown unchanged without
         // checked-exception declarations.
         throw (T) thrown;
      }
   }
}
