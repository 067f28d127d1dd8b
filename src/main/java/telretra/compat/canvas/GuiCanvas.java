/*
 * Implements Canvas on top of a MatrixStack, the game's GUI fill, font and item renderers, and a
 * Frame that holds the screen's clip stack and its single deferred tooltip. Most drawing goes
 * through the pose, while item drawing first copies the pose into RenderSystem's global matrix.
 * Clip rectangles are carried through the pose into screen space, intersected by the Frame, then
 * converted to framebuffer pixels for a GL scissor; unclip restores the enclosing clip or turns
 * scissor off. Tooltips are only queued here and get drawn when the Frame is flushed.
 */
package telretra.compat.canvas;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.MainWindow;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.IReorderingProcessor;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.Util;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraft.util.text.ITextComponent;

import org.jspecify.annotations.Nullable;

public final class GuiCanvas implements Canvas
{
    /**
     * Height of one text line, used to centre a line vertically in scrollingText.
     */
    private static final int LINE_HEIGHT = 9;
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * The GL depth-buffer bit, passed to RenderSystem.clear after item drawing.
     */
    private static final int DEPTH_BUFFER_BIT = 0x00000100;
    /**
     * Vertical gap in GUI pixels between a widget's bottom edge and a tooltip placed for keyboard
     * focus.
     */
    private static final int TOOLTIP_BELOW = 14;

    private final MatrixStack pose;
    private final Frame frame;
    private final Minecraft minecraft;

    /**
     * Canvases built with the same Frame share its clip stack and its one tooltip slot.
     */
    GuiCanvas( MatrixStack pose, Frame frame )
    {
        this.pose = pose;
        this.frame = frame;
        this.minecraft = Minecraft.func_71410_x();
    }

    /**
     * HUD drawing gets a fresh Frame each call, so its clips and queued tooltip are never shared
     * with a screen.
     */
    public static GuiCanvas hud( MatrixStack pose )
    {
        return new GuiCanvas( pose, new Frame() );
    }

    // queries

    @Override
    public FontRenderer font()
    {
        return minecraft.field_71466_p;
    }

    @Override
    public int width()
    {
        return minecraft.func_228018_at_().func_198107_o();
    }

    @Override
    public int height()
    {
        return minecraft.func_228018_at_().func_198087_p();
    }

    @Override
    public long millis()
    {
        return Util.func_211177_b();
    }

    @Override
    public boolean keyboardNavigation()
    {
        // Reads a static flag, so every canvas reports the same value.
        return Frame.keyboard;
    }

    @Override
    public boolean contains( int x, int y )
    {
        return frame.contains( x, y );
    }

    // primitives

    @Override
    public void fill( int left, int top, int right, int bottom, int argb )
    {
        AbstractGui.func_238467_a_( pose, left, top, right, bottom, argb );
    }

    @Override
    public void outline( int x, int y, int w, int h, int argb )
    {
        // Full-width top and bottom rows, then side columns only between them, so no pixel is
        // filled twice; for x 0, y 0, w 4, h 3 the side columns cover only row 1.
        fill( x, y, x + w, y + 1, argb );
        fill( x, y + h - 1, x + w, y + h, argb );
        fill( x, y + 1, x + 1, y + h - 1, argb );
        fill( x + w - 1, y + 1, x + w, y + h - 1, argb );
    }

    @Override
    public void text( FontRenderer font, IReorderingProcessor text, int x, int y, int argb, boolean shadow )
    {
        if( shadow )
        {
            font.func_238407_a_( pose, text, x, y, argb );
        }
        else
        {
            font.func_238422_b_( pose, text, x, y, argb );
        }
    }

    @Override
    public void text( FontRenderer font, String text, int x, int y, int argb, boolean shadow )
    {
        if( shadow )
        {
            font.func_238405_a_( pose, text, x, y, argb );
        }
        else
        {
            font.func_238421_b_( pose, text, x, y, argb );
        }
    }

