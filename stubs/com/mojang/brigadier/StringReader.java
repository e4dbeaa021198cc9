// Stand-in for Mojang's Brigadier com.mojang.brigadier.StringReader: a cursor over command input.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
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

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) {
            skip();
        }
    }

    /** Reads a run of the characters 0-9 A-Z a-z _ - . + (possibly empty). */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isUnquotedChar(peek())) {
            skip();
        }
        return string.substring(start, cursor);
    }

    /** Reads a string in double or single quotes; a backslash escapes the quote or a backslash. */
    public String readQuotedString() throws CommandSyntaxException {
        // With no input left, this throws, unlike Brigadier, whose readQuotedString returns an
        // empty string in that case.
        if (!canRead() || !isQuote(peek())) {
            throw new CommandSyntaxException("Expected quote to start a string at position " + cursor);
        }
        char quote = peek();
        skip();
        StringBuilder result = new StringBuilder();
        while (canRead()) {
            char c = peek();
            skip();
            if (c == '\\') {
                if (!canRead()) {
                    break;
                }
                char escaped = peek();
                if (escaped != quote && escaped != '\\') {
                    throw new CommandSyntaxException("Invalid escape sequence '\\" + escaped
                            + "' in quoted string at position " + cursor);
                }
                skip();
                result.append(escaped);
            } else if (c == quote) {
                return result.toString();
            } else {
                result.append(c);
            }
        }
        throw new CommandSyntaxException("Unclosed quoted string at position " + cursor);
    }

    /** Reads a quoted string if the input starts with a quote, else an unquoted one. */
    public String readString() throws CommandSyntaxException {
        if (canRead() && isQuote(peek())) {
            return readQuotedString();
        }
        return readUnquotedString();
    }

    private static boolean isQuote(char c) {
        return c == '"' || c == '\'';
    }

    private static boolean isUnquotedChar(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                || c == '_' || c == '-' || c == '.' || c == '+';
    }
}
