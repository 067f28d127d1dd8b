// Stand-in for the game's command layer, written from the mod's calls: the builders of command
// trees over the game's command source, handing on to the Brigadier stand-in.
package net.minecraft.command;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

/// Starts the nodes of the game's commands.
public final class Commands {

    private Commands() {
    }

    /// A literal word.
    public static LiteralArgumentBuilder<CommandSource> func_197057_a(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /// A named argument read by the given type.
    public static <T> RequiredArgumentBuilder<CommandSource, T> func_197056_a(String name,
                                                                              ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }
}
