// Stand-in for the Forge host (1.16.5): the loader's part, for whoever plays it (the example). It
// constructs a @Mod class as the loader does and fires the loading events in order.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Loads one mod: sets the side and the game folder, constructs the mod's main class with its own
 * mod event bus, registers the {@link Mod.EventBusSubscriber} classes of its mod file, then fires
 * the registry events (blocks, items, tile entity types, entity types), common setup and, on the
 * client, client setup, running each setup event's queued work once its listeners have run.
 */
public final class ModLoader {
    private final ModContainer container;
    private final IEventBus modBus;

    private ModLoader(ModContainer container, IEventBus modBus) {
        this.container = container;
        this.modBus = modBus;
    }

    /**
     * Loads {@code modClass}, whose resources are in {@code modFile} (its jar or classes folder),
     * on side {@code dist} with the game folder {@code gameDir}.
     */
    public static ModLoader load(Class<?> modClass, Path modFile, Path gameDir, Dist dist) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) {
            throw new IllegalArgumentException(modClass.getName() + " is not marked @Mod");
        }
        FMLEnvironment.dist = dist;
        FMLPaths.setup(gameDir);
        ModContainer container = new ModContainer(mod.value());
        ModFile file = new ModFile(modFile);
        ModList.get().add(container, new ModFileInfo(file));
        IEventBus modBus = new EventBus();
        FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(modBus));
        try {
            Constructor<?> constructor = modClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            container.setMod(constructor.newInstance());
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            throw new IllegalStateException("constructing " + modClass.getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot construct " + modClass.getName(), e);
        } finally {
            FMLJavaModLoadingContext.set(null);
        }
        for (Class<?> subscriber : subscribers(file, modClass.getClassLoader())) {
            Mod.EventBusSubscriber marked = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
            // Only the side is checked here and the modid element is ignored, whereas Forge also
            // skips a subscriber whose modid names another mod.
            if (marked == null || !java.util.Arrays.asList(marked.value()).contains(dist)) {
                continue;
            }
            (marked.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(subscriber);
        }
        ModLoader loader = new ModLoader(container, modBus);
        // Only these four registry events are posted, in this order, whereas Forge posts a
        // register event for every registry.
        modBus.post(new RegistryEvent.Register<>(ForgeRegistries.BLOCKS));
        modBus.post(new RegistryEvent.Register<>(ForgeRegistries.ITEMS));
        modBus.post(new RegistryEvent.Register<>(ForgeRegistries.TILE_ENTITIES));
        modBus.post(new RegistryEvent.Register<>(ForgeRegistries.ENTITIES));
        FMLCommonSetupEvent common = new FMLCommonSetupEvent();
        // The setup listeners and then their queued work run here on the calling thread, whereas
        // Forge dispatches setup events to the mods in parallel on worker threads.
        modBus.post(common);
        common.runWork();
        if (dist == Dist.CLIENT) {
            FMLClientSetupEvent client = new FMLClientSetupEvent();
            modBus.post(client);
            client.runWork();
        }
        return loader;
    }

    /**
     * The classes of {@code file} marked {@link Mod.EventBusSubscriber}: the class files are read for
     * the annotation's name, and only the classes that carry it are loaded.
     */
    private static List<Class<?>> subscribers(ModFile file, ClassLoader loader) {
        String marker = "L" + Mod.EventBusSubscriber.class.getName().replace('.', '/') + ";";
        Path root = file.findResource("");
        List<Class<?>> found = new ArrayList<>();
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.filter(p -> p.toString().endsWith(".class")).toList()) {
                if (new String(Files.readAllBytes(path), StandardCharsets.ISO_8859_1).contains(marker)) {
                    String name = root.relativize(path).toString().replace('/', '.');
                    found.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, loader));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read the mod file " + file.getFilePath(), e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("cannot load a subscriber of " + file.getFilePath(), e);
        }
        return found;
    }

    public ModContainer container() {
        return container;
    }

    /** The mod's own event bus. */
    public IEventBus modBus() {
        return modBus;
    }
}
