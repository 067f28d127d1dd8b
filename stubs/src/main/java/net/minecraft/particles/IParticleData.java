// Stand-in for the host game (Minecraft 1.16.5): a particle to show; inert, written from the mod's calls alone.
package net.minecraft.particles;

public interface IParticleData {
}
