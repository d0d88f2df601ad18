package com.example.network;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.GambaCompat;
import com.example.arcade.PlinkoSim;
import com.example.block.PlinkoMachineBlock;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Plinko protocol. Only the player's drop request (ball count and drop position) travels to the
 * server; the server picks a seed per ball, resolves its slot and sends back the seeds together
 * with the slots, golden flags and tickets won.
 */
public final class PlinkoNetworking {
	/**
	 * These are the status codes carried in ResultPayload.status.
	 */
	public static final int OK = 0;
	public static final int NO_FUNDS = 1;
	public static final int INVALID = 2;

	private PlinkoNetworking() {
	}

	public static void register() {
		PayloadTypeRegistry.clientboundPlay().register(OpenPayload.TYPE, OpenPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(ResultPayload.TYPE, ResultPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(DropPayload.TYPE, DropPayload.CODEC);

		ServerPlayNetworking.registerGlobalReceiver(DropPayload.TYPE, (payload, context) -> {
			ServerPlayer player = context.player();
			context.server().execute(() -> handleDrop(player, payload));
		});
		// The cooldown is the only per-player state, and it is dropped on disconnect, so
		// reconnecting clears it.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> LAST_DROP.remove(handler.player.getUUID()));
	}

	public static void open(ServerPlayer player, BlockPos pos) {
		if (SpectateNetworking.tryWatch(player, pos)) {
			return;
		}
		player.level().playSound(null, pos, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.5F, 1.5F);
		ServerPlayNetworking.send(player, new OpenPayload(pos.immutable()));
	}

	/**
	 * Failure replies reuse ResultPayload with the request's x2 and empty lists. Only status
	 * distinguishes them from a result.
	 */
	private static void fail(ServerPlayer player, DropPayload p, int status) {
		ServerPlayNetworking.send(player, new ResultPayload(p.pos(), status, p.x2(),
				List.of(), List.of(), List.of(), List.of()));
	}

	/**
	 * Validation, cooldown and payment all come before any randomness is drawn, so a rejected drop
	 * rolls nothing and takes nothing.
	 */
	private static void handleDrop(ServerPlayer player, DropPayload payload) {
		ServerLevel level = player.level();
		BlockPos pos = payload.pos();

		// count must equal one of the values in ArcadeEconomy.PLINKO_DROPS exactly; any other
		// value is refused as INVALID.
		boolean countOk = false;
		for (int c : ArcadeEconomy.PLINKO_DROPS) {
			countOk |= c == payload.count();
		}
		// x2 is in half units, so the accepted range of 8.0 to 152.0 means x2 from 16 to 304. For
		// example, x2 = 33 gives x = 16.5.
		double x = payload.x2() / 2.0;
		if (!countOk || x < 8.0 || x > 152.0 || !level.isLoaded(pos)
				|| !(level.getBlockState(pos).getBlock() instanceof PlinkoMachineBlock)
				|| !ArcadeNetworking.inReach(player, pos)) {
			fail(player, payload, INVALID);
			return;
		}

		long now = System.currentTimeMillis();
		Long last = LAST_DROP.get(player.getUUID());
		// A missing entry means no paid drop yet on this connection, so the first drop is never
		// throttled.
		if (last != null && now - last < ArcadeEconomy.PLINKO_DROP_COOLDOWN_MS) {
			fail(player, payload, INVALID);
			return;
		}

		boolean free = player.hasInfiniteMaterials();
		// Cost scales with the ball count. For example, five balls cost five times PLINKO_COST.
		int cost = ArcadeEconomy.PLINKO_COST * payload.count();
		if (!free && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), cost)) {
			fail(player, payload, NO_FUNDS);
			return;
		}
		// The drop time is recorded only after payment, so a drop that failed validation or funds
		// does not start the cooldown.
		LAST_DROP.put(player.getUUID(), now);

		// The four lists stay index-aligned: entry i in each describes ball i.
		List<Long> seeds = new ArrayList<>();
		List<Integer> slots = new ArrayList<>();
		List<Integer> golden = new ArrayList<>();
		List<Integer> tickets = new ArrayList<>();
		int total = 0;
		int bestBall = 0;
		boolean jackpot = false;
		for (int i = 0; i < payload.count(); i++) {
			long seed = RANDOM.nextLong();
			boolean gold = RANDOM.nextDouble() < ArcadeEconomy.PLINKO_GOLDEN_CHANCE;
			int slot = PlinkoSim.resolve(x, seed);
			int won = ArcadeEconomy.plinkoTickets(slot, gold);
			seeds.add(seed);
			slots.add(slot);
			golden.add(gold ? 1 : 0);
			tickets.add(won);
			total += won;
			bestBall = Math.max(bestBall, ArcadeEconomy.plinkoTickets(slot, gold));
			// A negative slot is excluded before indexing PLINKO_MULTIPLIERS. Any single ball in a
			// slot with a multiplier of 100 or more marks the whole drop as a jackpot.
			jackpot |= slot >= 0 && ArcadeEconomy.PLINKO_MULTIPLIERS[slot] >= 100;
		}
		if (total > 0) {
			ArcadeNetworking.giveTickets(player, total);
		}
		// The global board records the best single ball, not the drop total.
		if (bestBall > 0) {
			ArcadeGlobalScoresSavedData.get(level.getServer()).submit("plinko", player.getPlainTextName(), bestBall, level);
		}
		if (jackpot) {
			level.getServer().getPlayerList().broadcastSystemMessage(
					Component.translatable("minigamesarcade.plinko.jackpot_broadcast",
							Component.literal(player.getPlainTextName()).withStyle(ChatFormatting.AQUA))
							.withStyle(ChatFormatting.GOLD),
					false);
		}
		if (jackpot) {
			GambaCompat.bonus(player,
					GambaCompat.Occasion.TOP_TIER, free,
					Component.translatable("minigamesarcade.gamba.source.plinko"));
		}
		ArcadeProgress.onPlinkoDropped(player, payload.count(), free, total, jackpot);

		ServerPlayNetworking.send(player, new ResultPayload(pos, OK, payload.x2(), seeds, slots, golden, tickets));
	}

