/*
 * Builds the version-stamped codec for a player's quest state: finished steps and codex entries
 * are written as string lists, a missing list reads as empty, and decoding rebuilds them as sorted
 * sets.
 */
package telretra.common.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.TreeSet;

import telretra.common.quest.QuestState;
import telretra.compat.RuntimeCompat;
import telretra.compat.codec.Codecs;

/**
 * The versioned codec of {@link telretra.common.quest.QuestState}: a player's finished quest steps
 * and codex entries.
 */
public final class QuestStateCodec {

    public static final int SCHEMA_VERSION = 1;

    /**
     * Decoding wraps each list in a TreeSet, so duplicates collapse and entries come back in
     * natural string order; for example, a stored done list of [b, a, b] reads back as [a, b].
     */
    public static final Codec<QuestState> CODEC = Versioned.of(
            SCHEMA_VERSION,
            RuntimeCompat.listOf(),
            RecordCodecBuilder.<QuestState>mapCodec(instance -> instance.group(
                    Codecs.optionalField(Codec.STRING.listOf(), "done", RuntimeCompat.listOf())
                            .forGetter(state -> RuntimeCompat.listCopyOf(state.done())),
                    Codecs.optionalField(Codec.STRING.listOf(), "codex", RuntimeCompat.listOf())
                            .forGetter(state -> RuntimeCompat.listCopyOf(state.codex())))
                    .apply(instance, (done, codex) -> new QuestState(
                            new TreeSet<>(done),
                            new TreeSet<>(codex))))).codec();

    private QuestStateCodec() {}
}
