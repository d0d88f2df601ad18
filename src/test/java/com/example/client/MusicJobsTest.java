/*
 * Checks machine music from the client side of several connections and from the server's saved
 * mute state. The playing and muted helpers read AmbientMusicPlayer on each client's own thread;
 * AmbientMuteSavedData is read from the host's level. One test mutes a cabinet with an
 * empty-handed sneak-use and checks that every client, including a later joiner, stops the loop.
 * Another runs a snake game beside a playing mini jukebox for the party bonus and the disc round
 * trip, and a third cycles the track with the sound tuner. Each test starts and stops its own
 * host.
 */
package com.example.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.AmbientMuteSavedData;
import com.example.arcade.ArcadeDiscs;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.block.MiniJukeboxBlock;
import com.example.network.AmbientNetworking;
import com.example.network.ArcadeNetworking;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Machine music as players hear it: ambient loops and muting, the mini jukebox's party and discs, the tuner. */
class MusicJobsTest {
    /**
     * Every test places its cabinet here and places the jukebox and players at offsets from it.
     */
    static final BlockPos CABINET = new BlockPos(0, 64, 0);

    /**
     * A one-element array lets the lambda hand its result out; out[0] is read after onClient
     * returns, so the task is expected to have run by then.
     */
    static String playing(Connection c, BlockPos pos) {
        String[] out = new String[1];
        c.onClient(() -> out[0] = AmbientMusicPlayer.playing(pos));
        return out[0];
    }

    /**
     * Same pattern as playing, for the client's muted flag.
     */
    static boolean muted(Connection c, BlockPos pos) {
        boolean[] out = new boolean[1];
        c.onClient(() -> out[0] = AmbientMusicPlayer.isMuted(pos));
        return out[0];
    }

    @Test
    void aMachinesLoopPlaysNearItAndABuildersMuteStopsItForEveryone() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        Play.place(c, CABINET, ModBlocks.ARCADE_CABINET);
        Connection alex = h.join("Alex");
        Play.stand(alex, CABINET.south(3), Direction.NORTH);
        // One scan interval gives the clients time to pick up the new cabinet's loop.
        h.tick(ArcadeEconomy.AMBIENT_SCAN_INTERVAL);
        assertEquals("cabinet_classic", playing(c, CABINET));
        assertEquals("cabinet_classic", playing(alex, CABINET));
        // The loop is checked among the client's active sounds as a Tagged instance, not only in
        // the player's bookkeeping.
        assertTrue(c.client().getSoundManager().active().stream().anyMatch(s -> s instanceof ArcadeSoundSettings.Tagged));

        // The harmless mistake: a sneak-click with something in hand does not mute (it uses the cabinet instead).
        c.player().setShiftKeyDown(true);
        Play.hold(c, new ItemStack(ModItems.ARCADE_TOKEN));
        c.useOn(CABINET, Direction.SOUTH);
        // The server's saved data for the cabinet's packed position is still unmuted after the
        // held-item use.
        assertFalse(AmbientMuteSavedData.get(h.level()).isMuted(CABINET.asLong()));
        // Closes the cabinet screen that use opened, so the next use reaches the world.
        c.client().gui.setScreen(null);

