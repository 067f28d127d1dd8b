package telretra.editor.codex;

import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

import org.jspecify.annotations.Nullable;

import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.FocusMove;
import telretra.compat.recipe.ClientRecipes;
import telretra.compat.recipe.RecipeView;
import telretra.compat.text.Texts;
import telretra.editor.gui.PushButton;
import telretra.editor.gui.WrappedText;
import telretra.editor.hub.Hub;
import telretra.editor.hub.HubScreen;
import telretra.editor.hub.HubTab;

/**
 * The codex's recipe browser: a row of result icons and, for the selected one, its crafting
 * grid, its result beside it and the materials it needs.
 */
public final class RecipesScreen extends HubScreen {
    public static final String TITLE_KEY = "ui.telretra.codex.recipes";
    public static final String HINT_KEY = "ui.telretra.codex.recipes.hint";

    static final int MARGIN = 8;
    static final int BUTTON_WIDTH = 90;
    static final int BUTTON_HEIGHT = 20;
    static final int HINT_Y = 28;
    static final int HINT_ROWS = 3;
    static final int GAP = 4;
    /** One result button's edge. */
    private static final int ICON = 22;
    /** The gap between result buttons. */
    private static final int ICON_GAP = 2;
    /** The panel's inner margin. */
    private static final int PAD = 7;
    /** The result's title, above the grid. */
    private static final int TITLE_ROW = 12;
    /** One need row's height: the icon and then its name. */
    private static final int NEED_ROW = 18;
    /** The air between the crafting grid and its needs. */
    private static final int NEED_GAP = 10;
    /** Ticks each shown variant of a needed stack lasts. */
    private static final int CYCLE_TICKS = 30;
    /** The engine's workbench face; 256px atlas, the grid proper spanning v = 16..70. */
    private static final ResourceLocation CRAFTING_TABLE =
            new ResourceLocation("textures/gui/container/crafting_table.png");
    private static final int TEXTURE = 256;
    private static final int CRAFT_U = 29;
    private static final int CRAFT_V = 16;
    private static final int CRAFT_SPAN_X = 116;
    private static final int CRAFT_SPAN_Y = 54;
    /** The result slot's offset within the face, measured from the grid's origin. */
    private static final int RESULT_X = 95;
    private static final int RESULT_Y = 19;
    private static final int SLOT = 18;
    /** Opaque white text. */
    private static final int INK = 0xFFFFFFFF;

    private final RecipeView view = new ClientRecipes();
    private final Runnable back;

    List<RecipeView.Recipe> recipes = List.of();
    int selected;
    private int ticks;

    /** The panel's origin, banked by layout for the render pass. */
    private int panelX;
    private int panelY;

    public RecipesScreen(Hub hub, Runnable back) {
        super(Texts.translatable(TITLE_KEY), HubTab.CODEX, hub);
        this.back = back;
    }

