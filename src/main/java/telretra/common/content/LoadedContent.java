/*
 * Builds one snapshot of game content from a list of pack roots and keeps one snapshot per running
 * server. load reads each root, using a cached builtin result when one exists, and drops packs
 * with errors. The constructor merges missions, arenas, automata, targets and dialogues so that
 * the first pack to claim an id wins and each later claim becomes an error problem. Message
 * catalogues are merged behind the builtin ones, and mission reference solutions are replayed on
 * first request and cached per snapshot. Until reload has run for a server, of returns EMPTY for
 * it.
 */
package telretra.common.content;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;

import telretra.common.TelretraMod;
import telretra.common.terminal.ProgramCompiler;
import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.content.ContentProblem;
import telretra.content.ContentProblemRenderer;
import telretra.content.model.Arena;
import telretra.content.model.AutomatonDefinition;
import telretra.content.model.Dialogue;
import telretra.content.model.Mission;
import telretra.content.model.Target;
import telretra.content.pack.ContentPack;
import telretra.content.pack.ContentPackLoader;
import telretra.content.sim.MissionTester;
import telretra.i18n.CatalogueFormatException;
import telretra.i18n.MessageCatalogue;
import telretra.i18n.MessageKey;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;
import telretra.lang.diag.MessageResolver;

/**
 * The result of loading some content roots. A reload swaps in a whole new LoadedContent.
 */
public final class LoadedContent {

    /**
     * Has no packs and no problems, but its catalogues still hold the builtin ones, since
     * mergeCatalogues adds those even for an empty pack list; of returns it for any server without
     * a snapshot.
     */
    public static final LoadedContent EMPTY = new LoadedContent(RuntimeCompat.listOf(), RuntimeCompat.listOf());

    /**
     * Written by reload and cleared by forget; an entry is always replaced whole, never edited.
     */
    private static final Map<MinecraftServer, LoadedContent> INSTANCES = new HashMap<>();

    private static final String DATA = "data";
    private static final String TELRETRA_DIRECTORY = "telretra";
    private static final String PACK_METADATA = "pack.mcmeta";
    private static final String ASSETS = "assets";
    private static final String LANG = "lang";

    private final List<ContentPack> packs;
    private final List<ContentProblem> problems;
    private final Map<ContentId, Mission> missions = new TreeMap<>();
    private final Map<ContentId, Arena> arenas = new TreeMap<>();
    private final Map<ContentId, AutomatonDefinition> automata = new TreeMap<>();
    private final Map<ContentId, Target> targets = new TreeMap<>();
    private final Map<ContentId, Dialogue> dialogues = new TreeMap<>();
    private final Map<ContentId, Path> roots = new TreeMap<>();
    private final SortedMap<TelretraLocale, MessageCatalogue> catalogues;
    private final MissionOrder missionOrder;
    /**
     * An empty Optional is stored too, so a failed replay is not retried on this snapshot; only a
     * reload builds a fresh map and tries again.
     */
    private final Map<ContentId, Optional<Reference>> references = new ConcurrentHashMap<>();

    private LoadedContent(List<ContentPack> packs, List<ContentProblem> problems) {
        this.packs = RuntimeCompat.listCopyOf(packs);
        List<ContentProblem> duplicates = new ArrayList<>();
        // Packs merge in list order, so for an id claimed twice the earlier pack keeps it; each
        // kind has its own map, so only a repeat within one kind counts as a duplicate.
        for (ContentPack pack : packs) {
            merge(pack, pack.missions(), missions, duplicates);
            merge(pack, pack.arenas(), arenas, duplicates);
            merge(pack, pack.automata(), automata, duplicates);
            merge(pack, pack.targets(), targets, duplicates);
            merge(pack, pack.dialogues(), dialogues, duplicates);
        }
        // Loader problems come first, then the duplicate errors from the merge.
        List<ContentProblem> all = new ArrayList<>(problems);
        all.addAll(duplicates);
        this.problems = RuntimeCompat.listCopyOf(all);
        this.catalogues = Collections.unmodifiableSortedMap(mergeCatalogues(packs));
        // Built after merging, so it holds only the winning mission for each id.
        this.missionOrder = MissionOrder.of(missions.values());
        if (!duplicates.isEmpty()) {
            // Logged once per snapshot at error level, though the packs involved still load.
            TelretraMod.LOGGER.error("Duplicate content ids:\n{}", render(duplicates));
        }
    }

