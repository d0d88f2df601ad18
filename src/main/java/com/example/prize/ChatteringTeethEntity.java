/*
 * Runs a placed wind-up toy whose wind counter ticks down on the server while it hops, clicks and
 * eats plants. WIND and TIPPED are synced entity data: windUp and interact set them, tick
 * decrements WIND and sets TIPPED when it reaches zero, and the save methods store both under the
 * keys wind and tipped. Movement with weak gravity runs every tick on both sides, and all
 * wind-driven behaviour runs only on the server. Damage from a player drops the item and removes
 * the entity.
 */
package com.example.prize;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Wind-up teeth. Once wound they chatter and hop around in a wandering
 * direction, chomping grass and flowers they land on, until the wind runs
 * out and they tip over. Hitting them returns the item.
 */
public class ChatteringTeethEntity extends Entity {

    /**
     * Length of a full wind in ticks; each tick spends one, so a full wind lasts 600 ticks.
     */
    public static final int WIND_TICKS = 600;
    /**
     * Remaining wind; synced so clients can read chattering() for a value greater than zero.
     */
    public static final EntityDataAccessor<Integer> WIND =
            SynchedEntityData.defineId(ChatteringTeethEntity.class, EntityDataSerializers.INT);
    /** Set once the wind runs out; cleared by winding up again. */
    public static final EntityDataAccessor<Boolean> TIPPED =
            SynchedEntityData.defineId(ChatteringTeethEntity.class, EntityDataSerializers.BOOLEAN);

    public ChatteringTeethEntity(EntityType<? extends ChatteringTeethEntity> type, Level level) {
        super(type, level);
    }

    /** Wind up a fresh pair. */
    public void windUp() {
        // Resets to a full wind whatever is left, and clears TIPPED so a tipped pair starts again.
        entityData.set(WIND, WIND_TICKS);
        entityData.set(TIPPED, false);
    }

    public boolean chattering() {
        return entityData.get(WIND) > 0;
    }

    public boolean tipped() {
        return entityData.get(TIPPED);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        data.define(WIND, 0);
        data.define(TIPPED, false);
    }

    @Override
    public void tick() {
        super.tick();
        // weak gravity, settles onto surfaces
        Vec3 motion = getDeltaMovement().add(0, -0.04, 0);
        // On the ground, horizontal motion keeps only 55% each tick, so a hop slides briefly and
        // then stops.
        if (onGround()) motion = motion.multiply(0.55, 1, 0.55);
        move(MoverType.SELF, motion);
        // Also applies a 2% drag to every axis after moving, on the ground or in the air.
        setDeltaMovement(motion.scale(0.98));

        // Wind and its side effects change only on the server; clients only run the movement
        // above.
        if (level() instanceof ServerLevel sl) {
            int wind = entityData.get(WIND);
            // An unwound or spent pair does nothing more, so TIPPED is set only on the tick the
            // wind reaches zero.
            if (wind <= 0) return;
            wind--;
            entityData.set(WIND, wind);

            // Clicks on every third remaining tick, including the final tick at zero.
            if (wind % 3 == 0) {
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.WOODEN_BUTTON_CLICK_ON,
                        SoundSource.NEUTRAL, 0.35f, 1.7f + sl.getRandom().nextFloat() * 0.3f);
            }
            // every eighth tick on the ground: turn a little, then hop forward
            if (onGround() && wind % 8 == 0) {
                // Turns by a random amount between -45 and +45 degrees from the current facing
                // before each hop.
                float yaw = getYRot() + (sl.getRandom().nextFloat() - 0.5f) * 90f;
                setYRot(yaw);
                double rad = Math.toRadians(yaw);
                // Hops 0.12 blocks per tick forward and 0.22 up along the new facing; yaw 0 gives
                // (0, 0.22, 0.12) and yaw 90 gives (-0.12, 0.22, 0).
                setDeltaMovement(-Math.sin(rad) * 0.12, 0.22, Math.cos(rad) * 0.12);
            }
            // chewing: grass always, flowers sometimes
            BlockPos mouth = blockPosition();
            // Reads the block at the entity's own position, so only plants it stands in are eaten;
            // short grass and ferns every tick, small flowers with a one in four chance per tick.
            BlockState munch = sl.getBlockState(mouth);
            if (munch.is(Blocks.SHORT_GRASS) || munch.is(Blocks.FERN)
                    || (munch.is(BlockTags.SMALL_FLOWERS) && sl.getRandom().nextInt(4) == 0)) {
                sl.destroyBlock(mouth, false);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EAT.value(),
                        SoundSource.NEUTRAL, 0.5f, 1.6f);
            }
            // The last tick of wind marks the pair as tipped and plays a thud.
            if (wind == 0) {
                entityData.set(TIPPED, true);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.WOOD_HIT, SoundSource.NEUTRAL,
                        0.5f, 1.4f);
            }
        }
    }

    /** Winds them up. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 at) {
        if (level() instanceof ServerLevel sl) {
            windUp(); // reset to max if you crank them again before they tip over
            // a few rising clicks while cranking
            for (int i = 0; i < 3; i++) { int n = i;
                // Hands PrizeTicks.later three callbacks with delays of 0, 3 and 6 and pitches of
                // 0.6, 0.7 and 0.8; each reads getX/getY/getZ inside the lambda, not when it is
                // scheduled.
                PrizeTicks.later(sl, 3 * i, () ->
                        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.WOODEN_BUTTON_CLICK_ON,
                                SoundSource.NEUTRAL, 0.5f, 0.6f + n * 0.1f));
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean hurtServer(ServerLevel sl, DamageSource source, float amount) {
        // Only damage whose source entity is a player counts; the isAlive check keeps a second hit
        // in the same tick from dropping a second item. Other damage returns false and leaves the
        // entity as it is.
        if (source.getEntity() instanceof Player && isAlive()) {
            spawnAtLocation(sl, new ItemStack(ModPrizes.CHATTERING_TEETH));
            discard();
            return true;
        }
        return false;
    }

    @Override
    public boolean isPickable() {
        // Pickable lets the crosshair target it for interact and attacks, while canBeCollidedWith
        // returning false keeps it from blocking movement.
        return true;
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity entity) {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Missing keys load as no wind and not tipped.
        entityData.set(WIND, input.getIntOr("wind", 0));
        entityData.set(TIPPED, input.getBooleanOr("tipped", false));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("wind", entityData.get(WIND));
        output.putBoolean("tipped", entityData.get(TIPPED));
    }
}
