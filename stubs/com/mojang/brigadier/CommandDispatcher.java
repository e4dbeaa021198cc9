// Stand-in for Mojang's Brigadier com.mojang.brigadier.CommandDispatcher: holds the registered
// command trees and parses and runs input against them.
package com.mojang.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Node<S> root = new Node<>(null, null, null);

    /** Adds a command tree; a root literal registered again has its children merged in. */
    public void register(LiteralArgumentBuilder<S> command) {
        merge(root, command);
    }

    /**
     * Parses {@code input} (an optional leading '/' is skipped) and runs the command of the node
     * it ends at, returning the command's result.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        // The leading '/' is skipped here, unlike Brigadier, whose execute parses the input
        // exactly as given and leaves stripping a slash to its caller.
        if (reader.canRead() && reader.peek() == '/') {
            reader.skip();
        }
        Parse<S> parse = new Parse<>(input, reader);
        Node<S> reached = parse.walk(root);
        if (reached == null) {
            throw parse.error;
        }
        return reached.command.run(new CommandContext<>(source, parse.arguments));
    }

    private static <S> void merge(Node<S> parent, ArgumentBuilder<S, ?> builder) {
        String literal = null;
        String name = null;
        ArgumentType<?> type = null;
        if (builder instanceof LiteralArgumentBuilder<?> literalBuilder) {
            literal = literalBuilder.getLiteral();
        } else if (builder instanceof RequiredArgumentBuilder<?, ?> argumentBuilder) {
            name = argumentBuilder.getName();
            type = argumentBuilder.getType();
        } else {
            throw new IllegalArgumentException("Unsupported builder: " + builder.getClass().getName());
        }
        Node<S> node = null;
        for (Node<S> child : parent.children) {
            boolean same = literal != null ? literal.equals(child.literal)
                    : child.literal == null && name.equals(child.name);
            if (same) {
                node = child;
                break;
            }
        }
        if (node == null) {
            node = new Node<>(literal, name, type);
            parent.children.add(node);
        }
        if (builder.getCommand() != null) {
            node.command = builder.getCommand();
        }
        for (ArgumentBuilder<S, ?> child : builder.getArguments()) {
            merge(node, child);
        }
    }

    private static final class Node<S> {
        final String literal;
        final String name;
        final ArgumentType<?> type;
        final List<Node<S>> children = new ArrayList<>();
        Command<S> command;

        Node(String literal, String name, ArgumentType<?> type) {
            this.literal = literal;
            this.name = name;
            this.type = type;
        }
    }

    /** One parse of an input; keeps the error that got furthest into the input. */
    private static final class Parse<S> {
        final String input;
        final StringReader reader;
        final Map<String, Object> arguments = new LinkedHashMap<>();
        CommandSyntaxException error;
        int errorPosition = -1;

        Parse(String input, StringReader reader) {
            this.input = input;
            this.reader = reader;
        }

        /** Returns the node with a command that the rest of the input leads to, or null. */
        Node<S> walk(Node<S> node) {
            if (!reader.canRead()) {
                if (node.command != null) {
                    return node;
                }
                fail(reader.getCursor(), "Unknown or incomplete command: " + input);
                return null;
            }
            if (!isRoot(node)) {
                reader.skip(); // the single space after the previous word
            }
            int start = reader.getCursor();
            String word = readWord();
            for (Node<S> child : node.children) {
                if (child.literal != null && child.literal.equals(word)) {
                    Node<S> reached = walk(child);
                    if (reached != null) {
                        return reached;
                    }
                }
            }
            // The argument children are tried even after a matching literal's branch failed. In
            // Brigadier, a literal that matches the next word hides its argument siblings, so this
            // fallback never happens there.
            for (Node<S> child : node.children) {
                if (child.literal != null) {
                    continue;
                }
                reader.setCursor(start);
                Object value;
                try {
                    value = child.type.parse(reader);
                } catch (CommandSyntaxException exception) {
                    fail(reader.getCursor(), exception);
                    continue;
                }
                if (reader.getCursor() == start || (reader.canRead() && reader.peek() != ' ')) {
                    continue;
                }
                Object previous = arguments.put(child.name, value);
                Node<S> reached = walk(child);
                if (reached != null) {
                    return reached;
                }
                if (previous == null) {
                    arguments.remove(child.name);
                } else {
                    arguments.put(child.name, previous);
                }
            }
            reader.setCursor(start);
            if (isRoot(node)) {
                fail(start, "Unknown or incomplete command: " + input);
            } else {
                fail(start, "Incorrect argument for command at position " + start + ": "
                        + input.substring(start));
            }
            return null;
        }

        private static boolean isRoot(Node<?> node) {
            return node.literal == null && node.name == null;
        }

        private String readWord() {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') {
                reader.skip();
            }
            return input.substring(start, reader.getCursor());
        }

        private void fail(int position, String message) {
            fail(position, new CommandSyntaxException(message));
        }

        private void fail(int position, CommandSyntaxException exception) {
            if (position > errorPosition) {
                errorPosition = position;
                error = exception;
            }
        }
    }
}
