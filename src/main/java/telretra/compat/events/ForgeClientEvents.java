/*
 * Registers client-side listeners and returns at once; the registered work runs later, when each
 * event fires. `keys` and `renderers` hook client setup on the mod bus. `hud` and `connection`
 * hook the game event bus, for overlay drawing and for logging in and out.
 */
package telretra.compat.events;

import java.util.Collection;

import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-side mod lifecycle: setup registrations (entity and block-entity renderers, key
 * bindings, the model predicate), the HUD overlay and the connection hooks.
 */
public final class ForgeClientEvents {

	private ForgeClientEvents() {}

	public static void keys(IEventBus modBus, Collection<KeyBinding> keys) {
		modBus.addListener((FMLClientSetupEvent event) -> {
			// Key bindings are registered inside the setup listener itself. The model property is
			// passed to `enqueueWork` so it runs as deferred main-thread work.
			keys.forEach(ClientRegistry::registerKeyBinding);
			// The "has_data" property on the program disk reads 1.0F or 0.0F from a boolean test
			// on the stack, so its model can switch between two states.
			event.enqueueWork(() -> net.minecraft.item.ItemModelsProperties.func_239418_a_(telretra.common.TelretraContent.PROGRAM_DISK, telretra.common.TelretraMod.id("has_data"), (stack, world, entity) -> stack.func_77942_o() ? 1.0F : 0.0F));
		});
	}

	public static void hud(IEventBus modBus, telretra.editor.client.QuestTracker tracker) {
		// This listener goes on the game event bus, not on `modBus`.
		MinecraftForge.EVENT_BUS.addListener((RenderGameOverlayEvent.Post event) -> {
			// Post fires once per overlay element; keeping only one element type draws the tracker
			// once per frame, after that element.
			if (event.getType() == RenderGameOverlayEvent.ElementType.BOSSHEALTH) {
				tracker.draw(telretra.compat.canvas.GuiCanvas.hud(event.getMatrixStack()));
			}
		});
	}

	public static void renderers(IEventBus modBus) {
		modBus.addListener((FMLClientSetupEvent event) -> {
			// Miner, builder and farmer all share the same renderer factory.
			RenderingRegistry.registerEntityRenderingHandler(telretra.common.TelretraContent.MINER, telretra.editor.client.MinerRenderer::new);
			RenderingRegistry.registerEntityRenderingHandler(telretra.common.TelretraContent.BUILDER, telretra.editor.client.MinerRenderer::new);
			RenderingRegistry.registerEntityRenderingHandler(telretra.common.TelretraContent.FARMER, telretra.editor.client.MinerRenderer::new);
			// The sink forwards each type and factory pair from `MarkerClient` to Forge;
			// `factory::apply` adapts the Java `Function` to Forge's factory type.
			telretra.editor.client.MarkerClient.register(new telretra.editor.client.RendererSink() {
				@Override
				public <T extends net.minecraft.entity.Entity> void add(net.minecraft.entity.EntityType<? extends T> type, java.util.function.Function<net.minecraft.client.renderer.entity.EntityRendererManager, net.minecraft.client.renderer.entity.EntityRenderer<? super T>> factory) {
					RenderingRegistry.registerEntityRenderingHandler(type, factory::apply);
				}
			});
			ClientRegistry.bindTileEntityRenderer(telretra.common.TelretraContent.SCREEN_BLOCK_ENTITY, telretra.editor.client.ConsoleScreenRenderer::new);
		});
	}

	public static void connection(java.lang.Runnable joined, java.lang.Runnable left) {
		// The callbacks receive no event data; they only learn that a login or logout happened.
		MinecraftForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggedInEvent event) -> joined.run());
		MinecraftForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggedOutEvent event) -> left.run());
	}
}
