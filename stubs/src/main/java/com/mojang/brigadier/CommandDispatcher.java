// Stand-in for Brigadier, written from the mod's calls: the command tree, its parser and its runner.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/// Holds the registered commands as a tree of words and arguments separated by single spaces,
/// matches lines against it, runs the command a line ends on and completes partial lines.
public final class CommandDispatcher<S> {

    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown command"));
    private static final SimpleCommandExceptionType INCOMPLETE_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Incomplete command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR =
            new SimpleCommandExceptionType(new LiteralMessage("Expected a space after the argument"));

    private final CommandNode<S> root = new CommandNode<>("", null, null);

    /// Adds the command under the root; a command already there with the same name is merged.
    public void register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
    }

    public ParseResults<S> parse(String input, S source) {
        var reader = new StringReader(input);
        return parseChildren(root, reader, new ArrayList<>(), source);
    }

    /// Parses and runs the line, giving the command's result.
    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        var reader = new StringReader(parse.input());
        reader.setCursor(parse.cursor());
        if (!parse.consumed()) {
            // Throws the first child error even when several children failed; real Brigadier
            // throws a child's error only when it is the sole one, and otherwise an unknown
            // command or argument error.
            if (!parse.exceptions().isEmpty()) {
                throw parse.exceptions().getFirst();
            }
            throw UNKNOWN_COMMAND.createWithContext(reader);
        }
        var command = parse.path().isEmpty() ? null : parse.path().getLast().node().getCommand();
        if (command == null) {
            throw (parse.path().isEmpty() ? UNKNOWN_COMMAND : INCOMPLETE_COMMAND).createWithContext(reader);
        }
        var arguments = new HashMap<String, Object>();
        for (var matched : parse.path()) {
            if (matched.value() != null) {
                arguments.put(matched.node().getName(), matched.value());
            }
        }
        return command.run(new CommandContext<>(parse.source(), parse.input(), arguments));
    }

    /// The literals that complete the word being typed: the last word when the line ends inside or
    /// right after it, or an empty word after a trailing space. Arguments suggest nothing.
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        var input = parse.input();
        var path = parse.path();
        CommandNode<S> parent;
        int start;
        if (parse.consumed() && !path.isEmpty() && path.getLast().end() == input.length()) {
            // The line ends on a matched word, which may still be the prefix of a longer one.
            start = path.getLast().start();
            parent = path.size() > 1 ? path.get(path.size() - 2).node() : root;
        } else {
            start = parse.cursor();
            parent = path.isEmpty() ? root : path.getLast().node();
        }
        var typed = input.substring(start).toLowerCase(Locale.ROOT);
        var list = new ArrayList<Suggestion>();
        for (var child : parent.getChildren()) {
            if (child.getType() == null && child.getName().toLowerCase(Locale.ROOT).startsWith(typed)) {
                list.add(new Suggestion(child.getName()));
            }
        }
        // The list keeps the tree's order, while real Brigadier merges the suggestions and sorts
        // them ignoring case.
        return CompletableFuture.completedFuture(new Suggestions(List.copyOf(list)));
    }

    // Tries each child of node at the reader's position. A child matches when its word or argument
    // ends at the end of the line or before a space; after the space its own children are tried.
    // Of the children that match, the first whose match reaches the end of the line on a node with
    // a command wins, then the first that reaches the end, then the one that matched the furthest.
    // When none matches, the result stops at the reader's position with the children's errors.
    private ParseResults<S> parseChildren(CommandNode<S> node, StringReader reader,
                                          List<ParseResults.Matched<S>> path, S source) {
        int start = reader.getCursor();
        var errors = new ArrayList<CommandSyntaxException>();
        ParseResults<S> best = null;
        // Every child is tried here, while real Brigadier tries only a literal that matches the
        // next word when there is one.
        for (var child : node.getChildren()) {
            reader.setCursor(start);
            Object value = null;
            var type = child.getType();
            if (type == null) {
                if (!reader.readWord().equals(child.getName())) {
                    continue;
                }
            } else {
                try {
                    value = type.parse(reader);
                } catch (CommandSyntaxException e) {
                    errors.add(e);
                    continue;
                }
            }
            int end = reader.getCursor();
            if (reader.canRead() && reader.peek() != ' ') {
                errors.add(EXPECTED_SEPARATOR.createWithContext(reader));
                continue;
            }
            var matched = new ArrayList<>(path);
            matched.add(new ParseResults.Matched<>(child, start, end, value));
            ParseResults<S> result;
            if (reader.canRead()) {
                reader.skip();
                result = reader.canRead()
                        ? parseChildren(child, reader, matched, source)
                        : new ParseResults<>(source, reader.getString(), matched, reader.getCursor(), List.of());
            } else {
                result = new ParseResults<>(source, reader.getString(), matched, end, List.of());
            }
            if (best == null || rank(result) > rank(best)
                    || rank(result) == rank(best) && result.cursor() > best.cursor()) {
                best = result;
            }
        }
        reader.setCursor(start);
        return best != null ? best : new ParseResults<>(source, reader.getString(), path, start, errors);
    }

    /**
     * The preference for a match that ends on a command has no counterpart in real Brigadier,
     * which ranks only on reaching the end and on errors.
     */
    private static int rank(ParseResults<?> result) {
        if (!result.consumed() || result.path().isEmpty()) {
            return 0;
        }
        return result.path().getLast().node().getCommand() != null ? 2 : 1;
    }
}
