/*
 * Checks two rule sets: the claw machine's prize stock on a bare block entity, and the pinball
 * score check with its ticket tiers. One host runs for the whole class because the prize table
 * reads items the mod registers at startup. The claw tests build block entities directly and pass
 * explicit game times to ClawStock instead of ticking a world. Those tests walk through the first
 * fill, a restock that is not yet due, a due restock, the early restock after a sell-out, and a
 * save and load that drops toys whose prize id is no longer in the table.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.block.entity.ClawMachineBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;

import host.ExampleHost;
import host.Host;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The claw machine's stock and the pinball score check that the machines rest on. */
class MachinesRulesTest {
    /**
     * The restock interval in ticks; claw times in this class are written as offsets from it, so a
     * first fill at 100 falls due again at 100 + DAY.
     */
    private static final long DAY = ArcadeEconomy.CLAW_RESTOCK_INTERVAL_TICKS;
    private static final int MAX = ArcadeEconomy.CLAW_STOCK_MAX;

    private static Host host;

    /** The prize table holds the mod's plushies and discs, registered when the mod starts. */
    @BeforeAll
    static void startMod() {
        host = ExampleHost.start();
    }

    @AfterAll
    static void stopMod() {
        host.stop();
    }

    /**
     * A fresh block entity at the origin that is not in any level, so its stock and layout change
     * only through the calls each test makes.
     */
    private static ClawMachineBlockEntity machine() {
        return new ClawMachineBlockEntity(BlockPos.ZERO, ModBlocks.CLAW_MACHINE.defaultBlockState());
    }

    /**
     * Requires a toy to be at least 6 in from every pit wall and rules out the square within CHUTE
     * + 4 on both x and z, where the chute corner is.
     */
    private static void assertInPitOffTheChute(float x, float z) {
        assertTrue(x >= 6f && x <= ClawRules.PIT_W - 6f && z >= 6f && z <= ClawRules.PIT_D - 6f, x + "," + z);
        assertFalse(x < ClawRules.CHUTE + 4f && z < ClawRules.CHUTE + 4f, "in the chute corner: " + x + "," + z);
    }

    @Test
    void clawStockFillsFirstThenRestocksOnlyWhenDue() {
        ClawMachineBlockEntity be = machine();
        assertFalse(be.soldOut(), "never stocked is not sold out");
        ClawStock.ensureStocked(be, 100);
        assertTrue(be.stocked());
        assertEquals(MAX, be.stock().size());
        // The layout holds three ints per toy. The save test shows the form: a toy with prize
        // index 0 at 30.5, 40 becomes 0, 305, 400, so positions are kept in tenths.
        assertEquals(3 * MAX, be.layout().size());
        assertEquals(100 + DAY, be.nextRestock());
        for (ClawMachineBlockEntity.Entry e : be.stock()) {
            // The prize id of each entry must equal the table entry at its stored index, so index
            // and id stay in step.
            assertEquals(ArcadeEconomy.clawPrizes().get(e.prizeIndex()).id(), e.prize());
            assertInPitOffTheChute(e.x(), e.z());
        }

        // Not due: a won toy stays gone.
        be.remove(0, 200);
        List<ClawMachineBlockEntity.Entry> left = List.copyOf(be.stock());
        // 99 + DAY is one tick before the due time the first fill set, so the stock stays exactly
        // as it was, with the removed toy still missing.
        ClawStock.ensureStocked(be, 99 + DAY);
        assertEquals(left, be.stock());

        // Due: a few toys are swapped for fresh rolls and the pit is filled up again.
        ClawStock.ensureStocked(be, 100 + DAY);
        assertEquals(MAX, be.stock().size());
        assertEquals(100 + DAY, be.lastRestock());
        assertEquals(100 + 2 * DAY, be.nextRestock());
        // Entries are compared by equality. At most CLAW_RESTOCK_REROLL of the toys from before
        // the restock may be replaced, so at least left.size() minus that many must still be
        // present.
        long kept = be.stock().stream().filter(left::contains).count();
        assertTrue(kept >= left.size() - ArcadeEconomy.CLAW_RESTOCK_REROLL, "kept " + kept);

        // Sold out: the restock comes early.
        long t = 500 + DAY;
        while (!be.stock().isEmpty()) be.remove(0, t);
        assertTrue(be.soldOut());
        assertEquals(t + ArcadeEconomy.CLAW_RESTOCK_SOLD_OUT_TICKS, be.nextRestock());
        ClawStock.ensureStocked(be, t + ArcadeEconomy.CLAW_RESTOCK_SOLD_OUT_TICKS);
        assertEquals(MAX, be.stock().size());
    }

