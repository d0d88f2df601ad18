/*
 * Plays the arcade cabinet end to end through a hosted server and client. Each test starts an
 * ExampleHost, places a cabinet, gives or holds items, and acts through the client connection with
 * clicks and key presses. It then checks tokens, prize tickets, the block state and the cabinet's
 * block entity on the server. openSnake and snakeButton reach the Snake screen and are also used
 * by other test classes; SnakePilot starts and drives the run. Each test stops its host at the
 * end.
 */
package com.example.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeGame;
import com.example.block.entity.ArcadeCabinetBlockEntity;
import com.example.client.ArcadeMenuScreen;
import com.example.client.NeonButton;
import com.example.client.SnakePilot;
import com.example.client.SnakeScreen;
import com.example.network.ArcadeNetworking;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The arcade cabinet as a player uses it: the menu, a Snake run, repainting, the golden cabinet, leaving. */
class CabinetJobsTest {
    static final BlockPos AT = new BlockPos(0, 64, 0);

    /** Right-clicks the cabinet and picks Snake, the menu's first game, with a click on its button. */
    static SnakeScreen openSnake(Connection c, BlockPos pos) {
        // The use must open the menu before its buttons can be read; the click lands 2 pixels
        // inside the button so it falls within its bounds.
        c.useOn(pos, Direction.SOUTH);
        ArcadeMenuScreen menu = assertInstanceOf(ArcadeMenuScreen.class, c.screen());
        AbstractWidget snake = snakeButton(menu);
        c.click(snake.getX() + 2, snake.getY() + 2);
        return assertInstanceOf(SnakeScreen.class, c.screen());
    }

    static AbstractWidget snakeButton(ArcadeMenuScreen menu) {
        // Takes the first NeonButton among the menu's renderables, relying on Snake being the
        // first one added; orElseThrow fails the test if there is none.
        return menu.renderables().stream().filter(w -> w instanceof NeonButton).findFirst().orElseThrow();
    }

    @Test
    void snakeRunIsChargedScoredRankedAndPaidByTier() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        BlockPos pos = Play.place(c, AT, ModBlocks.ARCADE_CABINET);
        Play.give(c, ModItems.ARCADE_TOKEN, 3);
        openSnake(c, pos);
        // The harmless mistake: a second arrow before the server answered starts (and charges) nothing more.
        c.pressKey(GLFW.GLFW_KEY_RIGHT);
        SnakePilot.start(h, c);
        assertEquals(ArcadeNetworking.START_OK, c.lastReceived(ArcadeNetworking.RunStartedPayload.class).status());
        assertEquals(2, Play.count(c, ModItems.ARCADE_TOKEN));
        assertTrue(((ArcadeCabinetBlockEntity) h.level().getBlockEntity(pos)).busy());

