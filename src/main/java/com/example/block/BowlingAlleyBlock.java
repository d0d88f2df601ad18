package com.example.block;

import com.example.arcade.BowlingManager;
import com.example.block.entity.BowlingLaneBlockEntity;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The bowling alley — a lane {@value #LENGTH} blocks long. FACING is the way the ball rolls
 * (the way the bowler looks). The START block (the approach and foul line) hosts the block
 * entity; LANE blocks follow, then the pin DECK with the pinsetter HOOD above it, and the ball
 * RETURN stands on the bowler's right of the START block. SEGMENT is how many blocks down the
 * lane a part stands.
 *
 * <p>Lane coordinates, as {@link #toWorld} takes them: {@code across} from the lane's centre
 * line toward the bowler's right, {@code along} from the START block's back edge down the lane
 * (0 to {@value #LENGTH}), {@code y} up from the floor.
 */
public class BowlingAlleyBlock extends Block implements EntityBlock {

    public enum Part implements StringRepresentable {
        START("start"), LANE("lane"), DECK("deck"), HOOD("hood"), RETURN("return");

        private final String name;

        Part(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /** Blocks from the START block to the pin DECK, both counted. */
    public static final int LENGTH = 6;
    /** The foul line, in lane coordinates (the far edge of the START block). */
    public static final double FOUL_LINE = 1.0;
    /** Height of the lane's surface. */
    public static final double SURFACE_Y = 2 / 16.0;

    public static final MapCodec<BowlingAlleyBlock> CODEC = simpleCodec(BowlingAlleyBlock::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);
    public static final IntegerProperty SEGMENT = IntegerProperty.create("segment", 0, LENGTH - 1);

    private static final VoxelShape FLOOR = Block.box(0, 0, 0, 16, 2, 16);
    private static final VoxelShape HOOD_SHAPE = Block.box(0, 4, 0, 16, 16, 16);
    private static final VoxelShape RETURN_SHAPE = Block.box(2, 0, 2, 14, 10, 14);

    public BowlingAlleyBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, Part.START)
                .setValue(SEGMENT, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** The bowler's right, looking down the lane. */
    public static Direction right(Direction f) {
        return f.getClockWise();
    }

    /** The START block — the block entity host, and the key into BowlingManager. */
    public static BlockPos startPos(BlockState state, BlockPos pos) {
        Direction f = state.getValue(FACING);
        int seg = state.getValue(SEGMENT);
        return switch (state.getValue(PART)) {
            case HOOD -> pos.below().relative(f.getOpposite(), seg);
            case RETURN -> pos.relative(right(f).getOpposite());
            default -> pos.relative(f.getOpposite(), seg);
        };
    }

    /** Every part of the lane that starts at {@code start}, by position. */
    public static Map<BlockPos, BlockState> layout(BlockState base, BlockPos start) {
        Direction f = base.getValue(FACING);
        Map<BlockPos, BlockState> parts = new LinkedHashMap<>();
        for (int seg = 0; seg < LENGTH; seg++) {
            Part part = seg == 0 ? Part.START : seg == LENGTH - 1 ? Part.DECK : Part.LANE;
            parts.put(start.relative(f, seg), base.setValue(PART, part).setValue(SEGMENT, seg));
        }
        parts.put(start.relative(f, LENGTH - 1).above(), base.setValue(PART, Part.HOOD).setValue(SEGMENT, LENGTH - 1));
        parts.put(start.relative(right(f)), base.setValue(PART, Part.RETURN).setValue(SEGMENT, 0));
        return parts;
    }

    /** Lane coordinates (see the class comment) turned into a world position. */
    public static Vec3 toWorld(BlockPos start, Direction f, double across, double y, double along) {
        Direction r = right(f);
        double ox = start.getX() + 0.5 - 0.5 * f.getStepX();
        double oz = start.getZ() + 0.5 - 0.5 * f.getStepZ();
        return new Vec3(ox + r.getStepX() * across + f.getStepX() * along,
                start.getY() + y,
                oz + r.getStepZ() * across + f.getStepZ() * along);
    }

    /** A world position in lane coordinates: {@code {across, along}}. */
    public static double[] toLane(BlockPos start, Direction f, Vec3 at) {
        Direction r = right(f);
        double dx = at.x - (start.getX() + 0.5 - 0.5 * f.getStepX());
        double dz = at.z - (start.getZ() + 0.5 - 0.5 * f.getStepZ());
        return new double[] {dx * r.getStepX() + dz * r.getStepZ(), dx * f.getStepX() + dz * f.getStepZ()};
    }

    // ---------- Shape ----------

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(PART)) {
            case HOOD -> HOOD_SHAPE;
            case RETURN -> RETURN_SHAPE;
            default -> FLOOR;
        };
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(PART) == Part.HOOD ? HOOD_SHAPE : state.getValue(PART) == Part.RETURN
                ? RETURN_SHAPE : Shapes.empty();
    }

    // ---------- Placement / breaking ----------

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction f = context.getHorizontalDirection();
        BlockState base = this.defaultBlockState().setValue(FACING, f);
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

    /**
     * With a token in hand: insert it and start a game. With the ball in hand: let the click
     * through to the ball, which charges the throw.
     */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        if (BowlingManager.isBall(stack)) {
            return InteractionResult.PASS;
        }
        if (hand != InteractionHand.MAIN_HAND || !BowlingManager.isToken(stack)) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            BowlingManager.insertToken(sp, startPos(state, pos));
        }
        return InteractionResult.SUCCESS;
    }

    /** Without a token: a creative player bowls free, anyone else gets the hint. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            BowlingManager.clicked(sp, startPos(state, pos));
        }
        return InteractionResult.SUCCESS;
    }

    // ---------- Block entity ----------

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(PART) == Part.START ? new BowlingLaneBlockEntity(pos, state) : null;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART, SEGMENT);
    }
}
