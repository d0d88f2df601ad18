package com.example.network;

import com.example.MiniGamesArcade;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.ArcadeScoresSavedData;
import com.example.arcade.GambaCompat;
import com.example.arcade.PinballRules;
import com.example.arcade.ScoreEntry;
import com.example.block.PinballMachineBlock;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Server side of the pinball protocol. The client plays the round and reports only the result. The
 * server guards it with a one-shot token, a per-player session tied to one machine, a start
 * cooldown and a plausibility check of score against elapsed time.
 */
public final class PinballNetworking {
	private PinballNetworking() {
	}

	public static void register() {
		PayloadTypeRegistry.clientboundPlay().register(OpenPayload.TYPE, OpenPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(StartedPayload.TYPE, StartedPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(ResultPayload.TYPE, ResultPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(StartPayload.TYPE, StartPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(SubmitPayload.TYPE, SubmitPayload.CODEC);

		// Payloads are handed to the server executor before handling, so levels, inventories and
		// saved data are only touched on the server thread.
		ServerPlayNetworking.registerGlobalReceiver(StartPayload.TYPE, (payload, context) -> {
			ServerPlayer player = context.player();
			context.server().execute(() -> handleStart(player, payload));
		});
		ServerPlayNetworking.registerGlobalReceiver(SubmitPayload.TYPE, (payload, context) -> {
			ServerPlayer player = context.player();
			context.server().execute(() -> handleSubmit(player, payload));
		});
		// The session is dropped on disconnect, so an outstanding token cannot be redeemed after
		// the player leaves.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> SESSIONS.remove(handler.player.getUUID()));
	}

	public static void open(ServerPlayer player, BlockPos pos) {
		// A player who ends up spectating gets no new session, so their start and submit requests
		// do not validate against this machine.
		if (SpectateNetworking.tryWatch(player, pos)) {
			return;
		}
		// lastStartMs is carried over from the old session so that closing and reopening the
		// machine does not reset the start cooldown.
		Session previous = SESSIONS.get(player.getUUID());
		Session session = new Session(player.level().dimension(), pos.immutable());
		session.lastStartMs = previous != null ? previous.lastStartMs : 0L;
		SESSIONS.put(player.getUUID(), session);
		player.level().playSound(null, pos, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.5F, 1.6F);
		ServerPlayNetworking.send(player, new OpenPayload(pos.immutable(), personalBest(player), top(player, pos),
				ArcadeJackpotSavedData.get(player.level().getServer()).pot()));
	}

	private static List<ScoreEntry> top(ServerPlayer player, BlockPos pos) {
		return List.copyOf(ArcadeScoresSavedData.get(player.level()).top(pos, "pinball"));
	}

	private static ResultPayload rejected(ServerPlayer player, BlockPos pos) {
		return new ResultPayload(pos, false, 0, personalBest(player), top(player, pos), -1, 0);
	}

	/**
	 * A request counts only for the machine the session was opened on and only in that dimension.
	 * The block must still be a pinball machine and the player within reach. isLoaded is checked
	 * before getBlockState so a stale position never asks for an unloaded chunk.
	 */
	private static boolean valid(ServerPlayer player, @Nullable Session session, BlockPos pos) {
		ServerLevel level = player.level();
		return session != null
				&& session.pos.equals(pos)
				&& session.dimension.equals(level.dimension())
				&& level.isLoaded(pos)
				&& level.getBlockState(pos).getBlock() instanceof PinballMachineBlock
				&& ArcadeNetworking.inReach(player, pos);
	}

	private static void handleStart(ServerPlayer player, StartPayload payload) {
		Session session = SESSIONS.get(player.getUUID());
		if (!valid(player, session, payload.pos())) {
			ServerPlayNetworking.send(player, new StartedPayload(payload.pos(), START_INVALID, 0L));
			return;
		}
		long now = System.currentTimeMillis();
		// The cooldown is checked before payment, so a start rejected here costs nothing.
		if (now - session.lastStartMs < ArcadeEconomy.START_COOLDOWN_MS) {
			ServerPlayNetworking.send(player, new StartedPayload(payload.pos(), START_INVALID, 0L));
			return;
		}
		boolean free = player.hasInfiniteMaterials();
		if (!free && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), ArcadeEconomy.PINBALL_COST)) {
			ServerPlayNetworking.send(player, new StartedPayload(payload.pos(), START_NO_FUNDS, 0L));
			return;
		}
		// Zero means "no round in progress" in Session.token, so it is never handed out as a
		// token.
		long token;
		do {
			token = RANDOM.nextLong();
		} while (token == 0L);
		session.token = token;
		session.startMs = now;
		session.free = free;
		// The cooldown starts only once a start has been paid for or is free.
		session.lastStartMs = now;
		if (!free) {
			// Only paid starts feed the shared jackpot pot.
			ArcadeJackpotSavedData.get(player.level().getServer()).add(2);
		}
		ArcadeProgress.onPinballStarted(player, free);
		player.level().playSound(null, payload.pos(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.5F, 1.4F);
		ServerPlayNetworking.send(player, new StartedPayload(payload.pos(), free ? START_FREE : START_OK, token));
	}

	private static void handleSubmit(ServerPlayer player, SubmitPayload payload) {
		Session session = SESSIONS.get(player.getUUID());
		BlockPos pos = payload.pos();
		// Stale, replayed or unknown tokens are ignored without a reply.
		if (session == null || session.token == 0L || payload.token() != session.token) {
			return;
		}
		// The token is cleared before any further check, so each token settles at most one result,
		// even when that result is a rejection.
		session.token = 0L;
		if (!valid(player, session, pos)) {
			ServerPlayNetworking.send(player, rejected(player, pos));
			return;
		}
		// Elapsed time is measured from the server-side start time, so the client cannot claim a
		// longer round than it had.
		long elapsed = System.currentTimeMillis() - session.startMs;
		int score = payload.score();
		int flags = payload.flags();
		if (!PinballRules.plausible(score, payload.jackpots(), flags, elapsed)) {
			MiniGamesArcade.LOGGER.warn("Rejected implausible pinball score {} ({} jackpots, flags {}) from {} after {} ms",
					score, payload.jackpots(), flags, player.getPlainTextName(), elapsed);
			ServerPlayNetworking.send(player, rejected(player, pos));
			return;
		}
		int tickets = ArcadeEconomy.pinballTickets(score);
		if (tickets > 0) {
			ArcadeNetworking.giveTickets(player, tickets);
			player.level().playSound(null, pos,
					tickets >= 25 ? SoundEvents.PLAYER_LEVELUP : SoundEvents.EXPERIENCE_ORB_PICKUP,
					SoundSource.BLOCKS, 0.6F, 1.2F);
		}
		String name = player.getPlainTextName();
		// A score of zero goes on neither board, and rank -1 means nothing was ranked.
		int rank = score > 0 ? ArcadeScoresSavedData.get(player.level())
				.submit(pos, "pinball", name, score) : -1;
		if (score > 0) {
			ArcadeGlobalScoresSavedData.get(player.level().getServer())
					.submit("pinball", name, score,
					player.level());
		}
		// The last entry of PINBALL_TIERS is taken as the top tier.
		boolean topTier = score >= ArcadeEconomy.PINBALL_TIERS.get(ArcadeEconomy.PINBALL_TIERS.size() - 1).minScore();
		int jackpot = 0;
		// Free plays can reach the top tier but never draw from the jackpot pot.
		if (topTier && !session.free) {
			jackpot = ArcadeNetworking.claimJackpot(player, "pinball",
					"minigamesarcade.gamba.source.pinball");
		}
		if (topTier) {
			GambaCompat.bonus(player,
					jackpot > 0 ? GambaCompat.Occasion.JACKPOT
							: GambaCompat.Occasion.TOP_TIER,
					session.free,
					Component.translatable("minigamesarcade.gamba.source.pinball"));
		}
		ArcadeProgress.onPinballFinished(player, score, payload.jackpots(), flags, tickets + jackpot);
		// personalBest finds the player only if their name is on the global board, so the new
		// score is folded in to avoid reporting a lower best.
		ServerPlayNetworking.send(player, new ResultPayload(pos, true, tickets, Math.max(score, personalBest(player)),
				top(player, pos), rank, jackpot));
	}

	/**
	 * This matches by plain display name against the global top list and returns 0 when the player
	 * is not on it.
	 */
	private static int personalBest(ServerPlayer player) {
		for (ScoreEntry e
				: ArcadeGlobalScoresSavedData.get(player.level().getServer()).top("pinball")) {
			if (e.name().equals(player.getPlainTextName())) {
				return e.score();
			}
		}
		return 0;
	}

	/**
	 * These are the status codes carried in StartedPayload. ok() accepts only START_OK and
	 * START_FREE.
	 */
	public static final int START_OK = 0;
	public static final int START_FREE = 1;
	public static final int START_NO_FUNDS = 2;
	public static final int START_INVALID = 3;

	private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
	private static final SecureRandom RANDOM = new SecureRandom();

	public record OpenPayload(BlockPos pos, int best, List<ScoreEntry> top, int pot)
			implements CustomPacketPayload {
		public static final Type<OpenPayload> TYPE = new Type<>(id("pinball_open"));
		public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC = StreamCodec.composite(
				BlockPos.STREAM_CODEC, OpenPayload::pos,
				ByteBufCodecs.VAR_INT, OpenPayload::best,
				BOARD_CODEC, OpenPayload::top,
				ByteBufCodecs.VAR_INT, OpenPayload::pot,
				OpenPayload::new);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	public record StartPayload(BlockPos pos) implements CustomPacketPayload {
		public static final Type<StartPayload> TYPE = new Type<>(id("pinball_start"));
		public static final StreamCodec<RegistryFriendlyByteBuf, StartPayload> CODEC = StreamCodec.composite(
				BlockPos.STREAM_CODEC, StartPayload::pos,
				StartPayload::new);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	public record StartedPayload(BlockPos pos, int status, long token) implements CustomPacketPayload {
		public static final Type<StartedPayload> TYPE = new Type<>(id("pinball_started"));
		public static final StreamCodec<RegistryFriendlyByteBuf, StartedPayload> CODEC = StreamCodec.composite(
				BlockPos.STREAM_CODEC, StartedPayload::pos,
				ByteBufCodecs.VAR_INT, StartedPayload::status,
				ByteBufCodecs.LONG, StartedPayload::token,
				StartedPayload::new);

		public boolean ok() {
			return status == START_OK || status == START_FREE;
		}

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	public record SubmitPayload(BlockPos pos, long token, int score, int jackpots, int flags)
			implements CustomPacketPayload {
		public static final Type<SubmitPayload> TYPE = new Type<>(id("pinball_submit"));
		public static final StreamCodec<RegistryFriendlyByteBuf, SubmitPayload> CODEC = StreamCodec.composite(
				BlockPos.STREAM_CODEC, SubmitPayload::pos,
				ByteBufCodecs.LONG, SubmitPayload::token,
				ByteBufCodecs.VAR_INT, SubmitPayload::score,
				ByteBufCodecs.VAR_INT, SubmitPayload::jackpots,
				ByteBufCodecs.VAR_INT, SubmitPayload::flags,
				SubmitPayload::new);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	public record ResultPayload(BlockPos pos, boolean accepted, int tickets, int best, List<ScoreEntry> top,
			int rank, int jackpot) implements CustomPacketPayload {
		public static final Type<ResultPayload> TYPE = new Type<>(id("pinball_result"));
		public static final StreamCodec<RegistryFriendlyByteBuf, ResultPayload> CODEC = StreamCodec.composite(
				BlockPos.STREAM_CODEC, ResultPayload::pos,
				ByteBufCodecs.BOOL, ResultPayload::accepted,
				ByteBufCodecs.VAR_INT, ResultPayload::tickets,
				ByteBufCodecs.VAR_INT, ResultPayload::best,
				BOARD_CODEC, ResultPayload::top,
				ByteBufCodecs.VAR_INT, ResultPayload::rank,
				ByteBufCodecs.VAR_INT, ResultPayload::jackpot,
				ResultPayload::new);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/**
	 * Encoding or decoding a board longer than ScoreEntry.BOARD_SIZE fails.
	 */
	private static final StreamCodec<RegistryFriendlyByteBuf, List<ScoreEntry>> BOARD_CODEC =
			ScoreEntry.STREAM_CODEC.apply(ByteBufCodecs.list(ScoreEntry.BOARD_SIZE)).cast();

	private static final class Session {
		final ResourceKey<Level> dimension;
		final BlockPos pos;
		long token;
		long startMs;
		boolean free;
		long lastStartMs;

		Session(ResourceKey<Level> dimension, BlockPos pos) {
			this.dimension = dimension;
			this.pos = pos;
		}
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("minigamesarcade", path);
	}
}
