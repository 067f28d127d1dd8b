package telretra.common.terminal;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import telretra.common.TelretraMod;
import telretra.common.content.BuiltinContent;
import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.content.pack.ProfileConverter;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.profile.Profiles;

/**
 * Builds the language profile an editor opens with.
 */
public final class EditorProfiles {
    private EditorProfiles() {
    }

    /** The profile with the given id, from the known profiles or the content, the sandbox when none matches. */
    public static LanguageProfile byId(String id) {
        // Known profiles win over content profiles of the same id. The sandbox comes last.
        return RuntimeCompat.optionalOr(Profiles.byId(id), () -> BuiltinContent.profile(id))
                .orElseGet(() -> {
                    TelretraMod.LOGGER.warn("Unknown language profile '{}', using the sandbox", id);
                    return Profiles.SANDBOX;
                });
    }

    /**
     * The profile a specific unit model runs with, the function vocabulary narrows to its card.
     * A malformed or unknown model leaves the profile as is.
     */
    public static LanguageProfile forModel(LanguageProfile profile, String modelId) {
        // An empty model id means no model. The profile stands and nothing is logged.
        if (modelId.isEmpty()) {
            return profile;
        }
        ContentId id;
        try {
            id = ContentId.parse(modelId);
        } catch (IllegalArgumentException e) {
            // A malformed id is logged, the profile stands.
            TelretraMod.LOGGER.warn("Malformed automaton model '{}', profile left as is", modelId);
            return profile;
        }
        // An unknown model is logged below and leaves the profile as is.
        Optional<LanguageProfile> narrowed = BuiltinContent.automaton(id)
                .map(automaton -> ProfileConverter.forModel(profile, automaton));
        if (RuntimeCompat.optionalIsEmpty(narrowed)) {
            TelretraMod.LOGGER.warn("Unknown automaton model '{}', profile left as is", modelId);
        }
        return narrowed.orElse(profile);
    }

    /**
     * The profile of a set of kit cards, narrowed to the merged functions of the known kits and
     * named after them in order. No known kit leaves the profile as is.
     */
    public static LanguageProfile forKits(LanguageProfile profile, Set<ContentId> kits) {
        // Functions are merged without duplicates, in sorted order.
        Set<String> functions = new TreeSet<>();
        List<String> names = new ArrayList<>();
        // Kits are sorted first, so the name does not depend on set order. For example kits with
        // paths a and b give the name "a+b". Unknown kits are skipped without a log.
        for (ContentId kit : new TreeSet<>(kits)) {
            BuiltinContent.automaton(kit).ifPresent(automaton -> {
                functions.addAll(automaton.functions());
                names.add(kit.path());
            });
        }
        // If no kit was known, the names list is empty and the profile comes back as is.
        return names.isEmpty() ? profile
                : ProfileConverter.forFunctions(profile, String.join("+", names), functions);
    }
}
