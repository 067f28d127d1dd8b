// Stand-in for Brigadier, written from the mod's calls: the text of a command error.
package com.mojang.brigadier;

/// A message carried by a command error.
public interface Message {

    String getString();
}
