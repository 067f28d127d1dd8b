package telretra.compat.canvas;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The bridge between LWJGL-2 key codes and GLFW key codes, and the record of
 * what each key prints on the running keyboard layout.
 */
final class Keys {
	/**
	 * Indexed by LWJGL-2 code, so map needs codes below 256; 0 marks a code with no GLFW partner.
	 */
	private static final int[] TO_GLFW = new int[256];
	private static final Map<Integer, Integer> FROM_GLFW = new HashMap<>();
	private static final Map<Integer, String> LAYOUT = new HashMap<>();// LWJGL-2 code → the layout's printed character, written by {@link #learn}
	
	private static void map(int lwjgl, int glfw) {
		TO_GLFW[lwjgl] = glfw;
		// A repeated GLFW code would overwrite its earlier reverse entry; every code in the table
		// below is distinct.
		FROM_GLFW.put(glfw, lwjgl);
	}
	
	/** The GLFW code for an LWJGL-2 code, or {@code -1} when there is none. */
	static int glfw(int lwjgl) {
		// Code 0, negatives and codes past the table all answer -1.
		if (lwjgl <= 0 || lwjgl >= TO_GLFW.length) return -1;
		int glfw = TO_GLFW[lwjgl];
		return glfw == 0 ? -1 : glfw;
	}
	
	/** The LWJGL-2 code for a GLFW code, or {@code 0} when there is none. */
	static int lwjgl(int glfw) {
		Integer code = FROM_GLFW.get(glfw);
		// Unknown GLFW codes answer 0 here, where glfw answers -1.
		return code == null ? 0 : code.intValue();
	}
	
	/** Records what a key prints on this layout, from the {@code char} it produced on its press — the table {@link #layoutName} reads back. */
	static void learn(int lwjgl, char typed) {
		// Space, DEL and control characters are skipped, so only printing characters are learnt.
		if (typed <= 32 || typed == 127 || Character.isISOControl(typed)) return;// what carries no character names no key
		// Stored lowercase; a later press of the same key overwrites the earlier entry.
		LAYOUT.put(lwjgl, String.valueOf(Character.toLowerCase(typed)));
	}
	
	/** The lowercase character {@code lwjgl} prints on the running layout, or null when that is not known. */
	static @Nullable String layoutName(int lwjgl) {
		String learnt = LAYOUT.get(lwjgl);
		if (learnt != null) return learnt;
		int glfw = glfw(lwjgl);
		// Until a press teaches the layout, letters and digits answer by their GLFW code.
		boolean printable = glfw >= 65 && glfw <= 90 || glfw >= 48 && glfw <= 57;
		return printable ? String.valueOf(Character.toLowerCase((char)glfw)) : null;
	}
	
	static {
		// The LWJGL-2 code → GLFW table. Layout-dependent keys are at their US positions.
		int[] letters = {
			30, 48, 46, 32, 18, 33, 34, 35, 23, 36, 37, 38, 50,
			49, 24, 25, 16, 19, 31, 20, 22, 47, 17, 45, 21, 44
		};// A B C D E F G H I J K L M · N O P Q R S T U V W X Y Z
		// GLFW letter codes run consecutively from 65, so letters[i] is the LWJGL-2 code of the
		// i-th letter.
		for (int i = 0; i < 26; i++) map(letters[i], 65 + i);
		int[] digits = {11, 2, 3, 4, 5, 6, 7, 8, 9, 10};// 0–9
		for (int i = 0; i < 10; i++) map(digits[i], 48 + i);
		int[] keypad = {82, 79, 80, 81, 75, 76, 77, 71, 72, 73};// 0–9
		for (int i = 0; i < 10; i++) map(keypad[i], 320 + i);
		int[] functions = {59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 87, 88, 100, 101, 102};// F1–F15
		// F1 is GLFW 290, so F15 ends at 304.
		for (int i = 0; i < functions.length; i++) map(functions[i], 290 + i);
		map(57, 32);   // space
		map(40, 39);   // '
		map(51, 44);   // ,
		map(12, 45);   // -
		map(52, 46);   // .
		map(53, 47);   // /
		map(39, 59);   // ;
		map(13, 61);   // =
		map(26, 91);   // [
		map(43, 92);   // \
		map(27, 93);   // ]
		map(41, 96);   // `
		map(1, 256);//     ESCAPE
		map(28, 257);//    RETURN
		map(15, 258);//    TAB
		map(14, 259);//    BACK
		map(210, 260);//  INSERT
		map(211, 261);//  DELETE
		map(205, 262);//  RIGHT
		map(203, 263);//  LEFT
		map(208, 264);//  DOWN
		map(200, 265);//  UP
		map(201, 266);//  PRIOR
		map(209, 267);//  NEXT
		map(199, 268);//  HOME
		map(207, 269);//  END
		map(58, 280);//   CAPS_LOCK
		map(70, 281);//   SCROLL_LOCK
		map(69, 282);//   NUM_LOCK
		map(183, 283);// PRINT_SCREEN
		map(197, 284);// PAUSE
		map(83, 330);//   NUMPAD_DECIMAL
		map(181, 331);// NUMPAD_DIVIDE
		map(55, 332);//   NUMPAD_MULTIPLY
		map(74, 333);//   NUMPAD_SUBTRACT
		map(78, 334);//   NUMPAD_ADD
		map(156, 335);//  NUMPAD_ENTER
		map(141, 336);//  NUMPAD_EQUAL
		map(42, 340);//   LEFT_SHIFT
		map(29, 341);//   LEFT_CONTROL
		map(56, 342);//   LEFT_ALT
		map(219, 343);//  LEFT_SUPER
		map(54, 344);//   RIGHT_SHIFT
		map(157, 345);//  RIGHT_CONTROL
		map(184, 346);//  RIGHT_ALT
		map(220, 347);//  RIGHT_SUPER
		map(221, 348);//  MENU
	}
	
	private Keys() {}
}
