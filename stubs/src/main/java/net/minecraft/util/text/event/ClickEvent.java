// Stand-in for the Minecraft host (1.16.5): what clicking a piece of chat does.
package net.minecraft.util.text.event;

/** A click action and its value (a command, a URL, ...). */
public class ClickEvent {
    /** The click actions. */
    public enum Action {
        OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD
    }

    /**
     * Unlike the game's ClickEvent, equals and hashCode are not overridden.
     */
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "ClickEvent{" + action + ", " + value + "}";
    }
}
