package telretra.lang.vm;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;

public final class VmSnapshot {
	public static final int SCHEMA_VERSION = 2;

	private final byte[] bytes;

	public VmSnapshot(byte[] bytes) {
		this.bytes = bytes.clone();
	}

	public byte[] bytes() {
		return bytes.clone();
	}

	public int size() {
		return bytes.length;
	}

	byte[] sharedBytes() {
		return bytes;
	}

	@Override public boolean equals(@Nullable Object other) {
		return other instanceof VmSnapshot snapshot && Arrays.equals(bytes, snapshot.bytes);
	}

	@Override public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override public String toString() {
		return lengthText(bytes.length);
	}

	private static String lengthText(int length) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(concatBootstrap(), MethodHandles.lookup(),
						"makeConcatWithConstants", lengthTextType(), "VmSnapshot[\u0001 bytes]"), null);
			}
			catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(length);
		}
		catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle concatBootstrap() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class,
						"makeConcatWithConstants", concatBootstrapType()), null);
			}
			catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			}
			catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType concatBootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class,
				String.class, MethodType.class, String.class, Object[].class});
	}

	private static MethodType lengthTextType() {
		return MethodType.methodType(String.class, new Class<?>[] {int.class});
	}

	/** Caches each lazily linked call site or handle, or its linkage failure, in a fixed cell. */
	private static final class Linkage {
		private static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
				new java.util.concurrent.atomic.AtomicReferenceArray<>(2);

		private final Object value;
		private final LinkageError error;

		private Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		private static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		private Object get() {
			if (error != null)
				throw error;
			return value;
		}

		private static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object site = bootstrap.invokeWithArguments(arguments);
				if (!(site instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) site).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return site;
			}
			catch (Error error) {
				throw error;
			}
			catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		private static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			}
			catch (Error error) {
				throw error;
			}
			catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		private static LinkageError failure(ReflectiveOperationException error) {
			if (error.getCause() instanceof LinkageError linkage)
				return linkage;
			LinkageError converted = new IncompatibleClassChangeError(error.getMessage());
			if (error instanceof IllegalAccessException)
				converted = new IllegalAccessError(error.getMessage());
			if (error instanceof NoSuchMethodException)
				converted = new NoSuchMethodError(error.getMessage());
			if (error instanceof NoSuchFieldException)
				converted = new NoSuchFieldError(error.getMessage());
			converted.initCause(error.getCause() == null ? error : error.getCause());
			return converted;
		}

		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
}
