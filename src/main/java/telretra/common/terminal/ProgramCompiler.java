package telretra.common.terminal;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import telretra.common.content.BuiltinContent;
import telretra.compat.RuntimeCompat;
import telretra.content.compile.ProgramCompilation;
import telretra.content.i18n.DiagnosticMessages;
import telretra.i18n.MessageCatalogue;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;
import telretra.lang.diag.MessageResolver;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.profile.Profiles;

/**
 * Minecraft-side compiler facade: translates the Minecraft language to a
 * Telretra locale, bundles the language catalogues from classpath resources, and resolves
 * diagnostics against a {@link MessageResolver}.
 */
public final class ProgramCompiler extends ProgramCompilation {

    /**
     * The catalogues are loaded once, during class initialisation. A missing resource therefore
     * fails the first use of this class, with the IllegalStateException wrapped in an
     * ExceptionInInitializerError.
     */
    private static final List<MessageCatalogue> CATALOGUES = RuntimeCompat.listOf(
            load(TelretraLocale.EN_US), load(new TelretraLocale("fr_fr")));

    private ProgramCompiler() {}

    private static MessageCatalogue load(TelretraLocale locale) {
        // The leading slash resolves the path from the classpath root rather than from this
        // class's package.
        String path = "/assets/telretra/lang/" + locale.code() + ".json";
        try (InputStream in = ProgramCompiler.class.getResourceAsStream(path)) {
            // getResourceAsStream signals a missing resource with null rather than an exception.
            if (in == null) {
                throw new IllegalStateException("Missing language catalogue " + path);
            }
            return MessageCatalogue.parse(locale,
                    new String(RuntimeCompat.readAllBytes(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The bundled language catalogues, English baseline first. */
    public static List<MessageCatalogue> catalogues() {
        return CATALOGUES;
    }

    /** The messages for {@code locale}, from the builtin content when present, else from the bundled catalogues. */
    public static Messages messages(TelretraLocale locale) {
        // The builtin content, when present, overrides the bundled catalogues entirely.
        return BuiltinContent.root().isPresent()
                ? BuiltinContent.messages(locale)
                : Messages.of(CATALOGUES, locale);
    }

    public static MessageResolver resolver(TelretraLocale locale) {
        return DiagnosticMessages.resolver(messages(locale));
    }

    public static TelretraLocale localeOf(String minecraftLanguage) {
        try {
            // Locale.ROOT keeps the lower-casing independent of the JVM default locale, which
            // could otherwise change letters such as 'I'. A language the constructor rejects falls
            // back to English.
            return new TelretraLocale(minecraftLanguage.toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return TelretraLocale.EN_US;
        }
    }

    /** Analyzes one workspace snapshot under the sandbox profile. */
    public static ProgramCompilation.Report compile(Map<String, String> source, String entry,
                                                    TelretraLocale locale) {
        // Analysis defaults to the sandbox profile.
        return compile(source, entry, locale, Profiles.SANDBOX);
    }

    /** Analyzes one workspace snapshot under {@code profile}. */
    public static ProgramCompilation.Report compile(Map<String, String> source, String entry,
                                                    TelretraLocale locale,
                                                    LanguageProfile profile) {
        // This resolves to the inherited overload taking a MessageResolver.
        return compile(source, entry, resolver(locale), profile);
    }
}
