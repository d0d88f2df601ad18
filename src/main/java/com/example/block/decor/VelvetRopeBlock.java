/*
 * Keeps four horizontal connection flags, set at placement from which neighbours are rope blocks
 * and refreshed one side at a time when a horizontal neighbour changes. The constructor
 * precomputes outline and collision shapes for every flag combination, based on the post flag of
 * the instance. Shape queries then only look up the state in those maps.
 */
package com.example.block.decor;

import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A rope that connects horizontally to neighbouring rope blocks. The post variant has a
 * standing post; the plain variant is just the rope.
 */
public class VelvetRopeBlock extends Block {
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;

    /**
     * Iteration order for placement and shape building; prop maps each entry to its state
     * property.
     */
    private static final Direction[] SIDES = { Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST };

    /** Whether this is the post variant. */
    private final boolean post;
    /**
     * Both maps are keyed by every possible state and filled once in the constructor.
     */
    private final Map<BlockState, VoxelShape> outline = new HashMap<>();
    private final Map<BlockState, VoxelShape> collision = new HashMap<>();
    private final MapCodec<VelvetRopeBlock> codec;

    public VelvetRopeBlock(BlockBehaviour.Properties properties, boolean post) {
        super(properties);
        this.post = post;
        // The lambda captures post so that a block built by the codec keeps the same variant.
        this.codec = simpleCodec(p -> new VelvetRopeBlock(p, post));
        registerDefaultState(stateDefinition.any()
                .setValue(NORTH, false).setValue(EAST, false).setValue(SOUTH, false).setValue(WEST, false));
        for (BlockState state : stateDefinition.getPossibleStates()) {
            // Base outline: the post is a 7-wide column over the full height, while the plain rope
            // is a 2-wide knot spanning heights 9 to 13.
            VoxelShape outl = post ? Block.box(4.5, 0, 4.5, 11.5, 16, 11.5) : Block.box(7, 9, 7, 9, 13, 9);
            // The post collides as a 4-wide column reaching 24, half a block above its top; the
            // plain rope starts with no collision.
            VoxelShape col = post ? Block.box(6, 0, 6, 10, 24, 10) : Shapes.empty();
            boolean any = false;
            for (Direction d : SIDES) if (state.getValue(prop(d))) {
                any = true;
                // The outline arm sits at rope height 10 to 13.5, but the collision arm spans 0 to
                // 24, so a connected side blocks at every height up to 24.
                outl = Shapes.or(outl, arm(d, 7, 9, 10, 13.5));
                col = Shapes.or(col, arm(d, 7, 9, 0, 24));
            }
            // A plain rope with at least one connection gets a centre column 7 to 9 wide up to 24;
            // with none it keeps no collision at all.
            if (!post && any) col = Shapes.or(col, Block.box(7, 0, 7, 9, 24, 9));
            outline.put(state, outl);
            collision.put(state, col);
        }
    }

    /**
     * Builds a box from the block centre (8) to the edge on dir, with a0..a1 across the side and
     * y0..y1 vertical; for example, NORTH with 7, 9, 10, 13.5 gives x 7..9, y 10..13.5, z 0..8.
     */
    private static VoxelShape arm(Direction dir, double a0, double a1, double y0, double y1) {
        return switch (dir) {
            case NORTH -> Block.box(a0, y0, 0, a1, y1, 8);
            case SOUTH -> Block.box(a0, y0, 8, a1, y1, 16);
            case WEST -> Block.box(0, y0, a0, 8, y1, a1);
            default -> Block.box(8, y0, a0, 16, y1, a1);
        };
    }

    public static BooleanProperty prop(Direction d) {
        return switch (d) {
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            // Any direction other than the three named ones, including UP and DOWN, maps to EAST.
            default -> EAST;
        };
    }

    @Override protected MapCodec<? extends Block> codec() { return codec; }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return outline.getOrDefault(state, Shapes.block());
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return collision.getOrDefault(state, Shapes.empty());
    }

    /**
     * Joins any rope block, post or plain, whatever its own flags are.
     */
    private static boolean connects(BlockState neighbour) {
        return neighbour.getBlock() instanceof VelvetRopeBlock;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        BlockState s = defaultBlockState();
        Level level = ctx.getLevel();
        for (Direction d : SIDES) s = s.setValue(prop(d), connects(level.getBlockState(ctx.getClickedPos().relative(d))));
        return s;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction dir, BlockPos nPos, BlockState nState, RandomSource r) {
        // Only the side facing the changed neighbour is recomputed, which leaves the other three
        // flags as they were.
        if (dir.getAxis().isHorizontal()) return state.setValue(prop(dir), connects(nState));
        return super.updateShape(state, level, ticks, pos, dir, nPos, nState, r);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, EAST, SOUTH, WEST);
    }

    public boolean isPost() { return post; }
}
