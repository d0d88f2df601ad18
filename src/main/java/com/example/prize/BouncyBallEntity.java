/*
 * Flies as a thrown projectile and reflects off block faces, losing speed each time, or reverses
 * off entities, then turns itself into a single dropped copy of its item. Both hit handlers feed
 * bounce, which counts hits, plays a squeak whose pitch rises with the count, and calls settle
 * when the ball is slow or has bounced too often; tick also calls settle once the ball is old
 * enough. settle spawns the pickup, passes it with the thrower to PrizeTicks.fetch when the owner
 * is a server player, and discards the ball.
 */
package com.example.prize;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** The flying ball — bounces off blocks and entities, then settles into a pickup. */
public class BouncyBallEntity extends ThrowableItemProjectile {

    /**
     * Hit count shared by both hit handlers; it drives the squeak pitch and the 40-bounce settle
     * limit.
     */
    private int bounces;

    public BouncyBallEntity(EntityType<? extends BouncyBallEntity> type, Level level) {
        super(type, level);
    }

    public BouncyBallEntity(Level level, LivingEntity owner, ItemStack item) {
        super(ModPrizes.BOUNCY_BALL_ENTITY, owner, level, item);
    }

    @Override
    protected Item getDefaultItem() {
        return ModPrizes.BOUNCY_BALL;
    }

    @Override
    public void tick() {
        super.tick();
        // Time limit: after 400 ticks the ball settles even if it is still moving, so it cannot
        // fly forever.
        if (level() instanceof ServerLevel sl && isAlive() && tickCount > 400) {
            settle(sl);
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        super.onHitBlock(hit);
        Direction f = hit.getDirection();
        Vec3 n = new Vec3(f.getStepX(), f.getStepY(), f.getStepZ());
        Vec3 v = getDeltaMovement();
        // A negative dot means the ball moves into the face. Example: v=(0.5,-0.4,0) hitting a top
        // face n=(0,1,0) gives dot=-0.4, reflects to (0.5,0.4,0) and scales to (0.41,0.328,0). A
        // ball already moving away keeps its velocity but still counts a bounce.
        double dot = v.dot(n);
        // reflect off the face, losing some speed
        if (dot < 0) v = v.subtract(n.scale(2 * dot)).scale(0.82);
        setDeltaMovement(v);
        // Places the ball 0.13 blocks out along the face normal, so it starts the next tick clear
        // of the face it just hit.
        setPos(hit.getLocation().add(n.scale(0.13)));
        bounce(v);
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        // Entity hits skip reflection and simply reverse the motion at 60% speed, whatever the hit
        // angle.
        Vec3 v = getDeltaMovement().scale(-0.6);
        setDeltaMovement(v);
        bounce(v);
    }

    private void bounce(Vec3 v) {
        bounces++;
        if (level() instanceof ServerLevel sl) {
            // Rises by 0.07 per bounce from 0.97 at the first; at bounce 16 it would be 2.02, so
            // it is capped at 2.0.
            float pitch = Math.min(2.0f, 0.9f + bounces * 0.07f);
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.SLIME_JUMP_SMALL,
                    SoundSource.NEUTRAL, 0.6f, pitch);
            // Settling needs the new speed; a bounce that leaves less than 0.12 blocks per tick,
            // or the 41st bounce, ends the flight.
            if (v.length() < 0.12 || bounces > 40) settle(sl);
        }
    }

    private void settle(ServerLevel sl) {
        // settle can be reached from both tick and bounce; once discarded the ball is no longer
        // alive, so only one pickup is spawned.
        if (!isAlive()) return;
        ItemEntity pickup = new ItemEntity(sl, getX(), getY(), getZ(), getItem().copyWithCount(1));
        // Keeps 30% of the horizontal motion and drops the vertical part, so the pickup drifts a
        // little in the ball's direction.
        pickup.setDeltaMovement(getDeltaMovement().multiply(0.3, 0, 0.3));
        pickup.setPickUpDelay(10);
        sl.addFreshEntity(pickup);
        if (getOwner() instanceof ServerPlayer thrower) {
            PrizeTicks.fetch(sl, pickup, thrower);
        }
        discard();
    }
}
