// Stand-in for the host game (Minecraft 1.16.5): a particle without options; inert, written from the mod's calls alone.
package net.minecraft.particles;

public class BasicParticleType implements IParticleData {
    private final String name;

    public BasicParticleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
