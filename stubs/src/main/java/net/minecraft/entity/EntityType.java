// Stand-in for the host game (Minecraft 1.16.5): a kind of entity and its factory, written from the mod's calls alone.
package net.minecraft.entity;

import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraftforge.registries.ForgeRegistryEntry;

import org.jspecify.annotations.Nullable;

/**
 * Keeps only the factory, classification, width, height, update interval and a name, whereas the
 * game's entity type also carries fire immunity, client tracking range, loot table and more.
 */
public class EntityType<T extends Entity> extends ForgeRegistryEntry<EntityType<?>> {
    private final IFactory<T> factory;
    private final EntityClassification classification;
    private final float width;
    private final float height;
    private final int updateInterval;
    private final String name;

    private EntityType(IFactory<T> factory, EntityClassification classification, float width, float height, int updateInterval, String name) {
        this.factory = factory;
        this.classification = classification;
        this.width = width;
        this.height = height;
        this.updateInterval = updateInterval;
        this.name = name;
    }

    /** A new entity of this type in the level, not yet added to it. */
    public @Nullable T func_200721_a(World level) {
        return factory.create(this, level);
    }

    float width() {
        return width;
    }

    float height() {
        return height;
    }

    /** The translation key: {@code entity.<namespace>.<path>}. */
    String descriptionId() {
        ResourceLocation id = getRegistryName();
        // When the type has no registry name, this stub falls back to the builder's name, whereas
        // the game builds this key from the vanilla entity registry's id and has no such fallback.
        if (id == null) {
            id = new ResourceLocation(name);
        }
        return "entity." + id.func_110624_b() + "." + id.func_110623_a();
    }

    @Override
    public String toString() {
        return "EntityType{" + name + "}";
    }

    /** Makes an entity of a type in a level. */
    @FunctionalInterface
    public interface IFactory<T extends Entity> {
        @Nullable T create(EntityType<T> type, World level);
    }

    public static final class Builder<T extends Entity> {
        private final IFactory<T> factory;
        private final EntityClassification classification;
        private float width = 0.6F;
        private float height = 1.8F;
        private int updateInterval = 3;

        private Builder(IFactory<T> factory, EntityClassification classification) {
            this.factory = factory;
            this.classification = classification;
        }

        public static <T extends Entity> Builder<T> func_220322_a(IFactory<T> factory, EntityClassification classification) {
            return new Builder<>(factory, classification);
        }

        public Builder<T> func_220321_a(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> func_233608_b_(int ticks) {
            this.updateInterval = ticks;
            return this;
        }

        /** The type, named for messages by {@code name}. */
        public EntityType<T> func_206830_a(String name) {
            return new EntityType<>(factory, classification, width, height, updateInterval, name);
        }
    }
}
