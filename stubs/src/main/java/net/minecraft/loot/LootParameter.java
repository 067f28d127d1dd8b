// Stand-in for the host game (Minecraft 1.16.5): the key of one value a loot context carries, written from the mod's calls alone.
package net.minecraft.loot;

public final class LootParameter<T> {
    private final String name;

    /**
     * Keyed by a plain string, where the game's parameter holds a resource id.
     */
    LootParameter(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "<parameter " + name + ">";
    }
}
