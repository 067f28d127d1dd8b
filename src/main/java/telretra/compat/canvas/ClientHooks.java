/*
 * Small client helpers: whether the HUD is hidden, posting a message to the action bar, a style
 * using a given font id, and an item property value that is 1 for a program disk holding data and
 * 0 for a blank one.
 */
package telretra.compat.canvas;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.Style;

import telretra.common.terminal.ProgramDisk;

public final class ClientHooks
{
    private ClientHooks() {}

    public static boolean hudHidden( Minecraft client )
    {
        // Hidden when either of two game-option flags is set.
        return client.field_71474_y.field_74319_N || client.field_71474_y.field_74330_P;
    }

    public static void actionBar( ClientPlayerEntity player, ITextComponent message )
    {
        // The true flag sends the message to the action bar above the hotbar rather than to chat.
        player.func_146105_b( message, true );
    }

    public static boolean highContrast( Minecraft client )
    {
        return false;
    }

    public static Style inFont( ResourceLocation font )
    {
        return Style.field_240709_b_.func_240719_a_( font );
    }

    public static float hasData( ItemStack stack )
    {
        // Returned as a float to serve as an item model property value: 1 when the disk is not
        // blank, 0 otherwise.
        return !ProgramDisk.blank( stack ) ? 1f : 0.0f;
    }

    public static void registerItemProperties()
    {
    }
}
