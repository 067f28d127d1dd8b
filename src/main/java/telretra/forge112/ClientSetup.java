/*
 * Wires the mod's client side into Forge 1.12 and is only reached through preInit, which installs
 * TelretraClient, registers client packets, entity and block-entity renderers and key bindings.
 * preInit also puts one instance of this class on the Forge event bus so that its instance methods
 * receive model, overlay, tick and connection events. That instance owns the QuestTracker drawn on
 * the HUD. Ticks and server join or leave events are forwarded to TelretraClient.
 */
package telretra.forge112;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.item.Item;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.model.ModelLoader;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;
import net.minecraftforge.fml.common.registry.ForgeRegistries;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import telretra.common.TelretraContent;
import telretra.common.TelretraMod;
import telretra.common.automaton.MinerEntity;
import telretra.common.terminal.ConsoleScreenBlockEntity;
import telretra.compat.canvas.GuiCanvas;
import telretra.compat.marker.MarkerEntity;
import telretra.compat.registry.BuilderEntity;
import telretra.compat.registry.FarmerEntity;
import telretra.editor.client.ConsoleScreenRenderer;
import telretra.editor.client.MarkerRenderer;
import telretra.editor.client.MinerRenderer;
import telretra.editor.client.QuestTracker;
import telretra.editor.client.TelretraClient;
import telretra.forge.net.ClientPackets;

/**
 * Ligação do cliente ao Forge 1.12: pacotes, renderizadores, teclas, modelos e eventos do cliente.
 */
@SideOnly(Side.CLIENT)
final class ClientSetup {

    /**
     * Belongs to the instance that preInit registers, so each overlay pass draws from the same
     * tracker.
     */
    private final QuestTracker tracker = new QuestTracker();

    /**
     * Private, so the only instance is the one preInit creates and registers.
     */
    private ClientSetup() {
    }

    static void preInit() {
        TelretraClient.install(() -> null);
        ClientPackets.register();

        // An instance is registered, not the class, because the handlers below are non-static and
        // only an instance's methods are called.
        MinecraftForge.EVENT_BUS.register(new ClientSetup());

        // Three entity classes share MinerRenderer, while markers get their own renderer.
        RenderingRegistry.registerEntityRenderingHandler(MinerEntity.class, MinerRenderer::new);
        RenderingRegistry.registerEntityRenderingHandler(BuilderEntity.class, MinerRenderer::new);
        RenderingRegistry.registerEntityRenderingHandler(FarmerEntity.class, MinerRenderer::new);
        RenderingRegistry.registerEntityRenderingHandler(MarkerEntity.class, MarkerRenderer::new);
        ClientRegistry.bindTileEntitySpecialRenderer(
                ConsoleScreenBlockEntity.class, new ConsoleScreenRenderer());
        for (KeyBinding key : TelretraClient.keys()) {
            ClientRegistry.registerKeyBinding(key);
        }
    }

    @SubscribeEvent
    public void models(ModelRegistryEvent event) {
        // This walks every registered item, including those of other mods, so the namespace filter
        // below is needed.
        for (Item item : ForgeRegistries.ITEMS.getValuesCollection()) {
            // Only items in the "telretra" namespace get a model here. This must match MOD_ID.
            if ("telretra".equals(item.getRegistryName().func_110624_b())) {
                // Only metadata 0 gets a model, at the item's registry name with the "inventory"
                // variant.
                ModelLoader.setCustomModelResourceLocation(item, 0,
                        new ModelResourceLocation(item.getRegistryName(), "inventory"));
            }
        }
        // The disk gets a "has_data" property worth 1.0 when stack.func_77942_o() is true and 0.0
        // otherwise, which its model can switch on.
        TelretraContent.PROGRAM_DISK.func_185043_a(TelretraMod.id("has_data"),
                (stack, world, entity) -> stack.func_77942_o() ? 1.0f : 0.0f);
    }

    /**
     * Desenha a missão por cima do HUD, quando chega a vez da barra de vida do chefe.
     */
    @SubscribeEvent
    public void hud(RenderGameOverlayEvent.Pre event) {
        // Pre fires once per overlay element, so this check limits drawing to one pass per frame,
        // before the boss bar.
        if (event.getType() == RenderGameOverlayEvent.ElementType.BOSSHEALTH) {
            tracker.draw(GuiCanvas.hud());
        }
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        // ClientTickEvent fires in both START and END phases, so without this check the client
        // would tick twice per game tick.
        if (event.phase == TickEvent.Phase.END) {
            TelretraClient.tick(Minecraft.func_71410_x());
        }
    }

    @SubscribeEvent
    public void joined(FMLNetworkEvent.ClientConnectedToServerEvent event) {
        // FML raises connection events on the network thread, so the callback is passed to
        // func_152344_a instead of being called here.
        Minecraft.func_71410_x().func_152344_a(TelretraClient::joined);
    }

    @SubscribeEvent
    public void left(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        Minecraft.func_71410_x().func_152344_a(TelretraClient::disconnected);
    }
}
