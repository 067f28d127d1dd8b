// Stand-in for Brigadier, written from the mod's calls: whole-number arguments.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/// An argument that is one word holding a whole number in the range of {@code int}, without bounds.
public final class IntegerArgumentType implements ArgumentType<Integer> {

    private IntegerArgumentType() {
    }

    public static IntegerArgumentType integer() {
        return new IntegerArgumentType();
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Reads up to the next space, while real Brigadier stops at the first character that is
        // not a digit, '-' or '.'.
        var word = reader.readWord();
        if (word.isEmpty()) {
            throw new CommandSyntaxException(new LiteralMessage("Expected integer"),
                    reader.getString(), start);
        }
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException e) {
            reader.setCursor(start);
            throw new CommandSyntaxException(new LiteralMessage("Invalid integer '" + word + "'"),
                    reader.getString(), start);
        }
    }
}