	public record OpenPayload(BlockPos pos) implements CustomPacketPayload {
		public static final Type<OpenPayload> TYPE = new Type<>(id("plinko_open"));
		public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC = StreamCodec.composite(
				BlockPos.STREAM_CODEC, OpenPayload::pos,
				OpenPayload::new);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/** x2 is the drop position doubled, so half steps fit an integer; count must be one of the allowed drop counts. */
	public record DropPayload(BlockPos pos, int x2, int count) implements CustomPacketPayload {
		public static final Type<DropPayload> TYPE = new Type<>(id("plinko_drop"));
		public static final StreamCodec<RegistryFriendlyByteBuf, DropPayload> CODEC = StreamCodec.composite(
				BlockPos.STREAM_CODEC, DropPayload::pos,
				ByteBufCodecs.VAR_INT, DropPayload::x2,
				ByteBufCodecs.VAR_INT, DropPayload::count,
				DropPayload::new);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	public record ResultPayload(BlockPos pos, int status, int x2, List<Long> seeds, List<Integer> slots,
			List<Integer> golden, List<Integer> tickets) implements CustomPacketPayload {
		public static final Type<ResultPayload> TYPE = new Type<>(id("plinko_result"));
		public static final StreamCodec<RegistryFriendlyByteBuf, ResultPayload> CODEC = StreamCodec.composite(
				BlockPos.STREAM_CODEC, ResultPayload::pos,
				ByteBufCodecs.VAR_INT, ResultPayload::status,
				ByteBufCodecs.VAR_INT, ResultPayload::x2,
				LONGS, ResultPayload::seeds,
				INTS, ResultPayload::slots,
				INTS, ResultPayload::golden,
				INTS, ResultPayload::tickets,
				ResultPayload::new);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/**
	 * list(16) caps each encoded list at 16 entries, so no count in PLINKO_DROPS may exceed 16 or
	 * the result cannot be sent.
	 */
	private static final StreamCodec<RegistryFriendlyByteBuf, List<Long>> LONGS =
			ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(16)).cast();
	private static final StreamCodec<RegistryFriendlyByteBuf, List<Integer>> INTS =
			ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(16)).cast();

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Map<UUID, Long> LAST_DROP = new ConcurrentHashMap<>();

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("minigamesarcade", path);
	}
}
