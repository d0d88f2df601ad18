// Stand-in for Minecraft's Level: block states (default air), block entities, entities, game time and a seeded random, with the update, tick and ray-cast logic the mod relies on.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A world: block states in a map (absent = air), block entities by position, a list of
 * entities, game time and a seeded random. {@link ServerLevel} owns the data; the client's
 * {@code ClientLevel} shares its block states and entities and keeps its own block entity copies.
 * <p>
 * The host ticks a level with {@link #tickBlockEntities()} (due scheduled block ticks, then block
 * entity tickers) and {@link #tickEntities()}.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    /** How deep neighbour shape updates may chain. */
    private static final int UPDATE_LIMIT = 512;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    protected final Map<BlockPos, BlockState> blocks;
    protected final List<Entity> entities;
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    public final RandomSource random;
    private final WorldBorder worldBorder = new WorldBorder(59_999_968);

    protected Level(ResourceKey<Level> dimension, boolean clientSide, Map<BlockPos, BlockState> blocks,
            List<Entity> entities, RandomSource random) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.blocks = blocks;
        this.entities = entities;
        this.random = random;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return clientSide;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    /** The server that runs this level, or null on the client. */
    public abstract @Nullable MinecraftServer getServer();

    /** Every registry, for block entity update tags and codecs. */
    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    @Override
    public abstract long getGameTime();

    /** Time of day in ticks: the game time, as the daylight cycle never stops here. */
    public long getDayTime() {
        return getGameTime();
    }

    /** Day is the first half of each 24000-tick day. */
    public boolean isBrightOutside() {
        return getDayTime() % 24000L < 12000L;
    }

    /** There is no weather in the stand-in. */
    public boolean isRaining() {
        return false;
    }

    @Override
    public int getMinY() {
        return -64;
    }

    @Override
    public int getMaxY() {
        return 319;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    // ---------- blocks ----------

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, UPDATE_LIMIT);
    }

    /**
     * Sets a state. When the block changes, the old block entity gets {@code preRemoveSideEffects}
     * and is removed; the new block's {@code onPlace} runs and its block entity is made. Then
     * UPDATE_CLIENTS syncs the client, UPDATE_NEIGHBORS tells the six neighbours, and (unless
     * UPDATE_KNOWN_SHAPE) each neighbour's {@code updateShape} runs; a neighbour that turns to air
     * is destroyed without drops.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        boolean blockChanged = old.getBlock() != state.getBlock();

        BlockEntity oldEntity = blockEntities.get(pos);
        boolean keepEntity = oldEntity != null && !blockChanged && oldEntity.getType().isValid(state);
        if (oldEntity != null && !keepEntity && !isClientSide()) oldEntity.preRemoveSideEffects(pos, old);

        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);

        if (oldEntity != null && !keepEntity) removeBlockEntity(pos);
        if (blockChanged && this instanceof ServerLevel server) old.affectNeighborsAfterRemoval(server, pos, moved);
        if (!isClientSide()) state.onPlace(this, pos, old, moved);

        if (keepEntity) {
            oldEntity.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock entityBlock && getBlockState(pos) == state) {
            BlockEntity created = entityBlock.newBlockEntity(pos, state);
            if (created != null) setBlockEntity(created);
        }

        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) blockUpdated(pos, state.getBlock());
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int neighbourFlags = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            updateNeighbourShapes(pos, getBlockState(pos), neighbourFlags, recursionLeft - 1);
        }
        return true;
    }

    /** Runs each neighbour's updateShape against the state now at {@code pos}. */
    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        for (Direction d : Direction.values()) {
            BlockPos np = pos.relative(d);
            BlockState neighbour = getBlockState(np);
            BlockState updated = neighbour.updateShape(this, this, np, d.getOpposite(), pos, state, random);
            if (updated == neighbour) continue;
            if (updated.isAir()) destroyBlock(np, false, null, recursionLeft);
            else setBlock(np, updated, flags, recursionLeft);
        }
    }

    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(),
                Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) {
        return destroyBlock(pos, drop, null);
    }

    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        return destroyBlock(pos, drop, breaker, UPDATE_LIMIT);
    }

    /** Breaks the block (dropping its item if {@code drop}, on the server) and sets air. */
    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop && !isClientSide()) Block.dropResources(state, this, pos);
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL, recursionLeft);
    }

    /** Tells the client that a block (and its block entity) changed. */
    public abstract void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags);

    /** Tells the six neighbours of {@code pos} that the block there changed. */
    public void blockUpdated(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block);
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction d : Direction.values()) {
            BlockPos np = pos.relative(d);
            getBlockState(np).handleNeighborChanged(this, np, block, null, false);
        }
    }

    /** A block's comparator output changed: its horizontal neighbours are told. */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
        for (Direction d : Direction.values()) {
            if (d.getAxis() == Direction.Axis.Y) continue;
            BlockPos np = pos.relative(d);
            getBlockState(np).handleNeighborChanged(this, np, block, null, false);
        }
    }

    /** The signal the block at {@code pos} gives toward {@code direction}'s opposite side. */
    public int getSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getSignal(this, pos, direction);
    }

    /** Whether any of the six neighbours sends a redstone signal into {@code pos}. */
    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values())
            if (getSignal(pos.relative(d), d) > 0) return true;
        return false;
    }

    // ---------- scheduled block ticks ----------

    private record ScheduledTick(BlockPos pos, Block block, long due, long order) {}

    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private long tickOrder;

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        if (isClientSide()) return;
        BlockPos p = pos.immutable();
        for (ScheduledTick t : scheduledTicks)
            if (t.pos.equals(p) && t.block == block) return;
        scheduledTicks.add(new ScheduledTick(p, block, getGameTime() + Math.max(1, delay), tickOrder++));
    }

    /** Runs the scheduled ticks that are due, oldest first, where the block is still in place. */
    protected void runScheduledTicks() {
        if (!(this instanceof ServerLevel server)) return;
        long now = getGameTime();
        List<ScheduledTick> due = new ArrayList<>();
        scheduledTicks.removeIf(t -> {
            if (t.due > now) return false;
            due.add(t);
            return true;
        });
        due.sort(Comparator.comparingLong(ScheduledTick::due).thenComparingLong(ScheduledTick::order));
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos);
            if (state.is(t.block)) state.tick(server, t.pos, random);
        }
    }

    // ---------- block entities ----------

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos);
        return be == null || be.isRemoved() ? null : be;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    /** The live block entities, in the order they were added. */
    public Collection<BlockEntity> blockEntityList() {
        return List.copyOf(blockEntities.values());
    }

    /**
     * One tick of block behaviour: due scheduled block ticks (server), then every block entity's
     * ticker for this side, as its block's {@code getTicker} gives it.
     */
    public void tickBlockEntities() {
        runScheduledTicks();
        for (BlockEntity be : blockEntityList())
            tickBlockEntity(be);
    }

    @SuppressWarnings("unchecked")
    protected <T extends BlockEntity> void tickBlockEntity(T be) {
        if (be.isRemoved()) return;
        BlockPos pos = be.getBlockPos();
        BlockState state = getBlockState(pos);
        if (!(state.getBlock() instanceof EntityBlock entityBlock)) return;
        var type = (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType();
        if (!type.isValid(state)) return;
        BlockEntityTicker<T> ticker = entityBlock.getTicker(this, state, type);
        if (ticker != null) ticker.tick(this, pos, state, be);
    }

    // ---------- entities ----------

    /** Adds an entity to the level; false if it is there already. */
    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }

    /** Takes an entity out of the level's list (e.g. when it moves to another level). */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** Ticks every entity that is not removed, then drops the removed ones. */
    public void tickEntities() {
        for (Entity e : List.copyOf(entities))
            if (!e.isRemoved()) e.levelTick();
        entities.removeIf(Entity::isRemoved);
    }

    public @Nullable Entity getEntity(int id) {
        for (Entity e : entities)
            if (e.getId() == id && !e.isRemoved()) return e;
        return null;
    }

    public @Nullable Entity getEntity(UUID uuid) {
        for (Entity e : entities)
            if (e.getUUID().equals(uuid) && !e.isRemoved()) return e;
        return null;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    /** Live entities whose boxes touch {@code box}, except {@code except} (matched by id), that pass the test. */
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> test) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : List.copyOf(entities)) {
            if (e.isRemoved() || (except != null && e.getId() == except.getId())) continue;
            if (e.getBoundingBox().intersects(box) && test.test(e)) out.add(e);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : List.copyOf(entities)) {
            if (e.isRemoved() || !type.isInstance(e)) continue;
            T t = type.cast(e);
            if (e.getBoundingBox().intersects(box) && test.test(t)) out.add(t);
        }
        return out;
    }

    public abstract List<? extends Player> players();

    public @Nullable Player getPlayerByUUID(UUID uuid) {
        for (Player p : players())
            if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public @Nullable Player getNearestPlayer(Entity entity, double maxDistance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, false);
    }

    /** The closest live player within {@code maxDistance} (any distance if negative). */
    public @Nullable Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativeOnly) {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player p : players()) {
            if (p.isRemoved() || (creativeOnly && !p.getAbilities().instabuild)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((maxDistance < 0 || d < maxDistance * maxDistance) && d < bestSq) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    /** Whether {@code box} overlaps no block collision shape. */
    public boolean noCollision(@Nullable Entity entity, AABB box) {
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState state = getBlockState(p);
                    if (state.isAir()) continue;
                    for (AABB part : state.getCollisionShape(this, p).toAabbs())
                        if (part.move(x, y, z).intersects(box)) return false;
                }
        return true;
    }

    /** Entity events only drive client effects (particles, animations), which nothing draws here. */
    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    // ---------- ray cast ----------

    /**
     * Walks the blocks the segment passes through, in order, and returns the first hit on the shape
     * the context asks for (collision or outline); a miss at the end point otherwise.
     */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : (stepX > 0 ? x + 1 - from.x : from.x - x) * tDeltaX;
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : (stepY > 0 ? y + 1 - from.y : from.y - y) * tDeltaY;
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : (stepZ > 0 ? z + 1 - from.z : from.z - z) * tDeltaZ;
        while (true) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            if (!state.isAir()) {
                VoxelShape shape = context.getBlockShape(state, this, pos);
                if (!shape.isEmpty()) {
                    BlockHitResult hit = shape.clip(from, to, pos);
                    if (hit != null) return hit;
                }
            }
            if (tMaxX > 1 && tMaxY > 1 && tMaxZ > 1) break;
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY <= tMaxZ) {
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        return BlockHitResult.miss(to, nearest(from.x - to.x, from.y - to.y, from.z - to.z), BlockPos.containing(to));
    }

    /** The direction closest to a vector (NORTH for zero). */
    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az && ax > 0) return x > 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az && ay > 0) return y > 0 ? Direction.UP : Direction.DOWN;
        if (az > 0) return z > 0 ? Direction.SOUTH : Direction.NORTH;
        return Direction.NORTH;
    }

    // ---------- maps ----------

    public abstract @Nullable MapItemSavedData getMapData(MapId id);

    // ---------- sound and particles: nothing plays or draws here ----------

    public void playSound(@Nullable Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume,
            float pitch) {
    }

    public void playSound(@Nullable Entity source, BlockPos pos, Holder<SoundEvent> sound, SoundSource category,
            float volume, float pitch) {
    }

    public void playSound(@Nullable Entity source, double x, double y, double z, SoundEvent sound,
            SoundSource category, float volume, float pitch) {
    }

    public void playSound(@Nullable Entity source, double x, double y, double z, Holder<SoundEvent> sound,
            SoundSource category, float volume, float pitch) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource category, float volume,
            float pitch, boolean distanceDelay) {
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch,
            boolean distanceDelay) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }
}
