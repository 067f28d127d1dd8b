/*
 * Turns content-side language profile data and model definitions into runtime LanguageProfile
 * objects. convertAll groups profiles into trees by parent, walks each tree depth-first and builds
 * one profile per node. The root's builder also carries schedules that map each feature, header
 * and function to the reference that unlocks it. forModel and forFunctions instead take an
 * existing profile and derive a per-model profile that excludes undeclared API functions. Names
 * are checked against the libc syscall descriptors, ApiFunctions and StandardHeaders, and unknown
 * names are skipped rather than rejected.
 */
package telretra.content.pack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.content.model.AutomatonDefinition;
import telretra.content.model.LanguageProfileData;
import telretra.lang.api.ApiFunctionInfo;
import telretra.lang.api.ApiFunctions;
import telretra.lang.libc.Libc;
import telretra.lang.libc.StandardHeaders;
import telretra.lang.profile.LanguageFeature;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.profile.Profiles;
import telretra.lang.vm.SyscallDescriptor;

/** Converts content models and language profiles into runtime objects. */
public final class ProfileConverter {
    private ProfileConverter() {
    }

    /** Checks whether a libc syscall or an API function has the given name. */
    public static boolean isKnownFunction(String name) {
        // Libc syscall names are checked first, and the API function list is scanned only when no
        // descriptor matches.
        for (SyscallDescriptor descriptor : Libc.descriptors()) {
            if (descriptor.name().equals(name)) {
                return true;
            }
        }
        return ApiFunctions.ALL.stream().anyMatch(info -> info.name().equals(name));
    }

    /** Lists the API functions available to the given model, sorted by name. */
    public static List<String> functionsOf(ContentId automaton) {
        // A function whose models set is empty is offered to every model; otherwise the
        // automaton's path must appear in that set.
        return RuntimeCompat.streamToList(ApiFunctions.ALL.stream()
                .filter(info -> info.models().isEmpty() || info.models().contains(automaton.path()))
                .map(info -> info.name()).sorted());
    }

    /**
     * Builds the runtime profile for one model from its declared functions.
     *
     * <p>Every API function the model does not declare is excluded, naming the model that
     * unlocks it.
     *
     * @param profile the level profile the model extends
     * @param automaton the model to declare for
     * @return the model override
     */
    public static LanguageProfile forModel(LanguageProfile profile, AutomatonDefinition automaton) {
        // The model's id path becomes the suffix of the derived profile id, and its declared
        // functions are copied into a set for lookups.
        return forFunctions(profile, automaton.id().path(),
                RuntimeCompat.setCopyOf(automaton.functions()));
    }

    /** Builds a runtime profile that excludes every API function not in the given set. */
    public static LanguageProfile forFunctions(LanguageProfile profile, String name,
            Set<String> functions) {
        // The derived id joins the base id and the name with "@", so base "basics" and name "alu"
        // give "basics@alu".
        LanguageProfile.Builder builder = LanguageProfile.extending(profile.id() + "@" + name,
                profile);
        for (ApiFunctionInfo info : ApiFunctions.ALL) {
            if (!functions.contains(info.name())) {
                // The hint is "none" for an unrestricted function; otherwise it names the element
                // RuntimeCompat.getFirst returns from the models set, prefixed "model:telretra:".
                String unlock = info.models().isEmpty()
                        ? "none"
                        : "model:telretra:" + RuntimeCompat.getFirst(info.models());
                builder.excludeFunction(info.name(), unlock);
            }
        }
        return builder.build();
    }

    /** Checks whether one standard header is known. */
    public static boolean isKnownHeader(String name) {
        return StandardHeaders.exists(name);
    }

    /** Converts one content id to a runtime profile id. */
    public static String runtimeId(ContentId id) {
        // For example, the id telretra:basics becomes "basics", while any other namespace keeps the
        // full id text.
        return id.namespace().equals("telretra") ? id.path() : id.toString();
    }

