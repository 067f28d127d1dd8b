/*
 * Bundles an entity type's id, factory and settings; the constructor is package-private, so
 * instances are made only inside this package. The path part of the id picks the entity class
 * through EntityClasses.
 */
package telretra.compat.registry;

import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

import org.jspecify.annotations.Nullable;

/**
 * The 1.12.2 compatibility {@code EntityType}: an identity plus the entry's
 * entity factory and settings.
 */
public final class EntityType<E extends Entity> {
    private final ResourceLocation id;
    private final EntityFactory<E> factory;
    private final EntitySettings settings;

    EntityType(ResourceLocation id, EntityFactory<E> factory, EntitySettings settings) {
        this.id = id;
        this.factory = factory;
        this.settings = settings;
    }

    public ResourceLocation id() {
        return id;
    }

    public String path() {
        return id.func_110623_a();
    }

    public EntitySettings settings() {
        return settings;
    }

    /**
     * Throws IllegalArgumentException when the path has no network id in EntityClasses.
     */
    public Class<? extends Entity> entityClass() {
        return EntityClasses.of(path());
    }

    /**
     * A null world returns null without calling the factory; otherwise the factory receives this
     * type and the world.
     */
    public @Nullable E create(@Nullable World level) {
        return level == null ? null : factory.create(this, level);
    }

    @Override
    public String toString() {
        return id.toString();
    }

    @FunctionalInterface
    public interface EntityFactory<E extends Entity> {
        E create(EntityType<E> type, World level);
    }
}