    /** Loads the given content roots. */
    public static LoadedContent load(List<Path> roots) {
        ContentPackLoader loader = new ContentPackLoader();
        List<ContentPack> packs = new ArrayList<>();
        List<ContentProblem> problems = new ArrayList<>();
        for (Path root : roots) {
            // A root with a cached builtin result is not read from disk again; every other root
            // goes through the one loader shared by this call.
            ContentPackLoader.Result result = BuiltinContent.cached(root).orElseGet(() -> loader.load(root));
            // Problems are kept even for a pack dropped below, so problems() still shows why it is
            // missing.
            problems.addAll(result.problems());
            if (!result.problems().isEmpty()) {
                TelretraMod.LOGGER.warn("Content pack {}:\n{}", root, render(result.problems()));
            }
            // Only a result with errors is dropped; a pack with other problems still loads after
            // the warning above.
            if (result.hasErrors()) {
                // A pack with errors is dropped whole.
                TelretraMod.LOGGER.error("Content pack {} dropped: it has errors", root);
                continue;
            }
            packs.add(result.pack());
            TelretraMod.LOGGER.info("Loaded content pack {} ({} missions)",
                    result.pack().descriptor().id(), result.pack().missions().size());
        }
        return new LoadedContent(packs, problems);
    }

    /** Loads the roots and installs the result whole as this server's content. */
    public static LoadedContent reload(MinecraftServer server, List<Path> roots) {
        LoadedContent content = load(roots);
        // Readers already holding the previous snapshot keep it unchanged.
        INSTANCES.put(server, content);
        return content;
    }

    public static LoadedContent of(MinecraftServer server) {
        return INSTANCES.getOrDefault(server, EMPTY);
    }

    public static void forget(MinecraftServer server) {
        // After this, of returns EMPTY for the server.
        INSTANCES.remove(server);
    }

    /**
     * The folders under a world datapack directory that carry a Telretra pack, sorted by name.
     * Other folders are skipped.
     */
    public static List<Path> worldPackRoots(Path datapackDirectory) {
        // A missing directory, or a path to a plain file, gives an empty list rather than an
        // error.
        if (!Files.isDirectory(datapackDirectory)) {
            return RuntimeCompat.listOf();
        }
        try (Stream<Path> folders = Files.list(datapackDirectory)) {
            // Sorting by folder name fixes the pack order, and so which pack wins a duplicate id,
            // across runs; String.valueOf turns a path with no file name into the text null
            // instead of failing.
            return RuntimeCompat.streamToList(folders.filter(LoadedContent::isTelretraPack)
                    .sorted(Comparator.comparing(folder -> String.valueOf(folder.getFileName()))));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot list " + datapackDirectory, e);
        }
    }

    private static boolean isTelretraPack(Path folder) {
        // A folder counts only with a pack.mcmeta file, a data directory, and at least one
        // namespace under data holding a telretra directory.
        if (!Files.isRegularFile(folder.resolve(PACK_METADATA)) || !Files.isDirectory(folder.resolve(DATA))) {
            return false;
        }
        try (Stream<Path> namespaces = Files.list(folder.resolve(DATA))) {
            return namespaces.anyMatch(namespace -> Files.isDirectory(namespace.resolve(TELRETRA_DIRECTORY)));
        } catch (IOException e) {
            // This escapes through the stream in worldPackRoots, so one unreadable folder fails
            // the whole listing.
            throw new UncheckedIOException("Cannot list " + folder, e);
        }
    }

    public List<ContentPack> packs() {
        return packs;
    }

    /** Every problem found, fatal or not, across the packs and the merge. */
    public List<ContentProblem> problems() {
        return problems;
    }

    public List<ContentId> missionIds() {
        // The TreeMap gives the ids in their natural order.
        return RuntimeCompat.listCopyOf(missions.keySet());
    }

    public Optional<Mission> mission(ContentId id) {
        return Optional.ofNullable(missions.get(id));
    }

    /** The loaded missions in unlock order, across all packs. */
    public MissionOrder missionOrder() {
        return missionOrder;
    }

    public Optional<Arena> arena(ContentId id) {
        return Optional.ofNullable(arenas.get(id));
    }

    public Map<ContentId, AutomatonDefinition> automata() {
        // A read-only view over a map that is filled only in the constructor.
        return Collections.unmodifiableMap(automata);
    }

    public Map<ContentId, Target> targets() {
        return Collections.unmodifiableMap(targets);
    }

    public Optional<Dialogue> dialogue(ContentId id) {
        return Optional.ofNullable(dialogues.get(id));
    }

    /** The content root a content id was loaded from. */
    public Optional<Path> rootOf(ContentId id) {
        return Optional.ofNullable(roots.get(id));
    }

    /**
     * A mission's reference solution: its source and the cycles and ticks it took to pass.
     */
    @RecordInfo({"cycles", "ticks", "source"})
    public record Reference(long cycles, long ticks, String source) {
    }

    /**
     * The reference for a mission, replayed once and then cached. Empty when the mission is not
     * loaded, when the reference does not pass, or when its file cannot be read; the reason is
     * logged.
     */
    public Optional<Reference> reference(ContentId mission) {
        // computeIfAbsent on the concurrent map runs the replay at most once per id for this
        // snapshot, even when callers race.
        return references.computeIfAbsent(mission, this::replayReference);
    }

