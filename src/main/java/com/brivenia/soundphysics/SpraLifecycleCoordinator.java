package com.brivenia.soundphysics;

/**
 * Entry point for client lifecycle events. Each event is fanned out, in owner order, to every owner
 * through the installed lifecycle provider.
 */
public final class SpraLifecycleCoordinator {
    private SpraLifecycleCoordinator() {
    }

    public static void onWorldChanged(String reason) {
        WorldChangedContext context = new WorldChangedContext(reason);
        ClientRuntimeLifecycleBridge.fanOut((provider, owner) -> provider.onWorldChanged(owner, context));
    }

    public static void onDisconnect(String reason) {
        DisconnectContext context = new DisconnectContext(reason);
        ClientRuntimeLifecycleBridge.fanOut((provider, owner) -> provider.onDisconnect(owner, context));
    }

    public static void onConfigurationReload() {
        ConfigurationReloadContext context = new ConfigurationReloadContext();
        ClientRuntimeLifecycleBridge.fanOut((provider, owner) -> provider.onConfigurationReload(owner, context));
    }

    /**
     * Runs while the OpenAL context is still current, so owners can release their live audio.
     */
    public static void beforeOrderlyLibraryCleanup() {
        OrderlyLibraryPreCleanupContext context = new OrderlyLibraryPreCleanupContext();
        ClientRuntimeLifecycleBridge.fanOut((provider, owner) -> provider.beforeOrderlyLibraryCleanup(owner, context));
    }

    public record WorldChangedContext(String reason) {
    }

    public record DisconnectContext(String reason) {
    }

    public record ConfigurationReloadContext() {
    }

    public record OrderlyLibraryPreCleanupContext() {
    }
}
