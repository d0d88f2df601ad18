package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.RouletteRules;
import com.example.network.ArcadeNetworking;
import com.example.network.RouletteNetworking;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The roulette table. The first bet opens a betting window; when it closes the wheel spins,
 * lands on a number, pays every winning bet in tickets and shows the result before the table
 * goes idle again.
 *
 * <p>Bets are paid in the arcade's play item (see {@link ArcadeEconomy#playItem}) and every paid
 * bet feeds the shared {@link ArcadeJackpotSavedData jackpot}; players with infinite materials
 * bet without being charged. Winnings are handed out through {@link ArcadeNetworking#giveTickets}.
 *
 * <p>Phases run off the game time: {@link #IDLE} → {@link #BETTING} → {@link #SPINNING} →
 * {@link #RESULT} → {@link #IDLE}. Settlement happens at the edge of SPINNING → RESULT.
 */
public class RouletteBlockEntity extends BlockEntity {
	/** No round in progress. */
	public static final int IDLE = 0;
	/** Bets are being taken until the window closes. */
	public static final int BETTING = 1;
	/** No bets accepted; the ball is on the wheel. */
	public static final int SPINNING = 2;
	/** The winning number is shown; lands back in {@link #IDLE} when the table clears. */
	public static final int RESULT = 3;

	/** How many past numbers are kept. */
	private static final int HISTORY = 10;

	private final Random random = new Random();

	private int phase = IDLE;
	/** World time the current phase started / will end at. */
	private long phaseStart;
	private long phaseEnd;
	/** The winning pocket of the last spin, −1 before the first spin. */
	private int number = -1;
	private final List<Integer> history = new ArrayList<>();

	private int players;
	private int pot;
	/** The shared board: chips per bet spot, summed over every player. */
	private final int[] table = new int[RouletteRules.SPOTS];
	/**
	 * Each player's own chips per spot — what is actually paid out. Not synced with the block;
	 * each player gets their own row through {@link #sendMine}.
	 */
	private final Map<UUID, int[]> bets = new HashMap<>();
	/** Players whose bets were placed with infinite materials and not charged. */
	private final Set<UUID> free = new HashSet<>();

	public RouletteBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.ROULETTE, pos, state);
	}

	public int phase() {
		return phase;
	}

	public long phaseStart() {
		return phaseStart;
	}

	public long phaseEnd() {
		return phaseEnd;
	}

	public int number() {
		return number;
	}

	public List<Integer> history() {
		return history;
	}

	public int players() {
		return players;
	}

	public int pot() {
		return pot;
	}

	/** Total chips on one bet spot, summed over every player. */
	public int chips(int spot) {
		return table[spot];
	}

	// ---- betting -----------------------------------------------------------------------------

	/**
	 * Adds the given chips to the player's bets. Each entry packs the spot in the high bits and
	 * the chip count in the low byte. Only the newly added chips are charged. Refused while the
	 * ball is spinning or the result is shown.
	 */
	public void commit(ServerPlayer player, List<Integer> stakes) {
		if (!(level instanceof ServerLevel server)) {
			return;
		}
		if (phase == SPINNING || phase == RESULT) {
			sendMine(player, RouletteNetworking.CLOSED, RouletteNetworking.NO_RESULT, 0);
			return;
		}
		int[] mine = bets.get(player.getUUID());
		// Work on a copy so a refused request leaves the player's stored bets untouched; nothing
		// is written back until every check has passed.
		int[] staked = mine == null ? new int[RouletteRules.SPOTS] : mine.clone();
		int current = 0;
		for (int s : staked) {
			current += s;
		}
		int added = 0;
		for (int stake : stakes) {
			// Example: stake 0x0503 is spot 5 with 3 chips. A negative stake gives a negative spot
			// and is refused below.
			int spot = stake >> 8;
			int chips = stake & 0xFF;
			if (spot < 0 || spot >= staked.length || chips <= 0) {
				return; // malformed layout — no partial charges
			}
			staked[spot] += chips;
			added += chips;
			// The per-spot limit counts the chips already on the spot plus the new ones, so
			// repeated small commits cannot pass it.
			if (staked[spot] > ArcadeEconomy.ROULETTE_MAX_PER_SPOT) {
				sendMine(player, RouletteNetworking.LIMIT, RouletteNetworking.NO_RESULT, 0);
				return;
			}
		}
		if (added == 0) {
			return; // nothing changed — no charge, no window reset
		}
		// The round limit covers everything this player has on the table, not only this request.
		if (current + added > ArcadeEconomy.ROULETTE_MAX_PER_ROUND) {
			sendMine(player, RouletteNetworking.LIMIT, RouletteNetworking.NO_RESULT, 0);
			return;
		}
		// Pay for the new chips only.
		boolean uncharged = player.hasInfiniteMaterials();
		if (!uncharged && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), added)) {
			sendMine(player, RouletteNetworking.NO_FUNDS, RouletteNetworking.NO_RESULT, 0);
			return;
		}
		// The latest commit decides: a paid commit after an uncharged one removes the player from
		// free, so all of their chips pay out at settlement.
		if (uncharged) {
			free.add(player.getUUID());
		} else {
			free.remove(player.getUUID());
			// Paid bets feed the shared jackpot.
			ArcadeJackpotSavedData.get(server.getServer()).add(added * 2);
		}
		// A bet made while idle starts a new round from an empty board.
		if (phase == IDLE) {
			Arrays.fill(table, 0);
		}
		// Indexing is in range here because every stake was validated in the first loop.
		for (int stake : stakes) {
			table[stake >> 8] += stake & 0xFF;
		}
		bets.put(player.getUUID(), staked);
		pot += added;
		// Bets are keyed by UUID, so this counts distinct players, not commits.
		players = bets.size();
		long now = server.getGameTime();
		if (phase == IDLE) {
			// The first bet opens the betting window.
			phase = BETTING;
			phaseStart = now;
			phaseEnd = now + ArcadeEconomy.ROULETTE_BETTING_TICKS;
		}
		ArcadeProgress.onRouletteBet(player, added, uncharged);
		server.playSound(null, worldPosition, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS,
				0.5F, 1.5F + random.nextFloat() * 0.3F);
		sendMine(player, RouletteNetworking.OK, RouletteNetworking.NO_RESULT, 0);
		sync();
	}

	/**
	 * Lets a player who has already bet shorten the betting window to two seconds from now.
	 * Never lengthens it.
	 */
	public void hurry(ServerPlayer player) {
		if (!(level instanceof ServerLevel server)) {
			return;
		}
		if (phase != BETTING || !bets.containsKey(player.getUUID())) {
			return;
		}
		long now = server.getGameTime();
		// This only ever shortens the window; if less time than the hurry delay is left, nothing
		// changes and no sound plays.
		long earliest = now + ArcadeEconomy.ROULETTE_HURRY_TICKS;
		if (earliest < phaseEnd) {
			phaseEnd = earliest;
			server.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS,
					0.6F, 1.4F);
			sync();
		}
	}

	/**
	 * Sends a player their own chips per spot together with a status code, the winning number
	 * (−1 if none) and the amount paid out.
	 */
	public void sendMine(ServerPlayer player, int status, int result, int paid) {
		if (!ServerPlayNetworking.canSend(player, RouletteNetworking.MinePayload.TYPE)) {
			return;
		}
		int[] mine = bets.get(player.getUUID());
		List<Integer> cells = new ArrayList<>(RouletteRules.SPOTS);
		for (int i = 0; i < RouletteRules.SPOTS; i++) {
			cells.add(mine == null ? 0 : mine[i]);
		}
		ServerPlayNetworking.send(player,
				new RouletteNetworking.MinePayload(worldPosition, cells, status, result, paid));
	}

	// ---- the clock ---------------------------------------------------------------------------

	public static void serverTick(Level level, BlockPos pos, BlockState state, RouletteBlockEntity be) {
		if (level instanceof ServerLevel server) {
			be.tick(server);
		}
	}

	private void tick(ServerLevel server) {
		if (phase == IDLE) {
			return;
		}
		long now = server.getGameTime();
		if (phase == BETTING) {
			// A tick once a second over the last three seconds of the window.
			long left = phaseEnd - now;
			// At 20 ticks per second this plays at 60, 40 and 20 ticks left.
			if (left > 0 && left <= 3 * 20 && left % 20 == 0) {
				server.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.BLOCKS, 0.6F, 1.0F);
			}
			// Uses <= rather than == so the window still closes if the exact end tick was missed.
			if (left <= 0) {
				phase = SPINNING;
				phaseStart = now;
				phaseEnd = now + ArcadeEconomy.ROULETTE_SPIN_TICKS;
				// Pockets run from 0 to 36.
				number = random.nextInt(37); // the result exists from now on; only the show waits
				server.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 0.8F, 0.9F);
				sync();
			}
		} else if (phase == SPINNING) {
			// The ball rattles less often and lower as the spin slows down.
			long t = now - phaseStart;
			float s = t / (float) ArcadeEconomy.ROULETTE_SPIN_TICKS;
			// The gap grows with the square of the progress s (0 to 1): 2 ticks at the start, 4 at
			// s = 0.5 and 11 at the end. Pitch falls from 1.9 to 1.2.
			int gap = 2 + (int)(s * s * 9);
			if (t % gap == 0) {
				server.playSound(null, worldPosition, SoundEvents.BAMBOO_HIT, SoundSource.BLOCKS, 0.35F, 1.9F - 0.7F * s);
			}
			// land moves the phase to RESULT, so it runs once per spin.
			if (now >= phaseEnd) {
				land(server, now);
			}
		} else if (now >= phaseEnd) {
			// The result has been shown: clear the table and go idle.
			Arrays.fill(table, 0);
			phase = IDLE;
			phaseStart = now;
			sync();
		}
	}

	/** Ball stops: show the pocket, pay every winner, tell the room. */
	private void land(ServerLevel server, long now) {
		phase = RESULT;
		phaseStart = now;
		phaseEnd = now + ArcadeEconomy.ROULETTE_RESULT_TICKS;
		// Newest first; the list is trimmed to HISTORY entries.
		history.add(0, number);
		while (history.size() > HISTORY) {
			history.remove(history.size() - 1);
		}
		double cx = worldPosition.getX() + 0.5;
		double cy = worldPosition.getY() + 0.95;
		double cz = worldPosition.getZ() + 0.5;
		server.playSound(null, worldPosition, SoundEvents.COPPER_HIT, SoundSource.BLOCKS, 0.7F, 1.4F);
		server.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS,
				0.7F, number == 0 ? 0.6F : 1.2F);
		boolean anyone = false;
		Map<UUID, Integer> winnings = new HashMap<>();
		for (Map.Entry<UUID, int[]> entry : bets.entrySet()) {
			ServerPlayer winner = server.getServer().getPlayerList().getPlayer(entry.getKey());
			if (winner == null) {
				continue; // offline: the stake is lost
			}
			int[] staked = entry.getValue();
			int payout = 0;
			boolean straightUp = false;
			for (int spot = 0; spot < RouletteRules.SPOTS; spot++) {
				if (staked[spot] > 0 && RouletteRules.wins(spot, number)) {
					payout += staked[spot] * RouletteRules.pays(spot);
					// Spots below 37 count as straight-up bets here.
					straightUp |= spot < 37;
				}
			}
			// Bets placed with infinite materials were never charged, so they pay no tickets.
			boolean pays = !free.contains(entry.getKey());
			if (!pays) {
				payout = 0;
			}
			winnings.put(entry.getKey(), payout);
			if (payout > 0) {
				anyone = true;
				ArcadeNetworking.giveTickets(winner, payout);
				ArcadeProgress.onRoulettePaid(winner, payout, straightUp);
				winner.sendOverlayMessage(Component.translatable("minigamesarcade.roulette.won", number, payout)
						.withStyle(ChatFormatting.GOLD));
				if (straightUp) {
					// A straight-up win is announced to everyone nearby.
					Component shout = Component.translatable("minigamesarcade.roulette.straight_broadcast",
							Component.literal(winner.getPlainTextName()).withStyle(ChatFormatting.AQUA),
							number, payout).withStyle(ChatFormatting.YELLOW);
					for (ServerPlayer eye : server.players()) {
						// Squared distances are compared, so this is a 24-block radius around the
						// table top.
						if (eye.distanceToSqr(cx, cy, cz) < 24 * 24) {
							eye.sendSystemMessage(shout);
						}
					}
				}
			} else {
				winner.sendOverlayMessage(Component.translatable("minigamesarcade.roulette.lost", number)
						.withStyle(ChatFormatting.GRAY));
			}
		}
		// The bets are cleared before the result is sent, so each player's row arrives as all
		// zeros together with the number and their payout.
		bets.clear();
		free.clear();
		players = 0;
		pot = 0;
		// The shared board keeps last round's chips through the result; it clears when the phase ends.
		for (Map.Entry<UUID, Integer> entry : winnings.entrySet()) {
			ServerPlayer winner = server.getServer().getPlayerList().getPlayer(entry.getKey());
			if (winner != null) {
				sendMine(winner, RouletteNetworking.OK, number, entry.getValue());
			}
		}
		if (anyone) {
			server.playSound(null, worldPosition, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.5F, 1.3F);
			server.sendParticles(ParticleTypes.WAX_ON, cx, cy, cz, 14, 0.3, 0.15, 0.3, 0);
		}
		sync();
	}

	private void sync() {
		setChanged();
		// Only the server pushes block updates; the client would have nothing to send.
		if (level != null && !level.isClientSide()) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
		}
	}

	// ---- persistence + client sync -----------------------------------------------------------

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		// Clamped to −1..36 so a corrupt value cannot produce an impossible pocket.
		number = Math.max(-1, Math.min(36, input.getIntOr("number", -1)));
		history.clear();
		input.read("history", Codec.INT.listOf()).ifPresent(history::addAll);
		// saveAdditional stores only number and history. After a world reload these keys are
		// absent, so the table comes back idle with an empty board. On the client they arrive
		// through getUpdateTag.
		phase = input.getIntOr("phase", IDLE);
		phaseStart = input.getLongOr("start", 0L);
		phaseEnd = input.getLongOr("end", 0L);
		players = input.getIntOr("players", 0);
		pot = input.getIntOr("pot", 0);
		Arrays.fill(table, 0);
		List<Integer> layoutCells = input.read("table", Codec.INT.listOf()).orElse(List.of());
		// Extra entries are ignored; a short list leaves the remaining spots at zero.
		for (int i = 0; i < Math.min(layoutCells.size(), table.length); i++) {
			table[i] = layoutCells.get(i);
		}
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putInt("number", number);
		output.store("history", Codec.INT.listOf(), List.copyOf(history));
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// The saved fields (number, history) come first. The round state is added only to the
		// client update, never to disk.
		CompoundTag tag = saveCustomOnly(registries);
		tag.putInt("phase", phase);
		tag.putLong("start", phaseStart);
		tag.putLong("end", phaseEnd);
		tag.putInt("players", players);
		tag.putInt("pot", pot);
		// The tag gets its own copy, not the live board.
		tag.putIntArray("table", table.clone());
		return tag;
	}
}
