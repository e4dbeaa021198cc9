// Stand-in for Mojang's Brigadier com.mojang.brigadier.builder.RequiredArgumentBuilder: a node
// matched by a named argument its type can parse.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    /** The name the parsed value is stored under. */
    public String getName() {
        return name;
    }

    /** The type that parses the value. */
    public ArgumentType<T> getType() {
        return type;
    }
}
