package com.example.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.block.entity.LeaderboardBlockEntity;
import com.example.client.LeaderboardConfigScreen;
import com.example.client.SnakePilot;
import com.example.network.LeaderboardNetworking;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The leaderboard wall as its builder uses it: six cells join, a Snake run shows on it, the owner configures it. */
class LeaderboardJobsTest {
    /** Places a 3 x 2 wall of cells against a stone backing at z = 0, the player facing north from z = 4. */
    static void buildWall(Connection c) {
        // Stone backing, three columns by two rows at z = 0, for the cells to be placed against.
        for (int x = 0; x < 3; x++) {
            for (int y = 64; y < 66; y++) c.player().level().setBlock(new BlockPos(x, y, 0), Blocks.STONE.defaultBlockState(), 3);
        }
        // Standing south of the wall and facing north, so each click lands on a south face.
        Play.stand(c, new BlockPos(1, 64, 4), Direction.NORTH);
        for (int y = 64; y < 66; y++) {
            for (int x = 0; x < 3; x++) {
                // The cell is put back in hand before every placement.
                Play.hold(c, new ItemStack(ModBlocks.LEADERBOARD));
                // Using the south face of stone at z = 0 puts the cell at z = 1, which is where
                // cell() reads it.
                c.useOn(new BlockPos(x, y, 0), Direction.SOUTH);
            }
        }
        // An empty hand, so later clicks on the wall don't place another cell.
        Play.hold(c, ItemStack.EMPTY);
    }

    static LeaderboardBlockEntity cell(Host h, int x, int y) {
        return (LeaderboardBlockEntity) h.level().getBlockEntity(new BlockPos(x, y, 1));
    }

    @Test
    void sixCellsJoinShowARunAndTakeOnlyTheOwnersConfig() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        buildWall(c);
        // Seen from the front (looking north), the lower-left cell is the west one, x = 0: it leads.
        BlockPos ctrl = new BlockPos(0, 64, 1);
        for (int x = 0; x < 3; x++) {
            for (int y = 64; y < 66; y++) {
                LeaderboardBlockEntity be = cell(h, x, y);
                // Every one of the six cells knows the same controller, the 3 x 2 size and the
                // builder as owner.
                assertEquals(ctrl, be.controllerPos());
                assertEquals(3, be.wallW());
                assertEquals(2, be.wallH());
                assertEquals(c.player().getUUID(), be.owner());
            }
        }

        BlockPos cabinet = Play.place(c, new BlockPos(10, 64, 10), ModBlocks.ARCADE_CABINET);
        Play.give(c, ModItems.ARCADE_TOKEN, 1);
        CabinetJobsTest.openSnake(c, cabinet);
        SnakePilot.start(h, c);
        int score = SnakePilot.playTo(h, c, 50);
        c.pressKey(GLFW.GLFW_KEY_ESCAPE);
        // The board is read from the client's level, so this checks what reached the client, not
        // only the server.
        h.tick(21);
        LeaderboardBlockEntity shown = (LeaderboardBlockEntity) c.clientLevel().getBlockEntity(ctrl);
        LeaderboardBlockEntity.Board snake = shown.boards().stream().filter(b -> b.game().equals("snake"))
                .findFirst().orElseThrow();
        assertEquals("Steve", snake.entries().getFirst().name());
        assertEquals(score, snake.entries().getFirst().score());

        // The owner opens the config on any cell, picks the next theme and saves with Enter.
        Play.stand(c, new BlockPos(1, 64, 4), Direction.NORTH);
        // The upper-left cell, not the controller, is used: any cell of the wall opens the config.
        c.useOn(new BlockPos(0, 65, 1), Direction.SOUTH);
        LeaderboardConfigScreen screen = assertInstanceOf(LeaderboardConfigScreen.class, c.screen());
        Play.clickButton(c, "Theme");
        c.pressKey(GLFW.GLFW_KEY_ENTER);
        // The theme saved through one cell reaches the whole lower row; 1 is the theme after the
        // starting one.
        for (int x = 0; x < 3; x++) assertEquals(1, cell(h, x, 64).theme());
        assertTrue(c.player().messageTexts().contains("Leaderboard settings saved."));

        // The harmless mistake: another player's use and save are refused, the wall keeps its theme.
        Connection alex = h.join("Alex");
        Play.stand(alex, new BlockPos(1, 64, 4), Direction.NORTH);
        alex.useOn(new BlockPos(1, 64, 1), Direction.SOUTH);
        // Alex's use opens no screen.
        assertEquals(null, alex.screen());
        // The save is sent straight from Alex's client, aimed at the position of the owner's
        // config screen.
        alex.onClient(() -> ClientPlayNetworking.send(new LeaderboardNetworking.SaveConfigPayload(
                screen.pos(), "", 5, 0, 3, 5)));
        // Delivers the payload to the server before the theme is checked.
        h.flush();
        assertEquals(1, cell(h, 1, 65).theme());
        // Two refusals: one for the use, one for the save.
        assertEquals(2, alex.player().messageTexts().stream()
                .filter("This leaderboard belongs to someone else."::equals).count());
        h.stop();
    }
}
