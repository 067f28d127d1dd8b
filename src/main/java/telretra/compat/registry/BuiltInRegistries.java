/*
 * Provides id lookups for items, blocks and this package's entity types. Each Lookup pairs a key
 * function with a value function and an existence test. The item and block lookups sit on the
 * Forge registries and translate through the FLAT table in both directions, so callers see and
 * pass flattened ids while Forge receives its own registry names.
 */
package telretra.compat.registry;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

public final class BuiltInRegistries {
    private BuiltInRegistries() { }

    public static final class Lookup<T> {
        private final Function<T, ResourceLocation> keyOf;
        private final Function<ResourceLocation, T> valueOf;
        private final Predicate<ResourceLocation> has;

        Lookup(Function<T, ResourceLocation> keyOf,
               Function<ResourceLocation, T> valueOf,
               Predicate<ResourceLocation> has) {
            this.keyOf = keyOf;
            this.valueOf = valueOf;
            this.has = has;
        }

        public ResourceLocation getKey(T value) {
            return keyOf.apply(value);
        }

        public Optional<T> getOptional(ResourceLocation id) {
            // The existence test runs first, so an unknown id gives empty without calling the
            // value function; a registered id whose value is null also gives empty.
            return has.test(id) ? Optional.ofNullable(valueOf.apply(id)) : Optional.empty();
        }
    }

    /** Flattened ids paired with their 1.12.2 registry names. */
    private static final String[][] FLAT = {
            {"minecraft:oak_planks", "minecraft:planks"},
            {"minecraft:stone_bricks", "minecraft:stonebrick"},
    };

    /**
     * Maps a registry name to its flattened id, e.g. minecraft:planks becomes
     * minecraft:oak_planks; any other id, including null, is returned unchanged.
     */
    private static net.minecraft.util.ResourceLocation flatten(net.minecraft.util.ResourceLocation id) {
        for (String[] pair : FLAT) {
            if (id != null && id.toString().equals(pair[1])) {
                return new net.minecraft.util.ResourceLocation(pair[0]);
            }
        }
        return id;
    }

    /**
     * Reverses flatten before a Forge lookup: minecraft:stone_bricks becomes minecraft:stonebrick,
     * and unlisted ids pass through.
     */
    private static net.minecraft.util.ResourceLocation unflatten(net.minecraft.util.ResourceLocation id) {
        for (String[] pair : FLAT) {
            if (id != null && id.toString().equals(pair[0])) {
                return new net.minecraft.util.ResourceLocation(pair[1]);
            }
        }
        return id;
    }

    public static final Lookup<Item> ITEM = new Lookup<>(
            item -> flatten(ForgeRegistries.ITEMS.getKey(item)),
            id -> ForgeRegistries.ITEMS.getValue(unflatten(id)),
            id -> ForgeRegistries.ITEMS.containsKey(unflatten(id)));
    /** Two of the fluid blocks report the key of their counterpart block. */
    private static net.minecraft.util.ResourceLocation blockKey(Block block) {
        // Two blocks are swapped for their counterparts before the key lookup, so both members of
        // each pair report the same key.
        Block canon = block == Blocks.field_150356_k ? Blocks.field_150353_l
                : block == Blocks.field_150358_i ? Blocks.field_150355_j : block;
        return ForgeRegistries.BLOCKS.getKey(canon);
    }

    public static final Lookup<Block> BLOCK = new Lookup<>(
            block -> flatten(blockKey(block)),
            id -> ForgeRegistries.BLOCKS.getValue(unflatten(id)),
            id -> ForgeRegistries.BLOCKS.containsKey(unflatten(id)));
    /**
     * Both functions search the entity types from Registrar.entityTypes() on every call; the first
     * type with an equal id wins, and no match gives null or false.
     */
    public static final Lookup<EntityType<?>> ENTITY_TYPE = new Lookup<>(
            EntityType::id,
            id -> Registrar.entityTypes().stream().filter(t -> t.id().equals(id)).findFirst().orElse(null),
            id -> Registrar.entityTypes().stream().anyMatch(t -> t.id().equals(id)));
}
