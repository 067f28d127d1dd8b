package telretra.editor.quest;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.content.model.Quest;
import telretra.i18n.MessageKey;

/**
 * The quest board's data, without rendering: each {@link Quest} is read against the player's
 * done-set and laid out in left-to-right columns ({@code Node.column}, the require-chain depth)
 * and rows ({@code Node.row}, one branch per row).
 *
 * <p>Progress is read as a set of completed quest ids. What is {@link Quest#available available}
 * is decided by {@link Quest}.
 */
public final class QuestListModel {

	/**
	 * Translation keys for the quest board's text.
	 */
	public static final String AVAILABLE_KEY = "ui.telretra.hub.quests.available";
	public static final String LOCKED_KEY = "ui.telretra.hub.quests.locked";
	public static final String DONE_KEY = "ui.telretra.hub.quests.done";
	public static final String NODE_KEY = "ui.telretra.hub.quests.node";
	public static final String REQUIRES_KEY = "ui.telretra.hub.quests.requires";
	public static final String DRAG_KEY = "ui.telretra.hub.quests.drag";
	public static final String HINT_KEY = "ui.telretra.hub.quests.hint";
	public static final String REWARD_KEY = "ui.telretra.hub.quests.reward";
	public static final String ALL_DONE_KEY = "ui.telretra.hub.quests.all_done";
	public static final String PROGRESS_KEY = "ui.telretra.hub.quests.progress";
	public static final String LOAD_KEY = "ui.telretra.hub.quests.load";
	public static final String TRACK_KEY = "ui.telretra.hub.quests.track";
	public static final String UNTRACK_KEY = "ui.telretra.hub.quests.untrack";
	public static final String ADVANCEMENTS_KEY = "ui.telretra.hub.quests.advancements";

	/** A node's progress state. */
	public enum State {
		/** Not reachable yet. */
		LOCKED,
		/** Unlocked but not done. */
		AVAILABLE,
		/** Complete. */
		DONE
	}

	/** A card's advancement-style frame, derived from the quest's run and parents. */
	public enum Frame {
		/** A quest without a run. */
		TASK,
		/** A quest with a run and fewer than two parents. */
		GOAL,
		/** A quest with a run and two or more parents. */
		CHALLENGE
	}

	/**
	 * Static helpers only; not instantiated.
	 */
	private QuestListModel() { }

	/** One laid-out quest: position (column/row), state, parents, rendered text, reward, icon, frame
	 *  and the run's inventory. */
	@RecordInfo({ "id", "column", "row", "state", "parents", "title", "text", "hint", "reward", "icon", "frame", "load" })
	public record Node(ContentId id, int column, int row, State state, List<ContentId> parents, String title,
			String text, String hint, Map<ContentId, Integer> reward, @Nullable ContentId icon, Frame frame,
			Map<ContentId, Integer> load) {
		public Node {
			parents = RuntimeCompat.listCopyOf(parents);
			// reward and load are copied into unmodifiable maps that keep the caller's iteration
			// order, so later changes to the maps passed in don't reach the Node.
			reward = Collections.unmodifiableMap(new LinkedHashMap<>(reward));
			load = Collections.unmodifiableMap(new LinkedHashMap<>(load));
		}
	}

	/** Lay out {@code quests} against {@code done} into columns and rows, in order.
	 *  A quest's state is: DONE if in done; else AVAILABLE if it {@linkplain Quest#available is available}
	 *  now; else LOCKED. Title, text and hint are rendered with {@code render}. */
	public static List<Node> tree(final Collection<Quest> quests, final Set<String> done,
			final Function<MessageKey, String> render) {
		// Sorted order plus an id lookup; requires edges to quests outside this collection are dropped.
		final List<Quest> ordered = RuntimeCompat.streamToList(quests.stream().sorted(BY_ORDER));
		// If two quests share an id, the later one in sorted order replaces the earlier one here.
		final Map<ContentId, Quest> byId = new LinkedHashMap<>();
		ordered.forEach(quest -> byId.put(quest.id(), quest));

		final Map<ContentId, Integer> column = new HashMap<>();
		final Map<ContentId, List<Quest>> columnChildren = new HashMap<>();
		for (final Quest quest : ordered) {
			column(quest, byId, column);
			// Only a quest's first known parent adopts it for row layout; further parents affect
			// only its column and frame.
			parents(quest, byId).stream().findFirst().ifPresent(parent ->
					columnChildren.computeIfAbsent(parent, key -> new ArrayList<>()).add(quest));
		}
		final Map<ContentId, Integer> rows = new HashMap<>();
		int nextRow = 0;
		for (final Quest quest : ordered) {
			// Roots are laid out first, each subtree starting on the row after the previous
			// subtree's last row.
			if (parents(quest, byId).isEmpty()) nextRow = place(quest, nextRow, rows, columnChildren) + 1;
		}
		for (final Quest quest : ordered) {
			// Whatever no root reached, such as a quest whose first parent lies on a require
			// cycle, gets rows after all root subtrees.
			if (!rows.containsKey(quest.id())) nextRow = place(quest, nextRow, rows, columnChildren) + 1;
		}

		final java.util.Set<ContentId> available = Quest.available(ordered, done).stream()
				.map(Quest::id).collect(java.util.stream.Collectors.toSet());
		final List<Node> nodes = new ArrayList<>();
		for (final Quest quest : ordered) {
			// done holds id strings; being done outranks being available.
			final State state = done.contains(quest.id().toString()) ? State.DONE
					: available.contains(quest.id()) ? State.AVAILABLE : State.LOCKED;
			ContentId icon = quest.icon();
			// A quest without its own icon shows the first key of its reward map, in iteration
			// order.
			if (icon == null && !quest.reward().isEmpty()) icon = quest.reward().keySet().iterator().next();
			final List<ContentId> parents = parents(quest, byId);
			final Quest.Run run = quest.run();
			// The frame counts only parents present in this collection.
			nodes.add(new Node(quest.id(), column.getOrDefault(quest.id(), 0), rows.getOrDefault(quest.id(), 0),
					state, parents, render.apply(quest.title()), render.apply(quest.text()),
					render.apply(quest.hint()), quest.reward(), icon,
					run == null ? Frame.TASK : parents.size() >= 2 ? Frame.CHALLENGE : Frame.GOAL,
					run == null ? RuntimeCompat.mapOfVarargs() : run.inventory()));
		}
		return RuntimeCompat.listCopyOf(nodes);
	}

