package telretra.editor.hub;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.compat.canvas.KeyInput;

/**
 * The shared shell around the top-level editor screens: the tabs they have in common and the keys
 * that move between them.
 *
 * <p>A screen names one of these instead of owning the tab set, and the tab bar forwards every tab
 * choice back through this hub's handler. The tab list is copied on construction.
 *
 * @param tabs the tabs, in order
 * @param open opens the chosen tab in place of the current screen
 * @param openKey whether a key closes the current screen
 * @param tabKey the tab jumped to directly by a key, or empty
 */
@RecordInfo({"tabs", "open", "openKey", "tabKey"})
public record Hub(
        List<HubTab> tabs,
        Consumer<HubTab> open,
        Predicate<KeyInput> openKey,
        Function<KeyInput, Optional<HubTab>> tabKey) {

    public Hub {
        // The tabs are copied so the caller changing its list later cannot shift the order that
        // HubScreen's tab bar indices depend on.
        tabs = RuntimeCompat.listCopyOf(tabs);
    }
}
