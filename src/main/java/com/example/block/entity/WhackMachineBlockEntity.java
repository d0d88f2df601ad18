package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ScoreEntry;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The synced display of a Silverfish Smash machine: the round in progress (player, times,
 * score, combo and the eight holes), the last result and the machine's board. The round
 * itself lives in {@link com.example.arcade.WhackManager}.
 *
 * <p>Hole kinds: 0 empty, 1 silverfish, 2 golden silverfish, 3 endermite decoy.
 */
public class WhackMachineBlockEntity extends ScoreBoardBlockEntity {

    public static final int HOLES = 8;

    private boolean active;
    private String player = "";
    private long startTick;
    private long endTick;
    private long finishTick = -1000L;
    private int score;
    private int combo;
    private int smashed;
    /** Tickets paid for the last round, or -1 when it paid nothing out. */
    private int tickets = -1;
    private final int[] kind = new int[HOLES];
    private final long[] up = new long[HOLES];
    private final long[] down = new long[HOLES];
    private final long[] hit = new long[HOLES];
    private final int[] pts = new int[HOLES];

    public WhackMachineBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WHACK_MACHINE, pos, state);
        Arrays.fill(hit, -1L);
    }

    public boolean active() {
        return active;
    }

    /** The game time the last round ended at. */
    public long finishTick() {
        return finishTick;
    }

    public int score() {
        return score;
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

    public int combo() {
        return combo;
    }

    public int tickets() {
        return tickets;
    }

    public int kind(int hole) {
        return kind[hole];
    }

    public long up(int hole) {
        return up[hole];
    }

    public long down(int hole) {
        return down[hole];
    }

    public long hit(int hole) {
        return hit[hole];
    }

    public int pts(int hole) {
        return pts[hole];
    }

    /** A new round for {@code player}, from {@code start} to {@code end} (game time). */
    public void start(String player, long start, long end, List<ScoreEntry> top) {
        this.active = true;
        this.player = player;
        this.startTick = start;
        this.endTick = end;
        this.score = 0;
        this.combo = 0;
        this.smashed = 0;
        this.tickets = -1;
        Arrays.fill(kind, 0);
        Arrays.fill(up, 0L);
        Arrays.fill(down, 0L);
        Arrays.fill(hit, -1L);
        Arrays.fill(pts, 0);
        setTop(top);
        sync();
    }

    /** The round is over: its score and tickets ({@code -1} = no payout), and the board. */
    public void finish(int score, int tickets, long now, List<ScoreEntry> top) {
        this.active = false;
        this.score = score;
        this.tickets = tickets;
        this.finishTick = now;
        Arrays.fill(kind, 0);
        setTop(top);
        sync();
    }

    /** The live round: score, combo, pests smashed, and each hole's pest and timings. */
    public void update(int score, int combo, int smashed, int[] kind, long[] up, long[] down, long[] hit, int[] pts) {
        this.score = score;
        this.combo = combo;
        this.smashed = smashed;
        System.arraycopy(kind, 0, this.kind, 0, HOLES);
        System.arraycopy(up, 0, this.up, 0, HOLES);
        System.arraycopy(down, 0, this.down, 0, HOLES);
        System.arraycopy(hit, 0, this.hit, 0, HOLES);
        System.arraycopy(pts, 0, this.pts, 0, HOLES);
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
        combo = input.getIntOr("combo", 0);
        smashed = input.getIntOr("smashed", 0);
        tickets = input.getIntOr("tickets", -1);
        for (int i = 0; i < HOLES; i++) {
            kind[i] = input.getIntOr("kind" + i, 0);
            up[i] = input.getLongOr("up" + i, 0L);
            down[i] = input.getLongOr("down" + i, 0L);
            hit[i] = input.getLongOr("hit" + i, -1L);
            pts[i] = input.getIntOr("pts" + i, 0);
        }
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
        output.putInt("combo", combo);
        output.putInt("smashed", smashed);
        output.putInt("tickets", tickets);
        for (int i = 0; i < HOLES; i++) {
            output.putInt("kind" + i, kind[i]);
            output.putLong("up" + i, up[i]);
            output.putLong("down" + i, down[i]);
            output.putLong("hit" + i, hit[i]);
            output.putInt("pts" + i, pts[i]);
        }
    }
}
