/*
 * Covers two hamster flows on a started host. The first releases a hamster item onto a stone
 * floor, then uses held items on it through a server-side interact. A brush steps the fur, seeds
 * are eaten one at a time, a hat goes on and shears take it back into the inventory. An empty hand
 * makes it sit, and a sneaking empty hand turns it back into an item that keeps its look; that
 * item goes into a cage and back out unchanged. The second sets a race track's stake, enters
 * Steve's hamster and Alex's backing of a house racer, then ticks to the result and checks each
 * backer's prize tickets by finishing place.
 */
package com.example.hamster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModItems;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** Hamsters from the start: released, cared for, dressed, caged and taken back; and raced for tickets. */
class HamsterJobsTest {
    @Test
    void aHamsterIsReleasedDressedCagedAndTakenBack() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        BlockPos floor = new BlockPos(0, 63, 0);
        // The stone gives the release a solid top face to be used on; flag 3 updates neighbours
        // and sends the change to clients.
        h.level().setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        Play.stand(c, floor.above().south(2), Direction.NORTH);
        Play.hold(c, new ItemStack(ModHamsters.HAMSTER_ITEM));
        c.useOn(floor, Direction.UP); // released
        assertTrue(c.player().getMainHandItem().isEmpty());
        // The search covers one block around the spot above the floor, so exactly one hamster
        // there means the release spawned it.
        List<HamsterEntity> found = h.level().getEntitiesOfClass(HamsterEntity.class, new AABB(floor.above()).inflate(1));
        assertEquals(1, found.size());
        HamsterEntity hamster = found.getFirst();
        assertTrue(hamster.isOwnedBy(c.player()));

        int fur = hamster.look().fur();
        Play.hold(c, new ItemStack(ModHamsters.BRUSH));
        rightClick(c, hamster);
        // The fur index wraps round: if FURS had three entries, fur 2 would become (2 + 1) % 3 =
        // 0.
        assertEquals((fur + 1) % HamsterLook.FURS.length, hamster.look().fur());
        Play.hold(c, new ItemStack(Items.WHEAT_SEEDS, 3));
        rightClick(c, hamster); // a treat
        // Three seeds in hand and one eaten leaves two.
        assertEquals(2, c.player().getMainHandItem().getCount());
        Play.hold(c, new ItemStack(ModHamsters.HATS[2]));
        rightClick(c, hamster);
        assertEquals(2, hamster.look().hat());
        assertTrue(c.player().getMainHandItem().isEmpty());
        Play.hold(c, new ItemStack(Items.SHEARS));
        rightClick(c, hamster); // the hat comes back off
        assertEquals(0, hamster.look().hat());
        // The hat taken off by the shears lands in the player's inventory.
        assertEquals(1, Play.count(c, ModHamsters.HATS[2]));
        Play.hold(c, new ItemStack(ModHamsters.HATS[2]));
        rightClick(c, hamster); // and on again
        Play.hold(c, ItemStack.EMPTY);
        // With an empty hand and no sneak, the use orders the hamster to sit.
        rightClick(c, hamster);
        assertTrue(hamster.isOrderedToSit());
        c.player().setShiftKeyDown(true);
        rightClick(c, hamster); // picked up
        c.player().setShiftKeyDown(false);
        assertTrue(hamster.isRemoved());
        ItemStack carried = c.player().getMainHandItem();
        // peek reads the look stored on the item, so hat 2 has survived the pickup.
        assertEquals(2, HamsterItem.peek(carried).hat());

