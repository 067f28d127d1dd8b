/*
 * Carries a language profile exactly as a pack writes it, with every list and map frozen at
 * construction so that later changes to the parsed collections cannot reach it. The lists hold the
 * allowed features, headers and functions, and unlocks and alternatives are keyed by those same
 * names. A null parent marks a profile that extends nothing.
 */
package telretra.content.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;

/**
 * A language profile as a pack writes it, before {@code ProfileConverter} turns it into a runtime
 * profile: what it adds to its parent, and where the rest unlocks.
 *
 * @param parent the profile this one extends ({@code extends}), or {@code null}
 * @param features language feature ids the profile allows
 * @param headers header names it allows to include
 * @param functions library and API functions it allows to call
 * @param unlocks for a feature, header or function: the profile that unlocks it
 * @param alternatives for a feature: a feature of this profile to suggest instead
 */
public record LanguageProfileData(
        int schemaVersion,
        ContentId id,
        @Nullable ContentId parent,
        List<String> features,
        List<String> headers,
        List<String> functions,
        Map<String, ContentId> unlocks,
        Map<String, String> alternatives
) {
    public LanguageProfileData {
        // List.copyOf rejects null elements, so a null entry in any of the three lists fails
        // construction with NullPointerException.
        features = List.copyOf(features);
        headers = List.copyOf(headers);
        functions = List.copyOf(functions);
        // Copies keep the JSON key order.
        unlocks = Collections.unmodifiableMap(new LinkedHashMap<>(unlocks));
        alternatives = Collections.unmodifiableMap(new LinkedHashMap<>(alternatives));
    }
}
