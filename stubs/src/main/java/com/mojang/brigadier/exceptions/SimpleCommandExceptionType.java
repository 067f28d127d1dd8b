// Stand-in for Brigadier, written from the mod's calls: a kind of command error with a fixed message.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

/// Makes command errors that all carry the same message.
public final class SimpleCommandExceptionType {

    private final Message message;

    public SimpleCommandExceptionType(Message message) {
        this.message = message;
    }

    /// A new exception each call.
    public CommandSyntaxException create() {
        return new CommandSyntaxException(message);
    }

    /// A new exception that points at the reader's position in its line.
    public CommandSyntaxException createWithContext(StringReader reader) {
        return new CommandSyntaxException(message, reader.getString(), reader.getCursor());
    }
}
