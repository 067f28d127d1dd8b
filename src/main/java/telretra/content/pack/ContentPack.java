/*
 * Holds one opened pack's content: ten per-kind maps keyed by ContentId, two string key sets and a
 * curriculum list, beside the pack's root path and descriptor. The compact constructor swaps each
 * incoming collection for its own copy, so later changes to the caller's collections do not reach
 * the record. The path helpers resolve folders under root for a namespace, and size totals the
 * entries of the ten maps.
 */
package telretra.content.pack;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.content.model.Arena;
import telretra.content.model.AutomatonDefinition;
import telretra.content.model.CodexEntry;
import telretra.content.model.CurriculumNotion;
import telretra.content.model.Dialogue;
import telretra.content.model.LanguageProfileData;
import telretra.content.model.Mission;
import telretra.content.model.Quest;
import telretra.content.model.SkillTreeNode;
import telretra.content.model.Snippet;
import telretra.content.model.Target;
import telretra.i18n.text.DirectoryTextSource;
import telretra.i18n.text.TextSource;

/**
 * An opened content world passed to consumers.
 *
 * <p>The per-kind maps and the key sets are unmodifiable and sorted; the
 * curriculum is an unmodifiable copy.
 */
@RecordInfo({
		"root", "descriptor", "missions", "arenas", "profiles", "skillNodes",
		"codexEntries", "dialogues", "automata", "targets", "quests", "snippets",
		"catalogueKeys", "curriculum", "draftKeys"
})
public record ContentPack(
		Path root,
		PackDescriptor descriptor,
		Map<ContentId, Mission> missions,
		Map<ContentId, Arena> arenas,
		Map<ContentId, LanguageProfileData> profiles,
		Map<ContentId, SkillTreeNode> skillNodes,
		Map<ContentId, CodexEntry> codexEntries,
		Map<ContentId, Dialogue> dialogues,
		Map<ContentId, AutomatonDefinition> automata,
		Map<ContentId, Target> targets,
		Map<ContentId, Quest> quests,
		Map<ContentId, Snippet> snippets,
		Set<String> catalogueKeys,
		List<CurriculumNotion> curriculum,
		Set<String> draftKeys
) {
	// Each map and key set is rebuilt as a tree, so iteration follows natural key order whatever
	// map or set type the caller passed; a null map or set fails here with a NullPointerException
	// from the tree constructor.
	public ContentPack {
		missions = copy(missions);
		arenas = copy(arenas);
		profiles = copy(profiles);
		skillNodes = copy(skillNodes);
		codexEntries = copy(codexEntries);
		dialogues = copy(dialogues);
		automata = copy(automata);
		targets = copy(targets);
		quests = copy(quests);
		snippets = copy(snippets);
		catalogueKeys = Collections.unmodifiableSet(new TreeSet<>(catalogueKeys));
		curriculum = RuntimeCompat.listCopyOf(curriculum);
		draftKeys = Collections.unmodifiableSet(new TreeSet<>(draftKeys));
	}

	// Keys are ordered by ContentId's natural ordering, since the TreeMap copy is built without a
	// comparator.
	private static <V> Map<ContentId, V> copy(Map<ContentId, V> map) {
		return Collections.unmodifiableSortedMap(new TreeMap<>(map));
	}

	/** The content root holding files under {@code data/<namespace>/telretra/...}. */
	public Path contentRoot(String namespace) {
		// Example: namespace "core" resolves to root/data/core/telretra.
		return root.resolve("data").resolve(namespace).resolve("telretra");
	}

	/** The pack's localized text for a namespace ({@code data/<namespace>/text}). */
	public TextSource texts(String namespace) {
		// Unlike contentRoot, text sits directly under the namespace and not beneath telretra;
		// namespace "core" resolves to root/data/core/text.
		return new DirectoryTextSource(root.resolve("data").resolve(namespace).resolve("text"));
	}

	// Counts map entries only: catalogueKeys, curriculum and draftKeys are left out, so a pack
	// holding only curriculum notions has size zero.
	public int size() {
		return missions.size() + arenas.size() + profiles.size() + skillNodes.size()
				+ codexEntries.size() + dialogues.size() + automata.size()
				+ targets.size() + quests.size() + snippets.size();
	}
}
