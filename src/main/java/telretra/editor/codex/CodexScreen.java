/*
 * Shows one codex page as a screen of widgets: a centred title, a scrolling body built from the
 * page's markdown blocks, an optional output box and a bottom row of buttons. The layout method
 * builds every widget from the model and the current run, and the tick method rebuilds it when the
 * run's state changes, carrying the body's scroll position across. Pressing Try starts a
 * background run on the given executor. Links make small buttons that open the target page, whose
 * back action reopens this same screen instance.
 */
package telretra.editor.codex;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.util.text.Color;
import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.TelretraScreen;
import telretra.compat.mc.Mc;
import telretra.compat.text.Texts;
import telretra.content.ContentId;
import telretra.editor.codex.CodexMarkdown.Block;
import telretra.editor.codex.CodexMarkdown.Bullet;
import telretra.editor.codex.CodexMarkdown.Code;
import telretra.editor.codex.CodexMarkdown.Heading;
import telretra.editor.codex.CodexMarkdown.Paragraph;
import telretra.editor.codex.CodexMarkdown.Span;
import telretra.editor.gui.Label;
import telretra.editor.gui.LinearBox;
import telretra.editor.gui.PushButton;
import telretra.editor.gui.ScrollPanel;
import telretra.editor.gui.WrappedText;
import telretra.editor.model.Highlighter;
import telretra.editor.model.Highlighter.StyledSpan;
import telretra.editor.screen.TelretraStyle;
import telretra.editor.screen.Theme;

/**
 * Reader for one page: prose, a runnable example, its output, the related
 * entries and the navigation. Links open the other page and its "Back"
 * returns here.
 */
public final class CodexScreen extends TelretraScreen
{
	/**
	 * Gap between the screen edges and any widget; the bottom button row sits this far above the
	 * screen's bottom edge.
	 */
	private static final int MARGIN = 8;
	private static final int BUTTON_WIDTH = 90;
	private static final int BUTTON_HEIGHT = 20;
	private static final int SWITCH_WIDTH = 140;
	private static final int SMALL_BUTTON_HEIGHT = 14;
	/**
	 * Top of the scrolling body, below the title line drawn at MARGIN.
	 */
	private static final int BODY_Y = 22;
	private static final int GAP = 4;
	static final int SCROLLBAR = 10;
	/**
	 * Limits the output box's height so a long output cannot push the body off the screen.
	 */
	private static final int OUTPUT_ROWS = 6;

	private final CodexModel model;
	private final Runnable back;
	/**
	 * Resolves a linked id to a page; an empty result makes the link do nothing.
	 */
	private final Function<ContentId, Optional<CodexModel>> follow;
	private final Executor worker;

	/**
	 * Null until Try is first pressed; from then on the layout includes an output box.
	 */
	@Nullable
	private CodexTry run;

	/**
	 * The run state the current layout was built for; tick compares against it to decide whether
	 * to rebuild.
	 */
	private CodexTry.@Nullable State shown;

	@Nullable
	private ScrollPanel bodyPanel;

	public CodexScreen(final CodexModel model, final Runnable back,
		final Function<ContentId, Optional<CodexModel>> follow, final Executor worker)
	{
		super(Texts.literal(model.title()));
		this.model = model;
		this.back = back;
		this.follow = follow;
		this.worker = worker;
	}

