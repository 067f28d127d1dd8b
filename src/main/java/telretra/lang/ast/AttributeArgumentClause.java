/*
 * Models an attribute's argument clause as a leaf node that holds a span and a list of tokens
 * rather than parsed subnodes. toString, hashCode and equals are each backed by a call site built
 * on first call through the RuntimeCompat.recordBootstrap handle, with the field names
 * "span;tokens". The private Linkage class caches that handle and the three sites in four static
 * cells, keeping only the first result or failure in each. A failure to link one method is stored
 * and thrown again on each later call of that method.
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
import telretra.lang.lex.Token;
import telretra.lang.source.Span;

/// An attribute argument clause, kept as its raw tokens.
@RecordInfo({"span", "tokens"})
public final class AttributeArgumentClause implements AstNode {
	private final Span span;
	private final List<Token> tokens;

	public AttributeArgumentClause(Span span, List<Token> tokens) {
		this.span = span;
		this.tokens = RuntimeCompat.listCopyOf(tokens);
	}

	@Override
	public Span span() {
		return span;
	}
	
	public List<Token> tokens() {
		return tokens;
	}
	
	@Override
	public List<? extends AstNode> children() {
		// An empty list is returned even when tokens exist, because the tokens are held as data
		// and not as child nodes, so tree walks stop here.
		return RuntimeCompat.listOf();
	}

	@Override
	public final String toString() {
		return toStringSite(this);
	}

	private static String toStringSite(AttributeArgumentClause target) {
		// Cell 0 is the toString site. Later calls skip linking once it holds an entry.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				// The arguments are this class's lookup, the method name,
				// (AttributeArgumentClause)String, the class and "span;tokens", which must stay in
				// step with @RecordInfo.
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "toString", toStringType(),
						AttributeArgumentClause.class, "span;tokens"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// The String cast and the AttributeArgumentClause argument give the exact type that
			// invokeExact requires.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			// Any throwable from the target or from get() is thrown again unchanged.
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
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
		Class<?>[] parameters = {AttributeArgumentClause.class};
		return MethodType.methodType(String.class, parameters);
	}

	@Override
	public final int hashCode() {
		return hashCodeSite(this);
	}

	private static int hashCodeSite(AttributeArgumentClause target) {
		// Cell 2 caches the hashCode site. It uses the same bootstrap handle from cell 1.
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "hashCode", hashCodeType(),
						AttributeArgumentClause.class, "span;tokens"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			// The target must have type (AttributeArgumentClause)int, which Linkage.site checked
			// when it linked the site.
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType hashCodeType() {
		Class<?>[] parameters = {AttributeArgumentClause.class};
		return MethodType.methodType(int.class, parameters);
	}

	@Override
	public final boolean equals(Object o) {
		return equalsSite(this, o);
	}

	private static boolean equalsSite(AttributeArgumentClause target, Object other) {
		// Cell 3 caches the equals site.
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "equals", equalsType(),
						AttributeArgumentClause.class, "span;tokens"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			// Two arguments are passed, the receiver and the other object, as equalsType requires.
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(target, other);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType equalsType() {
		Class<?>[] parameters = {AttributeArgumentClause.class, Object.class};
		return MethodType.methodType(boolean.class, parameters);
	}

	/// Lazily linked call sites and handles, kept once per cell together with any linkage failure.
	private static final class Linkage {
		/**
		 * The indices are fixed: 0 toString, 1 bootstrap handle, 2 hashCode, 3 equals. The array
		 * is shared by all instances.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(4);
		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static Linkage keep(int cell, Object value, LinkageError error) {
			// Racing threads may each build an entry, but only the first one is stored, and every
			// thread returns the stored one.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}
		Object get() {
			// Returning a stored error here makes every call after a failed link fail the same
			// way.
			if (error != null) {
				throw error;
			}
			return value;
		}
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				// The arguments are lookup, name, type, class and names, so arguments[2] is the
				// requested MethodType.
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				// This rejects a site whose target type differs from the requested one, so
				// invokeExact in the callers cannot fail on type.
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				// Non-Error throwables, including the checks above, become BootstrapMethodError,
				// which callers catch as a LinkageError and store.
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
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			// This starts from IncompatibleClassChangeError and swaps in IllegalAccessError,
			// NoSuchMethodError or NoSuchFieldError when the exception type matches.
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
			// The error's cause is set to the wrapped cause if present, and otherwise to the
			// reflective exception itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// The erased cast lets a checked throwable escape without being declared.
			throw (T) thrown;
		}
	}
}
