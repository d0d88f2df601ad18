package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ScoreEntry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The synced mirror of an air hockey table's match, for the renderer: who sits where, the
 * phase and its end, the score, the last goal and the result. The match itself lives in
 * {@link com.example.arcade.AirHockeyManager}.
 *
 * <p>Phases: 0 idle, 1 waiting, 2 countdown, 3 play, 4 after a goal, 5 result.
 */
public class AirHockeyBlockEntity extends ScoreBoardBlockEntity {

    private int difficulty = ArcadeEconomy.AIRHOCKEY_DEFAULT_DIFFICULTY;
    private int phase;
    private final String[] names = {"", ""};
    private final String[] uuids = {"", ""};
    private final int[] score = new int[2];
    private int cpuSide = -1;
    private long phaseEnd;
    private long goalTick = -1000L;
    private int goalSide = -1;
    private int winner = -1;
    private boolean suddenDeath;

    /** Client only: whether the last state snapshot had the puck in play. */
    public boolean puckLive;

    public AirHockeyBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AIR_HOCKEY, pos, state);
    }

    public int difficulty() {
        return difficulty;
    }

    /** The CPU difficulty the next game starts with (0 easy, 1 medium, 2 hard). */
    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
        sync();
    }

    public int phase() {
        return phase;
    }

    /** The name shown for a side (0 red, 1 blue); a CPU side shows the CPU's name. */
    public String name(int side) {
        return names[side];
    }

    public int score(int side) {
        return score[side];
    }

    /** The side the CPU plays, or -1. */
    public int cpuSide() {
        return cpuSide;
    }

    /** The game time the current phase ends at (0 when it has no end). */
    public long phaseEnd() {
        return phaseEnd;
    }

    public long goalTick() {
        return goalTick;
    }

    /** The side that scored last, or -1. */
    public int goalSide() {
        return goalSide;
    }

    /** The side that won the game shown, or -1. */
    public int winner() {
        return winner;
    }

    public boolean suddenDeath() {
        return suddenDeath;
    }

    /** The table's best-wins board. */

    /**
     * The seats and phase of a match being set up or started. A match that has not started
     * play yet (waiting, countdown) starts from a clean score.
     */
    public void setMatch(int phase, String nameA, String uuidA, String nameB, String uuidB, int cpuSide,
                         long phaseEnd) {
        this.phase = phase;
        this.names[0] = nameA;
        this.uuids[0] = uuidA;
        this.names[1] = nameB;
        this.uuids[1] = uuidB;
        this.cpuSide = cpuSide;
        this.phaseEnd = phaseEnd;
        if (phase <= 2) {
            score[0] = 0;
            score[1] = 0;
            goalSide = -1;
            goalTick = -1000L;
            winner = -1;
            suddenDeath = false;
        }
        sync();
    }

    public void setPhase(int phase, long phaseEnd) {
        this.phase = phase;
        this.phaseEnd = phaseEnd;
        sync();
    }

    public void setSuddenDeath(boolean suddenDeath) {
        this.suddenDeath = suddenDeath;
        sync();
    }

    /** A goal: the new score, and the pause (phase 4) that follows it. */
    public void goal(int scorer, int scoreA, int scoreB, long goalTick, long phaseEnd) {
        this.goalSide = scorer;
        this.score[0] = scoreA;
        this.score[1] = scoreB;
        this.goalTick = goalTick;
        this.phase = 4;
        this.phaseEnd = phaseEnd;
        sync();
    }

    /** The result, shown until {@code phaseEnd}, with the table's updated board. */
    public void finish(int winner, long phaseEnd, List<ScoreEntry> top) {
        this.winner = winner;
        this.phase = 5;
        this.phaseEnd = phaseEnd;
        setTop(top);
        sync();
    }

    /** Back to the attract screen, with the table's board. */
    public void idle(List<ScoreEntry> top) {
        this.phase = 0;
        this.phaseEnd = 0;
        this.names[0] = "";
        this.names[1] = "";
        this.uuids[0] = "";
        this.uuids[1] = "";
        this.cpuSide = -1;
        this.suddenDeath = false;
        setTop(top);
        sync();
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        difficulty = input.getIntOr("difficulty", ArcadeEconomy.AIRHOCKEY_DEFAULT_DIFFICULTY);
        phase = input.getIntOr("phase", 0);
        names[0] = input.getStringOr("name_a", "");
        names[1] = input.getStringOr("name_b", "");
        uuids[0] = input.getStringOr("uuid_a", "");
        uuids[1] = input.getStringOr("uuid_b", "");
        score[0] = input.getIntOr("score_a", 0);
        score[1] = input.getIntOr("score_b", 0);
        cpuSide = input.getIntOr("cpu_side", -1);
        phaseEnd = input.getLongOr("phase_end", 0L);
        goalTick = input.getLongOr("goal_tick", -1000L);
        goalSide = input.getIntOr("goal_side", -1);
        winner = input.getIntOr("winner", -1);
        suddenDeath = input.getBooleanOr("sudden_death", false);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("difficulty", difficulty);
        output.putInt("phase", phase);
        output.putString("name_a", names[0]);
        output.putString("name_b", names[1]);
        output.putString("uuid_a", uuids[0]);
        output.putString("uuid_b", uuids[1]);
        output.putInt("score_a", score[0]);
        output.putInt("score_b", score[1]);
        output.putInt("cpu_side", cpuSide);
        output.putLong("phase_end", phaseEnd);
        output.putLong("goal_tick", goalTick);
        output.putInt("goal_side", goalSide);
        output.putInt("winner", winner);
        output.putBoolean("sudden_death", suddenDeath);
    }
}
