// Stand-in for the game's client (Minecraft 1.16.5): where vertices go; nothing is painted.
package com.mojang.blaze3d.vertex;

/** Takes vertices; here nothing is drawn from them. */
public interface IVertexBuilder {
}
