/*
 * Keeps one lazily loaded copy of the built-in content pack and the values derived from it. locate
 * sets the folder and drops every cache. result loads the pack on first need and keeps the load
 * result, errors and all. pack hides a result with errors, so the message, automaton and profile
 * lookups all see no pack in that case. The message catalogues and converted profiles are each
 * built once from pack and kept until the next locate. All state is static and guarded by the
 * class lock.
 */
package telretra.common.content;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.content.ContentId;
import telretra.content.model.AutomatonDefinition;
import telretra.content.pack.ContentPack;
import telretra.content.pack.ContentPackLoader;
import telretra.content.pack.ProfileConverter;
import telretra.i18n.MessageCatalogue;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;
import telretra.lang.profile.LanguageProfile;

/**
 * The built-in content pack that ships inside the mod: where it is, and the pack loaded from it
 * once and kept. The client screens read it alone; the server loads it first among the world's
 * packs through {@link #cached}, so it is read from disk once per game.
 */
public final class BuiltinContent {

    /**
     * Null until locate. The four fields are reset together there, so no cache outlives the folder
     * it came from.
     */
    private static @Nullable Path root;
    private static ContentPackLoader.@Nullable Result result;
    private static @Nullable SortedMap<TelretraLocale, MessageCatalogue> catalogues;
    private static @Nullable Map<String, LanguageProfile> profiles;

    private BuiltinContent() {
    }

    /** Sets where the built-in pack is, forgetting anything loaded from an earlier place. */
    public static synchronized void locate(Path pack) {
        root = pack;
        result = null;
        catalogues = null;
        profiles = null;
    }

    /** The built-in pack's folder; empty when none was located or it is not a folder. */
    public static synchronized Optional<Path> root() {
        // A path that was set but no longer names a directory reads as empty, so nothing is loaded
        // from it.
        return Optional.ofNullable(root).filter(Files::isDirectory);
    }

    /**
     * The loaded built-in pack; empty when it is missing or has errors, which are logged when it
     * is loaded.
     */
    public static Optional<ContentPack> pack() {
        return result().filter(loaded -> !loaded.hasErrors()).map(ContentPackLoader.Result::pack);
    }

    /** The built-in pack's load result when {@code pack} is its folder, loading it on first use. */
    public static Optional<ContentPackLoader.Result> cached(Path pack) {
        // Only an exact path match reuses the cached result. Any other folder yields empty, so the
        // caller loads that folder itself.
        return root().filter(pack::equals).flatMap(found -> result());
    }

    /** The messages for a locale: the mod's catalogues, then the built-in pack's. */
    public static synchronized Messages messages(TelretraLocale locale) {
        if (catalogues == null) {
            // With no usable pack this merges an empty list, and that result is still kept until
            // the next locate.
            catalogues = LoadedContent.mergeCatalogues(pack().map(List::of).orElse(List.of()));
        }
        return Messages.of(catalogues.values(), locale);
    }

    /** An automaton of the built-in pack. */
    public static Optional<AutomatonDefinition> automaton(ContentId id) {
        // Optional.map turns a missing id, a null from get, into an empty result.
        return pack().map(loaded -> loaded.automata().get(id));
    }

    /** A language profile of the built-in pack, by its runtime id. */
    public static synchronized Optional<LanguageProfile> profile(String id) {
        if (profiles == null) {
            Map<String, LanguageProfile> converted = new HashMap<>();
            pack().ifPresent(loaded -> ProfileConverter.convertAll(loaded.profiles())
                    .forEach((key, profile) -> converted.put(ProfileConverter.runtimeId(key), profile)));
            profiles = converted;
        }
        return Optional.ofNullable(profiles.get(id));
    }

    private static synchronized Optional<ContentPackLoader.Result> result() {
        if (result == null) {
            Optional<Path> found = root();
            if (found.isEmpty()) {
                // This case is not cached, so a folder that appears later is still loaded on the
                // next call.
                return Optional.empty();
            }
            result = new ContentPackLoader().load(found.get());
            // A result with errors is kept too, so both the load and this log line happen once per
            // located folder.
            if (result.hasErrors()) {
                TelretraMod.LOGGER.error("The built-in pack {} has errors and is not used ({} problems)",
                        found.get(), result.problems().size());
            }
        }
        return Optional.of(result);
    }
}
