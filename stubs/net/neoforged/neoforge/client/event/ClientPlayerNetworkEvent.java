// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent: the player's connection events.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /**
     * Carries no player or connection, unlike NeoForge's.
     */
    public static final class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
