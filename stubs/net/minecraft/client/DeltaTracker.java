// Stand-in for Minecraft's DeltaTracker: the partial tick between client ticks; the host ticks whole, so it is 0 unless set.
package net.minecraft.client;

public class DeltaTracker {
    private float partialTick;

    public float getGameTimeDeltaPartialTick(boolean ignoreFreeze) {
        return partialTick;
    }
}
