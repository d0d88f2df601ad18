package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeDailySavedData;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ScoreEntry;
import com.example.block.LeaderboardBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * One cell of a multi-block leaderboard wall. Cells facing the same way form rectangular walls of
 * up to {@code 16 x 12}; the controller cell (the wall's origin) refreshes the boards from the
 * global score saved data, and every cell stores the wall's size, controller and config.
 */
public class LeaderboardBlockEntity extends BlockEntity {
	/** One board: a game id and its top entries. */
	public record Board(String game, List<ScoreEntry> entries) {}

	/** Where a name used to sit (-1 = new) and when the move was seen. */
	public record Move(int from, long atMs) {}

	private final List<Board> boards = new ArrayList<>();
	/**
	 * -1 never equals a real version, so a fresh entity repopulates on its first refresh.
	 */
	private int seenVersion = -1;
	private long seenDay = -1L;

	/** Origin cell of this cell's wall; null means this cell controls itself. */
	private @Nullable BlockPos controller;
	private int wallW = 1;
	private int wallH = 1;

	private String games = "";
	private int rows;
	private int scope;
	private int theme;
	private int cycle = ArcadeEconomy.LEADERBOARD_DEFAULT_CYCLE;
	/**
	 * Game time this wall's config was last set (0 = never configured) -- when walls are
	 * recomputed, the member with the newest stamp passes its config to the rest.
	 */
	private long configStamp;
	private @Nullable UUID owner;

	/** Client-side rank-change animations, keyed "game|name". */
	private final Map<String, Move> moves = new HashMap<>();
	private String focusGame = "";
	private long focusUntilMs;

	public LeaderboardBlockEntity(BlockPos pos, BlockState state) {

		super(ModBlockEntities.LEADERBOARD, pos, state);
	}

	public List<Board> boards() { return this.boards; }
	/**
	 * Both a null controller and a controller equal to this position mean this cell drives the
	 * wall.
	 */
	public boolean isController() { return this.controller == null || this.controller.equals(this.worldPosition); }
	public BlockPos controllerPos() { return this.controller == null ? this.worldPosition : this.controller; }
	public int wallW() { return this.wallW; }
	public int wallH() { return this.wallH; }

	public String games() { return this.games; }

	/** Ordered selected board ids -- empty means "every game". */
	public List<String> selectedGames() {
		List<String> out = new ArrayList<>();
		if (!this.games.isEmpty()) {
			// Empty pieces are skipped, e.g. "pinball,,bowling" gives [pinball, bowling].
			for (String g : this.games.split(",")) {
				if (!g.isEmpty()) out.add(g);
			}
		}
		return out;
	}
	public int rows() { return this.rows; }
	public int scope() { return this.scope; }
	public int theme() { return this.theme; }
	public int cycle() { return this.cycle; }
	public @Nullable UUID owner() { return this.owner; }
	public void setOwner(@Nullable UUID owner) { this.owner = owner; this.setChanged(); }

	public Map<String, Move> moves() { return this.moves; }
	/** Game id the panel is focused on right now ("" = none) -- expires after 6s. */
	public String focusGame() {
		// Uses wall-clock time, so the focus expires even while the game is paused. focusGame
		// itself is kept.
		return System.currentTimeMillis() < this.focusUntilMs ? this.focusGame : "";
	}

	/** Every game id a board can show. */
	public static List<String> gameIds() {
		// This order is the board order when no games are selected.
		List<String> ids = new ArrayList<>();
		for (ArcadeGame g : ArcadeGame.values()) ids.add(g.id());
		ids.add("skee_ball");
		ids.add("pinball");
		ids.add("plinko");
		ids.add("hoop_shot");
		ids.add("bowling");
		ids.add("dance_dash");
		ids.add("air_hockey");
		ids.add("laser_tag");
		ids.add("silverfish_smash");
		ids.add("pig_rush");
		ids.add("pig_rush_lava");
		return ids;
	}

	/**
	 * Apply a validated config to every cell of the wall containing {@code anyPos}.
	 */
	public static void applyConfig(ServerLevel level, BlockPos anyPos,
	                               String games, int rows, int scope, int theme, int cycle) {
		if (!(level.getBlockEntity(anyPos) instanceof LeaderboardBlockEntity be)) return;
		List<String> known = gameIds();
		Set<String> picked = new LinkedHashSet<>();
		// LinkedHashSet keeps first-seen order and drops repeats, e.g. "pinball,bowling,pinball"
		// gives "pinball,bowling". An empty input splits to [""], which is not known, so it yields
		// "".
		for (String g : games.split(",")) {
			if (known.contains(g)) picked.add(g); // drop unknown ids; empty = the "every game" state
		}
		String cleanGames = String.join(",", picked);
		// A row count that is not one of the allowed options falls back to 0.
		int cleanRows = contains(ArcadeEconomy.LEADERBOARD_ROW_OPTIONS, rows) ? rows : 0;
		// Scope is clamped to 0..2, e.g. 5 gives 2 and -1 gives 0.
		int cleanScope = Math.max(0, Math.min(2, scope));
		// Wraps into 0..LEADERBOARD_THEMES-1 even for negative input; -1 gives the last theme.
		int cleanTheme = Math.floorMod(theme, ArcadeEconomy.LEADERBOARD_THEMES);
		int cleanCycle = contains(ArcadeEconomy.LEADERBOARD_CYCLE_OPTIONS, cycle) ? cycle : ArcadeEconomy.LEADERBOARD_DEFAULT_CYCLE;
		long stamp = Math.max(1L, level.getGameTime()); // never 0 -- that stamp marks "never configured"
		for (BlockPos p : be.members()) {
			if (level.getBlockEntity(p) instanceof LeaderboardBlockEntity m) {
				m.games = cleanGames;
				m.rows = cleanRows;
				m.scope = cleanScope;
				m.theme = cleanTheme;
				m.cycle = cleanCycle;
				m.configStamp = stamp;
				// Forces the controller to rebuild its boards with the new selection on its next
				// refresh.
				m.seenVersion = -1;
				m.sync();
			}
		}
	}

	private static boolean contains(int[] options, int v) {
		for (int o : options) if (o == v) return true;
		return false;
	}

	/** Every cell of the wall, row by row upward from the controller, each row left to right. */
	public List<BlockPos> members() {
		List<BlockPos> out = new ArrayList<>();
		BlockPos c = controllerPos();
		Direction facing = this.getBlockState().hasProperty(LeaderboardBlock.FACING)
				? this.getBlockState().getValue(LeaderboardBlock.FACING) : Direction.NORTH;
		Direction right = facing.getCounterClockWise();
		int w = this.wallW, h = this.wallH;
		// Uses the controller's size when it is loaded. Otherwise it falls back to this cell's own
		// copy.
		if (this.level != null && this.level.getBlockEntity(c) instanceof LeaderboardBlockEntity ctrl) {
			w = ctrl.wallW;
			h = ctrl.wallH;
		}
		for (int v = 0; v < h; v++) {
			// u steps along the facing's counter-clockwise side and v steps upward, matching uOf
			// and the key layout.
			for (int u = 0; u < w; u++) out.add(c.relative(right, u).above(v));
		}
		return out;
	}

	/** Push the current state to tracking clients. */
	private void sync() {

		this.setChanged();

		if (this.level != null) {

			BlockState state = this.getBlockState();
			this.level.sendBlockUpdated(this.worldPosition, state, state, 2);
		}
	}

	private static boolean sameWall(Level level, BlockPos pos, Direction facing) {

		BlockState s = level.getBlockState(pos);
		return s.getBlock() instanceof LeaderboardBlock && s.getValue(LeaderboardBlock.FACING) == facing;
	}

	/**
	 * Recompute the walls around {@code start}: flood fill over same-facing cells (up, down and
	 * sideways), split the group into rectangles, make each rectangle's lower-left cell its
	 * controller, and copy the most recently configured member's config onto the rest.
	 */
	public static void recomputeWall(ServerLevel level, BlockPos start) {

		BlockState startState = level.getBlockState(start);

		if (!(startState.getBlock() instanceof LeaderboardBlock)) {
			return;
		}

		Direction facing = startState.getValue(LeaderboardBlock.FACING);
		Direction right = facing.getCounterClockWise();

		Set<BlockPos> group = new HashSet<>();
		Deque<BlockPos> open = new ArrayDeque<>();
		open.add(start);
		group.add(start);

		// The fill stops at about 1024 cells. It can end a few cells over, because one poll may
		// add up to four neighbours.
		while (!open.isEmpty() && group.size() < 1024) {

			BlockPos p = open.poll();

			// Only neighbours in the wall's plane are checked, so parallel walls one block apart
			// never merge.
			for (BlockPos n : new BlockPos[]{p.above(), p.below(), p.relative(right), p.relative(right.getOpposite())}) {

				// Cells 64 or more blocks above or below start are excluded.
				if (!group.contains(n) && Math.abs(n.getY() - start.getY()) < 64 && sameWall(level, n, facing)) {
					group.add(n);
					open.add(n);
				}
			}
		}

		int minU = Integer.MAX_VALUE, minV = Integer.MAX_VALUE, maxU = Integer.MIN_VALUE, maxV = Integer.MIN_VALUE;
		Map<Long, BlockPos> cells = new HashMap<>();

		for (BlockPos p : group) {

			// u and v are relative to start and may be negative. minU and minV shift them into
			// array indices.
			int u = uOf(p, start, right);
			int v = p.getY() - start.getY();
			minU = Math.min(minU, u);
			maxU = Math.max(maxU, u);
			minV = Math.min(minV, v);
			maxV = Math.max(maxV, v);
			cells.put(key(u, v), p);
		}

		int gw = maxU - minU + 1;
		int gh = maxV - minV + 1;
		boolean[][] filled = new boolean[gw][gh];
		for (Map.Entry<Long, BlockPos> e : cells.entrySet()) {

			// The arithmetic shift restores a negative u, and the int cast below restores a
			// negative v.
			int u = (int) (e.getKey() >> 32);
			int v = (int) (long) e.getKey();
			filled[u - minU][v - minV] = true;
		}

		boolean[][] used = new boolean[gw][gh];
		final int maxW = ArcadeEconomy.LEADERBOARD_MAX_WALL_W;
		final int maxH = ArcadeEconomy.LEADERBOARD_MAX_WALL_H;
		// Repeatedly peel off the largest unused solid rectangle (at most maxW x maxH); each
		// rectangle becomes its own wall.
		while (true) {

			int bestArea = 0, bu = 0, bv = 0, bw = 0, bh = 0;
			for (int v0 = 0; v0 < gh; v0++) {
				for (int u0 = 0; u0 < gw; u0++) {

					// Greedy search. For each free cell it grows the rectangle one row at a time,
					// narrowing to the shortest run. The strict > keeps the first-found rectangle
					// on ties, which is the lowest row, then the leftmost cell.
					if (!filled[u0][v0] || used[u0][v0]) continue;

					int width = Integer.MAX_VALUE;
					for (int h = 1; h <= maxH && v0 + h - 1 < gh; h++) {

						int v = v0 + h - 1;
						int run = 0;
						while (u0 + run < gw && run < maxW && filled[u0 + run][v] && !used[u0 + run][v]) run++;
						// A blocked starting column ends this rectangle's growth upward.
						if (run == 0) break;
						width = Math.min(width, run);
						if (width * h > bestArea) {

							bestArea = width * h;
							bu = u0;
							bv = v0;
							bw = width;
							bh = h;
						}
					}
				}
			}

			// Every pass marks at least one cell used, so the loop always terminates.
			if (bestArea == 0) break;

			List<LeaderboardBlockEntity> members = new ArrayList<>();
			LeaderboardBlockEntity newest = null;
			for (int v = bv; v < bv + bh; v++) {
				for (int u = bu; u < bu + bw; u++) {

					used[u][v] = true;
					BlockPos p = cells.get(key(u + minU, v + minV));
					if (p == null) continue;
					// A cell without a block entity is still marked used. It just gets no wall
					// data.
					if (!(level.getBlockEntity(p) instanceof LeaderboardBlockEntity be)) continue;
					members.add(be);
					// Strict > means that on equal stamps (for example all 0), the first-scanned
					// member's config wins.
					if (newest == null || be.configStamp > newest.configStamp) newest = be;
				}
			}

			// The rectangle's lower-left cell becomes the controller.
			BlockPos ctrl = cells.get(key(bu + minU, bv + minV));
			for (LeaderboardBlockEntity m : members) {

				// Members are synced only when something actually changed, to avoid redundant
				// packets.
				boolean changed = !ctrl.equals(m.controller) || m.wallW != bw || m.wallH != bh;
				m.controller = ctrl.immutable();
				m.wallW = bw;
				m.wallH = bh;

				if (newest != null && newest != m) {

					changed |= m.configStamp != newest.configStamp;
					m.games = newest.games;
					m.rows = newest.rows;
					m.scope = newest.scope;
					m.theme = newest.theme;
					m.cycle = newest.cycle;
					m.configStamp = newest.configStamp;
				}

				// Only the controller keeps boards. Other cells drop theirs so stale data is not
				// saved or sent.
				if (m.worldPosition.equals(ctrl)) {

					m.seenVersion = -1; // force the controller to repopulate on its next refresh
				} else if (!m.boards.isEmpty()) {

					m.boards.clear();
					changed = true;
				}

				if (changed) m.sync();
			}
		}
	}

	private static int uOf(BlockPos p, BlockPos origin, Direction right) {
		// right is horizontal, so one of the two steps is 0. Facing NORTH, right is WEST (stepX
		// -1), so a cell 2 blocks toward -x gives u = 2.
		return (p.getX() - origin.getX()) * right.getStepX() + (p.getZ() - origin.getZ()) * right.getStepZ();
	}

	private static long key(int u, int v) {
		// v is masked so a negative v does not sign-extend over u. For example, u=1, v=-1 gives
		// 0x00000001FFFFFFFF.
		return ((long) u << 32) | (v & 0xffffffffL);
	}

	public static void serverTick(
		Level level, BlockPos pos, BlockState state, LeaderboardBlockEntity be
	) {

		// Adding the position spreads controllers over different ticks. Each controller still
		// refreshes once every 20 ticks, and a negative sum also hits a remainder of 0 once per 20
		// ticks.
		if (level instanceof ServerLevel server
				&& ((level.getGameTime() + pos.asLong()) % 20L == 0L) && be.isController()) {

			// Repopulate only when the scores or the day changed.
			int version = ArcadeGlobalScoresSavedData.version();
			long day = ArcadeDailySavedData.today();

			// Nothing is rebuilt or synced unless the global score version or the day changed
			// since the last refresh.
			if (version == be.seenVersion && day == be.seenDay) return;

			be.seenVersion = version;
			be.seenDay = day;
			ArcadeGlobalScoresSavedData data =
					ArcadeGlobalScoresSavedData.get(server.getServer());
			// Scores are looked up per dimension.
			String dim = level.dimension().identifier().toString();
			List<String> ids = be.selectedGames();

			if (ids.isEmpty()) { // "every game" selection

				ids = new ArrayList<>(gameIds());

				if (be.scope == 2) { // daily scope leads with today's challenge game

					String daily = ArcadeDailySavedData.challenge(server.getServer()).game().id();
					// The id is removed by value and then reinserted at index 0, so the challenge
					// game appears exactly once and first.
					ids.remove(daily);
					ids.add(0, daily);
				}
			}

			be.boards.clear();

			for (String id : ids) {

				be.boards.add(new Board(id, data.top(be.scope, id, dim)));
			}

			be.sync();
		}
	}

	/** Format: boards joined by '\n', each "game|name:score;name:score". */
	private String encode() {

		StringBuilder b = new StringBuilder();

		for (Board board : this.boards) {

			if (b.length() > 0) b.append('\n');

			b.append(board.game()).append('|');

			for (int i = 0; i < board.entries().size(); i++) {

				ScoreEntry e = board.entries().get(i);
				if (i > 0) b.append(';');
				// ':' and ';' are stripped from names so they cannot split entries. decode also
				// splits at the last ':', so the score is always read correctly.
				b.append(e.name().replace(":", "").replace(";", "")).append(':').append(e.score());
			}
		}

		return b.toString();
	}

	private void decode(String s) {

		// Remember the current ranks and scores per game, so the client can diff the new boards
		// against them to infer moves and set the focus.
		Map<String, Map<String, Integer>> before = new HashMap<>();
		Map<String, Integer> beforeScores = new HashMap<>();

		for (Board board : this.boards) {

			Map<String, Integer> ranks = new HashMap<>();

			for (int i = 0; i < board.entries().size(); i++) {

				ranks.put(board.entries().get(i).name(), i);
				beforeScores.put(board.game() + "|" + board.entries().get(i).name(), board.entries().get(i).score());
			}

			before.put(board.game(), ranks);
		}

		this.boards.clear();

		if (!s.isEmpty()) {

			for (String line : s.split("\n")) {

				int bar = line.indexOf('|');
				// A line without a '|' or with an empty game id is dropped.
				if (bar <= 0) continue;
				List<ScoreEntry> entries = new ArrayList<>();

				String rest = line.substring(bar + 1);
				if (!rest.isEmpty()) {

					for (String part : rest.split(";")) {

						int colon = part.lastIndexOf(':');
						// Parts with an empty name or no ':' are skipped, as are parts with a
						// non-numeric score.
						if (colon <= 0) continue;

						try {

							entries.add(new ScoreEntry(part.substring(0, colon), Integer.parseInt(part.substring(colon + 1))));
						} catch (NumberFormatException ignored) {
							// skip malformed
						}
					}
				}

				this.boards.add(new Board(line.substring(0, bar), entries));
			}
		}

		// Moves and focus are only tracked on the client; on the server decode just rebuilds the
		// boards.
		if (this.level != null && this.level.isClientSide()) {

			long now = System.currentTimeMillis();
			this.moves.values().removeIf(m -> now - m.atMs() > 8000L); // drop moves older than 8s

			for (Board board : this.boards) {

				Map<String, Integer> old = before.get(board.game());
				// A board that is new or was empty before sets the baseline and animates nothing.
				if (old == null || old.isEmpty()) continue; // first sight of this board = baseline

				for (int i = 0; i < board.entries().size(); i++) {

					String name = board.entries().get(i).name();
					Integer was = old.get(name);
					// A lower index means a higher placement; a name not present before counts as
					// improved.
					boolean improved = was == null || was > i;
					boolean scoreChanged = was != null && was == i // same rank, but the score moved too
							&& beforeScores.get(board.game() + "|" + name) != null
							&& beforeScores.get(board.game() + "|" + name) != board.entries().get(i).score();

					if (improved || scoreChanged) {

						// The from value is -1 for a name that newly entered the board.
						this.moves.put(board.game() + "|" + name, new Move(was == null ? -1 : was, now));
						this.focusGame = board.game();
						this.focusUntilMs = now + 6000L;
					}
				}
			}
		}
	}

	@Override
	protected void loadAdditional(ValueInput input) {

		super.loadAdditional(input);
		this.decode(input.getStringOr("boards", ""));
		// Long.MIN_VALUE stands for "absent", matching saveAdditional, which omits ctrl when the
		// controller is null.
		long ctrl = input.getLongOr("ctrl", Long.MIN_VALUE);
		this.controller = ctrl == Long.MIN_VALUE ? null : BlockPos.of(ctrl);
		// The size is floored at 1, so members() always yields at least this cell.
		this.wallW = Math.max(1, input.getIntOr("wall_w", 1));
		this.wallH = Math.max(1, input.getIntOr("wall_h", 1));
		this.games = input.getStringOr("games", "");
		this.rows = input.getIntOr("rows", 0);
		this.scope = input.getIntOr("scope", 0);
		this.theme = input.getIntOr("theme", 0);
		this.cycle = input.getIntOr("cycle", ArcadeEconomy.LEADERBOARD_DEFAULT_CYCLE);
		this.configStamp = input.getLongOr("cfg_stamp", 0L);
		String o = input.getStringOr("owner", "");
		// An empty or malformed owner string loads as no owner instead of failing the load.
		try {
			this.owner = o.isEmpty() ? null : UUID.fromString(o);
		} catch (IllegalArgumentException e) {
			this.owner = null;
		}
	}

	@Override
	protected void saveAdditional(ValueOutput output) {

		super.saveAdditional(output);
		output.putString("boards", this.encode());
		if (this.controller != null) output.putLong("ctrl", this.controller.asLong());
		output.putInt("wall_w", this.wallW);
		output.putInt("wall_h", this.wallH);
		output.putString("games", this.games);
		output.putInt("rows", this.rows);
		output.putInt("scope", this.scope);
		output.putInt("theme", this.theme);
		output.putInt("cycle", this.cycle);
		output.putLong("cfg_stamp", this.configStamp);
		if (this.owner != null) output.putString("owner", this.owner.toString());
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {

		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {

		// The client receives the encoded boards, and decode diffs them to drive the move
		// animations.
		return this.saveCustomOnly(registries);
	}
}
