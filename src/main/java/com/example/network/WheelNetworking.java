/*
 * Runs the server side of a prize wheel: sending the open screen, checking and charging a spin
 * request, and paying out when a spin finishes. A client spin packet is handed to the server
 * thread, checked (tier, reach, wheel busy, cooldown, tickets or free spin), then rolled here and
 * stored on the wheel block entity through startSpin. resolve is the later step that reads the
 * stored result back, builds the prize stacks, and hands them to the spinner or drops them.
 * Per-player cooldown times and pending free spins live in two static maps keyed by player UUID.
 */
package com.example.network;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.GambaCompat;
import com.example.arcade.PrizeWheel;
import com.example.block.PrizeWheelBlock;
import com.example.block.entity.PrizeWheelBlockEntity;
import com.example.prize.ModPrizes;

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
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Server-side prize wheel networking. The server takes the tickets, rolls
 * the segment and spin duration, and pays out the prizes once the finished
 * spin is resolved.
 */
public final class WheelNetworking {
    private static Identifier id(String p) { return Identifier.fromNamespaceAndPath("minigamesarcade", p); }
    private WheelNetworking() {}

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Wall-clock time in milliseconds of each player's last accepted spin, used for the cooldown
     * check in handleSpin.
     */
    private static final Map<UUID, Long> LAST_SPIN = new ConcurrentHashMap<>();
    /**
     * Pending free spin per player, created by a SPIN_AGAIN result; it is valid only for its tier
     * and only until the until timestamp in milliseconds.
     */
    private static final Map<UUID, FreeSpin> FREE = new ConcurrentHashMap<>();
    private record FreeSpin(int tier, long until) {}

    public record OpenPayload(BlockPos pos, int freeTier) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenPayload> TYPE = new CustomPacketPayload.Type<>(id("wheel_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, OpenPayload::pos,
                ByteBufCodecs.VAR_INT, OpenPayload::freeTier,
                OpenPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record SpinPayload(BlockPos pos, int tier) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SpinPayload> TYPE = new CustomPacketPayload.Type<>(id("wheel_spin"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SpinPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, SpinPayload::pos,
                ByteBufCodecs.VAR_INT, SpinPayload::tier,
                SpinPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SpinPayload.TYPE, SpinPayload.CODEC);
        // The receiver may run off the server thread, so the handler is queued with execute and
        // all level and block-entity access happens on the server thread.
        ServerPlayNetworking.registerGlobalReceiver(SpinPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> handleSpin(player, payload));
        });
        // Only the cooldown entry is cleared on disconnect; a pending free spin stays in FREE
        // until freeTier sees it expired or a spin uses it.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> LAST_SPIN.remove(h.player.getUUID()));
    }

    /**
     * Returns the tier of the player's pending free spin, or -1 if there is none; an expired entry
     * is removed on read, so stale spins are cleared lazily.
     */
    private static int freeTier(ServerPlayer p) {
        FreeSpin f = FREE.get(p.getUUID());
        if (f == null) return -1;
        if (System.currentTimeMillis() > f.until) { FREE.remove(p.getUUID()); return -1; }
        return f.tier;
    }

    /**
     * Opens the wheel screen unless the wheel is mid-spin; the payload carries the pending free
     * tier, or -1, so the client gets it along with the wheel position.
     */
    public static void open(ServerPlayer player, BlockPos wheelPos) {
        ServerLevel level = player.level();
        if (level.getBlockEntity(wheelPos) instanceof PrizeWheelBlockEntity wh && wh.busy(level.getGameTime())) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.wheel.busy")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        level.playSound(null, wheelPos, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.5f, 1.3f);
        ServerPlayNetworking.send(player, new OpenPayload(wheelPos, freeTier(player)));
    }

