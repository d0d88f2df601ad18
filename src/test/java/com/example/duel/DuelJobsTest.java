/*
 * Plays a Snake duel end to end through the client screens. Steve opens the cabinet, goes to the
 * duel lobby, picks Snake and challenges; with no tokens the server answers with a bad notice, and
 * with two tokens each the challenge reaches Alex in chat. Alex accepts by command, which takes a
 * token from each and opens a duel screen on both, with Steve on side 0. After the countdown both
 * snakes turn up and the host ticks until an end packet arrives; side 1 wins, and its 12 prize
 * tickets go to Alex.
 */
package com.example.duel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.client.DuelLobbyScreen;
import com.example.client.DuelScreen;
import com.example.network.DuelNetworking;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Duels played from the start: two players at a cabinet, a challenge from the lobby, the match to a winner. */
class DuelJobsTest {
    private static final BlockPos CABINET = new BlockPos(0, 64, 0);

    @Test
    void aChallengedDuelOfSnakeIsPlayedToAWinnerWhoTakesThePot() {
        Host h = ExampleHost.start();
        Connection steve = h.steve();
        Connection alex = h.join("Alex");
        Play.place(steve, CABINET, ModBlocks.ARCADE_CABINET);
        Play.stand(alex, CABINET.south(2).east(2), Direction.NORTH);

        steve.useOn(CABINET, Direction.SOUTH);
        Play.clickButton(steve, "Duel");
        assertInstanceOf(DuelLobbyScreen.class, steve.screen());
        Play.clickButton(steve, "Snake");
        Play.clickButton(steve, "Challenge!"); // no token yet: refused
        DuelNetworking.NoticePayload notice = steve.lastReceived(DuelNetworking.NoticePayload.class);
        assertEquals("minigamesarcade.duel.need_tokens", notice.key());
        assertTrue(notice.bad());

        // Two tokens each, and the accept takes one from each player, leaving the one each that is
        // counted after it.
        Play.give(steve, ModItems.ARCADE_TOKEN, 2);
        Play.give(alex, ModItems.ARCADE_TOKEN, 2);
        Play.clickButton(steve, "Challenge!");
        assertEquals("minigamesarcade.duel.sent_short", steve.lastReceived(DuelNetworking.NoticePayload.class).key());
        assertTrue(alex.player().messageTexts().getLast().startsWith("Steve challenges you to a duel at Snake!"));

        assertEquals(1, alex.command("/arcade duel accept"));
        assertEquals(1, Play.count(steve, ModItems.ARCADE_TOKEN));
        assertEquals(1, Play.count(alex, ModItems.ARCADE_TOKEN));
        DuelScreen steveScreen = assertInstanceOf(DuelScreen.class, steve.screen());
        assertInstanceOf(DuelScreen.class, alex.screen());
        // The challenger plays side 0, so Alex is side 1 in the end packet.
        assertEquals(0, steve.lastReceived(DuelNetworking.StartPayload.class).side());

        // The countdown is ticked through first so the key presses land in the running match.
        h.tick(DuelRules.COUNTDOWN_TICKS);
        steve.pressKey(GLFW.GLFW_KEY_W); // Steve's snake turns up into the near top wall
        alex.pressKey(GLFW.GLFW_KEY_W); // Alex's snake, lower on the board, turns up too and lasts longer
        // At most 200 ticks, stopping as soon as Steve has an end packet; the checks below read
        // Alex's copy, so both players must have received one.
        for (int t = 0; t < 200 && steve.lastReceived(DuelNetworking.EndPayload.class) == null; t++) h.tick();

        DuelNetworking.EndPayload end = alex.lastReceived(DuelNetworking.EndPayload.class);
        assertEquals(1, end.winner());
        assertEquals(0, end.reason());
        // The 12 paid shows up whole as Alex's prize tickets, Steve gets none, and Steve keeps the
        // one token left after the accept.
        assertEquals(12, end.paid());
        assertEquals(12, Play.count(alex, ModItems.PRIZE_TICKET));
        assertEquals(0, Play.count(steve, ModItems.PRIZE_TICKET));
        assertEquals(1, Play.count(steve, ModItems.ARCADE_TOKEN));
        assertTrue(alex.player().messageTexts().contains("You beat Steve and won 12 tickets!"));
        // The end does not replace Steve's screen: it is still the same DuelScreen instance taken
        // when the duel opened.
        assertEquals(steveScreen, steve.screen());
    }
}
