/*
 * Checks the Block Slayer level data and one combat rule without any game screen. Each test starts
 * and stops a host, then works on SlayerLevel.all() or a SlayerGame stepped directly with empty
 * input.
 */
package com.example.client.slayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ExampleHost;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The shipped Block Slayer levels, as SlayerLevel parses them, and the monsters' swings on them. */
class SlayerLevelRulesTest {
    @Test
    void theShippedLevelsParseAsWalledRectanglesWithOneStartAndAnExit() {
        ExampleHost.start().stop();
        List<SlayerLevel> levels = SlayerLevel.all();
        // Four levels; the first is THE GATE with par 60 and light 1.0.
        assertEquals(4, levels.size());
        assertEquals("THE GATE", levels.getFirst().name);
        assertEquals(60, levels.getFirst().par);
        assertEquals(1.0f, levels.getFirst().light);
        for (SlayerLevel l : levels) {
            int starts = 0, exits = 0;
            for (int y = 0; y < l.h; y++) {
                // Every row must be exactly w wide, and every tile on the outer edge must be a
                // wall.
                assertEquals(l.w, l.map[y].length, l.name + " row " + y);
                for (int x = 0; x < l.w; x++) {
                    char c = l.map[y][x];
                    if (c == '@') starts++;
                    if (c == 'X') exits++;
                    if (x == 0 || y == 0 || x == l.w - 1 || y == l.h - 1) {
                        assertTrue(SlayerLevel.isWallChar(c), l.name + " is open at " + x + "," + y);
                    }
                }
            }
            // Exactly one '@' start and at least one 'X' exit per level.
            assertEquals(1, starts, l.name);
            assertTrue(exits >= 1, l.name);
        }
        // '#', '=' and 'K' count as walls; '.', '?' and '@' do not.
        assertTrue(SlayerLevel.isWallChar('#') && SlayerLevel.isWallChar('=') && SlayerLevel.isWallChar('K'));
        assertFalse(SlayerLevel.isWallChar('.') || SlayerLevel.isWallChar('?') || SlayerLevel.isWallChar('@'));
    }

    @Test
    void aGruntInReachHurtsThePlayerOnceForEverySwing() {
        ExampleHost.start().stop();
        SlayerGame g = new SlayerGame(SlayerLevel.all().getFirst(), 0, null);
        SlayerGame.Thing grunt = g.things.stream().filter(t -> t.kind == SlayerGame.Kind.GRUNT).findFirst().orElseThrow();
        // Removes every other monster so only this grunt's blows can lower health.
        g.things.removeIf(t -> t.type == SlayerGame.MONSTER && t != grunt);
        // Places the grunt 0.8 tiles from the player along x, already alerted.
        grunt.x = g.px + 0.8;
        grunt.y = g.py;
        grunt.alert = true;
        int swings = 0, hits = 0;
        for (int step = 0, end = 600; step < end; step++) { // on to the fourth swing's blow
            int health = g.health;
            g.step(new SlayerGame.Input());
            // The loop end starts at 600 and is cut to 20 steps after the fourth swing, so that
            // blow can land. A fourth swing at step 300 ends the loop after step 319.
            if (g.events.stream().anyMatch(e -> e.sfx() == SlayerGame.Sfx.MELEE_SWING) && ++swings == 4) end = step + 20;
            // A step counts as a hit when the player's health drops during it.
            if (g.health < health) hits++;
        }
        assertEquals(4, swings);
        assertEquals(4, hits);
    }
}