    /**
     * Every check runs before any ticket is taken, so a rejected request costs nothing;
     * out-of-range tiers, unloaded or out-of-reach positions, a wrong block entity and requests
     * inside the cooldown all return silently.
     */
    private static void handleSpin(ServerPlayer player, SpinPayload p) {
        ServerLevel level = player.level();
        BlockPos pos = p.pos();
        int tier = p.tier();
        if (tier < 0 || tier >= PrizeWheel.tiers()) return;
        if (!level.isLoaded(pos) || !ArcadeNetworking.inReach(player, pos)) return;
        if (!(level.getBlockEntity(pos) instanceof PrizeWheelBlockEntity wh)) return;
        long now = level.getGameTime();
        if (wh.busy(now)) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.wheel.busy")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        long nowMs = System.currentTimeMillis();
        Long last = LAST_SPIN.get(player.getUUID());
        // The cooldown is measured in wall-clock milliseconds, not game ticks, and only from the
        // last spin that passed payment.
        if (last != null && nowMs - last < ArcadeEconomy.WHEEL_COOLDOWN_MS) return;

        // A free spin counts only when the requested tier equals the stored tier; asking for a
        // different tier charges normally and leaves the free spin pending.
        boolean free = freeTier(player) == tier;
        boolean creative = player.hasInfiniteMaterials();
        int cost = ArcadeEconomy.WHEEL_COSTS[tier];
        // takeTickets is called only when the spin is neither free nor creative, so players with
        // infinite materials are never charged.
        if (!free && !creative && !ArcadeNetworking.takeTickets(player, cost)) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.wheel.no_tickets", cost)
                    .withStyle(ChatFormatting.RED));
            level.playSound(null, pos, SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.BLOCKS, 0.7f, 0.6f);
            return;
        }
        if (free) FREE.remove(player.getUUID());
        // Recorded only after payment succeeds, so a failed ticket check does not start a
        // cooldown.
        LAST_SPIN.put(player.getUUID(), nowMs);

        // Server-side roll and spin duration.
        int segment = PrizeWheel.roll(RANDOM, tier);
        // nextInt(41) yields 0 to 40, so the duration is the minimum plus up to 40 ticks.
        int duration = ArcadeEconomy.WHEEL_SPIN_MIN_TICKS + RANDOM.nextInt(41); // 7.0–9.0 s
        int spins = ArcadeEconomy.WHEEL_MIN_TURNS + RANDOM.nextInt(3);
        // nextFloat is in [0, 1), so jitter lies in [-0.38, 0.38); it is passed to
        // PrizeWheel.target with the rolled segment.
        float jitter = (RANDOM.nextFloat() - 0.5f) * 0.76f;
        // The new spin starts from the wheel's current resting angle, so successive spins continue
        // from where the last one stopped.
        float start = wh.restAngle();
        float end = PrizeWheel.target(start, segment, spins, jitter);
        wh.startSpin(now, duration, start, end, segment, tier,
                player.getPlainTextName(), player.getUUID());
        level.playSound(null, pos, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.5f, 1.6f);
        level.playSound(null, pos, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 0.8f, 1.0f + tier * 0.25f);
        // Free and creative spins are reported with a cost of 0.
        ArcadeProgress.onWheelSpun(player, tier, (free || creative) ? 0 : cost);
    }

    /**
     * Equal chances per array slot, so duplicates act as weights: out of 11 slots, classic 2, neon
     * 3, creeper 3, ruby 2, gold 1.
     */
    private static Item randomSkin() {
        Item[] pool = {
                ModItems.SKIN_CLASSIC, ModItems.SKIN_CLASSIC,
                ModItems.SKIN_NEON, ModItems.SKIN_NEON, ModItems.SKIN_NEON,
                ModItems.SKIN_CREEPER, ModItems.SKIN_CREEPER, ModItems.SKIN_CREEPER,
                ModItems.SKIN_RUBY, ModItems.SKIN_RUBY,
                ModItems.SKIN_GOLD
        };
        return pool[RANDOM.nextInt(pool.length)];
    }

    private static Item randomPlush() {
        // With no plushies registered, the prize falls back to a single prize ticket.
        List<Block> ps = ModBlocks.PLUSHIES;
        return ps.isEmpty() ? ModItems.PRIZE_TICKET
                : ps.get(RANDOM.nextInt(ps.size())).asItem();
    }

    /**
     * Splits count into stacks no larger than the item's default max stack size; for example 150
     * tickets with a max of 64 become 64, 64 and 22. A count of zero or less adds nothing, and the
     * floor of 1 keeps the loop finite.
     */
    private static void addItems(List<ItemStack> out, Item item, int count) {
        int max = Math.max(1, item.getDefaultMaxStackSize());
        while (count > 0) {
            int size = Math.min(count, max);
            out.add(new ItemStack(item, size));
            count -= size;
        }
    }

    /**
     * Builds a comma-separated text such as "150x name", merging stacks of the same item so split
     * stacks are shown as one total.
     */
    private static Component describe(ArcadeEconomy.WheelSegment s, List<ItemStack> prizes, Component segmentName) {
        if (prizes.isEmpty()) return segmentName; // Bankrupt or pure status result.
        List<ItemStack> merged = new ArrayList<>();
        outer:
        for (ItemStack st : prizes) {
            for (ItemStack m : merged) {
                if (ItemStack.isSameItem(m, st)) {
                    m.grow(st.getCount());
                    continue outer;
                }
            }
            // Merged entries are copies, so growing them in the loop leaves the prize stacks given
            // out later unchanged.
            merged.add(st.copyWithCount(st.getCount()));
        }
        MutableComponent out = Component.empty();
        for (int i = 0; i < merged.size(); i++) {
            ItemStack stack = merged.get(i);
            if (i > 0) out.append(Component.literal(", "));
            out.append(Component.literal(stack.getCount() + "x ")).append(stack.getHoverName());
        }
        return out;
    }

    /**
     * Called once a spin has finished; markPaid runs before any early return, so even an unusable
     * result is marked. Results outside 0 to 15 give no prizes, messages or effects.
     */
    public static void resolve(ServerLevel level, BlockPos pos, PrizeWheelBlockEntity wh) {
        wh.markPaid();
        int segment = wh.result();
        if (segment < 0 || segment >= 16) return;
        ArcadeEconomy.WheelSegment s = PrizeWheel.segments().get(segment);
        // The stored tier is clamped to the valid range; with three tiers, a stored 5 becomes 2
        // and -1 becomes 0.
        int tier = Math.max(0, Math.min(PrizeWheel.tiers() - 1, wh.tier()));
        int mult = ArcadeEconomy.WHEEL_TIER_MULT[tier];
        UUID spinnerId = wh.spinnerId();
        // The player is looked up by UUID and is null when no spinner was recorded or they are
        // offline.
        @Nullable ServerPlayer player = spinnerId == null
                ? null : level.getServer().getPlayerList().getPlayer(spinnerId);

        List<ItemStack> prizes = new ArrayList<>();
        // ticketValue is an estimated worth used only to decide whether the win is announced;
        // ticketPayout is the real ticket count reported to progress and is set only for TICKETS
        // and JACKPOT.
        int ticketValue = 0;
        int ticketPayout = 0;
        switch (s.kind()) {
            case TICKETS -> {
                ticketPayout = ticketValue = s.amount() * mult;
                addItems(prizes, ArcadeEconomy.prizeItem(), ticketPayout);
            }
            case TOKENS -> {
                addItems(prizes, ArcadeEconomy.playItem(), s.amount() * mult);
                // Tokens are valued at three tickets each; for example amount 10 at multiplier 2
                // gives 20 tokens worth 60.
                ticketValue = s.amount() * mult * 3;
            }
            case PLUSH -> {
                for (int k = 0; k < mult; k++) prizes.add(new ItemStack(randomPlush()));
                ticketValue = 60 * mult;
            }
            case SKIN -> {
                for (int k = 0; k < mult; k++) prizes.add(new ItemStack(randomSkin()));
                ticketValue = 150 * mult;
            }
            case NOVELTY -> {
                for (int k = 0; k < mult; k++) prizes.add(ModPrizes.randomCommon(level.getRandom()));
                ticketValue = 45 * mult;
            }
            case DIAMOND -> {
                addItems(prizes, Items.DIAMOND, mult);
                ticketValue = 50 * mult;
            }
            case JACKPOT -> {
                prizes.add(new ItemStack(ModBlocks.GOLDEN_CABINET.asItem()));
                ticketPayout = ArcadeEconomy.WHEEL_JACKPOT_BONUS_TICKETS * mult;
                addItems(prizes, ArcadeEconomy.prizeItem(), ticketPayout);
                ticketValue = 2000;
            }
            case BANKRUPT -> { }
            case SPIN_AGAIN -> {
                // A new free spin replaces any earlier one and keeps the clamped tier of this
                // spin.
                if (spinnerId != null) FREE.put(spinnerId,
                        new FreeSpin(tier, System.currentTimeMillis() + ArcadeEconomy.WHEEL_FREE_SPIN_MS));
            }
        }

        Component segmentName = Component.translatable(s.nameKey());
        Component prizeDescription = describe(s, prizes, segmentName);
        // An online spinner gets the items directly plus messages, a possible bonus and progress;
        // otherwise only the items are dropped in the world.
        if (player != null && !player.hasDisconnected()) {
            for (ItemStack prize : prizes) ArcadeNetworking.giveStack(player, prize);
            switch (s.kind()) {
                case BANKRUPT -> player.sendOverlayMessage(
                        Component.translatable("minigamesarcade.wheel.bankrupt")
                                .withStyle(ChatFormatting.DARK_RED));
                case SPIN_AGAIN -> player.sendOverlayMessage(
                        Component.translatable("minigamesarcade.wheel.spin_again")
                                .withStyle(ChatFormatting.AQUA));
                default -> player.sendOverlayMessage(
                        Component.translatable("minigamesarcade.wheel.won", prizeDescription)
                                .withStyle(ChatFormatting.GOLD));
            }
            // The chat line is skipped for results with no items, such as BANKRUPT and SPIN_AGAIN.
            if (!prizes.isEmpty()) {
                player.sendSystemMessage(Component.translatable("minigamesarcade.wheel.won_chat",
                        prizeDescription).withStyle(ChatFormatting.GOLD));
            }

            Component source = Component.translatable("minigamesarcade.gamba.source.prize_wheel");
            if (s.kind() == ArcadeEconomy.WheelKind.JACKPOT) {
                // Jackpots use the fixed JACKPOT occasion; other item-giving kinds roll a
                // tier-based chance, with the index clamped to the array's last entry if there are
                // more tiers than chances.
                GambaCompat.bonus(player, GambaCompat.Occasion.JACKPOT, false, source);
            } else if (s.kind() != ArcadeEconomy.WheelKind.BANKRUPT
                    && s.kind() != ArcadeEconomy.WheelKind.SPIN_AGAIN) {
                double chance = ArcadeEconomy.GAMBA_WHEEL_BONUS_CHANCE[Math.min(
                        tier, ArcadeEconomy.GAMBA_WHEEL_BONUS_CHANCE.length - 1)];
                GambaCompat.bonus(player, chance, ArcadeEconomy.GAMBA_TOP_TIER_WEIGHTS, false, source);
            }
            ArcadeProgress.onWheelWon(player, s.kind(), ticketPayout);
        } else {
            // Spinner is offline: drop the prizes below the wheel on its facing side.
            Direction facing = wh.getBlockState().hasProperty(PrizeWheelBlock.FACING)
                    ? wh.getBlockState().getValue(PrizeWheelBlock.FACING) : Direction.NORTH;
            // Items drop one block below the wheel and one step out from its front, the direction
            // it faces, falling back to north if the state has no facing.
            BlockPos spawn = pos.below().relative(facing);
            for (ItemStack prize : prizes) Block.popResource(level, spawn, prize);
        }

        // Jackpot and diamond wins are always big; other kinds are big when their estimated ticket
        // value reaches the announce threshold.
        boolean big = s.kind() == ArcadeEconomy.WheelKind.JACKPOT
                || s.kind() == ArcadeEconomy.WheelKind.DIAMOND
                || ticketValue >= ArcadeEconomy.WHEEL_ANNOUNCE_TICKETS;
        // The broadcast needs a stored spinner name but not an online spinner, so offline wins are
        // still announced.
        if (big && !wh.spinner().isEmpty()) {
            level.getServer().getPlayerList().broadcastSystemMessage(
                    Component.translatable(s.kind() == ArcadeEconomy.WheelKind.JACKPOT
                            ? "minigamesarcade.wheel.jackpot_broadcast"
                            : "minigamesarcade.wheel.broadcast",
                            Component.literal(wh.spinner()).withStyle(ChatFormatting.AQUA),
                            prizeDescription).withStyle(ChatFormatting.GOLD), false);
        }
        // Effects play for every valid result, whether the spinner is online or not.
        effects(level, pos, wh.getBlockState(), s.kind(), big);
    }

    private static void effects(ServerLevel level, BlockPos pos, BlockState state,
                                ArcadeEconomy.WheelKind kind, boolean big) {
        Direction facing = state.hasProperty(PrizeWheelBlock.FACING)
                ? state.getValue(PrizeWheelBlock.FACING) : Direction.NORTH;
        // Particles come from the block center moved 0.45 blocks toward the facing side, just in
        // front of the wheel face.
        double x = pos.getX() + 0.5 + facing.getStepX() * 0.45;
        double y = pos.getY() + 0.5;
        double z = pos.getZ() + 0.5 + facing.getStepZ() * 0.45;
        // BANKRUPT and SPIN_AGAIN get their own smoke or end-rod effect and return before the win
        // effects.
        if (kind == ArcadeEconomy.WheelKind.BANKRUPT) {
            level.sendParticles(ParticleTypes.SMOKE, x, y, z, 24, 0.6, 0.6, 0.6, 0.02);
            level.playSound(null, pos, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(),
                    SoundSource.BLOCKS, 0.9f, 0.6f);
            return;
        }
        if (kind == ArcadeEconomy.WheelKind.SPIN_AGAIN) {
            level.sendParticles(ParticleTypes.END_ROD, x, y, z, 20, 0.7, 0.7, 0.7, 0.04);
            level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.BLOCKS, 1.0f, 1.2f);
            return;
        }
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, x, y, z, 14, 0.8, 0.8, 0.8, 0.0);
        level.playSound(null, pos, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.8f, 1.2f);
        // Small wins stop after the green particles and level-up sound; the rest is only for big
        // wins.
        if (!big) return;

        Direction right = PrizeWheelBlock.right(facing);
        // Three firework bursts are spaced 1.3 blocks apart along the wheel's right-hand axis; the
        // two outer ones sit 0.3 higher, at y + 2.2, against y + 1.9 for the middle one.
        for (int k = -1; k <= 1; k++) {
            double bx = x + right.getStepX() * k * 1.3;
            double bz = z + right.getStepZ() * k * 1.3;
            level.sendParticles(ParticleTypes.FIREWORK, bx, y + 1.9 + Math.abs(k) * 0.3, bz,
                    40, 0.15, 0.15, 0.15, 0.18);
        }
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y, z, 30, 1.0, 1.0, 1.0, 0.10);
        level.playSound(null, pos, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST,
                SoundSource.BLOCKS, 1.5f, 1.0f);
        level.playSound(null, pos, SoundEvents.FIREWORK_ROCKET_TWINKLE,
                SoundSource.BLOCKS, 1.2f, 1.0f);
        level.playSound(null, pos, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                SoundSource.BLOCKS, 1.0f, 1.0f);

        // Jackpots add totem particles and two more sounds on top of the big-win effects.
        if (kind == ArcadeEconomy.WheelKind.JACKPOT) {
            level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, x, y, z, 120, 1.2, 1.2, 1.2, 0.5);
            level.playSound(null, pos, SoundEvents.FIREWORK_ROCKET_BLAST,
                    SoundSource.BLOCKS, 1.5f, 0.8f);
            level.playSound(null, pos, SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 1.5f, 1.0f);
        }
    }
}
