package telretra.editor.hub;

import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;

/** One tab of the hub, in display order; its key prefixes name its keybind and title. */
public enum HubTab {
    /**
     * Declaration order is the display order, because shown() keeps the order of values().
     * Reordering these constants reorders the tab bar.
     */
    STORY, SKILLS, CODEX, STATS, QUESTS;

    /** The key name of the keybind that opens the hub. */
    public static final String OPEN_KEY = "ui.telretra.hub.key.open";

    public static final String KEY_PREFIX = "ui.telretra.hub.key.";
    public static final String TAB_PREFIX = "ui.telretra.hub.tab.";

    /** This tab's direct-open keybind name. */
    public String keyName() {
        // For example, STORY gives "ui.telretra.hub.key.story". Renaming a constant changes its
        // keybind and title keys.
        return KEY_PREFIX + name().toLowerCase(Locale.ROOT);
    }

    /** This tab's title key. */
    public String titleKey() {
        return TAB_PREFIX + name().toLowerCase(Locale.ROOT);
    }

    /** The tabs the player sees, in the fixed order. Story is left out when story is disabled. */
    public static List<HubTab> shown(boolean storyEnabled) {
        return RuntimeCompat.streamToList(
            Stream.of(values()).filter(tab -> storyEnabled || tab != STORY));
    }

    /**
     * The opened tab: the one asked for, else the last one, else {@link #QUESTS} while the
     * tutorial runs, else story when shown, else codex.
     */
    public static HubTab pick(@Nullable HubTab requested, @Nullable HubTab last, List<HubTab> shown,
                              boolean tutorialDone) {
        // A requested tab that is not shown, such as STORY with story off, falls through to the
        // next choice.
        if (requested != null && shown.contains(requested)) return requested;
        if (last != null && shown.contains(last)) return last;
        if (!tutorialDone) return QUESTS;
        // CODEX is never filtered out, so this fallback is always a shown tab.
        return shown.contains(STORY) ? STORY : CODEX;
    }
}
