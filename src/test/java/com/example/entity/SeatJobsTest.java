/*
 * Places a stool and checks sitting down by use. A use while sneaking seats nobody, while a plain
 * use mounts the player on a SeatEntity ten sixteenths above the block's base. A second player
 * cannot take the seat while it is occupied. After the stool block is removed, the seat is gone
 * within two ticks: the rider is dismounted and no seat entity is left near the block.
 */
package com.example.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModDecor;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** Seats: a player sits on an arcade stool; the seat goes when its stool does. */
class SeatJobsTest {
    @Test
    void aPlayerSitsOnAStoolAndTheSeatGoesWithIt() {
        Host h = ExampleHost.start();
        Connection steve = h.steve();
        BlockPos stool = Play.place(steve, new BlockPos(0, 64, 0), ModDecor.ARCADE_STOOL);

        steve.player().setShiftKeyDown(true);
        steve.useOn(stool, Direction.UP); // sneaking: no sitting down
        steve.player().setShiftKeyDown(false);
        assertFalse(steve.player().isPassenger());

        steve.useOn(stool, Direction.UP);
        SeatEntity seat = assertInstanceOf(SeatEntity.class, steve.player().getVehicle());
        // The stool stands at block y 64, so the seat is at 64 + 0.625 = 64.625; the tolerance
        // only absorbs floating-point error.
        assertEquals(64 + 10 / 16.0, seat.getY(), 1e-9);
        Connection alex = h.join("Alex");
        Play.stand(alex, stool.east(2), Direction.WEST);
        alex.useOn(stool, Direction.UP); // taken
        assertFalse(alex.player().isPassenger());

        // Five ticks with the stool still in place show a seat is not dropped just for time
        // passing.
        h.tick(5);
        assertTrue(steve.player().isPassenger()); // a seat on its stool stays
        h.level().removeBlock(stool, false);
        h.tick(2);
        assertFalse(steve.player().isPassenger());
        assertTrue(seat.isRemoved());
        // The search box is the stool's block grown by one on every side, so a leftover seat
        // anywhere around it would be found.
        assertTrue(h.level().getEntitiesOfClass(SeatEntity.class, new AABB(stool).inflate(1)).isEmpty());
    }
}
