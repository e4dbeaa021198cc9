// Stand-in for Sable's sub-level: a physics craft with an id, a pose, a velocity and a plot in the
// level that holds its blocks.
package dev.ryanhcode.sable.api;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public final class SubLevel {
    private final UUID id;
    private final LevelPlot plot;
    private volatile Pose pose;
    private volatile Vec3 velocity = Vec3.ZERO;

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

    /**
     * The craft's linear velocity in blocks per second.
     */
    public Vec3 velocity() {
        return velocity;
    }

    public void setVelocity(Vec3 velocity) {
        this.velocity = velocity;
    }
}