        Play.hold(c, ItemStack.EMPTY);
        c.useOn(CABINET.above(), Direction.SOUTH);
        c.player().setShiftKeyDown(false);
        assertTrue(c.player().messageTexts().contains("Arcade music muted"), c.player().messageTexts().toString());
        assertTrue(AmbientMuteSavedData.get(h.level()).isMuted(CABINET.asLong()));
        // The mute reaches Alex's client too, not only the player who muted.
        assertTrue(muted(alex, CABINET));
        // Waits a scan plus the fade-out so the loop has fully faded before it is expected gone.
        h.tick(ArcadeEconomy.AMBIENT_SCAN_INTERVAL + ArcadeEconomy.AMBIENT_FADE_OUT_TICKS);
        assertNull(playing(c, CABINET));
        assertNull(playing(alex, CABINET));
        assertTrue(c.client().getSoundManager().active().stream().noneMatch(s -> s instanceof ArcadeSoundSettings.Tagged));
        // The level keeps it: a player joining later is sent the muted set.
        Connection zoe = h.join("Zoe");
        // A joiner is sent the muted set as packed block positions, here only the cabinet's.
        assertEquals(List.of(CABINET.asLong()), zoe.lastReceived(AmbientNetworking.MutedPayload.class).muted());
        assertTrue(muted(zoe, CABINET));
        h.stop();
    }

    @Test
    void aJukeboxPartyGivesSpeedAndABonusAndADiscComesBack() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        Play.place(c, CABINET, ModBlocks.ARCADE_CABINET);
        BlockPos jukebox = Play.place(c, CABINET.east(3), ModBlocks.MINI_JUKEBOX);
        // An empty-handed use starts the jukebox, and one tick later the player standing near it
        // has Speed.
        c.useOn(jukebox, Direction.SOUTH);
        assertTrue(h.level().getBlockState(jukebox).getValue(MiniJukeboxBlock.PLAYING));
        h.tick();
        assertTrue(c.player().hasEffect(MobEffects.SPEED));

        Play.stand(c, CABINET.south(2), Direction.NORTH);
        Play.give(c, ModItems.ARCADE_TOKEN, 1);
        c.useOn(CABINET, Direction.SOUTH);
        // Takes the first NeonButton on the cabinet menu as the game to start.
        AbstractWidget snake = ((ArcadeMenuScreen) c.screen()).renderables().stream()
                .filter(w -> w instanceof NeonButton).findFirst().orElseThrow();
        c.click(snake.getX() + 2, snake.getY() + 2);
        SnakePilot.start(h, c);
        // Plays until the score reaches 100, then crashes, and returns the score the run ended on.
        int score = SnakePilot.playTo(h, c, 100);
        ArcadeNetworking.ScoresPayload scores = c.lastReceived(ArcadeNetworking.ScoresPayload.class);
        int payout = ArcadeGame.SNAKE.payoutFor(score);
        // The party bonus is the payout times PARTY_TICKET_BONUS, rounded up. For a payout of 10
        // and a bonus factor of 0.25 that is ceil(2.5) = 3.
        int bonus = (int) Math.ceil(payout * ArcadeEconomy.PARTY_TICKET_BONUS);
        assertTrue(bonus > 0, "score " + score);
        // Total tickets are the game payout, the party bonus and any jackpot reported in the last
        // scores payload.
        assertEquals(payout + bonus + scores.jackpotWon(), Play.count(c, ModItems.PRIZE_TICKET));
        c.pressKey(GLFW.GLFW_KEY_ESCAPE);

        // A disc goes in (the chiptune stops for it) and comes back out with the next click.
        Item disc = ArcadeDiscs.item(0).asItem();
        Play.stand(c, jukebox.south(2), Direction.NORTH);
        Play.hold(c, new ItemStack(disc));
        c.useOn(jukebox, Direction.SOUTH);
        assertTrue(h.level().getBlockState(jukebox).getValue(MiniJukeboxBlock.HAS_RECORD));
        assertEquals(0, Play.count(c, disc));
        c.useOn(jukebox, Direction.SOUTH);
        assertFalse(h.level().getBlockState(jukebox).getValue(MiniJukeboxBlock.HAS_RECORD));
        // The ejected disc is looked for as a dropped item within two blocks of the jukebox, and
        // exactly one must be there.
        List<ItemEntity> out = h.level().getEntitiesOfClass(ItemEntity.class, new AABB(jukebox).inflate(2), e -> true);
        assertEquals(1, out.size());
        assertTrue(out.getFirst().getItem().is(disc));
        h.stop();
    }

    @Test
    void theTunerCyclesAMachinesTrackOnThisClient() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        Play.place(c, CABINET, ModBlocks.ARCADE_CABINET);
        h.tick(ArcadeEconomy.AMBIENT_SCAN_INTERVAL);
        assertEquals("cabinet_classic", playing(c, CABINET));
        Play.hold(c, new ItemStack(ModItems.SOUND_TUNER));
        c.useOn(CABINET.above(), Direction.SOUTH);
        // The tuner's use is expected to change the track without opening the cabinet's screen.
        assertNull(c.screen(), "the tuner's click does not open the cabinet");
        // The new track is only heard after the next ambient scan.
        h.tick(ArcadeEconomy.AMBIENT_SCAN_INTERVAL);
        assertEquals("cabinet_neon", playing(c, CABINET));
        // The message uses the translated track name, so the expected text is built the same way.
        assertEquals("Now playing: " + net.minecraft.network.chat.Component.translatable("minigamesarcade.ambient.track.cabinet_neon").getString(), c.player().messageTexts().getLast());
        // The harmless mistake: a use in the air only gives a hint; a sneak-use opens the sound settings.
        c.use();
        assertEquals("cabinet_neon", playing(c, CABINET));
        c.player().setShiftKeyDown(true);
        c.use();
        c.player().setShiftKeyDown(false);
        assertTrue(c.screen() instanceof ArcadeSoundSettings);
        h.stop();
    }
}
