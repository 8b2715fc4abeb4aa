// Stand-in for Brigadier's command tree node: a literal, an argument, or the root.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import org.jetbrains.annotations.Nullable;

/**
 * One node of a command tree. A literal node matches its name exactly; an argument node parses
 * a value with its {@link ArgumentType}. Children are kept in the order they were added.
 */
public class CommandNode<S> {
    private final String name;
    @Nullable private final ArgumentType<?> type;
    @Nullable private final SuggestionProvider<S> suggestions;
    private final Predicate<S> requirement;
    @Nullable private Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    private CommandNode(String name, @Nullable ArgumentType<?> type, @Nullable SuggestionProvider<S> suggestions,
            Predicate<S> requirement, @Nullable Command<S> command) {
        this.name = name;
        this.type = type;
        this.suggestions = suggestions;
        this.requirement = requirement;
        this.command = command;
    }

    public static <S> CommandNode<S> root() {
        return new CommandNode<>("", null, null, s -> true, null);
    }

    public static <S> CommandNode<S> literal(String name, Predicate<S> requirement, @Nullable Command<S> command) {
        return new CommandNode<>(name, null, null, requirement, command);
    }

    public static <S> CommandNode<S> argument(String name, ArgumentType<?> type,
            @Nullable SuggestionProvider<S> suggestions, Predicate<S> requirement, @Nullable Command<S> command) {
        return new CommandNode<>(name, type, suggestions, requirement, command);
    }

    public String getName() {
        return name;
    }

    public boolean isLiteral() {
        return type == null;
    }

    /** The argument's parser; null for literal and root nodes. */
    @Nullable
    public ArgumentType<?> getType() {
        return type;
    }

    @Nullable
    public SuggestionProvider<S> getSuggestions() {
        return suggestions;
    }

    @Nullable
    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    /**
     * Adds {@code node} under this one. A child with the same name absorbs it instead: the new
     * command (if any) replaces the old one and the new node's children are merged in the same way.
     */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) {
            existing.command = node.command;
        }
        for (CommandNode<S> grandchild : node.children.values()) {
            existing.addChild(grandchild);
        }
    }
}
