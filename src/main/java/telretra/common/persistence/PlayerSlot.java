package telretra.common.persistence;

import com.mojang.serialization.Codec;

import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.ResourceLocation;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;

/**
 * Typed access to one Telretra-owned key in a player's persisted data.
 *
 * <p>A slot bundles a namespaced id, the codec its stored value round-trips through, and the value
 * a player holds before they have ever touched it. {@link #get(ServerPlayerEntity)} therefore always
 * yields a usable value.
 *
 * <p>The backing storage is supplied at startup through {@link Factory}. Reading or writing a player
 * before a factory has been installed fails with a {@link NullPointerException}.
 *
 * <p>Data written by a newer Telretra build is read back raw, kept, and not acted upon. That is why
 * {@link #kept(ServerPlayerEntity)}, {@link #has(ServerPlayerEntity)} and
 * {@link #readOnly(ServerPlayerEntity)} exist beside {@link #get(ServerPlayerEntity)}: a caller can
 * see that such data is there, and {@link #set set} refuses to overwrite it.
 *
 * @param <T> the value a player carries
 */
public final class PlayerSlot<T> {
    private final ResourceLocation id;
    private final Codec<Kept<T>> codec;
    private final T empty;
    /**
     * Stays null until bind runs; every read and write goes through requireNonNull, so using a
     * slot before PlayerSlots.install throws a NullPointerException naming the missing factory.
     */
    private @Nullable Cell<T> cell;

    private PlayerSlot(ResourceLocation id, Codec<T> codec, T empty) {
        this.id = id;
        // The caller's codec is wrapped in Kept so an entry this build cannot decode is kept raw
        // rather than failing the whole load; the warning logs this slot's id and the decoder's
        // reason.
        this.codec = Kept.codec(codec, reason -> TelretraMod.LOGGER.warn(
                "Player data {} kept raw, read-only until a build that reads it: {}", id, reason));
        this.empty = empty;
    }

    /**
     * Declares a slot for one namespaced key.
     *
     * @param id the namespaced key
     * @param codec the codec the stored value round-trips through
     * @param empty the value a player holds before they have touched the slot
     * @param <T> the carried value type
     * @return the declared slot
     */
    public static <T> PlayerSlot<T> declare(ResourceLocation id, Codec<T> codec, T empty) {
        return new PlayerSlot<>(id, codec, empty);
    }

    /** @return this slot's namespaced key */
    public ResourceLocation id() {
        return id;
    }

    /** @return the codec the slot's value round-trips through */
    public Codec<Kept<T>> codec() {
        return codec;
    }

    /** @return this slot's empty value, as a readable entry */
    public Kept<T> initial() {
        // A typed entry, never raw, so an entry built from it is writable through set.
        return Kept.of(empty);
    }

    /**
     * Connects this slot to the runtime's per-player storage.
     *
     * @param factory the installed storage bridge
     */
    void bind(Factory factory) {
        // Replaces any earlier cell, so binding again points the slot at the newest factory.
        this.cell = factory.create(this);
    }

    /**
     * @return the player's stored entry for this slot, or {@code null} if the player has never had one
     */
    public @Nullable Kept<T> kept(ServerPlayerEntity player) {
        return Objects.requireNonNull(cell, "no PlayerSlot.Factory installed").read(player);
    }

    /**
     * Records a player's full stored entry for this slot.
     *
     * <p>Unlike {@link #set}, this accepts a read-only entry and writes it untouched, so it can restore
     * exactly what {@link #kept} saw.
     *
     * @param player the player whose data to write
     * @param value the entry to keep, raw or typed
     */
    public void keep(ServerPlayerEntity player, Kept<T> value) {
        Objects.requireNonNull(cell, "no PlayerSlot.Factory installed").write(player, value);
    }

    /**
     * @return the player's current value for this slot, or the empty value if they have never carried
     *         it or their stored entry is unreadable
     */
    public T get(ServerPlayerEntity player) {
        Kept<T> kept = kept(player);
        // Note: an unreadable (raw) entry cannot teach us the player's real value — they have none
        // this build understands — so the empty default stands in.
        return kept == null ? empty : kept.value().orElse(empty);
    }

    /**
     * @return whether the player has stored data for this slot
     */
    public boolean has(ServerPlayerEntity player) {
        // True for raw entries as well as typed ones.
        return kept(player) != null;
    }

    /**
     * @return whether the player's stored data came from a newer build and must not be acted upon
     */
    public boolean readOnly(ServerPlayerEntity player) {
        // False when the player has no entry, since instanceof fails on null.
        return kept(player) instanceof Kept.Raw;
    }

    /**
     * Replaces the player's carried value.
     *
     * <p>Honours read-only data: a player whose stored slot came from a newer build keeps it
     * untouched, the write is skipped, and the slot reports it.
     *
     * @param player the player's data
     * @param value the value the player should now hold
     * @return whether the value was recorded — {@code false} when the stored data is read-only and
     *         was left untouched
     */
    public boolean set(ServerPlayerEntity player, T value) {
        Kept<T> kept = kept(player);
        // Only a raw entry blocks the write; a missing entry or a typed one is overwritten.
        // Skipping here keeps newer-build data intact.
        if (kept instanceof Kept.Raw<T> raw) {
            TelretraMod.LOGGER.warn(
                    "Player data {} was written by a newer build and is read-only here ({}); not recorded",
                    id,
                    raw.reason());
            return false;
        }
        keep(player, Kept.of(value));
        return true;
    }

    /**
     * Transforms the player's carried value in place.
     *
     * @param change how the value should change, given what it is now
     * @return whether the value was recorded — {@code false} when the stored data is read-only and
     *         was left untouched
     */
    public boolean modify(ServerPlayerEntity player, UnaryOperator<T> change) {
        // The change runs on get's result, which is the empty value for a missing or raw entry. It
        // runs even when set then refuses the write, so any side effects of the change still
        // happen.
        return set(player, change.apply(get(player)));
    }

    /**
     * Runtime storage bridge for player slots.
     */
    public interface Factory {
        /**
         * @param slot the slot being bound
         * @param <T> the carried value type
         * @return access to that slot's stored value for any player
         */
        <T> Cell<T> create(PlayerSlot<T> slot);
    }

    /** One slot's stored value, on one player's data. */
    public interface Cell<T> {
        /**
         * @return the player's stored entry, or {@code null} if they have never had one
         */
        @Nullable
        Kept<T> read(ServerPlayerEntity player);

        /** Records the entry for the player. */
        void write(ServerPlayerEntity player, Kept<T> value);
    }
}
