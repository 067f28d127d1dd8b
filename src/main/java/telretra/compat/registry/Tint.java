/*
 * Lists the map colours the mod's blocks may ask the registrar for.
 */
package telretra.compat.registry;

/** The map color a block shows, mapped to the host's colors by {@link Registrar}. */
public enum Tint {
    METAL,
    COLOR_GREEN,
    WOOD,
    DIAMOND,
    COLOR_BLACK,
    COLOR_ORANGE
}
