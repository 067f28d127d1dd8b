package telretra.i18n.text;

import java.util.Optional;
import java.util.SortedSet;

import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;

/**
 * Where a locale's message texts come from, as plain text.
 *
 * <p>In a file-shaped source each key is one Markdown file beneath the root, at its relative path with the {@code .md} extension, the directories being the key split on its dots: the key "entity.minecraft.banner" reads from "&lt;root&gt;/entity/minecraft/banner.md".</p>
 */
public interface TextSource
{
    /** @return the locales this source offers texts for */
    SortedSet<TelretraLocale> locales();

    /**
     * Which keys a locale offers.
     *
     * @param locale to enumerate
     * @return the keys it supplies
     */
    SortedSet<MessageKey> keys(TelretraLocale locale);

    /**
     * Reads one text.
     *
     * @param locale to read from
     * @param key    of the text
     * @return the text if the source has one, empty otherwise
     */
    Optional<String> read(TelretraLocale locale, MessageKey key);

    /**
     * Where a key's text lives in a file-shaped source, relative to its root, with {@code /} separators.
     *
     * @param key to locate
     * @return the relative path, for example {@code "entity/minecraft/banner.md"}
     */
    static String relativePath(MessageKey key)
    {
        return key.value().replace('.', '/') + ".md";
    }

    /**
     * The key a relative path names, for a file-shaped source enumerating its own holdings.
     *
     * @param relativePath with either separator, relative to the source root
     * @return the key, or empty where the path does not name one (wrong extension, or not a valid key)
     */
    static Optional<MessageKey> keyOf(String relativePath)
    {
        // Backslashes are turned into slashes first, so "entity\minecraft\banner.md" gives the
        // same key as "entity/minecraft/banner.md".
        final String normalised = relativePath.replace('\\', '/');
        // The extension check is case-sensitive: "banner.MD" names no key.
        if (!normalised.endsWith(".md"))
        {
            return Optional.empty();
        }
        // The three-character ".md" suffix is cut before slashes become dots. Dots already in a
        // directory name survive, so "a.b/c.md" and "a/b/c.md" both give "a.b.c".
        final String text = normalised.substring(0, normalised.length() - ".md".length()).replace('/', '.');
        // Text that MessageKey rejects gives empty rather than an exception, so stray files can be
        // skipped while enumerating.
        return MessageKey.isValid(text) ? Optional.of(new MessageKey(text)) : Optional.empty();
    }
}
