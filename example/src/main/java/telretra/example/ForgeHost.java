/*
 * Runs a scripted single-player session. start loads the mod, builds the overworld plus one level
 * per dimension JSON in the mod's data, logs in one offline player and runs a first tick; run then
 * passes each input line to act and calls show after it. The state shared between actions lives on
 * the instance: the server and client, the server-side player, the last view printed, the last
 * click point used for rendering, and the start time of the last tick, which paces ticks at 50 ms.
 * act ends each action that returns normally with a tick, so its effects reach the show that
 * follows.
 */
package telretra.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import net.minecraft.block.BlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemUseContext;
import net.minecraft.network.NetworkManager;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ActionResult;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Direction;
import net.minecraft.util.Hand;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.registry.Registry;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.DimensionType;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;

import org.lwjgl.glfw.GLFW;

import telretra.forge.TelretraForge;

/**
 * The program's start: plays the Forge loader's and the game's part, and no more. It loads the mod
 * from its {@code @Mod} class, starts an integrated server with the overworld and a level for each
 * dimension of the mod's data, logs one player in, connects the client, then reads the player's
 * actions from standard input, one a line, and prints after each what the player is shown. On end
 * of input it stops the server.
 *
 * <p>Usage: {@code ForgeHost [work folder]} (a fresh temporary folder when none is given). Actions:
 * <pre>
 * /command              a command, as typed in chat
 * chat text             a chat line
 * hold item [count]     puts a stack in the main hand (hold alone empties it)
 * use x y z [empty] [sneak]   right-clicks the top of the block, with the held item or empty-handed
 * interact id [sneak]   right-clicks the entity with that id
 * attack id             hits the entity with that id
 * key name              presses a key, with modifiers: K, ctrl+s, shift+F8, F5, escape, enter
 * type text             types the text into the open screen
 * click x y [right]     clicks the open screen
 * tick [n]              lets n game ticks pass (1 by default)
 * block x y z           shows the block there and the entities in it
 * </pre>
 * Coordinates may be relative to the player's block, as in commands: {@code ~ ~ ~-1}. Every action
 * lets one game tick pass. What is drawn on screen (the open screen, the HUD, the toasts) is printed
 * when it changed, a line per height: {@code |y: x>text x>text}, so that a click can aim at it.
 */
public final class ForgeHost {
    /**
     * Used as the server's name argument, the game profile's name, the source of its offline UUID
     * and the prefix of chat lines.
     */
    private static final String PLAYER = "Player";
    /**
     * Every level made in start gets this same seed.
     */
    private static final long SEED = 0L;
    /**
     * 50 ms, so 20 ticks a second; tick waits out what is left of this span since the previous
     * tick began.
     */
    private static final long TICK_NANOS = 50_000_000L;
    /** GLFW's codes of the keys named by more than a letter, a digit or F1 to F25. */
    private static final Map<String, Integer> KEYS = Map.ofEntries(
            Map.entry("space", GLFW.GLFW_KEY_SPACE), Map.entry("apostrophe", GLFW.GLFW_KEY_APOSTROPHE),
            Map.entry("comma", GLFW.GLFW_KEY_COMMA), Map.entry("minus", GLFW.GLFW_KEY_MINUS),
            Map.entry("period", GLFW.GLFW_KEY_PERIOD), Map.entry("slash", GLFW.GLFW_KEY_SLASH),
            Map.entry("semicolon", GLFW.GLFW_KEY_SEMICOLON), Map.entry("equal", GLFW.GLFW_KEY_EQUAL),
            Map.entry("left_bracket", GLFW.GLFW_KEY_LEFT_BRACKET), Map.entry("backslash", GLFW.GLFW_KEY_BACKSLASH),
            Map.entry("right_bracket", GLFW.GLFW_KEY_RIGHT_BRACKET), Map.entry("grave", GLFW.GLFW_KEY_GRAVE_ACCENT),
            Map.entry("escape", GLFW.GLFW_KEY_ESCAPE), Map.entry("enter", GLFW.GLFW_KEY_ENTER),
            Map.entry("tab", GLFW.GLFW_KEY_TAB), Map.entry("backspace", GLFW.GLFW_KEY_BACKSPACE),
            Map.entry("insert", GLFW.GLFW_KEY_INSERT), Map.entry("delete", GLFW.GLFW_KEY_DELETE),
            Map.entry("right", GLFW.GLFW_KEY_RIGHT), Map.entry("left", GLFW.GLFW_KEY_LEFT),
            Map.entry("down", GLFW.GLFW_KEY_DOWN), Map.entry("up", GLFW.GLFW_KEY_UP),
            Map.entry("page_up", GLFW.GLFW_KEY_PAGE_UP), Map.entry("page_down", GLFW.GLFW_KEY_PAGE_DOWN),
            Map.entry("home", GLFW.GLFW_KEY_HOME), Map.entry("end", GLFW.GLFW_KEY_END));
    /** The modifiers: their bit in GLFW's modifier mask and the code of their left key. */
    private static final Map<String, int[]> MODIFIERS = Map.of(
            "shift", new int[] {GLFW.GLFW_MOD_SHIFT, GLFW.GLFW_KEY_LEFT_SHIFT},
            "ctrl", new int[] {GLFW.GLFW_MOD_CONTROL, GLFW.GLFW_KEY_LEFT_CONTROL},
            "alt", new int[] {GLFW.GLFW_MOD_ALT, GLFW.GLFW_KEY_LEFT_ALT},
            "super", new int[] {GLFW.GLFW_MOD_SUPER, GLFW.GLFW_KEY_LEFT_SUPER});

