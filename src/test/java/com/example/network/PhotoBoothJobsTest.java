/*
 * Runs the photo booth end to end with two players on one host. The first player opens it from its
 * upper half and shoots a single. The second player is refused while that session holds the booth,
 * and shoots a strip once the booth is free. The printed single is compared pixel for pixel with
 * the frame the first client sent, after that frame has gone through the same PhotoFrames steps
 * the server is expected to apply.
 */
package com.example.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.PhotoFrames;
import com.example.client.PhotoBoothScreen;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.junit.jupiter.api.Test;

/** The photo booth from the start: a single photo, a strip with its collage, a start refused while busy. */
class PhotoBoothJobsTest {
    /**
     * The booth's lower block; its upper half is BOOTH.above().
     */
    private static final BlockPos BOOTH = new BlockPos(0, 64, 0);

    /** Ticks the host (20 a second, on the real clock the session counts down by) until the player holds n maps. */
    private static void tickUntilMaps(Host h, Connection c, int n) throws InterruptedException {
        // Stops at a 20-second deadline without failing; if a map is missing, the assertions that
        // follow report it.
        long end = System.currentTimeMillis() + 20_000;
        while (Play.count(c, Items.FILLED_MAP) < n && System.currentTimeMillis() < end) {
            h.tick();
            Thread.sleep(10);
        }
    }

    private static List<ItemStack> maps(Connection c) {
        List<ItemStack> out = new ArrayList<>();
        // Collects every filled map in the whole inventory, in slot order.
        for (int i = 0; i < c.player().getInventory().getContainerSize(); i++) {
            ItemStack s = c.player().getInventory().getItem(i);
            if (s.is(Items.FILLED_MAP)) out.add(s);
        }
        return out;
    }

    private static MapItemSavedData data(Host h, ItemStack map) {
        return h.level().getMapData(map.get(DataComponents.MAP_ID));
    }

    @Test
    void aSingleAndAStripArePrintedOnMapsAndABusyBoothRefusesASecondStart() throws InterruptedException {
        Host h = ExampleHost.start();
        Connection steve = h.steve();
        Connection alex = h.join("Anna");
        Play.place(steve, BOOTH, ModBlocks.PHOTO_BOOTH);
        // The second player stands two blocks south and one east of the booth.
        Play.stand(alex, BOOTH.south(2).east(), Direction.NORTH);
        Play.give(steve, ModItems.ARCADE_TOKEN, 1);
        Play.give(alex, ModItems.ARCADE_TOKEN, 3);

        steve.useOn(BOOTH.above(), Direction.SOUTH); // the upper half opens the booth too
        alex.useOn(BOOTH, Direction.SOUTH);
        assertInstanceOf(PhotoBoothScreen.class, steve.screen());
        assertInstanceOf(PhotoBoothScreen.class, alex.screen());

        Play.clickButton(steve, "Single");
        Play.clickButton(steve, "Shoot!");
        PhotoNetworking.BeginPayload begin = steve.lastReceived(PhotoNetworking.BeginPayload.class);
        assertEquals(PhotoNetworking.OK, begin.status());
        // A single costs the first player's only token, and the client screen closes.
        assertEquals(0, Play.count(steve, ModItems.ARCADE_TOKEN));
        assertNull(steve.screen()); // the camera session takes over

        Play.clickButton(alex, "Strip of 4"); // Steve's shoot holds the booth
        Play.clickButton(alex, "Shoot!");
        // The second player's strip is refused while the first player's session runs, and all
        // three tokens are kept.
        assertEquals(PhotoNetworking.BUSY, alex.lastReceived(PhotoNetworking.BeginPayload.class).status());
        assertEquals(3, Play.count(alex, ModItems.ARCADE_TOKEN));

        tickUntilMaps(h, steve, 1);
        ItemStack photo = maps(steve).getFirst();
        assertEquals("Photo Booth Snapshot", photo.getHoverName().getString());
        // Clones the first shot's pixels, so the in-place steps below leave the recorded payload
        // untouched.
        byte[] expected = steve.sentToServer().stream().filter(p -> p instanceof PhotoNetworking.ShotPayload)
                .map(p -> ((PhotoNetworking.ShotPayload) p).pixels().clone()).findFirst().orElseThrow();
        PhotoFrames.sanitize(expected);
        // The frame is stamped with today's date as dd.MM.yy and the session token from the begin
        // reply.
        PhotoFrames.apply(expected, 0, LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yy")),
                begin.token());
        assertArrayEquals(expected, data(h, photo).colors);
        assertTrue(data(h, photo).locked);

        // The strip chosen before the refused attempt still stands, so one click shoots it. It
        // costs all three tokens and prints four photos plus the collage, five maps in all.
        Play.clickButton(alex, "Shoot!"); // the booth is free again: Anna's strip of four
        assertEquals(0, Play.count(alex, ModItems.ARCADE_TOKEN));
        tickUntilMaps(h, alex, 5);
        List<ItemStack> strip = maps(alex);
        assertEquals(5, strip.size());
        assertEquals("Photo Booth Strip", strip.get(4).getHoverName().getString());
        assertTrue(alex.player().messageTexts().contains("Your photo is printed!"));
    }
}
