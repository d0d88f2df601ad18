package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeEconomy;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The claw machine's pit: the toys in it and their spots, and the restock clock.
 *
 * <p>Spots are in pit travel units (x 0..100 across, z 0..60 deep, as in {@code ClawRules}).
 * {@code ClawStock} fills the pit; {@code ClawNetworking} moves a toy that slipped and removes
 * one that was won. Everything is saved and synced to clients, whose screen and renderer draw it.
 */
public class ClawMachineBlockEntity extends SyncedBlockEntity {
    /**
     * One toy in the pit: its prize id, its index in {@link ArcadeEconomy#clawPrizes()} (-1 when
     * the id names no prize any more, an empty entry) and its spot.
     */
    public record Entry(String prize, int prizeIndex, float x, float z) {
        /** What is saved of an entry: the index is looked up again on load. */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("prize").forGetter(Entry::prize),
                Codec.FLOAT.fieldOf("x").forGetter(Entry::x),
                Codec.FLOAT.fieldOf("z").forGetter(Entry::z)).apply(i, Entry::of));

        /** An entry for a prize id, its index looked up in the prize table. */
        public static Entry of(String prize, float x, float z) {
            return new Entry(prize, ArcadeEconomy.clawPrizeIndex(prize), x, z);
        }
    }

    private final List<Entry> stock = new ArrayList<>();
    /** Whether the pit was ever filled. */
    private boolean stocked;
    /** Game time of the last restock (fresh toys fall in from then on). */
    private long lastRestock;
    /** Game time of the next restock. */
    private long nextRestock;

    public ClawMachineBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CLAW_MACHINE, pos, state);
    }

    /** The toys in the pit, in stock order (indices as {@link #move} and {@link #remove} take them). */
    public List<Entry> stock() {
        return Collections.unmodifiableList(stock);
    }

    /** The stocked toys as a flat {@code [prizeIndex, x*10, z*10]} list, empty entries left out. */
    public List<Integer> layout() {
        List<Integer> out = new ArrayList<>();
        for (Entry e : stock) {
            if (e.prizeIndex() < 0) {
                continue;
            }
            out.add(e.prizeIndex());
            out.add(Math.round(e.x() * 10));
            out.add(Math.round(e.z() * 10));
        }
        return out;
    }

    /** Whether the pit was filled at least once. */
    public boolean stocked() {
        return stocked;
    }

    /** Whether the pit was filled and holds no prize now. */
    public boolean soldOut() {
        if (!stocked) {
            return false;
        }
        for (Entry e : stock) {
            if (e.prizeIndex() >= 0) {
                return false;
            }
        }
        return true;
    }

    public long lastRestock() {
        return lastRestock;
    }

    public long nextRestock() {
        return nextRestock;
    }

    /** Moves the toy at {@code idx} to a new spot (where a slipped toy lands). */
    public void move(int idx, float x, float z) {
        if (idx < 0 || idx >= stock.size()) {
            return;
        }
        Entry e = stock.get(idx);
        stock.set(idx, new Entry(e.prize(), e.prizeIndex(), x, z));
        sync();
    }

    /**
     * Takes the toy at {@code idx} out of the pit (it was won). When that empties the pit, the
     * restock comes at most {@link ArcadeEconomy#CLAW_RESTOCK_SOLD_OUT_TICKS} after {@code gameTime}.
     */
    public void remove(int idx, long gameTime) {
        if (idx < 0 || idx >= stock.size()) {
            return;
        }
        stock.remove(idx);
        if (soldOut()) {
            nextRestock = Math.min(nextRestock, gameTime + ArcadeEconomy.CLAW_RESTOCK_SOLD_OUT_TICKS);
        }
        sync();
    }

    /**
     * Puts a new stock in the pit (at most {@link ArcadeEconomy#CLAW_STOCK_MAX} toys), restocked
     * at {@code gameTime} and next due at {@code next}. Used by {@code ClawStock}.
     */
    public void restock(List<Entry> entries, long gameTime, long next) {
        stock.clear();
        for (Entry e : entries) {
            if (stock.size() < ArcadeEconomy.CLAW_STOCK_MAX) {
                stock.add(e);
            }
        }
        stocked = true;
        lastRestock = gameTime;
        nextRestock = next;
        sync();
    }

    // ---- persistence and sync ----

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        stock.clear();
        for (Entry e : input.read("stock", Entry.CODEC.listOf()).orElse(List.of())) {
            if (stock.size() < ArcadeEconomy.CLAW_STOCK_MAX) {
                stock.add(e);
            }
        }
        stocked = input.getBooleanOr("stocked", false);
        lastRestock = input.getLongOr("last_restock", 0L);
        nextRestock = input.getLongOr("next_restock", 0L);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.store("stock", Entry.CODEC.listOf(), List.copyOf(stock));
        output.putBoolean("stocked", stocked);
        output.putLong("last_restock", lastRestock);
        output.putLong("next_restock", nextRestock);
    }
}
