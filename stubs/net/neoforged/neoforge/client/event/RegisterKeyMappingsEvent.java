// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent: the mod bus event that collects key mappings.
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public final class RegisterKeyMappingsEvent extends Event {
    private final Consumer<KeyMapping> registry;

    public RegisterKeyMappingsEvent(Consumer<KeyMapping> registry) {
        this.registry = registry;
    }

    public void register(KeyMapping key) {
        registry.accept(key);
    }
}
