// Stand-in for Sable's sub-level: a physics craft with an id, a pose and a plot in the level that
// holds its blocks.
package dev.ryanhcode.sable.api;

import java.util.UUID;

public final class SubLevel {
    private final UUID id;
    private final LevelPlot plot;
    private volatile Pose pose;

    public SubLevel(UUID id, LevelPlot plot, Pose pose) {
        this.id = id;
        this.plot = plot;
        this.pose = pose;
    }

    public UUID id() {
        return id;
    }

    public LevelPlot plot() {
        return plot;
    }

    public Pose pose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }
}
