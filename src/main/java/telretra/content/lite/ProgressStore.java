/*
 * Hides where Lite campaign progress lives behind load and save, keyed by source id. inMemory
 * gives a map-backed store that holds nothing beyond its own lifetime.
 */
package telretra.content.lite;

import java.util.HashMap;
import java.util.Map;

import telretra.content.progression.PlayerProgress;

/**
 * Where Telretra Lite keeps each source's campaign progress, keyed by source id.
 */
public interface ProgressStore {

    /** The source's progress; a source never saved loads as empty progress. */
    PlayerProgress load(String source);

    /** Overwrites the source's progress. */
    void save(String source, PlayerProgress progress);

    /** A fresh store that keeps progress in memory only. */
    static ProgressStore inMemory() {
        // Each call creates its own map, so two stores never share progress, and a save replaces
        // the earlier progress for the same source.
        Map<String, PlayerProgress> bySource = new HashMap<>();
        return new ProgressStore() {
            @Override
            public PlayerProgress load(String source) {
                return bySource.getOrDefault(source, PlayerProgress.empty());
            }

            @Override
            public void save(String source, PlayerProgress progress) {
                bySource.put(source, progress);
            }
        };
    }
}
