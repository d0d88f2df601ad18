package com.example.client;

import host.Connection;
import host.Host;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Arrays;

import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/**
 * Plays an open {@link BeelineScreen} with the arrow keys, the short way: it reads the maze and the mobs off the
 * screen and flies the bee (eating the pollen on its way) into the nearest hunting mob until its lives are gone.
 * Frames run on the real clock (a run takes about twenty seconds).
 */
public final class BeelinePilot {
    /** UP LEFT DOWN RIGHT, as BeelineScreen numbers them. */
    private static final int[] DX = {0, -1, 0, 1}, DY = {-1, 0, 1, 0};
    private static final int[] KEYS = {GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_RIGHT};

    private BeelinePilot() {
    }

    /** Plays until the run is over and scored; returns the score. */
    public static int play(Host h, Connection c) {
        Screen s = c.screen();
        // MAZE is static, so it is read with a null object.
        String[] maze = (String[]) of(null, BeelineScreen.class, "MAZE");
        // The width comes from row 0; neighbour also measures every row by row 0.
        int w = maze[0].length(), ht = maze.length;
        // A 60-second limit turns a run that never ends into a failure.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!"OVER".equals(BearSnipPilot.get(s, "state").toString())) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("the Beeline run never ended");
            // Distances to the front of each hunting mob (the bee meets it head-on, never from behind), through
            // the maze round the honeycombs (a scared mob doesn't sting).
            int[] dist = new int[w * ht];
            Arrays.fill(dist, -1);
            boolean[][] combs = (boolean[][]) BearSnipPilot.get(s, "combs");
            // Honeycomb cells are closed, so the route goes round them.
            for (int y = 0; y < ht; y++) for (int x = 0; x < w; x++) if (combs[y][x]) dist[y * w + x] = -2;
            ArrayDeque<Integer> open = new ArrayDeque<>();
            for (Object mob : (Object[]) BearSnipPilot.get(s, "mobs")) {
                // Only mobs that are ACTIVE and not scared are targets.
                if (!"ACTIVE".equals(of(mob, null, "state").toString()) || (boolean) of(mob, null, "scared")) continue;
                Object m = of(mob, null, "m");
                int x = (int) of(m, null, "tx"), y = (int) of(m, null, "ty");
                int front = neighbour(maze, x, y, (int) of(m, null, "dir"));
                // The mob's own cell is closed so the search can't reach it from behind; its front
                // cell seeds distance 0. A front that is closed or already claimed is skipped.
                if (front >= 0 && dist[front] == -1) {
                    dist[y * w + x] = -2;
                    dist[front] = 0;
                    open.add(front);
                }
            }
            // A breadth-first search from all fronts at once, so each cell ends up with the step
            // count to the nearest front.
            while (!open.isEmpty()) {
                int at = open.poll();
                for (int d = 0; d < 4; d++) {
                    int n = neighbour(maze, at % w, at / w, d);
                    if (n >= 0 && dist[n] == -1) {
                        dist[n] = dist[at] + 1;
                        open.add(n);
                    }
                }
            }
            // Steer from the cell the bee is flying into, down the distances.
            Object bee = BearSnipPilot.get(s, "bee");
            int x = (int) of(bee, null, "tx"), y = (int) of(bee, null, "ty"), dir = (int) of(bee, null, "dir");
            // While the bee is moving, a turn is planned from the cell it is entering; when it has
            // stopped, from its own cell.
            int next = (boolean) of(bee, null, "stopped") ? -1 : neighbour(maze, x, y, dir);
            int from = next >= 0 ? next : y * w + x;
            int best = -1;
            for (int d = 0; d < 4; d++) {
                int n = neighbour(maze, from % w, from / w, d);
                // Picks the reachable neighbour with the smallest distance; on a tie the first in
                // UP LEFT DOWN RIGHT order wins.
                if (n >= 0 && dist[n] >= 0 && (best < 0 || dist[n] < dist[neighbour(maze, from % w, from / w, best)])) {
                    best = d;
                }
            }
            // A key is pressed only when it differs from the queued turn, so the same turn isn't
            // pressed every frame.
            if (best >= 0 && best != (int) BearSnipPilot.get(s, "queued")) c.pressKey(KEYS[best]);
            BearSnipPilot.frames(c, () -> true, 1);
        }
        h.tick(3);
        return (int) BearSnipPilot.get(s, "score");
    }

    /** The open cell next to (x, y) in direction d, or -1. */
    private static int neighbour(String[] maze, int x, int y, int d) {
        int nx = x + DX[d], ny = y + DY[d];
        if (ny < 0 || ny >= maze.length || nx < 0 || nx >= maze[0].length()) return -1;
        // A cell holding any of the characters in "#X-G" counts as closed.
        return "#X-G".indexOf(maze[ny].charAt(nx)) >= 0 ? -1 : ny * maze[0].length() + nx;
    }

    /** A (private) field of an object, or a static one of {@code type}. */
    private static Object of(Object o, Class<?> type, String name) {
        try {
            // When type is given, o may be null to read a static field. Only the class itself is
            // searched, not its superclasses.
            Field f = (type != null ? type : o.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
