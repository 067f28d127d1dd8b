// Stand-in for the host game (Minecraft 1.16.5): changes or drops blocks as a template is placed, written from the mod's calls alone.
package net.minecraft.world.gen.feature.template;

import org.jspecify.annotations.Nullable;

public abstract class StructureProcessor {
    /** The block to place instead of {@code block}, or null to leave it out. */
    public abstract Template.@Nullable BlockInfo process(Template.BlockInfo block);
}
