package telretra.compat.canvas;

/**
 * Keyboard constants: a key code and the key that names no key.
 */
public final class InputConstants {
	/** The code of the K key. */
	public static final int KEY_K = 75;
	
	/** {@code InputConstants.UNKNOWN} — the key that names no key. */
	public static final Key UNKNOWN = new Key(-1);
	
	/**
	 * Constants only; never instantiated.
	 */
	private InputConstants() {}
	
	/**
	 * A key, narrowed to its code.
	 */
	public static final class Key {
		private final int value;
		
		/**
		 * The code is stored as given, without a check; UNKNOWN passes -1.
		 */
		Key(int code) {
			this.value = code;
		}
		
		/** {@code Key::getValue}: the key's code. */
		public int getValue() {
			return value;
		}
	}
}
