// Stand-in for Minecraft's Util: the millisecond clock.
package net.minecraft.util;

public final class Util {
    private Util() {
    }

    /** Milliseconds from a monotonic clock (not the wall clock). */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
