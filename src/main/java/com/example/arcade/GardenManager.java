/*
 * Runs Garden Defense games on the server from start to payout. open sends the machine screen,
 * start charges the player and stores a Session holding a random token and seed, and submit
 * consumes that session, replays the submitted actions through GardenSim and applies coins,
 * unlocks, tickets and jackpots only if the replay passes every check. buy spends saved coins on
 * slots or cards. The two static maps, SESSIONS and LAST_START, are keyed by player UUID and
 * cleared on disconnect. A server tick hook also drops sessions older than a fixed age.
 */
package com.example.arcade;

import com.example.MiniGamesArcade;
import com.example.block.GardenDefenseBlock;
import com.example.block.TallMachineBlock;
import com.example.network.ArcadeNetworking;
import com.example.network.GardenNetworking;
import com.example.network.SpectateNetworking;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

/**
 * Server side of Garden Defense. The machine is run by the server — every run gets a secret token, a seed
 * and a level. The finished placement log is replayed through {@link GardenSim} and only paid out when the replay
 * is valid.
 */
public final class GardenManager {
	private GardenManager() {}

	/**
	 * One pending run per player: where it was started, which level and loadout bitmask, the seed
	 * and token handed out, the start time in milliseconds, and whether it was free.
	 */
	private record Session(UUID player, ResourceKey<Level> dimension, BlockPos pos, int level, int loadout,
			long seed, long token, long startMs, boolean free) {}

	private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	/** Wall-clock of the last game handed out, to throttle starts. */
	private static final Map<UUID, Long> LAST_START = new HashMap<>();

