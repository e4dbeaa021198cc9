// Stand-in for Mojang's Brigadier com.mojang.brigadier.builder.ArgumentBuilder: one node of a
// command tree, with its child nodes and the command it runs when input ends there.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> arguments = new ArrayList<>();
    private Command<S> command;

    public T then(ArgumentBuilder<S, ?> child) {
        arguments.add(child);
        return self();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return self();
    }

    /** The child nodes, in the order they were added. */
    public List<ArgumentBuilder<S, ?>> getArguments() {
        return Collections.unmodifiableList(arguments);
    }

    /** The command run when input ends at this node, or null. */
    public Command<S> getCommand() {
        return command;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }
}