    private Optional<Reference> replayReference(ContentId id) {
        Mission mission = missions.get(id);
        // The first pack holding the id is also the pack whose mission won the merge, since
        // merging keeps the first claim.
        ContentPack pack = packs.stream().filter(candidate -> candidate.missions().containsKey(id)).findFirst()
                .orElse(null);
        if (mission == null || pack == null) {
            TelretraMod.LOGGER.warn("No reference for {}: the mission is not loaded", id);
            return Optional.empty();
        }
        // Cycles and ticks come from this replay in the owning pack, not from the reference file.
        MissionTester.ReferenceResult result = new MissionTester(pack, MessageResolver.echoing())
                .reference(mission);
        if (result.observed() != MissionTester.Observed.PASSED) {
            TelretraMod.LOGGER.warn("No reference for {}: its reference solution is {}", id, result.observed());
            return Optional.empty();
        }
        // The reference path in the mission's tests is relative to the pack's content root for the
        // id's namespace; the file is read only after the replay passes.
        Path file = pack.contentRoot(id.namespace()).resolve(mission.tests().reference());
        try {
            return Optional.of(new Reference(result.cycles(), result.ticks(),
                    RuntimeCompat.filesReadString(file, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            // A read failure is cached as empty, like a failed replay.
            TelretraMod.LOGGER.warn("No reference for {}: cannot read {}", id, file, e);
            return Optional.empty();
        }
    }

    /**
     * The messages for a locale, from the builtin catalogues merged with every loaded pack's.
     */
    public Messages messages(TelretraLocale locale) {
        // Every locale's merged catalogue is passed, in locale order; choosing among them is left
        // to Messages.of.
        return Messages.of(catalogues.values(), locale);
    }

    private <V> void merge(ContentPack pack, Map<ContentId, V> source, Map<ContentId, V> target,
                           List<ContentProblem> duplicates) {
        for (Map.Entry<ContentId, V> entry : source.entrySet()) {
            // putIfAbsent returns the earlier value when the id is taken, so the first pack's
            // entry stays. Example: packs A then B both define mission x; B's entry is skipped and
            // an error filed under B's root reads Duplicate id x ignored: A's root wins.
            if (target.putIfAbsent(entry.getKey(), entry.getValue()) != null) {
                duplicates.add(ContentProblem.error(pack.root().toString(), "",
                        "Duplicate id " + entry.getKey() + " ignored: " + roots.get(entry.getKey()) + " wins"));
                continue;
            }
            // Recorded only for the winning entry, which rootOf and the duplicate message read.
            roots.put(entry.getKey(), pack.root());
        }
    }

    /**
     * The builtin catalogues, then pack catalogues in the given pack order; a key already present
     * is kept.
     */
    static SortedMap<TelretraLocale, MessageCatalogue> mergeCatalogues(List<ContentPack> packs) {
        // TreeMaps keep locales and keys sorted, so the built catalogues come out in a fixed
        // order.
        SortedMap<TelretraLocale, Map<MessageKey, String>> merged = new TreeMap<>();
        for (MessageCatalogue compiled : ProgramCompiler.catalogues()) {
            // putAll lets a later builtin catalogue for the same locale overwrite an earlier one's
            // keys, whereas packs below use putIfAbsent and can only add keys still missing, an
            // earlier pack beating a later one.
            merged.computeIfAbsent(compiled.locale(), l -> new TreeMap<>()).putAll(compiled.patterns());
        }
        for (ContentPack pack : packs) {
            for (MessageCatalogue catalogue : packCatalogues(pack)) {
                Map<MessageKey, String> patterns = merged.computeIfAbsent(catalogue.locale(), l -> new TreeMap<>());
                catalogue.patterns().forEach(patterns::putIfAbsent);
            }
        }
        SortedMap<TelretraLocale, MessageCatalogue> catalogues = new TreeMap<>();
        merged.forEach((locale, patterns) -> catalogues.put(locale, MessageCatalogue.ofKeys(locale, patterns)));
        return catalogues;
    }

    private static List<MessageCatalogue> packCatalogues(ContentPack pack) {
        List<MessageCatalogue> catalogues = new ArrayList<>();
        Path assets = pack.root().resolve(ASSETS);
        if (!Files.isDirectory(assets)) {
            return catalogues;
        }
        try (Stream<Path> namespaces = Files.list(assets)) {
            // Sorted namespaces make the first pack catalogue for a key the same on every run.
            for (Path namespace : RuntimeCompat.streamToList(namespaces.sorted())) {
                Path lang = namespace.resolve(LANG);
                if (Files.isDirectory(lang)) {
                    catalogues.addAll(MessageCatalogue.loadDirectory(lang).values());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot list " + assets, e);
        } catch (CatalogueFormatException e) {
            // A broken catalogue is logged; the pack still loads.
            TelretraMod.LOGGER.error("Content pack {}: catalogue ignored: {}", pack.root(), e.getMessage());
        }
        // Also returned after a format error: the catch sits outside the namespace loop, so
        // catalogues read before the bad one are kept and later namespaces are skipped.
        return catalogues;
    }

    private static String render(List<ContentProblem> problems) {
        // Trailing whitespace is stripped so the log entry ends with the last problem.
        return RuntimeCompat.stringStripTrailing(new ContentProblemRenderer().renderAll(problems));
    }
}
