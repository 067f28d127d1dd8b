/*
 * Immutable settings for a lite run: work directory, progress store, mod message catalogues, an
 * optional world, scheduler configuration and locale. The of factory supplies defaults for the
 * last three. Each with method returns a new setup with one field replaced, so every instance
 * passes through the compact constructor's list step.
 */
package telretra.content.lite;

import java.nio.file.Path;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.runtime.SchedulerConfig;
import telretra.i18n.MessageCatalogue;
import telretra.i18n.TelretraLocale;

@RecordInfo({"workDir", "progress", "modCatalogues", "world", "scheduler", "locale"})
public final record LiteSetup(
        Path workDir,
        ProgressStore progress,
        List<MessageCatalogue> modCatalogues,
        @Nullable LiteWorld world,
        SchedulerConfig scheduler,
        TelretraLocale locale
) {
    /** The bundled default-mod catalogues resource location. */
    static final String BUNDLED_MOD_LANG = "/assets/telretra/lang/";

    public LiteSetup {
        modCatalogues = RuntimeCompat.listCopyOf(modCatalogues);
    }

    public static LiteSetup of(Path workDir, ProgressStore progress, List<MessageCatalogue> modCatalogues) {
        // The setup has no world, SchedulerConfig.defaults() and EN_US until these are changed
        // with withWorld, withScheduler or withLocale.
        return new LiteSetup(workDir, progress, modCatalogues, null, SchedulerConfig.defaults(), TelretraLocale.EN_US);
    }

    /** The framework's own default-mod translations (telretra namespace). */
    public static List<MessageCatalogue> bundledModCatalogues() {
        // Reads the default-mod resource directory, not the lite directory LiteMessages uses
        // internally; locale files that are absent are skipped.
        return LiteMessages.bundled(BUNDLED_MOD_LANG);
    }

    public LiteSetup withWorld(LiteWorld world) {
        return new LiteSetup(workDir, progress, modCatalogues, world, scheduler, locale);
    }

    public LiteSetup withScheduler(SchedulerConfig scheduler) {
        return new LiteSetup(workDir, progress, modCatalogues, world, scheduler, locale);
    }

    public LiteSetup withLocale(TelretraLocale locale) {
        return new LiteSetup(workDir, progress, modCatalogues, world, scheduler, locale);
    }
}