	@Override
	protected void func_231160_c_()
	{
		final ITextComponent title = this.func_231171_q_();
		// Clamped so a long title stays inside the margins, e.g. a 320px title on a 300px screen
		// gets 284px and starts at x = 8.
		final int titleWidth = Math.min(this.field_230712_o_.func_238414_a_(title),
			this.field_230708_k_ - 2 * MARGIN);
		final int x = (this.field_230708_k_ - titleWidth) / 2;
		this.add(new Label(x, MARGIN, titleWidth,
			this.field_230712_o_.field_78288_b, title, this.field_230712_o_));
		final int bottom = this.field_230709_l_ - MARGIN - BUTTON_HEIGHT;
		final PushButton backButton = this.add(PushButton
			.builder(Texts.translatable("ui.telretra.codex.back"), () -> this.closeScreen())
			.bounds(MARGIN, bottom, BUTTON_WIDTH, BUTTON_HEIGHT)
			.build());
		if (this.model.hasExample())
		{
			final PushButton tryButton = this.add(PushButton
				.builder(Texts.translatable("ui.telretra.codex.try"), this::startRun)
				.bounds(MARGIN + BUTTON_WIDTH + GAP, bottom, BUTTON_WIDTH,
					BUTTON_HEIGHT)
				.build());
			// Stays disabled while the run is still going, so a second run cannot start over it.
			tryButton.setActive(this.run == null || !(this.run.state() instanceof CodexTry.Running));
		}
		if (CodeSamples.offered() && this.hasCode())
		{
			// The switch goes after the Try button when there is one, e.g. x = 8 + 2 * 94 = 196.
			final int slot = this.model.hasExample() ? 2 : 1;
			this.add(CodeSamples.button(MARGIN + slot * (BUTTON_WIDTH + GAP),
				bottom, SWITCH_WIDTH, BUTTON_HEIGHT, this::rebuild));
		}
		// Reads the old panel's scroll before a new one replaces it, so a rebuild keeps the
		// reader's place.
		final ScrollPanel before = this.bodyPanel;
		final double scroll = before == null ? 0 : before.scroll();
		this.setInitialFocus(backButton);
		// The body ends this far up; an output box takes space from the bottom and moves this
		// limit up.
		int limit = bottom - GAP;
		if (this.run != null)
		{
			final WrappedText box = new WrappedText(MARGIN, 0, this.output(this.run.state()),
				this.field_230712_o_).setMaxWidth(this.field_230708_k_ - 2 * MARGIN)
				.setMaxRows(OUTPUT_ROWS);
			// Positioned only after its height is known, so the box rests just above the buttons.
			box.setPosition(MARGIN, limit - box.height());
			this.add(box);
			limit = box.y() - GAP;
		}
		// Leaves room for the scrollbar, e.g. a 300px screen gives 300 - 16 - 10 = 274.
		final int maxWidth = this.field_230708_k_ - 2 * MARGIN - SCROLLBAR;
		final LinearBox content = LinearBox.vertical().spacing(GAP);
		for (final Block block : this.blocks())
			this.add(block, content, maxWidth);
		if (!this.model.related().isEmpty())
			content.add(new WrappedText(0, 0, Texts.literal(
				String.join(", ", this.model.related())).func_240699_a_(TextFormatting.GRAY),
				this.field_230712_o_).setMaxWidth(maxWidth));
		final ScrollPanel body = new ScrollPanel(content,
			Math.max(1, limit - BODY_Y));
		body.setMinWidth(maxWidth);
		body.arrange(MARGIN, BODY_Y);
		this.bodyPanel = this.add(body);
		// Applied after arrange so the restored scroll fits the new content.
		body.setScroll(scroll);
	}

	private boolean hasCode()
	{
		return this.model.body().stream().anyMatch(Code.class::isInstance);
	}

	/**
	 * Polls the run each tick; the state check means a finished or failed run rebuilds the screen
	 * once rather than every tick.
	 */
	@Override
	public void func_231023_e_()
	{
		final CodexTry current = this.run;
		if (current != null && !current.state().equals(this.shown))
		{
			this.shown = current.state();
			this.rebuild();
		}
	}

	@Override
	public void func_231175_as__()
	{
		this.back.run();
	}

	private void startRun()
	{
		this.run = CodexTry.start(this.model, this.worker);
		// Cleared so the next tick rebuilds even when the new run's first state equals the old
		// run's.
		this.shown = null;
	}

	/**
	 * Prefers parsed blocks, then plain section lines as one paragraph each, and finally a single
	 * translated notice when the page has neither.
	 */
	private List<Block> blocks()
	{
		if (!this.model.body().isEmpty())
			return this.model.body();
		if (this.model.sections().isEmpty())
		{
			final Span span = new Span(Texts.translatable("ui.telretra.codex.empty").getString(), null);
			final Paragraph paragraph = new Paragraph(RuntimeCompat.listOf(span));
			return RuntimeCompat.listOf(paragraph);
		}
		return RuntimeCompat.streamToList(this.model.sections().stream().map(line -> {
			final Span lineSpan = new Span(line, null);
			return new Paragraph(RuntimeCompat.listOf(lineSpan));
		}));
	}

	/**
	 * Level-1 headings add nothing. Code and bullets are indented by GAP and narrowed to match,
	 * and a block of any other type throws.
	 */
	private void add(final Block block, final LinearBox content, final int maxWidth)
	{
		if (block instanceof Heading)
		{
			final Heading heading = (Heading)block;
			if (heading.level() != 1)
				content.add(new Label(0, 0,
					Texts.literal(heading.text()).func_240699_a_(TextFormatting.BOLD),
					this.field_230712_o_).setMaxWidth(maxWidth), 0, GAP);
		}
		else if (block instanceof Paragraph)
		{
			final Paragraph paragraph = (Paragraph)block;
			content.add(new WrappedText(0, 0, CodexScreen.styled(paragraph.spans()),
				this.field_230712_o_).setMaxWidth(maxWidth));
			this.links(paragraph.spans(), content);
		}
		else if (block instanceof Code && CodeSamples.showsBlocks())
			content.add(
				CodeSamples.blocks(((Code)block).text(), ((Code)block).prelude(),
					this.field_230712_o_, maxWidth - GAP,
					Mc.language(this.field_230706_i_)),
				GAP, 0);
		else if (block instanceof Code)
			content.add(
				new CodeBlock(CodexScreen.highlighted(((Code)block).text()), this.field_230712_o_,
					maxWidth - GAP).setMaxWidth(
					maxWidth - GAP),
				GAP, 0);
		else if (block instanceof Bullet)
		{
			final Bullet bullet = (Bullet)block;
			content.add(
				new WrappedText(0, 0,
					Texts.literal("- ").func_230529_a_(CodexScreen.styled(bullet.spans())),
					this.field_230712_o_).setMaxWidth(maxWidth - GAP),
				GAP, 0);
			this.links(bullet.spans(), content);
		}
		else
			throw new IllegalStateException(block.getClass().getName());
	}

