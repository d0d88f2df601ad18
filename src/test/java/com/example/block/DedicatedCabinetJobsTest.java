/*
 * Plays the three dedicated machines through a hosted server and client. Each test places one
 * machine with tokens and checks that its own screen opens. It then uses askFor to ask for another
 * game and expects no run to start. Finally it starts and plays its own game through a pilot and
 * checks the charge, the payout and that the cabinet is freed. assertPaid holds the shared payout
 * checks and needs the start time, so it can test the score's plausibility against elapsed
 * wall-clock time.
 */
package com.example.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.block.entity.ArcadeCabinetBlockEntity;
import com.example.client.BearSnipPilot;
import com.example.client.BearSnipScreen;
import com.example.client.BeelinePilot;
import com.example.client.BeelineScreen;
import com.example.client.BlockSlayerScreen;
import com.example.client.SlayerPilot;
import com.example.client.slayer.SlayerGame;
import com.example.client.slayer.SlayerRenderer;
import com.example.network.ArcadeNetworking;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import java.util.Arrays;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Block Slayer, Bear Snip and Beeline: each machine opens its own screen and plays only its own game. */
class DedicatedCabinetJobsTest {
    static final BlockPos AT = new BlockPos(0, 64, 0);

    /** What a client asking this machine for another game would send; the server answers nothing. */
    static void askFor(Host h, Connection c, BlockPos pos, String game) {
        // Only packets received after this point are searched, so an earlier RunStartedPayload
        // cannot satisfy or spoil the check.
        int before = c.received().size();
        // Sent straight from the client side, without the screen, as a client asking for a game
        // the machine doesn't run would do.
        c.onClient(() -> ClientPlayNetworking.send(new ArcadeNetworking.StartRunPayload(pos, game)));
        h.tick(2);
        assertFalse(c.received().subList(before, c.received().size()).stream()
                .anyMatch(p -> p instanceof ArcadeNetworking.RunStartedPayload), game + " started");
    }

    static BlockPos openWithTokens(Host h, Connection c, net.minecraft.world.level.block.Block machine, int tokens) {
        BlockPos pos = Play.place(c, AT, machine);
        Play.give(c, ModItems.ARCADE_TOKEN, tokens);
        c.useOn(pos, Direction.SOUTH);
        return pos;
    }

