// Stand-in for Minecraft's Block: a registered block type with its state definition, default state, placement/break hooks and drops as item entities.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A block type. The constructor builds the {@link StateDefinition} from
 * {@link #createBlockStateDefinition}; subclasses then pick their default with
 * {@link #registerDefaultState}. The properties must carry the block's id ({@code setId}),
 * as the description id is made from it.
 */
public class Block extends BlockBehaviour implements ItemLike {
    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);

    /** setBlock flags. */
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private final String descriptionId;
    private @Nullable Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        ResourceKey<Block> id = properties.id();
        if (id == null) throw new NullPointerException("Block id not set");
        this.descriptionId = "block." + id.identifier().getNamespace() + "." + id.identifier().getPath().replace('/', '.');
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        this.defaultBlockState = stateDefinition.any();
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** A shape in pixels (0..16), as block models are drawn. */
    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        return Shapes.box(x0 / 16.0, y0 / 16.0, z0 / 16.0, x1 / 16.0, y1 / 16.0, z1 / 16.0);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    // ---------- hooks the host calls ----------

    /** The state to place for a block item use, or null to refuse. */
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    /** After a block item placed this block; blocks without a reaction ignore it. */
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
    }

    /** Before a player breaks the block; returns the state that is being broken. */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        return state;
    }

    /** Client-side decoration (particles); nothing is drawn here. */
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
    }

    // ---------- item, name ----------

    /** The block item registered for this block (found in the item registry), or AIR. */
    @Override
    public Item asItem() {
        if (item == null) {
            for (Item candidate : BuiltInRegistries.ITEM) {
                if (candidate instanceof BlockItem blockItem && blockItem.getBlock() == this) {
                    item = candidate;
                    break;
                }
            }
            if (item == null) return Items.AIR;
        }
        return item;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public MutableComponent getName() {
        return Component.translatable(descriptionId);
    }

    // ---------- drops ----------

    /** Drops the block's item where it stood (what the loot table of a plain block gives). */
    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        Item drop = state.getBlock().asItem();
        if (drop != Items.AIR) popResource(level, pos, new ItemStack(drop));
    }

    /** Spawns a stack as an item entity near the centre of a block, with a little random spread. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        double half = 0.25;
        RandomSource r = level.getRandom();
        double x = pos.getX() + 0.5 + (r.nextDouble() - 0.5) * half;
        double y = pos.getY() + 0.5 + (r.nextDouble() - 0.5) * half - 0.125;
        double z = pos.getZ() + 0.5 + (r.nextDouble() - 0.5) * half;
        spawn(level, x, y, z, stack, r.nextDouble() * 0.2 - 0.1, 0.2, r.nextDouble() * 0.2 - 0.1);
    }

    /** Spawns a stack as an item entity just outside one face of a block. */
    public static void popResourceFromFace(Level level, BlockPos pos, Direction face, ItemStack stack) {
        RandomSource r = level.getRandom();
        double x = pos.getX() + 0.5 + face.getStepX() * 0.625;
        double y = pos.getY() + 0.5 + face.getStepY() * 0.625 - 0.125;
        double z = pos.getZ() + 0.5 + face.getStepZ() * 0.625;
        double vx = face.getStepX() == 0 ? r.nextDouble() * 0.2 - 0.1 : face.getStepX() * 0.1;
        double vy = face.getStepY() == 0 ? 0.1 : face.getStepY() * 0.1;
        double vz = face.getStepZ() == 0 ? r.nextDouble() * 0.2 - 0.1 : face.getStepZ() * 0.1;
        spawn(level, x, y, z, stack, vx, vy, vz);
    }

    private static void spawn(Level level, double x, double y, double z, ItemStack stack, double vx, double vy, double vz) {
        if (level.isClientSide() || stack.isEmpty()) return;
        ItemEntity entity = new ItemEntity(level, x, y, z, stack, vx, vy, vz);
        entity.setDefaultPickUpDelay();
        level.addFreshEntity(entity);
    }

    @Override
    public String toString() {
        var key = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (key == null ? descriptionId : key.toString()) + "}";
    }
}
