/*
 * Holds a character's lines as message keys in an unmodifiable copied list, and maps each speaker
 * to and from its lower-case JSON name.
 */
package telretra.content.model;

import java.util.List;
import java.util.Locale;

import telretra.content.ContentId;
import telretra.i18n.MessageKey;

/**
 * Lines a character says, one message key each; a mission's intro is the dialogue named
 * {@link #introOf(ContentId) after it}.
 */
public record Dialogue(int schemaVersion, ContentId id, Speaker speaker, List<MessageKey> lines, boolean skippable) {

    public Dialogue {
        lines = List.copyOf(lines);
    }

    /** The id of a mission's intro dialogue: {@code <namespace>:<path>_intro}. */
    public static ContentId introOf(ContentId mission) {
        // The mission telretra:mine_1 gives telretra:mine_1_intro, in the same namespace.
        return new ContentId(mission.namespace(), mission.path() + "_intro");
    }

    /** Who speaks; the chat line is {@code dialogue.speaker.<json name>}. */
    public enum Speaker {
        GUIDE;

        public String jsonName() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Speaker fromJson(String name) {
            // Lookup upper-cases the name first, so guide and GUIDE both map to GUIDE; any other
            // name makes valueOf throw IllegalArgumentException.
            return Speaker.valueOf(name.toUpperCase(Locale.ROOT));
        }
    }
}
