/*
 * Runs laser tag through the console and the team bases on a started host. The first test switches
 * one base to blue by use and joins Steve to red and Alex to blue from the console screen, with
 * lives lowered to two. A start is refused until Alex wears a vest; the next start takes each
 * player's token and moves each player onto their team's base. Two hits from Steve knock Alex out,
 * with a shield from his base in between, and the payout is checked. The second test calls off a
 * match when one team leaves during the countdown and refunds the token, and the third checks a
 * client item property's registration.
 */
package com.example.lasertag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModItems;
import com.example.ModLaserTag;
import com.example.client.lasertag.LaserTagScreen;
import com.example.network.LaserTagNetworking;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Laser tag from the start: a lobby at the console, a two-team match in the arena, tags and the payout. */
class LaserTagJobsTest {
    private static final BlockPos CONSOLE = new BlockPos(5, 64, 0);
    /**
     * The base that is not switched serves red: Steve, on red, is sent to it when the match
     * starts.
     */
    private static final BlockPos RED_BASE = new BlockPos(0, 64, 6);
    private static final BlockPos BLUE_BASE = new BlockPos(0, 64, -6);

    @Test
    void twoTeamsPlayAMatchAtTheConsoleAndThePayoutFollowsTheTags() {
        Host h = ExampleHost.start();
        Connection steve = h.steve();
        Play.place(steve, CONSOLE, ModLaserTag.CONSOLE);
        Play.place(steve, RED_BASE, ModLaserTag.BASE);
        Play.place(steve, BLUE_BASE, ModLaserTag.BASE);
        steve.useOn(BLUE_BASE, Direction.UP); // a base switches team on use
        assertEquals(LaserTeam.BLUE, h.level().getBlockState(BLUE_BASE).getValue(LaserTagBaseBlock.TEAM));
        Connection alex = h.join("Alex");
        // Steve gets a worn vest, a gun and one token, which is everything a start needs from him.
        gear(steve);
        Play.give(alex, ModItems.ARCADE_TOKEN, 1);
        Play.give(alex, ModLaserTag.LASER_GUN, 1); // but no vest yet

        Play.stand(steve, CONSOLE.south(2), Direction.NORTH);
        Play.stand(alex, CONSOLE.north(2), Direction.SOUTH);
        steve.useOn(CONSOLE, Direction.UP);
        assertInstanceOf(LaserTagScreen.class, steve.screen());
        Play.clickButton(steve, "Join Red");
        for (int i = 0; i < 3; i++) Play.clickButton(steve, "-"); // lives 5 -> 2
        alex.useOn(CONSOLE, Direction.UP);
        Play.clickButton(alex, "Join Blue");

        Play.clickButton(steve, "Start"); // Alex has no vest: refused
        assertTrue(steve.player().messageTexts().contains("Alex isn't ready: they need a vest and a gun"));
        // The refused start takes no token.
        assertEquals(1, Play.count(alex, ModItems.ARCADE_TOKEN));

        // Slot 8 is selected so the vest is the main-hand item that use puts on.
        alex.player().getInventory().setSelectedSlot(8);
        Play.hold(alex, new ItemStack(ModLaserTag.LASER_VEST));
        alex.use(); // puts the vest on
        assertTrue(alex.player().getItemBySlot(EquipmentSlot.CHEST).is(ModLaserTag.LASER_VEST));
        Play.clickButton(steve, "Start");
        assertEquals(0, Play.count(steve, ModItems.ARCADE_TOKEN));
        assertEquals(0, Play.count(alex, ModItems.ARCADE_TOKEN));
        // The start moves each player to their team's base block.
        assertEquals(BLUE_BASE, alex.player().blockPosition());
        assertEquals(RED_BASE, steve.player().blockPosition());
        h.tick(101); // the countdown

        Play.hold(steve, new ItemStack(ModLaserTag.LASER_GUN));
        // Aims one block above Alex's feet, at his body, so the beam meets him.
        Play.lookAt(steve, alex.player().position().add(0, 1, 0));
        steve.use();
        assertTrue(alex.lastReceived(LaserTagNetworking.BeamPayload.class).hit()); // Alex sees the beam that hit him
        h.tick(5);
        LaserTagNetworking.StatePayload tagged = alex.lastReceived(LaserTagNetworking.StatePayload.class);
        // One hit takes his lives from 2 to 1.
        assertEquals(1, tagged.lives());
        assertTrue(tagged.disabledTicks() == 0 && tagged.shieldTicks() > 0); // his own base recharged him early

        h.tick(30); // the shield runs out
        steve.use();
        assertTrue(alex.player().messageTexts().contains("Alex was knocked out by Steve"), alex.player().messageTexts().toString());
        // The three terms add up to the 18 tickets the win message names; Alex, on the losing
        // team, gets 4.
        assertEquals(4 + 2 + 12, Play.count(steve, ModItems.PRIZE_TICKET));
        assertEquals(4, Play.count(alex, ModItems.PRIZE_TICKET));
        assertTrue(steve.player().messageTexts().contains("RED wins! You made 2 tags and earned 18 tickets"));
    }

    @Test
    void aMatchLeftWithOneTeamDuringTheCountdownIsCalledOffAndRefunded() {
        Host h = ExampleHost.start();
        Connection steve = h.steve();
        Play.place(steve, CONSOLE, ModLaserTag.CONSOLE);
        Connection alex = h.join("Alex");
        gear(steve);
        gear(alex);
        Play.stand(steve, CONSOLE.south(2), Direction.NORTH);
        Play.stand(alex, CONSOLE.north(2), Direction.SOUTH);
        steve.useOn(CONSOLE, Direction.UP);
        Play.clickButton(steve, "Join Red");
        alex.useOn(CONSOLE, Direction.UP);
        Play.clickButton(alex, "Join Blue");
        Play.clickButton(steve, "Start");
        assertEquals(0, Play.count(steve, ModItems.ARCADE_TOKEN));

        h.disconnect(alex); // during the countdown
        // The refund brings Steve back to the one token he paid at the start.
        assertEquals(1, Play.count(steve, ModItems.ARCADE_TOKEN));
        // The countdown plus 20 * 180 ticks, three minutes at the game's twenty ticks a second,
        // would let any started match reach time up, yet no prize tickets appear.
        h.tick(101 + 20 * 180); // no match runs to time up
        assertEquals(0, Play.count(steve, ModItems.PRIZE_TICKET));
    }

    @Test
    void theGunsHeatPropertyIsRegisteredThroughTheAccessorMixin() {
        ExampleHost.start();
        // Looks up the laser_heat id in the range-select property id mapper, through the accessor
        // mixin's static getter, and expects the heat property's map codec.
        assertEquals(com.example.client.lasertag.LaserHeatProperty.MAP_CODEC,
                com.example.client.mixin.RangeSelectPropertiesAccessor.minigamesarcade$idMapper()
                        .get(net.minecraft.resources.Identifier.fromNamespaceAndPath("minigamesarcade", "laser_heat")));
    }

    /**
     * Gives a player all a start needs: a vest worn in the chest slot, a gun and one token.
     */
    private static void gear(Connection c) {
        c.player().setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModLaserTag.LASER_VEST));
        Play.give(c, ModLaserTag.LASER_GUN, 1);
        Play.give(c, ModItems.ARCADE_TOKEN, 1);
    }
}