	/** Server ticks counted, used to sweep stale sessions every 200 ticks. */
	private static long serverTicks;

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(GardenManager::tick);
		// Disconnecting drops both the pending run and the start cooldown, so a run cannot be
		// submitted after reconnecting.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			SESSIONS.remove(handler.player.getUUID());
			LAST_START.remove(handler.player.getUUID());
		});
	}

	/**
	 * Only the lower half of the two-block machine counts, so every position check in this class
	 * must use the lower block's position.
	 */
	private static boolean isMachine(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		return state.getBlock() instanceof GardenDefenseBlock
				&& state.getValue(TallMachineBlock.HALF) == DoubleBlockHalf.LOWER;
	}

	/** The syncable mirror of one player's progress. */
	public static GardenNetworking.View view(GardenProgressSavedData.Progress p) {
		// The best-scores array is cloned so the view does not share the live saved array.
		return new GardenNetworking.View(p.unlocked, p.cards, p.coins, p.slots, p.loadout, p.beaten,
				p.best.clone());
	}

	private static GardenProgressSavedData.Progress progress(ServerPlayer player) {
		return GardenProgressSavedData.get(player.level().getServer()).of(player.getUUID());
	}

	public static void open(ServerPlayer player, BlockPos pos) {
		// A spectate attempt takes priority; when it succeeds, the game screen is not opened.
		if (SpectateNetworking.tryWatch(player, pos)) return;
		ServerLevel level = player.level();
		if (!isMachine(level, pos) || !ArcadeNetworking.inReach(player, pos)) return;
		level.playSound(null, pos, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.5F, 1.4F);
		// Sends the cost of the first and the last level alongside the progress view and the top
		// scores for this machine.
		ServerPlayNetworking.send(player, new GardenNetworking.OpenPayload(pos.immutable(),
				view(progress(player)), ArcadeEconomy.gardenCost(0), ArcadeEconomy.gardenCost(GardenSim.LEVEL_COUNT - 1),
				ArcadeScoresSavedData.get(level).top(pos, ArcadeGame.GARDEN_DEFENSE.id())));
	}

	/**
	 * A refusal carries zero as its token, seed and loadout, and a real session token is never
	 * zero, so a zero token marks a start that did not happen.
	 */
	private static void reply(ServerPlayer player, GardenNetworking.StartPayload p, int status) {
		ServerPlayNetworking.send(player, new GardenNetworking.StartedPayload(p.pos(), status, 0L, p.level(), 0L, 0));
	}

	public static void start(ServerPlayer player, GardenNetworking.StartPayload p) {
		ServerLevel level = player.level();
		BlockPos pos = p.pos();
		// Status 3 covers requests that are malformed or out of reach, a level index outside
		// 0..LEVEL_COUNT-1, an empty loadout and a start within the cooldown. Status 4 means the
		// level is not yet unlocked, and status 2 means payment failed.
		if (!level.isLoaded(pos) || !isMachine(level, pos) || !ArcadeNetworking.inReach(player, pos)
				|| p.level() < 0 || p.level() >= GardenSim.LEVEL_COUNT) {
			reply(player, p, 3);
			return;
		}
		GardenProgressSavedData data = GardenProgressSavedData.get(level.getServer());
		GardenProgressSavedData.Progress prog = data.of(player.getUUID());
		if (p.level() > prog.unlocked) {
			reply(player, p, 4);
			return;
		}
		// The loadout is re-validated here; an empty result is refused.
		int loadout = prog.validLoadout(p.loadout());
		if (loadout == 0) {
			reply(player, p, 3);
			return;
		}
		long now = System.currentTimeMillis();
		Long last = LAST_START.get(player.getUUID());
		// The cooldown is checked before payment, so a throttled start costs nothing.
		if (last != null && now - last < ArcadeEconomy.START_COOLDOWN_MS) {
			reply(player, p, 3);
			return;
		}
		int cost = ArcadeEconomy.gardenCost(p.level());
		boolean free = player.hasInfiniteMaterials();
		if (!free && !ArcadeNetworking.payPlay(player, cost)) {
			reply(player, p, 2);
			return;
		}
		long token, seed;
		// Loops until the token is non-zero, keeping it distinct from the zero sent in refusals.
		do {
			token = RANDOM.nextLong();
		} while (token == 0L);
		seed = RANDOM.nextLong();
		// A new start replaces any earlier pending session for this player, so only the latest
		// token can be submitted.
		SESSIONS.put(player.getUUID(), new Session(player.getUUID(), level.dimension(), pos.immutable(), p.level(),
				loadout, seed, token, now, free));
		LAST_START.put(player.getUUID(), now);
		prog.loadout = loadout;
		data.changed();
		ArcadeNetworking.recordPaidRun(player, ArcadeGame.GARDEN_DEFENSE, free);
		// Only the part of the price above the game's base cost feeds the jackpot. For example, a
		// cost of 5 with a base of 2 adds 3 * JACKPOT_PER_TOKEN. Free runs add nothing.
		if (cost > ArcadeGame.GARDEN_DEFENSE.cost() && !free) {
			ArcadeJackpotSavedData.get(level.getServer()).add((cost - ArcadeGame.GARDEN_DEFENSE.cost()) * ArcadeEconomy.JACKPOT_PER_TOKEN);
		}
		level.playSound(null, pos, SoundEvents.ZOMBIE_AMBIENT, SoundSource.BLOCKS, 0.6F, 1.3F);
		ServerPlayNetworking.send(player, new GardenNetworking.StartedPayload(pos.immutable(), free ? 1 : 0, token,
				p.level(), seed, loadout));
	}

	private static void reject(ServerPlayer player, Session s, String reason) {
		// The level is logged one-based, so index 0 shows as level 1.
		MiniGamesArcade.LOGGER.warn("Rejected Garden Defense run from {} (level {}): {}",
				player.getPlainTextName(), s.level + 1, reason);
		ServerPlayNetworking.send(player, new GardenNetworking.ResultPayload(s.pos, false, false, s.level, 0,
				0, 0, 0, -1, false, view(progress(player))));
	}

	public static void submit(ServerPlayer player, GardenNetworking.SubmitPayload p) {
		Session s = SESSIONS.get(player.getUUID());
		// A wrong token or position is ignored silently. The session is removed before any further
		// check, so each token can be submitted at most once, even if the run is then rejected.
		if (s == null || s.token != p.token() || !s.pos.equals(p.pos())) return;
		SESSIONS.remove(player.getUUID());
		MinecraftServer server = player.level().getServer();
		ServerLevel level = server.getLevel(s.dimension);
		long elapsed = System.currentTimeMillis() - s.startMs;
		// The player must still be in the same dimension and within 12 blocks of the machine
		// centre, compared as a squared distance of 144.
		if (level == null || !player.level().dimension().equals(s.dimension)
				|| !isMachine(level, s.pos)
				|| player.distanceToSqr(Vec3.atCenterOf(s.pos)) > 12.0 * 12.0) {
			reject(player, s, "left the machine");
			return;
		}

		GardenSim.Result r = GardenSim.replay(s.level, s.seed, GardenSim.cardsOf(s.loadout), p.actions(), p.endTick());
		if (!r.valid()) { reject(player, s, r.reason()); return; }
		// Each simulated tick is assumed to take 50 ms. For example, a 1200-tick replay needs at
		// least 60,000 ms times GARDEN_MIN_TIME_FRACTION of real time since start.
		if (elapsed < r.ticks() * 50L * ArcadeEconomy.GARDEN_MIN_TIME_FRACTION) {
			reject(player, s, "too fast (" + elapsed + " ms for " + r.ticks() + " ticks)");
			return;
		}
		if (r.score() > GardenSim.scoreCap(s.level)) {
			reject(player, s, "score " + r.score() + " above the level cap " + GardenSim.scoreCap(s.level));
			return;
		}

		GardenProgressSavedData data = GardenProgressSavedData.get(server);
		GardenProgressSavedData.Progress prog = data.of(player.getUUID());
		boolean beatenBefore = prog.beat(s.level);
		// Kill, wave and sun coins are always paid in full. The win coins are scaled by
		// GARDEN_REPLAY_COIN_FRACTION when prog.beat returns true, and are then rounded.
		int coins = r.killCoins() + r.waveCoins() + r.sunCoins() + (int) Math.round(r.winCoins() * (beatenBefore ? ArcadeEconomy.GARDEN_REPLAY_COIN_FRACTION : 1.0));
		// The balance is capped at GARDEN_MAX_COINS, and anything over the cap is lost.
		prog.coins = Math.min(ArcadeEconomy.GARDEN_MAX_COINS, prog.coins + coins);
		prog.best[s.level] = Math.max(prog.best[s.level], r.score());
		boolean unlockedNext = false;
		boolean last = s.level == GardenSim.LEVEL_COUNT - 1;
		if (r.won()) {
			// One bit per level index. For example, winning level index 2 sets bit value 4.
			prog.beaten |= 1 << s.level;
			// Winning the last level unlocks nothing, and unlocking never moves backwards when an
			// earlier level is replayed.
			if (!last && prog.unlocked < s.level + 1) {
				prog.unlocked = s.level + 1;
				unlockedNext = true;
			}
		}
		data.changed();

		int tickets = ArcadeEconomy.gardenTickets(s.level, r.won(), r.wavesCleared());
		if (tickets > 0) ArcadeNetworking.giveTickets(player, tickets);

		int jackpot = 0;
		boolean bossLevel = GardenSim.LEVELS[s.level].bosses().length > 0;
		// The jackpot can only be claimed by a paid win of the final level.
		if (r.won() && last && !s.free) jackpot = ArcadeNetworking.claimJackpot(player, ArcadeGame.GARDEN_DEFENSE);
		if (r.won() && (last || bossLevel)) {
			GambaCompat.bonus(player, jackpot > 0 ? GambaCompat.Occasion.JACKPOT : GambaCompat.Occasion.TOP_TIER,
					s.free, Component.translatable("minigamesarcade.game.garden_defense"));
		}
		// The returned rank is sent to the client with the result.
		int rank = ArcadeNetworking.finishExternalRun(player, s.pos, ArcadeGame.GARDEN_DEFENSE, r.score(),
				tickets, jackpot, s.free);
		// CROP_PROTECTOR_LEVEL is compared one-based, so it is checked against the level index
		// plus one.
		if (r.won() && s.level + 1 >= ArcadeEconomy.CROP_PROTECTOR_LEVEL) ArcadeProgress.award(player, "crop_protector", "score");
		if (r.won() && last) ArcadeProgress.award(player, "lawn_legend", "won");

		// Sound and particles are played one block above the machine's lower half.
		Vec3 at = Vec3.atCenterOf(s.pos.above());
		if (r.won()) {
			level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.8F, 1.1F);
			level.sendParticles(ParticleTypes.HAPPY_VILLAGER, at.x, at.y + 0.4, at.z, 14, 0.4, 0.3, 0.4, 0.1);
		} else {
			level.playSound(null, at.x, at.y, at.z, SoundEvents.ZOMBIE_AMBIENT, SoundSource.BLOCKS, 0.7F, 0.8F);
		}
		net.minecraft.network.chat.Component levelName = net.minecraft.network.chat.Component.translatable(
				"minigamesarcade.garden.level." + GardenSim.LEVELS[s.level].id());
		player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(r.won()
				? "minigamesarcade.garden.chat.won" : "minigamesarcade.garden.chat.lost",
				s.level + 1, levelName, r.score(), coins, tickets)
				.withStyle(r.won() ? ChatFormatting.GREEN : ChatFormatting.GRAY));

		ServerPlayNetworking.send(player, new GardenNetworking.ResultPayload(s.pos, true, r.won(), s.level,
				r.score(), coins, tickets, jackpot, rank, unlockedNext, view(prog)));
	}

	public static void buy(ServerPlayer player, GardenNetworking.BuyPayload p) {
		ServerLevel level = player.level();
		if (!level.isLoaded(p.pos()) || !isMachine(level, p.pos()) || !ArcadeNetworking.inReach(player, p.pos())) return;
		GardenProgressSavedData data = GardenProgressSavedData.get(level.getServer());
		GardenProgressSavedData.Progress prog = data.of(player.getUUID());
		int msg;
		// Item 100 stands for buying a slot rather than a card. A negative slot price means no
		// further slot can be bought and yields status 3.
		if (p.item() == 100) {
			int price = ArcadeEconomy.gardenSlotPrice(prog.slots);
			if (price < 0) msg = 3;
			else if (prog.coins < price) msg = 2;
			else {
				prog.coins -= price;
				prog.slots++;
				msg = 1;
			}
		} else if (!prog.forSale(p.item())) {
			msg = 3;
		} else {
			int price = ArcadeEconomy.GARDEN_CARD_PRICE[p.item()];
			if (prog.coins < price) msg = 2;
			else {
				prog.coins -= price;
				// Cards are a bitmask indexed by item number, the same indexing GARDEN_CARD_PRICE
				// uses.
				prog.cards |= 1 << p.item();
				// Equip the new card right away if a slot is free.
				if (Integer.bitCount(prog.loadout) < prog.slots) prog.loadout |= 1 << p.item();
				msg = 1;
			}
		}
		// Only a successful purchase is saved and plays a sound. The updated view and status are
		// sent back in every case.
		if (msg == 1) {
			data.changed();
			level.playSound(null, p.pos(), SoundEvents.VILLAGER_YES, SoundSource.BLOCKS, 0.6F, 1.2F);
		}
		ServerPlayNetworking.send(player, new GardenNetworking.ProgressPayload(p.pos(), view(prog), msg));
	}

	private static void tick(MinecraftServer server) {
		serverTicks++;
		// The sweep runs every 200 server ticks and is skipped when no session is pending.
		if (serverTicks % 200L != 0L || SESSIONS.isEmpty()) return;
		long now = System.currentTimeMillis();
		// 1,320,000 ms is 22 minutes. A session older than that is dropped, and a later submit for
		// it is ignored.
		final long max = 1320000L;
		SESSIONS.values().removeIf(s -> now - s.startMs > max);
	}
}
