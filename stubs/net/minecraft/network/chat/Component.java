// Stand-in for Minecraft's net.minecraft.network.chat.Component (a chat text message).
package net.minecraft.network.chat;

public final class Component {
    private final String text;

    private Component(String text) {
        this.text = text;
    }

    /** A component showing {@code text} verbatim. */
    public static Component literal(String text) {
        return new Component(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
