/*
 * Holds the wheat, seed and farmland ids, the emission of each known light source, and small rules
 * about wheat. layoutLight walks every block of a pattern, looks its id up in LUMINANCE and keeps
 * the strongest light that reaches a given cell. age reads a wheat state's age property; ripe and
 * canPlant build on it and on isAir.
 */
package telretra.content.world;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;

/** Wheat farming ids, light sources and growth helpers. */
public final class Crops {
    private Crops() {}

    public static final ContentId WHEAT = new ContentId("minecraft", "wheat");
    public static final ContentId SEEDS = new ContentId("minecraft", "wheat_seeds");
    public static final ContentId FARMLAND = new ContentId("minecraft", "farmland");
    public static final int RIPE_AGE = 7;

    public static final BlockState PLANTED = new BlockState(WHEAT);
    public static final ItemStack HARVEST = new ItemStack(WHEAT, 1);
    public static final ItemStack SEED = new ItemStack(SEEDS, 1);

    public static final int MIN_LIGHT = 8;

    /** Light emitted by each light-source block. */
    public static final Map<ContentId, Integer> LUMINANCE = Collections.unmodifiableMap(new TreeMap<>(RuntimeCompat.mapOfEntries(
            RuntimeCompat.mapEntry(ContentId.parse("minecraft:glowstone"), 15),
            RuntimeCompat.mapEntry(ContentId.parse("minecraft:sea_lantern"), 15),
            RuntimeCompat.mapEntry(ContentId.parse("minecraft:lantern"), 15),
            RuntimeCompat.mapEntry(ContentId.parse("minecraft:jack_o_lantern"), 15),
            RuntimeCompat.mapEntry(ContentId.parse("minecraft:shroomlight"), 15),
            RuntimeCompat.mapEntry(ContentId.parse("minecraft:torch"), 14),
            RuntimeCompat.mapEntry(ContentId.parse("minecraft:wall_torch"), 14),
            RuntimeCompat.mapEntry(ContentId.parse("minecraft:end_rod"), 14),
            RuntimeCompat.mapEntry(ContentId.parse("minecraft:soul_lantern"), 10),
            RuntimeCompat.mapEntry(ContentId.parse("minecraft:soul_torch"), 10),
            RuntimeCompat.mapEntry(ContentId.parse("minecraft:soul_wall_torch"), 10))));

    /**
     * The light a layout spreads to {@code cell}: the greatest of each source's emission less the
     * Manhattan distance to it, never below zero.
     */
    public static int layoutLight(BlockPattern pattern, BlockPos cell) {
        // Starting at zero keeps the result from going negative, and a layout with no listed
        // source yields 0.
        var light = 0;
        for (var block : pattern.blocks().entrySet()) {
            var emission = LUMINANCE.get(block.getValue().id());
            // Blocks not in LUMINANCE emit nothing and are skipped.
            if (emission == null) continue;
            var position = block.getKey();
            // For example, a glowstone (15) offset by (1, 2, 0) is 3 away and gives 12, while a
            // torch (14) 10 away gives 4, so the cell gets 12.
            var distance = Math.abs(position.x() - cell.x()) + Math.abs(position.y() - cell.y()) + Math.abs(position.z() - cell.z());
            light = Math.max(light, emission - distance);
        }
        return light;
    }

    /** The wheat growth stage: -1 for other blocks, 0 when the age is missing or malformed. */
    public static int age(BlockState state) {
        if (!state.id().equals(WHEAT)) return -1;
        var stored = state.properties().get("age");
        // A wheat state with no age property counts as freshly planted.
        if (stored == null) return 0;
        // "age=3" gives 3, and "age=x" gives 0.
        try { return Integer.parseInt(stored); } catch (NumberFormatException malformed) { return 0; }
    }

    /**
     * Only an age of exactly RIPE_AGE counts, so 8 is not ripe.
     */
    public static boolean ripe(BlockState state) { return age(state) == RIPE_AGE; }
    /**
     * The target cell must be air and the block below it farmland; properties of the farmland are
     * ignored.
     */
    public static boolean canPlant(BlockState cell, BlockState below) { return cell.isAir() && below.id().equals(FARMLAND); }

}
