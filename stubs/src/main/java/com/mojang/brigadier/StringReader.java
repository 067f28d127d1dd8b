// Stand-in for Brigadier, written from the mod's calls: a cursor over the command line that the
// argument types read from.
package com.mojang.brigadier;

/// A command line with a read position.
public final class StringReader {

    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    /// The rest of the line, which is consumed.
    public String readRemaining() {
        var rest = string.substring(cursor);
        cursor = string.length();
        return rest;
    }

    /// The characters up to the next space or the end of the line, which are consumed.
    public String readWord() {
        int start = cursor;
        while (canRead() && peek() != ' ') {
            cursor++;
        }
        return string.substring(start, cursor);
    }
}
