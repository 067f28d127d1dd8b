// Stand-in for the host game (Minecraft 1.16.5): conditions on an entity; inert, written from the mod's calls alone.
package net.minecraft.advancements.criterion;

public class EntityPredicate {
    private EntityPredicate() {
    }

    /** All of a list of conditions on the player; here always met. */
    public static class AndPredicate {
    }
}
