package com.example.entity;

import com.example.arcade.SkeeBallManager;
import com.example.arcade.SkeeBallSim;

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
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The ball of the skee-ball arcade. Both sides simulate it with {@link SkeeBallSim} from the synced power and aim
 * (no per-tick network traffic) and mirror the lane-relative position to the entity; the server plays the sounds and
 * reports the landing to {@link SkeeBallManager}. No gravity: the path is scripted by the sim.
 */
public class SkeeBallEntity extends ThrowableItemProjectile {

    /**
     * The client builds its sim once, from POWER and AIM, on its first tick; later changes to
     * these values never reach its path.
     */
    private static final EntityDataAccessor<BlockPos> LANE =
            SynchedEntityData.defineId(SkeeBallEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Integer> FACING =
            SynchedEntityData.defineId(SkeeBallEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> POWER =
            SynchedEntityData.defineId(SkeeBallEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> AIM =
            SynchedEntityData.defineId(SkeeBallEntity.class, EntityDataSerializers.FLOAT);

    /** Sim state; null on the client until it is built on the first tick. */
    private @Nullable SkeeBallSim sim;
    /**
     * Ensures SkeeBallManager gets exactly one landing report per ball.
     */
    private boolean reported; // result already handed to SkeeBallManager
    /**
     * The ball is discarded on the third tick after the sim finishes, so it lingers two ticks
     * where it landed.
     */
    private int doneTicks;

    public SkeeBallEntity(EntityType<? extends SkeeBallEntity> type, Level level) {
        super(type, level);
    }

    public SkeeBallEntity(Level level, LivingEntity owner, BlockPos lane, Direction facing,
                          float power, float aim) {
        super(ModEntities.SKEE_BALL, owner, level, new ItemStack(Items.SLIME_BALL));
        this.entityData.set(LANE, lane.immutable());
        this.entityData.set(FACING, facing.get2DDataValue());
        this.entityData.set(POWER, power);
        this.entityData.set(AIM, aim);
        // The server steps from its very first tick, while the client waits one tick for the
        // synced values.
        this.sim = new SkeeBallSim(power, aim);
        this.setPos(worldPos(sim)); // initial snap to the sim's start
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(LANE, BlockPos.ZERO);
        builder.define(FACING, Direction.NORTH.get2DDataValue());
        // These defaults only apply until the launch values arrive; the launch constructor always
        // overwrites them.
        builder.define(POWER, 0.5f);
        builder.define(AIM, 0.0f);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.SLIME_BALL;
    }

    public BlockPos lane() {
        return this.entityData.get(LANE);
    }

    public Direction facing() {
        return Direction.from2DDataValue(this.entityData.get(FACING));
    }

    /** Sim (a = forward down-lane, c = lateral, y) → world point, anchored to the lane's facing. */
    private Vec3 worldPos(SkeeBallSim s) {
        BlockPos lane = lane();
        Direction f = facing();
        Direction right = f.getClockWise();
        double x = lane.getX() + 0.5 + f.getStepX() * s.a + right.getStepX() * s.c;
        double z = lane.getZ() + 0.5 + f.getStepZ() * s.a + right.getStepZ() * s.c;
        return new Vec3(x, lane.getY() + s.y - 0.09, z);
    }

    @Override
    public void tick() {
        if (sim == null) {
            if (this.tickCount < 1) return; // one tick so the launch params are synced
            sim = new SkeeBallSim(this.entityData.get(POWER), this.entityData.get(AIM));
        }
        SkeeBallSim s = sim;
        // Events are cleared before each step so the flags only cover this tick; otherwise a
        // single hit would replay its sound on every later tick.
        s.clearEvents();
        s.step();
        Vec3 p = worldPos(s);
        // The path is scripted, so motion comes from the sim, not physics.
        this.setDeltaMovement(p.subtract(this.position()));
        this.setPos(p);

        if (this.level() instanceof ServerLevel server) {
            serverFx(server, s, p);
            if (s.done() && !reported) {
                reported = true;
                SkeeBallManager.ballLanded(this, s);
            }
            // Checked after the report, so the manager is called before the entity is discarded.
            if (s.done() && ++doneTicks > 2) this.discard();
        } else if (s.phase == SkeeBallSim.Phase.AIR && this.tickCount % 2 == 0) {
            // Cosmetic trail while airborne (client-side particles).
            this.level().addParticle(ParticleTypes.ITEM_SLIME, p.x, p.y + 0.05, p.z, 0, 0, 0);
        }
    }

    private void serverFx(ServerLevel level, SkeeBallSim s, Vec3 p) {
        // A rolling sound plays every third tick, with pitch rising with va; for example, va=0.1
        // gives 0.55+0.2=0.75.
        if (s.phase == SkeeBallSim.Phase.ROLL && this.tickCount % 3 == 0) {
            level.playSound(null, p.x, p.y, p.z, SoundEvents.WOOD_STEP, SoundSource.BLOCKS, 0.35f,
                    0.55f + (float) s.va * 2.0f);
        }
        if (s.evLaunch) {
            level.playSound(null, p.x, p.y, p.z, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.5f, 1.3f);
        }
        if (s.evRail) {
            level.playSound(null, p.x, p.y, p.z, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.3f, 1.8f);
        }
        if (s.evBack) {
            level.playSound(null, p.x, p.y, p.z, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 0.9f, 0.6f);
        }
        if (s.evLand) {
            // Landing plays a squish and sends 5 slime particles to watching clients.
            level.playSound(null, p.x, p.y, p.z, SoundEvents.SLIME_SQUISH_SMALL, SoundSource.BLOCKS, 0.7f, 1.0f);
            level.sendParticles(ParticleTypes.ITEM_SLIME, p.x, p.y, p.z, 5, 0.05, 0.02, 0.05, 0.02);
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
