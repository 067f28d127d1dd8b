/*
 * An empty value type with one shared instance, EMPTY, stored through a Versioned map codec at
 * schema version 1 with no upgrade steps. Its toString, hashCode and equals each link a call site
 * on first use through the bootstrap handle RuntimeCompat.recordBootstrap, and cache it in a
 * Linkage cell. Cell 1 holds that bootstrap handle and is shared by all three. A failure to link
 * is cached as well and thrown again on every later call.
 */
package telretra.common.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

@RecordInfo({})
public final class VfsData {
	// Versioned requires exactly current - 1 upgrade steps, so version 1 pairs with the empty step
	// list below; each version added needs one more step.
	public static final int SCHEMA_VERSION = 1;
	public static final VfsData EMPTY = new VfsData();

	// Encoding writes only the schema_version key set to 1; decoding fails if the key is missing
	// or outside 1..1, otherwise the unit codec yields EMPTY.
	public static final MapCodec<VfsData> MAP_CODEC = Versioned.of(SCHEMA_VERSION, RuntimeCompat.listOf(), MapCodec.unit(EMPTY));
	public static final Codec<VfsData> CODEC = MAP_CODEC.codec();

	@Override
	public final String toString() {
		return describe(this);
	}

	@Override
	public final int hashCode() {
		return hash(this);
	}

	@Override
	public final boolean equals(final Object o) {
		return same(this, o);
	}

	private static String describe(final VfsData p0) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				// If two threads link at once, keep stores only the first result and both go on
				// with that stored one.
				linked = Linkage.keep(0,
						Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", describeType(), VfsData.class, ""),
						null);
			} catch (final LinkageError error) {
				// Caching the error means later calls rethrow it rather than retrying the link.
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs exactly (VfsData)String, which site has already checked against
			// describeType.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (final Throwable thrown) {
			// pass rethrows any Throwable as is, checked ones included, without wrapping.
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle recordBootstrap() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", recordBootstrapType()), null);
			} catch (final ReflectiveOperationException error) {
				// failure turns, for example, a NoSuchMethodException into a NoSuchMethodError, so
				// the cell only ever holds a LinkageError.
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (final LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType recordBootstrapType() {
		final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType describeType() {
		final Class<?>[] parameters = {VfsData.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static int hash(final VfsData p0) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,
						Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashType(), VfsData.class, ""),
						null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (final Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType hashType() {
		final Class<?>[] parameters = {VfsData.class};
		return MethodType.methodType(int.class, parameters);
	}

	private static boolean same(final VfsData p0, final Object p1) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3,
						Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", sameType(), VfsData.class, ""), null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			// p1 may be any Object, null included; the bootstrap-made target decides the result.
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (final Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType sameType() {
		final Class<?>[] parameters = {VfsData.class, Object.class};
		return MethodType.methodType(boolean.class, parameters);
	}

	// Lazily links bootstrap call sites once and caches the result or the linkage failure per cell.
	private static final class Linkage {
		/**
		 * Cell 0 is toString, 1 the bootstrap handle, 2 hashCode, 3 equals.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;

		Linkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(final int cell, final Object value, final LinkageError error) {
			// The swap succeeds only on an empty cell, so the first stored Linkage wins and is
			// returned to every caller.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		static Object site(final MethodHandle bootstrap, final Object... arguments) {
			try {
				final Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				// The arguments are lookup, name, type and extras, so index 2 is the expected
				// MethodType.
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (final Error error) {
				throw error;
			} catch (final Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(final MethodHandle bootstrap, final Object... arguments) {
			try {
				// The bootstrap must take a Lookup first and at least two parameters; its result
				// is passed through identity on the class at arguments[2], which checks its type.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (final Error error) {
				throw error;
			} catch (final Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(final ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			// The default is IncompatibleClassChangeError; the checks below replace it for the
			// matching reflective subtypes.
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
			// The cause is the underlying cause if present, otherwise the reflective exception
			// itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
			// The cast is unchecked at run time, so a checked Throwable leaves without being
			// declared.
			throw (T) thrown;
		}
	}
}
