package com.brivenia.soundphysics.multipath;

import java.util.Objects;

/**
 * Whether a sound may take multipath routes, and why not. Every decision carries a reason and a
 * group id; an ineligible decision has the empty group id.
 */
public final class MultipathEligibilityPolicy {
    private MultipathEligibilityPolicy() {
    }

    public static Decision eligible(String groupId) {
        // An eligible decision needs a group id; a null one throws NullPointerException.
        return new Decision(true, Reason.ELIGIBLE, Objects.requireNonNull(groupId, "groupId"));
    }

    public static Decision ineligible(Reason reason) {
        return new Decision(false, Objects.requireNonNull(reason, "reason"), "");
    }

    public enum Reason {
        ELIGIBLE,
        DISABLED,
        INELIGIBLE_FAMILY,
        RELATIVE_SOURCE,
        NO_ATTENUATION,
        STREAMING_SOURCE,
        SAFE_MODE_EXCLUSION,
        UNDERWATER,
        INVALID_POSITION,
        ROUTE_BUDGET_ZERO,
        UNSAFE_AUDIO_STATE
    }

    public record Decision(boolean eligible, Reason reason, String groupId) {
    }
}
