package com.example.network;

import com.example.arcade.CustomPrizes;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * The wire end of {@link CustomPrizes}: the list sent to every player on join and whenever it
 * changes, and the edits an operator sends from the prize counter's admin mode.
 */
public final class PrizeAdminNetworking {
    /** Permission level an editor needs (an operator). */
    public static final int ADMIN_LEVEL = 2;

    /** Edit actions. */
    public static final int ACTION_ADD = 0;
    public static final int ACTION_REMOVE = 1;
    public static final int ACTION_KEEP_BUILTIN = 2;
    public static final int ACTION_REPLACE_BUILTIN = 3;

    /**
     * The server's custom prize list.
     *
     * @param replaceBuiltin the built-in prizes are off the counter
     * @param admin the receiving player may edit the list
     */
    public record SyncPayload(boolean replaceBuiltin, boolean admin, List<CustomPrizes.Entry> entries)
            implements CustomPacketPayload {
        public static final Type<SyncPayload> TYPE = new Type<>(id("custom_prizes"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, SyncPayload::replaceBuiltin,
                ByteBufCodecs.BOOL, SyncPayload::admin,
                CustomPrizes.Entry.STREAM_CODEC.apply(ByteBufCodecs.list(CustomPrizes.MAX_ENTRIES)), SyncPayload::entries,
                SyncPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * An operator's edit. {@link #ACTION_ADD} puts the stack in the sender's main hand on the
     * counter at {@code price} with {@code stock} (-1 unlimited); {@link #ACTION_REMOVE} takes
     * the custom prize {@code prize} off; {@link #ACTION_KEEP_BUILTIN} / {@link #ACTION_REPLACE_BUILTIN} show
     * or hide the built-in prizes.
     */
    public record EditPayload(int action, String prize, int price, int stock) implements CustomPacketPayload {
        public static final Type<EditPayload> TYPE = new Type<>(id("custom_prize_edit"));
        public static final StreamCodec<RegistryFriendlyByteBuf, EditPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, EditPayload::action,
                ByteBufCodecs.stringUtf8(32), EditPayload::prize,
                ByteBufCodecs.VAR_INT, EditPayload::price,
                ByteBufCodecs.VAR_INT, EditPayload::stock,
                EditPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", name);
    }

    private PrizeAdminNetworking() {}

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(SyncPayload.TYPE, SyncPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(EditPayload.TYPE, EditPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(EditPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> handleEdit(player, payload));
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> send(handler.player));
    }

    /** Whether {@code player} may edit the custom prizes. */
    public static boolean isAdmin(ServerPlayer player) {
        return player.hasPermissions(ADMIN_LEVEL);
    }

    /** Sends the current list to one player. */
    public static void send(ServerPlayer player) {
        if (!ServerPlayNetworking.canSend(player, SyncPayload.TYPE)) return;
        CustomPrizes data = CustomPrizes.get(player.level().getServer());
        ServerPlayNetworking.send(player, new SyncPayload(data.replaceBuiltin(), isAdmin(player), data.entries()));
    }

    /** Sends the current list to every player on the server (after a change). */
    public static void sendAll(MinecraftServer server) {
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) send(player);
    }

    private static void handleEdit(ServerPlayer player, EditPayload payload) {
        if (!isAdmin(player)) {
            player.sendSystemMessage(Component.translatable("minigamesarcade.prize_admin.denied")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        MinecraftServer server = player.level().getServer();
        CustomPrizes data = CustomPrizes.get(server);
        switch (payload.action()) {
            case ACTION_ADD -> {
                ItemStack held = player.getMainHandItem();
                CustomPrizes.Entry entry = data.add(held, payload.price(), payload.stock());
                if (entry == null) {
                    player.sendSystemMessage(Component.translatable(held.isEmpty()
                            ? "minigamesarcade.prize_admin.empty_hand" : "minigamesarcade.prize_admin.full",
                            CustomPrizes.MAX_ENTRIES).withStyle(ChatFormatting.RED));
                    return;
                }
                player.sendSystemMessage(Component.translatable("minigamesarcade.prize_admin.added",
                        entry.stack().getHoverName(), entry.price()).withStyle(ChatFormatting.GREEN));
            }
            case ACTION_REMOVE -> {
                if (!data.remove(payload.prize())) return;
                player.sendSystemMessage(Component.translatable("minigamesarcade.prize_admin.removed")
                        .withStyle(ChatFormatting.YELLOW));
            }
            case ACTION_KEEP_BUILTIN, ACTION_REPLACE_BUILTIN -> {
                data.setReplaceBuiltin(payload.action() == ACTION_REPLACE_BUILTIN);
                player.sendSystemMessage(Component.translatable(data.replaceBuiltin()
                        ? "minigamesarcade.prize_admin.builtin_hidden"
                        : "minigamesarcade.prize_admin.builtin_shown").withStyle(ChatFormatting.YELLOW));
            }
            default -> {
                return;
            }
        }
        sendAll(server);
    }
}
