/*
 * Keeps one hamster inside a block as four plain fields: an occupied flag, the packed look, the
 * win count and the name. It turns these into `HamsterItem` stacks and back only when the hamster
 * goes in or comes out. `use` moves a hamster between the player's main hand and these fields,
 * then saves the change and sends it to clients. `preRemoveSideEffects` drops the stored hamster
 * when the block goes away. `saveAdditional` and `loadAdditional` persist the same four fields,
 * and `getUpdateTag` reuses that save so clients see the cage's contents.
 */
package com.example.hamster;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A cage that houses one hamster. Using it with a hamster item in the main hand puts the
 *  hamster inside; using it with an empty main hand takes the hamster back out. Breaking the
 *  cage drops the housed hamster as an item. */
public class HamsterCageBlockEntity extends BlockEntity {

    /**
     * This flag alone decides whether look, wins and name mean anything. Taking a hamster out
     * clears it and the name but leaves look and wins as they were.
     */
    private boolean occupied;
    /**
     * Held in `HamsterLook.pack` form so it saves as one int. `look()` unpacks it, which also
     * clamps any out-of-range part.
     */
    private int look;
    private int wins;
    /**
     * The empty string stands for "no custom name". `toStack` turns it back into null so the
     * returned item gets no `CUSTOM_NAME`.
     */
    private String name = "";

    public HamsterCageBlockEntity(BlockPos pos, BlockState state) {
        super(ModHamsters.CAGE_ENTITY, pos, state);
    }

    public boolean occupied() {
        return occupied;
    }

    public HamsterLook look() {
        return HamsterLook.unpack(look);
    }

    public int wins() {
        return wins;
    }

    public String name() {
        return name;
    }

    /** The hamster item currently housed (only meaningful when {@link #occupied()}). */
    private ItemStack toStack() {
        // Rebuilds the item from the stored fields; a hamster with zero wins comes back with no
        // wins component.
        return HamsterItem.stack(HamsterLook.unpack(look), name.isEmpty() ? null : Component.literal(name), wins);
    }

    public void use(ServerPlayer player) {
        // Only the server changes the cage; on a client the call does nothing.
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        ItemStack held = player.getMainHandItem();
        if (!occupied) {
            if (held.getItem() instanceof HamsterItem) {
                // If the held stack has no look yet, `HamsterItem.look` rolls a random fur and
                // writes it onto the stack. That fur is then stored here.
                look = HamsterItem.look(held, server.getRandom()).pack();
                wins = held.getOrDefault(ModHamsters.WINS, 0);
                Component custom = held.get(DataComponents.CUSTOM_NAME);
                // Only the plain text of the name is kept; it comes back later as a literal, so
                // any styling is lost.
                name = custom == null ? "" : custom.getString();
                occupied = true;
                // The stack is shrunk only after its look, wins and name have been read.
                held.shrink(1);
                server.playSound(null, worldPosition, SoundEvents.RABBIT_AMBIENT, SoundSource.BLOCKS, 0.8F, 1.8F);
                server.playSound(null, worldPosition, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.4F, 1.6F);
            } else {
                player.sendOverlayMessage(Component.translatable("minigamesarcade.hamster_cage.empty")
                        .withStyle(ChatFormatting.GRAY));
                // Returning early skips `setChanged` and the client update, because nothing
                // changed.
                return;
            }
        } else {
            if (held.isEmpty()) {
                // This branch runs only with an empty main hand, so replacing that slot overwrites
                // nothing.
                player.setItemInHand(InteractionHand.MAIN_HAND, toStack());
                occupied = false;
                name = "";
                server.playSound(null, worldPosition, SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.4F, 1.6F);
            } else {
                player.sendOverlayMessage(Component.translatable("minigamesarcade.hamster_cage.full")
                        .withStyle(ChatFormatting.GRAY));
                return;
            }
        }
        // Marks the block entity dirty so the new state is saved. The block update then makes
        // clients fetch the update packet built from `getUpdateTag`.
        setChanged();
        server.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Only the server drops the item, so clients never spawn a copy. Clearing the flag
        // afterwards stops a second call from dropping the hamster again.
        if (occupied && level != null && !level.isClientSide()) {
            Block.popResource(level, pos, toStack());
            occupied = false;
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Missing keys fall back to an empty cage with a plain look and no wins or name.
        occupied = input.getBooleanOr("occupied", false);
        look = input.getIntOr("look", 0);
        wins = input.getIntOr("wins", 0);
        name = input.getStringOr("name", "");
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("occupied", occupied);
        output.putInt("look", look);
        output.putInt("wins", wins);
        output.putString("name", name);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the same fields `saveAdditional` writes, so clients know occupancy, look, wins and
        // name.
        return saveCustomOnly(registries);
    }
}
