/*
 * Holds one key event's GLFW key code, scancode, modifier bits and a shortcut mask, and answers
 * questions about them: key predicates compare `key` with GLFW key constants, and modifier
 * predicates test bits of `modifiers`. `equals`, `hashCode` and `toString` are built by
 * `RuntimeCompat.recordBootstrap` from the class and the semicolon-joined component names, not
 * written by hand. Each of the three call sites, and the bootstrap handle they share, is linked on
 * first use and cached in the nested `Linkage` cells. A linking failure is cached as well, so
 * every later call rethrows the same error instead of trying to link again.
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

/** One key press with its GLFW key and modifier codes. */
@RecordInfo({ "key", "scancode", "modifiers", "shortcutMask" })
public final class KeyInput {
	public static final int ENTER = GLFW.GLFW_KEY_ENTER;

	public static final int KEYPAD_ENTER = GLFW.GLFW_KEY_KP_ENTER;

	public static final int SPACE = GLFW.GLFW_KEY_SPACE;

	public static final int TAB = GLFW.GLFW_KEY_TAB;

	public static final int LEFT = GLFW.GLFW_KEY_LEFT;

	public static final int RIGHT = GLFW.GLFW_KEY_RIGHT;

	public static final int UP = GLFW.GLFW_KEY_UP;

	public static final int DOWN = GLFW.GLFW_KEY_DOWN;

	// `SHIFT`, `CONTROL` and `ALT` are modifier bit flags to test against `modifiers()`, not key
	// codes to compare with `key()`.
	public static final int SHIFT = GLFW.GLFW_MOD_SHIFT;

	public static final int CONTROL = GLFW.GLFW_MOD_CONTROL;

	public static final int ALT = GLFW.GLFW_MOD_ALT;

	private final int key;
	private final int scancode;
	private final int modifiers;
	// Modifier bits that count as the shortcut; `hasShortcutDown` is true if any one of them is
	// set in `modifiers`.
	private final int shortcutMask;

	public KeyInput(int key, int scancode, int modifiers, int shortcutMask) {
		this.key = key;
		this.scancode = scancode;
		this.modifiers = modifiers;
		this.shortcutMask = shortcutMask;
	}

	/// ── Named key recognisers ───────────────────────────────────────────────

	/** The confirm keys: Enter, keypad Enter, Space. */
	public boolean isSelection() {
		// Keypad Enter has its own GLFW key code, separate from Enter, so both are tested.
		return key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE
				|| key == GLFW.GLFW_KEY_KP_ENTER;
	}

	public boolean isCycleFocus() {
		return key == GLFW.GLFW_KEY_TAB;
	}

	public boolean isLeft() {
		return key == GLFW.GLFW_KEY_LEFT;
	}

	public boolean isRight() {
		return key == GLFW.GLFW_KEY_RIGHT;
	}

	public boolean isUp() {
		return key == GLFW.GLFW_KEY_UP;
	}

	public boolean isDown() {
		return key == GLFW.GLFW_KEY_DOWN;
	}

	/** The digit (0–9) the key names, or `-1`. */
	public int digit() {
		// GLFW's top-row digit codes run in order from `GLFW_KEY_0`, so the offset is the digit:
		// `GLFW_KEY_0 + 7` gives 7. Space (32) gives 32 - 48 = -16, and keypad 0 (320) gives 272;
		// both fall outside 0–9 and return -1.
		int d = key - GLFW.GLFW_KEY_0;
		return d >= 0 && d <= 9 ? d : -1;
	}

	/// ── Modifier-state queries ──────────────────────────────────────────────

