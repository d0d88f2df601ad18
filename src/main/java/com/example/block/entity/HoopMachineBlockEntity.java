package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ScoreEntry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The synced display of a Hoop Shot machine: the round in progress (player, times, score, the
 * streak, whether the player is on fire), the last result and the machine's board. The round
 * itself lives in {@link com.example.arcade.HoopManager}; the hoop slides from
 * {@link #slideStart()} on.
 */
public class HoopMachineBlockEntity extends ScoreBoardBlockEntity {

    private boolean active;
    private String player = "";
    private long startTick;
    private long endTick;
    private long finishTick = -1000L;
    private int score;
    private int streak;
    private boolean onFire;
    /** Tickets paid for the last round, or -1 when it paid nothing out. */
    private int tickets = -1;

    public HoopMachineBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.HOOP_MACHINE, pos, state);
    }

    public boolean active() {
        return active;
    }

    public String player() {
        return player;
    }

    public long startTick() {
        return startTick;
    }

    public long endTick() {
        return endTick;
    }

    /** The game time the hoop starts to slide. */
    public long slideStart() {
        return endTick - com.example.arcade.ArcadeEconomy.HOOP_MOVING_TICKS;
    }

    public long finishTick() {
        return finishTick;
    }

    public int score() {
        return score;
    }

    public int streak() {
        return streak;
    }

    public boolean onFire() {
        return onFire;
    }

    public int tickets() {
        return tickets;
    }

    /** A new round for {@code player}, from {@code start} to {@code end} (game time). */
    public void start(String player, long start, long end, List<ScoreEntry> top) {
        this.active = true;
        this.player = player;
        this.startTick = start;
        this.endTick = end;
        this.score = 0;
        this.streak = 0;
        this.onFire = false;
        this.tickets = -1;
        setTop(top);
        sync();
    }

    public void update(int score, int streak, boolean onFire) {
        this.score = score;
        this.streak = streak;
        this.onFire = onFire;
        sync();
    }

    /** The round is over: its score and tickets ({@code -1} = no payout), and the board. */
    public void finish(int score, int tickets, long now, List<ScoreEntry> top) {
        this.active = false;
        this.score = score;
        this.tickets = tickets;
        this.finishTick = now;
        this.onFire = false;
        this.streak = 0;
        setTop(top);
        sync();
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        active = input.getBooleanOr("active", false);
        player = input.getStringOr("player", "");
        startTick = input.getLongOr("start", 0L);
        endTick = input.getLongOr("end", 0L);
        finishTick = input.getLongOr("finish", -1000L);
        score = input.getIntOr("score", 0);
        streak = input.getIntOr("streak", 0);
        onFire = input.getBooleanOr("fire", false);
        tickets = input.getIntOr("tickets", -1);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("active", active);
        output.putString("player", player);
        output.putLong("start", startTick);
        output.putLong("end", endTick);
        output.putLong("finish", finishTick);
        output.putInt("score", score);
        output.putInt("streak", streak);
        output.putBoolean("fire", onFire);
        output.putInt("tickets", tickets);
    }
}
