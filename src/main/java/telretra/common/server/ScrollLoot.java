/*
 * A fixed map from chest loot-table id to the chance that a Code Scroll pool passes.
 * CodeScrolls.addLoot uses chance to decide whether a table gets a pool at all.
 */
package telretra.common.server;

import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;

/// The chest loot tables that may hold a Code Scroll, with the chance
/// for each. Only built-in tables count; unlisted tables never drop one.
final class ScrollLoot {

    /**
     * Twenty entries, with chances from 0.3 to 1.0. A chance of 1.0, as for buried_treasure, means
     * the pool's condition always passes.
     */
    private static final Map<String, Float> CHANCES = RuntimeCompat.mapOfEntries(
            RuntimeCompat.mapEntry("minecraft:chests/spawn_bonus_chest", 1.0f),
            RuntimeCompat.mapEntry("minecraft:chests/buried_treasure", 1.0f),
            RuntimeCompat.mapEntry("minecraft:chests/stronghold_library", 1.0f),
            RuntimeCompat.mapEntry("minecraft:chests/simple_dungeon", 0.6f),
            RuntimeCompat.mapEntry("minecraft:chests/desert_pyramid", 0.6f),
            RuntimeCompat.mapEntry("minecraft:chests/jungle_temple", 0.6f),
            RuntimeCompat.mapEntry("minecraft:chests/village/village_desert_house", 0.4f),
            RuntimeCompat.mapEntry("minecraft:chests/village/village_plains_house", 0.4f),
            RuntimeCompat.mapEntry("minecraft:chests/village/village_taiga_house", 0.4f),
            RuntimeCompat.mapEntry("minecraft:chests/village/village_snowy_house", 0.4f),
            RuntimeCompat.mapEntry("minecraft:chests/village/village_savanna_house", 0.4f),
            RuntimeCompat.mapEntry("minecraft:chests/village/village_cartographer", 0.4f),
            RuntimeCompat.mapEntry("minecraft:chests/village/village_temple", 0.4f),
            RuntimeCompat.mapEntry("minecraft:chests/abandoned_mineshaft", 0.4f),
            RuntimeCompat.mapEntry("minecraft:chests/shipwreck_map", 0.4f),
            RuntimeCompat.mapEntry("minecraft:chests/shipwreck_supply", 0.4f),
            RuntimeCompat.mapEntry("minecraft:chests/shipwreck_treasure", 0.4f),
            RuntimeCompat.mapEntry("minecraft:chests/ruined_portal", 0.3f),
            RuntimeCompat.mapEntry("minecraft:chests/stronghold_corridor", 0.3f),
            RuntimeCompat.mapEntry("minecraft:chests/stronghold_crossing", 0.3f));

    private ScrollLoot() {
    }

    /// The chance for a table, or null when the table is not listed
    /// or is not built-in.
    static @Nullable Float chance(String table, boolean inBuiltin) {
        // A listed id with inBuiltin false still gets null, so a table from outside the built-in
        // set never receives a pool.
        return inBuiltin ? CHANCES.get(table) : null;
    }

    /**
     * Returns the map's key set, so callers see exactly the listed ids.
     */
    static Set<String> ids() {
        return CHANCES.keySet();
    }
}
