// Stand-in for Create's trains as its client holds them: the trains of a level, each with its id,
// its carriages from the front and its speed along its direction of travel. The host adds them
// and moves them each tick.
package com.simibubi.create.trains;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class Train {
    private static final Map<Level, List<Train>> TRAINS = new IdentityHashMap<>();
    private static final double CARRIAGE_LENGTH = 6.0D;
    private static final double CARRIAGE_GAP = 1.0D;

    private final UUID id;
    private final Vec3 step;
    private List<Carriage> carriages = new ArrayList<>();

    /**
     * A train whose front sits at the given point, its carriages laid out behind it against its
     * velocity in blocks per second (along +X when it stands still).
     */
    public Train(UUID id, Vec3 front, int carriageCount, Vec3 velocity) {
        this.id = id;
        this.step = velocity.scale(1.0D / 20.0D);
        Vec3 back = velocity.lengthSqr() > 0.0D ? velocity.normalize().scale(-1.0D) : new Vec3(-1.0D, 0.0D, 0.0D);
        for (int i = 0; i < carriageCount; i++) {
            Vec3 leading = front.add(back.scale(i * (CARRIAGE_LENGTH + CARRIAGE_GAP)));
            carriages.add(new Carriage(leading, leading.add(back.scale(CARRIAGE_LENGTH))));
        }
    }

    public static List<Train> in(Level level) {
        return TRAINS.getOrDefault(level, List.of());
    }

    public static void add(Level level, Train train) {
        TRAINS.computeIfAbsent(level, ignored -> new ArrayList<>()).add(train);
    }

    public UUID id() {
        return id;
    }

    public List<Carriage> carriages() {
        return carriages;
    }

    /**
     * Blocks per tick along the direction from the trailing to the leading point of each carriage.
     */
    public double speed() {
        return step.length();
    }

    public void tick() {
        carriages = carriages.stream()
                .map(carriage -> new Carriage(carriage.leadingPoint().add(step), carriage.trailingPoint().add(step)))
                .toList();
    }

    public record Carriage(Vec3 leadingPoint, Vec3 trailingPoint) {
    }
}
