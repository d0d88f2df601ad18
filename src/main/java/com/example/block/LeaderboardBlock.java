package com.example.block;

import com.example.ModBlockEntities;
import com.example.block.entity.LeaderboardBlockEntity;
import com.example.network.LeaderboardNetworking;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * One cell of a leaderboard wall: a score panel facing the player who placed it. Cells side by side (and stacked)
 * with the same facing join into walls of up to 16 x 12 ({@link LeaderboardBlockEntity#recomputeWall}), recomputed
 * whenever a cell is placed or broken. The placer owns the cell; the owner's use opens the wall's config.
 */
public class LeaderboardBlock extends Block implements EntityBlock {
    public static final MapCodec<LeaderboardBlock> CODEC = simpleCodec(LeaderboardBlock::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    /** Facing north, the panel stands at the block's south edge, its face towards the north. */
    private static final Map<Direction, VoxelShape> SHAPES = Shapes.rotateHorizontal(Block.box(0, 0, 12, 16, 16, 16));

    public LeaderboardBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<LeaderboardBlock> codec() {
        return CODEC;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LeaderboardBlockEntity(pos, state);
    }

    /** The wall's controller refreshes its boards from the global scores (server only). */
    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                           BlockEntityType<T> type) {
        if (level.isClientSide() || type != ModBlockEntities.LEADERBOARD) return null;
        return (level0, pos, state0, be) -> LeaderboardBlockEntity.serverTick(level0, pos, state0,
                (LeaderboardBlockEntity) be);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    // ---------- Placement / breaking ----------

    /** The front faces the player placing it. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /** The placer owns the cell; the walls around it are recomputed. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        if (!(level instanceof ServerLevel server)) return;
        if (by instanceof Player player && level.getBlockEntity(pos) instanceof LeaderboardBlockEntity be) {
            be.setOwner(player.getUUID());
        }
        LeaderboardBlockEntity.recomputeWall(server, pos);
    }

    /** A broken cell may split its wall: the walls of the same-facing cells around it are recomputed. */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        Direction facing = state.getValue(FACING);
        Direction right = facing.getCounterClockWise();
        for (BlockPos n : new BlockPos[] {pos.above(), pos.below(), pos.relative(right), pos.relative(right.getOpposite())}) {
            BlockState s = level.getBlockState(n);
            if (s.getBlock() instanceof LeaderboardBlock && s.getValue(FACING) == facing) {
                LeaderboardBlockEntity.recomputeWall(level, n);
            }
        }
    }

    // ---------- Interaction ----------

    /** The owner (or an operator) opens the wall's config; anyone else is told whose wall it is. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof LeaderboardBlockEntity be) {
            LeaderboardNetworking.openConfig(sp, be);
        }
        return InteractionResult.SUCCESS;
    }

    // ---------- State ----------

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
