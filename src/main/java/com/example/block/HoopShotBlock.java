package com.example.block;

import com.example.arcade.HoopManager;
import com.example.block.entity.HoopMachineBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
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
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The Hoop Shot machine — two blocks high. FACING is the way its front looks (toward the
 * player). The BOTTOM block (the ball return and the coin slot) hosts the block entity; the lit
 * TOP holds the back board, the rim and the score board. The ball's path is worked out in
 * machine coordinates by {@link com.example.arcade.HoopSim}.
 */
public class HoopShotBlock extends Block implements EntityBlock {

    public enum Part implements StringRepresentable {
        BOTTOM("bottom"), TOP("top");

        private final String name;

        Part(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    public static final MapCodec<HoopShotBlock> CODEC = simpleCodec(HoopShotBlock::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

    private static final VoxelShape BOTTOM_SHAPE = Block.box(0, 0, 0, 16, 10, 16);
    private static final VoxelShape TOP_SHAPE = Block.box(1, 0, 1, 15, 16, 15);

    public HoopShotBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, Part.BOTTOM));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** The BOTTOM block — the block entity host, and the key into HoopManager. */
    public static BlockPos startPos(BlockState state, BlockPos pos) {
        return state.getValue(PART) == Part.TOP ? pos.below() : pos;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(PART) == Part.TOP ? TOP_SHAPE : BOTTOM_SHAPE;
    }

    // ---------- Placement / breaking ----------

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos above = context.getClickedPos().above();
        Level level = context.getLevel();
        if (level.isOutsideBuildHeight(above) || !level.getBlockState(above).canBeReplaced(context)) {
            return null;
        }
        return this.defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(PART, Part.BOTTOM);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        level.setBlock(pos.above(), state.setValue(PART, Part.TOP), Block.UPDATE_ALL);
    }

    /** A half whose partner is gone (or turned) goes too. */
    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction dir, BlockPos neighbourPos, BlockState neighbourState,
                                     RandomSource random) {
        Direction toPartner = state.getValue(PART) == Part.BOTTOM ? Direction.UP : Direction.DOWN;
        if (dir == toPartner) {
            boolean ok = neighbourState.is(this)
                    && neighbourState.getValue(FACING) == state.getValue(FACING)
                    && neighbourState.getValue(PART) != state.getValue(PART);
            if (!ok) return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, level, ticks, pos, dir, neighbourPos, neighbourState, random);
    }

    /** In creative, breaking the top takes the bottom without a drop. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide() && player.preventsBlockDrops() && state.getValue(PART) == Part.TOP) {
            BlockPos bottom = pos.below();
            if (level.getBlockState(bottom).is(this)) {
                level.setBlock(bottom, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    // ---------- Interaction ----------

    /**
     * With tokens in hand: insert them and start a round. With the basketball in hand: let the
     * click through to the ball, which charges the throw.
     */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        if (HoopManager.isBall(stack)) {
            return InteractionResult.PASS;
        }
        if (hand != InteractionHand.MAIN_HAND || !HoopManager.isToken(stack)) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            HoopManager.insertToken(sp, startPos(state, pos));
        }
        return InteractionResult.SUCCESS;
    }

    /** Without tokens: a creative player plays free, anyone else gets the hint. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            HoopManager.clicked(sp, startPos(state, pos));
        }
        return InteractionResult.SUCCESS;
    }

    // ---------- Block entity ----------

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(PART) == Part.BOTTOM ? new HoopMachineBlockEntity(pos, state) : null;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }
}
