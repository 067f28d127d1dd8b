// Stand-in for the Minecraft host (1.16.5): the known player profiles by name.
package net.minecraft.server.management;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;

import org.jspecify.annotations.Nullable;

/** Player profiles by name (case-insensitive). */
public class PlayerProfileCache {
    private final Map<String, GameProfile> byName = new ConcurrentHashMap<>();

    /** Remembers {@code profile}. */
    public void add(GameProfile profile) {
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
    }

    /** The profile named {@code name}, or null. */
    public @Nullable GameProfile func_152655_a(String name) {
        // Unknown names give null here; the game's cache asks the profile service for them.
        return byName.get(name.toLowerCase(Locale.ROOT));
    }
}
