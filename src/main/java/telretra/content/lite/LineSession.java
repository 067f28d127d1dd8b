package telretra.content.lite;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telretra.compat.RecordInfo;
import telretra.content.world.PlayerSession;
import telretra.i18n.MessageKey;

/**
 * A player session that reads the player's lines from a queue and
 * records the messages it is sent.
 *
 * <p>When the queue is empty, {@link #readLine()} is empty.
 */
final class LineSession implements PlayerSession {

    @RecordInfo({ "key", "arguments" })
    record Sent(MessageKey key, Map<String, Object> arguments) {
    }

    private final String id;
    private final Deque<String> input;
    private final List<Sent> sent = new ArrayList<>();

    LineSession(String id, Deque<String> input) {
        this.id = id;
        this.input = input;
    }

    @Override
    public String playerId() {
        return id;
    }

    @Override
    public void send(MessageKey key, Map<String, Object> arguments) {
        // The arguments are copied, so later changes to the caller's map do not alter a recorded
        // message, and the copy keeps the caller's iteration order.
        sent.add(new Sent(key, new LinkedHashMap<>(arguments)));
    }

    @Override
    public Optional<String> readLine() {
        // An empty queue gives null from pollFirst, which becomes an empty result rather than an
        // error.
        return Optional.ofNullable(input.pollFirst());
    }

    /** The messages sent since the last call, in order, then cleared. */
    List<Sent> drain() {
        // The messages are copied before the clear, so the returned list keeps them.
        List<Sent> drained = new ArrayList<>(sent);
        sent.clear();
        return drained;
    }

    /** A session with no queued input lines. */
    static LineSession silent(String id) {
        return new LineSession(id, new ArrayDeque<>());
    }

}
