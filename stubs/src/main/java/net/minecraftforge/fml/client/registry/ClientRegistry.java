// Stand-in for the Forge host (1.16.5), client side: registers key bindings and tile entity renderers.
package net.minecraftforge.fml.client.registry;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.tileentity.TileEntityRenderer;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityType;

/** Client registrations. The renderers are kept, never made: nothing is painted here. */
public final class ClientRegistry {
    private static final Map<TileEntityType<?>, Function<TileEntityRendererDispatcher, ? extends TileEntityRenderer<?>>> TILE_RENDERERS = new LinkedHashMap<>();

    private ClientRegistry() {
    }

    /** Adds {@code binding} to the client's key bindings, so presses of its key reach it. */
    public static void registerKeyBinding(KeyBinding binding) {
        Minecraft.func_71410_x().field_71474_y.keyBindings().add(binding);
    }

    /** Binds the renderer {@code factory} makes to {@code type}. */
    public static synchronized <T extends TileEntity> void bindTileEntityRenderer(TileEntityType<T> type,
            Function<? super TileEntityRendererDispatcher, ? extends TileEntityRenderer<? super T>> factory) {
        TILE_RENDERERS.put(type, factory::apply);
    }
}
