// Stand-in for Minecraft's net.minecraft.util.Mth (small numeric helpers).
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : (value > max ? max : value);
    }

    /** Largest int not greater than {@code value}. */
    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    /** Linear interpolation: {@code delta = 0} gives {@code start}, {@code delta = 1} gives {@code end}. */
    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }
}
