/*
 * Checks decorating through a hosted server and client. Placing blocks from different decor
 * families advances the decor_tracker advancement toward decorator. A neon sign edited by one
 * player shows on a second player's client. Plushies play a sound or stand two blocks tall, and
 * the prize shelf takes a ticket and hands it back. adv looks advancements up by path in the
 * minigamesarcade namespace.
 */
package com.example.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModDecor;
import com.example.ModItems;
import com.example.block.entity.NeonSignBlockEntity;
import com.example.block.entity.PrizeShelfBlockEntity;
import com.example.client.NeonSignEditScreen;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Decorating the arcade: decor families toward "decorator", neon signs, plushies, the prize shelf. */
class DecorJobsTest {
    static AdvancementHolder adv(Host h, String id) {
        return h.server().getAdvancements().get(Identifier.fromNamespaceAndPath("minigamesarcade", id));
    }

    @Test
    void placingTenDecorFamiliesEarnsDecorator() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        Block[] blocks = {ModDecor.NEON_TUBES[0], ModDecor.BAR_TABLE, ModDecor.TICKET_BOOTH_COUNTER,
            ModDecor.TICKET_BOOTH_WINDOW, ModDecor.MARQUEE_LIGHTS, ModDecor.TICKET_PILE, ModDecor.PRIZE_SHELF,
            ModDecor.CHECKER_TILE, ModDecor.MARQUEE_BLOCK};
        // Spaced 3 blocks apart along x so no two placements land on each other.
        for (int i = 0; i < blocks.length; i++) Play.place(c, new BlockPos(3 * i, 64, 0), blocks[i]);
        for (int i = 0; i < blocks.length; i++) assertTrue(h.level().getBlockState(new BlockPos(3 * i, 64, 0)).is(blocks[i]));
        var tracker = c.player().getAdvancements().getOrStartProgress(adv(h, "decor_tracker"));
        int families = 0;
        // Counts completed criteria, one per family placed: nine distinct families give 9.
        for (String ignored : tracker.getCompletedCriteria()) families++;
        assertEquals(9, families);
        // The harmless mistake: a second tube colour is the same family and earns nothing.
        Play.place(c, new BlockPos(0, 64, 5), ModDecor.NEON_TUBES[1]);
        // Nine families plus a repeat still fall short of decorator; the velvet rope post is the
        // tenth family and completes it.
        assertFalse(c.player().getAdvancements().getOrStartProgress(adv(h, "decorator")).isDone());
        Play.place(c, new BlockPos(3, 64, 5), ModDecor.VELVET_ROPE_POST);
        assertTrue(c.player().getAdvancements().getOrStartProgress(adv(h, "decorator")).isDone());
        h.stop();
    }

    @Test
    void aNeonSignEditReachesASecondClient() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        BlockPos pos = Play.place(c, new BlockPos(0, 64, 0), ModBlocks.NEON_SIGN);
        Connection alex = h.join("Alex");
        c.useOn(pos, Direction.SOUTH);
        assertInstanceOf(NeonSignEditScreen.class, c.screen());
        for (char ch : "GAME ON".toCharArray()) c.typeChar(ch);
        c.pressKey(GLFW.GLFW_KEY_TAB);
        for (char ch : "tickets§".toCharArray()) c.typeChar(ch);
        // The colour button is found by its label, the palette entry written as #RRGGBB hex.
        Play.clickButton(c, String.format("#%06X", NeonSignEditScreen.PALETTE[2]));
        c.pressKey(GLFW.GLFW_KEY_ENTER);
        // Read from Alex's client level, so the edit must have reached other clients; the colour
        // is compared without its top byte.
        NeonSignBlockEntity seen = (NeonSignBlockEntity) alex.clientLevel().getBlockEntity(pos);
        assertEquals("GAME ON", seen.line1());
        assertEquals("tickets", seen.line2());
        assertEquals(NeonSignEditScreen.PALETTE[2], seen.color() & 0xFFFFFF);
        h.stop();
    }

    @Test
    void plushiesSqueakAndTheShelfShowsAPrize() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        BlockPos at = Play.place(c, new BlockPos(0, 64, 0), ModBlocks.SLIME_PLUSH);
        // The count taken before the use means only sounds played by the use are searched.
        int before = c.client().getSoundManager().played().size();
        c.useOn(at, Direction.SOUTH);
        assertTrue(c.client().getSoundManager().played().stream().skip(before)
                .anyMatch(s -> s.getSound().equals(SoundEvents.SLIME_SQUISH_SMALL)));
        BlockPos bear = Play.place(c, new BlockPos(4, 64, 0), ModBlocks.GIANT_BEAR_PLUSH);
        // Placing the giant bear fills the block above with its UPPER half.
        assertEquals(DoubleBlockHalf.UPPER, h.level().getBlockState(bear.above()).getValue(GiantBearPlushBlock.HALF));

        BlockPos shelf = Play.place(c, new BlockPos(8, 64, 0), ModDecor.PRIZE_SHELF);
        Play.hold(c, new ItemStack(ModItems.PRIZE_TICKET, 3));
        // Using the empty shelf while holding three tickets puts one on show, seen on the client,
        // and leaves two in hand.
        c.useOn(shelf, Direction.SOUTH);
        assertTrue(((PrizeShelfBlockEntity) c.clientLevel().getBlockEntity(shelf)).getItem().is(ModItems.PRIZE_TICKET));
        assertEquals(2, Play.count(c, ModItems.PRIZE_TICKET));
        // The harmless mistake: clicking the full shelf with more tickets puts nothing on it; it hands the prize back.
        c.useOn(shelf, Direction.SOUTH);
        assertEquals(3, Play.count(c, ModItems.PRIZE_TICKET));
        assertTrue(((PrizeShelfBlockEntity) h.level().getBlockEntity(shelf)).isEmpty());
        h.stop();
    }
}
