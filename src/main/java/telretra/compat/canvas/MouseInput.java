/*
 * Holds one mouse click's position as doubles, its GLFW button code and its modifier bits, with
 * tests for the left button and for Control and Shift. `equals`, `hashCode` and `toString` are
 * built from the components `x;y;button;modifiers` through `RuntimeCompat.recordBootstrap`. They
 * are linked lazily into this class's own `Linkage` cells, which are separate from `KeyInput`'s,
 * so the two classes link and cache independently. As with keys, a linking failure is stored and
 * rethrown on every later call.
 */
package telretra.compat.canvas;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.glfw.GLFW;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/** One mouse click. */
@RecordInfo({ "x", "y", "button", "modifiers" })
public final class MouseInput {
	// This is a button code, compared with `button()`, not a key code.
	public static final int LEFT = GLFW.GLFW_MOUSE_BUTTON_LEFT;

	private final double x;
	private final double y;
	private final int button;
	private final int modifiers;

	public MouseInput(double x, double y, int button, int modifiers) {
		this.x = x;
		this.y = y;
		this.button = button;
		this.modifiers = modifiers;
	}

	/** Whether the click is the left button. */
	public boolean isLeft() {
		return button == GLFW.GLFW_MOUSE_BUTTON_LEFT;
	}

	/** Whether Control was held. */
	public boolean hasControlDown() {
		// `modifiers` is a GLFW bit set, so each test ANDs in one flag; Control plus Shift makes
		// both of these true.
		return (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
	}

	/** Whether Shift was held. */
	public boolean hasShiftDown() {
		return (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
	}

	@Override
	public final String toString() {
		return linkToString(this);
	}

	@Override
	public final int hashCode() {
		return linkHashCode(this);
	}

	@Override
	public final boolean equals(Object o) {
		return linkEquals(this, o);
	}

	public double x() {
		return x;
	}

	public double y() {
		return y;
	}

	public int button() {
		return button;
	}

	public int modifiers() {
		return modifiers;
	}

	/// ── Record-style members linked through RuntimeCompat ────────────────────

	private static String linkToString(MouseInput self) {
		// Cell 0 caches the `toString` site. `keep` lets the first stored result win when two
		// threads link at the same time.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0,
						Linkage.site(recordHandle(), MethodHandles.lookup(), "toString", toStringType(),
								MouseInput.class, "x;y;button;modifiers"),
						null);
			} catch (LinkageError error) {
				// Storing the error makes every later `toString` call rethrow it without linking
				// again.
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// The target's type is checked in `site()` to be `(MouseInput)String`, which is
			// exactly what `invokeExact` needs here.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (Throwable thrown) {
			// `pass` rethrows the throwable unwrapped and never returns.
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle recordHandle() {
		// The bootstrap handle is looked up once and shared by the three sites. A lookup failure
		// is cached in cell 1 as a `LinkageError`.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()),
						null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType toStringType() {
		Class<?>[] parameters = { MouseInput.class };
		return MethodType.methodType(String.class, parameters);
	}

	private static int linkHashCode(MouseInput self) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,
						Linkage.site(recordHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(),
								MouseInput.class, "x;y;button;modifiers"),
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
		Class<?>[] parameters = { MouseInput.class };
		return MethodType.methodType(int.class, parameters);
	}

	private static boolean linkEquals(MouseInput self, Object other) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3,
						Linkage.site(recordHandle(), MethodHandles.lookup(), "equals", equalsType(),
								MouseInput.class, "x;y;button;modifiers"),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			// `other` is passed as `Object`, matching `equalsType()`, so null and foreign types
			// reach the bootstrap-built target.
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType equalsType() {
		Class<?>[] parameters = { MouseInput.class, Object.class };
		return MethodType.methodType(boolean.class, parameters);
	}

	/** Lazily linked call sites and handles, or the error linking them raised. */
	private static final class Linkage {
		/**
		 * The cells are 0 `toString`, 1 bootstrap handle, 2 `hashCode` and 3 `equals`, each null
		 * until first linked.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// The caller must use the returned `Linkage`, since a concurrent caller's value may
			// have been stored first.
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
				// Anything other than a `CallSite` with the exact requested type is rejected, and
				// non-`Error` failures are wrapped in `BootstrapMethodError`.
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
				// The identity handle converts the bootstrap's result to the class in
				// `arguments[2]`.
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A cause that is already a `LinkageError` is returned unchanged. Otherwise the
			// exception type chooses the `LinkageError` subclass.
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
			// The cast is unchecked, so the throwable leaves with its original type.
			throw (T) thrown;
		}
	}
}
