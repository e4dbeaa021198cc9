// Stand-in for Mojang's Brigadier com.mojang.brigadier.arguments.StringArgumentType: a word, a
// quoted-or-unquoted string, or the rest of the input.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private enum Kind { WORD, STRING, GREEDY }

    private final Kind kind;

    private StringArgumentType(Kind kind) {
        this.kind = kind;
    }

    /** One unquoted word. */
    public static StringArgumentType word() {
        return new StringArgumentType(Kind.WORD);
    }

    /** A quoted string or one unquoted word. */
    public static StringArgumentType string() {
        return new StringArgumentType(Kind.STRING);
    }

    /** The rest of the input, verbatim. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(Kind.GREEDY);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        switch (kind) {
            case WORD:
                return reader.readUnquotedString();
            case STRING:
                return reader.readString();
            default:
                String rest = reader.getRemaining();
                reader.setCursor(reader.getCursor() + rest.length());
                return rest;
        }
    }
}
