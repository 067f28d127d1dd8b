/*
 * Starts the game once for the whole test run and hands it to tests through public statics.
 * beforeAll stores a Running in the root context's global store, so start runs for the first test
 * class only. start makes the temp folder, generates missing structure files behind a new context
 * class loader, writes the server config, starts the client, loads the mod, adds the overworld and
 * the arena, starts the server, logs the player in and joins the client. Running's close stops the
 * server, restores the old class loader and deletes the folder. Tests drive and read the game
 * through tick, tickUntil, chat and render.
 */
package telretra.forge;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.IntNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.network.NetworkManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.DimensionType;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import telretra.common.arena.TelretraArena;

/**
 * The game around the mod for the job tests, started once for the whole run: the client starts,
 * the loader constructs {@link TelretraForge} on the client side with the built-in pack of
 * {@code src/main/resources}, a single-player server starts with the overworld and the arena, and
 * the player {@code Dev} logs in and the client joins. Tests share it through the statics below;
 * it stops after the last test.
 */
public final class TestGame implements BeforeAllCallback {

    /** The server config the tests rely on: a small file limit and a short watchdog. */
    private static final String CONFIG = "project.max_file_chars=1024\nwatchdog.ticks=20\n";

    /**
     * Root of the temp folder holding config, saves and generated structures; start sets it before
     * structures reads it.
     */
    private static Path dir;
    public static Minecraft client;
    public static MinecraftServer server;
    public static ServerWorld overworld;
    public static ServerWorld arena;
    public static ServerPlayerEntity player;

