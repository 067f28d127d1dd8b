package telretra.i18n;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import telretra.shaded.icu.text.MessageFormat;

/** Renders an ICU pattern against a locale-bound argument map. */
final class IcuFormatter {

    private IcuFormatter() {}

    /** Formats {@code pattern} for {@code locale} with the given named arguments. */
    static String format(String pattern, TelretraLocale locale, Map<String, ?> arguments) {
        Map<String, Object> values = new HashMap<>();
        arguments.forEach((name, value) -> values.put(name, normalise(name, value)));
        return new MessageFormat(pattern, locale.toIcu()).format(values);
    }

    // Strings and numbers pass through to the ICU library unchanged; booleans are rendered as their
    // literal text. Any other argument type is rejected.
    private static Object normalise(String name, Object value) {
        Objects.requireNonNull(value);
        return switch (value) {
            case String text -> text;
            case Number number -> number;
            case Boolean flag -> flag.toString();
            default -> throw new IllegalArgumentException(
                    "Unsupported ICU argument type for '" + name + "': " + value.getClass().getName());
        };
    }
}