    @Test
    void clawStockSavesAndDropsToysWhosePrizeIsGone() {
        ClawMachineBlockEntity be = machine();
        String plush = ArcadeEconomy.clawPrizes().get(0).id();
        // Stocks a real plush and an id that is not in the prize table; the final argument becomes
        // nextRestock, as the check after loading shows.
        be.restock(List.of(ClawMachineBlockEntity.Entry.of(plush, 30.5f, 40f),
                ClawMachineBlockEntity.Entry.of("minigamesarcade:retired_toy", 60f, 20f)), 0, DAY);
        assertEquals(List.of(0, 305, 400), be.layout(), "an empty entry is left out of the layout");
        assertFalse(be.soldOut());

        ClawMachineBlockEntity loaded = machine();
        // Round-trips the saved tag into a second entity, which must end up with the same entries,
        // including the unknown toy, and the same next restock.
        loaded.loadFrom(be.saveCustomOnly(RegistryAccess.BUILT_IN));
        assertEquals(be.stock(), loaded.stock());
        assertEquals(DAY, loaded.nextRestock());
        // Removing index 0 takes the plush. The only entry left has no known prize, so the machine
        // counts as sold out even though its stock list is not empty.
        loaded.remove(0, 10);
        assertTrue(loaded.soldOut(), "only the empty entry is left");

        // Restocking at DAY, the due time that was loaded, fills the pit back to MAX and keeps no
        // entry whose prize index is negative.
        ClawStock.ensureStocked(loaded, DAY);
        assertEquals(MAX, loaded.stock().size());
        assertTrue(loaded.stock().stream().allMatch(e -> e.prizeIndex() >= 0));

        // A slipped toy lands inside the pit and never in the chute, even from the walls and the corner.
        for (float[] from : new float[][]{{6f, 6f}, {94f, 54f}, {50f, 30f}}) {
            for (int i = 0; i < 50; i++) {
                float[] spot = ClawStock.slipSpot(ClawMachineBlockEntity.Entry.of(plush, from[0], from[1]));
                assertInPitOffTheChute(spot[0], spot[1]);
            }
        }
    }

    @Test
    void pinballScoreMustFitTheGameItCameFrom() {
        long min = ArcadeEconomy.PINBALL_MIN_GAME_MS;
        int mb = ArcadeEconomy.PINBALL_FLAG_MULTIBALL;
        // For zero jackpots over 60,000 ms the allowance is the base plus 60 seconds at the
        // highest rate of points per second; a score exactly at it passes, and one point more
        // fails.
        int base = (int) PinballRules.allowance(0, 60_000);
        assertEquals(ArcadeEconomy.PINBALL_BASE_ALLOWANCE + 60 * ArcadeEconomy.PINBALL_MAX_POINTS_PER_SEC, base);
        assertTrue(PinballRules.plausible(base, 0, ArcadeEconomy.PINBALL_FLAG_SKILL_SHOT, 60_000));
        assertFalse(PinballRules.plausible(base + 1, 0, 0, 60_000), "beyond the allowance");
        assertFalse(PinballRules.plausible(0, 0, 0, min - 1), "shorter than a game");
        assertFalse(PinballRules.plausible(0, 0, 0, ArcadeEconomy.PINBALL_MAX_GAME_MS + 1), "longer than a game");
        // One over the cap fails even with 40 jackpots, multiball and the longest allowed game, so
        // the cap applies whatever the allowance comes to.
        assertFalse(PinballRules.plausible((int) ArcadeEconomy.PINBALL_SCORE_CAP + 1, 40, mb,
                ArcadeEconomy.PINBALL_MAX_GAME_MS), "over the cap");
        assertFalse(PinballRules.plausible(-1, 0, 0, 60_000));
        // 64 is a bit outside the known flags, so a score of 0 is refused because of that flag
        // alone.
        assertFalse(PinballRules.plausible(0, 0, 64, 60_000), "unknown flag");

        // Jackpots come only in multiball, one per MIN_MS_PER_JACKPOT at most, each allowing more points.
        int withTwo = (int) PinballRules.allowance(2, 60_000);
        assertTrue(PinballRules.plausible(withTwo, 2, mb, 60_000));
        assertFalse(PinballRules.plausible(1000, 2, 0, 60_000), "jackpots without multiball");
        assertFalse(PinballRules.plausible(1000, 0, ArcadeEconomy.PINBALL_FLAG_SUPER_JACKPOT, 60_000));
        assertFalse(PinballRules.plausible(1000, 41, mb, 60_000), "more jackpots than the time allows");

        // Paid by the highest tier reached.
        List<Integer> pay = new ArrayList<>();
        // Scores on each side of the tier edges: 149,999 pays 0 and 150,000 pays 4, 349,999 still
        // pays 4 and 350,000 pays 10, and 9,000,000 pays the same 60 as 1,250,000.
        for (long score : new long[]{149_999, 150_000, 349_999, 350_000, 1_250_000, 9_000_000}) {
            pay.add(ArcadeEconomy.pinballTickets(score));
        }
        assertEquals(List.of(0, 4, 4, 10, 60, 60), pay);
    }
}
