// Stand-in for the game's client (Minecraft 1.16.5): the client, with the state the mod reads. Nothing
// is painted: drawing is recorded as text by the font (see render). The methods after "driving
// methods" are the stand-in's own, for whoever plays the game's part (the example): start, join,
// leave, runTick, keyPressed and render.
package net.minecraft.client;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.gui.toasts.ToastGui;
import net.minecraft.client.network.play.ClientPlayNetHandler;
import net.minecraft.client.renderer.BlockRendererDispatcher;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.NetworkManager;
import net.minecraft.resources.ResourcePackList;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.jspecify.annotations.Nullable;

/**
 * The one client. The thread that {@linkplain #start starts} it is the client thread: work handed to
 * {@link #execute} from any thread waits for the next {@link #runTick}, which runs it there.
 */
public class Minecraft implements Executor {
    /** Whether the game runs on macOS (where shortcuts use Command). */
    public static final boolean field_142025_a = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");

    private static @Nullable Minecraft instance;

    /** The game folder. */
    public final File field_71412_D;
    public final GameSettings field_71474_y = new GameSettings();
    public final KeyboardListener field_195559_v = new KeyboardListener();
    public final FontRenderer field_71466_p = new FontRenderer();
    public @Nullable ClientPlayerEntity field_71439_g;
    public @Nullable ClientWorld field_71441_e;
    /** The open screen, or null. */
    public @Nullable Screen field_71462_r;

    private final MainWindow window = new MainWindow();
    private final TextureManager textures = new TextureManager();
    private final SoundHandler sounds = new SoundHandler();
    private final ItemRenderer items = new ItemRenderer();
    private final EntityRendererManager entityRenderers = new EntityRendererManager();
    private final BlockRendererDispatcher blockRenderers = new BlockRendererDispatcher();
    private final ToastGui toasts = new ToastGui(this);
    private final ResourcePackList packs = new ResourcePackList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread;
    private @Nullable ClientPlayNetHandler connection;
    private @Nullable ServerPlayerEntity serverPlayer;
    private long ticks;

    private Minecraft(File gameDir) {
        this.field_71412_D = gameDir;
        this.thread = Thread.currentThread();
    }

    /** The client. */
    public static Minecraft func_71410_x() {
        Minecraft client = instance;
        if (client == null) {
            // Throws before start, unlike the game, which returns its static field unchecked.
            throw new IllegalStateException("the client has not been started");
        }
        return client;
    }

    /** Opens {@code screen} (null closes the open one): the old screen is told it is removed, the new one is sized and initialised. */
    public void func_147108_a(@Nullable Screen screen) {
        Screen old = field_71462_r;
        if (old != null) {
            old.func_231164_f_();
        }
        // Null simply closes here, while the game swaps in the main menu when there is no world
        // and the death screen for a dead player, and Forge's GuiOpenEvent may cancel or replace
        // the screen.
        field_71462_r = screen;
        if (screen != null) {
            screen.func_231158_b_(this, window.func_198107_o(), window.func_198087_p());
        }
    }

    /** The play connection, or null when not connected. */
    public @Nullable ClientPlayNetHandler func_147114_u() {
        return connection;
    }

    public MainWindow func_228018_at_() {
        return window;
    }

    public TextureManager func_110434_K() {
        return textures;
    }

    public SoundHandler func_147118_V() {
        return sounds;
    }

    public ItemRenderer func_175599_af() {
        return items;
    }

    public EntityRendererManager func_175598_ae() {
        return entityRenderers;
    }

    public BlockRendererDispatcher func_175602_ab() {
        return blockRenderers;
    }

    public ToastGui func_193033_an() {
        return toasts;
    }

    /** The resource packs on offer. */
    public ResourcePackList func_195548_H() {
        return packs;
    }

    /** Queues {@code task} for the client thread; it runs at the start of the next tick. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    // The stand-in's own driving methods, for whoever plays the game's part. Start the client before
    // loading the mod (client setup registers key bindings with it), join once the player is logged in.

    /** Starts the client with the game folder {@code gameDir}; the calling thread is the client thread. */
    public static Minecraft start(File gameDir) {
        instance = new Minecraft(gameDir);
        return instance;
    }

    /**
     * Connects the client as {@code player} (already logged in on the integrated server) over the
     * client end {@code connection} of its loopback: the client world shows the player's level (and
     * follows it to another level at the next tick), the client player shares its profile, then the
     * logged-in event fires.
     */
    public void join(ServerPlayerEntity player, NetworkManager connection) {
        checkThread();
        serverPlayer = player;
        field_71441_e = new ClientWorld(player.func_71121_q());
        field_71439_g = new ClientPlayerEntity(field_71441_e, player.func_146103_bH());
        this.connection = new ClientPlayNetHandler(connection);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggedInEvent());
    }

    /** Disconnects: the logged-out event fires, the open screen closes, player, world and connection go. */
    public void leave() {
        checkThread();
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggedOutEvent());
        func_147108_a(null);
        field_71439_g = null;
        field_71441_e = null;
        connection = null;
        serverPlayer = null;
    }

    /**
     * One client tick: the client world follows the player to the level it is in, queued work runs,
     * then the tick's START event, the open screen's tick and the END event.
     */
    public void runTick() {
        checkThread();
        if (serverPlayer != null && !field_71441_e.views(serverPlayer.func_71121_q())) {
            field_71441_e = new ClientWorld(serverPlayer.func_71121_q());
            field_71439_g.field_70170_p = field_71441_e;
        }
        for (Runnable task; (task = tasks.poll()) != null;) {
            task.run();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (field_71462_r != null) {
            field_71462_r.func_231023_e_();
        }
        ticks++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** Ticks run so far; toasts measure their time on screen by them (50 ms each). */
    public long ticks() {
        return ticks;
    }

    /**
     * A key press: the open screen takes it; with none open, each registered key binding on that key
     * counts a press.
     */
    public void keyPressed(int key, int scancode, int modifiers) {
        checkThread();
        if (field_71462_r != null) {
            field_71462_r.func_231046_a_(key, scancode, modifiers);
        } else {
            for (KeyBinding binding : field_71474_y.keyBindings()) {
                if (binding.func_197976_a(key, scancode)) {
                    binding.press();
                }
            }
        }
    }

    /**
     * Draws one frame and returns what it wrote: the HUD (unless hidden; its overlay event fires with a
     * player in the world), the open screen with the mouse at {@code mouseX}, {@code mouseY}, then
     * the toasts.
     */
    public List<FontRenderer.Drawn> render(int mouseX, int mouseY) {
        checkThread();
        field_71466_p.clearDrawn();
        if (field_71439_g != null && !field_71474_y.field_74319_N) {
            MatrixStack pose = new MatrixStack();
            // Only this one Post event, for BOSSHEALTH, fires here, while Forge's in-game overlay
            // posts Pre and Post for each element and for ALL.
            MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Post(pose, RenderGameOverlayEvent.ElementType.BOSSHEALTH));
        }
        if (field_71462_r != null) {
            field_71462_r.func_230430_a_(new MatrixStack(), mouseX, mouseY, 0.0F);
        }
        toasts.render(new MatrixStack());
        return List.copyOf(field_71466_p.drawn());
    }

    private void checkThread() {
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("not on the client thread");
        }
    }
}
