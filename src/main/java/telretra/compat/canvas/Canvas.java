/*
 * Drawing surface that GUI code paints through, offering size, time and focus queries, filled
 * shapes and text, sprites and items, tooltips, nested clipping and a 2D transform stack. clip and
 * unclip, like push and pop, work as pairs, so each clip or push needs its matching unclip or pop
 * within the same draw. Coordinates are GUI units taken through whatever translate and scale are
 * current.
 */
package telretra.compat.canvas;

import java.util.List;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.IReorderingProcessor;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;

import org.jspecify.annotations.Nullable;

public interface Canvas
{
    // queries
    FontRenderer font();

    int width();

    int height();

    /**
     * Wall-clock time in milliseconds, usable for animation such as scrolling text.
     */
    long millis();

    boolean keyboardNavigation();

    /**
     * Tests a point against the clip currently in force; true when no clip is open.
     */
    boolean contains( int x, int y );

    // primitives
    void fill( int left, int top, int right, int bottom, int argb );

    /**
     * Unlike fill, which takes edge coordinates, this takes a position and a size and draws a
     * one-pixel border inside them.
     */
    void outline( int x, int y, int w, int h, int argb );

    void text( FontRenderer font, IReorderingProcessor text, int x, int y, int argb, boolean shadow );

    void text( FontRenderer font, String text, int x, int y, int argb, boolean shadow );

    void scrollingText( ITextComponent message, int left, int right, int top, int bottom );

    // sprites
    void sprite( ResourceLocation sprite, int x, int y, int w, int h );

    void texture( ResourceLocation texture, int x, int y, float u, float v, int w, int h, int textureWidth, int textureHeight );

    void item( ItemStack stack, int x, int y );

    void fakeItem( ItemStack stack, int x, int y );

    void itemDecorations( FontRenderer font, ItemStack stack, int x, int y, @Nullable String text );

    // tooltips, deferred until the whole screen has been painted
    void tooltip( FontRenderer font, List<IReorderingProcessor> lines, int mouseX, int mouseY );

    void itemTooltip( FontRenderer font, ItemStack stack, int mouseX, int mouseY );

    /**
     * The hovered and focused flags let an implementation place the tooltip at the mouse or by the
     * widget, and decide whether it may replace one already queued.
     */
    void widgetTooltip( FontRenderer font, List<IReorderingProcessor> lines, Bounds widget, int mouseX, int mouseY, boolean hovered, boolean focused );

    // clipping, intersected with any enclosing clips
    void clip( int left, int top, int right, int bottom );

    void unclip();

    // transform stack
    void push();

    void pop();

    void translate( float dx, float dy );

    void scale( float sx, float sy );

    // mouse cursor shape, ignored by GuiCanvas
    void cursor( Cursor cursor );

    enum Cursor
    {
        HAND, NOT_ALLOWED, RESIZE_VERTICAL, RESIZE_HORIZONTAL
    }
}
