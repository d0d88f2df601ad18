/*
 * A small jukebox block whose state carries FACING, PLAYING, HAS_RECORD and POWERED, while the
 * block entity does the actual playing. Clicks are handled in two stages: useItemOn takes in a
 * disc only when the jukebox is empty, and every other click falls through to useWithoutItem.
 * useWithoutItem then ejects, switches off or skips to the next track. neighborChanged compares
 * the live redstone signal with the stored POWERED flag and calls powerOn or powerOff only when
 * they differ. Ticking runs on both sides through separate static methods, and comparators read a
 * value from the block entity.
 */
package com.example.block;

import com.example.ModBlockEntities;
import com.example.block.entity.MiniJukeboxBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The mini jukebox. Right-click plays the next chiptune track, sneak-right-click with an empty
 * hand switches it off; a music disc (vanilla or arcade) goes in with a click and comes back out
 * with the next one. A redstone signal starts it and losing the signal stops what the signal
 * started. Comparators read {@link MiniJukeboxBlockEntity#comparatorOutput()}.
 */
public class MiniJukeboxBlock extends Block implements EntityBlock {
    public static final MapCodec<MiniJukeboxBlock> CODEC = simpleCodec(MiniJukeboxBlock::new);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Nothing in this class sets PLAYING or HAS_RECORD to true; the block only reads HAS_RECORD,
     * to decide whether a disc may go in.
     */
    public static final BooleanProperty PLAYING = BooleanProperty.create("playing");
    public static final BooleanProperty HAS_RECORD = BlockStateProperties.HAS_RECORD;
    /** Last seen redstone input, so only the edges act. */
    private static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /**
     * The 12 x 12 footprint is centred and square, so a single shape serves every facing.
     */
    private static final VoxelShape SHAPE = Block.box(2, 0, 2, 14, 12, 14);

    public MiniJukeboxBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A freshly registered jukebox is silent, empty and unpowered, facing north.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(PLAYING, false).setValue(HAS_RECORD, false).setValue(POWERED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Each property used with setValue anywhere in this class must be listed here, or building
        // or changing the state fails.
        builder.add(FACING, PLAYING, HAS_RECORD, POWERED);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // POWERED is seeded from the current signal. A jukebox placed beside a lit lever starts at
        // true, so the next neighbour update finds no change and does not count as a rising edge.
        return defaultBlockState()
                .setValue(FACING, ctx.getHorizontalDirection().getOpposite())
                .setValue(POWERED, ctx.getLevel().hasNeighborSignal(ctx.getClickedPos()));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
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
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MiniJukeboxBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Any other block entity type gets no ticker, which also keeps the casts below from
        // failing.
        if (type != ModBlockEntities.MINI_JUKEBOX) return null;
        return level.isClientSide()
                ? (lvl, p, st, be) -> MiniJukeboxBlockEntity.clientTick(lvl, p, st, (MiniJukeboxBlockEntity) be)
                : (lvl, p, st, be) -> MiniJukeboxBlockEntity.serverTick(lvl, p, st, (MiniJukeboxBlockEntity) be);
    }

    /** A music disc goes in when the jukebox is empty; anything else falls through to the empty-hand use. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // If a record is already loaded, or the held item has no jukebox song, TRY_WITH_EMPTY_HAND
        // hands the click on to useWithoutItem. A disc clicked onto a full jukebox therefore
        // ejects the loaded one.
        if (state.getValue(HAS_RECORD) || JukeboxSong.fromStack(stack).isEmpty()) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // The client only returns SUCCESS so the hand swings; the item is taken and inserted on
        // the server alone.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof MiniJukeboxBlockEntity be) {
            // The single copy is made before consume shrinks the stack. Copying a one-item stack
            // after consuming it would give an empty stack.
            ItemStack one = stack.copyWithCount(1);
            stack.consume(1, player);
            be.insertDisc(one);
        }
        return InteractionResult.SUCCESS;
    }

    /** Ejects a loaded disc; otherwise sneaking switches off and a plain click plays the next track. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // A loaded disc takes priority: ejecting it wins over both sneak-off and next-track.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof MiniJukeboxBlockEntity be) {
            if (be.hasDisc()) {
                be.ejectDisc();
            } else if (player.isSecondaryUseActive()) {
                be.turnOff();
            } else {
                be.nextTrack();
            }
        }
        return InteractionResult.SUCCESS;
    }

    /** Redstone: the rising edge starts the jukebox, the falling edge stops what the signal started. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block,
            @Nullable Orientation orientation, boolean movedByPiston) {
        if (level.isClientSide()) return;
        boolean powered = level.hasNeighborSignal(pos);
        // Only a change is acted on. With POWERED false, the first powered update stores true and
        // calls powerOn, and later updates while still powered return here.
        if (powered == state.getValue(POWERED)) return;
        // POWERED is stored with UPDATE_CLIENTS alone, so clients see the change but neighbours
        // get no update from it.
        level.setBlock(pos, state.setValue(POWERED, powered), Block.UPDATE_CLIENTS);
        if (level.getBlockEntity(pos) instanceof MiniJukeboxBlockEntity be) {
            if (powered) {
                be.powerOn();
            } else {
                be.powerOff();
            }
        }
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        // The comparator value comes from getAnalogOutputSignal, not from the block state.
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        // This reads 0 when no jukebox block entity is present.
        return level.getBlockEntity(pos) instanceof MiniJukeboxBlockEntity be ? be.comparatorOutput() : 0;
    }
}
