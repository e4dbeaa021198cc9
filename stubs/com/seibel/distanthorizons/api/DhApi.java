// Stand-in for Distant Horizons' API entry com.seibel.distanthorizons.api.DhApi: the delayed
// handles to its terrain repository and world proxy, over level-of-detail terrain that the host
// sets as column heights.
package com.seibel.distanthorizons.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

public final class DhApi {
    private DhApi() {
    }

    public static final class Delayed {
        /**
         * These handles are set from the start here, while in Distant Horizons the Delayed fields
         * stay null until it has finished initializing.
         */
        public static TerrainRepo terrainRepo = new TerrainRepo();
        public static WorldProxy worldProxy = new WorldProxy();

        private Delayed() {
        }
    }

    /**
     * Level-of-detail terrain: per dimension, the top block height of each column.
     */
    public static final class TerrainRepo {
        private final Map<String, Map<Long, Integer>> heights = new ConcurrentHashMap<>();

        public void setColumnHeights(String dimension, int x1, int z1, int x2, int z2, int topY) {
            Map<Long, Integer> columns = heights.computeIfAbsent(dimension, key -> new ConcurrentHashMap<>());
            for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                    columns.put(column(x, z), topY);
                }
            }
        }

        public SoftCache createSoftCache() {
            return new SoftCache();
        }

        /**
         * Steps along the ray a block at a time and reports the first column whose terrain
         * reaches the ray.
         */
        public RaycastResult raycast(LevelWrapper level, double originX, double originY, double originZ,
                                     float directionX, float directionY, float directionZ, int maxRayLength,
                                     SoftCache cache) {
            Map<Long, Integer> columns = heights.getOrDefault(level.getDimensionName(), Map.of());
            for (int step = 1; step <= maxRayLength; step++) {
                double x = originX + directionX * step;
                double y = originY + directionY * step;
                double z = originZ + directionZ * step;
                Integer top = columns.get(column((int) Math.floor(x), (int) Math.floor(z)));
                if (top != null && y < top + 1) {
                    // The detail level is always 0 here, which is that of a single block, however
                    // far away the hit is. Distant Horizons reports the level of the data the ray
                    // actually met.
                    return new RaycastResult(true, "hit", new Payload(
                            new Position((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)), new DataPoint(0)));
                }
            }
            return new RaycastResult(true, "no terrain within " + maxRayLength, null);
        }

        private static long column(int x, int z) {
            return ((long) x << 32) ^ (z & 0xffffffffL);
        }
    }

    public static final class SoftCache implements AutoCloseable {
        @Override
        public void close() {
        }
    }

    public static final class WorldProxy {
        public Boolean worldLoaded() {
            return Minecraft.getInstance().level != null;
        }

        public LevelWrapper getSinglePlayerLevel() {
            return Minecraft.getInstance().level == null ? null
                    : new LevelWrapper(Minecraft.getInstance().level.dimension().location().toString());
        }

        public Iterable<LevelWrapper> getAllLoadedLevelWrappers() {
            LevelWrapper level = getSinglePlayerLevel();
            return level == null ? List.of() : List.of(level);
        }
    }

    public static final class LevelWrapper {
        private final String dimension;

        LevelWrapper(String dimension) {
            this.dimension = dimension;
        }

        public String getDimensionName() {
            return dimension;
        }

        public String getDhIdentifier() {
            return dimension;
        }
    }

    public static final class RaycastResult {
        public final Boolean success;
        public final String message;
        public final Payload payload;

        RaycastResult(Boolean success, String message, Payload payload) {
            this.success = success;
            this.message = message;
            this.payload = payload;
        }
    }

    public static final class Payload {
        public final Position pos;
        public final DataPoint dataPoint;

        Payload(Position pos, DataPoint dataPoint) {
            this.pos = pos;
            this.dataPoint = dataPoint;
        }
    }

    public static final class Position {
        public final Integer x;
        public final Integer y;
        public final Integer z;

        Position(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    public static final class DataPoint {
        public final Integer detailLevel;

        DataPoint(int detailLevel) {
            this.detailLevel = detailLevel;
        }
    }
}
