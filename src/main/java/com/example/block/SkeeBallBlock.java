package com.example.block;

import com.example.arcade.SkeeBallManager;
import com.example.block.entity.SkeeLaneBlockEntity;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;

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
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The skee-ball lane — four blocks in a row. FACING is the way the ball rolls (the way the player
 * looks). The START block, where the player stands behind and rolls from, hosts the block entity;
 * then the LANE, the RAMP and the TARGET board with its pockets and back board.
 *
 * <p>Lane coordinates, as {@link #toWorld} and {@link com.example.arcade.SkeeBallSim} take them:
 * {@code a} down the lane from the centre of the START block, {@code c} across toward the
 * player's right, {@code y} up from the floor.
 */
public class SkeeBallBlock extends Block implements EntityBlock {

    public enum Part implements StringRepresentable {
        START("start"), LANE("lane"), RAMP("ramp"), TARGET("target");

        private final String name;

        Part(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    public static final MapCodec<SkeeBallBlock> CODEC = simpleCodec(SkeeBallBlock::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

    private static final VoxelShape FLOOR = Block.box(0, 0, 0, 16, 2, 16);
    private static final VoxelShape RAMP_SHAPE = Block.box(0, 0, 0, 16, 8, 16);
    private static final VoxelShape TARGET_SHAPE = Block.box(0, 0, 0, 16, 16, 16);

    public SkeeBallBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, Part.START));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** The START block — the block entity host, and the key into SkeeBallManager. */
    public static BlockPos startPos(BlockState state, BlockPos pos) {
        return pos.relative(state.getValue(FACING).getOpposite(), state.getValue(PART).ordinal());
    }

    /** Every part of the lane that starts at {@code start}, by position. */
    public static Map<BlockPos, BlockState> layout(BlockState base, BlockPos start) {
        Direction f = base.getValue(FACING);
        Map<BlockPos, BlockState> parts = new LinkedHashMap<>();
        for (Part part : Part.values()) {
            parts.put(start.relative(f, part.ordinal()), base.setValue(PART, part));
        }
        return parts;
    }

    /** Lane coordinates (see the class comment) turned into a world position. */
    public static Vec3 toWorld(BlockPos start, Direction f, double a, double y, double c) {
        Direction r = f.getClockWise();
        return new Vec3(start.getX() + 0.5 + f.getStepX() * a + r.getStepX() * c,
                start.getY() + y,
                start.getZ() + 0.5 + f.getStepZ() * a + r.getStepZ() * c);
    }

    // ---------- Shape ----------

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(PART)) {
            case RAMP -> RAMP_SHAPE;
            case TARGET -> TARGET_SHAPE;
            default -> FLOOR;
        };
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
                                           CollisionContext context) {
        return state.getValue(PART) == Part.START ? Shapes.empty() : getShape(state, level, pos, context);
    }

    // ---------- Placement / breaking ----------

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState base = this.defaultBlockState().setValue(FACING, context.getHorizontalDirection());
        Level level = context.getLevel();
        BlockPos start = context.getClickedPos();
        for (BlockPos p : layout(base, start).keySet()) {
            if (p.equals(start)) continue;
            if (level.isOutsideBuildHeight(p) || !level.getBlockState(p).canBeReplaced()) {
                return null;
            }
        }
        return base;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        layout(state, pos).forEach((p, s) -> {
            if (!p.equals(pos)) level.setBlock(p, s, Block.UPDATE_ALL);
        });
    }

    /** A part whose neighbouring part is gone (or turned) goes too, so the lane breaks as one. */
    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction dir, BlockPos neighbourPos, BlockState neighbourState,
                                     RandomSource random) {
        BlockState expected = layout(state, startPos(state, pos)).get(neighbourPos);
        if (expected != null && neighbourState != expected) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, level, ticks, pos, dir, neighbourPos, neighbourState, random);
    }

    /** In creative, breaking any part takes the START block without a drop. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide() && player.preventsBlockDrops() && state.getValue(PART) != Part.START) {
            BlockPos start = startPos(state, pos);
            if (level.getBlockState(start).is(this)) {
                level.setBlock(start, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    // ---------- Interaction ----------

    /** With a token in hand: insert it and start a game. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND || !SkeeBallManager.isToken(stack)) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            SkeeBallManager.insertToken(sp, startPos(state, pos));
        }
        return InteractionResult.SUCCESS;
    }

    /** Without a token: shows the game in progress; a creative player plays free, anyone else gets the hint. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            SkeeBallManager.clicked(sp, startPos(state, pos));
        }
        return InteractionResult.SUCCESS;
    }

    // ---------- Block entity ----------

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(PART) == Part.START ? new SkeeLaneBlockEntity(pos, state) : null;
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
