package telretra.compat.locale;

import net.minecraft.entity.player.ServerPlayerEntity;

/**
 * The server's bookkeeping of each viewer's locale. This keeps the most recent locale reported
 * by each player, keyed by their unique id, until the player leaves.
 */
public final class ClientLocale {

    /** The default locale, for a viewer who has not reported one. */
    private static final String UNKNOWN = "en_us";

    /**
     * One store is shared by every viewer, since it is static and created once with the class.
     */
    private static final LanguageStore STORE = new LanguageStore();

    private ClientLocale() {
    }

    /**
     * Whether a freshly connected viewer is yet to report a locale.
     *
     * @return always {@code true}
     */
    public static boolean needsReport() {
        return true;
    }

    /**
     * The locale of a viewer, defaulting until it reports one.
     *
     * @param player the viewing player
     * @return a Minecraft locale code
     */
    public static String of(ServerPlayerEntity player) {
        // A viewer with no stored locale, including one already forgotten by left, reads as
        // "en_us". Reading stores nothing.
        return STORE.get(player.func_110124_au()).orElse(UNKNOWN);
    }

    /**
     * Record a viewer's self-reported locale.
     *
     * @param player the viewing player
     * @param locale a Minecraft locale code
     */
    public static void reported(ServerPlayerEntity player, String locale) {
        // A later report replaces the earlier one, so only the most recent locale is kept.
        STORE.set(player.func_110124_au(), locale);
    }

    /**
     * Forget a viewer's locale once they have left.
     *
     * @param player the viewing player
     */
    public static void left(ServerPlayerEntity player) {
        STORE.forget(player.func_110124_au());
    }

}
