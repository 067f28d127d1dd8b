/*
 * Holds the single item option, the maximum stack size: DEFAULT covers the common 64, and stacking
 * covers any other size.
 */
package telretra.compat.registry;

/** How {@link Registrar#item} builds an item: its maximum stack size. */
public record ItemSettings(int stackSize) {

    /** A full stack of 64. */
    public static final ItemSettings DEFAULT = new ItemSettings(64);

    /** Items stacking to {@code stackSize}. */
    public static ItemSettings stacking(int stackSize) {
        return new ItemSettings(stackSize);
    }
}
