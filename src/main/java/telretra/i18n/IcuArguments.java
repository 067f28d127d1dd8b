package telretra.i18n;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import telretra.shaded.icu.text.MessageFormat;
import telretra.shaded.icu.text.MessagePattern;
import telretra.shaded.icu.util.ULocale;

/** Checks ICU MessageFormat patterns and reads the arguments they name. */
public final class IcuArguments {

    private IcuArguments() {}

    /**
     * Refuses a pattern ICU cannot build a formatter from: unbalanced braces, an unknown argument type,
     * a malformed plural or select.
     */
    public static void validate(String pattern) {
        try {
            new MessageFormat(pattern, ULocale.ROOT);
        } catch (IllegalArgumentException e) {
            throw new CatalogueFormatException(String.valueOf(e.getMessage()));
        }
    }

    /**
     * The names of the arguments a valid pattern uses, nested ones included; a numbered argument is
     * named by its number.
     */
    public static SortedSet<String> of(String pattern) {
        validate(pattern);
        MessagePattern parsed = new MessagePattern(pattern);
        SortedSet<String> names = new TreeSet<>();
        for (int i = 0; i < parsed.countParts(); i++) {
            MessagePattern.Part part = parsed.getPart(i);
            if (part.getType() == MessagePattern.Part.Type.ARG_NAME
                    || part.getType() == MessagePattern.Part.Type.ARG_NUMBER) {
                names.add(parsed.getSubstring(part));
            }
        }
        return Collections.unmodifiableSortedSet(names);
    }
}