    /** Converts content language profiles to runtime profiles. */
    public static Map<ContentId, LanguageProfile> convertAll(
            Map<ContentId, LanguageProfileData> profiles) {
        Map<ContentId, List<LanguageProfileData>> children = new TreeMap<>();
        List<LanguageProfileData> roots = new ArrayList<>();
        // Iterating a TreeMap copy orders profiles by ContentId, so the roots and each child list
        // come out in the same order whatever order the input map has.
        for (LanguageProfileData data : new TreeMap<>(profiles).values()) {
            ContentId parent = data.parent();
            // A profile whose parent is missing from the input is treated as a root rather than
            // dropped.
            if (parent == null || !profiles.containsKey(parent)) {
                roots.add(data);
            } else {
                children.computeIfAbsent(parent, key -> new ArrayList<>()).add(data);
            }
        }
        Map<ContentId, LanguageProfile> result = new LinkedHashMap<>();
        for (LanguageProfileData root : roots) {
            List<LanguageProfileData> branch = new ArrayList<>();
            // A fresh seen set per tree keeps the walk from adding any id twice within that tree.
            collect(root, children, branch, new TreeSet<>());
            // Only the tree's root uses this builder directly, so the unlock schedules reach the
            // descendants only through the profiles they extend.
            LanguageProfile.Builder first = LanguageProfile.builder(runtimeId(root.id()));
            schedule(branch).forEach(first::unlock);
            headerSchedule(branch).forEach(first::unlockHeader);
            functionSchedule(branch).forEach(first::unlockFunction);
            for (LanguageProfileData data : branch) {
                LanguageProfile.Builder builder = first;
                ContentId parent = data.parent();
                // collect adds each node before its children, so by now a child's parent has
                // already been built and stored; nodes whose parent is not in result add to the
                // tree's first builder.
                if (parent != null && result.containsKey(parent)) {
                    builder = LanguageProfile.extending(runtimeId(data.id()), result.get(parent));
                }
                for (String feature : data.features()) {
                    // Feature ids that LanguageFeature does not recognise are ignored, just as
                    // unknown headers and functions are filtered below.
                    LanguageFeature.byId(feature).ifPresent(builder::feature);
                }
                for (String header : data.headers()) {
                    if (isKnownHeader(header)) {
                        builder.header(header);
                    }
                }
                for (String function : data.functions()) {
                    if (isKnownFunction(function)) {
                        builder.function(function);
                    }
                }
                for (Map.Entry<String, String> alternative : data.alternatives().entrySet()) {
                    Optional<LanguageFeature> syntax = LanguageFeature.byId(alternative.getKey());
                    Optional<LanguageFeature> suggestion = LanguageFeature.byId(alternative.getValue());
                    // An alternative is recorded only when both the key and the value resolve to
                    // features.
                    if (syntax.isPresent() && suggestion.isPresent()) {
                        builder.alternative(syntax.get(), suggestion.get());
                    }
                }
                result.put(data.id(), builder.build());
            }
        }
        // The LinkedHashMap keeps roots in id order, with each tree in depth-first order, until it
        // is copied.
        return RuntimeCompat.mapCopyOf(result);
    }

    private static void collect(LanguageProfileData root,
            Map<ContentId, List<LanguageProfileData>> children,
            List<LanguageProfileData> branch, Set<ContentId> seen) {
        // Because of the seen check, a child reached a second time adds nothing, and neither do
        // its descendants.
        if (seen.add(root.id())) {
            branch.add(root);
            for (LanguageProfileData child : children.getOrDefault(root.id(),
                    java.util.List.of())) {
                collect(child, children, branch, seen);
            }
        }
    }

    private static Map<LanguageFeature, String> schedule(List<LanguageProfileData> branch) {
        Map<LanguageFeature, String> unlocks = new LinkedHashMap<>();
        for (LanguageFeature feature : LanguageFeature.values()) {
            // Every feature starts at the act reference for its stage number, so a feature no
            // profile mentions still has an unlock reference.
            unlocks.put(feature, Profiles.actReference(feature.stage().number()));
        }
        for (LanguageProfileData data : branch) {
            String lesson = Profiles.chapterReference(runtimeId(data.id()));
            for (String feature : data.features()) {
                // put overwrites the value, so when several profiles list a feature, the last one
                // in depth-first order wins.
                LanguageFeature.byId(feature).ifPresent(value -> unlocks.put(value, lesson));
            }
        }
        for (LanguageProfileData data : branch) {
            // Unlock entries run after all the lists and replace those values; keys that are not
            // feature ids are ignored.
            for (Map.Entry<String, ContentId> unlock : data.unlocks().entrySet()) {
                Optional<LanguageFeature> feature = LanguageFeature.byId(unlock.getKey());
                feature.ifPresent(value -> unlocks.put(value,
                        Profiles.chapterReference(runtimeId(unlock.getValue()))));
            }
        }
        return unlocks;
    }

    private static Map<String, String> headerSchedule(List<LanguageProfileData> branch) {
        Map<String, String> unlocks = new LinkedHashMap<>();
        for (LanguageProfileData data : branch) {
            String lesson = Profiles.chapterReference(runtimeId(data.id()));
            for (String header : data.headers()) {
                if (isKnownHeader(header)) {
                    // putIfAbsent keeps the first profile in depth-first order, so a header listed
                    // by both a root and its child is credited to the root.
                    unlocks.putIfAbsent(header, lesson);
                }
            }
        }
        overrides(branch, ProfileConverter::isKnownHeader, unlocks);
        return unlocks;
    }

    private static Map<String, String> functionSchedule(List<LanguageProfileData> branch) {
        Map<String, String> unlocks = new LinkedHashMap<>();
        for (LanguageProfileData data : branch) {
            String lesson = Profiles.chapterReference(runtimeId(data.id()));
            for (String function : data.functions()) {
                if (isKnownFunction(function)) {
                    unlocks.putIfAbsent(function, lesson);
                }
            }
        }
        // Functions that no profile lists fall back to the unlock recorded in ApiFunctions.
        for (ApiFunctionInfo info : ApiFunctions.ALL) {
            // This fallback runs before the overrides, so an explicit unlock entry still replaces
            // the value from ApiFunctions.
            unlocks.putIfAbsent(info.name(), info.unlock());
        }
        overrides(branch, ProfileConverter::isKnownFunction, unlocks);
        return unlocks;
    }

    // Explicit unlock entries win over everything above.
    private static void overrides(List<LanguageProfileData> branch,
            Predicate<String> known, Map<String, String> unlocks) {
        // When several profiles give an unlock entry for the same key, the one later in
        // depth-first order wins, because put overwrites.
        for (LanguageProfileData data : branch) {
            for (Map.Entry<String, ContentId> unlock : data.unlocks().entrySet()) {
                if (known.test(unlock.getKey())) {
                    unlocks.put(unlock.getKey(), Profiles.chapterReference(runtimeId(unlock.getValue())));
                }
            }
        }
    }
}
