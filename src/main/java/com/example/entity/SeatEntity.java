/*
 * A passenger-only anchor entity with no collision that cannot be damaged, targeted or saved. On
 * the server, each tick after the first checks whether the seat still has a rider and whether the
 * block at its own position is an ArcadeStoolBlock or SeatProvider; failing either, it ejects
 * riders and removes itself. Losing its last passenger also removes it at once.
 */
package com.example.entity;

import com.example.block.decor.ArcadeStoolBlock;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/** Invisible seat anchor for stools and other seat blocks; removed once empty or off its block. */
public class SeatEntity extends Entity {
    public SeatEntity(EntityType<? extends SeatEntity> type, Level level) {
        super(type, level);
        // Skips block collision, so the seat stays exactly where it was placed.
        this.noPhysics = true;
    }

    /**
     * Only builds and positions the seat; the caller still has to add it to the level and mount
     * the rider.
     */
    public static SeatEntity create(Level level, double x, double y, double z) {
        SeatEntity seat = new SeatEntity(ModEntities.SEAT, level);
        seat.setPos(x, y, z);
        return seat;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {}

    @Override
    public void tick() {
        super.tick();
        // The tickCount > 1 guard lets a rider be attached after spawning; without it the empty
        // check would remove a new seat at once. The block is read at blockPosition(), so the
        // seat's point must lie inside the seat block.
        if (!this.level().isClientSide()
                && this.tickCount > 1
                && (this.getPassengers().isEmpty()
                || (!(this.level().getBlockState(this.blockPosition()).getBlock()
                instanceof ArcadeStoolBlock)
                && !(this.level().getBlockState(this.blockPosition()).getBlock()
                instanceof SeatProvider)))) {
            this.ejectPassengers();
            this.discard();
        }
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        if (!this.level().isClientSide() && this.getPassengers().isEmpty()) {
            this.discard();
        }
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // Zero offset puts the rider at the seat's own position, so the spawn height sets the
        // sitting height.
        return Vec3.ZERO;
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(this.getX(), this.getY() + 0.35, this.getZ());
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    public boolean saveAsPassenger(ValueOutput output) {
        return false;
    }
}
