/*
 * A decor block that holds an on/off LIT flag and a POWERED flag, and owns a block entity that is
 * ticked only on the client. Right-clicks and rising redstone edges both go through toggle, which
 * writes the flipped LIT state and plays the matching sounds. POWERED remembers the last redstone
 * signal seen, so only a change in the signal can flip the light.
 */
package com.example.block.decor;

import com.example.ModBlockEntities;
import com.example.block.entity.DiscoBallBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** The disco ball; toggle with right-click or redstone. */
public class DiscoBallBlock extends Block implements EntityBlock {
    public static final MapCodec<DiscoBallBlock> CODEC = simpleCodec(DiscoBallBlock::new);
    public static final BooleanProperty LIT = BlockStateProperties.LIT;               // on/off state
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /**
     * Ten pixels wide and centred, from x and z 3 to 13, and the full block height.
     */
    private static final VoxelShape SHAPE = Block.box(3, 0, 3, 13, 16, 13);

    public DiscoBallBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New balls start lit and unpowered.
        registerDefaultState(stateDefinition.any().setValue(LIT, true).setValue(POWERED, false));
    }

    @Override protected MapCodec<? extends Block> codec() { return CODEC; }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return SHAPE; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT, POWERED);
    }

    @Override public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // POWERED is seeded from the signal already present at placement, so a ball placed beside
        // an active signal stays lit and waits for that signal to drop and rise again before
        // toggling.
        return defaultBlockState().setValue(POWERED, ctx.getLevel().hasNeighborSignal(ctx.getClickedPos()));
    }

    @Override public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new DiscoBallBlockEntity(pos, state); }

    @Override @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the client gets a ticker, and only for the disco ball's entity type; the server
        // gets null, so the entity never ticks there. The lambda's cast is why the unchecked
        // warning is suppressed.
        return level.isClientSide() && type == ModBlockEntities.DISCO_BALL
            ? (lvl, p, st, be) -> DiscoBallBlockEntity.clientTick(lvl, p, st, (DiscoBallBlockEntity) be)
            : null;
    }

    /** Right-click toggles the show on or off. */
    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide()) {
            toggle(state, level, pos);
            // state is still the pre-toggle value here, so negating its LIT gives the value toggle
            // just wrote.
            boolean on = !state.getValue(LIT);
            player.sendOverlayMessage(Component.translatable(on ? "minigamesarcade.decor.disco_ball.on" : "minigamesarcade.decor.disco_ball.off")
                .withStyle(on ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY));
        }
        return InteractionResult.SUCCESS;
    }

    private static void toggle(BlockState state, Level level, BlockPos pos) {
        boolean on = !state.getValue(LIT);
        // UPDATE_ALL also notifies neighbours, so the new LIT value reaches clients and nearby
        // blocks.
        level.setBlock(pos, state.setValue(LIT, on), Block.UPDATE_ALL);
        // The click is higher when switching on (pitch 1.4) than when switching off (0.8); the
        // chime is also louder on.
        level.playSound(null, pos, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS, 0.3f, on ? 1.4f : 0.8f);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, on ? 1.0f : 0.6f, on ? 1.5f : 0.7f);
    }

    /** Redstone: rising edge toggles like a button; the POWERED tracking stops it from flapping. */
    @Override protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, @Nullable Orientation orientation, boolean movedByPiston) {
        if (level.isClientSide()) return;
        boolean powered = level.hasNeighborSignal(pos);
        // An unchanged signal is ignored, so a steady signal cannot keep flipping the light.
        if (powered == state.getValue(POWERED)) return;
        BlockState powerState = state.setValue(POWERED, powered);
        if (powered) {
            // powerState already carries POWERED=true, so the single write in toggle stores both
            // the new signal and the flipped LIT. For example, an unlit ball whose signal rises
            // ends up LIT=true and POWERED=true.
            toggle(powerState, level, pos);
        } else {
            // On a falling edge only POWERED is cleared, LIT is kept, and only clients are
            // updated.
            level.setBlock(pos, powerState, Block.UPDATE_CLIENTS);
        }
    }

    @Override public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        level.getBlockEntity(pos);
    }
}
