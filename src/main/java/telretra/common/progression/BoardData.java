package telretra.common.progression;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import telretra.common.content.MissionOrder;
import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.content.model.Mission;
import telretra.content.progression.PlayerProgress;
import telretra.i18n.MessageKey;

/**
 * What the mission board shows: every mission the order carries, in order, with the player's state in each, and the default selection (the current mission), all of it modelled
 * so a client screen only renders.
 */
@RecordInfo({"rows", "next"})
public record BoardData(List<Row> rows, String next) {

	/** Walks an order against a player's progress. Titles are translated through {@code render}. */
	public static BoardData of(MissionOrder order, PlayerProgress progress, Function<MessageKey, String> render) {
		List<Row> rows = new ArrayList<>();
		// An empty string means no selection, and it stays empty when no mission in the order is
		// available.
		String next = "";
		final PlayerProgress.Session session = progress.session();
		// Null when there is no session, so no mission id matches it and only the first available
		// mission can be selected.
		final @Nullable ContentId interrupted = session == null ? null : session.mission();
		for (Mission mission : order.missions()) {
			// Completion is checked first, so a won mission shows as completed even when the order
			// would still count it as available.
			State state = progress.completed(mission.id())
					? State.COMPLETED
					: order.available(progress, mission) ? State.AVAILABLE : State.LOCKED;
			// The current mission is the selection: the first available not yet won, or the one the player was playing when they left.
			if (state == State.AVAILABLE && (next.isEmpty() || mission.id().equals(interrupted))) {
				// The first available mission fills this. A later available mission overrides it
				// only if it is the interrupted one, and a locked or completed interrupted mission
				// never does.
				next = mission.id().toString();
			}
			// Earned stars come from the player's progress and the total from the mission, for
			// example 2 of 3.
			rows.add(new Row(mission.id().toString(), mission.act(), mission.chapter(), render.apply(mission.title()), state,
					progress.of(mission.id()).stars().size(), mission.stars().size(),
					mission.type() == Mission.Type.EXAMINATION));
		}
		return new BoardData(rows, next);
	}

	public BoardData {
		rows = RuntimeCompat.listCopyOf(rows);
	}

	public enum State {LOCKED, AVAILABLE, COMPLETED}

	/** One mission, as the board prints it. The title is already translated. */
	@RecordInfo({"id", "act", "chapter", "title", "state", "starsEarned", "starsTotal", "examination"})
	public record Row(String id, int act, int chapter, String title, State state, int starsEarned, int starsTotal, boolean examination) {}
}