	/**
	 * Collects one small button per linked span into a single row under the text; spans without
	 * links are skipped, and no row is added when none are linked.
	 */
	private void links(final List<Span> spans, final LinearBox content)
	{
		LinearBox row = LinearBox.horizontal().spacing(GAP);
		boolean any = false;
		for (final Span span : spans)
		{
			final ContentId link = span.link();
			if (link == null)
				continue;
			// Button width is the text width plus MARGIN, capped at the body width so a long link
			// cannot overflow.
			final int width = Math.min(this.field_230712_o_.func_78256_a(span.text()) + MARGIN,
				this.field_230708_k_ - 2 * MARGIN - SCROLLBAR);
			row.add(PushButton.builder(Texts.literal(span.text()), () -> this.open(link))
				.bounds(0, 0, width, SMALL_BUTTON_HEIGHT).build());
			any = true;
		}
		if (any)
			content.add(row, GAP, 0);
	}

	/**
	 * The followed page is given reopen as its back action, so Back returns to this instance with
	 * its scroll and run intact.
	 */
	private void open(final ContentId id)
	{
		this.follow.apply(id)
			.ifPresent(page -> Mc.setScreen(this.field_230706_i_,
				new CodexScreen(page, this::reopen, this.follow, this.worker)));
	}

	/** Run by the page we followed to; returns to this one. */
	private void reopen()
	{
		Mc.setScreen(this.field_230706_i_, this);
	}

	/**
	 * Expects spans in order, without overlap and within the code, or substring throws. For "let
	 * x" with one span over [0,3), the loop appends "" plain and "let" coloured, and the tail " x"
	 * is appended plain.
	 */
	private static IFormattableTextComponent highlighted(final String code)
	{
		IFormattableTextComponent text = Texts.empty();
		int at = 0;
		for (final StyledSpan span : Highlighter.highlight(code))
		{
			text.func_240702_b_(code.substring(at, span.start()));
			text = text.func_230529_a_(
				Texts.literal(code.substring(span.start(), span.end())).func_240700_a_(
					style -> style.func_240718_a_(
						Color.func_240743_a_(Theme.DARK.color(span.style())))));
			at = span.end();
		}
		return text.func_240702_b_(code.substring(at));
	}

	/** A code sample drawn on the panel colour the editor uses. */
	private static final class CodeBlock extends WrappedText
	{
		private final int panelWidth;

		/**
		 * The panel width is fixed by the caller rather than taken from the text, so the code
		 * panels on a page share one width.
		 */
		CodeBlock(final ITextComponent text, final FontRenderer font, final int panelWidth)
		{
			super(0, 0, text, font);
			this.panelWidth = panelWidth;
		}

		@Override
		protected void renderWidget(final Canvas canvas, final int mouseX, final int mouseY,
			final float partialTick)
		{
			// Draws the background 2px beyond the text on each side before the text itself, so the
			// text lands on top.
			TelretraStyle.panel(canvas, this.x() - 2, this.y() - 2, this.panelWidth + 4,
				this.height() + 4);
			super.renderWidget(canvas, mouseX, mouseY, partialTick);
		}
	}

	/**
	 * Linked spans are only underlined here; their clickable buttons come from links.
	 */
	private static IFormattableTextComponent styled(final List<Span> spans)
	{
		IFormattableTextComponent text = Texts.empty();
		for (final Span span : spans)
			text = text.func_230529_a_(span.link() == null ? Texts.literal(span.text())
				: Texts.literal(span.text()).func_240699_a_(TextFormatting.UNDERLINE));
		return text;
	}

	/**
	 * Running shows a grey notice and a passing run shows its output in green. A failing run shows
	 * red output plus a grey expected line, with an empty argument when no expected output is set.
	 * Any other state is cast as a failure and gets that failure kind's translated message.
	 */
	private ITextComponent output(final CodexTry.State state)
	{
		if (state instanceof CodexTry.Running)
			return Texts.translatable("ui.telretra.codex.try.running")
				.func_240699_a_(TextFormatting.GRAY);
		if (state instanceof CodexTry.Done)
		{
			final CodexTry.Done done = (CodexTry.Done)state;
			if (done.ok())
				return Texts.literal(done.output()).func_240699_a_(TextFormatting.GREEN);
			final String expected = this.model.expectedOutput();
			return Texts.literal(done.output()).func_240699_a_(TextFormatting.RED)
				.func_230529_a_(new StringTextComponent("\n"))
				.func_230529_a_(Texts
					.translatable("ui.telretra.codex.try.expected", expected == null ? "" : expected)
					.func_240699_a_(TextFormatting.GRAY));
		}
		final CodexTry.Failed failed = (CodexTry.Failed)state;
		return Texts.translatable(CodexModel.failedKey(failed.kind()))
			.func_240699_a_(TextFormatting.RED);
	}
}
