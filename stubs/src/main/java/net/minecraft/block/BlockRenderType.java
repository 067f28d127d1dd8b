// Stand-in for the host game (Minecraft 1.16.5): how a block is drawn, written from the mod's calls alone.
package net.minecraft.block;

public enum BlockRenderType {
    INVISIBLE,
    MODEL
}
