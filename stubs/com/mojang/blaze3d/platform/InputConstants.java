// Stand-in for Mojang's InputConstants: GLFW key codes the mod names, and key state read from the stand-in Window.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public class InputConstants {
    public static final int KEY_A = GLFW.GLFW_KEY_A;
    public static final int KEY_D = GLFW.GLFW_KEY_D;
    public static final int KEY_S = GLFW.GLFW_KEY_S;
    public static final int KEY_W = GLFW.GLFW_KEY_W;
    public static final int KEY_SPACE = GLFW.GLFW_KEY_SPACE;
    public static final int KEY_UP = GLFW.GLFW_KEY_UP;
    public static final int KEY_DOWN = GLFW.GLFW_KEY_DOWN;
    public static final int KEY_LEFT = GLFW.GLFW_KEY_LEFT;
    public static final int KEY_RIGHT = GLFW.GLFW_KEY_RIGHT;
    public static final int KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE;
    public static final int KEY_RETURN = GLFW.GLFW_KEY_ENTER;
    public static final int KEY_NUMPADENTER = GLFW.GLFW_KEY_KP_ENTER;
    public static final int KEY_BACKSPACE = GLFW.GLFW_KEY_BACKSPACE;

    public static boolean isKeyDown(Window window, int key) {
        return window.isKeyDown(key);
    }

    /** Grabs (disabled cursor) or releases the mouse; the cursor goes to x, y. */
    public static void grabOrReleaseMouse(Window window, int cursorMode, double x, double y) {
        window.setCursorMode(cursorMode);
    }
}
