/*
 * Installs a recording provider in ClientRuntimeLifecycleBridge and fires each of the four
 * coordinator events once. It then checks that every event reached every Owner exactly once, in
 * Owner.values() order, with the events kept in the order they were fired.
 */
package com.brivenia.soundphysics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SpraLifecycleCoordinatorTest {
    @Test
    void eachEventReachesEveryOwnerOnceInOwnerOrder() {
        List<String> reached = new ArrayList<>();
        // Each callback appends to one list, so the list shows the exact order of calls across
        // owners and events.
        ClientRuntimeLifecycleBridge.installProvider(new ClientRuntimeLifecycleBridge.Provider() {
            @Override
            public void onWorldChanged(ClientRuntimeLifecycleBridge.Owner owner, SpraLifecycleCoordinator.WorldChangedContext context) {
                reached.add("world " + owner + " " + context.reason());
            }

            @Override
            public void onDisconnect(ClientRuntimeLifecycleBridge.Owner owner, SpraLifecycleCoordinator.DisconnectContext context) {
                reached.add("disconnect " + owner + " " + context.reason());
            }

            @Override
            public void onConfigurationReload(ClientRuntimeLifecycleBridge.Owner owner, SpraLifecycleCoordinator.ConfigurationReloadContext context) {
                reached.add("reload " + owner);
            }

            @Override
            public void beforeOrderlyLibraryCleanup(ClientRuntimeLifecycleBridge.Owner owner, SpraLifecycleCoordinator.OrderlyLibraryPreCleanupContext context) {
                reached.add("cleanup " + owner);
            }
        });
        try {
            SpraLifecycleCoordinator.onWorldChanged("test");
            SpraLifecycleCoordinator.onDisconnect("bye");
            SpraLifecycleCoordinator.onConfigurationReload();
            SpraLifecycleCoordinator.beforeOrderlyLibraryCleanup();
        } finally {
            // The NeoForge provider is put back even when an event throws, so later tests see the
            // normal lifecycle wiring.
            NeoForgeClientLifecycle.install();
        }

        List<String> expected = new ArrayList<>();
        // The expected list is grouped by event. With owners X and Y it reads "world X test",
        // "world Y test", "disconnect X bye", and so on.
        for (String event : List.of("world %s test", "disconnect %s bye", "reload %s", "cleanup %s")) {
            for (ClientRuntimeLifecycleBridge.Owner owner : ClientRuntimeLifecycleBridge.Owner.values()) {
                expected.add(event.formatted(owner));
            }
        }
        assertEquals(expected, reached);
    }
}
