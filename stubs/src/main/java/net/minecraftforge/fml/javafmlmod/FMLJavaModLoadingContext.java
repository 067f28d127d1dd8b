// Stand-in for the Forge host (1.16.5): the loading context of the mod being constructed.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

/** The mod event bus of the mod the loader is constructing. */
public final class FMLJavaModLoadingContext {
    private static final ThreadLocal<FMLJavaModLoadingContext> CURRENT = new ThreadLocal<>();

    private final IEventBus modBus;

    public FMLJavaModLoadingContext(IEventBus modBus) {
        this.modBus = modBus;
    }

    /** The context of the mod under construction on this thread. */
    public static FMLJavaModLoadingContext get() {
        FMLJavaModLoadingContext context = CURRENT.get();
        if (context == null) {
            throw new IllegalStateException("no mod is being constructed");
        }
        return context;
    }

    /** Sets (or with null, clears) the context of the mod under construction. */
    public static void set(FMLJavaModLoadingContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    public IEventBus getModEventBus() {
        return modBus;
    }
}
