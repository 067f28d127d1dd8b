package telretra.common.persistence;

import com.mojang.serialization.Codec;

import java.util.List;

import telretra.common.TelretraMod;
import telretra.common.quest.QuestState;
import telretra.compat.RuntimeCompat;
import telretra.compat.codec.Codecs;
import telretra.content.progression.PlayerProgress;

/**
 * The single declared list of Telretra-owned data carried by each player.
 *
 * <p>The storage itself is installed by the runtime edge through {@link #install(PlayerSlot.Factory)}.
 * Each slot declares its own version-stamped codec; see {@link PlayerProgressCodec} and
 * {@link QuestStateCodec} for their shapes.
 */
public final class PlayerSlots {
    /** The player's progression. */
    public static final PlayerSlot<PlayerProgress> PROGRESS =
            PlayerSlot.declare(TelretraMod.id("progress"), PlayerProgressCodec.CODEC, PlayerProgress.empty());

    /** The player's quest state. */
    public static final PlayerSlot<QuestState> QUESTS =
            PlayerSlot.declare(TelretraMod.id("quests"), QuestStateCodec.CODEC, QuestState.empty());

    /** The player's code library, stored as a list of strings under {@code learned}. */
    public static final PlayerSlot<List<String>> CODE_LIBRARY =
            PlayerSlot.declare(
                    TelretraMod.id("code_library"),
                    Versioned.of(
                            1,
                            RuntimeCompat.listOf(),
                            Codecs.optionalField(Codec.STRING.listOf(), "learned", RuntimeCompat.listOf()))
                            .codec(),
                    RuntimeCompat.listOf());

    /**
     * Holds only static slots and is never instantiated.
     */
    private PlayerSlots() {}

    /** Wires every slot to the runtime's player storage. */
    public static void install(PlayerSlot.Factory factory) {
        // Every declared slot must be bound here. A slot left out keeps a null cell and throws on
        // its first read or write.
        PROGRESS.bind(factory);
        QUESTS.bind(factory);
        CODE_LIBRARY.bind(factory);
    }
}