    @Override
    protected void func_231160_c_() {
        addTabBar();
        recipes = view.recipes(field_230706_i_);
        // Keeps a stale index from reaching past a shorter list.
        selected = Math.min(selected, Math.max(0, recipes.size() - 1));

        // Centred on screen once its wrapped width is known.
        WrappedText hint = add(new WrappedText(MARGIN, HINT_Y,
                Texts.translatable(HINT_KEY, field_230706_i_.field_71474_y.field_151445_Q.func_238171_j_()),
                field_230712_o_)
                .setMaxWidth(field_230708_k_ - 2 * MARGIN)
                .setMaxRows(HINT_ROWS)
                .setCentered(true));
        // Repositioned after wrapping, since the centred x depends on the wrapped width.
        hint.setPosition((field_230708_k_ - hint.width()) / 2, hint.y());
        PushButton backButton = add(PushButton.builder(Texts.translatable("ui.telretra.codex.back"), () -> closeScreen())
                .bounds(MARGIN, field_230709_l_ - MARGIN - BUTTON_HEIGHT, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build());

        int top = hint.y() + hint.height() + GAP;
        if (recipes.isEmpty()) {
            // Not focusable: there is nothing to press.
            WrappedText empty = new WrappedText(0, 0, Texts.translatable("ui.telretra.codex.empty"), field_230712_o_)
                    .setMaxWidth(field_230708_k_ - 2 * MARGIN);
            empty.setPosition((field_230708_k_ - empty.width()) / 2, top + GAP);
            add(empty);
            setInitialFocus(backButton);
            return;
        }

        // Adding one ICON_GAP offsets the missing gap after the last icon; at width 320 this fits
        // (320 - 16 + 2) / 24 = 12 icons. Never below 1, so a narrow screen still divides safely.
        int perRow = Math.max(1, (field_230708_k_ - 2 * MARGIN + ICON_GAP) / (ICON + ICON_GAP));
        Icon focus = null;
        for (int i = 0; i < recipes.size(); i++) {
            int row = i / perRow;
            int column = i % perRow;
            // The last row may hold fewer icons, and each row is centred on its own count, its
            // width being inRow * 24 - 2.
            int inRow = Math.min(perRow, recipes.size() - row * perRow);
            int x = (field_230708_k_ - (inRow * (ICON + ICON_GAP) - ICON_GAP)) / 2;
            Icon icon = add(new Icon(x + column * (ICON + ICON_GAP), top + row * (ICON + ICON_GAP), i));
            if (i == selected) {
                focus = icon;
            }
        }
        // Ceiling division: 13 recipes at 12 per row take 2 rows.
        int rows = (recipes.size() + perRow - 1) / perRow;

        layOutPanel(top + rows * (ICON + ICON_GAP) + GAP);
        // Focus goes to the selected recipe's icon, or to the back button.
        setInitialFocus(focus == null ? backButton : focus);
    }

    /** Sizes the panel to the widest recipe so the box does not jump as the selection moves. */
    private void layOutPanel(int top) {
        int widest = 0;
        int mostNeeds = 0;
        for (RecipeView.Recipe recipe : recipes) {
            widest = Math.max(widest, field_230712_o_.func_238414_a_(recipe.result().func_200301_q()));
            List<RecipeView.Need> needs = recipe.needs();
            mostNeeds = Math.max(mostNeeds, needs.size());
            for (RecipeView.Need need : needs) {
                for (ItemStack choice : need.choices()) {
                    // Every choice is measured, not just the first, because the shown variant
                    // cycles and any of them may be the widest.
                    widest = Math.max(widest,
                            CRAFT_SPAN_X + NEED_GAP + SLOT + field_230712_o_.func_238414_a_(choice.func_200301_q()));
                }
            }
        }
        int panelWidth = PAD + widest + PAD;
        // The body is as tall as the grid or the needs column, whichever is taller; four needs
        // take 72 px against the grid's 54.
        int panelHeight = PAD + TITLE_ROW + Math.max(CRAFT_SPAN_Y, mostNeeds * NEED_ROW) + PAD;
        // Clamped to the margin when the panel is wider than the screen.
        panelX = Math.max(MARGIN, (field_230708_k_ - panelWidth) / 2);
        panelY = top;
        bodyPanel(panelX, panelY, panelWidth, panelHeight);
    }

    @Override
    public void func_231023_e_() {
        ++ticks;
    }

    @Override
    public void func_231175_as__() {
        back.run();
    }

    @Override
    protected void draw(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        super.draw(canvas, mouseX, mouseY, partialTick);
        if (recipes.isEmpty()) {
            return;
        }
        // Safe to index because layout clamps selected and only layout replaces recipes.
        RecipeView.Recipe recipe = recipes.get(selected);

        int textY = panelY + PAD;
        canvas.text(field_230712_o_, recipe.result().func_200301_q().func_241878_f(), panelX + PAD, textY, INK, false);

        int gridX = panelX + PAD;
        int gridY = textY + TITLE_ROW;
        canvas.texture(CRAFTING_TABLE, gridX, gridY, CRAFT_U, CRAFT_V, CRAFT_SPAN_X, CRAFT_SPAN_Y, TEXTURE, TEXTURE);
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 3; ++column) {
                // The cells are read row-major, so every recipe must supply nine of them.
                item(canvas, shown(recipe.cells().get(row * 3 + column)),
                        gridX + SLOT * column + 1, gridY + SLOT * row + 1, mouseX, mouseY, null);
            }
        }
        // The result sits at the face's own result slot.
        item(canvas, recipe.result(), gridX + RESULT_X, gridY + RESULT_Y, mouseX, mouseY, null);

        int needX = gridX + CRAFT_SPAN_X + NEED_GAP;
        int needY = gridY;
        for (RecipeView.Need need : recipe.needs()) {
            ItemStack shown = shown(need.choices());
            item(canvas, shown, needX, needY + 1, mouseX, mouseY,
                    need.count() > 1 ? String.valueOf(need.count()) : null);
            canvas.text(field_230712_o_, shown.func_200301_q().func_241878_f(),
                    needX + SLOT + 2, needY + 5, INK, false);
            needY += NEED_ROW;
        }
    }

    /** Draws one stack, its given count label if any and, under the mouse, its tooltip. */
    private void item(Canvas canvas, ItemStack stack, int x, int y, int mouseX, int mouseY, @Nullable String count) {
        if (stack.func_190926_b()) {
            return;
        }
        canvas.item(stack, x, y);
        if (count != null) {
            canvas.itemDecorations(field_230712_o_, stack, x, y, count);
        }
        // The hit box is the 16 px item square, not the whole slot.
        if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) {
            canvas.itemTooltip(field_230712_o_, stack, mouseX, mouseY);
        }
    }

    /** Which variant of a need is on screen right now, cycling every {@link #CYCLE_TICKS} ticks. */
    private ItemStack shown(List<ItemStack> choices) {
        // With ticks at 95 and three choices, 95 / 30 = 3 and 3 % 3 = 0 shows the first. An empty
        // need yields the empty stack, which item skips.
        return choices.isEmpty() ? ItemStack.field_190927_a : choices.get((ticks / CYCLE_TICKS) % choices.size());
    }

    private final class Icon extends PushButton {
        private final int index;

        Icon(int x, int y, int index) {
            super(x, y, ICON, ICON, RecipesScreen.this.recipes.get(index).result().func_200301_q());
            this.index = index;
            // The icon shows no text, so its name goes in the tooltip.
            setTooltip(getMessage());
        }

        @Override
        protected void onPress(boolean reverse) {
            // Selection changes here and when focus arrives; the panel follows on the next draw.
            selected = index;
        }

        @Override
        public void setFocused(boolean focused, @Nullable FocusMove via) {
            // Focusing an icon selects its recipe.
            super.setFocused(focused, via);
            if (focused) {
                selected = index;
            }
        }

        @Override
        protected void renderContents(Canvas canvas) {
            renderSprite(canvas, selected == index);
            // An inset of 3 centres the 16 px item in the 22 px button.
            canvas.item(RecipesScreen.this.recipes.get(index).result(), x() + 3, y() + 3);
        }
    }
}
