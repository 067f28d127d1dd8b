package telretra.i18n;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;

import telretra.compat.RuntimeCompat;

/**
 * A resolved message surface: one requested locale plus the ordered fallback chain of catalogues to consult.
 * Resolution is strict per key — {@link #pattern} finds the key in the first catalogue that carries it and
 * never splices across catalogues.
 */
public final class Messages {
    private final TelretraLocale locale;
    private final List<MessageCatalogue> chain;

    private Messages(TelretraLocale locale, List<MessageCatalogue> chain) {
        this.locale = locale;
        this.chain = RuntimeCompat.listCopyOf(chain);
    }

    /**
     * Build the surface for {@code requested} over the provided {@code catalogues}, ordering them as
     * {@link telretra.i18n.FallbackChain} resolves the available locales. Duplicate catalogues for the same
     * locale are rejected.
     */
    public static Messages of(Collection<MessageCatalogue> catalogues, TelretraLocale requested) {
        SortedMap<TelretraLocale, MessageCatalogue> byLocale = new TreeMap<>();
        for (MessageCatalogue catalogue : catalogues) {
            if (byLocale.putIfAbsent(catalogue.locale(), catalogue) != null) {
                throw new IllegalArgumentException(String.valueOf(catalogue.locale()));
            }
        }
        List<MessageCatalogue> chain = new ArrayList<>();
        for (TelretraLocale step : FallbackChain.resolve(requested, byLocale.keySet())) {
            chain.add(byLocale.get(step));
        }
        return new Messages(requested, chain);
    }

    public TelretraLocale locale() {
        return locale;
    }

    public List<MessageCatalogue> chain() {
        return chain;
    }

    /**
     * The first catalogue in the chain that carries {@code key}.
     */
    public Optional<MessageCatalogue> source(MessageKey key) {
        for (MessageCatalogue catalogue : chain) {
            if (catalogue.contains(key)) {
                return Optional.of(catalogue);
            }
        }
        return Optional.empty();
    }

    /**
     * The pattern for {@code key} from the first catalogue that carries it, unsubstituted.
     */
    public Optional<String> pattern(MessageKey key) {
        return source(key).flatMap(catalogue -> catalogue.pattern(key));
    }

    /**
     * Resolve {@code key} to rendered text, formatting in the locale of the catalogue that supplied the
     * pattern. Returns empty for a key no catalogue in the chain carries.
     */
    public Optional<String> format(MessageKey key, Map<String, ?> arguments) {
        return source(key).map(catalogue -> {
            String pattern = RuntimeCompat.optionalOrElseThrow(catalogue.pattern(key));
            try {
                return IcuFormatter.format(pattern, catalogue.locale(), arguments);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(String.valueOf(key) + String.valueOf(catalogue.locale()) + e.getMessage(), e);
            }
        });
    }

    public Optional<String> format(MessageKey key) {
        return format(key, RuntimeCompat.mapOfVarargs());
    }

    /**
     * A resolver view over this surface; keys that are not valid message keys resolve to empty.
     */
    public Resolver resolver() {
        return (key, arguments) -> MessageKey.isValid(key) ? format(new MessageKey(key), arguments) : Optional.empty();
    }

    @Override
    public String toString() {
        return String.valueOf(locale) + String.valueOf(RuntimeCompat.streamToList(chain.stream().map(MessageCatalogue::locale)));
    }

}
