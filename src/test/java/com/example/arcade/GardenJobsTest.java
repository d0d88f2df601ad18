package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.client.GardenDefenseScreen;
import com.example.network.GardenNetworking;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import java.lang.reflect.Field;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * Garden Defense played from the machine: the shop, a run of level 1 on the screen's own simulation (which runs
 * on the real clock, a tick each 50 ms), and the server's replay of it.
 */
class GardenJobsTest {
    private static final BlockPos MACHINE = new BlockPos(0, 64, 0);

    @Test
    void aRunOfLevelOnePlayedOnTheScreenIsReplayedAndPaidByTheServer() throws Exception {
        Host h = ExampleHost.start();
        try {
            Connection c = h.steve();
            Play.place(c, MACHINE, ModBlocks.GARDEN_DEFENSE);
            GardenProgressSavedData.Progress progress = GardenProgressSavedData.get(h.server()).of(c.player().getUUID());
            progress.unlocked = 1; // a gardener who beat level 1 before and kept 100 coins
            progress.beaten = 1;
            progress.coins = 100;
            Play.give(c, ModItems.ARCADE_TOKEN, 1);
            c.useOn(MACHINE, Direction.SOUTH);
            assertInstanceOf(GardenDefenseScreen.class, c.screen());

            click(c, 43, 166); // Shop
            // Status 2 means refused for want of coins.
            click(c, 262, 106); // the slot upgrade, twice to buy: 150 coins, more than we have
            click(c, 262, 106);
            assertEquals(2, c.lastReceived(GardenNetworking.ProgressPayload.class).message());
            click(c, 209, 51); // the frost shooter, for sale since level 1 was beaten: 60 coins
            click(c, 209, 51);
            GardenNetworking.ProgressPayload bought = c.lastReceived(GardenNetworking.ProgressPayload.class);
            assertEquals(1, bought.message());
            // 100 - 60 = 40.
            assertEquals(40, bought.view().coins());
            assertTrue(bought.view().owns(3));
            // Card 3 joins the three cards already equipped, setting bit 3.
            assertEquals(0b1111, bought.view().loadout()); // equipped in the free slot

            c.pressKey(GLFW.GLFW_KEY_ESCAPE); // back to the menu
            click(c, 23, 45); // level 1
            c.pressKey(GLFW.GLFW_KEY_ENTER);
            GardenNetworking.StartedPayload started = c.lastReceived(GardenNetworking.StartedPayload.class);
            assertEquals(0, started.status());
            assertEquals(0, started.level());
            // Starting the run spent the only token.
            assertEquals(0, Play.count(c, ModItems.ARCADE_TOKEN));

            // The first zombie's row: waves and sky sun don't depend on what is planted (no sunflowers here).
            GardenSim ahead = new GardenSim(0, started.seed(), GardenSim.cardsOf(started.loadout()));
            while (ahead.mobs.isEmpty()) ahead.step();
            int row = ahead.mobs.get(0).row;

            GardenSim sim = sim(c);
            while (sim.kills == 0) { // two seed shooters at the end of its row, and every sun orb picked up
                // The screen's simulation advances with real time, so the loop has to wait. At 40
                // ms against a 50 ms tick, each pass sees at most about one new tick.
                Thread.sleep(40);
                h.tick();
                frame(c);
                // The loop runs over a copy because clicking an orb may collect it while the orbs
                // are being walked.
                for (GardenSim.Orb o : java.util.List.copyOf(sim.orbs)) click(c, o.x, o.y);
                for (int col = 8; col >= 7; col--) {
                    // Key 1 is pressed only when the cell is free, slot 0 has recharged and there
                    // is sun for it, so every attempt is a plant the game can take.
                    if (sim.grid[row][col] == null && sim.recharge[0] == 0 && sim.sun >= GardenSim.COST[0]) {
                        c.pressKey(GLFW.GLFW_KEY_1);
                        // The centre of a cell: the grid starts at (26, 32) and its cells are 27 x
                        // 28. Column 8, row 2 is at (255.5, 102).
                        click(c, 26 + col * 27 + 13.5, 32 + row * 28 + 14);
                    }
                }
            }
            // 800 ticks is 40 s of play.
            assertTrue(sim.tick < 800);
            c.pressKey(GLFW.GLFW_KEY_ESCAPE); // Esc twice gives up: the screen submits what was played
            c.pressKey(GLFW.GLFW_KEY_ESCAPE);

            GardenNetworking.ResultPayload r = c.lastReceived(GardenNetworking.ResultPayload.class);
            assertTrue(r.valid());
            assertFalse(r.won());
            assertEquals(sim.score, r.score());
            assertEquals(GardenSim.MOB_POINTS[0], r.score());
            // 100 kill points give 1 coin.
            assertEquals(1, r.coins()); // a coin a hundred kill points
            // 40 + 1 = 41.
            assertEquals(41, r.view().coins());
            assertEquals(0, r.tickets()); // no wave cleared
            assertEquals(0, r.rank());
            assertEquals(r.score(), r.view().best()[0]);
            assertTrue(c.player().messageTexts().contains(
                    "Garden Defense: you lost level 1 (Front Yard) with 100 points, 1 coins and 0 tickets"));
        } finally {
            h.stop();
        }
    }

    /** Runs one frame of the screen: it steps its simulation by the time gone by and lays out its buttons. */
    private static void frame(Connection c) {
        c.onClient(() -> c.client().extractFrame());
    }

    /** A left click at a point of the screen's 300 x 180 view (scaled to fit the window and centred). */
    private static void click(Connection c, double vx, double vy) {
        // A frame first, so the screen has laid out its buttons for the current state before the
        // click.
        frame(c);
        int w = c.client().getWindow().getGuiScaledWidth(), hgt = c.client().getWindow().getGuiScaledHeight();
        // The view is scaled to fit the window less a 12-pixel margin, but never below 0.5. For a
        // 427 x 240 scaled window, s = min(415/300, 228/180) = 1.267 and the view's left edge is
        // (427 - 380) / 2 = 23.5, truncated to 23.
        float s = Math.max(0.5f, Math.min((w - 12) / 300f, (hgt - 12) / 180f));
        // Only the view's origin is truncated to whole pixels. The scaled view offset is added as
        // a fraction.
        c.click((int) ((w - 300 * s) / 2f) + vx * s, (int) ((hgt - 180 * s) / 2f) + vy * s);
    }

    /** The simulation the screen plays and draws. */
    private static GardenSim sim(Connection c) throws ReflectiveOperationException {
        // This reads the screen's private field by name, so renaming that field breaks the test at
        // run time.
        Field f = GardenDefenseScreen.class.getDeclaredField("sim");
        f.setAccessible(true);
        return (GardenSim) f.get(c.screen());
    }
}
