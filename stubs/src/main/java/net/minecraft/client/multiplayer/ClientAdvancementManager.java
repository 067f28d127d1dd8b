// Stand-in for the game's client (Minecraft 1.16.5): the advancements the server sent, and the tab the
// advancements screen shows. Advancements are inert in this stand-in: none is sent.
package net.minecraft.client.multiplayer;

import net.minecraft.advancements.Advancement;
import net.minecraft.util.ResourceLocation;

import org.jspecify.annotations.Nullable;

/** The client's advancements. */
public class ClientAdvancementManager {
    private final Advancements advancements = new Advancements();
    private @Nullable Advancement selectedTab;

    /** The advancements known to the client. */
    public Advancements func_194229_a() {
        return advancements;
    }

    /** Selects the tab of {@code tab} ({@code tellServer}: whether the server is told; it is not, here). */
    public void func_194230_a(@Nullable Advancement tab, boolean tellServer) {
        selectedTab = tab;
    }

    /** Advancements by id. */
    public static final class Advancements {
        /** The advancement {@code id}, or null: none reaches the client here, so none is found. */
        public @Nullable Advancement func_192084_a(ResourceLocation id) {
            return null;
        }
    }
}
