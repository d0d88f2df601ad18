package com.example.arcade;

import com.example.block.entity.ClawMachineBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Filling the claw machine's pit: the first fill, the timed restocks and where a toy that
 * slipped out of the claw lands.
 *
 * <p>Spots are in pit travel units (x 0..{@link ClawRules#PIT_W}, z 0..{@link ClawRules#PIT_D}),
 * rounded to tenths as the wire carries them, kept off the walls and out of the prize chute.
 */
public final class ClawStock {
    /** Distance kept from the pit walls. */
    private static final float MARGIN = 6f;
    /** Spacing wished for between two toys. */
    private static final float SPACING = 10f;
    /** How far a slipped toy lands from where it was picked up. */
    private static final float SLIP_MIN = 6f, SLIP_MAX = 14f;

    private static final Random RANDOM = new Random();

    private ClawStock() {
    }

    /**
     * Stocks the machine when it is due: a machine never stocked is filled up; a due one has
     * {@link ArcadeEconomy#CLAW_RESTOCK_REROLL} toys swapped for fresh rolls, then is filled to
     * {@link ArcadeEconomy#CLAW_STOCK_MAX} (or gets {@link ArcadeEconomy#CLAW_RESTOCK_ADD} more
     * when {@link ArcadeEconomy#CLAW_RESTOCK_FILL_TO_FULL} is off). The next restock is due
     * {@link ArcadeEconomy#CLAW_RESTOCK_INTERVAL_TICKS} later. Players nearby hear of a restock.
     */
    public static void ensureStocked(ClawMachineBlockEntity be, long gameTime) {
        if (be.stocked() && gameTime < be.nextRestock()) {
            return;
        }
        boolean first = !be.stocked();
        List<ClawMachineBlockEntity.Entry> next = new ArrayList<>();
        for (ClawMachineBlockEntity.Entry e : be.stock()) {
            if (e.prizeIndex() >= 0) {
                next.add(e);
            }
        }
        if (!first) {
            for (int i = 0; i < ArcadeEconomy.CLAW_RESTOCK_REROLL && !next.isEmpty(); i++) {
                next.remove(RANDOM.nextInt(next.size()));
            }
        }
        int target = first || ArcadeEconomy.CLAW_RESTOCK_FILL_TO_FULL
                ? ArcadeEconomy.CLAW_STOCK_MAX
                : Math.min(ArcadeEconomy.CLAW_STOCK_MAX, next.size() + ArcadeEconomy.CLAW_RESTOCK_ADD);
        List<ArcadeEconomy.ClawPrize> prizes = ArcadeEconomy.clawPrizes();
        while (next.size() < target) {
            int index = ArcadeEconomy.rollClawPrize(RANDOM);
            float[] spot = freeSpot(next);
            next.add(new ClawMachineBlockEntity.Entry(prizes.get(index).id(), index, spot[0], spot[1]));
        }
        be.restock(next, gameTime, gameTime + ArcadeEconomy.CLAW_RESTOCK_INTERVAL_TICKS);
        if (!first) {
            announce(be);
        }
    }

    /** Where a toy that slipped out of the claw lands: a little way off its old spot, inside the pit. */
    public static float[] slipSpot(ClawMachineBlockEntity.Entry entry) {
        double angle = RANDOM.nextDouble() * Math.PI * 2;
        float dist = SLIP_MIN + RANDOM.nextFloat() * (SLIP_MAX - SLIP_MIN);
        float x = entry.x() + (float) Math.cos(angle) * dist;
        float z = entry.z() + (float) Math.sin(angle) * dist;
        return inside(x, z);
    }

    /** A random spot, the one of a few tries farthest from the toys already there. */
    private static float[] freeSpot(List<ClawMachineBlockEntity.Entry> placed) {
        float[] best = null;
        float bestGap = -1f;
        for (int attempt = 0; attempt < 12; attempt++) {
            float[] spot = inside(MARGIN + RANDOM.nextFloat() * (ClawRules.PIT_W - 2 * MARGIN),
                    MARGIN + RANDOM.nextFloat() * (ClawRules.PIT_D - 2 * MARGIN));
            float gap = Float.MAX_VALUE;
            for (ClawMachineBlockEntity.Entry e : placed) {
                gap = Math.min(gap, (float) Math.hypot(e.x() - spot[0], e.z() - spot[1]));
            }
            if (gap > bestGap) {
                best = spot;
                bestGap = gap;
            }
            if (gap >= SPACING) {
                break;
            }
        }
        return best;
    }

    /** Clamps a spot into the pit, moves it out of the chute corner and rounds it to tenths. */
    private static float[] inside(float x, float z) {
        x = Math.max(MARGIN, Math.min(ClawRules.PIT_W - MARGIN, x));
        z = Math.max(MARGIN, Math.min(ClawRules.PIT_D - MARGIN, z));
        float clear = ClawRules.CHUTE + 4f;
        if (x < clear && z < clear) {
            x = clear;
        }
        return new float[]{Math.round(x * 10) / 10f, Math.round(z * 10) / 10f};
    }

    /** Tells the players near the machine that it was restocked. */
    private static void announce(ClawMachineBlockEntity be) {
        if (!(be.getLevel() instanceof ServerLevel level)) {
            return;
        }
        BlockPos pos = be.getBlockPos();
        double r2 = ArcadeEconomy.CLAW_RESTOCK_NOTIFY_RADIUS * ArcadeEconomy.CLAW_RESTOCK_NOTIFY_RADIUS;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= r2) {
                player.sendOverlayMessage(Component.translatable("minigamesarcade.claw.restocked")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
        level.playSound(null, pos.above(), SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.6f, 1.2f);
    }
}