    @Override
    public void scrollingText( ITextComponent message, int left, int right, int top, int bottom )
    {
        FontRenderer font = font();
        int textWidth = font.func_238414_a_( message );
        // Centres one line vertically: for top 0 and bottom 20, y = (0 + 20 - 9) / 2 + 1 = 6.
        int y = (top + bottom - LINE_HEIGHT) / 2 + 1;
        int available = right - left;
        if( textWidth > available )
        {
            // scroll back and forth with a sine ease
            int overflow = textWidth - available;
            double seconds = Util.func_211177_b() / 1000.0;
            // A full cycle takes half a second per overflowing pixel, at least 3 seconds; an
            // overflow of 40 pixels gives a 20 second period.
            double period = Math.max( overflow * 0.5, 3.0 );
            // The cosine sweeps -1 to 1 over the period, and the sine of a quarter turn times it
            // stays in -1 to 1 but flattens near the ends; halving and adding 0.5 maps it to 0 to
            // 1, so the text lingers at each end.
            double wave = Math.sin( Math.PI / 2.0 * Math.cos( Math.PI * 2.0 * seconds / period ) ) / 2.0 + 0.5;
            // The offset runs from 0 to overflow, so at its largest the text's right end lands
            // exactly on right.
            double offset = MathHelper.func_219803_d( wave, 0.0, overflow );
            // Clipped to the box so the parts scrolled past either edge are hidden.
            clip( left, top, right, bottom );
            text( font, message.func_241878_f(), left - (int) offset, y, WHITE, true );
            unclip();
        }
        else
        {
            // Text that fits is centred, the midpoint clamped so it stays inside; for left 0,
            // right 100 and width 40 the midpoint is 50 and drawing starts at 30.
            int centre = MathHelper.func_76125_a( (left + right) / 2, left + textWidth / 2, right - textWidth / 2 );
            text( font, message.func_241878_f(), centre - textWidth / 2, y, WHITE, true );
        }
    }

    // sprites

    @Override
    public void sprite( ResourceLocation sprite, int x, int y, int w, int h )
    {
        Sprites.sprite( pose, sprite, x, y, w, h );
    }

    @Override
    public void texture( ResourceLocation texture, int x, int y, float u, float v, int w, int h, int textureWidth, int textureHeight )
    {
        Sprites.texture( pose, texture, x, y, u, v, w, h, textureWidth, textureHeight );
    }

    @Override
    public void item( ItemStack stack, int x, int y )
    {
        ItemRenderer items = minecraft.func_175599_af();
        withModelView( () -> items.func_180450_b( stack, x, y ) );
    }

    @Override
    public void fakeItem( ItemStack stack, int x, int y )
    {
        ItemRenderer items = minecraft.func_175599_af();
        withModelView( () -> items.func_239390_c_( stack, x, y ) );
    }

    @Override
    public void itemDecorations( FontRenderer font, ItemStack stack, int x, int y, @Nullable String text )
    {
        ItemRenderer items = minecraft.func_175599_af();
        withModelView( () -> items.func_180453_a( font, stack, x, y, text ) );
    }

    // item rendering reads the matrix RenderSystem holds, not the pose
    private void withModelView( Runnable draw )
    {
        // Multiplies the pose's current matrix onto a pushed copy of the global matrix, and pops
        // in finally so a throwing item render still leaves the global matrix as it was.
        RenderSystem.pushMatrix();
        RenderSystem.multMatrix( pose.func_227866_c_().func_227870_a_() );
        try
        {
            draw.run();
        }
        finally
        {
            RenderSystem.popMatrix();
        }

        // clear depth so that later GUI draws land over the item
        RenderSystem.clear( DEPTH_BUFFER_BIT, Minecraft.field_142025_a );
    }

    // tooltips

    @Override
    public void tooltip( FontRenderer font, List<IReorderingProcessor> lines, int mouseX, int mouseY )
    {
        // Only queues a closure; the first tooltip queued in a frame wins and later plain ones are
        // dropped. The closure draws with a fresh MatrixStack, so the current translate and scale
        // do not apply to it.
        frame.defer( screen -> screen.func_238654_b_( new MatrixStack(), lines, mouseX, mouseY ), false );
    }

