// Stand-in for Brigadier, written from the mod's calls: how an argument's text becomes its value.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/// Reads an argument's value from the line at the reader's position, leaving the reader after it.
public interface ArgumentType<T> {

    T parse(StringReader reader) throws CommandSyntaxException;
}
