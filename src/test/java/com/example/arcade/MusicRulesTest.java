/*
 * Checks the server rules around machine music: the saved set of muted machines, the party bonus
 * that comes from a playing mini jukebox, and the jukebox's redstone and comparator behaviour. The
 * first assertions work on an AmbientMuteSavedData instance alone. The rest start a host, place
 * blocks as a player and read the level's saved data or the block entities. Machines are keyed by
 * BlockPos.asLong, so an entry belongs to one exact position.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.block.MiniJukeboxBlock;
import com.example.block.entity.MiniJukeboxBlockEntity;
import com.example.network.AmbientNetworking;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The rules under machine music: the muted set, the party bonus, the jukebox's redstone and comparator. */
class MusicRulesTest {
    @Test
    void theMutedSetChangesOnlyOnRealChangesStopsAtItsCapAndForgetsBrokenMachines() {
        AmbientMuteSavedData data = new AmbientMuteSavedData();
        // set returns true only when the set actually changes: the first mute of 7 does, a repeat
        // mute does not, and unmuting 8, which was never muted, does not.
        assertTrue(data.set(7L, true));
        assertFalse(data.set(7L, true));
        assertFalse(data.set(8L, false));
        // Fills the set with keys from 100 upward until it reaches the cap; after that -1 is
        // turned away and stays unmuted.
        for (long i = 100; data.list().size() < ArcadeEconomy.AMBIENT_MAX_MUTED; i++) data.set(i, true);
        assertFalse(data.set(-1L, true));
        assertFalse(data.isMuted(-1L));

        Host h = ExampleHost.start();
        Connection c = h.steve();
        BlockPos cabinet = Play.place(c, new BlockPos(0, 64, 0), ModBlocks.ARCADE_CABINET);
        // Using the cabinet while sneaking is the mute toggle that the next assert checks.
        c.player().setShiftKeyDown(true);
        c.useOn(cabinet, Direction.SOUTH);
        assertTrue(AmbientMuteSavedData.get(h.level()).isMuted(cabinet.asLong()));
        // Breaking the machine drops its entry and tells the clients.
        c.breakBlock(cabinet);
        assertFalse(AmbientMuteSavedData.get(h.level()).isMuted(cabinet.asLong()));
        assertFalse(c.lastReceived(AmbientNetworking.TogglePayload.class).muted());
        h.stop();
    }

    @Test
    void thePartyBonusNeedsAPlayingJukeboxAndAPlayerAtOneOfItsMachines() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        ServerLevel level = h.level();
        BlockPos cabinet = Play.place(c, new BlockPos(0, 64, 0), ModBlocks.ARCADE_CABINET);
        BlockPos at = Play.place(c, new BlockPos(5, 64, 0), ModBlocks.MINI_JUKEBOX);
        MiniJukeboxBlockEntity jukebox = (MiniJukeboxBlockEntity) level.getBlockEntity(at);
        Play.stand(c, cabinet.south(2), Direction.NORTH);
        // Steve stands two blocks south of the cabinet, but the jukebox is silent, so there is no
        // bonus yet.
        assertEquals(0, PartyMode.bonus(c.player(), 10));
        jukebox.nextTrack();
        // After one tick the playing jukebox lists the cabinet, five blocks west of it, as its
        // only machine.
        h.tick();
        assertEquals(java.util.List.of(cabinet), jukebox.machines());
        assertEquals(2, PartyMode.bonus(c.player(), 10), "15% of 10, rounded up");
        // A base of zero gives zero, so rounding up never creates a bonus out of nothing.
        assertEquals(0, PartyMode.bonus(c.player(), 0));
        // Eight blocks west of the cabinet the bonus is 0 even though the music still plays, so
        // the player must stay near a listed machine.
        Play.stand(c, cabinet.west(8), Direction.NORTH);
        assertEquals(0, PartyMode.bonus(c.player(), 10));
        Play.stand(c, cabinet.south(2), Direction.NORTH);
        jukebox.turnOff();
        assertEquals(0, PartyMode.bonus(c.player(), 10));
        // Once switched off, the jukebox no longer shows in the level's active list, and that is
        // why the bonus is gone.
        assertEquals(java.util.List.of(), PartyMode.active(level));
        h.stop();
    }

    @Test
    void redstoneStartsAndStopsWhatItStartedAndComparatorsReadTheMusic() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        ServerLevel level = h.level();
        BlockPos at = Play.place(c, new BlockPos(0, 64, 0), ModBlocks.MINI_JUKEBOX);
        MiniJukeboxBlockEntity jukebox = (MiniJukeboxBlockEntity) level.getBlockEntity(at);
        assertEquals(0, jukebox.comparatorOutput());
        // Flag 3 both updates neighbours and sends the change to clients, so the jukebox reacts to
        // the power at once.
        level.setBlock(at.east(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        assertTrue(level.getBlockState(at).getValue(MiniJukeboxBlock.PLAYING));
        // While redstone plays it, the comparator reads one more than the track index, so track 0
        // reads 1 and silence reads 0.
        assertEquals(1 + jukebox.track(), jukebox.comparatorOutput());
        level.removeBlock(at.east(), false);
        assertFalse(jukebox.isPlaying());
        // A disc put in by hand plays on when the signal goes away.
        level.setBlock(at.east(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        Play.hold(c, new ItemStack(ArcadeDiscs.item(1)));
        // Using the powered jukebox with a disc in hand switches it to disc mode, and the
        // comparator then reads the value set for that disc.
        c.useOn(at, Direction.UP);
        assertTrue(jukebox.discMode());
        assertEquals(ArcadeDiscs.DISCS.get(1).comparator(), jukebox.comparatorOutput());
        level.removeBlock(at.east(), false);
        assertTrue(jukebox.isPlaying());
        h.stop();
    }
}