	/** The quest shown in the compact tracker: an explicit unfinished track, otherwise the first available
	 *  quest. A disabled tracker shows no card. */
	public static @Nullable Node tracked(final List<Node> nodes, final @Nullable ContentId tracked,
			final boolean disabled) {
		// An explicit track counts while it is not done, even if locked. A null or finished track
		// falls back to the first AVAILABLE node in layout order. Null when nothing qualifies.
		return disabled ? null : RuntimeCompat.optionalOr(nodes.stream()
				.filter(node -> node.id().equals(tracked) && node.state() != State.DONE).findFirst(), () -> nodes
				.stream().filter(node -> node.state() == State.AVAILABLE).findFirst()).orElse(null);
	}

	/**
	 * The id tiebreak makes the layout independent of the input collection's order.
	 */
	private static final Comparator<Quest> BY_ORDER =
			Comparator.comparingInt(Quest::order).thenComparing(Quest::id);

	/** Requires edges to known quests only, in list order. */
	private static List<ContentId> parents(final Quest quest, final Map<ContentId, Quest> byId) {
		return RuntimeCompat.streamToList(quest.requires().stream().filter(byId::containsKey));
	}

	/** Depth in the require-graph: one past the deepest known parent. The {@code columns}
	 *  entry is claimed before recursing so a cycle degrades rather than loops. */
	private static int column(final Quest quest, final Map<ContentId, Quest> byId,
			final Map<ContentId, Integer> columns) {
		final Integer known = columns.get(quest.id());
		if (known != null) return known;
		// A provisional 0 is stored before recursing. With A requiring B and B requiring A,
		// column(A) yields B = 1 and A = 2 instead of recursing forever.
		columns.put(quest.id(), 0);
		int column = 0;
		for (final ContentId parent : parents(quest, byId))
			column = Math.max(column, column(Objects.requireNonNull(byId.get(parent)), byId, columns) + 1);
		columns.put(quest.id(), column);
		return column;
	}

	/** Place {@code quest} at {@code row}, its first unplaced child on the same row and each later
	 *  unplaced child below the previous child's subtree. Returns the last row used. */
	private static int place(final Quest quest, final int row, final Map<ContentId, Integer> rows,
			final Map<ContentId, List<Quest>> columnChildren) {
		// Recorded before visiting children, so a child that leads back here is skipped rather
		// than placed twice.
		rows.put(quest.id(), row);
		int lastRow = row;
		boolean firstChild = true;
		for (final Quest child : columnChildren.getOrDefault(quest.id(), RuntimeCompat.<Quest>listOf())) {
			if (!rows.containsKey(child.id())) {
				// Take A with children B and C, and B with child D: A, B and D share row 0, C goes
				// to row 1, and 1 is returned.
				lastRow = place(child, firstChild ? row : lastRow + 1, rows, columnChildren);
				firstChild = false;
			}
		}
		return lastRow;
	}

	/** The tutorial is finished when every quest flagged {@linkplain Quest#tutorial tutorial} is done.
	 *  True when no tutorial quests are defined. */
	public static boolean tutorialFinished(final Collection<Quest> quests, final Set<String> done) {
		// With no tutorial quests, allMatch is true.
		return quests.stream().filter(Quest::tutorial).allMatch(quest -> done.contains(quest.id().toString()));
	}

	/** How many of {@code quests} are done (the progress line). */
	public static int doneCount(final Collection<Quest> quests, final Set<String> done) {
		// Counts quests in the collection; ids in done that match none of them are ignored.
		return (int) quests.stream().filter(quest -> done.contains(quest.id().toString())).count();
	}
}
