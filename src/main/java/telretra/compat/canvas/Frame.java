package telretra.compat.canvas;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

import net.minecraft.client.gui.screen.Screen;

import org.jspecify.annotations.Nullable;

// The per-screen state the GUI shares between all of a screen's elements
final class Frame
{
    // whether the user is navigating by keyboard
    static boolean keyboard;

    /**
     * The top is the innermost clip, already intersected with every enclosing one, in screen space
     * after the pose transform.
     */
    private final Deque<int[]> clips = new ArrayDeque<>();
    private @Nullable Consumer<Screen> tooltip;

    boolean contains( int x, int y )
    {
        int[] clip = clips.peek();
        return clip == null || x >= clip[0] && x < clip[2] && y >= clip[1] && y < clip[3];
    }

    // returns the bounds actually scissored to, for a raw scissor
    int[] push( int left, int top, int right, int bottom )
    {
        int[] parent = clips.peek();
        int[] clip = parent == null
            ? new int[] { left, top, right, bottom }
            : new int[] {
                Math.max( left, parent[0] ), Math.max( top, parent[1] ),
                Math.min( right, parent[2] ), Math.min( bottom, parent[3] )
            };
        // A clip wholly outside its parent would come out inverted; raising right and bottom to
        // left and top makes it empty instead. Parent 0,0,100,100 and child 150,10,200,50 give
        // 150,10,150,50.
        clip[2] = Math.max( clip[0], clip[2] );
        clip[3] = Math.max( clip[1], clip[3] );
        clips.push( clip );
        return clip;
    }

    // returns the bounds now in scope, for a raw scissor
    int @Nullable [] pop()
    {
        // poll, unlike pop, does nothing on an empty stack, so an extra unclip does not throw.
        clips.poll();
        return clips.peek();
    }

    // one tooltip per screen; the first deferred one wins unless replace is set
    void defer( Consumer<Screen> draw, boolean replace )
    {
        if( tooltip == null || replace )
        {
            tooltip = draw;
        }
    }

    // drawn over every layer of the screen, so that it is never under a sibling
    void flush( Screen screen )
    {
        Consumer<Screen> draw = tooltip;
        // Cleared before drawing, so the next frame starts with no tooltip even if draw throws.
        tooltip = null;
        if( draw != null )
        {
            draw.accept( screen );
        }

        // an element left a clip open; scissor is global, so closing the frame closes all
        if( !clips.isEmpty() )
        {
            clips.clear();
            RenderSystem.disableScissor();
        }
    }
}
