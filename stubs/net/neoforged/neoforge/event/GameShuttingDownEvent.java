// Stand-in for NeoForge's net.neoforged.neoforge.event.GameShuttingDownEvent: posted when the game shuts down.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public final class GameShuttingDownEvent extends Event {
}
