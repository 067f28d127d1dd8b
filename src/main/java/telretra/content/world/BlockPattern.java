package telretra.content.world;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import telretra.compat.RecordInfo;

// Expected structure: a block map without explicit AIR plus its overall size. Comparing
// expectations against a WorldSnapshot only reads the snapshot.
@RecordInfo({"size", "blocks"})
public record BlockPattern(BlockPos size, Map<BlockPos, BlockState> blocks) {

    public BlockPattern {
        if (size.x() <= 0 || size.y() <= 0 || size.z() <= 0) {
            throw new IllegalArgumentException("Pattern size must be > 0 on every axis: " + size);
        }
        Map<BlockPos, BlockState> copy = new TreeMap<>();
        Region extent = Region.ofSize(size.x(), size.y(), size.z());
        blocks.forEach((pos, state) -> {
            if (!extent.contains(pos)) {
                throw new IllegalArgumentException("Pattern block " + pos + " outside size " + size);
            }
            if (!state.isAir()) { // stored absence already means AIR; drop explicit ones
                copy.put(pos, state);
            }
        });
        blocks = Collections.unmodifiableMap(copy);
    }

    // Authoring form: layers[y] is a list of strings, one per z row, one char per x column;
    // each rune maps to a BlockState via the palette. AIR runes may be omitted.
    public static BlockPattern fromLayers(Map<Character, BlockState> palette,
                                          List<List<String>> layers) {
        if (layers.isEmpty() || layers.get(0).isEmpty() || layers.get(0).get(0).isEmpty()) {
            throw new IllegalArgumentException("Layers must not be empty");
        }
        int sizeY = layers.size();
        int sizeZ = layers.get(0).size();
        int sizeX = layers.get(0).get(0).length();
        Map<BlockPos, BlockState> blocks = new TreeMap<>();
        for (int y = 0; y < sizeY; y++) {
            List<String> rows = layers.get(y);
            if (rows.size() != sizeZ) {
                throw new IllegalArgumentException("Layer " + y + " has " + rows.size()
                    + " rows, expected " + sizeZ);
            }
            for (int z = 0; z < sizeZ; z++) {
                String row = rows.get(z);
                if (row.length() != sizeX) {
                    throw new IllegalArgumentException("Row " + z + " of layer " + y + " has length "
                        + row.length() + ", expected " + sizeX);
                }
                for (int x = 0; x < sizeX; x++) {
                    BlockState state = palette.get(row.charAt(x));
                    if (state == null || state.isAir()) {
                        continue; // unknown runes and AIR both default to emptiness
                    }
                    blocks.put(new BlockPos(x, y, z), state);
                }
            }
        }
        return new BlockPattern(new BlockPos(sizeX, sizeY, sizeZ), blocks);
    }

    // World region occupied when anchored at `origin` (the min corner).
    public Region regionAt(BlockPos origin) {
        return Region.ofSize(size.x(), size.y(), size.z()).translate(origin);
    }

    public BlockState blockAt(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? BlockState.AIR : state;
    }

    // How many voxels of the region anchored at `origin` disagree with the world.
    public int mismatches(WorldSnapshot snapshot, BlockPos origin) {
        int mismatches = 0;
        for (BlockPos relative : Region.ofSize(size.x(), size.y(), size.z()).positions()) {
            if (!blockAt(relative).matches(snapshot.blockAt(relative.plus(origin)))) {
                mismatches++;
            }
        }
        return mismatches;
    }

    // World positions where the world disagrees with the pattern, with the expected state.
    // Positions already correct are absent. Deterministic order.
    public NavigableMap<BlockPos, BlockState> missing(WorldSnapshot snapshot, BlockPos origin) {
        NavigableMap<BlockPos, BlockState> missing = new TreeMap<>();
        blocks.forEach((relative, state) -> {
            BlockPos absolute = relative.plus(origin);
            if (!state.matches(snapshot.blockAt(absolute))) {
                missing.put(absolute, state);
            }
        });
        return missing;
    }
}