    private final PrintStream out;
    private final Minecraft client;
    private final IntegratedServer server;
    private final ServerPlayerEntity player;
    /**
     * Starts empty, and a view always holds at least the screen line, so the first show always
     * prints.
     */
    private String lastView = "";
    /**
     * Set by click and passed by show to client.render, so rendering sees the pointer at the last
     * click point, or at 0 0 before any click.
     */
    private int mouseX;
    private int mouseY;
    /**
     * System.nanoTime at the start of the last tick, read by tick for pacing.
     */
    private long lastTick;

    private ForgeHost(PrintStream out, Minecraft client, IntegratedServer server, ServerPlayerEntity player) {
        this.out = out;
        this.client = client;
        this.server = server;
        this.player = player;
        // Backdated by one tick span, so the first tick runs without waiting.
        this.lastTick = System.nanoTime() - TICK_NANOS;
    }

    public static void main(String[] args) throws IOException {
        // With no argument a new temporary folder is made on each run, so nothing saved carries
        // over between runs.
        Path gameDir = args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("telretra-game");
        run(gameDir, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
        // Worker threads of the mod may still be alive; the game ends here.
        System.exit(0);
    }

    /** Starts the game in {@code gameDir}, plays the actions read from {@code in}, then stops it. */
    public static void run(Path gameDir, BufferedReader in, PrintStream out) throws IOException {
        ForgeHost host = start(gameDir, out);
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // Only leading spaces are removed, so comment lines may be indented and trailing text
            // reaches act unchanged.
            line = line.stripLeading();
            // Blank and comment lines are skipped entirely: no echo, no tick and no show.
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // The echo lets a reader match each block of output to its input line.
            out.println("> " + line);
            // Any runtime failure, such as a bad number or a missing argument, is printed and the
            // session goes on; act's closing tick is then skipped, so a failed action lets no game
            // time pass.
            try {
                host.act(line);
            } catch (RuntimeException e) {
                out.println("  failed: " + e);
            }
            // show also runs after a failure, so chat produced before it is still printed.
            host.show();
        }
        // The client leaves before the server stops; the final Stopped. line is what the test
        // expects the output to end with.
        host.client.leave();
        host.server.stop();
        out.println("Stopped.");
    }

