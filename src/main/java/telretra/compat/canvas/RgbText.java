package telretra.compat.canvas;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

import telretra.compat.text.MutableComponent;

/**
 * A plain text component that carries a 24-bit RGB colour. Copies keep the
 * colour, the style and copies of the siblings.
 */
public final class RgbText extends TextComponentString implements MutableComponent {
    private final int rgb;

    public RgbText(String text, int rgb) {
        super(text);
        // Only the low 24 bits are kept, so any alpha or sign bits are dropped; 0xFF112233 is
        // stored as 0x112233.
        this.rgb = rgb & 0xFFFFFF;
    }

    public int rgb() {
        return rgb;
    }

    /**
     * Copies as an RgbText so the colour survives, with a copy of the style and a deep copy of
     * each sibling.
     */
    @Override
    public TextComponentString func_150259_f() {
        RgbText copy = new RgbText(func_150265_g(), rgb);
        copy.func_150255_a(func_150256_b().func_150232_l());
        for (ITextComponent sibling : func_150253_a()) {
            copy.func_150257_a(sibling.func_150259_f());
        }
        return copy;
    }
}
