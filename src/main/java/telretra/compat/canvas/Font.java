package telretra.compat.canvas;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.Style;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.util.text.TextFormatting;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.compat.text.MutableComponent;
import telretra.compat.text.RgbStyle;
import telretra.compat.text.Texts;

/**
 * A font over a {@link FontRenderer} that measures, clips, wraps and draws text
 * components run by run: each run of one colour and one style set is measured
 * and drawn by the same coded string, hex colours included.
 */
public final class Font {
	/** The line height, 9 pixels. */
	public final int lineHeight = 9;
	
	/**
	 * Keyed by identity, so each renderer instance gets its own Font; it is only touched under the
	 * lock of of(FontRenderer).
	 */
	private static final Map<FontRenderer, Font> CACHE = new IdentityHashMap<>();
	private static final int[] PALETTE = {
		0x000000, 0x0000AA, 0x00AA00, 0x00AAAA,
		0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
		0x555555, 0x5555FF, 0x55FF55, 0x55FFFF,
		0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
	};// §0-§f, the colours {@link #nearest} clamps a hex onto.
	private static final int       BOLD = 1;
	private static final int     ITALIC = 2;
	private static final int  UNDERLINE = 4;
	private static final int     STRIKE = 8;
	private static final int OBFUSCATED = 16;
	
	private final FontRenderer renderer;
	
	private Font(FontRenderer renderer) {
		this.renderer = renderer;
	}
	
	public static Font of(Minecraft minecraft) {
		return of(minecraft.field_71466_p);
	}
	
	/** The font for a renderer — the same instance for the same renderer. */
	public static synchronized Font of(FontRenderer renderer) {
		// The lock makes lookup and insert one step, so two threads asking for the same renderer
		// get the same instance.
		return CACHE.computeIfAbsent(renderer, Font::new);
	}
	
	/** The {@link FontRenderer} this wraps. */
	public FontRenderer renderer() {
		return renderer;
	}
	
	/** The width, in pixels, of a plain string. */
	public int width(String text) {
		return renderer.func_78256_a(text);
	}
	
	/** The width, in pixels, {@code text} draws at — each run measured with its formatting codes. */
	public int width(ITextComponent text) {
		int width = 0;
		for (Run run : runs(text))
			width += renderer.func_78256_a(run.coded());
		return width;
	}
	
	/** The longest prefix of a plain string that fits in {@code width} pixels, from the start. */
	public String plainSubstrByWidth(String text, int width) {
		return renderer.func_78269_a(text, width);
	}
	
	/** The longest plain-string prefix ({@code reverse}: suffix) that fits in {@code width} pixels. */
	public String plainSubstrByWidth(String text, int width, boolean reverse) {
		return renderer.func_78262_a(text, width, reverse);
	}
	
	/** The longest prefix of {@code text} that fits in {@code width} pixels, its colours and styles intact. */
	public MutableComponent substrByWidth(ITextComponent text, int width) {
		List<Run> kept = new ArrayList<>();
		int used = 0;
		for (Run run : runs(text)) {
			// n counts how many leading characters of this run fit beside what the earlier runs
			// already used.
			int n = 0;
			while (n < run.text().length()
			        && used + renderer.func_78256_a(run.prefix() + run.text().substring(0, n + 1)) <= width) n++;
			if (n > 0) kept.add(run.slice(0, n));
			// A run that does not fit whole ends the line; later runs are not tried, even if
			// narrower.
			if (n < run.text().length()) break;// the run cut the line off
			// Only a run that fit whole reaches here, so its full coded width is charged.
			used += renderer.func_78256_a(run.coded());
		}
		return line(kept);
	}
	
