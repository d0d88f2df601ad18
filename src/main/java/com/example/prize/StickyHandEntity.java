/*
 * Runs a three-phase projectile on the server and keeps the phase in synched data so clients can
 * render it. fling sets the start point and velocity. tick then advances FLY, STUCK and REEL, and
 * each FLY tick sweeps one velocity step for items, then living entities, then blocks. Grabbed
 * stacks stay in the server-side haul list until deliver hands them to the owner. If the owner is
 * gone or the hand grows too old, dropHaul spills them where the hand is. The owner is stored as
 * an entity id and looked up again every tick.
 */
package com.example.prize;

import com.example.arcade.ArcadeProgress;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Sticky Hand, as a thing in the world.
 *
 * It flies straight and sticks on the first item it sweeps through (grabbing
 * everything clumped nearby), on a living thing (giving it a shove) or on a
 * block, then reels back to the thrower's hand. Grabbed items are only handed
 * over when the hand comes home.
 */
public class StickyHandEntity extends Entity {
    /**
     * Entity id of the thrower, not a UUID. It is -1 until fling sets it, and owner() resolves it
     * through the level on each call.
     */
    public static final EntityDataAccessor<Integer> OWNER =
            SynchedEntityData.defineId(StickyHandEntity.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(StickyHandEntity.class, EntityDataSerializers.INT);
    /**
     * One-count copy of the first grabbed stack, synched so clients can show what the hand
     * carries.
     */
    public static final EntityDataAccessor<ItemStack> HELD =
            SynchedEntityData.defineId(StickyHandEntity.class, EntityDataSerializers.ITEM_STACK);

    /**
     * Values stored in PHASE. The default branch in tick treats anything other than FLY and STUCK
     * as REEL.
     */
    public static final int FLY = 0, STUCK = 1, REEL = 2;

    private static final double SPEED = 1.25d;       // blocks/tick
    /**
     * Straight-line distance from origin after which an unobstructed flight turns back. At 1.25
     * blocks per tick, that happens after about 12 ticks.
     */
    private static final double RANGE = 14d;
    /**
     * Largest gap between the flight path and an item's raised centre that still counts as a grab.
     */
    private static final double GRAB_RADIUS = 0.7d;
    /**
     * Counts stacks, not items, so four full stacks can come back.
     */
    private static final int MAX_HAUL = 4;
    /**
     * Ticks spent STUCK. setPhase resets phaseTicks to 0 and tick increments it before checking,
     * so REEL starts on the fifth tick.
     */
    private static final int STICK_TICKS = 5;
    /**
     * Lifetime cap checked against tickCount, whatever the phase.
     */
    private static final int MAX_AGE = 160;

    /**
     * Kept on the server only and never synched or saved; clients see just HELD.
     */
    private final List<ItemStack> haul = new ArrayList<>();
    private Vec3 origin = Vec3.ZERO;
    private Vec3 velocity = Vec3.ZERO;
    /**
     * Ticks spent in the current phase, reset by setPhase. It drives the STUCK timing and the reel
     * acceleration.
     */
    private int phaseTicks;

    public StickyHandEntity(EntityType<? extends StickyHandEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public static StickyHandEntity fling(Level level, Player owner) {
        StickyHandEntity hand = new StickyHandEntity(ModPrizes.STICKY_HAND_ENTITY, level);
        Vec3 look = owner.getLookAngle();
        // Starts 0.4 blocks ahead of the hand anchor along the look vector.
        Vec3 start = handPos(owner, 1f).add(look.scale(0.4d));
        hand.setPos(start);
        hand.origin = start;
        hand.velocity = look.scale(SPEED);
        hand.setYRot(owner.getYRot());
        hand.setXRot(owner.getXRot());
        hand.entityData.set(OWNER, owner.getId());
        return hand;
    }

    /** Where the first-person hand anchor sits, for both rendering and flight start. */
    public static Vec3 handPos(Entity owner, float partialTick) {
        float yaw = (float) Math.toRadians(owner.getYRot(partialTick));
        // With yaw 0 this is (-1, 0, 0), the player's right side when facing +Z. The anchor lies
        // 0.35 to that side and 0.45 below the eyes.
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        return owner.getEyePosition(partialTick).add(0, -0.45d, 0).add(right.scale(0.35d));
    }

    public int phase() { return entityData.get(PHASE); }
    public @Nullable Entity owner() { return level().getEntity(entityData.get(OWNER)); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER, -1);
        builder.define(PHASE, FLY);
        builder.define(HELD, ItemStack.EMPTY);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;

        // Checked before any phase work, so a hand whose owner is gone never moves again.
        Entity owner = owner();
        if (!(owner instanceof Player player) || !player.isAlive()
                || player.level() != level || tickCount > MAX_AGE) {
            dropHaul(level); // losing the hand spills the salvage rather than eating it
            discard();
            return;
        }
        phaseTicks++;

        switch (phase()) {
            case FLY -> fly(level, player);
            case STUCK -> {
                if (phaseTicks >= STICK_TICKS) {
                    setPhase(REEL);
                    level.playSound(null, getX(), getY(), getZ(),
                            SoundEvents.FISHING_BOBBER_RETRIEVE, SoundSource.PLAYERS, 0.7f, 1.6f);
                }
            }
            default -> reel(level, player);
        }
    }

    private void fly(ServerLevel level, Player owner) {
        Vec3 from = position();
        Vec3 to = from.add(velocity);

        BlockHitResult block = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // A block hit shortens the segment, so items and mobs beyond the block are never
        // considered.
        Vec3 end = block.getType() == HitResult.Type.MISS ? to : block.getLocation();

        // First item along the segment wins (compare along-path, not distance).
        AABB sweep = new AABB(from, end).inflate(GRAB_RADIUS);
        ItemEntity first = null;
        double firstT = Double.MAX_VALUE;
        // t is the position along the segment, 0 at from and 1 at end. For example, from (0,0,0),
        // end (2,0,0) and a centre at (1.5,0.3,0) give t = 0.75, a closest point at (1.5,0,0) and
        // a gap of 0.3. That is under 0.7, so the item qualifies.
        for (ItemEntity it : level.getEntitiesOfClass(ItemEntity.class, sweep, e -> e.isAlive() && !e.getItem().isEmpty())) {
            Vec3 c = it.position().add(0, 0.15d, 0);
            double t = segmentT(from, end, c);
            if (c.distanceTo(from.lerp(end, t)) < GRAB_RADIUS && t < firstT) {
                firstT = t;
                first = it;
            }
        }

        if (first != null) {
            // Items take priority over mobs and blocks, even when a mob lies earlier on the
            // segment.
            setPos(first.position().add(0, 0.15d, 0));
            grabAround(level, first);
            thwap(level, STUCK);
            return;
        }
        // Living things get a friendly shove instead of damage, and the hand
        // sticks where it met them.
        for (Entity e : level.getEntities(this, sweep, e -> e instanceof LivingEntity && e != owner && e.isAlive())) {
            Vec3 c = e.getBoundingBox().getCenter();
            // A hit needs the path to pass within half the entity's width plus 0.4 of its box
            // centre. The first match in list order wins, not the nearest.
            if (c.distanceTo(from.lerp(end, segmentT(from, end, c))) < e.getBbWidth() * 0.5d + 0.4d) {
                setPos(from.lerp(end, segmentT(from, end, c)));
                Vec3 dir = velocity.normalize().scale(0.3d);
                e.push(dir.x, 0.12d, dir.z);
                // Flags the entity so its new motion is sent to clients.
                e.hurtMarked = true;
                thwap(level, STUCK);
                return;
            }
        }
        if (block.getType() != HitResult.Type.MISS) {
            // Backs off 0.08 against the flight direction so the hand rests just outside the
            // struck surface.
            setPos(end.subtract(velocity.normalize().scale(0.08d)));
            thwap(level, STUCK);
            return;
        }

        setPos(to);
        // Measured from origin, not from the owner, so a moving thrower does not change when the
        // hand turns back.
        if (to.distanceTo(origin) > RANGE) {
            setPhase(REEL);
            level.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.FISHING_BOBBER_RETRIEVE, SoundSource.PLAYERS, 0.6f, 1.8f);
        }
    }

