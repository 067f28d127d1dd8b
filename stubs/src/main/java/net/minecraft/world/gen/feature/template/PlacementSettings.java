// Stand-in for the host game (Minecraft 1.16.5): how a template is placed, written from the mod's calls alone.
package net.minecraft.world.gen.feature.template;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the game's settings, there is no rotation, mirror or bounding box to set.
 */
public class PlacementSettings {
    private boolean ignoreEntities;
    private boolean knownShape;
    private final List<StructureProcessor> processors = new ArrayList<>();

    public PlacementSettings func_186222_a(boolean ignoreEntities) {
        this.ignoreEntities = ignoreEntities;
        return this;
    }

    public PlacementSettings func_215223_c(boolean knownShape) {
        this.knownShape = knownShape;
        return this;
    }

    public PlacementSettings func_215222_a(StructureProcessor processor) {
        processors.add(processor);
        return this;
    }

    boolean ignoreEntities() {
        return ignoreEntities;
    }

    List<StructureProcessor> processors() {
        return processors;
    }
}
