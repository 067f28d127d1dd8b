/*
 * Bundles the three values block registration needs. The of factory fixes the machine-block
 * hardness and resistance, so only the tint varies.
 */
package telretra.compat.registry;

/** How {@link Registrar#block} builds a block: its map tint, hardness and blast resistance. */
public record BlockSettings(Tint tint, float hardness, float resistance) {

    /** A machine block of the given tint: hardness 3.5, blast resistance 6. */
    public static BlockSettings of(Tint tint) {
        return new BlockSettings(tint, 3.5F, 6.0F);
    }
}