	/** {@code text} wrapped into lines that fit in {@code width} pixels — newlines honoured, breaking at the last space where there is one, each line a component of its own colours. */
	public List<ITextComponent> split(ITextComponent text, int width) {
		List<Run> runs = runs(text);
		// chars and owner stay index-aligned: owner.get(i) is the run character i came from.
		StringBuilder chars = new StringBuilder();// one character at a time, the run it wears beside it
		List<Run> owner = new ArrayList<>();
		for (Run run : runs)
			for (int i = 0; i < run.text().length(); i++) {
				chars.append(run.text().charAt(i));
				owner.add(run);
			}
		List<ITextComponent> lines = new ArrayList<>();
		int lineStart = 0, used = 0, lastSpace = -1;
		for (int i = 0; i < chars.length(); i++) {
			char c = chars.charAt(i);
			if (c == '\n') {
				lines.add(line(segment(chars, owner, lineStart, i)));
				lineStart = i + 1;
				used = 0;
				lastSpace = -1;
				continue;
			}
			// Each character is measured alone under its run's codes; used sums these
			// per-character widths.
			int w = renderer.func_78256_a(owner.get(i).prefix() + c);
			// i > lineStart keeps at least one character per line, so a character wider than width
			// gets a line of its own instead of looping.
			if (used + w > width && i > lineStart) {
				// Breaking at a space drops that space; the characters after it carry over to the
				// next line.
				if (lastSpace >= lineStart) {
					lines.add(line(segment(chars, owner, lineStart, lastSpace)));
					lineStart = lastSpace + 1;
				}
				else {
					// No space on this line: hard break before character i, which starts the next
					// line.
					lines.add(line(segment(chars, owner, lineStart, i)));
					lineStart = i;
				}
				// Width and last space are recomputed over the carried-over characters
				// lineStart..i-1 before character i is added.
				used = 0;
				for (int k = lineStart; k < i; k++)
					used += renderer.func_78256_a(owner.get(k).prefix() + chars.charAt(k));
				lastSpace = -1;
				for (int k = lineStart; k < i; k++)
					if (chars.charAt(k) == ' ') lastSpace = k;
			}
			used += w;
			if (c == ' ') lastSpace = i;
		}
		// Empty text still yields one empty line. A trailing newline adds no empty line: "a\n"
		// gives ["a"].
		if (lineStart < chars.length() || lines.isEmpty())
			lines.add(line(segment(chars, owner, lineStart, chars.length())));
		return lines;
	}
	
	/**
	 * Splits chars[from, to) into one Run per stretch of consecutive characters sharing the same
	 * owner run, compared by identity.
	 */
	private static List<Run> segment(StringBuilder chars, List<Run> owner, int from, int to) {
		List<Run> out = new ArrayList<>();
		for (int i = from + 1, start = from; i <= to; i++)
			if (i == to || owner.get(i) != owner.get(start)) {
				out.add(owner.get(start).withText(chars.substring(start, i)));
				start = i;
			}
		return from == to ? RuntimeCompat.<Run>listOf() : out;
	}
	
	/** A {@code Font.Splitter}: the wrap of {@link #split}, keeping colours and styles. */
	public Splitter getSplitter() {
		return new Splitter();
	}
	
	/** Wraps text by {@link #split}. */
	public final class Splitter {
		Splitter() {}
		
		/** {@code Splitter::splitLines}: {@code text} wrapped to {@code width}, its colours and styles kept — {@code style} is unused, since a component carries its own colour. */
		public List<ITextComponent> splitLines(ITextComponent text, int width, RgbStyle style) {
			return split(text, width);
		}
	}
	
	/** Draws a plain string, returning the renderer's result. */
	public int draw(String text, float x, float y, int argb, boolean shadow) {
		return renderer.func_175065_a(text, x, y, argb, shadow);
	}
	
	/** Draws {@code text} run by run at ({@code x}, {@code y}), each run coloured and styled as the component says; {@code argb} colours the plain runs and gives the alpha of the coloured ones. */
	public void draw(ITextComponent text, float x, float y, int argb, boolean shadow) {
		float at = x;
		// The run's rgb replaces only the colour; the alpha always comes from argb.
		int alpha = argb & 0xFF000000;
		for (Run run : runs(text)) {
			// rgb below zero marks a run with no colour of its own, drawn in argb as given.
			int colour = run.rgb() >= 0 ? alpha | run.rgb() : argb;
			renderer.func_175065_a(run.coded(), at, y, colour, shadow);
			// Advances by the coded width, the same measure width(ITextComponent) sums.
			at += renderer.func_78256_a(run.coded());
		}
	}
	
	/** The component re-emitted as a formatting string, a hex colour become the nearest §-code — for draws that must carry the colour by text. */
	public String formatted(ITextComponent text) {
		StringBuilder out = new StringBuilder();
		for (Run run : runs(text)) {
			// The colour code goes before the style codes, since in this formatting a colour code
			// clears the styles before it.
			if (run.rgb() >= 0) out.append(nearest(run.rgb()));
			// RESET after every run keeps its colour and styles from leaking into the next.
			out.append(run.prefix()).append(run.text()).append(TextFormatting.RESET);
		}
		return out.toString();
	}
	
