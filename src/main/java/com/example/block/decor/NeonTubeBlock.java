package com.example.block.decor;

import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A thin tube lying flat against one face of its block ({@link #ATTACH}). It runs straight
 * along one in-plane {@link Direction.Axis} ({@link #AXIS}) or bends at a {@link #CORNER}
 * into an L whose two arms are perpendicular.
 *
 * Neighbours decide the shape: {@link #resolve} picks corner or straight run, adds side
 * stubs ({@link #BRANCH}), risers toward a tube on the neighbouring face
 * ({@link #RISE_NEG}/{@link #RISE_POS}) and caps on unconnected ends.
 * <p>
 * Shapes for all states are precomputed in the constructor.
 */
public class NeonTubeBlock extends Block {

    /**
     * Which way the two arms of the L point, as signs along planeAxes. NONE means a straight run.
     */
    public enum Corner implements StringRepresentable {
        NONE("none", 0, 0),
        NN("nn", -1, -1),
        PN("pn", 1, -1),
        NP("np", -1, 1),
        PP("pp", 1, 1);

        private final String name;
        /** Sign of the arm along the first plane axis. */
        final int u;
        /** Sign of the arm along the second plane axis. */
        final int v;

        Corner(String name, int u, int v) {
            this.name = name;
            this.u = u;
            this.v = v;
        }

        @Override public String getSerializedName() { return name; }
    }

    public enum Branch implements StringRepresentable {
        NONE("none", false, false),
        NEG("neg", true, false),
        POS("pos", false, true),
        BOTH("both", true, true);

        private final String name;
        /** Stub toward the negative / positive side across the run. */
        final boolean neg;
        final boolean pos;

        Branch(String name, boolean neg, boolean pos) {
            this.name = name;
            this.neg = neg;
            this.pos = pos;
        }

        /**
         * Builds a value back from the two flags. turned passes them swapped to mirror the stubs.
         */
        static Branch of(boolean neg, boolean pos) {
            return neg ? (pos ? BOTH : NEG) : (pos ? POS : NONE);
        }

        @Override public String getSerializedName() { return name; }
    }

    public static final MapCodec<NeonTubeBlock> CODEC = simpleCodec(NeonTubeBlock::new);

    public static final EnumProperty<Direction> ATTACH = EnumProperty.create("attach", Direction.class);
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;
    public static final BooleanProperty CAP_NEG = BooleanProperty.create("cap_neg");
    public static final BooleanProperty CAP_POS = BooleanProperty.create("cap_pos");
    public static final EnumProperty<Corner> CORNER = EnumProperty.create("corner", Corner.class);
    public static final EnumProperty<Branch> BRANCH = EnumProperty.create("branch", Branch.class);
    /** Riser along the ATTACH axis at the negative / positive end of the run. */
    public static final BooleanProperty RISE_NEG = BooleanProperty.create("rise_neg");
    public static final BooleanProperty RISE_POS = BooleanProperty.create("rise_pos");

    /** Thickness of the body against the attached face, and depth of a riser along the run. */
    private static final int THICKNESS = 4;
    /** Length of a corner arm or branch stub from the block edge. */
    private static final int ARM_LENGTH = 10;
    /** Inset of the body from each side across the run. */
    private static final int GAP = 6;

    private final Map<BlockState, VoxelShape> shapes = new HashMap<>();

    public NeonTubeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(ATTACH, Direction.DOWN).setValue(AXIS, Direction.Axis.Z)
                .setValue(CAP_NEG, true).setValue(CAP_POS, true)
                .setValue(CORNER, Corner.NONE).setValue(BRANCH, Branch.NONE)
                .setValue(RISE_NEG, false).setValue(RISE_POS, false));
        // All 6*3*2*2*5*4*2*2 = 5760 states are built once per block instance, so getShape is a
        // map lookup.
        for (BlockState s : stateDefinition.getPossibleStates())
            shapes.put(s, shapeFor(s));
    }

    /** The two axes spanning the wall plane perpendicular to {@code attach}. */
    private static Direction.Axis[] planeAxes(Direction attach) {
        // The order matters: Corner.u is a sign along the first axis and Corner.v a sign along the
        // second.
        return switch (attach.getAxis()) {
            case X -> new Direction.Axis[] { Direction.Axis.Y, Direction.Axis.Z };
            case Y -> new Direction.Axis[] { Direction.Axis.X, Direction.Axis.Z };
            default -> new Direction.Axis[] { Direction.Axis.X, Direction.Axis.Y };
        };
    }

    /** The direction along {@code axis} on the given side. */
    private static Direction dir(Direction.Axis axis, int sign) {
        return Direction.fromAxisAndDirection(axis,
                sign < 0 ? Direction.AxisDirection.NEGATIVE : Direction.AxisDirection.POSITIVE);
    }

    /** A corner's two arm directions. */
    private static Direction[] arms(Direction attach, Corner corner) {
        Direction.Axis[] plane = planeAxes(attach);
        return new Direction[] { dir(plane[0], corner.u), dir(plane[1], corner.v) };
    }

    /** The corner spanned by two perpendicular arms, in either order. */
    private static Corner cornerOf(Direction attach, Direction a, Direction b) {
        Direction.Axis[] plane = planeAxes(attach);
        // Whichever direction lies on the first plane axis becomes u, so the arms may come in
        // either order. getStep gives -1 or +1.
        Direction onU = a.getAxis() == plane[0] ? a : b;
        Direction onV = a.getAxis() == plane[0] ? b : a;
        int u = onU.getAxisDirection().getStep();
        int v = onV.getAxisDirection().getStep();
        for (Corner c : Corner.values())
            if (c != Corner.NONE && c.u == u && c.v == v)
                return c;
        return Corner.NONE;
    }

    /** A box pressed against {@code attach} spanning [a,b] along {@code along}, centred across. */
    private static VoxelShape box(Direction attach, Direction.Axis along, double a, double b) {
        double[] lo = new double[3];
        double[] hi = new double[3];
        for (Direction.Axis ax : Direction.Axis.values()) {
            int i = ax.ordinal();
            if (ax == attach.getAxis()) {
                // Packed flat against the attached face, THICKNESS thick.
                boolean pos = attach.getAxisDirection() == Direction.AxisDirection.POSITIVE;
                // Example: attach DOWN gives 0..4 on Y, and attach UP gives 12..16.
                lo[i] = pos ? 16 - THICKNESS : 0;
                hi[i] = pos ? 16 : THICKNESS;
            } else if (ax == along) {
                lo[i] = a;
                hi[i] = b;
            } else {
                // Across the run the body spans 6..10, so it is 4 wide and centred.
                lo[i] = GAP;
                hi[i] = 16 - GAP;
            }
        }
        return Block.box(lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]);
    }

    /** The shape of a state: corner arms, or a run with its branches and risers. */
    private static VoxelShape shapeFor(BlockState state) {
        Direction attach = state.getValue(ATTACH);
        Corner corner = state.getValue(CORNER);
        Direction.Axis axis = state.getValue(AXIS);
        Direction.Axis[] plane = planeAxes(attach);
        if (axis == attach.getAxis()) // a run can't point into the wall; use the first plane axis
            axis = plane[0];

        if (corner != Corner.NONE) {
            VoxelShape shape = Shapes.empty();
            for (Direction arm : arms(attach, corner)) {
                boolean pos = arm.getAxisDirection() == Direction.AxisDirection.POSITIVE;
                // A positive arm spans 6..16 and a negative arm spans 0..10, so two arms overlap
                // in the 6..10 centre square.
                shape = Shapes.or(shape, box(attach, arm.getAxis(),
                        pos ? 16 - ARM_LENGTH : 0, pos ? 16 : ARM_LENGTH));
            }
            return shape;
        }

        // Example: attach DOWN along Z gives box(6, 0, 0, 10, 4, 16). A NEG branch adds X 0..10, Y
        // 0..4, Z 6..10.
        VoxelShape shape = box(attach, axis, 0, 16);
        Direction.Axis across = plane[0] == axis ? plane[1] : plane[0];
        Branch branch = state.getValue(BRANCH);
        if (branch.neg) shape = Shapes.or(shape, box(attach, across, 0, ARM_LENGTH));
        if (branch.pos) shape = Shapes.or(shape, box(attach, across, 16 - ARM_LENGTH, 16));
        if (state.getValue(RISE_NEG)) shape = Shapes.or(shape, riser(attach, axis, false));
        if (state.getValue(RISE_POS)) shape = Shapes.or(shape, riser(attach, axis, true));
        return shape;
    }

    /** A beam through the whole block along the attach axis, at one end of the run. */
    private static VoxelShape riser(Direction attach, Direction.Axis along, boolean positiveEnd) {
        double[] lo = new double[3];
        double[] hi = new double[3];
        for (Direction.Axis ax : Direction.Axis.values()) {
            int i = ax.ordinal();
            if (ax == attach.getAxis()) {
                lo[i] = 0;
                hi[i] = 16;
            } else if (ax == along) {
                // Example: attach DOWN, a run along Z and the positive end give X 6..10, Y 0..16,
                // Z 12..16.
                lo[i] = positiveEnd ? 16 - THICKNESS : 0;
                hi[i] = positiveEnd ? 16 : THICKNESS;
            } else {
                lo[i] = GAP;
                hi[i] = 16 - GAP;
            }
        }
        return Block.box(lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]);
    }

    /** Turn a state: ATTACH and AXIS follow the rotation; end and side flags swap when their ends flip. */
    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return turned(state, rotation::rotate);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return turned(state, mirror::mirror);
    }

    private static BlockState turned(BlockState state, UnaryOperator<Direction> turn) {
        Direction attach = state.getValue(ATTACH);
        Direction newAttach = turn.apply(attach);
        // Corners move as a set: turn both arms, then find the matching corner.
        Corner corner = state.getValue(CORNER);
        if (corner != Corner.NONE) {
            Direction[] a = arms(attach, corner);
            Direction a0 = turn.apply(a[0]);
            Direction a1 = turn.apply(a[1]);
            // AXIS follows the first arm, but a corner's shape and joins are read from CORNER
            // alone.
            return state.setValue(ATTACH, newAttach).setValue(AXIS, a0.getAxis())
                    .setValue(CORNER, cornerOf(newAttach, a0, a1));
        }
        Direction.Axis axis = state.getValue(AXIS);
        Direction.Axis[] plane = planeAxes(attach);
        // Without a valid run axis there are no ends or sides to flip, so only the face moves.
        if (axis == attach.getAxis()) // no valid run axis; only the face moves
            return state.setValue(ATTACH, newAttach);
        Direction.Axis across = plane[0] == axis ? plane[1] : plane[0];
        Direction posEnd = turn.apply(dir(axis, 1));
        // Example: CLOCKWISE_90 on a floor run along X turns the positive end from EAST to SOUTH.
        // That end stays positive, so the caps keep their sides. The positive side turns from
        // SOUTH to WEST, so the NEG and POS branches swap.
        Direction posSide = turn.apply(dir(across, 1));
        // If the positive end now points negative, the end caps and risers swap sides.
        BlockState out = state.setValue(ATTACH, newAttach).setValue(AXIS, posEnd.getAxis());
        if (posEnd.getAxisDirection() == Direction.AxisDirection.NEGATIVE)
            out = out.setValue(CAP_NEG, state.getValue(CAP_POS)).setValue(CAP_POS, state.getValue(CAP_NEG))
                    .setValue(RISE_NEG, state.getValue(RISE_POS)).setValue(RISE_POS, state.getValue(RISE_NEG));
        if (posSide.getAxisDirection() == Direction.AxisDirection.NEGATIVE) {
            Branch b = state.getValue(BRANCH);
            out = out.setValue(BRANCH, Branch.of(b.pos, b.neg));
        }
        return out;
    }

    @Override
    protected MapCodec<NeonTubeBlock> codec() { return CODEC; }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape s = shapes.get(state);
        // A state missing from the map is computed on every call and not cached.
        return s != null ? s : shapeFor(state);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // The tube lies against the clicked block, on the side opposite the clicked face.
        Direction attach = context.getClickedFace().getOpposite();
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Line up with a neighbouring tube on the same face that has an arm toward us.
        Direction.Axis axis = null;
        // Directions are scanned in Direction.values() order and the first matching neighbour
        // wins. Sides along the attach axis are skipped.
        for (Direction d : Direction.values()) {
            if (d.getAxis() != attach.getAxis()
                    && offers(level.getBlockState(pos.relative(d)), attach, d.getOpposite())) {
                axis = d.getAxis();
                break;
            }
        }
        if (axis == null) {
            // With no neighbour to follow, a floor or ceiling tube follows the player's facing. On
            // a wall, sneaking gives a vertical run, and otherwise the run takes the horizontal
            // axis lying in the wall.
            if (attach.getAxis() == Direction.Axis.Y)
                axis = context.getHorizontalDirection().getAxis();
            else
                axis = context.isSecondaryUseActive() ? Direction.Axis.Y : attach.getClockWise().getAxis();
        }
        // resolve may still turn the chosen axis into a corner, a branch or a riser to match the
        // neighbours.
        return resolve(defaultBlockState().setValue(ATTACH, attach).setValue(AXIS, axis), level, pos);
    }

    /** Does {@code state} have an arm pointing toward {@code toward}? */
    private static boolean hasArm(BlockState state, Direction toward) {
        Direction attach = state.getValue(ATTACH);
        if (toward.getAxis() == attach.getAxis()) return false; // the wall blocks this way
        Corner corner = state.getValue(CORNER);
        if (corner != Corner.NONE) {
            Direction[] a = arms(attach, corner);
            return a[0] == toward || a[1] == toward;
        }
        // A straight run offers both ends along AXIS whether capped or not, and offers its sides
        // only where a branch stub exists.
        if (state.getValue(AXIS) == toward.getAxis()) return true;
        Branch branch = state.getValue(BRANCH);
        return toward.getAxisDirection() == Direction.AxisDirection.NEGATIVE ? branch.neg : branch.pos;
    }

    private static boolean offers(BlockState other, Direction attach, Direction toward) {
        return other.getBlock() instanceof NeonTubeBlock
                && other.getValue(ATTACH) == attach
                && hasArm(other, toward);
    }

    /** Is {@code other} a straight run on face {@code d} whose axis points along our attach axis? */
    private static boolean climbsToUs(BlockState other, BlockState state, Direction d) {
        // This neighbour counts as joined even though its ATTACH differs from ours.
        return other.getBlock() instanceof NeonTubeBlock
                && other.getValue(ATTACH) == d
                && other.getValue(CORNER) == Corner.NONE
                && other.getValue(AXIS) == state.getValue(ATTACH).getAxis();
    }

    /** Does the neighbour toward {@code d} connect to us? */
    private static boolean joined(BlockState state, LevelReader level, BlockPos pos, Direction d) {
        BlockState other = level.getBlockState(pos.relative(d));
        return offers(other, state.getValue(ATTACH), d.getOpposite())
                || climbsToUs(other, state, d);
    }

    /** Does the tube on the block away from the wall sit on face {@code d} with an arm toward our wall? */
    private static boolean rises(LevelReader level, BlockPos pos, Direction attach, Direction d) {
        BlockState over = level.getBlockState(pos.relative(attach.getOpposite()));
        return over.getBlock() instanceof NeonTubeBlock
                && over.getValue(ATTACH) == d
                && hasArm(over, attach);
    }

    /** Re-derive corner/branch/risers/caps from the neighbours. */
    private BlockState resolve(BlockState state, LevelReader level, BlockPos pos) {
        Direction attach = state.getValue(ATTACH);
        Direction.Axis axis = state.getValue(AXIS);
        Corner corner = state.getValue(CORNER);
        // Branches and risers are recomputed below.
        state = state.setValue(BRANCH, Branch.NONE).setValue(RISE_NEG, false).setValue(RISE_POS, false);

        if (corner != Corner.NONE) {
            Direction[] a = arms(attach, corner);
            boolean j0 = joined(state, level, pos, a[0]);
            boolean j1 = joined(state, level, pos, a[1]);
            Direction.Axis third = a[0].getAxis();
            boolean extra = joined(state, level, pos, a[0].getOpposite())
                    || joined(state, level, pos, a[1].getOpposite());
            // Keep the corner only if exactly its two arms are joined.
            if (j0 && j1 && !extra) return state;
            // The corner no longer fits, so it is straightened. The run goes along the second arm
            // when only that arm is joined, and along the first arm's axis otherwise. The
            // straight-run logic below may bend it into a corner again.
            axis = j1 && !j0 ? a[1].getAxis() : a[0].getAxis();
            // Both arms joined plus another side: straighten along the axis that has the extra join.
            if (j0 && j1)
                axis = joined(state, level, pos, a[0].getOpposite()) ? third : a[1].getAxis();
            state = state.setValue(CORNER, Corner.NONE).setValue(AXIS, axis);
        }

        Direction.Axis[] plane = planeAxes(attach);
        if (axis == attach.getAxis()) // a run can't point into the wall; use the first plane axis
            state = state.setValue(AXIS, axis = plane[0]);
        Direction.Axis across = plane[0] == axis ? plane[1] : plane[0];
        boolean jn = joined(state, level, pos, dir(axis, -1));
        boolean jp = joined(state, level, pos, dir(axis, 1));
        boolean sn = joined(state, level, pos, dir(across, -1));
        boolean sp = joined(state, level, pos, dir(across, 1));

        // One end and one side joined: bend into a corner.
        if (jn != jp && sn != sp) {
            Direction end = jn ? dir(axis, -1) : dir(axis, 1);
            Direction side = sn ? dir(across, -1) : dir(across, 1);
            // Both caps are cleared. Branches and risers stay as they were reset at the top, so a
            // corner never carries them.
            return state.setValue(CORNER, cornerOf(attach, end, side))
                    .setValue(CAP_NEG, false).setValue(CAP_POS, false);
        }

        // Only sides joined, or one end with both sides: run across instead.
        if ((!jn && !jp && (sn || sp)) || (jn != jp && sn && sp)) {
            // Example: a run with jn, sn and sp joined becomes a run along the old across axis
            // with both ends joined. The old negative end becomes the NEG branch stub.
            boolean t;
            t = jn; jn = sn; sn = t;
            t = jp; jp = sp; sp = t;
            Direction.Axis swap = axis; axis = across; across = swap;
            state = state.setValue(AXIS, axis);
        }

        // Unjoined ends may rise to a tube on the neighbouring face.
        boolean rn = !jn && rises(level, pos, attach, dir(axis, -1));
        boolean rp = !jp && rises(level, pos, attach, dir(axis, 1));
        return state
                .setValue(BRANCH, Branch.of(sn, sp))
                // An end with a riser gets no cap.
                .setValue(RISE_NEG, rn).setValue(RISE_POS, rp)
                .setValue(CAP_NEG, !jn && !rn).setValue(CAP_POS, !jp && !rp);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction dir, BlockPos neighbourPos,
                                     BlockState neighbourState, RandomSource random) {
        // The neighbour arguments are ignored and every side is read again, because a change on
        // one side can turn a run into a corner or swap its axis.
        return resolve(state, level, pos);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ATTACH, AXIS, CAP_NEG, CAP_POS, CORNER, BRANCH, RISE_NEG, RISE_POS);
    }
}
