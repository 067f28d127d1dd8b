package telretra.editor.hub;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.util.text.ITextComponent;

import org.jspecify.annotations.Nullable;

import telretra.compat.canvas.Bounds;
import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.KeyInput;
import telretra.compat.canvas.TelretraScreen;
import telretra.compat.mc.Mc;
import telretra.compat.text.Texts;
import telretra.editor.gui.TabBar;
import telretra.editor.screen.TelretraStyle;

/**
 * A screen wrapped in the editor's shared {@linkplain Hub shell}: the tabs common to every
 * top-level screen, drawn above an optional body panel, with the shell moving between sibling
 * screens on request. The tab last shown is remembered in {@link #last()}.
 */
public abstract class HubScreen extends TelretraScreen {

    /**
     * The tab the player last had open. Static, so it survives the screen being rebuilt; cleared by
     * {@link #forget()}.
     */
    private static @Nullable HubTab last;

    private final HubTab tab;

    private final Hub hub;

    /** The shell's tab bar, once added. */
    private @Nullable TabBar bar;

    /** The body panel drawn behind the screen's content, or {@code null} for none. */
    private @Nullable Bounds body;

    protected HubScreen(ITextComponent title, HubTab tab, Hub hub) {
        super(title);
        this.tab = tab;
        this.hub = hub;
    }

    /**
     * Adds the shell's tab bar, selects this screen's own tab and remembers it as the last one
     * shown. Any body panel is cleared until the screen declares a new one.
     */
    protected final void addTabBar() {
        // Drop the previous body panel until the screen declares a new one.
        this.body = null;

        List<ITextComponent> tabs = new ArrayList<>();
        for (HubTab shown : this.hub.tabs()) {
            tabs.add(Texts.translatable(shown.titleKey()));
        }
        // Titles are added in hub order, so the bar's index i is the same tab as hub.tabs().get(i)
        // in onSelected.
        this.bar = add(new TabBar(tabs, this.field_230708_k_, this::onSelected));
        selectOwn(this.bar);
        // Arrange the bar now so its height is known to the screen laying itself out.
        this.bar.arrange(this.field_230708_k_);
        remember(this.tab);
    }

    /** The hub this screen lives in — its tabs, and where it opens them. */
    protected final Hub hub() {
        return this.hub;
    }

    /** Draws the screen's body panel over {@code (x, y, w, h)}. */
    protected final void bodyPanel(int x, int y, int w, int h) {
        this.body = new Bounds(x, y, w, h);
    }

    @Override
    protected void draw(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        Bounds panel = this.body;
        if (panel != null) {
            TelretraStyle.panel(canvas, panel.x(), panel.y(), panel.width(), panel.height());
        }
        super.draw(canvas, mouseX, mouseY, partialTick);
    }

    private static void remember(HubTab shown) {
        // The field is static, so every HubScreen shares one remembered tab.
        last = shown;
    }

    private void selectOwn(TabBar tabs) {
        // If this screen's tab is not among the hub's tabs, indexOf gives -1 and no tab is
        // selected.
        int own = this.hub.tabs().indexOf(this.tab);
        if (own >= 0) {
            tabs.select(own, false);
        }
    }

    private void onSelected(int selected) {
        TabBar tabs = this.bar;
        // Selections arriving before addTabBar has run are ignored.
        if (tabs == null) {
            return;
        }
        HubTab chosen = this.hub.tabs().get(selected);
        // Picking the tab already shown does nothing.
        if (chosen == this.tab) {
            return;
        }
        this.hub.open().accept(chosen);

        // If this screen is still the open one, the switch did not happen; put the selection back
        // on this screen's own tab.
        if (Objects.equals(Mc.screen(this.field_230706_i_), this)) {
            selectOwn(tabs);
        }
    }

    // Input --------------------------------------------------------------------------------------

    @Override
    protected boolean keyPressed(KeyInput input) {
        if (this.hub.openKey().test(input)) {
            // The open key closes this screen and consumes the key before any tab key or the bar
            // sees it.
            super.func_231175_as__();
            return true;
        }
        // A tab key naming a tab outside this hub is ignored, so the key falls through to the bar.
        Optional<HubTab> other = this.hub.tabKey().apply(input).filter(this.hub.tabs()::contains);
        if (other.isPresent()) {
            // The key for this screen's own tab is consumed without reopening the screen.
            if (other.get() != this.tab) {
                this.hub.open().accept(other.get());
            }
            return true;
        }
        TabBar tabs = this.bar;
        return tabs != null && tabs.keyPressed(input);
    }

    /**
     * The tab the player was last on, or {@code null} if none has been shown since the last
     * {@link #forget()}.
     */
    public static @Nullable HubTab last() {
        return last;
    }

    /** Forgets the last tab shown, and the quest view remembered by {@link QuestsScreen}. */
    public static void forget() {
        // Forgetting also clears the quest view, so both reset together.
        last = null;
        QuestsScreen.forgetView();
    }
}