	/**
	 * Nearest by squared RGB distance; ties keep the lower index. Example: 0xFF0000 is 7225 from
	 * 0xAA0000 and 14450 from 0xFF5555, so index 4 wins.
	 */
	private static TextFormatting nearest(int rgb) {
		int best = 15;
		long bestDistance = Long.MAX_VALUE;
		for (int i = 0; i < PALETTE.length; i++) {
			int dr = (rgb >> 16 & 0xFF) - (PALETTE[i] >> 16 & 0xFF),
			           dg = (rgb >> 8 & 0xFF) - (PALETTE[i] >> 8 & 0xFF),
			           db = (rgb & 0xFF) - (PALETTE[i] & 0xFF);
			long d = (long)dr * dr + (long)dg * dg + (long)db * db;
			if (d < bestDistance) {
				bestDistance = d;
				best = i;
			}
		}
		return TextFormatting.func_175744_a(best);
	}
	
	/**
	 * One stretch of a component carrying one colour and one style set at once —
	 * the useful granularity for both wrapping and clipping.
	 */
	@RecordInfo({ "text", "rgb", "flags" })
	record Run(String text, int rgb, int flags) {
		/** The §-codes this run's style asks for — empty for a plain run. */
		String prefix() {
			StringBuilder out = new StringBuilder();
			if ((flags & BOLD) != 0)       out.append(TextFormatting.BOLD);
			if ((flags & ITALIC) != 0)     out.append(TextFormatting.ITALIC);
			if ((flags & UNDERLINE) != 0)  out.append(TextFormatting.UNDERLINE);
			if ((flags & STRIKE) != 0)     out.append(TextFormatting.STRIKETHROUGH);
			if ((flags & OBFUSCATED) != 0) out.append(TextFormatting.OBFUSCATED);
			return out.toString();
		}
		
		/** The run as the renderer measures and draws it: its codes in front of its text. */
		String coded() {
			return prefix() + text;
		}
		
		Run slice(int from, int to) {
			return new Run(text.substring(from, to), rgb, flags);
		}
		
		Run withText(String other) {
			return new Run(other, rgb, flags);
		}
	}
	
	static List<Run> runs(ITextComponent root) {
		List<Run> out = new ArrayList<>();
		collect(root, -1, out);
		return out;
	}
	
	/**
	 * Siblings inherit this component's colour unless they set their own; flags come from each
	 * component's own style.
	 */
	private static void collect(ITextComponent component, int inherited, List<Run> out) {
		int rgb = inherited;
		if (component instanceof RgbText) {
			RgbText rgbText = (RgbText)component;
			rgb = rgbText.rgb();
		}
		else if (component.func_150256_b().func_150215_a() != null) rgb = PALETTE[component.func_150256_b().func_150215_a().func_175746_b()];
		String own = component.func_150261_e();
		// A component with empty text adds no run, but its siblings are still walked.
		if (!own.isEmpty()) {
			Style style = component.func_150256_b();
			int flags = 0;
			if (style.func_150223_b())    flags |= BOLD;
			if (style.func_150242_c())    flags |= ITALIC;
			if (style.func_150234_e())    flags |= UNDERLINE;
			if (style.func_150236_d())    flags |= STRIKE;
			if (style.func_150233_f()) flags |= OBFUSCATED;
			out.add(new Run(own, rgb, flags));
		}
		for (ITextComponent sibling : component.func_150253_a())
			collect(sibling, rgb, out);
	}
	
	private static MutableComponent line(List<Run> runs) {
		MutableComponent line = Texts.literal("");
		for (Run run : runs) {
			// Empty runs add no part, so the line holds no zero-length siblings.
			if (run.text().isEmpty()) continue;
			ITextComponent part = run.rgb() < 0 ? new TextComponentString(run.text()) : new RgbText(run.text(), run.rgb());
			Style style = part.func_150256_b();
			// Unset flags are written as null rather than FALSE, leaving the attribute unset on
			// the part.
			style.func_150227_a((run.flags() & BOLD) != 0 ? Boolean.TRUE : null);
			style.func_150217_b((run.flags() & ITALIC) != 0 ? Boolean.TRUE : null);
			style.func_150228_d((run.flags() & UNDERLINE) != 0 ? Boolean.TRUE : null);
			style.func_150225_c((run.flags() & STRIKE) != 0 ? Boolean.TRUE : null);
			style.func_150237_e((run.flags() & OBFUSCATED) != 0 ? Boolean.TRUE : null);
			line.func_150257_a(part);
		}
		return line;
	}
}
