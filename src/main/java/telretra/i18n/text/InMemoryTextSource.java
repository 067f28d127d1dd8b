/*
 * Serves message texts from maps held in memory, copied once by of into sorted, unmodifiable maps
 * by locale then key; a locale not held reads as no keys and no text.
 */
package telretra.i18n.text;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;

public final class InMemoryTextSource implements TextSource
{
    /**
     * Sorted by locale, then by key; of is the only caller of the constructor.
     */
    private final SortedMap<TelretraLocale, SortedMap<MessageKey, String>> texts;

    private InMemoryTextSource(SortedMap<TelretraLocale, SortedMap<MessageKey, String>> texts)
    {
        this.texts = texts;
    }

    /**
     * Builds an in-memory source out of an already-loaded set of texts.
     *
     * @param texts to serve
     * @return the source, defensively copied so later edits to the input change nothing
     */
    public static InMemoryTextSource of(Map<TelretraLocale, ? extends Map<MessageKey, String>> texts)
    {
        final SortedMap<TelretraLocale, SortedMap<MessageKey, String>> copy = new TreeMap<>();
        // Each inner map is re-sorted into a TreeMap regardless of the input map's order.
        texts.forEach((locale, entries) -> copy.put(locale, Collections.unmodifiableSortedMap(new TreeMap<>(entries))));
        return new InMemoryTextSource(Collections.unmodifiableSortedMap(copy));
    }

    @Override
    public SortedSet<TelretraLocale> locales()
    {
        // A fresh copy, so callers hold a snapshot.
        return Collections.unmodifiableSortedSet(new TreeSet<>(texts.keySet()));
    }

    @Override
    public SortedSet<MessageKey> keys(TelretraLocale locale)
    {
        final SortedMap<MessageKey, String> entries = texts.get(locale);
        return entries == null ? Collections.emptySortedSet() : Collections.unmodifiableSortedSet(new TreeSet<>(entries.keySet()));
    }

    @Override
    public Optional<String> read(TelretraLocale locale, MessageKey key)
    {
        final SortedMap<MessageKey, String> entries = texts.get(locale);
        // Missing locale and missing key both give empty; ofNullable also turns a stored null into
        // empty.
        return entries == null ? Optional.empty() : Optional.ofNullable(entries.get(key));
    }

    @Override
    public String toString()
    {
        // Shows the sorted locales only, not texts.
        return "InMemoryTextSource" + texts.keySet();
    }
}
