// Stand-in for the game's client (Minecraft 1.16.5): the narrator; with no speech here, it keeps what
// it was asked to say.
package net.minecraft.client.gui.chat;

import java.util.ArrayList;
import java.util.List;

/** Speaks text aloud. */
public class NarratorChatListener {
    /** The narrator. */
    public static final NarratorChatListener field_193643_a = new NarratorChatListener();

    private final List<String> said = new ArrayList<>();

    /** Says {@code text}. */
    public void func_216864_a(String text) {
        // Recorded whatever the narrator option says, while the game speaks only when narration is
        // on.
        said.add(text);
    }

    /** What was said so far, oldest first; the caller may clear the list. */
    public List<String> said() {
        return said;
    }
}
