// Stand-in for the game's client (Minecraft 1.16.5): the font. Every character is 6 units wide and a
// line 9 high; nothing is painted: each draw call records its text and where it lands on screen.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.util.IReorderingProcessor;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraft.util.text.ITextProperties;

/** Measures, trims and wraps text, and records what is drawn. */
public class FontRenderer {
    /** One piece of text drawn at {@code x}, {@code y} (screen units, after the pose transform). */
    public record Drawn(String text, int x, int y) {
    }

    private static final int CHAR_WIDTH = 6;

    /** The height of a line. */
    public final int field_78288_b = 9;

    private final List<Drawn> drawn = new ArrayList<>();
    private final CharacterManager splitter = new CharacterManager(this);

    /** The width of {@code text}. */
    public int func_78256_a(String text) {
        // Every code point counts, formatting codes included, which the game's font skips as
        // having no width.
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    /** The width of {@code text}. */
    public int func_238414_a_(ITextProperties text) {
        return func_78256_a(text.getString());
    }

    /** The width of {@code text}. */
    public int func_243245_a(IReorderingProcessor text) {
        return func_78256_a(text.getString());
    }

    /** The longest start of {@code text} that fits in {@code width}. */
    public String func_238412_a_(String text, int width) {
        int fits = Math.max(0, width) / CHAR_WIDTH;
        return text.codePointCount(0, text.length()) <= fits ? text : text.substring(0, text.offsetByCodePoints(0, fits));
    }

    /** The longest start of {@code text} that fits in {@code width} (its styling dropped). */
    public ITextProperties func_238417_a_(ITextProperties text, int width) {
        String cut = func_238412_a_(text.getString(), width);
        return () -> cut;
    }

    /** {@code text} wrapped into lines no wider than {@code width}. */
    public List<IReorderingProcessor> func_238425_b_(ITextProperties text, int width) {
        List<IReorderingProcessor> lines = new ArrayList<>();
        for (String line : splitter.wrap(text.getString(), width)) {
            lines.add(() -> line);
        }
        return lines;
    }

    /** The line splitter. */
    public CharacterManager func_238420_b_() {
        return splitter;
    }

    /** Draws {@code text} with a shadow; returns the x after it. */
    public int func_238405_a_(MatrixStack pose, String text, float x, float y, int argb) {
        // The colour and the shadow are ignored in all these draw calls; only the text and its
        // transformed position are recorded, where the game lays out glyphs in that colour.
        return draw(pose.func_227866_c_().func_227870_a_(), text, x, y);
    }

    /** Draws {@code text} with a shadow; returns the x after it. */
    public int func_238407_a_(MatrixStack pose, IReorderingProcessor text, float x, float y, int argb) {
        return draw(pose.func_227866_c_().func_227870_a_(), text.getString(), x, y);
    }

    /** Draws {@code text}; returns the x after it. */
    public int func_238421_b_(MatrixStack pose, String text, float x, float y, int argb) {
        return draw(pose.func_227866_c_().func_227870_a_(), text, x, y);
    }

    /** Draws {@code text}; returns the x after it. */
    public int func_238422_b_(MatrixStack pose, IReorderingProcessor text, float x, float y, int argb) {
        return draw(pose.func_227866_c_().func_227870_a_(), text.getString(), x, y);
    }

    /** Draws {@code text} into {@code buffers} through {@code matrix} (world text); returns the x after it. */
    public int func_228079_a_(String text, float x, float y, int argb, boolean shadow, Matrix4f matrix,
            IRenderTypeBuffer buffers, boolean seeThrough, int backgroundArgb, int light) {
        // The buffers, see-through flag, background colour and light are ignored here.
        return draw(matrix, text, x, y);
    }

    /** Records {@code text} at {@code x}, {@code y} through {@code matrix}. */
    public int draw(Matrix4f matrix, String text, float x, float y) {
        Vector4f at = new Vector4f(x, y, 0.0F, 1.0F);
        at.func_229372_a_(matrix);
        drawn.add(new Drawn(text, Math.round(at.func_195910_a()), Math.round(at.func_195913_b())));
        return (int) x + func_78256_a(text);
    }

    /** What was drawn since the record was last cleared, in drawing order. */
    public List<Drawn> drawn() {
        return drawn;
    }

    /** Clears the record. */
    public void clearDrawn() {
        drawn.clear();
    }
}