    private void reel(ServerLevel level, Player owner) {
        // Recomputed every tick, so the hand follows an owner who moves.
        Vec3 target = handPos(owner, 1f);
        Vec3 d = target.subtract(position());
        double speed = Math.min(1.9d, 0.45d + phaseTicks * 0.12d); // accelerates, like a pull
        // On the first reel tick phaseTicks is 1, giving a speed of 0.57; the speed reaches the
        // 1.9 cap on tick 13. Arriving within speed + 0.4 means the final step never overshoots
        // the hand.
        if (d.length() <= speed + 0.4d) {
            deliver(level, owner);
            return;
        }
        setPos(position().add(d.normalize().scale(speed)));
    }

    private void grabAround(ServerLevel level, ItemEntity first) {
        List<ItemEntity> near = level.getEntitiesOfClass(ItemEntity.class,
                first.getBoundingBox().inflate(0.8d), e -> e.isAlive() && !e.getItem().isEmpty());
        // Moving the first item to index 0 makes sure it is kept even when more than MAX_HAUL
        // items lie nearby, and that HELD shows it.
        near.remove(first);
        near.add(0, first);
        for (ItemEntity it : near) {
            if (haul.size() >= MAX_HAUL) break;
            // Stores a copy and discards the world entity, so the items exist only in haul until
            // they are delivered or dropped.
            haul.add(it.getItem().copy());
            it.discard();
        }
        entityData.set(HELD, haul.get(0).copyWithCount(1));
    }

