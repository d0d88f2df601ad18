/*
 * Simulates a small floating toy by hand each tick: buoyancy and damping in water, gravity and
 * ground friction out of it, then an extra 0.98 drag. On the server two countdowns pace the
 * sounds, one squeaking when a player comes within 1.4 blocks and one quacking at boats moving
 * within 4 blocks. A hit from player-caused damage drops the duck item and removes the entity,
 * while interacting squeaks and shows a heart. It keeps no synced or saved data, so both cooldowns
 * restart at zero after a reload.
 */
package com.example.prize;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A rubber bath duck. Drifts on water, squeaks when a player comes close or touches it,
 * and quacks at boats moving nearby. A hit from a player turns it back into an item.
 */
public class RubberDuckEntity extends Entity {
    /**
     * Ticks left before a nearby player can trigger another squeak; every squeak, including one
     * from interact, resets it to 30.
     */
    private int squeakCooldown;
    /**
     * Ticks left before another boat quack; set to 60 after each quack.
     */
    private int quackCooldown;

    public RubberDuckEntity(EntityType<? extends RubberDuckEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean isPushable() {
        return true;
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity entity) {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 v = getDeltaMovement();
        double fluid = getFluidHeight(FluidTags.WATER);
        if (fluid > 0) {
            // Bob with the surface.
            double submerged = fluid - 0.12;
            v = new Vec3(v.x * 0.92, v.y * 0.6 + submerged * 0.08, v.z * 0.92);
        } else {
            // Out of water it gains 0.04 downward speed per tick, and on the ground horizontal
            // speed is cut to 60% each tick.
            v = v.add(0, -0.04, 0);
            if (onGround()) v = v.multiply(0.6, 1, 0.6);
        }
        move(MoverType.SELF, v);
        setDeltaMovement(v.scale(0.98));

        if (!(level() instanceof ServerLevel server)) return;
        // The proximity check runs only once the countdown has reached zero, so a player standing
        // beside it hears a squeak every 30 ticks rather than every tick.
        if (squeakCooldown > 0) {
            squeakCooldown--;
        } else if (server.getNearestPlayer(this, 1.4) != null) {
            squeak(server);
        }
        // Quack at any boat moving nearby.
        if (quackCooldown <= 0) {
            for (AbstractBoat boat : server.getEntitiesOfClass(AbstractBoat.class,
                    getBoundingBox().inflate(4))) {
                // A squared horizontal speed above 0.003 is about 0.055 blocks per tick, so idle
                // boats stay quiet; break stops at the first moving boat so only one quack plays.
                if (boat.getDeltaMovement().horizontalDistanceSqr() > 0.003) {
                    server.playSound(null, getX(), getY(), getZ(),
                            SoundEvents.CHICKEN_AMBIENT_BABY.value(), SoundSource.NEUTRAL, 1f, 0.55f);
                    quackCooldown = 60;
                    break;
                }
            }
        } else {
            quackCooldown--;
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Damage not caused by a player is refused, and the alive check keeps two hits in the same
        // tick from dropping two items.
        if (!(source.getEntity() instanceof Player) || !isAlive()) return false;
        spawnAtLocation(level, new ItemStack(ModPrizes.RUBBER_DUCK));
        discard();
        return true;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 hitPos) {
        if (level() instanceof ServerLevel server) {
            squeak(server);
            server.sendParticles(ParticleTypes.HEART, getX(), getY() + 0.5, getZ(),
                    1, 0.1, 0.05, 0.1, 0);
        }
        return InteractionResult.SUCCESS;
    }

    private void squeak(ServerLevel level) {
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.CHICKEN_EGG,
                SoundSource.NEUTRAL, 0.8f, 1.8f + level.getRandom().nextFloat() * 0.2f);
        squeakCooldown = 30;
    }
}
