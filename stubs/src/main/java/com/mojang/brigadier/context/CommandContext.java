// Stand-in for Brigadier, written from the mod's calls: what a running command sees.
package com.mojang.brigadier.context;

import java.util.Map;

/// The source that ran the line and the values of its arguments by name.
public final class CommandContext<S> {

    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = Map.copyOf(arguments);
    }

    public S getSource() {
        return source;
    }

    /// The value of the named argument, which must be of the given type.
    public <V> V getArgument(String name, Class<V> type) {
        var value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No argument '" + name + "' in '" + input + "'");
        }
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is a "
                    + value.getClass().getSimpleName() + ", not a " + type.getSimpleName());
        }
        return type.cast(value);
    }
}
