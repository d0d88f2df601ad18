package com.example.block;

import com.example.arcade.DanceManager;
import com.example.block.entity.DanceMachineBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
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
 * Dance Dash — a low dance pad with the cabinet in front of it, three blocks in all. The PAD is
 * where the player stands and holds the block entity; FACING is the way a player on the pad
 * looks, toward the cabinet: its MID block stands one step that way and the TOP (the big
 * screen) on top of it.
 */
public class DanceMachineBlock extends Block implements EntityBlock {

    public enum Part implements StringRepresentable {
        PAD("pad"), MID("mid"), TOP("top");

        private final String name;

        Part(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return this.name;
        }
    }

    public static final MapCodec<DanceMachineBlock> CODEC = simpleCodec(DanceMachineBlock::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

    /** The pad is 3 px high: a player standing on it is still in the pad's block. */
    private static final VoxelShape PAD_SHAPE = Block.box(0, 0, 0, 16, 3, 16);

    public DanceMachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, Part.PAD));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** The pad block of the machine that {@code pos} (of any part) belongs to. */
    public static BlockPos padPos(BlockState state, BlockPos pos) {
        Direction back = state.getValue(FACING).getOpposite();
        return switch (state.getValue(PART)) {
            case PAD -> pos;
            case MID -> pos.relative(back);
            case TOP -> pos.below().relative(back);
        };
    }

    // ---------- Shape ----------

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(PART) == Part.PAD ? PAD_SHAPE : Shapes.block();
    }

    // ---------- Placement / breaking ----------

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction f = context.getHorizontalDirection();
        BlockPos mid = context.getClickedPos().relative(f);
        Level level = context.getLevel();
        if (level.isOutsideBuildHeight(mid.above())
                || !level.getBlockState(mid).canBeReplaced(context)
                || !level.getBlockState(mid.above()).canBeReplaced(context)) {
            return null;
        }
        return this.defaultBlockState().setValue(FACING, f).setValue(PART, Part.PAD);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        BlockPos mid = pos.relative(state.getValue(FACING));
        level.setBlock(mid, state.setValue(PART, Part.MID), Block.UPDATE_ALL);
        level.setBlock(mid.above(), state.setValue(PART, Part.TOP), Block.UPDATE_ALL);
    }

    /** A part whose neighbouring part is gone (or turned) goes too. */
    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction dir, BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
        Direction f = state.getValue(FACING);
        Part part = state.getValue(PART);
        Part expected = null;
        if (part == Part.PAD && dir == f) {
            expected = Part.MID;
        } else if (part == Part.MID && dir == f.getOpposite()) {
            expected = Part.PAD;
        } else if (part == Part.MID && dir == Direction.UP) {
            expected = Part.TOP;
        } else if (part == Part.TOP && dir == Direction.DOWN) {
            expected = Part.MID;
        }
        if (expected != null && !(neighbourState.is(this)
                && neighbourState.getValue(FACING) == f
                && neighbourState.getValue(PART) == expected)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, level, ticks, pos, dir, neighbourPos, neighbourState, random);
    }

    /** In creative, breaking the cabinet takes the pad without a drop. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide() && player.preventsBlockDrops() && state.getValue(PART) != Part.PAD) {
            BlockPos pad = padPos(state, pos);
            if (level.getBlockState(pad).is(this)) {
                level.setBlock(pad, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    // ---------- Interaction ----------

    /** Clicking any part opens the song menu, as stepping onto the pad does. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            DanceManager.open(sp, padPos(state, pos));
        }
        return InteractionResult.SUCCESS;
    }

    // ---------- Block entity ----------

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(PART) == Part.PAD ? new DanceMachineBlockEntity(pos, state) : null;
    }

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
        builder.add(FACING, PART);
    }
}
