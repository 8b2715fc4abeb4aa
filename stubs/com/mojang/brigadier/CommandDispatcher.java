// Stand-in for Brigadier's CommandDispatcher: only the members this mod calls, plus execute and
// completion entry points for the host.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import org.jetbrains.annotations.Nullable;

/**
 * Holds a command tree and runs space-separated input against it. Each word is matched against
 * the current node's children that the source may use: literal children first (when one matches,
 * arguments are not tried), then argument children in registration order.
 */
public class CommandDispatcher<S> {
    private static final char SEPARATOR = ' ';

    private final CommandNode<S> root = CommandNode.root();

    /** Adds the literal's tree under the root, merging with an earlier tree of the same name. */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        for (CommandNode<S> child : root.getChildren()) {
            if (child.getName().equals(node.getName())) {
                return child;
            }
        }
        return node;
    }

    /**
     * Parses {@code input} and runs the command it ends at, returning the command's result.
     * Unknown words, bad argument values and input that stops at a node without a command throw.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Failure failure = new Failure(input);
        Match<S> match = walk(root, input, 0, source, new HashMap<>(), failure);
        if (match == null) {
            throw failure.exception();
        }
        return match.node().getCommand().run(new CommandContext<>(source, match.arguments()));
    }

    /**
     * Completions for the last (partly typed) word of {@code input}: matching literal names and
     * whatever the argument nodes' suggestion providers offer.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        List<CompletableFuture<Suggestions>> parts = new ArrayList<>();
        collect(root, input, 0, source, new HashMap<>(), parts);
        return CompletableFuture.allOf(parts.toArray(CompletableFuture[]::new)).thenApply(done -> {
            Map<String, Suggestion> merged = new LinkedHashMap<>();
            for (CompletableFuture<Suggestions> part : parts) {
                for (Suggestion s : part.join().getList()) {
                    merged.putIfAbsent(s.getStart() + ":" + s.getText(), s);
                }
            }
            List<Suggestion> list = new ArrayList<>(merged.values());
            list.sort(Comparator.comparing(Suggestion::getText, String.CASE_INSENSITIVE_ORDER));
            return new Suggestions(list);
        });
    }

    private record Match<S>(CommandNode<S> node, Map<String, Object> arguments) {
    }

    /** Remembers the parse error that got furthest into the input. */
    private static final class Failure {
        private final String input;
        private String message = "Unknown command";
        private int cursor = -1;

        Failure(String input) {
            this.input = input;
        }

        void record(String message, int cursor) {
            if (cursor >= this.cursor) {
                this.message = message;
                this.cursor = cursor;
            }
        }

        CommandSyntaxException exception() {
            return new CommandSyntaxException(message, input, Math.max(cursor, 0));
        }
    }

    @Nullable
    private Match<S> walk(CommandNode<S> node, String input, int cursor, S source, Map<String, Object> arguments,
            Failure failure) {
        if (cursor == input.length()) {
            if (node != root && node.getCommand() != null) {
                return new Match<>(node, arguments);
            }
            failure.record("Unknown or incomplete command", cursor);
            return null;
        }
        boolean any = false;
        for (CommandNode<S> child : candidates(node, input, cursor, source)) {
            any = true;
            Object value = null;
            int end;
            if (child.isLiteral()) {
                end = cursor + child.getName().length();
            } else {
                StringReader reader = new StringReader(input);
                reader.setCursor(cursor);
                try {
                    value = child.getType().parse(reader);
                } catch (CommandSyntaxException e) {
                    failure.record(messageOf(e), e.getCursor());
                    continue;
                }
                end = reader.getCursor();
            }
            int next = end;
            if (end < input.length()) {
                if (input.charAt(end) != SEPARATOR) {
                    failure.record("Expected whitespace to end one argument, but found trailing data", end);
                    continue;
                }
                next = end + 1;
                if (next == input.length()) {
                    failure.record("Unknown or incomplete command", next);
                    continue;
                }
            }
            Map<String, Object> nextArguments = arguments;
            if (!child.isLiteral()) {
                nextArguments = new HashMap<>(arguments);
                nextArguments.put(child.getName(), value);
            }
            Match<S> match = walk(child, input, next, source, nextArguments, failure);
            if (match != null) {
                return match;
            }
        }
        if (!any) {
            failure.record(node == root ? "Unknown command" : "Incorrect argument for command", cursor);
        }
        return null;
    }

    /** Usable children to try at {@code cursor}: the matching literals if any, else the arguments. */
    private List<CommandNode<S>> candidates(CommandNode<S> node, String input, int cursor, S source) {
        List<CommandNode<S>> literals = new ArrayList<>();
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child.isLiteral()) {
                if (literalMatches(child.getName(), input, cursor)) {
                    literals.add(child);
                }
            } else {
                arguments.add(child);
            }
        }
        return literals.isEmpty() ? arguments : literals;
    }

    private static boolean literalMatches(String name, String input, int cursor) {
        int end = cursor + name.length();
        return input.startsWith(name, cursor) && (end == input.length() || input.charAt(end) == SEPARATOR);
    }

    /** The exception's own message without the position suffix added by its constructor. */
    private static String messageOf(CommandSyntaxException e) {
        String full = e.getMessage();
        int at = full.lastIndexOf(" at position ");
        return at < 0 ? full : full.substring(0, at);
    }

    private void collect(CommandNode<S> node, String input, int cursor, S source, Map<String, Object> arguments,
            List<CompletableFuture<Suggestions>> out) {
        String remaining = input.substring(cursor);
        boolean lastWord = remaining.indexOf(SEPARATOR) < 0;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child.isLiteral()) {
                String name = child.getName();
                int end = cursor + name.length();
                if (input.startsWith(name, cursor) && end < input.length() && input.charAt(end) == SEPARATOR) {
                    collect(child, input, end + 1, source, arguments, out);
                } else if (lastWord && name.toLowerCase(Locale.ROOT).startsWith(remaining.toLowerCase(Locale.ROOT))) {
                    out.add(CompletableFuture.completedFuture(new Suggestions(List.of(new Suggestion(cursor, name)))));
                }
                continue;
            }
            StringReader reader = new StringReader(input);
            reader.setCursor(cursor);
            try {
                Object value = child.getType().parse(reader);
                int end = reader.getCursor();
                if (end < input.length()) {
                    if (input.charAt(end) == SEPARATOR) {
                        Map<String, Object> nextArguments = new HashMap<>(arguments);
                        nextArguments.put(child.getName(), value);
                        collect(child, input, end + 1, source, nextArguments, out);
                    }
                    continue;
                }
            } catch (CommandSyntaxException e) {
                // A half-typed value (for example an open quote) can still be completed below.
            }
            SuggestionProvider<S> provider = child.getSuggestions();
            if (provider != null) {
                try {
                    out.add(provider.getSuggestions(new CommandContext<>(source, arguments),
                            new SuggestionsBuilder(input, cursor)));
                } catch (CommandSyntaxException e) {
                    // A provider that cannot suggest here offers nothing.
                }
            }
        }
    }
}
