/*
 * Builds a read-only view model of skill-tree nodes for a UI. `of` groups the nodes into one
 * column per tree and resolves each node's status from the synced progress. It also computes each
 * node's depth from its longest prerequisite chain, renders titles through the supplied function
 * and sorts each column by depth, then id. The instance methods only read those columns to find
 * nodes, the first locked node or branch, and the message keys for narration, tree names and the
 * story-off note.
 */
package telretra.editor.progress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import telretra.common.progression.ProgressSyncData;
import telretra.compat.RecordInfo;
import telretra.content.ContentId;
import telretra.content.model.ContentReference;
import telretra.content.model.SkillTreeNode;
import telretra.i18n.MessageKey;

/**
 * The projection the tree renders: every node bucketed into its tree's column, its
 * status resolved against the synced progress, its prerequisites mapped onto titles,
 * and what it unlocks stated in counts.
 */
public final class SkillTreeModel {

    public static final String TITLE_KEY = "ui.telretra.skilltree.title";
    public static final String CLOSE_KEY = "ui.telretra.skilltree.close";
    public static final String NODE_KEY = "ui.telretra.skilltree.node";
    public static final String PREREQUISITES_KEY = "ui.telretra.skilltree.prerequisites";
    public static final String STORY_OFF_KEY = "ui.telretra.skilltree.story_off";

    private static final String PREFIX = "ui.telretra.skilltree.";
    private static final String NARRATION = PREFIX + "narration.";
    private static final String TREE = PREFIX + "tree.";
    private static final String DETAILS = PREFIX + "details.";

    /**
     * Nodes without prerequisites (depth 0) come first; equal depths fall back to ContentId's
     * natural order, so a column's order does not depend on the order of the input collection.
     */
    private static final Comparator<Node> BY_DEPTH_THEN_ID =
            Comparator.comparingInt((Node node) -> node.depth).thenComparing(node -> node.id);

    /**
     * UNLOCKED means the node itself is unlocked; AVAILABLE means it is not, but every
     * prerequisite is; LOCKED means at least one prerequisite is still missing.
     */
    public enum Status { UNLOCKED, AVAILABLE, LOCKED }

    private final Map<SkillTreeNode.Tree, List<Node>> columns;
    private final boolean storyEnabled;

    private SkillTreeModel(Map<SkillTreeNode.Tree, List<Node>> columns, boolean storyEnabled) {
        this.columns = Collections.unmodifiableMap(columns);
        this.storyEnabled = storyEnabled;
    }

    public static SkillTreeModel of(Collection<SkillTreeNode> nodes, ProgressSyncData progress,
                                    Function<MessageKey, String> render) {
        // An EnumMap keeps columns in Tree declaration order, which firstBranch and firstLocked
        // depend on; pre-filling every tree means empty trees still appear as empty columns.
        final var columns = new EnumMap<SkillTreeNode.Tree, List<Node>>(SkillTreeNode.Tree.class);
        for (final var tree : SkillTreeNode.Tree.values()) columns.put(tree, new ArrayList<>());

        // Indexing everything first lets depth and title resolve prerequisites that appear later
        // in the collection; with duplicate ids the last node wins.
        final var byId = new HashMap<ContentId, SkillTreeNode>();
        for (final var node : nodes) byId.put(node.id(), node);

        // Shared across all nodes so each depth is computed once and reused by later nodes that
        // list it as a prerequisite.
        final var depths = new HashMap<ContentId, Integer>();
        for (final var node : nodes) {
            final var status = status(node, progress);
            final var locked = status == Status.LOCKED;
            columns.computeIfAbsent(node.tree(), tree -> new ArrayList<>())
                    .add(new Node(
                            node.id(),
                            render.apply(node.title()),
                            status,
                            depth(node.id(), byId, depths),
                            // Locked nodes carry neither details nor prerequisite titles.
                            locked ? List.of() : details(node.unlocks()),
                            node.prerequisites(),
                            locked ? List.of() : node.prerequisites().stream()
                                    .map(id -> title(id, byId, render))
                                    .toList()));
        }
        // Sorting happens only after every node is inserted; the resulting lists are unmodifiable,
        // as is the map wrapping them.
        columns.replaceAll((tree, column) -> column.stream().sorted(BY_DEPTH_THEN_ID).toList());
        return new SkillTreeModel(columns, progress.storyEnabled());
    }

    public Map<SkillTreeNode.Tree, List<Node>> columns() { return columns; }

