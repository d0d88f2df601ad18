package com.example.client;

import com.example.client.slayer.SlayerGame;

import host.Connection;
import host.Host;

import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/**
 * Plays an open {@link BlockSlayerScreen} at the keys: it turns (arrows) to the next point of its route and walks
 * (W), shoots (CTRL) any monster in sight, and taps SPACE to open doors, flip the exit switch and leave the
 * intermission. THE GATE is walked along its middle row to the exit; in BLAZE FOUNDRY the marine walks into the
 * lava and burns, which ends the run. Frames run on the real clock (a run takes about twenty seconds).
 */
public final class SlayerPilot {
    /** The route of each level, tile centres (THE GATE, then BLAZE FOUNDRY's lava pool). */
    private static final double[][][] ROUTES = {{{6.5, 3.5}, {18.5, 3.5}, {22.7, 3.5}}, {{6.5, 2.5}, {13.5, 2.5}}};

    private SlayerPilot() {
    }

    /** Plays until the run is over and scored; returns the score. */
    public static int play(Host h, Connection c) {
        Screen s = c.screen();
        long deadline = System.currentTimeMillis() + 60_000;
        int leg = 0, level = 0;
        for (int frame = 0; !"OVER".equals(BearSnipPilot.get(s, "state").toString()); frame++) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("the Slayer run never ended");
            SlayerGame g = (SlayerGame) BearSnipPilot.get(s, "game");
            // A new level starts its own route from the first point.
            if (g.levelIndex != level) {
                level = g.levelIndex;
                leg = 0;
            }
            double[][] route = ROUTES[level];
            // Moves to the next route point once within 0.2 tiles of the current one; the last
            // point is never passed, so the pilot keeps heading for it.
            if (leg < route.length - 1 && Math.hypot(route[leg][0] - g.px, route[leg][1] - g.py) < 0.2) leg++;
            SlayerGame.Thing foe = foe(g);
            double tx = foe != null ? foe.x : route[leg][0], ty = foe != null ? foe.y : route[leg][1];
            double dist = Math.hypot(tx - g.px, ty - g.py);
            // Heading error to the target, in radians, positive meaning a turn to the right.
            double off = Math.atan2(ty - g.py, tx - g.px) - g.pa;
            // Wraps the error into (-π, π] so the pilot turns the short way: an error of 3π/2
            // becomes -π/2.
            off = Math.atan2(Math.sin(off), Math.cos(off));
            // The 0.04 rad dead band stops the pilot from flicking between RIGHT and LEFT around
            // the aim.
            key(c, GLFW.GLFW_KEY_RIGHT, off > 0.04);
            key(c, GLFW.GLFW_KEY_LEFT, off < -0.04);
            // Walks only when no foe is in sight, the aim is within 0.3 rad, and the point is
            // still more than 0.1 tiles away.
            key(c, GLFW.GLFW_KEY_W, foe == null && Math.abs(off) < 0.3 && dist > 0.1);
            // Fires when the aim error is inside the angle a 0.25-tile half width spans at that
            // range: at 5 tiles, atan2(0.25, 5) ≈ 0.05 rad.
            key(c, GLFW.GLFW_KEY_LEFT_CONTROL, foe != null && Math.abs(off) < Math.atan2(0.25, dist));
            // Presses and releases SPACE on every tenth frame, so it is a tap and not a held key.
            if (frame % 10 == 0) {
                c.pressKey(GLFW.GLFW_KEY_SPACE);
                c.releaseKey(GLFW.GLFW_KEY_SPACE);
            }
            BearSnipPilot.frames(c, () -> true, 1);
        }
        // Lets go of every held key so none stays down once the run is over.
        for (int k : new int[]{GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_LEFT_CONTROL}) {
            c.releaseKey(k);
        }
        h.tick(3);
        return (int) BearSnipPilot.get(s, "score");
    }

    /** The nearest living monster in sight, within crossbow reach. */
    private static SlayerGame.Thing foe(SlayerGame g) {
        SlayerGame.Thing best = null;
        for (SlayerGame.Thing t : g.things) {
            if (t.type != SlayerGame.MONSTER || t.dead() || !g.lineOfSight(g.px, g.py, t.x, t.y)) continue;
            if (best == null || Math.hypot(t.x - g.px, t.y - g.py) < Math.hypot(best.x - g.px, best.y - g.py)) best = t;
        }
        // Monsters 12 tiles or more away count as out of reach.
        return best != null && Math.hypot(best.x - g.px, best.y - g.py) < 12 ? best : null;
    }

    private static void key(Connection c, int key, boolean down) {
        if (down) c.pressKey(key);
        else c.releaseKey(key);
    }
}
