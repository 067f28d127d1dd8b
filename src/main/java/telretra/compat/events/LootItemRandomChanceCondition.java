/*
 * Holds a probability that LootPool.Builder.when copies into the pool's single RandomChance
 * condition; the float is stored as given.
 */
package telretra.compat.events;

public final class LootItemRandomChanceCondition {
    private final float chance;

    private LootItemRandomChanceCondition(float chance) {
        this.chance = chance;
    }

    public static LootItemRandomChanceCondition randomChance(float chance) {
        return new LootItemRandomChanceCondition(chance);
    }

    float chance() {
        return chance;
    }
}
