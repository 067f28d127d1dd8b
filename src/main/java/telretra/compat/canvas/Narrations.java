/*
 * Passes a text component's plain string to `NarratorChatListener.field_193643_a` through
 * `func_216864_a`; the `minecraft` argument is not read.
 */
package telretra.compat.canvas;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.chat.NarratorChatListener;
import net.minecraft.util.text.ITextComponent;

public final class Narrations {
	private Narrations() {
	}

	/** Speaks the text through the narrator. */
	public static void say(Minecraft minecraft, ITextComponent text) {
		NarratorChatListener.field_193643_a.func_216864_a(text.getString());
	}
}
