package telretra.editor.report;

import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;

import telretra.compat.canvas.TelretraScreen;
import telretra.compat.text.Texts;
import telretra.editor.gui.Label;
import telretra.editor.gui.PushButton;
import telretra.editor.gui.ScrollText;
import telretra.editor.model.Announcer;
import telretra.editor.screen.TelretraStyle;

/**
 * The Graded Review: retry, the system hint, and proceed, the optional codex jump, the
 * reference toggle, and the scrollable body, with the translated report narrated once at
 * first layout.
 *
 * <p>The toggle swaps the body between the check report and the reference source (offered
 * only when that source is non-empty). Buttons take the compact width so the three fit the
 * frame; the offer line sits in the body where {@code ReportModel.lines()} places it.
 */
public final class ReportScreen extends TelretraScreen
{
  /** The frame's margin around the content. */
  private static final int MARGIN = 8;

  /** The compact button width, fitting three across the frame. */
  private static final int BUTTON_WIDTH = 110;

  /** The wide button width for the codex and reference actions. */
  private static final int WIDE_WIDTH = 164;

  private static final int BUTTON_HEIGHT = 20;

  /** The body's top edge, below the title. */
  private static final int TEXT_Y = MARGIN + 14;

  private static final int SCROLLBAR = 6;

  private final ReportModel model;
  private final ReportActions actions;
  private boolean showingReference;
  private final Announcer<ITextComponent> announcer = new Announcer<>();
  private boolean narrated;

  public ReportScreen(ReportModel model, ReportActions actions)
  {
    super(Texts.translatable(ReportModel.TITLE_KEY));
    this.model = model;
    this.actions = actions;
  }

  @Override
  protected void func_231160_c_()
  {
    // Layout may run again, for example through the reference toggle, and this flag keeps the
    // report from being narrated more than once.
    if (!narrated) {
      narrated = true;
      announcer.say(Announcer.Priority.INFO, Texts.translatable(ReportModel.NARRATION_KEY,
          model.narration((key, args) -> Texts.translatable(key, args.toArray()).getString())));
    }
    var title = func_231171_q_();
    // The title is clamped to the frame's inner width so the centering offset never goes negative.
    int titleWidth = Math.min(field_230712_o_.func_238414_a_(title), field_230708_k_ - MARGIN * 2);
    add(new Label((field_230708_k_ - titleWidth) / 2, MARGIN, titleWidth, 9, title, field_230712_o_));

    int buttonsY = field_230709_l_ - MARGIN - BUTTON_HEIGHT;
    int codexY = buttonsY - BUTTON_HEIGHT - 4;
    var codex = actions.codex();
    // A row above the buttons is reserved whenever the codex or the reference button will be
    // added, and the body stops above that row.
    boolean codexRow = codex != null || !model.referenceSource().isEmpty();
    var text = Texts.empty().func_230529_a_(TelretraStyle.heading(
        Texts.translatable(model.headingKey(), model.headingArgs().toArray())));
    if (showingReference) {
      // The source is added as literal text so it is never looked up as a translation key.
      text.func_240702_b_("\n").func_230529_a_(Texts.literal(model.referenceSource()));
    } else {
      for (var line : model.lines()) {
        text.func_240702_b_("\n").func_230529_a_(styled(line));
      }
    }
    int textBottom = (codexRow ? codexY : buttonsY) - 4;
    add(new ScrollText(MARGIN, TEXT_Y, field_230708_k_ - MARGIN * 2 - SCROLLBAR,
        Math.max(1, textBottom - TEXT_Y), text, field_230712_o_));

    // This is half the inner width less one 4-pixel gap. For example, a width of 300 gives
    // (300-16-4)/2 = 140.
    int wideWidth = Math.min(WIDE_WIDTH, (field_230708_k_ - MARGIN * 2 - 4) / 2);
    // This is a third of the inner width less two 4-pixel gaps. For example, a width of 300 gives
    // (300-16-8)/3 = 92.
    int buttonWidth = Math.min(BUTTON_WIDTH, (field_230708_k_ - MARGIN * 2 - 8) / 3);
    int x = MARGIN;
    if (codex != null) {
      button(ReportModel.CODEX_KEY, x, codexY, wideWidth, () -> act(codex));
      // When the codex button is present, the reference toggle shifts right to sit beside it.
      x += wideWidth + 4;
    }
    if (!model.referenceSource().isEmpty()) {
      button(showingReference ? ReportModel.HIDE_REFERENCE_KEY : ReportModel.SHOW_REFERENCE_KEY,
          x, codexY, wideWidth, () -> {
            showingReference = !showingReference;
            rebuild();
          });
    }

    var retry = button(ReportModel.RETRY_KEY, MARGIN, buttonsY, buttonWidth, () -> act(actions.retry()));
    var hint = button(ReportModel.HINT_KEY, MARGIN + buttonWidth + 4, buttonsY, buttonWidth, () -> act(actions.hint()));
    // The hint button stays visible but is inactive once every hint has been used.
    hint.setActive(model.hintAvailable());
    button(ReportModel.PROCEED_KEY, field_230708_k_ - MARGIN - buttonWidth, buttonsY, buttonWidth,
        () -> act(actions.proceed()));
    setInitialFocus(retry);
  }

  public void func_231023_e_()
  {
    // Announcements are delivered on tick rather than during layout.
    announcer.take().ifPresent(message -> narrate(message));
  }

  private PushButton button(String key, int x, int y, int buttonWidth, Runnable press)
  {
    return add(PushButton.builder(Texts.translatable(key), press).bounds(x, y, buttonWidth, BUTTON_HEIGHT).build());
  }

  /** Closes the screen, then runs the action. */
  private void act(Runnable action)
  {
    func_231175_as__();
    action.run();
  }

  /** A line's rendered component: earned lines green, missed gray, plain text unstyled. */
  private static IFormattableTextComponent styled(ReportModel.Line line)
  {
    var text = Texts.translatable(line.key(), line.args().toArray());
    return switch (line.emphasis()) {
      case NORMAL -> text;
      case EARNED -> text.func_240699_a_(TextFormatting.GREEN);
      case MISSED -> text.func_240699_a_(TextFormatting.GRAY);
    };
  }
}
