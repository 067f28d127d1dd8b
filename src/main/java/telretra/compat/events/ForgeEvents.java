/*
 * Wires common-side callbacks to Forge events so the shared code never touches the event buses
 * directly. Each method only adds listeners, mostly on the game event bus; `content` uses the mod
 * bus. The tick and player hooks filter events down to the server side and to the END phase. The
 * listeners added in `server` hand each lifecycle stage to `TelretraServer` as it fires: start,
 * reload and stop.
 */
package telretra.compat.events;

import java.nio.file.Path;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.block.Block;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.IItemProvider;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.server.FMLServerStartedEvent;
import net.minecraftforge.fml.event.server.FMLServerStartingEvent;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;

/** Forge event routing for the common side of Telretra. */
public final class ForgeEvents {

	private ForgeEvents() {}

	public static void content(IEventBus modBus, Runnable register) {
		// The registry listeners go first; the content itself is created at the highest block-registration priority.
		telretra.compat.loader.Enlist.listen(modBus);
		// HIGHEST priority makes `register` run before Enlist's block listener, which has default
		// priority and files the pending entries. That way the content can be handed over before
		// the entries are read.
		modBus.addGenericListener(Block.class, EventPriority.HIGHEST, event -> register.run());
	}

	public static void levelTick(Consumer<ServerWorld> sink) {
		MinecraftForge.EVENT_BUS.addListener((TickEvent.WorldTickEvent event) -> {
			// Only the END phase passes, so the sink runs once per world per tick; client worlds
			// fail the pattern match and are skipped.
			if (event.phase == TickEvent.Phase.END && event.world instanceof ServerWorld serverWorld) {
				sink.accept(serverWorld);
			}
		});
	}

	public static void serverTick(Consumer<MinecraftServer> sink) {
		MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent event) -> {
			if (event.phase == TickEvent.Phase.END) {
				// The server comes from the lifecycle hooks rather than from the event.
				sink.accept(net.minecraftforge.fml.server.ServerLifecycleHooks.getCurrentServer());
			}
		});
	}

	public static void players(BiConsumer<ServerPlayerEntity, MinecraftServer> joined, BiConsumer<ServerPlayerEntity, MinecraftServer> left) {
		MinecraftForge.EVENT_BUS.addListener((net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) -> {
			// Players that are not `ServerPlayerEntity` instances are ignored, so only the server
			// side reports joins.
			if (event.getPlayer() instanceof ServerPlayerEntity serverPlayer) {
				// The second argument is read from a field of the player, not from the event.
				joined.accept(serverPlayer, serverPlayer.field_71133_b);
			}
		});
		MinecraftForge.EVENT_BUS.addListener((net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) -> {
			if (event.getPlayer() instanceof ServerPlayerEntity serverPlayer) {
				left.accept(serverPlayer, serverPlayer.field_71133_b);
			}
		});
	}

	// The built-in pack is only added on the client.
	public static void builtinPack(IEventBus modBus, Path root) {
		// The dist check keeps `ClientPacks`, which reaches client-only classes, from running on a
		// dedicated server.
		if (net.minecraftforge.fml.loading.FMLEnvironment.dist == net.minecraftforge.api.distmarker.Dist.CLIENT) {
			// The pack id is the string form of `CORE_PACK`.
			ClientPacks.add(telretra.common.server.TelretraServer.CORE_PACK.toString(), root);
		}
	}

	public static void creativeTab(IEventBus modBus, Consumer<Consumer<IItemProvider>> fill) {
		// The tab joins the game's tabs as its class loads, and fills itself from fillCreativeTab.
		var _ = telretra.compat.registry.TelretraTab.TAB;
	}

	public static void loot(LootHook hook) {
		MinecraftForge.EVENT_BUS.addListener((net.minecraftforge.event.LootTableLoadEvent event) -> {
			// Every loaded table reaches the hook with `inBuiltin` true. Each pool builder the
			// hook hands back is built and added to the table being loaded.
			hook.table(event.getName().toString(), true, pool -> event.getTable().addPool(pool.func_216044_b()));
		});
	}

	public static telretra.common.persistence.PlayerSlot.Factory slots() {
		// Each call returns a new `SavedSlots`.
		return new telretra.common.persistence.SavedSlots();
	}

	public static void server() {
		// A datapack sync without a player is a full reload; only then is the content reloaded.
		IEventBus bus = MinecraftForge.EVENT_BUS;
		// The server hooks run in event order: commands, starting, started, any reloads, stopping,
		// stopped.
		bus.addListener((RegisterCommandsEvent event) -> telretra.common.server.TelretraCommands.register(event.getDispatcher()));
		bus.addListener((FMLServerStartingEvent event) -> telretra.common.server.TelretraServer.starting(event.getServer()));
		bus.addListener((FMLServerStartedEvent event) -> telretra.common.server.TelretraServer.started(event.getServer()));
		bus.addListener((OnDatapackSyncEvent event) -> {
			if (event.getPlayer() == null) {
				// The server passed to the reload comes from the player list.
				telretra.common.server.TelretraServer.reloadContent(event.getPlayerList().func_72365_p());
			}
		});
		bus.addListener((FMLServerStoppingEvent event) -> telretra.common.server.TelretraServer.stopping(event.getServer()));
		bus.addListener((FMLServerStoppedEvent event) -> telretra.common.server.TelretraServer.stopped(event.getServer()));
	}
}