    @Override
    public void itemTooltip( FontRenderer font, ItemStack stack, int mouseX, int mouseY )
    {
        // The stack's tooltip lines are fetched from the screen only when the queued tooltip is
        // drawn.
        frame.defer( screen -> screen.func_243308_b( new MatrixStack(), screen.func_231151_a_( stack ), mouseX, mouseY ), false );
    }

    @Override
    public void widgetTooltip( FontRenderer font, List<IReorderingProcessor> lines, Bounds widget, int mouseX, int mouseY, boolean hovered, boolean focused )
    {
        // A hovered widget puts its tooltip at the mouse, otherwise at its left edge and 14 below
        // its bottom; bounds (10, 20, 50, 16) give (10, 50).
        int x = hovered ? mouseX : widget.x();
        int y = hovered ? mouseY : widget.bottom() + TOOLTIP_BELOW;
        // A focused widget's tooltip replaces any already queued, while others only fill an empty
        // slot.
        frame.defer( screen -> screen.func_238654_b_( new MatrixStack(), lines, x, y ), focused );
    }

    // clipping

    @Override
    public void clip( int left, int top, int right, int bottom )
    {
        // Both corners go through the current pose so the clip follows translate and scale; min
        // and max reorder them in case a negative scale swapped them, and rounding gives whole GUI
        // pixels.
        Vector4f from = transform( left, top );
        Vector4f to = transform( right, bottom );
        // The frame intersects the new rectangle with the enclosing clip before it becomes the
        // scissor box.
        scissor( frame.push(
            Math.round( Math.min( from.func_195910_a(), to.func_195910_a() ) ),
            Math.round( Math.min( from.func_195913_b(), to.func_195913_b() ) ),
            Math.round( Math.max( from.func_195910_a(), to.func_195910_a() ) ),
            Math.round( Math.max( from.func_195913_b(), to.func_195913_b() ) )
        ) );
    }

    @Override
    public void unclip()
    {
        // GL keeps a single scissor box, so closing a nested clip must re-apply the enclosing one,
        // and closing the last turns scissoring off.
        int[] outer = frame.pop();
        if( outer == null )
        {
            RenderSystem.disableScissor();
        }
        else
        {
            scissor( outer );
        }
    }

    private Vector4f transform( int x, int y )
    {
        // Maps a GUI point through the pose's current matrix into untransformed screen GUI
        // coordinates.
        Matrix4f matrix = pose.func_227866_c_().func_227870_a_();
        Vector4f point = new Vector4f( x, y, 0.0f, 1.0f );
        point.func_229372_a_( matrix );
        return point;
    }

    private void scissor( int[] clip )
    {
        MainWindow window = minecraft.func_228018_at_();
        double scale = window.func_198100_s();
        // Converts GUI units to framebuffer pixels and flips y, as GL's scissor origin is
        // bottom-left; at scale 2 with a 480-pixel-high framebuffer, a clip with bottom 100 gives
        // y = 480 - 200 = 280.
        int x = (int) (clip[0] * scale);
        int y = (int) (window.func_198091_l() - clip[3] * scale);
        // Width and height are floored at 0, so an empty clip scissors away everything rather than
        // passing a negative size.
        int w = Math.max( 0, (int) ((clip[2] - clip[0]) * scale) );
        int h = Math.max( 0, (int) ((clip[3] - clip[1]) * scale) );
        RenderSystem.enableScissor( x, y, w, h );
    }

    // transform stack

    @Override
    public void push()
    {
        pose.func_227860_a_();
    }

    @Override
    public void pop()
    {
        pose.func_227865_b_();
    }

    @Override
    public void translate( float dx, float dy )
    {
        pose.func_227861_a_( dx, dy, 0.0 );
    }

    @Override
    public void scale( float sx, float sy )
    {
        pose.func_227862_a_( sx, sy, 1.0f );
    }

    @Override
    public void cursor( Cursor cursor )
    {
    }
}
