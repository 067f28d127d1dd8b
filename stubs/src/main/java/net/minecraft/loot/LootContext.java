// Stand-in for the host game (Minecraft 1.16.5): what a loot roll knows, written from the mod's calls alone.
package net.minecraft.loot;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class LootContext {
    private LootContext() {
    }

    /** Gathers the values of a loot roll (the host fills it when a block breaks). */
    public static class Builder {
        /**
         * This builder is made without a world, where the game's builder takes the server world.
         */
        private final Map<LootParameter<?>, Object> values = new HashMap<>();

        public <T> Builder withParameter(LootParameter<T> parameter, T value) {
            values.put(parameter, value);
            return this;
        }

        /** The value, or null when the roll does not carry it. */
        @SuppressWarnings("unchecked")
        public <T> @Nullable T func_216019_b(LootParameter<T> parameter) {
            return (T) values.get(parameter);
        }
    }
}
