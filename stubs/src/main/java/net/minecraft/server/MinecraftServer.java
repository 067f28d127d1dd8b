// Stand-in for the Minecraft host (1.16.5): the game server, written from the mod's calls alone.
// Whoever plays the game adds its levels, starts it, ticks it, logs players in and out and stops it.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.management.PlayerList;
import net.minecraft.server.management.PlayerProfileCache;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.Util;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.FolderName;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.event.server.FMLServerStartedEvent;
import net.minecraftforge.fml.event.server.FMLServerStartingEvent;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

import org.jspecify.annotations.Nullable;

/**
 * The levels by key, the players, the command tree, the tick count and the queued tasks. The thread
 * that starts the server is its main thread.
 */
public class MinecraftServer {
    private final Path worldDir;
    private final boolean dedicated;
    private final @Nullable String singleplayerName;
    private final Map<RegistryKey<World>, ServerWorld> levels = new LinkedHashMap<>();
    private final PlayerList players = new PlayerList(this);
    private final PlayerProfileCache profiles = new PlayerProfileCache();
    private final CommandDispatcher<CommandSource> commands = new CommandDispatcher<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile @Nullable Thread thread;
    private int ticks;

    /**
     * A server saving under {@code worldDir}; {@code singleplayerName} names the player hosting a
     * single-player game, or is null on a dedicated server.
     */
    public MinecraftServer(Path worldDir, boolean dedicated, @Nullable String singleplayerName) {
        this.worldDir = worldDir;
        this.dedicated = dedicated;
        this.singleplayerName = singleplayerName;
    }

    /** Adds a level under its own key; the first one added is the overworld. */
    public void addLevel(ServerWorld level) {
        levels.put(level.func_234923_W_(), level);
    }

    /**
     * Starts: the command tree is built (the game's {@code reload}, then the mods' commands), then the
     * starting and started events fire.
     */
    public void start() {
        thread = Thread.currentThread();
        ServerLifecycleHooks.setCurrentServer(this);
        commands.register(Commands.func_197057_a("reload").executes(context -> {
            reloadDataPacks();
            return 0;
        }));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        MinecraftForge.EVENT_BUS.post(new FMLServerStartingEvent(this));
        MinecraftForge.EVENT_BUS.post(new FMLServerStartedEvent(this));
    }

    /**
     * One tick: the server's START phase, each level's START phase, the level's own tick and its END
     * phase, the queued tasks and the server's END phase.
     */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        for (ServerWorld level : List.copyOf(levels.values())) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.WorldTickEvent(TickEvent.Phase.START, level));
            level.func_72835_b(() -> true);
            MinecraftForge.EVENT_BUS.post(new TickEvent.WorldTickEvent(TickEvent.Phase.END, level));
        }
        // Queued tasks run at this fixed point, after every level has ticked; the game's server
        // runs them from its own loop while it waits between ticks.
        runTasks();
        // The count goes up only after the levels and tasks ran, so code inside this tick reads
        // one less than in the game, which counts up at the start of its tick.
        ticks++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    /** Runs the queued tasks. */
    public void runTasks() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
    }

    /**
     * Stops: the remaining players leave, the stopping event fires, the levels save, then the
     * stopped event fires.
     */
    public void stop() {
        for (ServerPlayerEntity player : List.copyOf(players.getPlayers())) {
            players.logout(player);
        }
        MinecraftForge.EVENT_BUS.post(new FMLServerStoppingEvent(this));
        for (ServerWorld level : levels.values()) {
            try {
                level.save();
            } catch (IOException e) {
                throw new UncheckedIOException("cannot save " + level.func_234923_W_().func_240901_a_(), e);
            }
        }
        MinecraftForge.EVENT_BUS.post(new FMLServerStoppedEvent(this));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /**
     * Reloads the data packs: the levels read their structures again and every player is sent them
     * again.
     */
    public void reloadDataPacks() {
        // Only each level's structures are read again; the game reloads all data pack content,
        // such as recipes, tags and loot tables, before the sync event.
        levels.values().forEach(level -> level.func_184163_y().reload());
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(players, null));
    }

    /** The command tree. */
    public CommandDispatcher<CommandSource> getCommandDispatcher() {
        return commands;
    }

    /**
     * Runs {@code line} (with or without its leading slash) as {@code player}; a command that fails
     * to parse or run tells the player why. Returns the command's result, or 0 when it failed.
     */
    public int runCommand(ServerPlayerEntity player, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            return commands.execute(command, new CommandSource(this, player));
        } catch (CommandSyntaxException e) {
            player.func_145747_a(new StringTextComponent(e.getMessage()), Util.field_240973_b_);
            return 0;
        }
    }

    /** The known player profiles. */
    public PlayerProfileCache func_152358_ax() {
        return profiles;
    }

    /** The players. */
    public PlayerList func_184103_al() {
        return players;
    }

    /** The levels. */
    public Iterable<ServerWorld> func_212370_w() {
        return levels.values();
    }

    /** Queues a task for the main thread; it runs during the next tick. */
    public void func_212871_a_(Runnable task) {
        tasks.add(task);
    }

    /** Whether the caller is on the server's main thread. */
    public boolean func_213162_bc() {
        return Thread.currentThread() == thread;
    }

    /** Whether {@code profile} is the player hosting this single-player game. */
    public boolean func_213199_b(GameProfile profile) {
        return singleplayerName != null && singleplayerName.equals(profile.getName());
    }

    /** The path of {@code folder} in the world's save folder. */
    public Path func_240776_a_(FolderName folder) {
        return worldDir.resolve(folder.func_237255_a_());
    }

    /** The overworld. */
    public ServerWorld func_241755_D_() {
        return func_71218_a(World.field_234918_g_);
    }

    /** The name of the player hosting a single-player game, or null. */
    public @Nullable String func_71214_G() {
        return singleplayerName;
    }

    /** The level with {@code key}, or null. */
    public @Nullable ServerWorld func_71218_a(RegistryKey<World> key) {
        return levels.get(key);
    }

    /** The ticks run so far. */
    public int func_71259_af() {
        return ticks;
    }

    /** Whether this is a dedicated server. */
    public boolean func_71262_S() {
        return dedicated;
    }

    /** Whether this is a single-player game. */
    public boolean func_71264_H() {
        return singleplayerName != null;
    }

    /** Whether the game is open to others on the network. */
    public boolean func_71344_c() {
        // Always false here, even when dedicated is set; the game's dedicated server answers true.
        return false;
    }

    /** The level keys in the order they were added. */
    public Collection<RegistryKey<World>> levelKeys() {
        return new ArrayList<>(levels.keySet());
    }
}
