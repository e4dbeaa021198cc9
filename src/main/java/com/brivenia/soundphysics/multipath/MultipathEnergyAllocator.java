package com.brivenia.soundphysics.multipath;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits one mean-square energy budget between the direct path and the routes. The direct path
 * keeps its own energy up to the cap; the routes share what the cap leaves, but never more than the
 * part of the cap that is not reserved for the direct path. Amplitudes are square roots of
 * energies, so routes keep the phase relation their raw amplitudes had.
 */
public final class MultipathEnergyAllocator {
    private MultipathEnergyAllocator() {
    }

    public static Allocation allocate(double directAmplitude, List<RawPath> paths, double energyCap,
                                      double directMinimumShare) {
        double cap = nonNegative(energyCap);
        // The direct share is clamped to 0..1. Negative and non-finite inputs count as 0.
        double share = Math.min(1.0D, nonNegative(directMinimumShare));
        double requestedDirect = square(nonNegative(directAmplitude));
        double direct = Math.min(requestedDirect, cap);
        double requestedRoutes = 0.0D;
        for (RawPath path : paths) {
            requestedRoutes += square(nonNegative(path.rawAmplitude()));
        }
        // Routes get the smallest of three amounts: what they ask, what the direct path leaves
        // under the cap, and the unreserved part of the cap. For example, with cap 1 and share
        // 0.25, a direct energy of 0.5 leaves routes at most 0.5, and a direct energy of 0.9
        // leaves them at most 0.1.
        double routeBudget = Math.min(requestedRoutes, Math.min(cap - direct, (1.0D - share) * cap));
        // Every route is scaled by the same energy factor, so the routes keep their ratios. With
        // no requested energy the factor is 0.
        double scale = requestedRoutes > 0.0D ? Math.max(0.0D, routeBudget) / requestedRoutes : 0.0D;
        List<AllocatedPath> allocated = new ArrayList<>(paths.size());
        double auxiliary = 0.0D;
        for (RawPath path : paths) {
            double raw = nonNegative(path.rawAmplitude());
            double energy = square(raw) * scale;
            auxiliary += energy;
            allocated.add(new AllocatedPath(path.routeId(), raw, energy, Math.sqrt(energy)));
        }
        return new Allocation(Math.sqrt(direct), direct, requestedDirect, auxiliary, direct + auxiliary, cap,
                List.copyOf(allocated));
    }

    private static double nonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }

    private static double square(double value) {
        return value * value;
    }

    public record RawPath(String routeId, double rawAmplitude) {
    }

    public record AllocatedPath(String routeId, double requestedAmplitude, double energy, double amplitude) {
    }

    public record Allocation(double directAmplitude, double directEnergy, double requestedDirectEnergy,
                             double auxiliaryEnergy, double combinedEnergy, double energyCap,
                             List<AllocatedPath> paths) {
    }
}