    /**
     * Sets the phase before playing the effects; every caller passes STUCK.
     */
    private void thwap(ServerLevel level, int phase) {
        setPhase(phase);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.SLIME_SQUISH_SMALL,
                SoundSource.PLAYERS, 1.0f, 1.3f);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.HONEY_BLOCK_SLIDE,
                SoundSource.PLAYERS, 0.6f, 1.6f);
        level.sendParticles(ParticleTypes.ITEM_SLIME, getX(), getY(), getZ(), 6, 0.1d, 0.1d, 0.1d, 0.05d);
    }

    private void deliver(ServerLevel level, Player owner) {
        for (ItemStack stack : haul) {
            // Whatever add cannot fit is dropped at the player rather than lost.
            if (!owner.getInventory().add(stack)) owner.drop(stack, false);
        }
        if (!haul.isEmpty()) {
            level.playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                    SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.4f, 1.3f);
            // Progress is awarded only when something was actually reeled in.
            if (owner instanceof ServerPlayer sp) ArcadeProgress.award(sp, "thwap", "reeled");
        }
        // Emptied so the same stacks cannot be handed out twice.
        haul.clear();
        level.playSound(null, owner.getX(), owner.getEyeY(), owner.getZ(),
                SoundEvents.SLIME_SQUISH_SMALL, SoundSource.PLAYERS, 0.6f, 1.8f);
        // Clear the item cooldown so the hand can be thrown again.
        owner.getCooldowns().removeCooldown(owner.getCooldowns().getCooldownGroup(new ItemStack(ModPrizes.STICKY_HAND)));
        discard();
    }

    private void dropHaul(ServerLevel level) {
        // Each stack becomes a new item entity at the hand's current position.
        for (ItemStack stack : haul) level.addFreshEntity(new ItemEntity(level, getX(), getY(), getZ(), stack));
        haul.clear();
    }

    private void setPhase(int phase) {
        entityData.set(PHASE, phase);
        phaseTicks = 0;
    }

    private static double segmentT(Vec3 from, Vec3 to, Vec3 p) {
        Vec3 d = to.subtract(from);
        double len2 = d.lengthSqr();
        // Guards against a zero-length segment. t is clamped to [0,1], so points behind from or
        // past to map to the endpoints.
        if (len2 < 1.0e-6d) return 0d;
        return Math.max(0d, Math.min(1d, p.subtract(from).dot(d) / len2));
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Renders within 64 blocks; the distance is compared squared.
        return distance < 64d * 64d;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Ignores all damage, so hitting the hand cannot stop its flight or reel.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
