/*
 * Gives lite content a block view, a per-actor placement lookup and a bot event listener that
 * defaults to doing nothing. Placement is a value class whose toString, hashCode and equals are
 * each linked on first use by invoking RuntimeCompat.recordBootstrap through a method handle.
 * CallAnchor caches each linked site, or the LinkageError raised while linking it, in one of four
 * cells: 0 toString, 1 the shared bootstrap handle, 2 hashCode and 3 equals. A cached failure is
 * rethrown on every later call instead of linking again.
 */
package telretra.content.lite;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.world.BlockPos;
import telretra.content.world.Direction;
import telretra.content.world.EntityState;
import telretra.content.world.WorldAccess;

public interface LiteWorld {

	WorldAccess blocks();

	Optional<Placement> placement(String actor);

	/**
	 * Implementations that do not override this get NONE, whose callbacks all do nothing.
	 */
	default BotListener listener() {
		return BotListener.NONE;
	}

	/**
	 * The actor name is ignored: every actor gets the same Optional, built once here.
	 */
	static LiteWorld fixed(WorldAccess blocks, BlockPos actorPos, Direction actorFacing) {
		var placement = Optional.of(new Placement(actorPos, actorFacing));
		return new LiteWorld() {
			@Override
			public WorldAccess blocks() {
				return blocks;
			}

			@Override
			public Optional<Placement> placement(String actor) {
				return placement;
			}
		};
	}

	@RecordInfo({"position", "facing"})
	final class Placement {
		private final BlockPos position;
		private final Direction facing;

		public Placement(BlockPos position, Direction facing) {
			this.position = position;
			this.facing = facing;
		}

		// toString, hashCode and equals are linked lazily through RuntimeCompat.recordBootstrap.
		@Override
		public final String toString() {
			return toStringSite(this);
		}

		@Override
		public final int hashCode() {
			return hashCodeSite(this);
		}

		@Override
		public final boolean equals(Object other) {
			return equalsSite(this, other);
		}

		public BlockPos position() {
			return position;
		}

		public Direction facing() {
			return facing;
		}

		private static String toStringSite(Placement placement) {
			// Two threads may both find the cell empty and link at once; keep stores only the
			// first anchor and hands that one back to both.
			CallAnchor linked = CallAnchor.cells.get(0);
			if (linked == null) {
				try {
					linked = CallAnchor.keep(0,
							CallAnchor.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(),
									Placement.class, "position;facing"), null);
				} catch (LinkageError error) {
					// Caching the error makes each later toString rethrow it instead of retrying
					// the bootstrap.
					linked = CallAnchor.keep(0, null, error);
				}
			}
			try {
				// invokeExact needs the call's static type to be exactly (Placement)String, which
				// the String cast and the Placement argument provide; site has already checked
				// that the target has that type.
				return (String) ((CallSite) linked.get()).getTarget().invokeExact(placement);
			} catch (Throwable thrown) {
				// pass rethrows the throwable unchanged, checked or not; the throw keyword is
				// there only so the compiler sees the method end.
				throw CallAnchor.pass(thrown);
			}
		}

		private static MethodHandle bootstrapHandle() {
			// Cell 1 holds the bootstrap handle shared by all three sites, so the lookup runs once
			// however many sites link.
			CallAnchor linked = CallAnchor.cells.get(1);
			if (linked == null) {
				try {
					linked = CallAnchor.keep(1,
							MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null);
				} catch (ReflectiveOperationException error) {
					// ReflectiveOperationException is turned into a LinkageError so it can be
					// cached and rethrown like any other link failure.
					linked = CallAnchor.keep(1, null, CallAnchor.failure(error));
				} catch (LinkageError error) {
					linked = CallAnchor.keep(1, null, error);
				}
			}
			return (MethodHandle) linked.get();
		}

		private static MethodType bootstrapType() {
			// The type must match recordBootstrap's declared signature or findStatic fails with
			// NoSuchMethodException.
			Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
			return MethodType.methodType(CallSite.class, parameters);
		}

		private static MethodType toStringType() {
			Class<?>[] parameters = {Placement.class};
			return MethodType.methodType(String.class, parameters);
		}

		private static int hashCodeSite(Placement placement) {
			CallAnchor linked = CallAnchor.cells.get(2);
			if (linked == null) {
				try {
					linked = CallAnchor.keep(2,
							CallAnchor.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(),
									Placement.class, "position;facing"), null);
				} catch (LinkageError error) {
					linked = CallAnchor.keep(2, null, error);
				}
			}
			try {
				return (int) ((CallSite) linked.get()).getTarget().invokeExact(placement);
			} catch (Throwable thrown) {
				throw CallAnchor.pass(thrown);
			}
		}

		private static MethodType hashCodeType() {
			Class<?>[] parameters = {Placement.class};
			return MethodType.methodType(int.class, parameters);
		}

		private static boolean equalsSite(Placement placement, Object other) {
			CallAnchor linked = CallAnchor.cells.get(3);
			if (linked == null) {
				try {
					linked = CallAnchor.keep(3,
							CallAnchor.site(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(),
									Placement.class, "position;facing"), null);
				} catch (LinkageError error) {
					linked = CallAnchor.keep(3, null, error);
				}
			}
			try {
				// Here the exact type is (Placement, Object)boolean, matching equalsType.
				return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(placement, other);
			} catch (Throwable thrown) {
				throw CallAnchor.pass(thrown);
			}
		}

		private static MethodType equalsType() {
			Class<?>[] parameters = {Placement.class, Object.class};
			return MethodType.methodType(boolean.class, parameters);
		}
	}

	interface BotListener {
		BotListener NONE = new BotListener() {
		};

		default void spawned(EntityState state) {
		}

		default void changed(EntityState state) {
		}

		default void removed(long id) {
		}
	}

	// Holds a lazily linked value per cell, or the error raised while linking it.
	final class CallAnchor {
		/**
		 * Cells start null; a cell that is set is never replaced.
		 */
		static final AtomicReferenceArray<CallAnchor> cells = new AtomicReferenceArray<>(4);

		final Object value;
		final LinkageError error;

		CallAnchor(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallAnchor keep(int cell, Object value, LinkageError error) {
			// compareAndSet writes only into an empty cell, so the returned anchor may be one
			// stored by another thread.
			cells.compareAndSet(cell, null, new CallAnchor(value, error));
			return cells.get(cell);
		}

		Object get() {
			// A failed anchor throws the same error object on each call.
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
			try {
				var result = bootstrap.invokeWithArguments(args);
				// The bootstrap result must be a CallSite whose target type equals the requested
				// type in args[2], for example (Placement)int for hashCode; otherwise linking
				// fails.
				if (!(result instanceof java.lang.invoke.CallSite site)) {
					throw new ClassCastException();
				}
				if (!site.getTarget().type().equals(args[2])) {
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				return site;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new java.lang.BootstrapMethodError(thrown);
			}
		}

		static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
			try {
				// The bootstrap must take a Lookup first and at least two parameters in all.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				// The identity handle of the class in args[2] casts the bootstrap result to that
				// class, throwing ClassCastException if it does not fit.
				return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new java.lang.BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError already in the cause is returned as is.
			if (thrown.getCause() instanceof LinkageError error) {
				return error;
			}
			// Other exceptions are mapped by kind, for example NoSuchMethodException becomes
			// NoSuchMethodError, and any kind not listed becomes IncompatibleClassChangeError.
			LinkageError converted = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				converted = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				converted = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				converted = new NoSuchFieldError(thrown.getMessage());
			}
			// The new error's cause is the original cause when there is one, otherwise the
			// exception itself.
			converted.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return converted;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
