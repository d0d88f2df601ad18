package com.example.network;

import com.example.MiniGamesArcade;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.PhotoFrames;
import com.example.block.PhotoBoothBlock;
import com.example.block.TallMachineBlock;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.MapItemColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/**
 * The photo booth, server side.
 *
 * <p>The client opens a capture session at a booth, takes the shots, and uploads each one as a
 * 16384-byte buffer of map colour indices. The server charges tokens when the session starts, checks
 * that each upload arrives in order, from within reach of the booth and within the rate limits, then
 * frames it and prints it onto a locked map item.</p>
 *
 * <p>Sessions that are cancelled, replaced, abandoned on disconnect or left open too long are closed;
 * if nothing was shot yet, the tokens are refunded.</p>
 */
public final class PhotoNetworking {
	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("minigamesarcade", path);
	}

	/** Booth verdicts. */
	public static final int OK = 0;
	/**
	 * These values travel as VAR_INT in BeginPayload, so renumbering changes their meaning on the
	 * wire.
	 */
	public static final int FREE = 1;
	public static final int NO_FUNDS = 2;
	public static final int BUSY = 3;
	public static final int INVALID = 4;
	public static final int COOLDOWN = 5;

	/** Upload verdicts. */
	public static final int PRINT_OK = 0;
	/**
	 * Sent as VAR_INT in PrintedPayload; renumbering changes their meaning on the wire.
	 */
	public static final int PRINT_REJECTED = 1;
	public static final int PRINT_RATE_LIMITED = 2;

	/** At least 1.5 seconds between uploads per player, at most a dozen per minute. */
	private static final int RATE_PER_MINUTE = 12;
	private static final long RATE_MIN_GAP_MS = 1500;
	/** Base lifetime of a session; each shot adds eight seconds on top. */
	private static final long SESSION_MS = 60_000;

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
	private static final Map<UUID, Long> LAST_SESSION = new ConcurrentHashMap<>();
	private static final Map<UUID, Deque<Long>> UPLOADS = new ConcurrentHashMap<>();

	/** The short date stamped on the prints. */
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd.MM.yy", Locale.ROOT);
	/**
	 * The UK locale fixes the month abbreviation used in the lore date.
	 */
	private static final DateTimeFormatter LONG_DATE = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.UK);

	private PhotoNetworking() {
	}

	public static void register() {
		PayloadTypeRegistry.clientboundPlay().register(OpenPayload.TYPE, OpenPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(BeginPayload.TYPE, BeginPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(PrintedPayload.TYPE, PrintedPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(StartPayload.TYPE, StartPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(ShotPayload.TYPE, ShotPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(CancelPayload.TYPE, CancelPayload.CODEC);

		ServerPlayNetworking.registerGlobalReceiver(StartPayload.TYPE, (payload, context) -> {
			ServerPlayer player = context.player();
			// Packets arrive off the server thread; the handlers run on it, since they touch the
			// level and the session map.
			context.server().execute(() -> handleStart(player, payload));
		});
		ServerPlayNetworking.registerGlobalReceiver(ShotPayload.TYPE, (payload, context) -> {
			ServerPlayer player = context.player();
			context.server().execute(() -> handleShot(player, payload));
		});
		ServerPlayNetworking.registerGlobalReceiver(CancelPayload.TYPE, (payload, context) -> {
			ServerPlayer player = context.player();
			context.server().execute(() -> {
				Session current = SESSIONS.get(player.getUUID());
				// A cancel carrying an older token is ignored, so it cannot close a session
				// started after it.
				if (current != null && current.token == payload.token()) {
					close(player, current);
				}
			});
		});

		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			// Drop the player's session (refunding if nothing was shot yet) and their upload history.
			Session current = SESSIONS.get(handler.player.getUUID());
			if (current != null) {
				close(handler.player, current);
			}
			// The upload history goes with the player; the cooldown timestamp in LAST_SESSION is
			// kept.
			UPLOADS.remove(handler.player.getUUID());
		});
		ServerTickEvents.END_SERVER_TICK.register(PhotoNetworking::tick);
	}

	/** Plays the booth sound and tells the client to open its capture screen. */
	public static void openBooth(ServerPlayer player, BlockPos lowerPos) {
		player.level().playSound(
				null, lowerPos, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.5F, 1.6F
		);
		ServerPlayNetworking.send(player, new OpenPayload(lowerPos.immutable()));
	}

	/**
	 * Only the lower half of a booth counts, so sessions are always keyed to the lower block, the
	 * same position openBooth sends to the client.
	 */
	private static boolean isBooth(ServerLevel level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		return state.getBlock() instanceof PhotoBoothBlock && state.getValue(TallMachineBlock.HALF) == DoubleBlockHalf.LOWER;
	}

	private static String stamp() {
		return LocalDate.now().format(STAMP);
	}

	// --- start -----------------------------------------------------------------------------------

	private static void handleStart(ServerPlayer player, StartPayload payload) {
		ServerLevel level = player.level();
		BlockPos pos = payload.pos().immutable();
		String date = stamp();

		if (!level.isLoaded(pos) || !isBooth(level, pos) || !ArcadeNetworking.inReach(player, pos)
				|| payload.style() < 0 || payload.style() >= PhotoFrames.styles()) {
			ServerPlayNetworking.send(player, new BeginPayload(INVALID, 0, 0, date));
			return;
		}

		long now = System.currentTimeMillis();
		Long last = LAST_SESSION.get(player.getUUID());
		if (last != null && now - last < ArcadeEconomy.PHOTO_SESSION_COOLDOWN_MS) {
			ServerPlayNetworking.send(player, new BeginPayload(COOLDOWN, 0, 0, date));
			return;
		}
		// One session per booth: another player's open session makes it busy.
		for (Map.Entry<UUID, Session> entry : SESSIONS.entrySet()) {
			Session other = entry.getValue();
			// The player's own session is skipped here, so restarting at the same booth replaces
			// it rather than reporting busy.
			if (!entry.getKey().equals(player.getUUID()) && other.pos.equals(pos)
					&& other.dimension.equals(level.dimension())) {
				ServerPlayNetworking.send(player, new BeginPayload(BUSY, 0, 0, date));
				return;
			}
		}
		// Never two sessions for one player: a superseded one refunds here if nothing was shot yet.
		Session previous = SESSIONS.get(player.getUUID());
		if (previous != null) {
			close(player, previous);
		}

		int shots = payload.strip() ? ArcadeEconomy.PHOTO_STRIP_SHOTS : 1;
		int cost = payload.strip() ? ArcadeEconomy.PHOTO_STRIP_COST : ArcadeEconomy.PHOTO_COST;
		// Players with infinite materials get a session without paying and are told FREE instead
		// of OK.
		boolean free = player.hasInfiniteMaterials();

		if (!free && cost > 0 && !ArcadeNetworking.payPlay(player, cost)) {
			ServerPlayNetworking.send(player, new BeginPayload(NO_FUNDS, 0, 0, date));
			return;
		}

		// The cooldown starts only after payment succeeds; invalid, busy and unpaid attempts do
		// not start it.
		LAST_SESSION.put(player.getUUID(), now);
		long token;
		// Zero is the token carried by every failed BeginPayload, so a real session never gets it.
		do {
			token = RANDOM.nextLong();
		} while (token == 0);

		SESSIONS.put(player.getUUID(), new Session(token, level.dimension(), pos, payload.style(), shots,
				free ? 0 : cost, free, now));

		level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.5F, 1.5F);
		ServerPlayNetworking.send(player, new BeginPayload(free ? FREE : OK, token, shots, date));
	}

	// --- shots -----------------------------------------------------------------------------------

	private static boolean rateOk(ServerPlayer player, Session session, long now) {
		// lastUploadMs of 0 means no upload in this session yet, so the first shot skips the gap
		// check.
		if (session.lastUploadMs > 0 && now - session.lastUploadMs < RATE_MIN_GAP_MS) {
			return false;
		}
		// The minute window is per player rather than per session, so starting a new session does
		// not reset it; it is dropped only on disconnect.
		Deque<Long> window = UPLOADS.computeIfAbsent(player.getUUID(), ignored -> new ArrayDeque<>());
		// Entries older than 60 s fall out; with 12 kept, a 13th upload waits until the oldest is
		// more than a minute old.
		while (!window.isEmpty() && now - window.peekFirst() > 60_000) {
			window.pollFirst();
		}
		if (window.size() >= RATE_PER_MINUTE) {
			return false;
		}
		// Only accepted uploads are recorded; rejected and rate-limited ones cost nothing against
		// the limit.
		window.addLast(now);
		session.lastUploadMs = now;
		return true;
	}

	private static void handleShot(ServerPlayer player, ShotPayload payload) {
		Session session = SESSIONS.get(player.getUUID());
		if (session == null || session.token != payload.token()) {
			return; // no session or a stale token
		}
		long now = System.currentTimeMillis();

		byte[] raw = payload.pixels();
		// The index must equal the count already taken, so shots come in order and a repeated or
		// skipped index is rejected without being counted.
		boolean plausible = payload.index() == session.taken && raw != null && raw.length == ArcadeEconomy.PHOTO_BYTES
				&& player.level().dimension().equals(session.dimension)
				&& ArcadeNetworking.inReach(player, session.pos);

		// Shots must arrive in order, be a full map of pixels, and come from within reach of the booth.
		if (!plausible) {
			MiniGamesArcade.LOGGER.debug("Photo booth: rejected upload from {} (index {} / {}, {} bytes)",
					player.getPlainTextName(), payload.index(), session.taken, raw == null ? -1 : raw.length);
			ServerPlayNetworking.send(player, new PrintedPayload(session.token, payload.index(), PRINT_REJECTED));
			return;
		}
		if (!rateOk(player, session, now)) {
			ServerPlayNetworking.send(player, new PrintedPayload(session.token, payload.index(), PRINT_RATE_LIMITED));
			return;
		}

		// Clean the uploaded pixels before framing; the unframed copy is kept for the strip collage.
		byte[] pixels = raw.clone();
		PhotoFrames.sanitize(pixels);
		session.raw.add(pixels.clone());

		// The seed differs for each shot in a session; the first shot's seed is the token itself,
		// since taken is still 0 here.
		PhotoFrames.apply(pixels, session.style, stamp(), session.token ^ session.taken);
		session.taken++;

		// Tokens are only recorded as spent once the first shot lands, because until then close()
		// may still refund them.
		if (session.taken == 1 && !session.free && session.cost > 0) {
			player.awardStat(ArcadeProgress.TOKENS_SPENT, session.cost);
		}

		ServerLevel level = player.level();
		// Single photos pass shot 0 so their lore has no shot number; strips pass taken, which is
		// already 1-based after the increment.
		ItemStack map = print(level, player, pixels, session.style, session.shots > 1 ? session.taken : 0, session.shots, false);
		ArcadeNetworking.giveStack(player, map);
		player.awardStat(ArcadeProgress.PHOTOS_TAKEN);
		ArcadeProgress.onPhotoTaken(player);

		double x = session.pos.getX() + 0.5;
		double y = session.pos.getY() + 1.6;
		double z = session.pos.getZ() + 0.5;
		level.playSound(null, session.pos, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS, 0.8F, 1.9F);
		level.playSound(null, session.pos, SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.BLOCKS, 0.6F, 0.6F);
		level.sendParticles(ParticleTypes.END_ROD, x, y, z, 14, 0.25, 0.25, 0.25, 0.04);
		level.sendParticles(ParticleTypes.WAX_OFF, x, y, z, 8, 0.3, 0.3, 0.3, 0.1);

		// taken was already incremented, so taken - 1 echoes the index the client sent.
		ServerPlayNetworking.send(player, new PrintedPayload(session.token, session.taken - 1, PRINT_OK));

		if (session.taken >= session.shots) {
			if (session.shots > 1) {
				// A finished strip also prints a collage of all its shots.
				byte[] strip = PhotoFrames.collage(session.raw, stamp());
				ArcadeNetworking.giveStack(player, print(level, player, strip, session.style, 0, session.shots, true));
			}
			level.playSound(null, session.pos, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.6F, 0.8F);
			// The two-argument remove only drops this exact session, so a newer one under the same
			// player is left alone.
			SESSIONS.remove(player.getUUID(), session);
		}
	}

	/**
	 * Copies the pixels onto a fresh, locked map and returns a filled map item with the photo's name
	 * and lore.
	 */
	private static ItemStack print(ServerLevel level, ServerPlayer player, byte[] pixels, int style, int shot, int shots, boolean strip) {
		MapId mapId = level.getFreeMapId();
		MapItemSavedData data = MapItemSavedData.createFresh(
				player.getX(), player.getZ(), (byte) 0, false, false, level.dimension()
		);
		// Copies at most the map's own colour buffer, whatever length the pixel array has.
		System.arraycopy(pixels, 0, data.colors, 0, Math.min(pixels.length, data.colors.length));
		// locked() yields a locked copy, so it must be reassigned before the data is registered
		// under the map id.
		data = data.locked();
		level.setMapData(mapId, data);
		// Marked dirty so the new map data is saved with the level.
		data.setDirty();

		ItemStack stack = new ItemStack(Items.FILLED_MAP);
		stack.set(DataComponents.MAP_ID, mapId);
		stack.set(DataComponents.MAP_COLOR, new MapItemColor(0xFF3EC8));
		stack.set(DataComponents.ITEM_NAME, Component.translatable(
				strip ? "item.minigamesarcade.photo_strip" : "item.minigamesarcade.photo_snapshot"
		).withStyle(ChatFormatting.LIGHT_PURPLE));

		List<Component> lore = new ArrayList<>();
		lore.add(line(Component.translatable("minigamesarcade.photo.lore.by", player.getPlainTextName()), ChatFormatting.AQUA));
		lore.add(line(Component.translatable("minigamesarcade.photo.lore.date", LocalDate.now().format(LONG_DATE)), ChatFormatting.GRAY));
		lore.add(line(
				Component.translatable("minigamesarcade.photo.lore.frame",
						Component.translatable("minigamesarcade.photo.style." + PhotoFrames.styleKey(style))),
				ChatFormatting.GRAY
		));
		if (shot > 0) {
			lore.add(line(Component.translatable("minigamesarcade.photo.lore.shot", shot, shots), ChatFormatting.GRAY));
		}
		lore.add(line(Component.translatable("minigamesarcade.photo.lore.booth"), ChatFormatting.DARK_PURPLE));
		stack.set(DataComponents.LORE, new ItemLore(lore));
		return stack;
	}

	private static Component line(MutableComponent c, ChatFormatting color) {
		// Lore text is italic by default, so each line turns it off explicitly.
		return c.withStyle(style -> style.withColor(color).withItalic(false));
	}

	// --- lifecycle -------------------------------------------------------------------------------

	private static void close(ServerPlayer player, Session session) {
		// Removes only if this session is still the current one, so closing a superseded session
		// never drops its replacement.
		SESSIONS.remove(player.getUUID(), session);
		if (session.taken == 0 && !session.free && session.cost > 0) {
			// Nothing was shot yet, so the tokens go back.
			ArcadeNetworking.refundTokens(player, session.cost);
		}
	}

	private static void tick(MinecraftServer server) {
		// Once a second is plenty to retire sessions that have been open far too long.
		if (server.getTickCount() % 20 != 0 || SESSIONS.isEmpty()) {
			return;
		}
		long now = System.currentTimeMillis();
		// Iterates a snapshot so close() can remove entries during the loop.
		for (Map.Entry<UUID, Session> entry : new ArrayList<>(SESSIONS.entrySet())) {
			Session session = entry.getValue();
			// A session lives 60 s plus 8 s per shot: a single photo gets 68 s, and a four-shot
			// strip would get 92 s.
			if (now - session.createdMs > SESSION_MS + session.shots * 8000L) {
				ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
				// An online player goes through close() for a possible refund; otherwise the session is just dropped.
				if (player != null) {
					close(player, session);
				} else {
					SESSIONS.remove(entry.getKey(), session);
				}
			}
		}
	}

	// --- packets ---------------------------------------------------------------------------------

	/** An open session. One per player; replaced by the next start. */
	private static final class Session {
		final long token;
		final ResourceKey<Level> dimension;
		final BlockPos pos;
		final int style;
		final int shots;
		final int cost;
		final boolean free;
		final long createdMs;
		final List<byte[]> raw = new ArrayList<>();
		int taken;
		long lastUploadMs;

		Session(long token, ResourceKey<Level> dimension, BlockPos pos, int style, int shots, int cost, boolean free, long createdMs) {
			this.token = token;
			this.dimension = dimension;
			this.pos = pos;
			this.style = style;
			this.shots = shots;
			this.cost = cost;
			this.free = free;
			this.createdMs = createdMs;
		}
	}

	/** Server → client: the booth was used. The client opens its capture screen. */
	public static record OpenPayload(BlockPos pos) implements CustomPacketPayload {
		public static final Type<OpenPayload> TYPE = new Type<>(id("photo_open"));
		public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC = StreamCodec.composite(
				BlockPos.STREAM_CODEC, OpenPayload::pos, OpenPayload::new
		);

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/** Client → server: start a session. This is where the tokens move. */
	public static record StartPayload(BlockPos pos, int style, boolean strip) implements CustomPacketPayload {
		public static final Type<StartPayload> TYPE = new Type<>(id("photo_start"));
		public static final StreamCodec<RegistryFriendlyByteBuf, StartPayload> CODEC = StreamCodec.composite(
				BlockPos.STREAM_CODEC, StartPayload::pos,
				ByteBufCodecs.VAR_INT, StartPayload::style,
				ByteBufCodecs.BOOL, StartPayload::strip,
				StartPayload::new
		);

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/**
	 * Server → client: the verdict on the session. On {@code OK}/{@code FREE} the client may upload
	 * {@code shots} frames, in order, using this token.
	 */
	public static record BeginPayload(int status, long token, int shots, String date) implements CustomPacketPayload {
		public static final Type<BeginPayload> TYPE = new Type<>(id("photo_begin"));
		public static final StreamCodec<RegistryFriendlyByteBuf, BeginPayload> CODEC = StreamCodec.composite(
				ByteBufCodecs.VAR_INT, BeginPayload::status,
				ByteBufCodecs.LONG, BeginPayload::token,
				ByteBufCodecs.VAR_INT, BeginPayload::shots,
				ByteBufCodecs.stringUtf8(16), BeginPayload::date,
				BeginPayload::new
		);

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/** Client → server: one frame of at most 16384 map colour bytes. */
	public static record ShotPayload(long token, int index, byte[] pixels) implements CustomPacketPayload {
		public static final Type<ShotPayload> TYPE = new Type<>(id("photo_shot"));
		public static final StreamCodec<RegistryFriendlyByteBuf, ShotPayload> CODEC = StreamCodec.composite(
				ByteBufCodecs.LONG, ShotPayload::token,
				ByteBufCodecs.VAR_INT, ShotPayload::index,
				ByteBufCodecs.byteArray(ArcadeEconomy.PHOTO_BYTES), ShotPayload::pixels,
				ShotPayload::new
		);

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/** Client → server: give up the session. Refunds if nothing was shot yet. */
	public static record CancelPayload(long token) implements CustomPacketPayload {
		public static final Type<CancelPayload> TYPE = new Type<>(id("photo_cancel"));
		public static final StreamCodec<RegistryFriendlyByteBuf, CancelPayload> CODEC = StreamCodec.composite(
				ByteBufCodecs.LONG, CancelPayload::token,
				CancelPayload::new
		);

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/** Server → client: shot verdict. On {@code PRINT_OK} the map has already been given to the player. */
	public static record PrintedPayload(long token, int index, int status) implements CustomPacketPayload {
		public static final Type<PrintedPayload> TYPE = new Type<>(id("photo_printed"));
		public static final StreamCodec<RegistryFriendlyByteBuf, PrintedPayload> CODEC = StreamCodec.composite(
				ByteBufCodecs.LONG, PrintedPayload::token,
				ByteBufCodecs.VAR_INT, PrintedPayload::index,
				ByteBufCodecs.VAR_INT, PrintedPayload::status,
				PrintedPayload::new
		);

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}
}
