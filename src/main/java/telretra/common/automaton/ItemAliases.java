package telretra.common.automaton;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;

/**
 * Item id aliases read from {@link #RESOURCE}; an id without an alias resolves to itself.
 */
public final class ItemAliases {
    public static final String RESOURCE = "/data/telretra/item_aliases.txt";

    /**
     * Loaded once when the class initialises. A malformed or unreadable resource fails class
     * initialisation, so every later use fails too.
     */
    private static final ItemAliases INSTANCE = load();

    private final Map<ContentId, ContentId> aliases;

    private ItemAliases(Map<ContentId, ContentId> aliases) { this.aliases = aliases; }

    /** The alias of {@code id}, or {@code id} itself when none is declared. */
    public static ContentId level(ContentId id) { return INSTANCE.resolve(id); }

    /**
     * Aliases are not chained: with a→b and b→c, a resolves to b.
     */
    ContentId resolve(ContentId id) { return aliases.getOrDefault(id, id); }

    /**
     * Parses one {@code <id> <id>} pair per line; blank lines and lines starting with {@code #} are
     * skipped, and any other malformed line throws.
     */
    static ItemAliases parse(String text) {
        var aliases = new HashMap<ContentId, ContentId>();
        RuntimeCompat.stringLines(text)
                .map(RuntimeCompat::stringStrip)
                .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                .forEach(line -> {
                    // Only the first space splits the pair, and tabs are not separators. One id
                    // alone, or three ids, is rejected.
                    int space = line.indexOf(' ');
                    var to = space < 0 ? "" : RuntimeCompat.stringStrip(line.substring(space + 1));
                    if (to.isEmpty() || to.indexOf(' ') >= 0) {
                        throw new IllegalArgumentException("item alias: expected '<id> <id>', got '" + line + '\'');
                    }
                    // For a duplicate source id, the later line wins.
                    aliases.put(ContentId.parse(line.substring(0, space)), ContentId.parse(to));
                });
        return new ItemAliases(aliases);
    }

    private static ItemAliases load() {
        try (var in = ItemAliases.class.getResourceAsStream(RESOURCE)) {
            // With no resource present, every id resolves to itself.
            if (in == null) return new ItemAliases(RuntimeCompat.mapOfVarargs());
            return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
