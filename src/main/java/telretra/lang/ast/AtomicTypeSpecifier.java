/*
 * Models an _Atomic type specifier as a node holding its source span and one type name, which is
 * also its only child. Its toString, hashCode and equals have no written bodies: each one calls a
 * call site that the RuntimeCompat.recordBootstrap handle builds on first use, from the method
 * name, its exact type, this class and the field names. Linkage keeps the bootstrap handle and the
 * three call sites in four shared cells. A result is stored once per cell, and a linkage failure
 * is stored too and thrown again on every later call.
 */
package telretra.lang.ast;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.source.Span;

/// An `_Atomic ( type-name )` type specifier.
@RecordInfo({"span", "typeName"})
public final class AtomicTypeSpecifier implements TypeSpecifier {
	private final Span span;
	private final TypeName typeName;

	public AtomicTypeSpecifier(Span span, TypeName typeName) {
		this.span = span;
		this.typeName = typeName;
	}

	@Override
	public Span span() {
		return span;
	}
	
	public TypeName typeName() {
		return typeName;
	}
	
	@Override
	public List<? extends AstNode> children() {
		return RuntimeCompat.listOf(typeName);
	}

	@Override
	public final String toString() {
		return toStringSite(this);
	}

	private static String toStringSite(AtomicTypeSpecifier target) {
		// Cell 0 holds the toString call site, and null means it is not linked yet. Racing threads
		// may both link, but keep returns the one entry that is stored.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				// The bootstrap gets this class's lookup, the name toString, the type
				// (AtomicTypeSpecifier)String, the class and the names "span;typeName". These are
				// the same names, in the same order, as in @RecordInfo, so keep them in step.
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "toString", toStringType(),
						AtomicTypeSpecifier.class, "span;typeName"), null);
			} catch (LinkageError error) {
				// A failed link is stored as well, so each later toString call throws the same
				// error and does not try to link again.
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the String cast and the AtomicTypeSpecifier argument to match
			// toStringType exactly. Changing either one gives a WrongMethodTypeException at run
			// time.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			// pass throws the original throwable again without wrapping it. It is declared to
			// return only so that this line compiles as a throw.
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				// Cell 1 holds the bootstrap handle that all three sites share. Its type, from
				// bootstrapType, is (Lookup, String, MethodType, Object[])CallSite.
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				// A failed reflective lookup is turned into the matching LinkageError before it is
				// stored.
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
		Class<?>[] parameters = {AtomicTypeSpecifier.class};
		return MethodType.methodType(String.class, parameters);
	}

	@Override
	public final int hashCode() {
		return hashCodeSite(this);
	}

	private static int hashCodeSite(AtomicTypeSpecifier target) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "hashCode", hashCodeType(),
						AtomicTypeSpecifier.class, "span;typeName"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType hashCodeType() {
		Class<?>[] parameters = {AtomicTypeSpecifier.class};
		return MethodType.methodType(int.class, parameters);
	}

	@Override
	public final boolean equals(Object o) {
		return equalsSite(this, o);
	}

	private static boolean equalsSite(AtomicTypeSpecifier target, Object other) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "equals", equalsType(),
						AtomicTypeSpecifier.class, "span;typeName"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(target, other);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType equalsType() {
		Class<?>[] parameters = {AtomicTypeSpecifier.class, Object.class};
		return MethodType.methodType(boolean.class, parameters);
	}

	/// Lazily linked call sites and handles, kept once per cell together with any linkage failure.
	private static final class Linkage {
		/**
		 * The cells are 0 for the toString site, 1 for the bootstrap handle, 2 for the hashCode
		 * site and 3 for the equals site. The length 4 must grow if a cell is added.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(4);
		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static Linkage keep(int cell, Object value, LinkageError error) {
			// Only the first entry for a cell is kept. A later keep leaves it in place and returns
			// it, so every caller sees one outcome.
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
				// The arguments are lookup, name, type, class and field names, so arguments[2] is
				// the expected MethodType that is checked below.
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
				// ClassCastException and WrongMethodTypeException are not Errors, so the two
				// checks above also reach callers wrapped in BootstrapMethodError. That is a
				// LinkageError, so the caller's catch stores it.
				throw new BootstrapMethodError(thrown);
			}
		}
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
			// A LinkageError that is already carried as the cause is returned unchanged.
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			// The default is IncompatibleClassChangeError, replaced by a more specific error when
			// the type matches. For example, a NoSuchMethodException from a missing
			// recordBootstrap becomes a NoSuchMethodError.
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
			// The new error's cause is the exception's own cause if it has one, and otherwise the
			// exception itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// The cast to T is erased, so any throwable, checked or not, leaves here unchanged
			// without being declared.
			throw (T) thrown;
		}
	}
}
