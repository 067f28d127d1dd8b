// Stand-in for the Minecraft host (1.16.5): the built-in registries, written from the mod's calls alone.
package net.minecraft.util.registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.entity.EntityType;
import net.minecraft.item.Item;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraftforge.registries.IForgeRegistryEntry;

import org.jspecify.annotations.Nullable;

/** Entries by id and ids by entry, with a number per entry in the order they were registered. */
public class Registry<T> {
    /** The key of the dimension (level) registry. */
    public static final RegistryKey<Registry<World>> field_239699_ae_ = RegistryKey.ofRegistry(new ResourceLocation("dimension"));
    /** The key of the item registry. */
    public static final RegistryKey<Registry<Item>> field_239714_o_ = RegistryKey.ofRegistry(new ResourceLocation("item"));
    /** The blocks. */
    public static final Registry<Block> field_212618_g = new Registry<>(RegistryKey.ofRegistry(new ResourceLocation("block")));
    /** The items. */
    public static final Registry<Item> field_212630_s = new Registry<>(field_239714_o_);
    /** The entity types. */
    public static final Registry<EntityType<?>> field_212629_r = new Registry<>(RegistryKey.ofRegistry(new ResourceLocation("entity_type")));
    /** The custom statistics (ids of themselves). */
    public static final Registry<ResourceLocation> field_212623_l = new Registry<>(RegistryKey.ofRegistry(new ResourceLocation("custom_stat")));

    private final RegistryKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();
    private final Map<T, Integer> numbers = new HashMap<>();
    private final List<T> byNumber = new ArrayList<>();

    public Registry(RegistryKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** This registry's key. */
    public RegistryKey<? extends Registry<T>> key() {
        return key;
    }

    /** Registers {@code value} under {@code id}, replacing what was there. */
    public static <V, T extends V> T func_218322_a(Registry<V> registry, ResourceLocation id, T value) {
        registry.put(id, value);
        return value;
    }

    /** Files {@code value} under {@code id}; an unnamed registry entry takes the id as its name. */
    public synchronized void put(ResourceLocation id, T value) {
        T old = byId.put(id, value);
        if (old != null) {
            ids.remove(old);
            int number = numbers.remove(old);
            byNumber.set(number, value);
            numbers.put(value, number);
        } else {
            numbers.put(value, byNumber.size());
            byNumber.add(value);
        }
        ids.put(value, id);
        if (value instanceof IForgeRegistryEntry<?> entry && entry.getRegistryName() == null) {
            entry.setRegistryName(id);
        }
    }

    /** The id of {@code value}, or null when it is not registered. */
    public synchronized @Nullable ResourceLocation func_177774_c(T value) {
        // Null for an unregistered value in every registry here; in Minecraft the block, item and
        // entity-type registries are defaulted and give their default entry's id instead.
        return ids.get(value);
    }

    /** The entry registered under {@code id}. */
    public synchronized Optional<T> func_241873_b(@Nullable ResourceLocation id) {
        return id == null ? Optional.empty() : Optional.ofNullable(byId.get(id));
    }

    /** The number of {@code value}, or -1 when it is not registered. */
    public synchronized int func_148757_b(@Nullable T value) {
        // -1 everywhere here, where Minecraft's defaulted registries give their default entry's
        // number.
        Integer number = value == null ? null : numbers.get(value);
        return number == null ? -1 : number;
    }

    /** The registered ids. */
    public synchronized Set<ResourceLocation> keySet() {
        return Set.copyOf(byId.keySet());
    }
}
