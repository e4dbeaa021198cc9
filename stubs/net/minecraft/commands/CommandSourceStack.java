// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command, and where
// its feedback messages go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final Consumer<Component> output;

    public CommandSourceStack(Consumer<Component> output) {
        this.output = output;
    }

    /** Shows {@code message} to this source; this host has no operators to broadcast to. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        output.accept(message.get());
    }

    public void sendFailure(Component message) {
        // Passed on unstyled; Minecraft shows failures in red.
        output.accept(message);
    }
}
