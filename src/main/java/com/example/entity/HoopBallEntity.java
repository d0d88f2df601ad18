package com.example.entity;

import com.example.ModItems;
import com.example.arcade.HoopManager;
import com.example.arcade.HoopSim;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * The basketball of the hoop arcade. Both sides simulate it with {@link HoopSim} from the synced launch position,
 * velocity and phase (no per-tick network traffic) and mirror the machine-relative position to the entity; the
 * server plays the sounds and reports a score or a miss to {@link HoopManager}.
 * No gravity: the path is scripted by the sim.
 */
public class HoopBallEntity extends ThrowableItemProjectile {

    /**
     * The launch constructor sets these six once; the client reads them only when it builds its
     * sim on its first tick, so changes after spawn never reach the client's copy of the path.
     */
    private static final EntityDataAccessor<BlockPos> MACHINE =
            SynchedEntityData.defineId(HoopBallEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Integer> FACING =
            SynchedEntityData.defineId(HoopBallEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3fc> P0 =
            SynchedEntityData.defineId(HoopBallEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> V0 =
            SynchedEntityData.defineId(HoopBallEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Long> PHASE =
            SynchedEntityData.defineId(HoopBallEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Boolean> FIRE =
            SynchedEntityData.defineId(HoopBallEntity.class, EntityDataSerializers.BOOLEAN);

    /** Sim state; null on the client until it is built on the first tick. */
    private @Nullable HoopSim sim;
    /**
     * Ensures HoopManager hears exactly one outcome per ball, either a score or a miss and never
     * both.
     */
    private boolean resolved; // HoopManager already reported this rep
    /**
     * Counts ticks since the sim finished; the ball is discarded on the second such tick, so it
     * lingers one tick in its final place.
     */
    private int doneTicks;

    public long sessionId;
    public int multiplier = 1;
    public int thrownTicksLeft;

    public HoopBallEntity(EntityType<? extends HoopBallEntity> type, Level level) {
        super(type, level);
    }

    public HoopBallEntity(Level level, LivingEntity owner, BlockPos machine, Direction facing,
                          Vector3f p0, Vector3f v0, long phaseNanos, boolean fire) {
        super(ModEntities.HOOP_BALL, owner, level, new ItemStack(ModItems.ARCADE_BASKETBALL));
        // Copied with immutable() so a mutable position passed in cannot later change the synced
        // value.
        this.entityData.set(MACHINE, machine.immutable());
        this.entityData.set(FACING, facing.get2DDataValue());
        this.entityData.set(P0, p0);
        this.entityData.set(V0, v0);
        this.entityData.set(PHASE, phaseNanos);
        this.entityData.set(FIRE, fire);
        // The server has its sim from the start, so its first tick already steps; the client's sim
        // stays null until it builds one.
        this.sim = newSim();
        this.setPos(worldPos(sim)); // initial snap to the sim's start
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(MACHINE, BlockPos.ZERO);
        builder.define(FACING, Direction.NORTH.get2DDataValue());
        builder.define(P0, new Vector3f());
        builder.define(V0, new Vector3f());
        builder.define(PHASE, HoopSim.STILL);
        builder.define(FIRE, false);
    }

    @Override
    protected Item getDefaultItem() {
        return ModItems.ARCADE_BASKETBALL;
    }

    public BlockPos machine() {
        return this.entityData.get(MACHINE);
    }

    public Direction facing() {
        return Direction.from2DDataValue(this.entityData.get(FACING));
    }

    private HoopSim newSim() {
        Vector3fc p0 = this.entityData.get(P0);
        Vector3fc v0 = this.entityData.get(V0);
        return new HoopSim(p0.x(), p0.y(), p0.z(), v0.x(), v0.y(), v0.z(), this.entityData.get(PHASE));
    }

    /** Machine-relative (a = forward, y, c = right) → a world point, anchored to the machine's facing. */
    public static Vec3 toWorld(BlockPos machine, Direction f, double a, double y, double c) {
        Direction right = f.getClockWise();
        double x = machine.getX() + 0.5 + f.getStepX() * a + right.getStepX() * c;
        double z = machine.getZ() + 0.5 + f.getStepZ() * a + right.getStepZ() * c;
        return new Vec3(x, machine.getY() + y, z);
    }

    private Vec3 worldPos(HoopSim s) {
        // The entity is placed 0.12 below the sim's ball height.
        return toWorld(machine(), facing(), s.a, s.y - 0.12, s.c);
    }

    @Override
    public void tick() {
        if (sim == null) {
            if (this.tickCount < 1) return; // wait one tick so synced data is populated on both sides
            sim = newSim();
        }
        HoopSim s = sim;
        // Exactly one sim step per entity tick, taken before the position is read, so the position
        // always matches the current step.
        s.step();
        Vec3 p = worldPos(s);
        // The path is scripted, so motion comes from the sim, not physics.
        this.setDeltaMovement(p.subtract(this.position()));
        this.setPos(p);

        if (this.level() instanceof ServerLevel server) {
            serverFx(server, s, p);
            // The score check runs before the miss check, so if both happen in the same tick, the
            // score wins.
            if (s.evScore && !resolved) {
                resolved = true;
                HoopManager.ballScored(this, s);
            }
            // A sim that finishes without a score also counts as a miss, so every ball reports
            // something before it is removed.
            if ((s.evFirstFloor || s.done) && !resolved) {
                resolved = true;
                HoopManager.ballMissed(this);
            }
            if (s.done && ++doneTicks > 1) {
                // A poof and a knock play only when the ball is discarded with the sim's returned
                // flag set.
                if (s.returned) {
                    server.sendParticles(ParticleTypes.POOF, p.x, p.y + 0.1, p.z, 3, 0.05, 0.05, 0.05, 0.01);
                    server.playSound(null, p.x, p.y, p.z, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.4f, 0.6f);
                }
                this.discard();
            }
        } else if (this.entityData.get(FIRE) && !s.done) {
            // Cosmetic little fire on fire-tier shots (client-side particles).
            this.level().addParticle(ParticleTypes.FLAME, p.x, p.y + 0.12, p.z, 0, 0.01, 0);
            // Smoke is added on even ticks only, at half the rate of the flames.
            if (this.tickCount % 2 == 0) {
                this.level().addParticle(ParticleTypes.SMOKE, p.x, p.y + 0.12, p.z, 0, 0.01, 0);
            }
        }
    }

    private void serverFx(ServerLevel level, HoopSim s, Vec3 p) {
        // One sound per event flag on the sim; a null player means everyone nearby hears it, the
        // thrower included.
        if (s.evRim) {
            // The rim layers a chain hit, pitched randomly from 1.4 to 1.7, with a faint high
            // anvil clang.
            level.playSound(null, p.x, p.y, p.z, SoundEvents.CHAIN_HIT, SoundSource.BLOCKS, 0.9f,
                    1.4f + this.random.nextFloat() * 0.3f);
            level.playSound(null, p.x, p.y, p.z, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.12f, 2f);
        }
        if (s.evBoard) {
            level.playSound(null, p.x, p.y, p.z, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.9f, 0.7f);
        }
        if (s.evNet) {
            level.playSound(null, p.x, p.y, p.z, SoundEvents.WOOL_HIT, SoundSource.BLOCKS, 0.5f, 1.3f);
        }
        if (s.evFloor) {
            level.playSound(null, p.x, p.y, p.z, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.5f, 0.5f);
        }
    }

    /** No hit boxes, no targeting. */
    @Override
    public boolean isPickable() {
        return false;
    }

    /** Transient props aren't persisted. */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
