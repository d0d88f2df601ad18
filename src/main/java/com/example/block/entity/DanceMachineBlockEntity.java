package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeEconomy;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Synced state of a dance machine: the run in progress (player, song, timing), the most recent
 * result, and the cabinet's best-score list.
 *
 * <p>Becoming active on load resets the live HUD fields to their defaults.
 */
public class DanceMachineBlockEntity extends BlockEntity {

	/** One entry of the cabinet's best-score list. */
	public record Best(String song, int difficulty, String name, int score) {

		public static final Codec<Best> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("song").forGetter(Best::song),
				Codec.INT.fieldOf("difficulty").forGetter(Best::difficulty),
				Codec.STRING.fieldOf("name").forGetter(Best::name),
				Codec.INT.fieldOf("score").forGetter(Best::score)).apply(i, Best::new));
	}

	// Current run.
	private boolean active;
	private String player = "";
	private String song = "";
	private int difficulty;
	private long beatZeroTick;
	/**
	 * Milliseconds, as the name says; it is only stored and synced here.
	 */
	private long lengthMs;

	private double bpm;
	// Last finished result.
	private String lastPlayer = "";
	private String lastSong = "";
	private int lastDifficulty;
	private int lastScore;
	/** -2 = no result yet. */
	private int lastGrade = -2;

	/**
	 * Holds at most 32 entries, in the order the caller supplied them.
	 */
	private final List<Best> bests = new ArrayList<>();

	/** Per-panel timestamps in milliseconds, one per panel. */
	public final long[] panelMs = new long[4];

	/** Live HUD score; reset when a new run becomes active. */
	public int liveScore;
	/** Live HUD combo; reset when a new run becomes active. */
	public int liveCombo;
	/** Live HUD life; reset to 500 when a new run becomes active. */
	public int liveLife = ArcadeEconomy.DDR_LIFE_START;
	/** Last judgement shown on the live HUD; -1 = none. */
	public int liveJudge = -1;
	/** Millisecond timestamp of the current {@link #liveJudge}. */
	public long liveJudgeMs;

	public DanceMachineBlockEntity(BlockPos pos, BlockState state) {

		super(ModBlockEntities.DANCE_MACHINE, pos, state);
	}

	public boolean active() {

		return active;
	}

	public String player() {

		return player;
	}

	public String song() {

		return song;
	}

	public int difficulty() {

		return difficulty;
	}

	public long beatZeroTick() {

		return beatZeroTick;
	}

	public long lengthMs() {

		return lengthMs;
	}

	public double bpm() {

		return bpm;
	}

	public String lastPlayer() {

		return lastPlayer;
	}

	public String lastSong() {

		return lastSong;
	}

	public int lastDifficulty() {

		return lastDifficulty;
	}

	public int lastScore() {

		return lastScore;
	}

	public int lastGrade() {

		return lastGrade;
	}

	public List<Best> bests() {

		return bests;
	}

	/** Flip to active for a new run and push it to tracking clients. */
	public void start(String player, String song, int difficulty, long beatZeroTick, long lengthMs, double bpm) {

		// The live HUD fields are left alone here; the client clears them when it loads the
		// inactive-to-active change.
		this.active = true;
		this.player = player;
		this.song = song;
		this.difficulty = difficulty;
		this.beatZeroTick = beatZeroTick;
		this.lengthMs = lengthMs;
		this.bpm = bpm;
		sync();
	}

	/** Drop back to idle without overwriting the last result. */
	public void idle(List<Best> bests) {

		// The last* fields are left untouched, so the previous result stays visible while idle.
		this.active = false;
		setBests(bests);
		sync();
	}

	/** Record a finished run's result and the cabinet's updated best-score list. */
	public void finish(String player, String song, int difficulty, int score, int grade, List<Best> bests) {

		this.active = false;
		this.lastPlayer = player;
		this.lastSong = song;
		this.lastDifficulty = difficulty;
		this.lastScore = score;
		this.lastGrade = grade;
		setBests(bests);
		sync();
	}

	private void setBests(List<Best> bests) {

		this.bests.clear();
		// Keeps only the first 32 entries, e.g. 40 entries in gives entries 0 to 31. Clearing
		// first means an empty list leaves no bests at all.
		this.bests.addAll(bests.subList(0, Math.min(bests.size(), 32)));
	}

	private void sync() {

		this.setChanged();

		// Sends only from the server side. On a client this only marks the entity changed.
		if (this.level != null && !this.level.isClientSide()) {

			// Flag 2 = send to clients.
			this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 2);
		}
	}

	@Override
	protected void loadAdditional(ValueInput input) {

		super.loadAdditional(input);
		// This must be read before "active" is overwritten. Only a false-to-true change resets the
		// HUD, so re-syncs during a run keep the live score.
		boolean wasActive = this.active;
		this.active = input.getBooleanOr("active", false);
		this.player = input.getStringOr("player", "");
		this.song = input.getStringOr("song", "");
		this.difficulty = input.getIntOr("difficulty", 0);
		this.beatZeroTick = input.getLongOr("beat_zero", 0L);
		this.lengthMs = input.getLongOr("length", 0L);
		this.bpm = input.getDoubleOr("bpm", 0.0D);
		this.lastPlayer = input.getStringOr("last_player", "");
		this.lastSong = input.getStringOr("last_song", "");
		this.lastDifficulty = input.getIntOr("last_difficulty", 0);
		this.lastScore = input.getIntOr("last_score", 0);
		// The default -2 keeps the "no result yet" meaning when the tag lacks a grade.
		this.lastGrade = input.getIntOr("last_grade", -2);
		// A missing or unreadable list becomes empty, and the same 32-entry cap applies.
		this.setBests(input.read("bests", Best.CODEC.listOf()).orElse(List.of()));

		// A new run starting reads as "inactive -> active" -- reset the live HUD state
		// so score/combo/life don't carry over from the previous run.
		if (this.active && !wasActive) {

			this.liveScore = 0;
			this.liveCombo = 0;
			this.liveLife = ArcadeEconomy.DDR_LIFE_START;
			this.liveJudge = -1;
		}
	}

	@Override
	protected void saveAdditional(ValueOutput output) {

		super.saveAdditional(output);
		output.putBoolean("active", this.active);
		output.putString("player", this.player);
		output.putString("song", this.song);
		output.putInt("difficulty", this.difficulty);
		output.putLong("beat_zero", this.beatZeroTick);
		output.putLong("length", this.lengthMs);
		output.putDouble("bpm", this.bpm);
		output.putString("last_player", this.lastPlayer);
		output.putString("last_song", this.lastSong);
		output.putInt("last_difficulty", this.lastDifficulty);
		output.putInt("last_score", this.lastScore);
		output.putInt("last_grade", this.lastGrade);
		// The key names written here must match the ones read in loadAdditional, or saved cabinets
		// lose their state.
		output.store("bests", Best.CODEC.listOf(), List.copyOf(this.bests));
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {

		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {

		// Clients receive the full saved state, so loadAdditional runs there with the same keys.
		return this.saveCustomOnly(registries);
	}
}
