/*
 * Gives a debugger pointer target five immutable fields (kind, name, function, index, offset) and
 * routes toString, hashCode and equals through call sites that are linked on first use. Each of
 * those three methods asks a bootstrap handle, found by name on RuntimeCompat, for a call site,
 * passing the method name, the exact site type, this class and the semicolon-joined component
 * names. The nested Linkage keeps the bootstrap handle in cell 1 and the three sites in cells 0, 2
 * and 3, so every later call reuses them.
 */
package telretra.lang.vm.debug;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

@RecordInfo({"kind", "name", "function", "index", "offset"}) public final class PointerTarget {
	public enum Kind {
		NONE,

		GLOBAL,

		LOCAL,

		HEAP,

		FREED,

		LIBRARY,

		LITERAL,

		FUNCTION,

		INVALID
	}

	private final Kind kind;

	private final String name;

	private final String function;

	private final int index;

	private final int offset;

	// Shared instance for the NONE kind, with empty strings and zero index and offset.
	public static final PointerTarget NONE = new PointerTarget(Kind.NONE, "", "", 0, 0);

	public PointerTarget(Kind kind, String name, String function, int index, int offset) {
		this.kind = kind;
		this.name = name;
		this.function = function;
		this.index = index;
		this.offset = offset;
	}

	@Override public final String toString() { return describe(this); }

	@Override public final int hashCode() { return hash(this); }

	@Override public final boolean equals(Object o) { return same(this, o); }

	public Kind kind() { return kind; }

	public String name() { return name; }

	public String function() { return function; }

	public int index() { return index; }

	public int offset() { return offset; }

	private static String describe(PointerTarget target) {
		// Cell 0 holds the toString site; a null cell means no thread has linked it yet.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString",
						describeType(), PointerTarget.class, "kind;name;function;index;offset"), null);
			}
			catch (LinkageError error) {
				// The error is cached, so each later call rethrows the same LinkageError from get
				// instead of trying to link again.
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the call shape to match describeType exactly: a PointerTarget
			// argument and a String result, hence the cast.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
		}
		catch (Throwable throwable) {
			// pass rethrows the throwable unchanged, even a checked one; its RuntimeException
			// return type only lets this line be written as a throw.
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle recordBootstrap() {
		// Cell 1 is shared by describe, hash and same, so the reflective lookup runs once for all
		// three.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap",
						recordBootstrapType()), null);
			}
			catch (ReflectiveOperationException error) {
				// A reflective failure is turned into a LinkageError so that it can be cached and
				// rethrown like any other link failure.
				linked = Linkage.keep(1, null, Linkage.failure(error));
			}
			catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType recordBootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class,
				String.class, MethodType.class, Object[].class});
	}

	private static MethodType describeType() {
		return MethodType.methodType(String.class, new Class<?>[] {PointerTarget.class});
	}

	private static int hash(PointerTarget target) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode",
						hashType(), PointerTarget.class, "kind;name;function;index;offset"), null);
			}
			catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			// The (int) cast keeps the call type equal to hashType, as invokeExact requires.
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(target);
		}
		catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodType hashType() {
		return MethodType.methodType(int.class, new Class<?>[] {PointerTarget.class});
	}

	private static boolean same(PointerTarget target, Object other) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals",
						sameType(), PointerTarget.class, "kind;name;function;index;offset"), null);
			}
			catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			// other is passed typed as Object to match the second parameter of sameType.
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(target, other);
		}
		catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodType sameType() {
		return MethodType.methodType(boolean.class, new Class<?>[] {PointerTarget.class, Object.class});
	}

	/** Caches each lazily linked call site or handle, or its linkage failure, in a fixed cell. */
	private static final class Linkage {
		private static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
				new java.util.concurrent.atomic.AtomicReferenceArray<>(4);

		private final Object value;
		private final LinkageError error;

		private Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet lets only the first stored Linkage win; a thread that loses the race gets
		 * the winner's value back and drops its own.
		 */
		private static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		private Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Checks that the bootstrap returned a CallSite whose target type equals arguments[2], the
		 * requested site type. Errors pass through unchanged, and any other throwable is wrapped
		 * in a BootstrapMethodError.
		 */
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

		/**
		 * Uses the cause directly if it is already a LinkageError. Otherwise it picks a matching
		 * error type, or IncompatibleClassChangeError for any other kind. For example, a
		 * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
		 * exception.
		 */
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