    @Override
    public void beforeAll(ExtensionContext context) {
        // Keyed by this class in the root store, the value is created on the first call only, and
        // later test classes reuse the same running game.
        context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL)
                .getOrComputeIfAbsent(TestGame.class, key -> start(), Running.class);
        // A test of its own screens may have started another client meanwhile: the game's client
        // starts again with the key bindings the mod registered, and joins again.
        if (Minecraft.func_71410_x() != client) {
            // The bindings are copied before the new client starts, because it begins with a list
            // of its own that is then cleared and refilled with them.
            List<KeyBinding> keys = client.field_71474_y.keyBindings();
            client = Minecraft.start(dir.toFile());
            client.field_71474_y.keyBindings().clear();
            client.field_71474_y.keyBindings().addAll(keys);
            // The rejoin attaches the new client to the same logged-in player.
            client.join(player, NetworkManager.clientEnd());
        }
    }

    /** Stops the game once every test has run. */
    private record Running(ClassLoader loader) implements AutoCloseable {
        @Override
        public void close() throws IOException {
            // The server stops before the files under dir go, since its saves live there.
            server.stop();
            // Puts back the context class loader that start replaced.
            Thread.currentThread().setContextClassLoader(loader);
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order puts each file before the folder holding it, so every folder is
                // empty when its turn comes; failed deletes are ignored.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    private static Running start() {
        try {
            dir = Files.createTempDirectory("telretra-game");
            // The built-in pack is found by its pack.mcmeta on the class path, and the mod file is
            // the folder two levels above the pack, the one holding resourcepacks.
            Path pack = Path.of(TestGame.class.getResource("/resourcepacks/telretra-core/pack.mcmeta").toURI()).getParent();
            Path modFile = pack.getParent().getParent();
            // Kept so close can restore it.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // structures needs dir, set just above; the new loader asks the test class loader
            // first and then the generated folder, so it only adds files the class path lacks.
            Thread.currentThread().setContextClassLoader(new URLClassLoader(
                    new URL[] {structures(pack).toUri().toURL()}, TestGame.class.getClassLoader()));
            Files.createDirectories(dir.resolve("config"));
            // Written before the mod loads and the server starts; the tests rely on the
            // 1024-character file limit and the 20-tick watchdog.
            Files.writeString(dir.resolve("config/telretra-server.properties"), CONFIG);

            client = Minecraft.start(dir.toFile());
            // The client already exists when the mod is loaded on the client side.
            ModLoader.load(TelretraForge.class, modFile, dir, Dist.CLIENT);

            server = new IntegratedServer(dir.resolve("saves/world"), "Dev");
            overworld = new ServerWorld(server, World.field_234918_g_,
                    new DimensionType(new ResourceLocation("overworld")), 0L, dir.resolve("saves/world/data"));
            // Both levels are added before start, so the server starts with them.
            server.addLevel(overworld);
            arena = new ServerWorld(server, TelretraArena.key(),
                    new DimensionType(new ResourceLocation("telretra", "arena")), 0L, dir.resolve("saves/world/arena"));
            server.addLevel(arena);
            server.start();
            player = new ServerPlayerEntity(server, overworld, new GameProfile(UUID.randomUUID(), "Dev"));
            player.func_70107_b(0.5, 64, 0.5);
            server.func_184103_al().login(player);
            client.join(player, NetworkManager.clientEnd());
            // One tick runs before the first test, so the join has gone through the server and the
            // client once.
            tick(1);
            return new Running(loader);
        } catch (IOException | URISyntaxException e) {
            // Checked failures become unchecked so the lambda in beforeAll can call start.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The arenas' structure files, for those the class path lacks: each is written from its arena's
     * layout (its size and blocks) into the returned folder, which the context class loader serves.
     */
    private static Path structures(Path pack) throws IOException {
        // Each arena JSON names a template, and its file goes to
        // data/<namespace>/structures/<path>.nbt under the classes folder.
        Path classes = dir.resolve("classes");
        try (Stream<Path> files = Files.walk(pack.resolve("data/telretra/telretra/arenas"))) {
            for (Path file : files.filter(path -> path.toString().endsWith(".json")).toList()) {
                JsonObject arena;
                try (Reader in = Files.newBufferedReader(file)) {
                    arena = JsonParser.parseReader(in).getAsJsonObject();
                }
                ResourceLocation id = new ResourceLocation(arena.get("template").getAsString());
                String path = "data/" + id.func_110624_b() + "/structures/" + id.func_110623_a() + ".nbt";
                // A template the class path already holds is left alone.
                if (TestGame.class.getClassLoader().getResource(path) != null) {
                    continue;
                }
                CompoundNBT template = new CompoundNBT();
                template.func_218657_a("size", ints(arena.getAsJsonArray("size").asList().stream()
                        .mapToInt(JsonElement::getAsInt).toArray()));
                ListNBT palette = new ListNBT();
                ListNBT blocks = new ListNBT();
                if (arena.has("layout")) {
                    JsonObject layout = arena.getAsJsonObject("layout");
                    // Gson keeps object keys in file order, so a symbol's palette index is its
                    // position among the palette keys.
                    List<String> symbols = new ArrayList<>(layout.getAsJsonObject("palette").keySet());
                    for (String symbol : symbols) {
                        CompoundNBT state = new CompoundNBT();
                        state.func_218657_a("Name", StringNBT.of(layout.getAsJsonObject("palette").get(symbol).getAsString()));
                        palette.add(state);
                    }
                    JsonArray layers = layout.getAsJsonArray("layers");
                    // Layers run along y, each row of a layer along z, and each character of a row
                    // along x: with a palette of s then a, a single layer ["sa"] gives a block at
                    // (0,0,0) with state 0 and one at (1,0,0) with state 1.
                    for (int y = 0; y < layers.size(); y++) {
                        JsonArray rows = layers.get(y).getAsJsonArray();
                        for (int z = 0; z < rows.size(); z++) {
                            String row = rows.get(z).getAsString();
                            for (int x = 0; x < row.length(); x++) {
                                CompoundNBT block = new CompoundNBT();
                                block.func_218657_a("pos", ints(x, y, z));
                                block.func_218657_a("state", IntNBT.of(symbols.indexOf(String.valueOf(row.charAt(x)))));
                                blocks.add(block);
                            }
                        }
                    }
                }
                // An arena without a layout still gets a file, with its size and an empty palette
                // and block list.
                template.func_218657_a("palette", palette);
                template.func_218657_a("blocks", blocks);
                Path target = classes.resolve(path);
                Files.createDirectories(target.getParent());
                try (OutputStream out = Files.newOutputStream(target)) {
                    CompressedStreamTools.writeCompressed(template, out);
                }
            }
        }
        return classes;
    }

    private static ListNBT ints(int... values) {
        ListNBT list = new ListNBT();
        for (int value : values) {
            list.add(IntNBT.of(value));
        }
        return list;
    }

    /** Runs {@code ticks} game ticks: the server's, then the client's. */
    public static void tick(int ticks) {
        // Both sides advance together, server first, so neither runs ahead of the other between
        // test steps.
        for (int tick = 0; tick < ticks; tick++) {
            server.tick();
            client.runTick();
        }
    }

    /**
     * Runs game ticks until {@code done} holds, for at most ten seconds: work handed to other
     * threads (hidden replays, codex examples) finishes in its own time.
     */
    public static void tickUntil(BooleanSupplier done) {
        // Ten seconds in nanoseconds; on timeout the method returns quietly and the caller's own
        // assertion reports the failure.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < deadline) {
            tick(1);
            // A hint to the processor while the loop waits on other threads.
            Thread.onSpinWait();
        }
    }

    /** The player's chat, oldest first. */
    public static List<String> chat() {
        return player.messages().stream().map(ITextComponent::getString).toList();
    }

    /** The text of one frame: the HUD, the open screen and the toasts. */
    public static List<String> render() {
        return client.render(0, 0).stream().map(FontRenderer.Drawn::text).toList();
    }
}