        BlockPos cage = Play.place(c, new BlockPos(4, 64, 0), ModHamsters.CAGE);
        Play.hold(c, ItemStack.EMPTY);
        c.useOn(cage, Direction.UP); // the cage is empty: the hint
        assertTrue(c.player().messageTexts().contains("The cage is empty. Hold a hamster to put it in."));
        Play.hold(c, carried);
        c.useOn(cage, Direction.UP);
        HamsterCageBlockEntity be = (HamsterCageBlockEntity) h.level().getBlockEntity(cage);
        assertTrue(be.occupied());
        assertTrue(((HamsterCageBlockEntity) c.clientLevel().getBlockEntity(cage)).occupied()); // the client sees it
        assertTrue(c.player().getMainHandItem().isEmpty());
        c.useOn(cage, Direction.UP); // taken back out
        assertFalse(be.occupied());
        // The look taken out of the cage equals the look that went in, so a trip through the cage
        // loses nothing.
        assertEquals(HamsterItem.peek(carried), HamsterItem.peek(c.player().getMainHandItem()));
    }

    @Test
    void aRaceWithTwoEntriesRunsAndPaysTheWinner() {
        Host h = ExampleHost.start();
        Connection steve = h.steve();
        BlockPos track = Play.place(steve, new BlockPos(0, 64, 0), ModHamsters.RACE_TRACK);
        HamsterRaceBlockEntity be = (HamsterRaceBlockEntity) h.level().getBlockEntity(track);
        steve.player().setShiftKeyDown(true);
        steve.useOn(track, Direction.UP); // stake 1 -> 2
        steve.player().setShiftKeyDown(false);
        assertEquals(2, be.stake());
        Play.give(steve, ModItems.ARCADE_TOKEN, 2);
        // Slot 8 is selected so the hamster is the main-hand item for the entry, and again when
        // its wins are read at the end.
        steve.player().getInventory().setSelectedSlot(8);
        Play.hold(steve, HamsterItem.stack(new HamsterLook(1, 0, 0), null, 0));
        steve.useOn(track, Direction.UP); // enters his hamster
        // The entry costs the stake, so both of Steve's tokens are spent.
        assertEquals(0, Play.count(steve, ModItems.ARCADE_TOKEN));

        Connection alex = h.join("Alex");
        Play.stand(alex, track.south(2).east(), Direction.NORTH);
        alex.useOn(track, Direction.UP); // no tokens: refused
        // The refusal names the stake of 2 that was set by the sneaking use.
        assertTrue(alex.player().messageTexts().contains("You need 2 tokens to play."));
        Play.give(alex, ModItems.ARCADE_TOKEN, 2);
        alex.useOn(track, Direction.UP); // backs a house racer
        assertEquals(HamsterRace.PHASE_LOBBY, be.phase());

        // At most 2000 ticks for the lobby, the race and the result; the next line fails the test
        // if the result phase was never reached.
        for (int t = 0; t < 2000 && be.phase() != HamsterRace.PHASE_RESULT; t++) h.tick();
        assertEquals(HamsterRace.PHASE_RESULT, be.phase());
        // Pay by finishing place: first gets stake times WIN_PAYS, second stake times PLACE_PAYS,
        // third and fourth nothing; with the stake of 2 and a WIN_PAYS of 3, a winner's backer
        // would hold 6 tickets.
        int[] pays = {2 * HamsterRace.WIN_PAYS, 2 * HamsterRace.PLACE_PAYS, 0, 0};
        for (int i = 0; i < HamsterRace.LANES; i++) {
            HamsterRaceBlockEntity.Lane lane = be.lane(i);
            // Each player's whole ticket count is compared with the pay of the lane that player
            // backed; house lanes match neither name and are skipped.
            if (lane.backer.equals("Steve")) assertEquals(pays[lane.place], Play.count(steve, ModItems.PRIZE_TICKET));
            if (lane.backer.equals("Alex")) assertEquals(pays[lane.place], Play.count(alex, ModItems.PRIZE_TICKET));
            if (lane.backer.equals("Steve")) {
                int wins = steve.player().getMainHandItem().getOrDefault(ModHamsters.WINS, 0);
                assertEquals(lane.place == 0 ? 1 : 0, wins); // the win is stamped on the hamster
            }
        }
    }

    /** A right-click on an entity, as the server takes it. */
    private static void rightClick(Connection c, Entity e) {
        // Calls the entity's interact for the server player directly, with the entity's own
        // position as the hit point, then pumps so the replies reach the client before the checks.
        e.interact(c.player(), InteractionHand.MAIN_HAND, e.position());
        Connection.pump();
    }
}
