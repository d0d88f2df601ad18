package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ScoreEntry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The synced display of a skee-ball lane: the game in progress (player, score, balls left, the
 * last pocket hit), the last result and the lane's board. The game itself lives in
 * {@link com.example.arcade.SkeeBallManager}.
 */
public class SkeeLaneBlockEntity extends ScoreBoardBlockEntity {

    private boolean active;
    private String player = "";
    private int score;
    private int ballsLeft;
    /** Points of the last pocket hit, and when (game time). */
    private int lastPocket;
    private long lastPocketTick = -1000L;
    private long finishTick = -1000L;
    /** Tickets paid for the last game, or -1 when it paid nothing out. */
    private int tickets = -1;

    public SkeeLaneBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SKEE_LANE, pos, state);
    }

    public boolean active() {
        return active;
    }

    public String player() {
        return player;
    }

    public int score() {
        return score;
    }

    public int ballsLeft() {
        return ballsLeft;
    }

    public int lastPocket() {
        return lastPocket;
    }

    public long lastPocketTick() {
        return lastPocketTick;
    }

    public long finishTick() {
        return finishTick;
    }

    public int tickets() {
        return tickets;
    }

    /** A new game for {@code player} with {@code balls} to roll. */
    public void start(String player, int balls, List<ScoreEntry> top) {
        this.active = true;
        this.player = player;
        this.score = 0;
        this.ballsLeft = balls;
        this.lastPocket = 0;
        this.lastPocketTick = -1000L;
        this.tickets = -1;
        setTop(top);
        sync();
    }

    /** The live game: score and balls still to roll. */
    public void update(int score, int ballsLeft) {
        this.score = score;
        this.ballsLeft = ballsLeft;
        sync();
    }

    /** A ball dropped into a pocket worth {@code points}. */
    public void pocket(int points, int score, long now) {
        this.lastPocket = points;
        this.lastPocketTick = now;
        this.score = score;
        sync();
    }

    /** The game is over: its score and tickets ({@code -1} = no payout), and the board. */
    public void finish(int score, int tickets, long now, List<ScoreEntry> top) {
        this.active = false;
        this.score = score;
        this.ballsLeft = 0;
        this.tickets = tickets;
        this.finishTick = now;
        setTop(top);
        sync();
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        active = input.getBooleanOr("active", false);
        player = input.getStringOr("player", "");
        score = input.getIntOr("score", 0);
        ballsLeft = input.getIntOr("balls", 0);
        lastPocket = input.getIntOr("pocket", 0);
        lastPocketTick = input.getLongOr("pocket_at", -1000L);
        finishTick = input.getLongOr("finish", -1000L);
        tickets = input.getIntOr("tickets", -1);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("active", active);
        output.putString("player", player);
        output.putInt("score", score);
        output.putInt("balls", ballsLeft);
        output.putInt("pocket", lastPocket);
        output.putLong("pocket_at", lastPocketTick);
        output.putLong("finish", finishTick);
        output.putInt("tickets", tickets);
    }
}
