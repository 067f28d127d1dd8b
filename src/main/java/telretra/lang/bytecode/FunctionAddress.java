package telretra.lang.bytecode;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RuntimeCompat;

public final class FunctionAddress {
   public static final long CODE_BASE = 0x7f00_0000L;

   public static final int STRIDE = Long.BYTES * 2;

   private FunctionAddress() {
   }

   /** The address of the bytecode function {@code index}. */
   public static long of(final int index) {
      if (index < 0 || index > 0xffff) throw new IllegalArgumentException(describeIndex(index));
      return CODE_BASE + (long) STRIDE * index;
   }

   /**
    * The function index an {@code address} names, for a layout of {@code functionCount} bytecode functions — {@code -1} for any address
    * that is not one of the strided bases.
    */
   public static int indexOf(final long address, final int functionCount) {
      final var offset = address - CODE_BASE;
      if (offset < 0 || offset % STRIDE != 0) return -1;
      final var index = offset / STRIDE;
      return index < functionCount ? (int) index : -1;
   }

   private static String describeIndex(final int index) {
      var linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(concatHandle(), MethodHandles.lookup(), "makeConcatWithConstants", describeType(), "Function index \u0001 is outside 0..65535"), null);
         } catch (final LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index);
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

   private static MethodType concatLookupType() {
      final var parameters = new Class<?>[5];
      parameters[0] = MethodHandles.Lookup.class;
      parameters[1] = String.class;
      parameters[2] = MethodType.class;
      parameters[3] = String.class;
      parameters[4] = Object[].class;
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType describeType() {
      final var parameters = new Class<?>[1];
      parameters[0] = int.class;
      return MethodType.methodType(String.class, parameters);
   }

   /** Lazily linked call sites and handles, each cell holding either the linked value or the linkage error it failed with. */
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);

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
