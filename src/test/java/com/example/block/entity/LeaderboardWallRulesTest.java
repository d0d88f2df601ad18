package com.example.block.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.block.LeaderboardBlock;

import host.ExampleHost;
import host.Host;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** How leaderboard cells join into walls, split, share their config, and how a config is cleaned. */
class LeaderboardWallRulesTest {
    /** Sets a cell facing {@code facing} and recomputes the walls around it, as placing does. */
    static void cell(ServerLevel level, int x, int y, Direction facing) {
        BlockPos pos = new BlockPos(x, y, 0);
        level.setBlock(pos, ModBlocks.LEADERBOARD.defaultBlockState().setValue(LeaderboardBlock.FACING, facing), 3);
        // setBlock alone doesn't join cells; the wall has to be recomputed, as it is on placing.
        LeaderboardBlockEntity.recomputeWall(level, pos);
    }

    static LeaderboardBlockEntity at(ServerLevel level, int x, int y) {
        return (LeaderboardBlockEntity) level.getBlockEntity(new BlockPos(x, y, 0));
    }

    @Test
    void cellsJoinOnlyWithTheSameFacingAndUpToSixteenWide() {
        Host h = ExampleHost.start();
        ServerLevel level = h.level();
        // 17 north-facing cells in a row: the right runs west, so the wall is led from the east end.
        for (int x = 0; x > -17; x--) cell(level, x, 64, Direction.NORTH);
        // The east cell heads a 16-wide wall; the 17th cell, at x = -16, is left over as a
        // one-wide wall of its own and leads it.
        assertEquals(16, at(level, 0, 64).wallW());
        assertEquals(1, at(level, -16, 64).wallW());
        assertTrue(at(level, -16, 64).isController());
        // A cell beside them facing south stays a wall of its own.
        cell(level, 1, 64, Direction.SOUTH);
        assertEquals(1, at(level, 1, 64).wallW());
        assertEquals(16, at(level, 0, 64).wallW());
        // A second row over the first three cells: the biggest rectangle is the 16 x 1 row, then a 3 x 1 above.
        for (int x = 0; x > -3; x--) cell(level, x, 65, Direction.NORTH);
        assertEquals(16, at(level, -2, 64).wallW());
        assertEquals(new BlockPos(0, 65, 0), at(level, -2, 65).controllerPos());
        assertEquals(3, at(level, -2, 65).wallW());
        h.stop();
    }

    @Test
    void breakingACellSplitsTheWallAndAMergedWallTakesTheNewestConfig() {
        Host h = ExampleHost.start();
        ServerLevel level = h.level();
        for (int x = 0; x > -5; x--) cell(level, x, 64, Direction.NORTH);
        // Removing the middle of five cells leaves two walls two wide: x = 0, -1, and x = -3, -4
        // led by -3.
        level.removeBlock(new BlockPos(-2, 64, 0), false);
        assertEquals(2, at(level, 0, 64).wallW());
        assertEquals(new BlockPos(-3, 64, 0), at(level, -4, 64).controllerPos());
        assertEquals(2, at(level, -4, 64).wallW());
        // The east part is configured later; filling the gap joins both and the newest config wins.
        LeaderboardBlockEntity.applyConfig(level, new BlockPos(-4, 64, 0), "snake", 5, 1, 2, 8);
        // The ticks make the east config the newer one.
        h.tick(3);
        LeaderboardBlockEntity.applyConfig(level, new BlockPos(0, 64, 0), "", 10, 2, 3, 12);
        // Refilling the gap gives one 5-wide wall led from x = 0, carrying the east config: rows
        // 10, theme 3, cycle 12.
        cell(level, -2, 64, Direction.NORTH);
        LeaderboardBlockEntity far = at(level, -4, 64);
        assertEquals(5, far.wallW());
        assertEquals(new BlockPos(0, 64, 0), far.controllerPos());
        assertEquals(3, far.theme());
        assertEquals(12, far.cycle());
        assertEquals(10, at(level, -2, 64).rows());
        h.stop();
    }

    @Test
    void aConfigIsCleanedBeforeItApplies() {
        Host h = ExampleHost.start();
        ServerLevel level = h.level();
        cell(level, 0, 64, Direction.NORTH);
        // Arguments are games, rows, scope, theme, cycle. The unknown "nope" and the second
        // "snake" are dropped with order kept; rows 7 becomes 0, scope 9 becomes 2, theme 7
        // becomes 2, cycle 4 becomes 5.
        LeaderboardBlockEntity.applyConfig(level, new BlockPos(0, 64, 0), "snake,nope,snake,pinball", 7, 9, 7, 4);
        LeaderboardBlockEntity be = at(level, 0, 64);
        assertEquals(java.util.List.of("snake", "pinball"), be.selectedGames());
        assertEquals(0, be.rows());
        assertEquals(2, be.scope());
        assertEquals(2, be.theme());
        assertEquals(5, be.cycle());
        h.stop();
    }
}
