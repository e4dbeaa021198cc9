// Stand-in for Mojang's Brigadier com.mojang.brigadier.builder.LiteralArgumentBuilder: a node
// matched by one fixed word.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    /** The word this node matches. */
    public String getLiteral() {
        return literal;
    }
}
