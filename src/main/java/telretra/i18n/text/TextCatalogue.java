package telretra.i18n.text;

import java.util.List;
import java.util.Optional;

import telretra.i18n.FallbackChain;
import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;

/**
 * A {@link TextSource} seen through the fallback chain of one requested locale.
 *
 * <p>The chain is resolved once, when the catalogue is built; each lookup then walks it in order
 * and answers from the first locale that holds the key.</p>
 */
public final class TextCatalogue
{
    private final TextSource source;
    private final TelretraLocale locale;
    private final List<TelretraLocale> chain;

    private TextCatalogue(TextSource source, TelretraLocale locale, List<TelretraLocale> chain)
    {
        this.source = source;
        this.locale = locale;
        this.chain = chain;
    }

    /**
     * Builds the catalogue for one requested locale.
     *
     * @param source    to read
     * @param requested locale that was asked for
     * @return the catalogue, its chain resolved against the available locales
     */
    public static TextCatalogue of(TextSource source, TelretraLocale requested)
    {
        // The chain is fixed from the locales the source offers at this moment. Any locale the
        // source gains afterwards is not seen by this catalogue.
        return new TextCatalogue(source, requested, FallbackChain.resolve(requested, source.locales()));
    }

    /** @return the locale that was asked for */
    public TelretraLocale locale()
    {
        return this.locale;
    }

    /** @return the resolved chain */
    public List<TelretraLocale> chain()
    {
        return this.chain;
    }

    /**
     * Which locale in the chain supplies a key, or empty if the chain holds no such text.
     */
    public Optional<TelretraLocale> source(MessageKey key)
    {
        // Earlier tiers win over later ones. Each tier costs one keys() call, which for
        // InMemoryTextSource copies that locale's whole key set.
        for (TelretraLocale step : this.chain)
        {
            if (this.source.keys(step).contains(key))
            {
                return Optional.of(step);
            }
        }
        return Optional.empty();
    }

    /** @return the text for a key resolved through the chain, or empty where no tier holds it */
    public Optional<String> text(MessageKey key)
    {
        // Same order as source(), but asks read() directly. An empty answer from one tier falls
        // through to the next, and the first present text is returned.
        for (TelretraLocale step : this.chain)
        {
            final Optional<String> text = this.source.read(step, key);
            if (text.isPresent())
            {
                return text;
            }
        }
        return Optional.empty();
    }

    @Override
    public String toString()
    {
        return "TextCatalogue[" + this.locale + " via " + this.chain + "]";
    }
}
