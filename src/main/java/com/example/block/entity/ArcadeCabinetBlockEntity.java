package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ScoreEntry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The lower half of an arcade cabinet: what its in-world screen shows. It keeps a copy of the
 * cabinet's score boards (one per {@link ArcadeGame}, by ordinal) and whether a run is being
 * played on it and of which game. The boards are saved; the busy mark only travels to the client.
 */
public class ArcadeCabinetBlockEntity extends BlockEntity {
    private final List<List<ScoreEntry>> boards = new ArrayList<>();
    private boolean busy;
    private @Nullable ArcadeGame busyGame;

    public ArcadeCabinetBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ARCADE_CABINET, pos, state);
        for (int i = 0; i < ArcadeGame.values().length; i++) boards.add(new ArrayList<>());
    }

    /** Whether a run is being played on this cabinet. */
    public boolean busy() {
        return busy;
    }

    /** The game of the run being played, or null when the cabinet is free. */
    public @Nullable ArcadeGame busyGame() {
        return busyGame;
    }

    /** The cabinet's board for {@code game}, best first (never null). */
    public List<ScoreEntry> board(ArcadeGame game) {
        return boards.get(game.ordinal());
    }

    /** The best line of {@code game}'s board, or null when nobody has scored yet. */
    public @Nullable ScoreEntry top(ArcadeGame game) {
        List<ScoreEntry> board = board(game);
        return board.isEmpty() ? null : board.get(0);
    }

    /** Marks the cabinet as played ({@code game}) or free; the client's screen follows. */
    public void setBusy(boolean busy, @Nullable ArcadeGame game) {
        ArcadeGame shown = busy ? game : null;
        if (this.busy == busy && this.busyGame == shown) return;
        this.busy = busy;
        this.busyGame = shown;
        sync();
    }

    /** Replaces every board with the server's, indexed by {@link ArcadeGame} ordinal. */
    public void syncBoards(List<List<ScoreEntry>> boards) {
        for (int i = 0; i < this.boards.size(); i++) {
            List<ScoreEntry> board = this.boards.get(i);
            board.clear();
            if (i < boards.size()) board.addAll(boards.get(i));
        }
        setChanged();
        sync();
    }

    /** A new best score on {@code game}: it heads the board. */
    public void setTop(ArcadeGame game, String name, int score) {
        ScoreEntry.insert(board(game), name, score, ScoreEntry.BOARD_SIZE);
        setChanged();
        sync();
    }

    private void sync() {
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        for (ArcadeGame game : ArcadeGame.values()) {
            List<ScoreEntry> board = board(game);
            board.clear();
            board.addAll(input.read("board_" + game.id(), ScoreEntry.CODEC.listOf()).orElse(List.of()));
        }
        busy = input.getBooleanOr("busy", false);
        busyGame = busy ? ArcadeGame.byId(input.getStringOr("busy_game", "")) : null;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        for (ArcadeGame game : ArcadeGame.values()) {
            List<ScoreEntry> board = board(game);
            if (!board.isEmpty()) output.store("board_" + game.id(), ScoreEntry.CODEC.listOf(), List.copyOf(board));
        }
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = saveCustomOnly(registries);
        tag.putBoolean("busy", busy);
        if (busyGame != null) tag.putString("busy_game", busyGame.id());
        return tag;
    }
}
