package com.example.network;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A payload telling the receiving player's client that their session at the machine at
 * {@code pos} began ({@code active}) or ended. Each machine (the skee-ball lane, the hoop
 * machine, the bowling lane) has its own record and payload type; they share this wire format:
 * the position, then the flag.
 */
public interface MachineSessionPayload extends CustomPacketPayload {

    BlockPos pos();

    boolean active();

    /** The codec of a session payload that {@code make} builds from a position and the flag. */
    static <T extends MachineSessionPayload> StreamCodec<RegistryFriendlyByteBuf, T> codec(
            BiFunction<BlockPos, Boolean, T> make) {
        return StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos());
                    buf.writeBoolean(p.active());
                },
                buf -> make.apply(BlockPos.STREAM_CODEC.decode(buf), buf.readBoolean()));
    }
}
