// Stand-in for Mojang's Brigadier com.mojang.brigadier.exceptions.CommandSyntaxException: a command
// that could not be parsed or run, with a plain-text message.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Carries only a message; Brigadier's also holds the input and cursor.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
