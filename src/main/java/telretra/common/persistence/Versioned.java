package telretra.common.persistence;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import telretra.compat.RuntimeCompat;
import telretra.compat.codec.Codecs;

public final class Versioned<T> extends MapCodec<T> {
	public static final String KEY = "schema_version";

	private final String key;
	private final int current;
	private final List<UnaryOperator<Dynamic<?>>> steps;
	private final MapCodec<T> body;

	private Versioned(final String key, final int current, final List<UnaryOperator<Dynamic<?>>> steps, final MapCodec<T> body) {
		if (current < 1 || steps.size() != current - 1) {
			throw new IllegalArgumentException(constructorText(current, current - 1, steps.size()));
		}
		this.key = key;
		this.current = current;
		this.steps = RuntimeCompat.listCopyOf(steps);
		this.body = body;
	}

	public static <T> MapCodec<T> of(final int current, final List<UnaryOperator<Dynamic<?>>> steps, final MapCodec<T> body) {
		return new Versioned<>(KEY, current, steps, body);
	}

	public static <T> MapCodec<T> of(final String key, final int current, final List<UnaryOperator<Dynamic<?>>> steps, final MapCodec<T> body) {
		return new Versioned<>(key, current, steps, body);
	}

	@Override
	public <I> Stream<I> keys(final DynamicOps<I> ops) {
		return Stream.concat(Stream.of(ops.createString(this.key)), this.body.keys(ops));
	}

	@Override
	public <I> DataResult<T> decode(final DynamicOps<I> ops, final MapLike<I> input) {
		final I version = input.get(this.key);
		return version == null ? Codecs.fail(keyText(this.key))
				: ops.getNumberValue(version).map(Number::intValue).flatMap(v -> this.decode(ops, input, v));
	}

	private <I> DataResult<T> decode(final DynamicOps<I> ops, final MapLike<I> input, final int version) {
		if (version < 1 || version > this.current) {
			return Codecs.fail(versionText(this.key, version, this.current));
		}
		if (version == this.current) {
			return this.body.decode(ops, input);
		}
		Dynamic<?> current = new Dynamic<>(ops, ops.createMap(input.entries()));
		for (final var step : this.steps.subList(version - 1, this.current - 1)) {
			current = step.apply(current);
		}
		return ops.getMap(current.convert(ops).getValue()).flatMap(converted -> this.body.decode(ops, converted));
	}

	@Override
	public <I> RecordBuilder<I> encode(final T value, final DynamicOps<I> ops, final RecordBuilder<I> prefix) {
		return this.body.encode(value, ops, prefix.add(this.key, ops.createInt(this.current)));
	}

	@Override
	public String toString() {
		return describeText(this.key, this.current, String.valueOf(this.body));
	}

	private static String constructorText(final int p0, final int p1, final int p2) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0,
						Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", constructorTextType(),
						"Version \u0001 needs \u0001 upgrade steps, got \u0001"), null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2);
		} catch (final Throwable thrown) {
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
			} catch (final ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (final LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType concatBootstrapType() {
		final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class,
				Object[].class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType constructorTextType() {
		final Class<?>[] parameters = {int.class, int.class, int.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static String keyText(final String p0) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,
						Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", keyTextType(),
						"Missing \u0001"), null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (final Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType keyTextType() {
		final Class<?>[] parameters = {String.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static String versionText(final String p0, final int p1, final int p2) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3,
						Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", versionTextType(),
						"Unsupported \u0001 \u0001, this build reads up to \u0001"), null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2);
		} catch (final Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType versionTextType() {
		final Class<?>[] parameters = {String.class, int.class, int.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static String describeText(final String p0, final int p1, final String p2) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4,
						Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", describeTextType(),
						"Versioned[\u0001=\u0001, \u0001]"), null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2);
		} catch (final Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType describeTextType() {
		final Class<?>[] parameters = {String.class, int.class, String.class};
		return MethodType.methodType(String.class, parameters);
	}

	// Lazily links bootstrap call sites once and caches the result or the linkage failure per cell.
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
		final Object value;
		final LinkageError error;

		Linkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(final int cell, final Object value, final LinkageError error) {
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
		static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