    /** The first branch holding a locked node, else the language branch. */
    public SkillTreeNode.Tree firstBranch() {
        // Walks the trees in enum order, so this is the earliest tree containing any locked node;
        // with nothing locked it falls back to LANGUAGE.
        return columns.entrySet().stream()
                .filter(column -> column.getValue().stream().anyMatch(node -> node.status() == Status.LOCKED))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(SkillTreeNode.Tree.LANGUAGE);
    }

    /**
     * A null id matches nothing, so the result is empty rather than an exception.
     */
    public Optional<Node> node(SkillTreeNode.Tree tree, @Nullable ContentId id) {
        return columns.getOrDefault(tree, List.of()).stream()
                .filter(node -> node.id().equals(id))
                .findFirst();
    }

    /** A note key, present only when story is disabled. */
    public Optional<String> noteKey() {
        return storyEnabled ? Optional.empty() : Optional.of(STORY_OFF_KEY);
    }

    /**
     * Tree order then depth order, so this is the shallowest locked node of the earliest tree that
     * has one.
     */
    public Optional<Node> firstLocked() {
        return columns.values().stream()
                .flatMap(List::stream)
                .filter(node -> node.status() == Status.LOCKED)
                .findFirst();
    }

    /**
     * For example LOCKED becomes "ui.telretra.skilltree.narration.locked".
     */
    public static String narrationKey(Status status) {
        return NARRATION + status.name().toLowerCase(Locale.ROOT);
    }

    public static String treeKey(SkillTreeNode.Tree tree) {
        return TREE + tree.jsonName();
    }

    /**
     * Depth is one more than the deepest prerequisite: a node needing A (depth 0) and B (depth 1)
     * gets 2. Ids absent from byId count as depth 0. Inside a cycle, the node reached first is
     * still seeded at 0, so it counts as depth 0 for the others.
     */
    private static int depth(ContentId id, Map<ContentId, SkillTreeNode> byId, Map<ContentId, Integer> depths) {
        final var known = depths.get(id);
        if (known != null) return known;
        // Seed before descending so a prerequisite cycle terminates.
        depths.put(id, 0);
        final var node = byId.get(id);
        var depth = 0;
        if (node != null) {
            for (final var prerequisite : node.prerequisites()) {
                depth = Math.max(depth, depth(prerequisite, byId, depths) + 1);
            }
        }
        depths.put(id, depth);
        return depth;
    }

    /**
     * A prerequisite missing from the node set shows its raw id text instead of a rendered title.
     */
    private static String title(ContentId id, Map<ContentId, SkillTreeNode> byId, Function<MessageKey, String> render) {
        final var node = byId.get(id);
        return node == null ? id.toString() : render.apply(node.title());
    }

    /**
     * The node's own unlock is checked first, so an unlocked node stays UNLOCKED even if a
     * prerequisite is not; a node with no prerequisites is at least AVAILABLE.
     */
    private static Status status(SkillTreeNode node, ProgressSyncData progress) {
        if (progress.unlocked(ContentReference.skill(node.id()).toString())) return Status.UNLOCKED;
        for (final var prerequisite : node.prerequisites()) {
            if (!progress.unlocked(ContentReference.skill(prerequisite).toString())) return Status.LOCKED;
        }
        return Status.AVAILABLE;
    }

    /**
     * Fixed order of features, headers, functions, codex, and zero counts are dropped: two
     * features and nothing else give one Detail("ui.telretra.skilltree.details.features", 2).
     */
    private static List<Detail> details(SkillTreeNode.Unlocks unlocks) {
        final var details = new ArrayList<Detail>();
        detail(details, "features", unlocks.features().size());
        detail(details, "headers", unlocks.headers().size());
        detail(details, "functions", unlocks.functions().size());
        detail(details, "codex", unlocks.codex().size());
        return List.copyOf(details);
    }

    private static void detail(List<Detail> details, String name, int count) {
        if (count > 0) details.add(new Detail(DETAILS + name, count));
    }

    /** One detail line: a label key and how many things it unlocks. */
    @RecordInfo({"key", "count"})
    public record Detail(String key, int count) {}

    /** A node's entry: the node key, its rendered title and its status key. */
    @RecordInfo({"key", "title", "statusKey"})
    public record Label(String key, String title, String statusKey) {}

    /** One node, bucketed and resolved. */
    @RecordInfo({"id", "title", "status", "depth", "details", "prerequisites", "prerequisiteTitles"})
    public record Node(
            ContentId id,
            String title,
            Status status,
            int depth,
            List<Detail> details,
            List<ContentId> prerequisites,
            List<String> prerequisiteTitles
    ) {
        // The status key is the same narration key the static helper builds.
        public String statusKey() { return narrationKey(status); }

        /** The node's entry with its rendered title. */
        public Label label() { return new Label(NODE_KEY, title, statusKey()); }
    }
}
