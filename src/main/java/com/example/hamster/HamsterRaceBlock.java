/*
 * Hamster race track block spanning HamsterRace.LANES blocks in a row. Only the main block (PART
 * 0) holds the block entity and ticks it, and only on the server. Placement checks and fills every
 * slot along the row. Each block watches its neighbours along the track, so removing any one
 * removes the whole row. Using any part is forwarded to the main block's entity through mainPos.
 */
package com.example.hamster;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** The hamster race track: {@link HamsterRace#LANES} blocks in a row. FACING is the way its
 *  board faces (toward the player who placed it); the track runs from the main block (PART 0,
 *  which holds the block entity) toward {@link #along}. Using any block of it enters or backs a
 *  racer at the main block. */
public class HamsterRaceBlock extends Block implements EntityBlock {
    public static final MapCodec<HamsterRaceBlock> CODEC = simpleCodec(HamsterRaceBlock::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Position of this block in the row, 0 to LANES - 1, counted from the main block in the
     * direction given by along.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, HamsterRace.LANES - 1);

    /**
     * A low slab covering the full footprint and four pixels high, used for every part.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 4, 16);

    public HamsterRaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default PART 0 matters: the first block placed is the main block, and setPlacedBy
        // copies this state with higher PART values.
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** The direction the track runs in, from the main block. */
    public static Direction along(BlockState state) {
        // Clockwise of FACING. If a player places it while looking north, FACING is south and the
        // track runs west.
        return state.getValue(FACING).getClockWise();
    }

    /** The main block (PART 0) of the track {@code pos} belongs to. */
    public static BlockPos mainPos(BlockState state, BlockPos pos) {
        // Steps back PART blocks against along. A PART 2 block on a west-running track has its
        // main block two blocks east.
        return pos.relative(along(state).getOpposite(), state.getValue(PART));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    // ---------- Placement / breaking ----------

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // The board faces the placer because FACING is the opposite of the direction they look.
        BlockState state = defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        Level level = context.getLevel();
        for (int part = 1; part < HamsterRace.LANES; part++) {
            BlockPos p = context.getClickedPos().relative(along(state), part);
            // Returning null cancels the placement, so a partial track never appears when any slot
            // of the row is blocked or outside build height.
            if (level.isOutsideBuildHeight(p) || !level.getBlockState(p).canBeReplaced(context)) return null;
        }
        return state;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        for (int part = 1; part < HamsterRace.LANES; part++) {
            // Every extra part copies the main state, so it has the same FACING, and sets only its
            // PART.
            level.setBlock(pos.relative(along(state), part), state.setValue(PART, part), Block.UPDATE_ALL);
        }
    }

    /** A block whose neighbour along the track is gone (or turned) goes too. */
    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction dir, BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
        int part = state.getValue(PART);
        Direction along = along(state);
        // Only neighbours on the track's axis are checked. The expected PART is one more ahead and
        // one less behind. For the main block's back side (-1) and the last block's front side
        // (LANES), the neighbour is off the row and not checked.
        int expected = dir == along ? part + 1 : dir == along.getOpposite() ? part - 1 : -1;
        if (expected >= 0 && expected < HamsterRace.LANES) {
            boolean ok = neighbourState.is(this)
                    && neighbourState.getValue(FACING) == state.getValue(FACING)
                    && neighbourState.getValue(PART) == expected;
            // Turning to air changes this position, which updates the next block along. That block
            // finds its neighbour wrong too, so the removal runs down the whole row.
            if (!ok) return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, level, ticks, pos, dir, neighbourPos, neighbourState, random);
    }

    /** In creative, breaking another block of the track takes the main block without a drop. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Limited to players whose breaks give no drops and to non-main parts. Breaking the main
        // block itself needs no extra step, because updateShape collapses the rest.
        if (!level.isClientSide() && player.preventsBlockDrops() && state.getValue(PART) != 0) {
            BlockPos main = mainPos(state, pos);
            if (level.getBlockState(main).is(this)) {
                // Drops are suppressed so the creative break leaves nothing. Removing the main
                // block also sets off the updateShape chain through the remaining parts.
                level.setBlock(main, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    // ---------- Interaction ----------

    /** The held hamster (or anything else: a house racer) is entered from the main hand. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        // An empty hand or an off-hand item passes on to useWithoutItem, so both end up in use.
        if (stack.isEmpty() || hand != InteractionHand.MAIN_HAND) return InteractionResult.TRY_WITH_EMPTY_HAND;
        return use(state, level, pos, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        return use(state, level, pos, player);
    }

    private static InteractionResult use(BlockState state, Level level, BlockPos pos, Player player) {
        if (!level.isClientSide() && player instanceof ServerPlayer sp
                && level.getBlockEntity(mainPos(state, pos)) instanceof HamsterRaceBlockEntity track) {
            track.use(sp);
        }
        // SUCCESS is returned on both sides even when no block entity is found.
        return InteractionResult.SUCCESS;
    }

    // ---------- Block entity ----------

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Parts other than 0 return null, so only the main block carries race state.
        return state.getValue(PART) == 0 ? new HamsterRaceBlockEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                           BlockEntityType<T> type) {
        // There is no client ticker. The type check keeps the cast below from seeing another block
        // entity type.
        if (level.isClientSide() || type != ModHamsters.RACE_TRACK_ENTITY) return null;
        return (level0, pos, state0, be) -> HamsterRaceBlockEntity.serverTick(level0, pos, state0,
                (HamsterRaceBlockEntity) be);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        BlockState rotated = state.rotate(mirror.getRotation(state.getValue(FACING)));
        return mirror == Mirror.NONE ? rotated
                : rotated.setValue(PART, HamsterRace.LANES - 1 - state.getValue(PART));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }
}
