// Stand-in for Mojang's Window: a window size with a gui scale (default 854x480 at scale 2), the keys held down, and the cursor mode.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class Window {
    private int width = 854;
    private int height = 480;
    private int guiScale = 2;
    private int cursorMode;
    private final Set<Integer> keysDown = new HashSet<>();

    /**
     * The native handle. No window is opened here, so GLFW (whose natives are on the classpath, never
     * initialised) answers every query on it with "released".
     */
    public long handle() {
        return 1L;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public boolean isKeyDown(int key) {
        return keysDown.contains(key);
    }

    public void setKeyDown(int key, boolean down) {
        if (down) keysDown.add(key);
        else keysDown.remove(key);
    }

    public int cursorMode() {
        return cursorMode;
    }

    public void setCursorMode(int cursorMode) {
        this.cursorMode = cursorMode;
    }
}
