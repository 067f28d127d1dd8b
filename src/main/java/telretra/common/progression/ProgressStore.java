package telretra.common.progression;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.entity.player.ServerPlayerEntity;

import telretra.common.persistence.PlayerSlots;
import telretra.content.progression.PlayerProgress;

/**
 * Where a player's campaign progress lives at runtime. Two shapes: persisted on the player entity, or an in-memory map. The process-wide one can be swapped
 * ({@link #install(ProgressStore)}) and every call site stays.
 *
 * <p>The contract is load-then-set: read the entry, push it through the {@link PlayerProgress} transitions, write it back.
 */
public interface ProgressStore {

	/** Current progress. */
	PlayerProgress get(ServerPlayerEntity player);

	/** Overwrites the entry. */
	void set(ServerPlayerEntity player, PlayerProgress progress);

	/** True only when an entry was actually stored — lets callers distinguish "fresh" from "default". */
	boolean has(ServerPlayerEntity player);

	/** The store in force. Defaults to in-memory. */
	static ProgressStore global() {
		// Callers that keep the returned store go on using it after a later install. Only later
		// calls see the swap.
		return Holder.global;
	}

	/** Swaps the process-wide store. */
	@SuppressFBWarnings(value = "EI_EXPOSE_STATIC_REP2",
			justification = "the seam that swaps the process-wide store; the store is the mutable state")
	static void install(ProgressStore store) {
		Holder.global = store;
	}

	/**
	 * A store that persists on the player entity itself and pushes each change to the client through {@code sync}. The concrete sync is supplied by the caller,
	 * so nothing here imports one.
	 */
	static ProgressStore onSlot(BiConsumer<ServerPlayerEntity, PlayerProgress> sync) {
		return new OnSlot(sync);
	}

	/** A fresh in-memory store, private to the caller. */
	static ProgressStore inMemory() {
		return new InMemory();
	}

	/** Slot-backed: progress lives in the player's progress slot and is synced whenever a set changes it. */
	final class OnSlot implements ProgressStore {

		private final BiConsumer<ServerPlayerEntity, PlayerProgress> sync;

		OnSlot(BiConsumer<ServerPlayerEntity, PlayerProgress> sync) {
			this.sync = sync;
		}

		@Override
		public PlayerProgress get(ServerPlayerEntity player) {
			return PlayerSlots.PROGRESS.get(player);
		}

		@Override
		public void set(ServerPlayerEntity player, PlayerProgress progress) {
			// The sync runs only when the slot's set returns true. A false result pushes nothing
			// to the client.
			if (PlayerSlots.PROGRESS.set(player, progress)) {
				this.sync.accept(player, progress);
			}
		}

		@Override
		public boolean has(ServerPlayerEntity player) {
			return PlayerSlots.PROGRESS.has(player);
		}
	}

	/**
	 * All progress in one map keyed by player UUID; players without an entry read as empty progress.
	 */
	final class InMemory implements ProgressStore {

		private final Map<UUID, PlayerProgress> byPlayer = new HashMap<>();

		InMemory() {
		}

		@Override
		public PlayerProgress get(ServerPlayerEntity player) {
			// All three entry points key by this UUID, so they share the same entry.
			return this.get(player.func_110124_au());
		}

		@Override
		public void set(ServerPlayerEntity player, PlayerProgress progress) {
			this.set(player.func_110124_au(), progress);
		}

		@Override
		public boolean has(ServerPlayerEntity player) {
			return this.has(player.func_110124_au());
		}

		PlayerProgress get(UUID player) {
			// The default is returned without being stored, so has() stays false after a get.
			return this.byPlayer.getOrDefault(player, PlayerProgress.empty());
		}

		void set(UUID player, PlayerProgress progress) {
			// Replaces any earlier entry. This store has no sync step, so nothing is pushed to a
			// client.
			this.byPlayer.put(player, progress);
		}

		boolean has(UUID player) {
			// True for any stored entry, even one equal to empty progress. This is what tells a
			// stored value apart from the default.
			return this.byPlayer.containsKey(player);
		}
	}

	/** Holds the process-wide store. */
	final class Holder {

		/**
		 * Starts in-memory, so progress is neither persisted nor synced until install swaps in
		 * another store.
		 */
		static ProgressStore global = ProgressStore.inMemory();

		private Holder() {
		}
	}
}
