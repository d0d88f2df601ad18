package com.example.network;

import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.CustomPrizes;
import com.example.block.ChangeMachineBlock;
import com.example.block.PrizeCounterBlock;
import com.example.block.TicketMuncherBlock;
import com.example.item.TicketVoucherItem;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

/**
 * The three counters: the change machine turns emeralds into tokens, the prize counter sells
 * prizes for tickets (loose tickets first, then vouchers with change), and the ticket muncher
 * prints loose tickets into a voucher. A counter opens with {@link OpenShopPayload}; each
 * request is answered with a {@link ShopResultPayload}.
 */
public final class ShopNetworking {
    /** Counter kinds, as sent in {@link OpenShopPayload#kind}. */
    public static final int KIND_CHANGE = 0;
    public static final int KIND_PRIZE = 1;
    public static final int KIND_MUNCHER = 2;

    /** Request outcomes, as sent in {@link ShopResultPayload#status}. */
    public static final int OK = 0;
    /** Not enough emeralds, tickets, or loose tickets to munch. */
    public static final int NO_FUNDS = 1;
    public static final int SOLD_OUT = 2;
    /** Not at that counter, or no such prize. */
    public static final int INVALID = 3;

    /** Opens the counter's screen; {@code pot} is the current jackpot. */
    public record OpenShopPayload(BlockPos pos, int kind, int pot) implements CustomPacketPayload {
        public static final Type<OpenShopPayload> TYPE = new Type<>(id("open_shop"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenShopPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, OpenShopPayload::pos,
                ByteBufCodecs.VAR_INT, OpenShopPayload::kind,
                ByteBufCodecs.VAR_INT, OpenShopPayload::pot,
                OpenShopPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The answer to a change, buy or munch request.
     *
     * @param amount tokens handed out, tickets paid, or the printed voucher's value (on {@link #OK});
     *               what was needed otherwise
     * @param prize the prize id of a buy, else empty
     */
    public record ShopResultPayload(BlockPos pos, int kind, int status, int amount, String prize)
            implements CustomPacketPayload {
        public static final Type<ShopResultPayload> TYPE = new Type<>(id("shop_result"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ShopResultPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ShopResultPayload::pos,
                ByteBufCodecs.VAR_INT, ShopResultPayload::kind,
                ByteBufCodecs.VAR_INT, ShopResultPayload::status,
                ByteBufCodecs.VAR_INT, ShopResultPayload::amount,
                ByteBufCodecs.stringUtf8(64), ShopResultPayload::prize,
                ShopResultPayload::new);

        public boolean ok() {
            return status == OK;
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Change emeralds for {@code tokens} tokens (a multiple of {@link ArcadeEconomy#TOKENS_PER_EMERALD}). */
    public record ChangePayload(BlockPos pos, int tokens) implements CustomPacketPayload {
        public static final Type<ChangePayload> TYPE = new Type<>(id("shop_change"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ChangePayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ChangePayload::pos,
                ByteBufCodecs.VAR_INT, ChangePayload::tokens,
                ChangePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Buy the counter prize {@code prize}. */
    public record BuyPayload(BlockPos pos, String prize) implements CustomPacketPayload {
        public static final Type<BuyPayload> TYPE = new Type<>(id("shop_buy"));
        public static final StreamCodec<RegistryFriendlyByteBuf, BuyPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, BuyPayload::pos,
                ByteBufCodecs.stringUtf8(64), BuyPayload::prize,
                BuyPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Feed {@code tickets} loose tickets to the muncher; 0 or less feeds them all. */
    public record MunchPayload(BlockPos pos, int tickets) implements CustomPacketPayload {
        public static final Type<MunchPayload> TYPE = new Type<>(id("shop_munch"));
        public static final StreamCodec<RegistryFriendlyByteBuf, MunchPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, MunchPayload::pos,
                ByteBufCodecs.VAR_INT, MunchPayload::tickets,
                MunchPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", name);
    }

    private ShopNetworking() {}

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(OpenShopPayload.TYPE, OpenShopPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ShopResultPayload.TYPE, ShopResultPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ChangePayload.TYPE, ChangePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(BuyPayload.TYPE, BuyPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(MunchPayload.TYPE, MunchPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(ChangePayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> handleChange(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(BuyPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> handleBuy(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(MunchPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> handleMunch(player, payload));
        });
    }

    /** A player used a counter: opens its screen (the prize counter with a fresh prize list). */
    public static void open(ServerPlayer player, BlockPos pos, int kind) {
        if (kind == KIND_PRIZE) PrizeAdminNetworking.send(player);
        ServerPlayNetworking.send(player, new OpenShopPayload(pos.immutable(), kind,
                ArcadeNetworking.currentPot(player)));
    }

    /** Whether the player stands at a counter of {@code kind} at {@code pos}. */
    private static boolean at(ServerPlayer player, BlockPos pos, int kind) {
        if (!player.level().isLoaded(pos) || !ArcadeNetworking.inReach(player, pos)) return false;
        Block block = player.level().getBlockState(pos).getBlock();
        return switch (kind) {
            case KIND_CHANGE -> block instanceof ChangeMachineBlock;
            case KIND_PRIZE -> block instanceof PrizeCounterBlock;
            default -> block instanceof TicketMuncherBlock;
        };
    }

    private static void reply(ServerPlayer player, BlockPos pos, int kind, int status, int amount, String prize) {
        ServerPlayNetworking.send(player, new ShopResultPayload(pos, kind, status, amount, prize));
    }

    /** Emeralds in, tokens out: at most {@link ArcadeEconomy#MAX_CHANGE_PER_CLICK} tokens a click. */
    private static void handleChange(ServerPlayer player, ChangePayload payload) {
        BlockPos pos = payload.pos();
        if (!at(player, pos, KIND_CHANGE)) {
            reply(player, pos, KIND_CHANGE, INVALID, 0, "");
            return;
        }
        int tokens = Math.max(ArcadeEconomy.TOKENS_PER_EMERALD,
                Math.min(ArcadeEconomy.MAX_CHANGE_PER_CLICK, payload.tokens()));
        int emeralds = Math.min(tokens / ArcadeEconomy.TOKENS_PER_EMERALD,
                ArcadeNetworking.countItems(player, Items.EMERALD));
        if (emeralds <= 0 || !ArcadeNetworking.takeItems(player, Items.EMERALD, emeralds)) {
            reply(player, pos, KIND_CHANGE, NO_FUNDS, 1, "");
            return;
        }
        int given = emeralds * ArcadeEconomy.TOKENS_PER_EMERALD;
        ArcadeNetworking.giveItems(player, ArcadeEconomy.playItem(), given);
        ArcadeProgress.onTokensBought(player, given);
        player.level().playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.6f, 1.4f);
        reply(player, pos, KIND_CHANGE, OK, given, "");
    }

    /** Tickets in, prize out; a custom prize's stock goes down by one and every client hears of it. */
    private static void handleBuy(ServerPlayer player, BuyPayload payload) {
        BlockPos pos = payload.pos();
        ArcadeEconomy.Prize prize = CustomPrizes.prize(player.level().getServer(), payload.prize());
        if (!at(player, pos, KIND_PRIZE) || prize == null) {
            reply(player, pos, KIND_PRIZE, INVALID, 0, payload.prize());
            return;
        }
        if (prize.soldOut()) {
            reply(player, pos, KIND_PRIZE, SOLD_OUT, prize.price(), prize.id());
            return;
        }
        if (!ArcadeNetworking.takeTickets(player, prize.price())) {
            reply(player, pos, KIND_PRIZE, NO_FUNDS, prize.price(), prize.id());
            return;
        }
        if (prize.custom()) {
            CustomPrizes.get(player.level().getServer()).takeStock(prize.id());
            PrizeAdminNetworking.sendAll(player.level().getServer());
        }
        for (ItemStack stack : prize.rewards().get()) {
            ArcadeNetworking.giveStack(player, stack);
        }
        ArcadeProgress.onPrizeBought(player, prize);
        player.level().playSound(null, pos, SoundEvents.NOTE_BLOCK_CHIME, SoundSource.BLOCKS, 0.7f, 1.5f);
        reply(player, pos, KIND_PRIZE, OK, prize.price(), prize.id());
    }

    /** Loose tickets in, one voucher worth them out. */
    private static void handleMunch(ServerPlayer player, MunchPayload payload) {
        BlockPos pos = payload.pos();
        if (!at(player, pos, KIND_MUNCHER)) {
            reply(player, pos, KIND_MUNCHER, INVALID, 0, "");
            return;
        }
        int loose = ArcadeNetworking.countItems(player, ArcadeEconomy.prizeItem());
        int tickets = payload.tickets() <= 0 ? loose : Math.min(payload.tickets(), loose);
        if (tickets <= 0 || !ArcadeNetworking.takeItems(player, ArcadeEconomy.prizeItem(), tickets)) {
            reply(player, pos, KIND_MUNCHER, NO_FUNDS, 0, "");
            return;
        }
        ArcadeNetworking.giveStack(player, TicketVoucherItem.of(ModItems.TICKET_VOUCHER, tickets));
        ArcadeProgress.onVoucherPrinted(player, tickets);
        player.level().playSound(null, pos, SoundEvents.GENERIC_EAT, SoundSource.BLOCKS, 0.8f, 0.9f);
        reply(player, pos, KIND_MUNCHER, OK, tickets, "");
    }
}
