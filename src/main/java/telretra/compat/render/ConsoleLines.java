package telretra.compat.render;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.IRenderTypeBuffer;

/** Draws the console's floating text lines. */
public final class ConsoleLines
{

    private ConsoleLines() {}

    /** The whole stack, one tag per line. */
    public static void draw(
            List<String> lines, int light, MatrixStack pose, IRenderTypeBuffer buffers)
    {
        // Each line gets its own height from both its index and the total count, so adding or
        // removing a line can move every other line.
        var count = lines.size();
        for (var i = 0; i < count; i++)
        {
            pose.func_227860_a_();
            // Centred on the block, at this line's height.
            pose.func_227861_a_(0.5D, ConsoleLayout.height(i, count), 0.5D);
            tag(lines.get(i), light, pose, buffers);
            // Paired with the call at the top of the loop, so one line's translation never carries
            // into the next.
            pose.func_227865_b_();
        }
    }

    /**
     * A single camera-facing label: a dim see-through layer with the
     * backdrop, then the solid text on top.
     */
    public static void tag(String text, int light, MatrixStack pose, IRenderTypeBuffer buffers)
    {
        Minecraft mc = Minecraft.func_71410_x();
        FontRenderer font = mc.field_71466_p;

        pose.func_227860_a_();
        // Face the camera, or the text goes edge-on.
        pose.func_227863_a_(mc.func_175598_ae().func_229098_b_());
        // Negative x and y flip those axes. At 0.025, 40 font units span one block.
        pose.func_227862_a_(-0.025F, -0.025F, 0.025F);
        // The alpha goes in the top byte. A result of 0.25F gives (int) 63.75 = 63, shifted to
        // 0x3F000000.
        var opacity = (int) (mc.field_71474_y.func_216840_a(0.25F) * 255.0F) << 24;
        // Negative half-width centres the text on the origin. A width of 41 gives -41 / 2 = -20,
        // since Java division truncates toward zero.
        var half = -font.func_78256_a(text) / 2;
        // Dim, see-through layer carrying the backdrop.
        font.func_228079_a_(
                text,
                half,
                0.0F,
                0x20FFFFFF,
                false,
                pose.func_227866_c_().func_227870_a_(),
                buffers,
                true,
                opacity,
                light);
        // Solid layer: normal depth-tested text at normal brightness.
        font.func_228079_a_(
                text,
                half,
                0.0F,
                0xFFFFFFFF,
                false,
                pose.func_227866_c_().func_227870_a_(),
                buffers,
                false,
                0,
                light);
        pose.func_227865_b_();
    }
}