    @Test
    void blockSlayerCabinetOpensItsScreenAndClearingTheGatePaysTheFirstTier() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        BlockPos pos = openWithTokens(h, c, ModBlocks.BLOCK_SLAYER_CABINET, 2);
        BlockSlayerScreen screen = assertInstanceOf(BlockSlayerScreen.class, c.screen());
        // The harmless mistake: this cabinet doesn't start Snake, and charges nothing for asking.
        askFor(h, c, pos, "snake");
        // Both tokens survive the refused request; the start with Space then takes both, leaving
        // 0.
        assertEquals(2, Play.count(c, ModItems.ARCADE_TOKEN));
        c.pressKey(GLFW.GLFW_KEY_SPACE);
        h.tick(2);
        assertTrue(c.lastReceived(ArcadeNetworking.RunStartedPayload.class).ok());
        // Taken once the start is confirmed; assertPaid measures the run's elapsed time from here.
        long started = System.currentTimeMillis();
        assertEquals(0, Play.count(c, ModItems.ARCADE_TOKEN));
        BearSnipPilot.frames(c, () -> true, 3);
        SlayerGame game = (SlayerGame) BearSnipPilot.get(screen, "game");
        double x = game.px;
        // Holding W for about 600 ms of real frames must move the player more than half a unit
        // along x; the 10,000 frame cap only bounds the loop.
        c.pressKey(GLFW.GLFW_KEY_W);
        long until = System.currentTimeMillis() + 600;
        BearSnipPilot.frames(c, () -> System.currentTimeMillis() < until, 10_000);
        c.releaseKey(GLFW.GLFW_KEY_W);
        assertTrue(game.px > x + 0.5, "walked east from " + x + " to " + game.px);
        // The renderer draws into a 320 x 200 pixel buffer; more than three distinct colours shows
        // something was drawn.
        int[] buf = ((SlayerRenderer) BearSnipPilot.get(screen, "renderer")).buf;
        assertEquals(320 * 200, buf.length);
        assertTrue(Arrays.stream(buf).distinct().count() > 3, "the view is drawn");
        assertTrue(((ArcadeCabinetBlockEntity) h.level().getBlockEntity(pos)).busy());
        // Through THE GATE to its exit (the clear pays the first tier), then into BLAZE FOUNDRY's lava.
        int score = SlayerPilot.play(h, c);
        // levelIndex counts from 0, so 1 is the second level.
        assertEquals(1, ((SlayerGame) BearSnipPilot.get(screen, "game")).levelIndex, "the run reached level 2");
        assertPaid(h, c, pos, ArcadeGame.BLOCK_SLAYER, score, started);
        assertTrue(ArcadeGame.BLOCK_SLAYER.payoutFor(score) >= ArcadeEconomy.TIER1_TICKETS, "scored " + score);
        h.stop();
    }

    /** The run was submitted, accepted by the game's rules and paid by its tier (plus any jackpot). */
    static void assertPaid(Host h, Connection c, BlockPos pos, ArcadeGame game, int score, long started) {
        ArcadeNetworking.ScoresPayload scores = c.lastReceived(ArcadeNetworking.ScoresPayload.class);
        assertEquals(game.id(), scores.game());
        assertTrue(scores.accepted() && game.plausible(score, System.currentTimeMillis() - started), "score " + score);
        assertEquals(game.payoutFor(score), scores.payout());
        // The ticket count must equal payout plus jackpot, so the player must start the run
        // holding no prize tickets.
        assertEquals(scores.payout() + scores.jackpotWon(), Play.count(c, ModItems.PRIZE_TICKET));
        assertFalse(((ArcadeCabinetBlockEntity) h.level().getBlockEntity(pos)).busy());
    }

    @Test
    void bearSnipMachineOpensItsScreenAndAPerfectSnipWinsTheGiantPlush() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        BlockPos pos = openWithTokens(h, c, ModBlocks.BEAR_SNIP_MACHINE, 3);
        assertInstanceOf(BearSnipScreen.class, c.screen());
        // Asking for Beeline here starts nothing; the Bear Snip start then takes all three tokens.
        askFor(h, c, pos, "beeline");
        BearSnipPilot.start(h, c);
        assertEquals(0, Play.count(c, ModItems.ARCADE_TOKEN));
        // A perfect snip scores 100 and pays exactly TIER4_TICKETS.
        assertEquals(100, BearSnipPilot.snip(h, c));
        ArcadeNetworking.ScoresPayload scores = c.lastReceived(ArcadeNetworking.ScoresPayload.class);
        assertTrue(scores.accepted());
        assertEquals(ArcadeEconomy.TIER4_TICKETS, scores.payout());
        assertEquals(scores.payout() + scores.jackpotWon(), Play.count(c, ModItems.PRIZE_TICKET));
        // The panda flag is read from the lower half and must match the upper half; the win hands
        // over one giant bear plush and a chat message naming Steve.
        boolean panda = h.level().getBlockState(pos).getValue(BearSnipMachineBlock.PANDA);
        assertEquals(1, Play.count(c, ModBlocks.GIANT_BEAR_PLUSH.asItem()), "the case held a bear");
        assertEquals(panda, h.level().getBlockState(pos.above()).getValue(BearSnipMachineBlock.PANDA));
        assertTrue(c.player().messageTexts().stream().anyMatch(m -> m.contains("Steve")));
        h.stop();
    }

    @Test
    void beelineCabinetOpensItsScreenAndTheBeesPollenIsScoredAndPaidByTier() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        BlockPos pos = openWithTokens(h, c, ModBlocks.BEELINE_CABINET, 1);
        BeelineScreen screen = assertInstanceOf(BeelineScreen.class, c.screen());
        // One token is enough for Beeline; after the refused request, Space starts the run and the
        // token is gone.
        askFor(h, c, pos, "block_slayer");
        c.pressKey(GLFW.GLFW_KEY_SPACE);
        h.tick(2);
        assertTrue(c.lastReceived(ArcadeNetworking.RunStartedPayload.class).ok());
        long started = System.currentTimeMillis();
        assertEquals(0, Play.count(c, ModItems.ARCADE_TOKEN));
        // The bee waits out its "ready" beat, gathers pollen on its way into the mobs and loses its three lives.
        int score = BeelinePilot.play(h, c);
        assertNotEquals(0, score, "pollen eaten");
        // lives ends at -1 once the third life is lost.
        assertEquals(-1, (int) BearSnipPilot.get(screen, "lives"));
        assertPaid(h, c, pos, ArcadeGame.BEELINE, score, started);
        h.stop();
    }
}
