/*
 * Models one attribute as a node with a span, an optional prefix identifier, a name and an
 * optional argument clause. Its children come from Children.of over prefix, name and arguments, in
 * that order. toString, hashCode and equals each forward to a call site that is linked lazily
 * through the RuntimeCompat.recordBootstrap handle, using the four field names
 * "span;prefix;name;arguments". The nested Linkage class stores that handle and the three sites in
 * an array of four cells shared by all instances. The first stored result, or the first failure,
 * is what every later call uses.
 */
package telretra.lang.ast;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.source.Span;

/// A single attribute with an optional prefix and an optional argument clause.
@RecordInfo({"span", "prefix", "name", "arguments"})
public final class Attribute implements AstNode {
	private final Span span;
	private final @Nullable Identifier prefix;
	private final Identifier name;
	private final @Nullable AttributeArgumentClause arguments;

	public Attribute(Span span, @Nullable Identifier prefix, Identifier name, @Nullable AttributeArgumentClause arguments) {
		this.span = span;
		this.prefix = prefix;
		this.name = name;
		this.arguments = arguments;
	}

	@Override
	public Span span() {
		return span;
	}
	
	public @Nullable Identifier prefix() {
		return prefix;
	}

	public Identifier name() {
		return name;
	}

	public @Nullable AttributeArgumentClause arguments() {
		return arguments;
	}

	@Override
	public List<? extends AstNode> children() {
		// The nullable prefix and arguments are passed straight to Children.of, and no filtering
		// happens in this class.
		return Children.of(prefix, name, arguments);
	}

	@Override
	public final String toString() {
		return toStringSite(this);
	}

	private static String toStringSite(Attribute target) {
		// This reads cell 0, the shared toString site. Every Attribute instance uses the same
		// linked site.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				// The field-name string matches the @RecordInfo order. Adding a field means
				// updating the annotation and all three of these strings together.
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "toString", toStringType(),
						Attribute.class, "span;prefix;name;arguments"), null);
			} catch (LinkageError error) {
				// The failure is cached, so linking is attempted once and not again on each call.
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// The exact call succeeds only because the (String) cast and the Attribute argument
			// match toStringType. invokeExact does not adapt types.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				// The lookup is by name and by the exact bootstrapType signature. A missing or
				// differently typed recordBootstrap ends in the catches below.
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				// ReflectiveOperationException is checked, so it is turned into a LinkageError,
				// which lets get() throw it later without a declaration.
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
		Class<?>[] parameters = {Attribute.class};
		return MethodType.methodType(String.class, parameters);
	}

	@Override
	public final int hashCode() {
		return hashCodeSite(this);
	}

	private static int hashCodeSite(Attribute target) {
		// Cell 2 holds the hashCode site. It is linked on first use, like the other two sites.
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "hashCode", hashCodeType(),
						Attribute.class, "span;prefix;name;arguments"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			// The (int) cast is part of the exact type: hashCodeType is (Attribute)int, and boxing
			// here would not match it.
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType hashCodeType() {
		Class<?>[] parameters = {Attribute.class};
		return MethodType.methodType(int.class, parameters);
	}

	@Override
	public final boolean equals(Object o) {
		return equalsSite(this, o);
	}

	private static boolean equalsSite(Attribute target, Object other) {
		// Cell 3 holds the equals site, the only one of the three that takes two arguments.
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "equals", equalsType(),
						Attribute.class, "span;prefix;name;arguments"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			// The other object is passed as Object, matching equalsType (Attribute,
			// Object)boolean. A null or a different class still reaches the linked target.
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(target, other);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType equalsType() {
		Class<?>[] parameters = {Attribute.class, Object.class};
		return MethodType.methodType(boolean.class, parameters);
	}

	/// Lazily linked call sites and handles, kept once per cell together with any linkage failure.
	private static final class Linkage {
		/**
		 * The four cells are the toString site, the bootstrap handle, the hashCode site and the
		 * equals site. They are static, so linking is shared across all instances.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(4);
		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet from null keeps only the first value. The get that follows returns
			// that winner, even when this thread's value lost.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}
		Object get() {
			// A stored failure is thrown again on each access, and the value is ignored.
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
				// The site is accepted only if its target type equals the requested MethodType,
				// arguments[2]. For example, a site typed (Attribute)Object for toString would be
				// rejected.
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				// Errors pass through unchanged, while other throwables, including the two checks
				// above, are wrapped in BootstrapMethodError.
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
			// This unwraps a LinkageError that the reflective exception carries as its cause.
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
			// The cause is set to the exception's own cause when there is one, and otherwise to
			// the exception itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// The generic cast is unchecked at run time, so the throwable is thrown as it is.
			throw (T) thrown;
		}
	}
}
