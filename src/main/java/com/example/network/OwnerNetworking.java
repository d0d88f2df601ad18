/*
 * Carries the owner panel exchange for arcade machines. The server sends a PanelPayload with a
 * machine's block, owner name, multiplier, till, earnings and play count, and the client answers
 * with ActionPayload codes. register() registers both codecs and calls MachineOwners.register().
 * Its receiver applies actions through MachineOwners.act on the server thread and sends back a
 * closed panel when act returns false. sendPanel builds an open panel from a Machine and skips
 * clients that cannot receive the type.
 */
package com.example.network;

import com.example.arcade.MachineOwners;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The wire end of {@link MachineOwners}: the owner panel sent to a player, and the actions
 * the panel sends back.
 */
public final class OwnerNetworking {
    /** Action codes the panel can send. */
    public static final int ACTION_PRICE = 0;
    public static final int ACTION_COLLECT = 1;
    public static final int ACTION_RELEASE = 2;

    /**
     * @param open false is sent when a requested action was refused.
     */
    public record PanelPayload(BlockPos pos, String block, String owner, int mult, int till,
                               int earned, int plays, boolean open) implements CustomPacketPayload {
        /**
         * On the wire the block string is limited to 96 characters and the owner to 64.
         */
        public static final Type<PanelPayload> TYPE = new Type<>(id("owner_panel"));
        public static final StreamCodec<RegistryFriendlyByteBuf, PanelPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, PanelPayload::pos,
                ByteBufCodecs.stringUtf8(96), PanelPayload::block,
                ByteBufCodecs.stringUtf8(64), PanelPayload::owner,
                ByteBufCodecs.VAR_INT, PanelPayload::mult,
                ByteBufCodecs.VAR_INT, PanelPayload::till,
                ByteBufCodecs.VAR_INT, PanelPayload::earned,
                ByteBufCodecs.VAR_INT, PanelPayload::plays,
                ByteBufCodecs.BOOL, PanelPayload::open,
                PanelPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * This record is separate from the laser tag ActionPayload. It has its own "owner_action" id,
     * and it sends value as a VarInt, not a fixed INT.
     */
    public record ActionPayload(BlockPos pos, int action, int value) implements CustomPacketPayload {
        public static final Type<ActionPayload> TYPE = new Type<>(id("owner_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ActionPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ActionPayload::pos,
                ByteBufCodecs.VAR_INT, ActionPayload::action,
                ByteBufCodecs.VAR_INT, ActionPayload::value,
                ActionPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Uses the same namespace as LaserTagNetworking, so the path strings must not repeat one used
     * there.
     */
    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", name);
    }

    private OwnerNetworking() {}

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(PanelPayload.TYPE, PanelPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ActionPayload.TYPE, ActionPayload.CODEC);

        // Both reading the player and running the action happen inside execute, on the server
        // thread.
        ServerPlayNetworking.registerGlobalReceiver(ActionPayload.TYPE, (p, ctx) -> ctx.server().execute(() -> {
            ServerPlayer player = ctx.player();
            // A refused action is answered with a closed panel (empty strings, mult 1, open
            // false), and only if the client has the panel channel.
            if (!MachineOwners.act(player, p.pos(), p.action(), p.value())
                    && ServerPlayNetworking.canSend(player, PanelPayload.TYPE)) {
                ServerPlayNetworking.send(player,
                        new PanelPayload(p.pos(), "", "", 1, 0, 0, 0, false));
            }
        }));

        // Runs after both payload types are registered.
        MachineOwners.register();
    }

    /** Sends an open owner panel for the machine at {@code pos}, if the client can receive it. */
    public static void sendPanel(ServerPlayer player, BlockPos pos, BlockState state, MachineOwners.Machine m) {
        // Clients without the panel channel get nothing at all.
        if (!ServerPlayNetworking.canSend(player, PanelPayload.TYPE)) return;
        // The block is sent as its description id, a translation key the client resolves into a
        // display name.
        ServerPlayNetworking.send(player, new PanelPayload(pos, state.getBlock().getDescriptionId(),
                m.name, m.mult, m.till, m.earned, m.plays, true));
    }
}
