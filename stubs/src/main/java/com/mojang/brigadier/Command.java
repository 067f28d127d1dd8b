// Stand-in for Brigadier, written from the mod's calls: the action run for a parsed command line.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/// What a command node runs; the result is the command's count of successes (the mod returns 1 or 0).
@FunctionalInterface
public interface Command<S> {

    int run(CommandContext<S> context) throws CommandSyntaxException;
}
