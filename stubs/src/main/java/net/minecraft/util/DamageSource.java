// Stand-in for the Minecraft host (1.16.5): the cause of damage.
package net.minecraft.util;

/** A kind of damage, by name. */
public class DamageSource {
    private final String type;

    public DamageSource(String type) {
        this.type = type;
    }

    public String type() {
        return type;
    }
}
