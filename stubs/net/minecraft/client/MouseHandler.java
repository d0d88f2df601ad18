// Stand-in for Minecraft's MouseHandler: the cursor position in window pixels (moved by the host's clicks).
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void moveTo(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }
}