	public boolean hasShiftDown() {
		return (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
	}

	public boolean hasControlDown() {
		return (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
	}

	public boolean hasAltDown() {
		return (modifiers & GLFW.GLFW_MOD_ALT) != 0;
	}

	/** Whether any modifier in the shortcut mask is held. */
	public boolean hasShortcutDown() {
		// For example, with Shift held and a mask of `CONTROL`, the AND is 0 and the result is
		// false. A mask of 0 makes this false whatever is held.
		return (modifiers & shortcutMask) != 0;
	}

	// All three overrides are final and go through the linked call sites, so they compare, hash
	// and print by the four components named in the bootstrap string.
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

	public int key() {
		return key;
	}

	public int scancode() {
		return scancode;
	}

	public int modifiers() {
		return modifiers;
	}

	public int shortcutMask() {
		return shortcutMask;
	}

	/// ── Record-style members linked through RuntimeCompat ────────────────────

	private static String linkToString(KeyInput self) {
		// Cell 0 holds the `toString` site. Two threads may both find it empty and both link it;
		// `keep` stores only the first result, and both threads then use that stored one.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				// The bootstrap receives the lookup, member name, exact method type, class and
				// component names, in that order. The names follow the constructor and
				// `@RecordInfo` order.
				linked = Linkage.keep(0,
						Linkage.site(recordHandle(), MethodHandles.lookup(), "toString", toStringType(),
								KeyInput.class, "key;scancode;modifiers;shortcutMask"),
						null);
			} catch (LinkageError error) {
				// The error becomes the cell's stored value, so `get()` rethrows it on this call
				// and on every later one.
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// `invokeExact` needs the call's static type, `(KeyInput)String`, to equal the
			// target's type. `site()` has already checked that the target has `toStringType()`, so
			// this cast and the argument type must match it.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (Throwable thrown) {
			// `pass` never returns. It rethrows the target's throwable unwrapped, checked or not,
			// and the `throw` keyword here only satisfies the compiler.
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle recordHandle() {
		// Cell 1 caches the bootstrap handle used by all three sites. If its lookup fails, any
		// site that has not yet been linked fails with this cached error.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()),
						null);
			} catch (ReflectiveOperationException error) {
				// A reflective exception is turned into the matching `LinkageError` so that it
				// fits the cell's error field.
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		// The bootstrap signature is `(Lookup, String, MethodType, Object[])CallSite`. The
		// trailing array carries the class and the names string.
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType toStringType() {
		Class<?>[] parameters = { KeyInput.class };
		return MethodType.methodType(String.class, parameters);
	}

	private static int linkHashCode(KeyInput self) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,
						Linkage.site(recordHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(),
								KeyInput.class, "key;scancode;modifiers;shortcutMask"),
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
		Class<?>[] parameters = { KeyInput.class };
		return MethodType.methodType(int.class, parameters);
	}

	private static boolean linkEquals(KeyInput self, Object other) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3,
						Linkage.site(recordHandle(), MethodHandles.lookup(), "equals", equalsType(),
								KeyInput.class, "key;scancode;modifiers;shortcutMask"),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			// `other` may be null or of any type; the bootstrap-built target decides the result
			// for those cases.
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType equalsType() {
		Class<?>[] parameters = { KeyInput.class, Object.class };
		return MethodType.methodType(boolean.class, parameters);
	}

	/** Lazily linked call sites and handles, or the error linking them raised. */
	private static final class Linkage {
		/**
		 * The cells are 0 `toString` site, 1 bootstrap handle, 2 `hashCode` site and 3 `equals`
		 * site. Each stays null until it is first linked.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// The compare-and-set only fills an empty cell, so the value read back may be another
			// thread's `Linkage`, not the one just built.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			// If the stored error is set, it is rethrown instead of returning a value.
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				// The result must be a `CallSite` whose target type equals `arguments[2]`, the
				// requested `MethodType`. `Error`s pass through unchanged, and any other throwable
				// is wrapped in `BootstrapMethodError`.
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
				// The bootstrap must take at least two parameters, the first a `Lookup`. Its
				// result is passed through an identity handle of the class in `arguments[2]`,
				// which converts it to that type; a mismatch raises an exception that is wrapped
				// in `BootstrapMethodError`.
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

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A cause that is already a `LinkageError` is returned as it is. Otherwise the
			// exception type picks the error: for example, `NoSuchMethodException` becomes
			// `NoSuchMethodError` with the same message, and `IncompatibleClassChangeError` covers
			// the rest.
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
			// The exception's own cause becomes the error's cause, or the exception itself when it
			// has none.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// The unchecked cast is never checked at run time, so the original throwable
			// propagates with its own type.
			throw (T) thrown;
		}
	}
}
