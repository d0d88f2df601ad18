/*
 * Holds the name of a placed pet rock, keeps it across saves and pushes it to clients. setName
 * stores the name, marks the entity dirty and, on the server, asks for a block update. The update
 * packet carries only this entity's own fields, built by saveAdditional through getUpdateTag, and
 * the client reads them back in loadAdditional.
 */
package com.example.prize;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/** The name of a placed pet rock, saved and synced so clients can show it. */
public class PetRockBlockEntity extends BlockEntity {
    private @Nullable Component name;

    public PetRockBlockEntity(BlockPos pos, BlockState state) {
        super(ModPrizes.PET_ROCK_BLOCK_ENTITY, pos, state);
    }

    /** The rock's name, or null for a rock that was never named. */
    public @Nullable Component name() {
        return name;
    }

    public void setName(@Nullable Component name) {
        this.name = name;
        setChanged();
        // The level is null before the rock is placed in a world, and only the server sends
        // updates; without this call, clients keep showing the old name until they get the chunk
        // again.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing key reads as empty, so an unnamed rock loads back with a null name.
        name = input.read("name", ComponentSerialization.CODEC).orElse(null);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // storeNullable writes no key for null, which the read above turns back into null.
        output.storeNullable("name", ComponentSerialization.CODEC, name);
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Holds only this entity's own fields, without id or position, so the sync tag holds just
        // the name.
        return saveCustomOnly(registries);
    }
}
