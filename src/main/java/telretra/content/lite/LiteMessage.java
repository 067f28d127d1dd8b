/*
 * Immutable message value holding a catalogue key, its named arguments and the already formatted
 * text, which toString returns on its own.
 */
package telretra.content.lite;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import telretra.compat.RecordInfo;
import telretra.i18n.MessageKey;

@RecordInfo({"key", "arguments", "text"})
public final record LiteMessage(
        MessageKey key,
        Map<String, Object> arguments,
        String text
) {
    public LiteMessage {
        // Copies the arguments while keeping their order, then wraps them read-only.
        arguments = Collections.unmodifiableMap(new LinkedHashMap<>(arguments));
    }

    @Override
    public String toString() {
        return text;
    }
}
