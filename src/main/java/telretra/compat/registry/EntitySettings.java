/*
 * Carries an entity type's hitbox size and tracking interval.
 */
package telretra.compat.registry;

/**
 * How {@link Registrar#entity} builds an entity type: its hitbox and how often, in ticks, the
 * server pushes its position to clients.
 */
public record EntitySettings(float width, float height, int updateInterval) {

    /** A hitbox of {@code width} by {@code height}, its position pushed every tick. */
    public static EntitySettings sized(float width, float height) {
        // An interval of 1 sends the position every tick; a larger interval sends it less often.
        return new EntitySettings(width, height, 1);
    }
}
