// Stand-in for the Minecraft host (1.16.5): a translated component, resolved against the language map.
package net.minecraft.util.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A translation key and its arguments; its text is the key's pattern with the arguments put in. */
public class TranslationTextComponent extends TextComponent {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");

    private final String key;
    private final Object[] args;

    public TranslationTextComponent(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public Object[] getFormatArgs() {
        return args;
    }

    @Override
    public String func_150261_e() {
        String pattern = LanguageMap.func_74808_a().translate(key);
        StringBuilder text = new StringBuilder();
        Matcher m = ARGUMENT.matcher(pattern);
        int next = 0;
        int end = 0;
        while (m.find()) {
            text.append(pattern, end, m.start());
            end = m.end();
            if (m.group(2).equals("%")) {
                text.append('%');
                continue;
            }
            // Any placeholder letter is filled in like %s here; the game accepts only %s and
            // otherwise shows the whole pattern unformatted.
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            text.append(index >= 0 && index < args.length ? argument(args[index]) : m.group());
        }
        return text.append(pattern.substring(end)).toString();
    }

    private static String argument(Object arg) {
        return arg instanceof ITextComponent component ? component.getString() : String.valueOf(arg);
    }

    @Override
    public TranslationTextComponent copyRaw() {
        Object[] copied = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            copied[i] = args[i] instanceof ITextComponent component ? component.func_230532_e_() : args[i];
        }
        return new TranslationTextComponent(key, copied);
    }
}
