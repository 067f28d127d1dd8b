/*
 * Holds one verification finding (function index, pc, rule, message) as an immutable value. Its
 * toString is built by hand, while hashCode and equals call method-handle call sites made by
 * RuntimeCompat.recordBootstrap. The sites and the bootstrap handle are linked on first use and
 * cached in the Linkage cells for later calls. A linking failure is cached too and thrown again on
 * each later call.
 */
package telretra.lang.bytecode;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

@RecordInfo({"function", "pc", "rule", "message"})
public final class VerificationProblem {
	private final int function;
	private final int pc;
	private final VerificationRule rule;
	private final String message;

	public VerificationProblem(int function, int pc, VerificationRule rule, String message) {
		this.function = function;
		this.pc = pc;
		this.rule = rule;
		this.message = message;
	}

	@Override
	public String toString() {
		// A negative function or pc drops its clause: function 3 with pc -1 gives the rule name,
		// then " in function 3: ", then the message.
		StringBuilder text = new StringBuilder(rule.name());
		if (function >= 0) text.append(" in function ").append(function);
		if (pc >= 0) text.append(" at pc ").append(pc);
		return text.append(": ").append(message).toString();
	}

	@Override
	public final int hashCode() {
		return hashCodeSite(this);
	}

	@Override
	public final boolean equals(Object o) {
		return equalsSite(this, o);
	}

	public int function() {
		return function;
	}

	public int pc() {
		return pc;
	}

	public VerificationRule rule() {
		return rule;
	}

	public String message() {
		return message;
	}

	// Links the record hashCode call site once and caches it in cell 0.
	private static int hashCodeSite(VerificationProblem problem) {
		// A null cell means not linked yet. Racing threads may both link, but keep stores only the
		// first result and returns that one to every caller.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				// The bootstrap gets the lookup, the name, the expected type
				// (VerificationProblem)int, this class and the field names joined by semicolons.
				linked = Linkage.keep(0, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), VerificationProblem.class, "function;pc;rule;message"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// get throws the cached LinkageError if linking failed. The (int) cast makes
			// invokeExact match the site type exactly.
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(problem);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle recordBootstrap() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				// Reflective lookup failures become the matching LinkageError, so they are cached
				// and rethrown like other linking errors.
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, Object[].class});
	}

	private static MethodType hashCodeType() {
		return java.lang.invoke.MethodType.methodType(Integer.TYPE, new Class<?>[]{VerificationProblem.class});
	}

	// Links the record equals call site once and caches it in cell 2.
	private static boolean equalsSite(VerificationProblem problem, Object other) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(), VerificationProblem.class, "function;pc;rule;message"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			// Same pattern as hashCodeSite, using cell 2 and the type
			// (VerificationProblem,Object)boolean.
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(problem, other);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType equalsType() {
		return java.lang.invoke.MethodType.methodType(Boolean.TYPE, new Class<?>[]{VerificationProblem.class, Object.class});
	}

	private static final class Linkage {
		/**
		 * Cell 0 holds the hashCode site, cell 1 the bootstrap handle and cell 2 the equals site.
		 * Nothing here clears a cell.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet from null keeps the first Linkage stored. Reading the cell back
			// returns that winner even when this call's value lost.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) throw error;
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) throw new ClassCastException();
				// arguments[2] is the requested MethodType. A site whose target type differs is
				// rejected, so the invokeExact calls cannot fail on type.
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError cause is returned as is. Otherwise the exception kind picks the
			// error: NoSuchMethodException becomes NoSuchMethodError, and an unmatched kind
			// becomes IncompatibleClassChangeError.
			if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
