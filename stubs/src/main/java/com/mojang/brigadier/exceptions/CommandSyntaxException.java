// Stand-in for Brigadier, written from the mod's calls: the checked error of a command line that
// cannot be parsed or run.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

import org.jspecify.annotations.Nullable;

/// A command line that is unknown, incomplete or malformed, or a command that refuses its source.
/// When the line is known, the message ends with the line up to the position of the fault.
public class CommandSyntaxException extends Exception {

    private final Message rawMessage;
    private final @Nullable String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, @Nullable String input, int cursor) {
        super(message.getString());
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        var text = rawMessage.getString();
        if (input == null || cursor < 0) {
            return text;
        }
        // The whole line up to the cursor, while real Brigadier shows at most ten characters after
        // '...' and ends with '<--[HERE]'.
        return text + " at position " + cursor + ": " + input.substring(0, Math.min(cursor, input.length()))
                + "<--";
    }
}
