package com.example.client;

import com.example.arcade.BearSnipRules;

import host.Connection;
import host.Host;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/**
 * Plays an open {@link BearSnipScreen} with the space bar for a perfect snip: it watches where the bear's wire
 * sways (read off the screen), picks the moment of the snip, and holds space on each axis so that the blade
 * coasts to where the wire will be then. Frames run on the real clock (a run takes about eight seconds).
 */
public final class BearSnipPilot {
    /** The blade's coast after space is let go, and its speeds (BearSnipScreen). */
    private static final float COAST = 2.4f, SPEED_X = 82f, SPEED_Z = 64f;

    private BearSnipPilot() {
    }

    /** Presses space to start the run and lets the server answer. */
    public static void start(Host h, Connection c) {
        c.pressKey(GLFW.GLFW_KEY_SPACE);
        // A single tap: press and release.
        c.releaseKey(GLFW.GLFW_KEY_SPACE);
        h.tick(2);
    }

    /** Snips (perfectly) and waits until the run is over and scored; returns the score. */
    public static int snip(Host h, Connection c) {
        Screen s = c.screen();
        // A few frames let the screen set runStartMs, the rest position and the phase before they
        // are read.
        frames(c, () -> true, 3);
        long start = (long) get(s, "runStartMs");
        float restX = (float) get(s, "restX"), restZ = (float) get(s, "restZ"), phase = (float) get(s, "phase");
        // The snip is timed for full-speed travel on both axes plus 2.5 s. For example, restX 82
        // and restZ 64 put it 1000 + 1000 + 2500 = 4500 ms after the start.
        long snipAt = start + (long) ((restX / SPEED_X + restZ / SPEED_Z) * 1000) + 2500;
        // Where the swaying wire will be at that moment.
        float x = restX + BearSnipRules.swayX(snipAt - start, phase);
        float z = restZ + BearSnipRules.swayZ(snipAt - start, phase);
        c.pressKey(GLFW.GLFW_KEY_SPACE);
        // Space is let go COAST short of the target, so the coast carries the blade the rest of
        // the way.
        frames(c, () -> (float) get(s, "bladeX") < x - COAST, 10_000);
        c.releaseKey(GLFW.GLFW_KEY_SPACE);
        frames(c, () -> !"AIM_Z".equals(get(s, "stage").toString()), 10_000);
        long holdZ = (long) ((z - COAST) / SPEED_Z * 1000);
        // Counting back from snipAt by the Z hold time and the two fixed offsets gives the moment
        // to press.
        long pressZ = snipAt - 450 - 80 - holdZ;
        frames(c, () -> true, 3);
        frames(c, () -> ArcadeFrame.now() < pressZ, 10_000);
        c.pressKey(GLFW.GLFW_KEY_SPACE);
        frames(c, () -> (float) get(s, "bladeZ") < z - COAST, 10_000);
        c.releaseKey(GLFW.GLFW_KEY_SPACE);
        frames(c, () -> !"OVER".equals(get(s, "state").toString()), 10_000);
        // Ticks let the server score the run before the score is read.
        h.tick(3);
        return (int) get(s, "score");
    }

    /** Runs frames while {@code go} holds (at most {@code max}). */
    public static void frames(Connection c, BooleanSupplier go, int max) {
        // The condition is checked before every frame, and max bounds the loop even if it never
        // turns false.
        for (int i = 0; i < max && go.getAsBoolean(); i++) {
            c.onClient(c.client()::extractFrame);
            try {
                // A short sleep lets the real clock move between frames.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller.
                Thread.currentThread().interrupt();
            }
        }
    }

    public static Object get(Screen screen, String name) {
        // Walks up the class chain, since a field may be declared in a superclass.
        for (Class<?> k = screen.getClass(); k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(screen);
            } catch (NoSuchFieldException next) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no field " + name);
    }
}
