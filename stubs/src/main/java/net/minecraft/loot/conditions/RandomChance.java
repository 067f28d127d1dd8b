// Stand-in for the host game (Minecraft 1.16.5): a loot condition met with a chance; inert, written from the mod's calls alone.
package net.minecraft.loot.conditions;

public final class RandomChance {
    private final float chance;

    private RandomChance(float chance) {
        this.chance = chance;
    }

    /**
     * Returns the condition itself; the game's method returns a condition builder.
     */
    public static RandomChance func_216004_a(float chance) {
        return new RandomChance(chance);
    }

    @Override
    public String toString() {
        return "RandomChance{" + chance + "}";
    }
}
