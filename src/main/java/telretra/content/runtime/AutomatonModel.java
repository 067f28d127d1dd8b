/*
 * Describes an automaton's hardware as immutable values, with helpers that turn the motor tier
 * into an action speed and scale action durations by it. speedPercent looks its tier up in
 * SPEED_PERCENT, and scaleTicks applies such a percentage to a base duration.
 */
package telretra.content.runtime;

import java.util.List;

import telretra.content.ContentId;

/**
 * An automaton's hardware model: its type and the hardware it runs on.
 *
 * @param type the automaton (entity) type id
 */
public record AutomatonModel(ContentId type, Hardware hardware) {

    /**
     * What a program runs on.
     *
     * @param ramBytes the RAM tier in bytes
     * @param sensorRadius the block radius of the snapshot a slice sees
     * @param antennaRange the network range
     * @param speedTier the motor tier, from 1 to {@link #SPEED_PERCENT}'s size
     */
    public record Hardware(CpuTier cpu, long ramBytes, int sensorRadius, int antennaRange, int speedTier) {

        /** The action speed of each motor tier, in percent of the base speed. */
        public static final List<Integer> SPEED_PERCENT = List.of(100, 125, 150, 200);

        /** Hardware with the base motor. */
        public Hardware(CpuTier cpu, long ramBytes, int sensorRadius, int antennaRange) {
            // Tier 1, which is 100% speed.
            this(cpu, ramBytes, sensorRadius, antennaRange, 1);
        }

        /** Base hardware of {@code ramKib} KiB with the default sensor radius (8) and no antenna. */
        public static Hardware of(CpuTier cpu, long ramKib) {
            // For example, 64 KiB gives 65536 bytes.
            return new Hardware(cpu, ramKib * 1024L, 8, 0);
        }

        /** The action speed of this motor tier, in percent. */
        public int speedPercent() {
            // Tier 1 maps to 100 and tier 4 to 200. A tier outside 1 to 4 makes List.get throw
            // IndexOutOfBoundsException.
            return SPEED_PERCENT.get(speedTier - 1);
        }

        /**
         * The ticks an action of {@code ticks} base ticks takes at {@code speedPercent}: rounded up,
         * never below one. For example, 4 ticks at 150% take 3.
         */
        public static int scaleTicks(int ticks, int speedPercent) {
            // Computes ceil(ticks * 100 / speedPercent) in long arithmetic so the product does not
            // overflow. For example, 4 ticks at 150% gives (400 + 149) / 150 = 3, and 0 ticks
            // gives 0, which is raised to 1.
            return (int) Math.max(1L, ((long) ticks * 100L + speedPercent - 1) / speedPercent);
        }
    }
}
