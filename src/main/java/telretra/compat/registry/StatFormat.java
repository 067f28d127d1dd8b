/*
 * Chooses how a registered stat's number is formatted for display.
 */
package telretra.compat.registry;

/** How a custom stat's value is shown: a plain count, or a duration in ticks. */
public enum StatFormat {
    PLAIN,
    TIME
}