        // playTo returns the score of the finished run, which the ScoresPayload checks below are
        // matched against.
        int score = SnakePilot.playTo(h, c, 100);
        ArcadeNetworking.ScoresPayload scores = c.lastReceived(ArcadeNetworking.ScoresPayload.class);
        assertNotNull(scores);
        assertTrue(scores.accepted());
        // Rank 0 is the top of the board, so its first entry must be this run.
        assertEquals(0, scores.rank());
        assertEquals(score, scores.scores().getFirst().score());
        assertEquals(ArcadeGame.SNAKE.payoutFor(score), scores.payout());
        assertTrue(scores.payout() >= 5, "score " + score + " reaches the first tier");
        // The prize tickets in the inventory must equal the payout plus any jackpot, so nothing
        // else paid out; tokens stay at 2, so submitting costs nothing.
        assertEquals(scores.payout() + scores.jackpotWon(), Play.count(c, ModItems.PRIZE_TICKET));
        assertEquals(2, Play.count(c, ModItems.ARCADE_TOKEN));
        assertFalse(((ArcadeCabinetBlockEntity) h.level().getBlockEntity(pos)).busy());
        h.stop();
    }

    @Test
    void aPlayerWithoutTokensIsRefused() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        BlockPos pos = Play.place(c, AT, ModBlocks.ARCADE_CABINET);
        c.useOn(pos, Direction.SOUTH);
        ArcadeMenuScreen menu = assertInstanceOf(ArcadeMenuScreen.class, c.screen());
        AbstractWidget snake = snakeButton(menu);
        // Without tokens the Snake button is inactive, and clicking it leaves the menu showing.
        assertFalse(snake.active);
        c.click(snake.getX() + 2, snake.getY() + 2);
        assertInstanceOf(ArcadeMenuScreen.class, c.screen());
        // With a token Snake opens; if the token is gone before the start, the start says "need" and sends nothing.
        Play.give(c, ModItems.ARCADE_TOKEN, 1);
        // One tick after the token arrives, the same button must report active.
        h.tick();
        assertTrue(snake.active);
        c.click(snake.getX() + 2, snake.getY() + 2);
        SnakeScreen screen = assertInstanceOf(SnakeScreen.class, c.screen());
        // Emptying the 36 main slots takes the token away after the screen opened, so the start is
        // judged on the current inventory.
        for (int i = 0; i < 36; i++) c.player().getInventory().setItem(i, ItemStack.EMPTY);
        int sent = c.sentToServer().size();
        c.pressKey(GLFW.GLFW_KEY_RIGHT);
        h.tick(2);
        assertEquals("You need 1 tokens to play.", SnakePilot.get(screen, "readyMessage"));
        assertEquals(sent, c.sentToServer().size());
        h.stop();
    }

    @Test
    void aSkinItemRepaintsBothHalves() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        BlockPos pos = Play.place(c, AT, ModBlocks.ARCADE_CABINET);
        assertEquals(CabinetSkin.CLASSIC, h.level().getBlockState(pos).getValue(ArcadeCabinetBlock.SKIN));
        Play.hold(c, new ItemStack(ModItems.SKIN_NEON, 2));
        // Using the skin item on the upper half repaints the lower half too and uses up one of the
        // two items.
        c.useOn(pos.above(), Direction.SOUTH);
        assertEquals(CabinetSkin.NEON, h.level().getBlockState(pos).getValue(ArcadeCabinetBlock.SKIN));
        assertEquals(CabinetSkin.NEON, h.level().getBlockState(pos.above()).getValue(ArcadeCabinetBlock.SKIN));
        assertEquals(1, Play.count(c, ModItems.SKIN_NEON));
        // The harmless mistake: the same skin again paints nothing; the click opens the cabinet instead.
        c.useOn(pos, Direction.SOUTH);
        assertEquals(1, Play.count(c, ModItems.SKIN_NEON));
        assertInstanceOf(ArcadeMenuScreen.class, c.screen());
        h.stop();
    }

    @Test
    void theGoldenCabinetPaysDouble() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        // Same flow as the plain cabinet with one token; the payout must be exactly twice Snake's
        // tier payout for the score, at least 10.
        BlockPos pos = Play.place(c, AT, ModBlocks.GOLDEN_CABINET);
        Play.give(c, ModItems.ARCADE_TOKEN, 1);
        openSnake(c, pos);
        SnakePilot.start(h, c);
        int score = SnakePilot.playTo(h, c, 100);
        ArcadeNetworking.ScoresPayload scores = c.lastReceived(ArcadeNetworking.ScoresPayload.class);
        assertTrue(scores.accepted());
        assertEquals(2 * ArcadeGame.SNAKE.payoutFor(score), scores.payout());
        assertTrue(scores.payout() >= 10, "score " + score);
        assertEquals(scores.payout() + scores.jackpotWon(), Play.count(c, ModItems.PRIZE_TICKET));
        h.stop();
    }

    @Test
    void closingTheScreenMidRunForfeitsAndFreesTheCabinet() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        BlockPos pos = Play.place(c, AT, ModBlocks.ARCADE_CABINET);
        Play.give(c, ModItems.ARCADE_TOKEN, 1);
        openSnake(c, pos);
        SnakePilot.start(h, c);
        ArcadeCabinetBlockEntity cabinet = (ArcadeCabinetBlockEntity) h.level().getBlockEntity(pos);
        assertTrue(cabinet.busy());
        assertEquals(ArcadeGame.SNAKE, cabinet.busyGame());
        // Two ticks after Escape, the forfeit packet must have been sent and the cabinet freed on
        // the server.
        c.pressKey(GLFW.GLFW_KEY_ESCAPE);
        h.tick(2);
        assertEquals(null, c.screen());
        assertTrue(c.sentToServer().stream().anyMatch(p -> p instanceof ArcadeNetworking.ForfeitRunPayload));
        assertFalse(cabinet.busy());
        assertEquals(0, Play.count(c, ModItems.ARCADE_TOKEN), "a forfeited run is not refunded");
        // A forfeited run leaves the Snake scores at this cabinet empty.
        assertEquals(java.util.List.of(), com.example.arcade.ArcadeScoresSavedData.get(h.level()).top(pos, "snake"));
        h.stop();
    }
}
