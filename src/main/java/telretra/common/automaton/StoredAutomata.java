/*
 * Persists automata in server saved data as a sorted map from UUID to a Kept wrapper around each
 * Stored record, which holds the automaton data and its item list. CODEC writes that map under
 * "automata" with UUIDs as strings, and Kept.codec is handed warn as the callback it logs through.
 * put and remove change the map and then call func_76185_a, while get only reads. Callers reach
 * the shared instance through of(server), which asks SavedStores for the one registered under
 * TYPE.
 */
package telretra.common.automaton;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;

import telretra.common.TelretraMod;
import telretra.common.persistence.Kept;
import telretra.common.persistence.TelretraCodecs;
import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.compat.data.SavedStores;
import telretra.compat.data.SavedType;
import telretra.compat.data.TelretraSavedData;
import telretra.compat.stack.StackData;

/** Stored automata, keyed by id; entries that this build cannot read are kept raw. */
public final class StoredAutomata extends TelretraSavedData {

    /** An automaton's data together with the items it carries. */
    @RecordInfo({"data", "items"})
    public record Stored(AutomatonData data, List<ItemStack> items) {
        public Stored {
            // An immutable copy, so later changes to the caller's list do not reach the store.
            items = RuntimeCompat.listCopyOf(items);
        }

        // The automaton data is written under "telretra" and the items under "items", each item
        // through the optional stack codec.
        public static final Codec<Stored> CODEC = RecordCodecBuilder.create(instance -> instance
                .group(
                        AutomatonData.CODEC.fieldOf("telretra").forGetter(Stored::data),
                        StackData.optionalCodec().listOf().fieldOf("items").forGetter(Stored::items))
                .apply(instance, Stored::new));
    }

    /**
     * Decoding goes through the private constructor, so a loaded map is re-sorted into a TreeMap,
     * while encoding hands the live map straight to the codec.
     */
    private static final Codec<StoredAutomata> CODEC = Codec
            .unboundedMap(TelretraCodecs.UUID_STRING, Kept.codec(Stored.CODEC, StoredAutomata::warn))
            .fieldOf("automata")
            .codec()
            .xmap(StoredAutomata::new, store -> store.entries);
    /**
     * A fresh, empty store comes from the no-arg constructor, and a saved one is read through
     * CODEC.
     */
    public static final SavedType<StoredAutomata> TYPE = new SavedType<>("stored_automata", StoredAutomata::new, CODEC);

    private final TreeMap<UUID, Kept<Stored>> entries;

    public StoredAutomata() {
        this(RuntimeCompat.mapOfVarargs());
    }

    private StoredAutomata(Map<UUID, Kept<Stored>> entries) {
        // Kept sorted by id.
        this.entries = new TreeMap<>(entries);
    }

    private static void warn(String reason) {
        TelretraMod.LOGGER.warn("A stored automaton is kept raw, unreadable by this build: {}", reason);
    }

    public static StoredAutomata of(MinecraftServer server) {
        return SavedStores.of(server.func_241755_D_(), TYPE);
    }

    public void put(UUID id, Stored stored) {
        // Any existing entry for the same id is replaced.
        entries.put(id, Kept.of(stored));
        func_76185_a();
    }

    public Optional<Kept<Stored>> get(UUID id) {
        // The caller gets the Kept wrapper rather than the record, so it must deal with entries
        // that were kept raw; an unknown id gives an empty Optional.
        return Optional.ofNullable(entries.get(id));
    }

    public void remove(UUID id) {
        entries.remove(id);
        func_76185_a();
    }
}
