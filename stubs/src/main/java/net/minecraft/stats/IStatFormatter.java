// Stand-in for the host game (Minecraft 1.16.5): how a statistic's value is shown, written from the mod's calls alone.
package net.minecraft.stats;

/**
 * Durations always show seconds here; the game's format switches units by length.
 */
@FunctionalInterface
public interface IStatFormatter {
    /** A plain number. */
    IStatFormatter field_223218_b_ = value -> String.format(java.util.Locale.ROOT, "%,d", value);
    /** A duration in ticks, shown in seconds. */
    IStatFormatter field_223221_e_ = value -> String.format(java.util.Locale.ROOT, "%.2f s", value / 20.0);

    String format(int value);
}
