package com.brivenia.soundphysics;

import java.util.function.BiConsumer;

import javax.annotation.Nullable;

/**
 * Lets loader-neutral code fire owner-scoped lifecycle events through the provider that the loader
 * adapter installs. Without a provider the events go nowhere.
 */
public final class ClientRuntimeLifecycleBridge {
    /**
     * volatile, so a provider installed on one thread is seen by whichever thread fires an event.
     */
    @Nullable
    private static volatile Provider provider;

    private ClientRuntimeLifecycleBridge() {
    }

    public static void installProvider(Provider newProvider) {
        provider = newProvider;
    }

    /**
     * Calls the event once for each owner, in owner order.
     */
    static void fanOut(BiConsumer<Provider, Owner> event) {
        // Read once, so a provider swapped during the loop does not split the owners between two
        // providers.
        Provider current = provider;
        if (current != null) {
            for (Owner owner : Owner.values()) {
                event.accept(current, owner);
            }
        }
    }

    /**
     * The parts of the client that hold state across a world, a connection or an audio library.
     */
    public enum Owner {
        /**
         * Declaration order is the fan-out order; reordering the constants changes which owner
         * hears an event first.
         */
        CREATE_TRAIN_LONG_RANGE,
        CREATE_TRAIN_STEAM_CHUFF,
        CREATE_TRAIN_WHISTLE,
        CREATE_TRAIN_STOP,
        CREATE_STATIONARY_WHISTLE,
        CREATE_TRAIN_SOUNDSCAPE_MIX,
        CREATE_CONTRAPTION_ACOUSTICS,
        SABLE_ACOUSTIC_SNAPSHOTS,
        FLIGHT_RECORDER
    }

    /**
     * Every method takes the owner, so one provider can route each event to that owner's state.
     */
    public interface Provider {
        void onWorldChanged(Owner owner, SpraLifecycleCoordinator.WorldChangedContext context);

        void onDisconnect(Owner owner, SpraLifecycleCoordinator.DisconnectContext context);

        void onConfigurationReload(Owner owner, SpraLifecycleCoordinator.ConfigurationReloadContext context);

        void beforeOrderlyLibraryCleanup(Owner owner, SpraLifecycleCoordinator.OrderlyLibraryPreCleanupContext context);
    }
}
