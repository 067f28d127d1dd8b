/*
 * Records every message sent to a player and serves scripted input lines first-in first-out for
 * simulations. send appends to a message list, while the constructor and offer fill a queue that
 * readLine drains from the front.
 */
package telretra.content.sim;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.world.PlayerSession;
import telretra.i18n.MessageKey;

public final class RecordingPlayerSession implements PlayerSession {
    @RecordInfo({"key", "arguments"})
    public record SentMessage(MessageKey key, Map<String, Object> arguments) {
        public SentMessage {
            // Copying into a LinkedHashMap keeps the caller's argument order and means later
            // changes to the caller's map do not alter the recorded message.
            arguments = Collections.unmodifiableMap(new LinkedHashMap<>(arguments));
        }
    }

    private final String playerId;
    private final List<SentMessage> messages = new ArrayList<>();
    private final ArrayDeque<String> inputLines = new ArrayDeque<>();

    public RecordingPlayerSession(String playerId) {
        this.playerId = playerId;
    }

    // Queued lines are handed out one at a time by readLine()
    public RecordingPlayerSession(String playerId, List<String> inputLines) {
        this.playerId = playerId;
        this.inputLines.addAll(inputLines);
    }

    @Override
    public String playerId() {
        return playerId;
    }

    @Override
    public void send(MessageKey key, Map<String, Object> arguments) {
        messages.add(new SentMessage(key, arguments));
    }

    @Override
    public Optional<String> readLine() {
        // pollFirst yields null once the queue is exhausted, so running out of input gives an
        // empty Optional rather than an exception.
        return Optional.ofNullable(inputLines.pollFirst());
    }

    public void offer(String line) {
        // Appends at the tail, so offered lines are read after any lines given to the constructor;
        // ArrayDeque rejects a null line.
        inputLines.addLast(line);
    }

    public List<SentMessage> messages() {
        return RuntimeCompat.listCopyOf(messages);
    }
}
