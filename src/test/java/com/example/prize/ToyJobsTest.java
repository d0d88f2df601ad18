/*
 * Exercises three groups of prize toys in a live host world. Each test builds its ground with
 * setBlock, puts Steve in place, uses a toy and advances ticks, then checks the world and the
 * inventory. The thrown test checks that a sticky hand brings back items and then disappears, and
 * that a bouncy ball turns back off a stone wall. The slinky test follows its height down the
 * steps, and the placed test checks the pet rock's name and clicks on the rock and the snow globe.
 */
package com.example.prize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The prize toys whose classes were missing, grouped by what they share: thrown, walking, placed. */
class ToyJobsTest {
    /**
     * Search box for toy entities, with x and z from -40 to 40 and y from 40 to 90, covering the
     * floors laid at y 60 and 63 and the space above them.
     */
    static final AABB AROUND = new AABB(-40, 40, -40, 40, 90, 40);

    /**
     * Lays stone at height y over x -3..3 and z -12..3, a 7 by 16 patch reaching well north of the
     * player; flag 3 updates neighbours and sends the change to clients.
     */
    static void floor(Host h, int y) {
        for (int x = -3; x <= 3; x++) {
            for (int z = -12; z <= 3; z++) h.level().setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 3);
        }
    }

    @Test
    void thrownToysGrabAnItemAndBounceOffAWall() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        floor(h, 63);
        Play.stand(c, new BlockPos(0, 64, 0), Direction.NORTH);
        ItemEntity diamond = new ItemEntity(h.level(), 0.5, 64, -4.5, new ItemStack(Items.DIAMOND, 2));
        // Zeroing the motion keeps the diamond where it was made, and the twenty ticks let it
        // settle before Steve aims at it.
        diamond.setDeltaMovement(Vec3.ZERO);
        h.level().addFreshEntity(diamond);
        h.tick(20);
        // The hand leaves from the right hand, a little right of and below the eye: aim that much left and up.
        Play.lookAt(c, diamond.position().add(-0.35, 0.6, 0));
        Play.hold(c, new ItemStack(ModPrizes.STICKY_HAND));
        c.use();
        h.tick(40);
        // Both diamonds reach the inventory, the item entity is gone, and no sticky hand entity is
        // left in the box.
        assertEquals(2, Play.count(c, Items.DIAMOND));
        assertTrue(diamond.isRemoved());
        assertEquals(List.of(), h.level().getEntitiesOfClass(StickyHandEntity.class, AROUND, e -> true));

        // A stone wall four blocks high across x -3..3 at z -6, two blocks past where the diamond
        // lay.
        for (int y = 64; y < 68; y++) {
            for (int x = -3; x <= 3; x++) h.level().setBlock(new BlockPos(x, y, -6), Blocks.STONE.defaultBlockState(), 3);
        }
        Play.stand(c, new BlockPos(0, 64, 0), Direction.NORTH);
        Play.hold(c, new ItemStack(ModPrizes.BOUNCY_BALL, 2));
        c.use();
        // The throw takes one ball from the stack of two.
        assertEquals(1, Play.count(c, ModPrizes.BOUNCY_BALL));
        BouncyBallEntity ball = h.level().getEntitiesOfClass(BouncyBallEntity.class, AROUND, e -> true).getFirst();
        assertTrue(ball.getDeltaMovement().z < 0, "thrown north");
        boolean back = false;
        // Up to 20 ticks for the ball's z velocity to turn positive, which means it has come back
        // south.
        for (int i = 0; i < 20 && !back; i++) {
            h.tick();
            back = ball.getDeltaMovement().z > 0;
        }
        assertTrue(back, "the ball came off the wall");
        // The wall block at z -6 has its south face at z -5, so the ball must stay south of that
        // face.
        assertTrue(ball.getZ() > -6 + 1, "in front of the wall at " + ball.position());
        h.stop();
    }

    @Test
    void theSlinkyWalksDownStepsAndComesHome() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        floor(h, 60);
        // Three steps down northward: tops at y 64, 63, 62, then the floor at 61.
        for (int i = 0; i < 3; i++) {
            // Each column at z = -i is stone from y 61 up to 63 - i, standing on the floor laid at
            // 60.
            for (int y = 61; y < 64 - i; y++) h.level().setBlock(new BlockPos(0, y, -i), Blocks.STONE.defaultBlockState(), 3);
        }
        Play.stand(c, new BlockPos(0, 64, 2), Direction.NORTH);
        Play.hold(c, new ItemStack(ModPrizes.SLINKY));
        // The harmless mistake: a click on the step's side places nothing and keeps the slinky.
        c.useOn(new BlockPos(0, 63, 0), Direction.SOUTH, net.minecraft.world.InteractionHand.MAIN_HAND);
        assertEquals(1, Play.count(c, ModPrizes.SLINKY));
        // Clicking the top face of the first step places the slinky and takes it from the hand.
        c.useOn(new BlockPos(0, 63, 0), Direction.UP);
        assertEquals(0, Play.count(c, ModPrizes.SLINKY));
        SlinkyEntity slinky = h.level().getEntitiesOfClass(SlinkyEntity.class, AROUND, e -> true).getFirst();
        double[] ys = new double[4];
        // The height is sampled after each step period plus two ticks; the first three samples
        // must fall one block each time.
        for (int step = 0; step < 4; step++) {
            h.tick(SlinkyEntity.STEP_TICKS + 2);
            ys[step] = slinky.getY();
        }
        assertEquals("[63.0, 62.0, 61.0]", Arrays.toString(Arrays.copyOf(ys, 3)));
        // One more period on the flat floor ends the walk: the entity is removed and the slinky is
        // back in the inventory.
        h.tick(SlinkyEntity.STEP_TICKS + 2);
        assertTrue(slinky.isRemoved(), "a flat floor ends the walk");
        assertEquals(1, Play.count(c, ModPrizes.SLINKY));
        h.stop();
    }

    @Test
    void placedToysSitWhereTheyArePutAndAnswerAClick() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        BlockPos rock = new BlockPos(0, 64, 0);
        h.level().setBlock(rock.below(), Blocks.STONE.defaultBlockState(), 3);
        Play.stand(c, rock.south(2), Direction.NORTH);
        Play.hold(c, new ItemStack(ModPrizes.PET_ROCK));
        // After one tick, the held rock's hover name must be one of PetRockItem.NAMES.
        h.tick();
        String name = c.player().getMainHandItem().getHoverName().getString();
        assertTrue(Arrays.asList(PetRockItem.NAMES).contains(name), name);
        // Using the top of the stone puts the rock block in the air above it, and clicking that
        // block answers SUCCESS with a chat message holding the same name.
        c.useOn(rock.below(), Direction.UP);
        assertTrue(h.level().getBlockState(rock).is(ModPrizes.PET_ROCK_BLOCK));
        assertEquals(InteractionResult.SUCCESS, c.useOn(rock, Direction.SOUTH));
        assertTrue(c.player().messageTexts().getLast().contains(name), c.player().messageTexts().getLast());

        // Play.place returns the position it used, which is checked for the globe block before the
        // globe is clicked.
        BlockPos globe = Play.place(c, new BlockPos(4, 64, 0), ModPrizes.SNOW_GLOBE);
        assertTrue(h.level().getBlockState(globe).is(ModPrizes.SNOW_GLOBE_BLOCK));
        assertEquals(InteractionResult.SUCCESS, c.useOn(globe, Direction.SOUTH));
        h.stop();
    }
}