    /** Loads the mod as Forge does, starts the server with its levels and connects the player. */
    private static ForgeHost start(Path gameDir, PrintStream out) throws IOException {
        Files.createDirectories(gameDir);
        // The client starts first: client setup registers the key bindings with it.
        Minecraft client = Minecraft.start(gameDir.toFile());
        // The mod is loaded for the client side, from the jar or folder that modFile finds for the
        // id telretra.
        ModLoader.load(TelretraForge.class, modFile("telretra"), gameDir, Dist.CLIENT);

        Path worldDir = gameDir.resolve("saves").resolve("world");
        IntegratedServer server = new IntegratedServer(worldDir, PLAYER);
        // The overworld keeps its data directly under the world folder's data folder.
        ServerWorld overworld = new ServerWorld(server, World.field_234918_g_,
                new DimensionType(new ResourceLocation("overworld")), SEED, worldDir.resolve("data"));
        server.addLevel(overworld);
        // The mod's levels are added after the overworld, in the sorted order of the dimensions
        // map.
        for (Map.Entry<ResourceLocation, ResourceLocation> dimension : dimensions().entrySet()) {
            ResourceLocation id = dimension.getKey();
            // Each level gets its own data folder under worldDir/dimensions, built from
            // id.func_110624_b() and then id.func_110623_a().
            server.addLevel(new ServerWorld(server, RegistryKey.func_240903_a_(Registry.field_239699_ae_, id),
                    new DimensionType(dimension.getValue()), SEED,
                    worldDir.resolve("dimensions").resolve(id.func_110624_b()).resolve(id.func_110623_a()).resolve("data")));
        }
        // start runs only once every level has been added.
        server.start();

        // nameUUIDFromBytes yields a name-based (type 3) UUID, so the player gets the same UUID on
        // every run.
        GameProfile profile = new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER).getBytes(StandardCharsets.UTF_8)), PLAYER);
        ServerPlayerEntity player = new ServerPlayerEntity(server, overworld, profile);
        BlockPos spawn = overworld.func_241135_u_();
        // The player is placed at the centre of the block given by func_241135_u_: 0.5 is added to
        // x and z, y is kept and both angles are 0, so a spawn of 0 64 0 puts the player at 0.5 64
        // 0.5.
        player.func_70012_b(spawn.func_177958_n() + 0.5, spawn.func_177956_o(), spawn.func_177952_p() + 0.5, 0.0F, 0.0F);
        // The server-side player is added to the overworld and logged in before the client joins
        // with it through NetworkManager.clientEnd().
        overworld.func_217376_c(player);
        server.func_184103_al().login(player);
        client.join(player, NetworkManager.clientEnd());

        out.println("Telretra: game folder " + gameDir.toAbsolutePath() + "; levels " + server.levelKeys().stream()
                .map(key -> key.func_240901_a_().toString()).toList() + "; " + PLAYER + " joined at "
                + spawn.func_177958_n() + " " + spawn.func_177956_o() + " " + spawn.func_177952_p() + ".");
        ForgeHost host = new ForgeHost(out, client, server, player);
        // One tick and one show happen before any input, so the state after joining and the first
        // view are printed ahead of the first action.
        host.tick();
        host.show();
        return host;
    }

    /** The jar or folder whose {@code META-INF/mods.toml} declares {@code modId}, as Forge finds mods. */
    private static Path modFile(String modId) throws IOException {
        // Every mods.toml on the class path is read, and the match is a plain substring test, so
        // only the exact form modId="id", with no spaces around the equals sign, is found.
        for (URL url : Collections.list(ForgeHost.class.getClassLoader().getResources("META-INF/mods.toml"))) {
            String toml;
            try (var stream = url.openStream()) {
                toml = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (!toml.contains("modId=\"" + modId + "\"")) {
                continue;
            }
            String spec = url.toString();
            try {
                if (spec.startsWith("jar:")) {
                    // For a URL such as jar:file:/a/mod.jar!/META-INF/mods.toml, the text between
                    // jar: and !/ is the jar's file URI, here file:/a/mod.jar.
                    return Path.of(URI.create(spec.substring("jar:".length(), spec.indexOf("!/"))));
                }
                // Otherwise the file lies in a folder, and two parents up from
                // /a/main/META-INF/mods.toml gives /a/main.
                return Path.of(url.toURI()).getParent().getParent();
            } catch (URISyntaxException e) {
                throw new IOException("cannot locate " + url, e);
            }
        }
        throw new IllegalStateException("no mod " + modId + " on the class path");
    }

    /** The dimensions the mod's data declares ({@code data/<ns>/dimension/<path>.json}), with their type. */
    private static Map<ResourceLocation, ResourceLocation> dimensions() throws IOException {
        // Sorted by the id's string, so levels are added in a fixed order whatever order the file
        // system lists files in.
        Map<ResourceLocation, ResourceLocation> dimensions = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        // The data folder comes from the mod file that ModList holds for telretra; if there is
        // none, the map stays empty and only the overworld is made.
        Path data = ModList.get().getModFileById("telretra").getFile().findResource("data");
        if (!Files.isDirectory(data)) {
            return dimensions;
        }
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path namespace : namespaces.toList()) {
                Path folder = namespace.resolve("dimension");
                if (!Files.isDirectory(folder)) {
                    continue;
                }
                try (Stream<Path> files = Files.walk(folder)) {
                    // The walk is recursive, so dimension/sub/x.json in namespace telretra becomes
                    // the id telretra:sub/x.
                    for (Path file : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                        // Backslash separators become slashes, so ids have the same form on every
                        // platform.
                        String name = folder.relativize(file).toString().replace('\\', '/');
                        // The map's value is the JSON's type string, used in start as the level's
                        // DimensionType id.
                        String type = JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("type").getAsString();
                        // Any slash in the namespace folder's file name is removed and .json is
                        // cut from the name, so data/telretra/dimension/arena.json gives
                        // telretra:arena.
                        dimensions.put(new ResourceLocation(namespace.getFileName().toString().replace("/", ""),
                                name.substring(0, name.length() - ".json".length())), new ResourceLocation(type));
                    }
                }
            }
        }
        return dimensions;
    }

    /** One game tick, the server's then the client's, at the game's pace of 20 a second. */
    private void tick() {
        // If the last tick began 20 ms ago, wait is 30 ms and the thread parks that long; when
        // actions come more than 50 ms apart, wait is not positive and the tick runs at once.
        long wait = lastTick + TICK_NANOS - System.nanoTime();
        if (wait > 0) {
            LockSupport.parkNanos(wait);
        }
        // Taken before the tick runs, so the 50 ms span is measured from start to start and
        // includes the tick's own time.
        lastTick = System.nanoTime();
        server.tick();
        client.runTick();
    }

    private void act(String line) {
        // words[0] is the action word, and the words after it are its arguments.
        String[] words = line.strip().split("\\s+");
        // The text after the action word and one space, as written.
        String rest = line.length() > words[0].length() ? line.substring(words[0].length() + 1) : "";
        // A line starting with / goes whole, slash included, to runCommand as the player, and no
        // action word is looked at.
        if (line.startsWith("/")) {
            server.runCommand(player, line);
        } else {
            switch (words[0]) {
                case "chat" -> {
                    // Each player in the list from func_184103_al() gets the line as <Player>
                    // text, sent with the player's func_110124_au.
                    for (ServerPlayerEntity each : server.func_184103_al().getPlayers()) {
                        each.func_145747_a(new StringTextComponent("<" + PLAYER + "> " + rest), player.func_110124_au());
                    }
                }
                case "hold" -> hold(words);
                // empty and sneak are matched as whole words anywhere in the line.
                case "use" -> use(position(words, 1), List.of(words).contains("empty"), List.of(words).contains("sneak"));
                // interact and attack share entity(); the id must parse as an int, and a
                // non-number throws NumberFormatException, which run prints.
                case "interact", "attack" -> entity(words[0].equals("attack"), Integer.parseInt(words[1]), List.of(words).contains("sneak"));
                case "key" -> key(words[1]);
                case "type" -> {
                    Screen screen = screen();
                    // Each UTF-16 char of rest, spaces included, goes to the screen's
                    // func_231042_a_ with 0 as the second argument; screen() throws first when no
                    // screen is open.
                    rest.chars().forEach(c -> screen.func_231042_a_((char) c, 0));
                }
                case "click" -> {
                    Screen screen = screen();
                    // The point is kept for show, whose render call uses it.
                    mouseX = Integer.parseInt(words[1]);
                    mouseY = Integer.parseInt(words[2]);
                    // right gives button 1 and anything else gives 0.
                    int button = words.length > 3 && words[3].equals("right") ? 1 : 0;
                    // func_231044_a_ and then func_231048_c_ are called at the same point with the
                    // same button.
                    screen.func_231044_a_(mouseX, mouseY, button);
                    screen.func_231048_c_(mouseX, mouseY, button);
                }
                case "tick" -> {
                    // This loop runs n-1 ticks because act adds one after the switch: tick 5 runs
                    // 4 here plus 1, making 5, while tick alone, tick 1, tick 0 or a negative
                    // count gives exactly one.
                    for (int n = words.length > 1 ? Integer.parseInt(words[1]) : 1; n > 1; n--) {
                        tick();
                    }
                }
                case "block" -> block(position(words, 1));
                default -> throw new IllegalArgumentException("no such action (see the list in ForgeHost's javadoc or the README)");
            }
        }
        // Reached only when the action returned normally.
        tick();
    }

    private void hold(String[] words) {
        // hold with no item name leaves field_190927_a here, so the selected slot is emptied.
        ItemStack stack = ItemStack.field_190927_a;
        if (words.length > 1) {
            ResourceLocation id = new ResourceLocation(words[1]);
            // An id not found in the item registry fails with the id in the message.
            Item item = Registry.field_212630_s.func_241873_b(id).orElseThrow(() -> new IllegalArgumentException("no item " + id));
            // The count defaults to 1 and is passed on as given.
            stack = new ItemStack(item, words.length > 2 ? Integer.parseInt(words[2]) : 1);
        }
        // Only the server inventory is written here; syncHand then updates the client's.
        player.field_71071_by.func_70299_a(player.field_71071_by.selected, stack);
        syncHand();
    }

    /**
     * A right-click on the top of the block: the client's half (the block's own use there), then the
     * server's: unless the player sneaks with something in hand, the block's use; while that passes,
     * the held item's use on the block, then its use in the air.
     */
    private void use(BlockPos pos, boolean emptyHanded, boolean sneaking) {
        // The selected slot is saved and restored in finally, so an empty-handed use returns the
        // hand to what it held before.
        int selected = player.field_71071_by.selected;
        if (emptyHanded) {
            select(emptySlot());
        }
        // Sneaking is set on both the server and the client player for the whole use and cleared
        // in finally, whatever it was before.
        player.setSneaking(sneaking);
        ClientPlayerEntity clientPlayer = client.field_71439_g;
        clientPlayer.setSneaking(sneaking);
        try {
            ServerWorld level = player.func_71121_q();
            BlockState state = level.func_180495_p(pos);
            // The hit is the centre of the block's top face, facing up: for pos 10 64 -3 it is
            // 10.5 65.0 -2.5.
            BlockRayTraceResult hit = new BlockRayTraceResult(
                    new Vector3d(pos.func_177958_n() + 0.5, pos.func_177956_o() + 1.0, pos.func_177952_p() + 0.5), Direction.UP, pos, false);
            // Read after any switch to an empty slot, so with empty the item steps below are
            // skipped.
            ItemStack stack = player.func_184586_b(Hand.MAIN_HAND);
            // useBlock is false only when the player sneaks while holding something.
            boolean useBlock = !sneaking || stack.func_190926_b();
            if (useBlock) {
                // The client-side call, on client.field_71441_e with the client player, runs only
                // for what it does; its result is not used.
                state.func_177230_c().func_225533_a_(state, client.field_71441_e, pos, clientPlayer, Hand.MAIN_HAND, hit);
            }
            // A skipped block use counts as PASS, so the item steps still run.
            ActionResultType result = useBlock
                    ? state.func_177230_c().func_225533_a_(state, level, pos, player, Hand.MAIN_HAND, hit)
                    : ActionResultType.PASS;
            // The item steps run only while the result is not done and the hand holds something,
            // first useOn and then the use in the air.
            if (!done(result) && !stack.func_190926_b()) {
                result = stack.useOn(new ItemUseContext(player, Hand.MAIN_HAND, hit));
            }
            if (!done(result) && !stack.func_190926_b()) {
                ActionResult<ItemStack> used = stack.func_77973_b().func_77659_a(level, player, Hand.MAIN_HAND);
                // The stacks are compared by reference, and any other object returned replaces the
                // stack in the selected slot.
                if (used.getResult() != stack) {
                    player.field_71071_by.func_70299_a(player.field_71071_by.selected, used.getResult());
                }
            }
        } finally {
            player.setSneaking(false);
            clientPlayer.setSneaking(false);
            select(selected);
        }
    }

    /**
     * Only these three results end the chain; PASS and any other result let the next step try.
     */
    private static boolean done(ActionResultType result) {
        return result == ActionResultType.SUCCESS || result == ActionResultType.CONSUME || result == ActionResultType.FAIL;
    }

    private int emptySlot() {
        // Only hotbar slots 0 to 8 are searched, and the first empty one wins.
        for (int slot = 0; slot < 9; slot++) {
            if (player.field_71071_by.func_70301_a(slot).func_190926_b()) {
                return slot;
            }
        }
        throw new IllegalStateException("no empty hand: every hotbar slot holds something");
    }

    private void select(int slot) {
        player.field_71071_by.selected = slot;
        syncHand();
    }

    /** The client sees what the player holds. */
    private void syncHand() {
        // The server's stack passes through func_77946_l and is written into the same slot of the
        // client player's inventory, whose selected slot is set to match.
        int slot = player.field_71071_by.selected;
        client.field_71439_g.field_71071_by.selected = slot;
        client.field_71439_g.field_71071_by.func_70299_a(slot, player.field_71071_by.func_70301_a(slot).func_77946_l());
    }

    /** A right-click on the entity, or a hit that it may take instead of the damage. */
    private void entity(boolean attack, int id, boolean sneaking) {
        // The entity is looked up in the player's current level; an unknown id fails with that
        // level's id in the message.
        Entity entity = player.func_71121_q().func_73045_a(id);
        if (entity == null) {
            throw new IllegalArgumentException("no entity " + id + " in " + player.func_71121_q().func_234923_W_().func_240901_a_());
        }
        player.setSneaking(sneaking);
        try {
            if (!attack) {
                // A right-click goes through func_184230_a with the main hand.
                entity.func_184230_a(player, Hand.MAIN_HAND);
            } else if (!entity.func_85031_j(player)) {
                entity.func_70097_a(new DamageSource("player"), 1.0F);
            }
        } finally {
            player.setSneaking(false);
        }
    }

    /** A key press with its modifiers held down, as {@code ctrl+shift+F8} names it. */
    private void key(String name) {
        // For ctrl+shift+F8 the parts are ctrl, shift and F8: the mask gets both modifier bits,
        // both left keys are held, and the key is F8.
        String[] parts = name.split("\\+");
        List<Integer> held = new ArrayList<>();
        int modifiers = 0;
        // Every part but the last is a modifier, matched case-insensitively; an unknown one throws
        // before any key is set down.
        for (int i = 0; i < parts.length - 1; i++) {
            int[] modifier = MODIFIERS.get(parts[i].toLowerCase(Locale.ROOT));
            if (modifier == null) {
                throw new IllegalArgumentException("no modifier " + parts[i]);
            }
            modifiers |= modifier[0];
            held.add(modifier[1]);
        }
        int key = keyCode(parts[parts.length - 1]);
        // Modifier keys are set down before the press and released in finally, so they do not stay
        // down if keyPressed throws.
        held.forEach(code -> client.func_228018_at_().setKeyDown(code, true));
        try {
            // The press is sent with 0 as its second argument and the combined modifier mask.
            client.keyPressed(key, 0, modifiers);
        } finally {
            held.forEach(code -> client.func_228018_at_().setKeyDown(code, false));
        }
    }

    private static int keyCode(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        // A single letter or digit maps to its uppercase char code: k gives 75 and 5 gives 53.
        if (key.length() == 1 && (Character.isLetterOrDigit(key.charAt(0)))) {
            return Character.toUpperCase(key.charAt(0));
        }
        if (key.matches("f([1-9]|1[0-9]|2[0-5])")) {
            // f1 to f25 map to consecutive codes from 290 to 314: f8 gives 289 + 8 = 297; f0 and
            // f26 fall through to the table and fail there.
            return 289 + Integer.parseInt(key.substring(1));
        }
        // Other names are looked up in KEYS in lowercase; an unknown name throws.
        Integer code = KEYS.get(key);
        if (code == null) {
            throw new IllegalArgumentException("no key " + name);
        }
        return code;
    }

    private Screen screen() {
        Screen screen = client.field_71462_r;
        // A null field_71462_r means no screen is open, and type and click then fail here.
        if (screen == null) {
            throw new IllegalStateException("no screen is open");
        }
        return screen;
    }

    private void block(BlockPos pos) {
        ServerWorld level = player.func_71121_q();
        // Null when the block has no tile entity, and then the with part of the line is left out.
        TileEntity tileEntity = level.func_175625_s(pos);
        out.println("  block " + pos.func_177958_n() + " " + pos.func_177956_o() + " " + pos.func_177952_p() + " in "
                + level.func_234923_W_().func_240901_a_() + ": " + level.func_180495_p(pos)
                + (tileEntity == null ? "" : " with " + tileEntity.getClass().getSimpleName()));
        // The entities inside the block's own box are listed, except players, so the player
        // standing there is not.
        for (Entity entity : level.func_175647_a(Entity.class, new AxisAlignedBB(pos), e -> !(e instanceof PlayerEntity))) {
            // Each entity is printed with its id, which interact and attack take, and its registry
            // key.
            out.println("  entity " + entity.func_145782_y() + ": " + Registry.field_212629_r.func_177774_c(entity.func_200600_R()));
        }
    }

    /** A position from three coordinates, each absolute or relative to the player's block ({@code ~}, {@code ~-1}). */
    private BlockPos position(String[] words, int from) {
        // Relative coordinates count from the player's block as returned by func_233580_cy_.
        BlockPos at = player.func_233580_cy_();
        int[] base = {at.func_177958_n(), at.func_177956_o(), at.func_177952_p()};
        int[] pos = new int[3];
        for (int i = 0; i < 3; i++) {
            String word = words[from + i];
            // With the player's block at 3 70 -8, "~ ~ ~-1" gives 3 70 -9; "~+2" also parses, and
            // a plain number is absolute.
            pos[i] = word.startsWith("~") ? base[i] + (word.length() > 1 ? Integer.parseInt(word.substring(1)) : 0) : Integer.parseInt(word);
        }
        return new BlockPos(pos[0], pos[1], pos[2]);
    }

    /** Prints the new chat and action-bar lines, then the open screen, the HUD and the toasts when they changed. */
    private void show() {
        List<ITextComponent> chat;
        // Copying and clearing while holding the list's lock makes them one step for any code that
        // also synchronizes on that list, so no message is lost between them.
        synchronized (player.messages()) {
            chat = List.copyOf(player.messages());
            player.messages().clear();
        }
        chat.forEach(message -> print("  chat: ", message.getString()));
        ClientPlayerEntity clientPlayer = client.field_71439_g;
        // The statuses are copied before they are printed, and the list is cleared once all are
        // printed.
        for (ClientPlayerEntity.Status status : List.copyOf(clientPlayer.statuses())) {
            // A status flagged as action bar is labelled so, and any other is printed as chat.
            print(status.actionBar() ? "  action bar: " : "  chat: ", status.message().getString());
        }
        clientPlayer.statuses().clear();

        StringBuilder view = new StringBuilder();
        Screen screen = client.field_71462_r;
        // The open screen's title comes from func_231171_q_.
        view.append(screen == null ? "  (no screen)\n" : "  screen: " + screen.func_231171_q_().getString() + "\n");
        // The drawn pieces, a line per height, left to right.
        Map<Integer, List<FontRenderer.Drawn>> rows = new TreeMap<>();
        // Rendering uses the last click point, so whatever depends on the pointer is drawn as at
        // that click.
        for (FontRenderer.Drawn drawn : client.render(mouseX, mouseY)) {
            // Blank pieces are dropped, and a height with only blank pieces gets no line.
            if (!drawn.text().isBlank()) {
                // The TreeMap keeps heights in ascending y order, so rows print from top to
                // bottom.
                rows.computeIfAbsent(drawn.y(), y -> new ArrayList<>()).add(drawn);
            }
        }
        rows.forEach((y, pieces) -> {
            pieces.sort((a, b) -> Integer.compare(a.x(), b.x()));
            // A row prints like "  |20: 4>Hello 60>World", each piece as its x, then >, then its
            // text.
            view.append("  |").append(y).append(':');
            pieces.forEach(piece -> view.append(' ').append(piece.x()).append('>').append(piece.text()));
            view.append('\n');
        });
        // The view is printed only when it differs from the last one; chat and status lines above
        // are always printed.
        if (!view.toString().equals(lastView)) {
            lastView = view.toString();
            out.print(lastView);
        }
    }

    private void print(String label, String text) {
        // Continuation lines are indented by the label's length: after "  chat: ", 8 characters,
        // each following line gets 8 spaces.
        out.println(label + text.replace("\n", "\n" + " ".repeat(label.length())));
    }
}
