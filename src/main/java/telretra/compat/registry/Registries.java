/*
 * Defines Key, a typed wrapper around a registry name, plus the ITEM key. Key's toString, hashCode
 * and equals each run through a call site linked on first use by invoking
 * RuntimeCompat.recordBootstrap with the method name, its exact type, Key.class and the field list
 * "name". Linkage caches each result in one of four shared atomic cells: 0 toString, 1 the
 * bootstrap handle, 2 hashCode and 3 equals. Each cell holds either the linked object or the
 * LinkageError that linking raised, so a failed link is rethrown on every later call.
 */
package telretra.compat.registry;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.item.Item;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/** Typed registry keys. */
public final class Registries {
	@RecordInfo("name")
	public static final class Key<T> {
		private final String name;
		
		public Key(String name) { this.name = name; }
		
		@Override
		public final String toString() { return toStringSite(this); }
		@Override
		public final int hashCode() { return hashCodeSite(this); }
		@Override
		public final boolean equals(Object o) { return equalsSite(this, o); }

		public String name() { return this.name; }

		/**
		 * Links cell 0 only while it is empty. When threads race, keep makes every caller use
		 * whichever cell was stored first. A LinkageError from linking is cached in place of the
		 * site, and linked.get() then rethrows it here and on each later call.
		 */
		private static String toStringSite(Key self) {
			Linkage linked = Linkage.cells.get(0);
			if (linked == null) {
				try {
					linked = Linkage.keep(0,
							Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(), Key.class, "name"),
							null);
				} catch (LinkageError error) {
					linked = Linkage.keep(0, null, error);
				}
			}
			try {
				// invokeExact needs the exact signature (Key)String. site() has already checked
				// the target against toStringType(), and the String cast with the Key-typed
				// argument reproduces that signature.
				return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
			} catch (Throwable thrown) {
				// pass rethrows the target's exception unwrapped, whether checked or not. The
				// throw is never reached, but it lets the method end without a return.
				throw Linkage.pass(thrown);
			}
		}

		/**
		 * Resolves recordBootstrap once into cell 1. A ReflectiveOperationException from the
		 * lookup is turned into the matching LinkageError by failure() and cached like any other
		 * link failure.
		 */
		private static MethodHandle bootstrapHandle() {
			Linkage linked = Linkage.cells.get(1);
			if (linked == null) {
				try {
					linked = Linkage.keep(1,
							MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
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
			Class<?>[] parameters = {Key.class};
			return MethodType.methodType(String.class, parameters);
		}

		private static int hashCodeSite(Key self) {
			Linkage linked = Linkage.cells.get(2);
			if (linked == null) {
				try {
					linked = Linkage.keep(2,
							Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(), Key.class, "name"),
							null);
				} catch (LinkageError error) {
					linked = Linkage.keep(2, null, error);
				}
			}
			try {
				return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
			} catch (Throwable thrown) {
				throw Linkage.pass(thrown);
			}
		}

		private static MethodType hashCodeType() {
			Class<?>[] parameters = {Key.class};
			return MethodType.methodType(int.class, parameters);
		}

		private static boolean equalsSite(Key self, Object other) {
			Linkage linked = Linkage.cells.get(3);
			if (linked == null) {
				try {
					linked = Linkage.keep(3,
							Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(), Key.class, "name"),
							null);
				} catch (LinkageError error) {
					linked = Linkage.keep(3, null, error);
				}
			}
			try {
				return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
			} catch (Throwable thrown) {
				throw Linkage.pass(thrown);
			}
		}

		private static MethodType equalsType() {
			Class<?>[] parameters = {Key.class, Object.class};
			return MethodType.methodType(boolean.class, parameters);
		}
	}

	public static final Key<Item> ITEM = new Key<>("item");

	private Registries() {}

	/** Lazily links call sites and caches them, or the error that linking raised, one cell each. */
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet stores only into a still-null slot, and the slot is then re-read. A thread
		 * that lost the race therefore returns the winner's value or error and drops its own.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Arguments are laid out as lookup, name, type, then constants, so arguments[2] is the
		 * expected MethodType. A result that is not a CallSite, or whose target has another type,
		 * is rejected. Errors pass through, and any other Throwable becomes a
		 * BootstrapMethodError, which callers can cache as a LinkageError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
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
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Converts a reflective lookup failure to the LinkageError of the same kind. A
		 * LinkageError cause is returned as is. Otherwise, a NoSuchMethodException with no cause,
		 * for example, becomes a NoSuchMethodError carrying its message with the exception itself
		 * as cause. Kinds not listed fall back to IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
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
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
