/*
 * Holds one skill tree node as a value: its id, the tree it belongs to, a title message key, a
 * cost, prerequisite ids and the content it unlocks. The constructor checks its input before
 * setting any of the final fields. equals, hashCode and toString all cover the same seven fields,
 * so two nodes built from equal parts are interchangeable. The nested Unlocks value sorts its five
 * lists so that input order does not matter. The Tree enum converts between constants and
 * lowercase JSON names.
 */
package telretra.content.model;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.i18n.MessageKey;

/**
 * The names listed match the constructor parameters and accessors, in the same order.
 */
@RecordInfo({"schemaVersion", "id", "tree", "title", "cost", "prerequisites", "unlocks"})
public final class SkillTreeNode {
    public static final int CURRENT_SCHEMA_VERSION = 1;

    private final int schemaVersion;
    private final ContentId id;
    private final Tree tree;
    private final MessageKey title;
    private final int cost;
    private final List<ContentId> prerequisites;
    private final Unlocks unlocks;

    public SkillTreeNode(
            int schemaVersion,
            ContentId id,
            Tree tree,
            MessageKey title,
            int cost,
            List<ContentId> prerequisites,
            Unlocks unlocks) {
        // Both checks run on the copied list, so what is validated is exactly what gets stored in
        // the field.
        List<ContentId> copiedPrerequisites = RuntimeCompat.listCopyOf(prerequisites);
        // A cost of zero is allowed and only negative values are rejected; for example, -1 throws
        // before any field is assigned.
        if (cost < 0) {
            throw new IllegalArgumentException("Cost must not be negative");
        }
        // Only a direct self-reference is rejected here, with contains comparing each prerequisite
        // to id; this check never sees the lists of other nodes.
        if (copiedPrerequisites.contains(id)) {
            throw new IllegalArgumentException("Node " + id + " cannot require itself");
        }
        this.schemaVersion = schemaVersion;
        this.id = id;
        this.tree = tree;
        this.title = title;
        this.cost = cost;
        this.prerequisites = copiedPrerequisites;
        this.unlocks = unlocks;
    }

    @Override
    public final String toString() {
        return "SkillTreeNode[schemaVersion=" + schemaVersion
                + ", id=" + id
                + ", tree=" + tree
                + ", title=" + title
                + ", cost=" + cost
                + ", prerequisites=" + prerequisites
                + ", unlocks=" + unlocks + "]";
    }

    @Override
    public final int hashCode() {
        // Hashes the same fields that equals compares, so equal nodes always have equal hash
        // codes.
        return Objects.hash(schemaVersion, id, tree, title, cost, prerequisites, unlocks);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because the class is final, this matches only SkillTreeNode instances, and a null
        // argument returns false.
        if (!(o instanceof SkillTreeNode)) {
            return false;
        }
        SkillTreeNode other = (SkillTreeNode) o;
        return schemaVersion == other.schemaVersion
                && Objects.equals(id, other.id)
                && Objects.equals(tree, other.tree)
                && Objects.equals(title, other.title)
                && cost == other.cost
                && Objects.equals(prerequisites, other.prerequisites)
                && Objects.equals(unlocks, other.unlocks);
    }

    public int schemaVersion() { return schemaVersion; }
    public ContentId id() { return id; }
    public Tree tree() { return tree; }
    public MessageKey title() { return title; }
    public int cost() { return cost; }
    public List<ContentId> prerequisites() { return prerequisites; }
    public Unlocks unlocks() { return unlocks; }

    @RecordInfo({"features", "headers", "functions", "codex", "recipes"})
    public static final class Unlocks {
        // A shared empty value for nodes that unlock nothing; it equals any Unlocks built from
        // five empty lists.
        public static final Unlocks NONE = new Unlocks(
                RuntimeCompat.listOf(),
                RuntimeCompat.listOf(),
                RuntimeCompat.listOf(),
                RuntimeCompat.listOf(),
                RuntimeCompat.listOf());

        private final List<String> features;
        private final List<String> headers;
        private final List<String> functions;
        private final List<ContentId> codex;
        private final List<ContentId> recipes;

        public Unlocks(
                List<String> features,
                List<String> headers,
                List<String> functions,
                List<ContentId> codex,
                List<ContentId> recipes) {
            // Each list is sorted into natural order, so entries given in a different order give
            // an equal value: features [b, a] and [a, b] both store [a, b]. Duplicates are kept,
            // and a null list throws NullPointerException at stream().
            this.features = RuntimeCompat.streamToList(features.stream().sorted());
            this.headers = RuntimeCompat.streamToList(headers.stream().sorted());
            this.functions = RuntimeCompat.streamToList(functions.stream().sorted());
            // The sorting of the two ContentId lists relies on the natural ordering of ContentId.
            this.codex = RuntimeCompat.streamToList(codex.stream().sorted());
            this.recipes = RuntimeCompat.streamToList(recipes.stream().sorted());
        }

        @Override
        public final String toString() {
            return "Unlocks[features=" + features
                    + ", headers=" + headers
                    + ", functions=" + functions
                    + ", codex=" + codex
                    + ", recipes=" + recipes + "]";
        }

        @Override
        public final int hashCode() {
            return Objects.hash(features, headers, functions, codex, recipes);
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Unlocks)) {
                return false;
            }
            Unlocks other = (Unlocks) o;
            // Because the stored lists are already sorted, this comparison ignores the original
            // input order but still counts duplicates.
            return Objects.equals(features, other.features)
                    && Objects.equals(headers, other.headers)
                    && Objects.equals(functions, other.functions)
                    && Objects.equals(codex, other.codex)
                    && Objects.equals(recipes, other.recipes);
        }

        public List<String> features() { return features; }
        public List<String> headers() { return headers; }
        public List<String> functions() { return functions; }
        public List<ContentId> codex() { return codex; }
        public List<ContentId> recipes() { return recipes; }
    }

    public enum Tree {
        LANGUAGE,
        ALGORITHMIC,
        ENGINEERING;

        /**
         * Using Locale.ROOT keeps the result the same whatever the default locale is; for example,
         * ALGORITHMIC becomes "algorithmic".
         */
        public String jsonName() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * This is the inverse of jsonName and ignores case, so "Language" gives LANGUAGE; a name
         * that matches no constant makes valueOf throw IllegalArgumentException.
         */
        public static Tree fromJson(String name) {
            return Tree.valueOf(name.toUpperCase(Locale.ROOT));
        }
    }
}
