package com.example.prize;

import com.example.network.ArcadeNetworking;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * The Slinky walks downhill one block at a time in its facing direction.
 * Each step is a small interpolated hop onto a surface between 0.2 and 1.6
 * blocks lower, so it walks down stairs and slabs. It cannot climb, and on
 * flat ground or above a bigger drop it stops and returns to its owner (or
 * drops as an item). A player hitting it ends the walk the same way.
 */
public class SlinkyEntity extends Entity {
    /** Length of one hop, in ticks. */
    public static final int STEP_TICKS = 12;

    /**
     * Endpoints of the current hop and the game tick it began, synced so clients can interpolate
     * the hop. FROM equal to TO means the Slinky is standing still.
     */
    public static final EntityDataAccessor<Vector3fc> FROM =
            SynchedEntityData.defineId(SlinkyEntity.class, EntityDataSerializers.VECTOR3);
    public static final EntityDataAccessor<Vector3fc> TO =
            SynchedEntityData.defineId(SlinkyEntity.class, EntityDataSerializers.VECTOR3);
    public static final EntityDataAccessor<Long> STEP_START =
            SynchedEntityData.defineId(SlinkyEntity.class, EntityDataSerializers.LONG);

    private Direction dir = Direction.NORTH;
    private @Nullable UUID owner;
    private long nextStep;

    public SlinkyEntity(EntityType<? extends SlinkyEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public static SlinkyEntity place(ServerLevel level, Vec3 at, Direction dir, @Nullable Player owner) {
        SlinkyEntity s = new SlinkyEntity(ModPrizes.SLINKY_ENTITY, level);
        s.setPos(at);
        s.dir = dir;
        s.setYRot(dir.toYRot());
        s.owner = owner == null ? null : owner.getUUID();
        Vector3f p = new Vector3f((float) at.x, (float) at.y, (float) at.z);
        s.entityData.set(FROM, p);
        s.entityData.set(TO, p);
        // FROM and TO start equal, so it sits still until its first hop 10 ticks after placement.
        s.nextStep = level.getGameTime() + 10;
        return s;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(FROM, new Vector3f());
        builder.define(TO, new Vector3f());
        // -1 means no hop has started yet.
        builder.define(STEP_START, -1L);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        if (level.getGameTime() < nextStep) return;
        step(level);
    }

    /**
     * Height of the walkable surface at column (x, z), near `fromY`: scans
     * from just above `fromY` down to 2 below it for the first block with a
     * collision shape (the Slinky can only migrate downward; it cannot climb
     * at all). Returns NaN if that top is above `fromY`, and negative
     * infinity if nothing solid is nearby.
     */
    private double surface(ServerLevel level, int x, int z, double fromY) {
        // Scans downward so the highest collider wins. For fromY 64.5 it checks y 65 down to 62,
        // which covers a rise of up to 0.9 and a fall of up to 2.
        for (int y = (int) Math.floor(fromY + 0.9); y >= (int) Math.floor(fromY - 2.0); y--) {
            BlockPos p = new BlockPos(x, y, z);
            BlockState st = level.getBlockState(p);
            VoxelShape shape = st.getCollisionShape(level, p);
            if (!shape.isEmpty()) {
                double top = y + shape.max(Direction.Axis.Y);
                // The 0.05 tolerance lets a top level with fromY through; step() then rejects it
                // as a drop under 0.2.
                return top > fromY + 0.05 ? Double.NaN : top;
            }
        }
        // An infinite drop always fails the 1.6 limit in step(), so the Slinky finishes instead of
        // falling.
        return Double.NEGATIVE_INFINITY;
    }

    private void step(ServerLevel level) {
        Vec3 cur = position();
        // Floor before adding the step, so negative coordinates land in the right column.
        int nx = (int) Math.floor(cur.x) + dir.getStepX();
        int nz = (int) Math.floor(cur.z) + dir.getStepZ();

        double top = surface(level, nx, nz, cur.y);
        double drop = cur.y - top;
        // NaN fails both comparisons, so without the isNaN check a climb would pass as a valid
        // drop.
        if (Double.isNaN(top) || drop < 0.2 || drop > 1.6) {
            finish(level);
            return;
        }

        // Each hop lands centred on the next block, on top of its collision shape.
        Vec3 next = new Vec3(nx + 0.5, top, nz + 0.5);
        entityData.set(FROM, new Vector3f((float) cur.x, (float) cur.y, (float) cur.z));
        entityData.set(TO, new Vector3f((float) next.x, (float) next.y, (float) next.z));
        entityData.set(STEP_START, level.getGameTime());
        setPos(next);
        // The 12-tick hop plus 2 idle ticks before the next step.
        nextStep = level.getGameTime() + STEP_TICKS + 2;

        level.playSound(null, next.x, next.y, next.z, SoundEvents.CHAIN_HIT, SoundSource.NEUTRAL,
                0.35f, 1.6f + level.getRandom().nextFloat() * 0.3f);
        // Second half of the chain clatter, a beat later — the second segment
        // touching down.
        PrizeTicks.later(level, 10, () -> {
            level.playSound(null, next.x, next.y, next.z, SoundEvents.CHAIN_HIT, SoundSource.NEUTRAL,
                    0.3f, 1.9f);
        });
    }

    private void finish(ServerLevel level) {
        // Guards against a hit and a step finishing in the same tick and yielding two items.
        if (!isAlive()) return;
        ItemStack stack = new ItemStack(ModPrizes.SLINKY);
        ServerPlayer p = owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
        // The owner must be online, in this level and within 32 blocks (1024 squared); otherwise
        // the item drops here.
        if (p != null && p.level() == level && p.distanceToSqr(this) < 32 * 32) {
            ArcadeNetworking.giveStack(p, stack);
            level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ITEM_PICKUP,
                    SoundSource.PLAYERS, 0.5f, 1.4f);
        } else {
            spawnAtLocation(level, stack);
        }
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.CHAIN_HIT, SoundSource.NEUTRAL, 0.4f, 2.0f);
        discard();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Only player-caused damage ends the walk; anything else is ignored.
        if (source.getEntity() instanceof Player) {
            finish(level);
            return true;
        }
        return false;
    }

    /**
     * Lets players target and hit it.
     */
    @Override
    public boolean isPickable() { return true; }

    // The walker carries its facing and owner across chunk reloads.

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Data value 2 is NORTH, matching the field default. A missing owner becomes null, so
        // finish() drops the item.
        this.dir = Direction.from2DDataValue(input.getIntOr("dir", 2));
        this.owner = input.read("owner", UUIDUtil.CODEC).orElse(null);
        // Park both endpoints at our real position so a reload renders in place.
        Vector3f p = new Vector3f((float) getX(), (float) getY(), (float) getZ());
        entityData.set(FROM, p);
        entityData.set(TO, p);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Only facing and owner are saved. nextStep comes back as 0, so a reloaded Slinky steps on
        // its first server tick.
        output.putInt("dir", this.dir.get2DDataValue());
        if (this.owner != null) output.store("owner", UUIDUtil.CODEC, this.owner);
    }
}
