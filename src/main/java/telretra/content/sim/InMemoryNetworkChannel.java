/*
 * Queues messages per recipient, kept in a sorted map. A send is always accepted and appended in
 * arrival order, without checking that the recipient exists. A poll hands back the whole queue for
 * that recipient and clears it, and returns an empty list when nothing is waiting.
 */
package telretra.content.sim;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import telretra.compat.RuntimeCompat;
import telretra.content.world.NetworkChannel;

/** Deterministic recipient-ordered network transport for headless content tests. */
public final class InMemoryNetworkChannel implements NetworkChannel {
    private final TreeMap<Long, List<NetworkMessage>> queues = new TreeMap<>();

    @Override public boolean send(long senderId, long recipientId, String payload) {
        queues.computeIfAbsent(recipientId, id -> new ArrayList<>())
                .add(new NetworkMessage(senderId, recipientId, payload));
        return true;
    }

    @Override public List<NetworkMessage> poll(long recipientId) {
        List<NetworkMessage> waiting = queues.remove(recipientId);
        return waiting == null ? RuntimeCompat.listOf() : RuntimeCompat.listCopyOf(waiting);
    }
}
