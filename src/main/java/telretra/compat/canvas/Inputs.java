/*
 * Builds key and mouse input records for GUI code. Key input carries a shortcut modifier mask
 * fixed when the class loads, GLFW's Super bit or its Control bit depending on a platform flag in
 * Minecraft. Mouse input gets no modifier bits from its caller, so it reads the held modifier keys
 * from the game window instead.
 */
package telretra.compat.canvas;

import net.minecraft.client.Minecraft;
import net.minecraft.client.util.InputMappings;

import org.lwjgl.glfw.GLFW;

final class Inputs
{
    private static final int SHORTCUT_MASK = Minecraft.field_142025_a
        ? GLFW.GLFW_MOD_SUPER
        : GLFW.GLFW_MOD_CONTROL;

    private Inputs() {}

    static KeyInput key( int key, int scancode, int modifiers )
    {
        return new KeyInput( key, scancode, modifiers, SHORTCUT_MASK );
    }

    static MouseInput mouse( double x, double y, int button )
    {
        return new MouseInput( x, y, button, modifiers() );
    }

    private static int modifiers()
    {
        // Polls the window's live key state, so the bits reflect keys held when this runs rather
        // than when the mouse event happened.
        long window = Minecraft.func_71410_x().func_228018_at_().func_198092_i();
        int bits = 0;
        // Left and right keys share one GLFW modifier bit; right Shift with left Control held
        // gives MOD_SHIFT | MOD_CONTROL, and no keys held gives 0.
        if( down( window, GLFW.GLFW_KEY_LEFT_SHIFT ) || down( window, GLFW.GLFW_KEY_RIGHT_SHIFT ) )
        {
            bits |= GLFW.GLFW_MOD_SHIFT;
        }
        if( down( window, GLFW.GLFW_KEY_LEFT_CONTROL ) || down( window, GLFW.GLFW_KEY_RIGHT_CONTROL ) )
        {
            bits |= GLFW.GLFW_MOD_CONTROL;
        }
        if( down( window, GLFW.GLFW_KEY_LEFT_ALT ) || down( window, GLFW.GLFW_KEY_RIGHT_ALT ) )
        {
            bits |= GLFW.GLFW_MOD_ALT;
        }
        if( down( window, GLFW.GLFW_KEY_LEFT_SUPER ) || down( window, GLFW.GLFW_KEY_RIGHT_SUPER ) )
        {
            bits |= GLFW.GLFW_MOD_SUPER;
        }
        return bits;
    }

    private static boolean down( long window, int key )
    {
        return InputMappings.func_216506_a( window, key );
    }
}
