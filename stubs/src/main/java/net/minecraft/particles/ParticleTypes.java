// Stand-in for the host game (Minecraft 1.16.5): the particles the mod shows; inert, written from the mod's calls alone.
package net.minecraft.particles;

public final class ParticleTypes {
    public static final BasicParticleType field_197597_H = new BasicParticleType("particle#197597");
    public static final BasicParticleType field_197601_L = new BasicParticleType("particle#197601");
    public static final BasicParticleType field_197614_g = new BasicParticleType("particle#197614");
    public static final BasicParticleType field_197629_v = new BasicParticleType("particle#197629");
    public static final BasicParticleType field_197632_y = new BasicParticleType("particle#197632");
    public static final BasicParticleType field_197633_z = new BasicParticleType("particle#197633");

    private ParticleTypes() {
    }
}
