// Stand-in for the Forge host (1.16.5), client side: registers entity renderers.
package net.minecraftforge.fml.client.registry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;

/** Entity renderer factories by entity type. They are kept, never called: nothing is painted here. */
public final class RenderingRegistry {
    private static final Map<EntityType<?>, IRenderFactory<?>> FACTORIES = new LinkedHashMap<>();

    private RenderingRegistry() {
    }

    /** Registers {@code factory} for the entities of {@code type}. */
    public static synchronized <T extends Entity> void registerEntityRenderingHandler(EntityType<? extends T> type, IRenderFactory<? super T> factory) {
        FACTORIES.put(type, factory);
    }
}
