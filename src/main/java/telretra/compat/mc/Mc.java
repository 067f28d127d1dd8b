/*
 * Static accessors that read or write members of the given Minecraft client, typed as its screen,
 * font renderer, world, player and clipboard. Nothing is cached, so each call reflects the
 * client's state at that moment.
 */
package telretra.compat.mc;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.world.ClientWorld;

import org.jspecify.annotations.Nullable;

/** Compact Minecraft client state views. */
public final class Mc {
    /**
     * Private so the class only serves its static methods.
     */
    private Mc() {
    }

    public static @Nullable Screen screen(Minecraft client) {
        return client.field_71462_r;
    }

    public static void setScreen(Minecraft client, @Nullable Screen screen) {
        client.func_147108_a(screen);
    }

    public static String language(Minecraft client) {
        return client.field_71474_y.field_74363_ab;
    }

    public static FontRenderer font(Minecraft client) {
        return client.field_71466_p;
    }

    /**
     * Null results come straight from the client field; callers must check them.
     */
    public static @Nullable ClientWorld level(Minecraft client) {
        return client.field_71441_e;
    }

    public static @Nullable ClientPlayerEntity player(Minecraft client) {
        return client.field_71439_g;
    }

    public static void setClipboard(Minecraft client, String text) {
        client.field_195559_v.func_197960_a(text);
    }

    public static String clipboard(Minecraft client) {
        return client.field_195559_v.func_197965_a();
    }
}
