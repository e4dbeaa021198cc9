/*
 * Diagnostic label for the kind of scene in use, whether it is sublevel-aware, and whether and why
 * the provider fell back.
 */
package com.brivenia.soundphysics.acoustic;

public record AcousticSceneInfo(
        String type,
        boolean sublevelAware,
        boolean providerFallback,
        String fallbackReason
) {
    public static AcousticSceneInfo root() {
        return new AcousticSceneInfo("root", false, false, "none");
    }

    public static AcousticSceneInfo sable() {
        return new AcousticSceneInfo("sable", true, false, "none");
    }

    public static AcousticSceneInfo fallbackRoot(String reason) {
        return new AcousticSceneInfo("root_fallback", false, true, safeReason(reason));
    }

    public static AcousticSceneInfo unknown() {
        return new AcousticSceneInfo("unknown", false, true, "unknown");
    }

    /**
     * Appends "+overlay" to the type only once. For example, "root" becomes "root+x", and a second
     * withOverlay("x") returns the same instance. A blank type becomes "unknown" first.
     */
    public AcousticSceneInfo withOverlay(String overlay) {
        String safeOverlay = safeReason(overlay);
        String safeType = this.type == null || this.type.isBlank() ? "unknown" : this.type;
        String suffix = "+" + safeOverlay;
        if (safeType.endsWith(suffix)) {
            return this;
        }
        return new AcousticSceneInfo(
                safeType + suffix,
                this.sublevelAware,
                this.providerFallback,
                safeReason(this.fallbackReason)
        );
    }

    /**
     * Maps null or blank strings to "unknown", so type suffixes and reasons are never empty.
     */
    private static String safeReason(String reason) {
        if (reason == null || reason.isBlank()) {
            return "unknown";
        }
        return reason;
    }
}
