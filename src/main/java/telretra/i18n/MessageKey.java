package telretra.i18n;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import telretra.compat.RecordInfo;

/**
 * A dot-separated translation key. A key is vanilla-scoped when its first segment is one of the vanilla
 * namespaces ({@code block}, {@code item}, {@code entity}, {@code advancements}, {@code stat}, among others).
 */
@RecordInfo("value")
public final class MessageKey implements Comparable<MessageKey> {
    private static final Pattern VALID = Pattern.compile("[a-z0-9_][a-zA-Z0-9_]*(\\.[a-z0-9_][a-zA-Z0-9_]*)*");

    private final String value;

    /**
     * Rejects values that do not match the key pattern.
     */
    public MessageKey(String value) {
        if (!VALID.matcher(value).matches()) {
            throw new IllegalArgumentException(value);
        }
        this.value = value;
    }

    /**
     * Whether {@code value} matches the key pattern.
     */
    public static boolean isValid(String value) {
        return VALID.matcher(value).matches();
    }

    /**
     * A child key under this one.
     */
    public MessageKey child(String segment) {
        return new MessageKey(value + "." + segment);
    }

    /**
     * The enclosing key, or empty for a flat (single-segment) key.
     */
    public Optional<MessageKey> parent() {
        int cut = value.lastIndexOf('.');
        return cut < 0 ? Optional.empty() : Optional.of(new MessageKey(value.substring(0, cut)));
    }

    /**
     * True when this key is {@code prefix} itself or lies under it.
     */
    public boolean startsWith(MessageKey prefix) {
        return value.equals(prefix.value) || value.startsWith(prefix.value + ".");
    }

    /**
     * True when the first segment of the key names a vanilla namespace.
     */
    public boolean isVanilla() {
        int cut = value.indexOf('.');
        String namespace = cut < 0 ? value : value.substring(0, cut);
        return namespace.equals("key") || namespace.equals("block") || namespace.equals("item")
                || namespace.equals("entity") || namespace.equals("advancements") || namespace.equals("stat");
    }

    @Override
    public int compareTo(MessageKey other) {
        return value.compareTo(other.value);
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public final boolean equals(Object o) {
        return this == o || (o instanceof MessageKey && Objects.equals(value, ((MessageKey) o).value));
    }

    public String value() {
        return value;
    }

}
