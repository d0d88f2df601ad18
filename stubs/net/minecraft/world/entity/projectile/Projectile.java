// Stand-in for Minecraft's Projectile: an owned flying entity that clips its path against blocks and entities each tick.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public abstract class Projectile extends Entity {
    private @Nullable Entity owner;
    private @Nullable UUID ownerId;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(@Nullable Entity owner) {
        this.owner = owner;
        this.ownerId = owner == null ? null : owner.getUUID();
    }

    public @Nullable Entity getOwner() {
        // Only the cached entity is returned here, so after readAdditionalSaveData restores just
        // ownerId this gives null; Minecraft also looks the owner up by its UUID in the level.
        return owner != null && !owner.isRemoved() ? owner : null;
    }

    /** Sends the projectile along (x, y, z) at {@code velocity} blocks a tick, spread by {@code inaccuracy}. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).normalize().add(
                random.nextGaussian() * 0.0075 * inaccuracy,
                random.nextGaussian() * 0.0075 * inaccuracy,
                random.nextGaussian() * 0.0075 * inaccuracy).scale(velocity);
        setDeltaMovement(dir);
        setYRot((float) Math.toDegrees(Math.atan2(dir.x, dir.z)));
        setXRot((float) Math.toDegrees(Math.atan2(dir.y, Math.sqrt(dir.x * dir.x + dir.z * dir.z))));
    }

    /** Shoots in the direction a shooter faces (pitch, yaw), adding the shooter's own motion. */
    public void shootFromRotation(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) {
        double p = Math.toRadians(xRot + roll), yaw = Math.toRadians(yRot);
        shoot(-Math.sin(yaw) * Math.cos(Math.toRadians(xRot)), -Math.sin(p), Math.cos(yaw) * Math.cos(Math.toRadians(xRot)),
                velocity, inaccuracy);
        Vec3 m = shooter.getDeltaMovement();
        setDeltaMovement(getDeltaMovement().add(m.x, shooter.onGround() ? 0 : m.y, m.z));
    }

    protected boolean canHitEntity(Entity target) {
        // The owner can never be hit in this stub; Minecraft lets a projectile hit its owner once
        // it has left the owner's hitbox.
        return target != this && target != owner && target.isAlive() && !target.isSpectator()
                && (target.isPickable() || target instanceof net.minecraft.world.entity.LivingEntity);
    }

    /** Flies one step: the first block or entity on the way is hit, else the projectile moves on. */
    @Override
    public void tick() {
        super.tick();
        // Moving and colliding happen in this base tick in the stub; in Minecraft the base
        // Projectile tick does not move the entity, and subclasses such as arrows do the flying
        // and clipping.
        Vec3 from = position();
        Vec3 motion = getDeltaMovement();
        Vec3 to = from.add(motion);
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 end = hit.getType() != HitResult.Type.MISS ? hit.getLocation() : to;
        EntityHitResult entityHit = findHitEntity(from, end);
        if (entityHit != null) hit = entityHit;
        if (hit.getType() == HitResult.Type.BLOCK) {
            onHit(hit);
        } else if (hit.getType() == HitResult.Type.ENTITY) {
            onHit(hit);
        } else {
            setPos(to);
        }
        if (isRemoved()) return;
        Vec3 v = getDeltaMovement().scale(0.99);
        if (!isNoGravity()) v = v.add(0, -getDefaultGravity(), 0);
        setDeltaMovement(v);
    }

    protected double getDefaultGravity() {
        return 0.03;
    }

    private @Nullable EntityHitResult findHitEntity(Vec3 from, Vec3 to) {
        AABB sweep = new AABB(from, to).inflate(getBbWidth() / 2.0 + 0.3);
        Entity best = null;
        double bestDist = Double.MAX_VALUE;
        for (Entity e : level().getEntities(this, sweep, this::canHitEntity)) {
            double d = e.distanceToSqr(from);
            if (e.getBoundingBox().inflate(0.3).intersects(sweep) && d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best == null ? null : new EntityHitResult(best);
    }

    protected void onHit(HitResult hit) {
        if (hit instanceof BlockHitResult block) {
            onHitBlock(block);
        } else if (hit instanceof EntityHitResult entity) {
            onHitEntity(entity);
        }
    }

    /** Puts the projectile where it met the block. */
    protected void onHitBlock(BlockHitResult hit) {
        setPos(hit.getLocation());
    }

    /** Stops the projectile at the entity it met. */
    protected void onHitEntity(EntityHitResult hit) {
        setDeltaMovement(Vec3.ZERO);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        if (ownerId != null) output.putString("Owner", ownerId.toString());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        this.ownerId = input.getString("Owner").map(UUID::fromString).orElse(null);
    }
}
