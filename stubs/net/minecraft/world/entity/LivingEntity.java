// Stand-in for Minecraft's LivingEntity: health and damage, effects, hands and equipment, and item use over ticks.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public abstract class LivingEntity extends Entity implements ItemOwner {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID =
            SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);

    private final AttributeSupplier attributes;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private ItemStack useItem = ItemStack.EMPTY;
    private @Nullable InteractionHand usedHand;
    private int useItemRemaining;
    private int useItemTicks;
    protected boolean jumping;
    public float yBodyRot;
    public float yBodyRotO;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public float yHeadRot;
    public int hurtTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        this.attributes = supplier != null ? supplier : createLivingAttributes().build();
        setHealth(getMaxHealth());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HEALTH_ID, 1.0F);
    }

    /** The attributes every living entity has. */
    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ATTACK_KNOCKBACK);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    // -- health -----------------------------------------------------------------

    public float getHealth() {
        return entityData.get(DATA_HEALTH_ID);
    }

    public void setHealth(float health) {
        entityData.set(DATA_HEALTH_ID, Math.max(0, Math.min(getMaxHealth(), health)));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (getHealth() > 0) setHealth(getHealth() + amount);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0;
    }

    /** Living things can be picked by a look or a beam while they are in the world. */
    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return false;
    }

    /** Takes {@code amount} off the health unless this entity is immune; at zero it dies. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // The full amount comes off the health here: no armour, absorption or resistance
        // reduction, no invulnerability period after a hit and no knockback, all of which
        // Minecraft's LivingEntity applies.
        if (isDeadOrDying() || isRemoved() || amount <= 0) return false;
        if (isInvulnerableTo(level, source) && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        setHealth(getHealth() - amount);
        hurtTime = 10;
        SoundEvent sound = getHurtSound(source);
        if (sound != null) playSound(sound, 1.0F, getVoicePitch());
        if (isDeadOrDying()) die(source);
        return true;
    }

    protected void die(DamageSource source) {
        // Removes the entity at once with KILLED; in Minecraft death plays out first, with loot
        // drops and a death animation of 20 ticks, before the entity is removed.
        remove(RemovalReason.KILLED);
    }

    /** Client-side hurt wobble. */
    public void animateHurt(float yaw) {
        hurtTime = 10;
    }

    protected @Nullable SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    public float getVoicePitch() {
        // No baby case: Minecraft centres the pitch at 1.5 for babies and 1.0 otherwise.
        return 1.0F + (random.nextFloat() - random.nextFloat()) * 0.2F;
    }

    @Override
    protected void onBelowWorld() {
        // Kills outright; Minecraft's LivingEntity instead deals out-of-world damage of 4 each
        // tick while it stays below the world.
        setHealth(0);
        die(new net.minecraft.world.damagesource.DamageSources().fellOutOfWorld());
    }

    // -- equipment ----------------------------------------------------------------

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** The hand last swung (the swing animation itself is not drawn here); null before any swing. */
    public InteractionHand swingingArm;

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    /** Swings {@code hand}; {@code updateSelf} would also tell the swinging player's own client. */
    public void swing(InteractionHand hand, boolean updateSelf) {
        // Only the arm is recorded; updateSelf is ignored, and the swing progress that Minecraft
        // tracks and sends to clients is not kept.
        this.swingingArm = hand;
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    public HumanoidArm getMainArm() {
        // Always the right arm in this stub; in Minecraft it comes from the entity, such as a
        // player's main-hand setting or a mob's left-handed flag.
        return HumanoidArm.RIGHT;
    }

    // -- effects ------------------------------------------------------------------

    /** Adds or strengthens an effect; returns false when a stronger, longer one is already on. */
    public boolean addEffect(MobEffectInstance effect) {
        MobEffectInstance old = effects.get(effect.getEffect());
        if (old != null && old.getAmplifier() > effect.getAmplifier()) return false;
        if (old != null && old.getAmplifier() == effect.getAmplifier() && old.getDuration() >= effect.getDuration()) {
            return false;
        }
        effects.put(effect.getEffect(), new MobEffectInstance(effect));
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return effects.containsKey(effect);
    }

    public @Nullable MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return effects.get(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return effects.remove(effect) != null;
    }

    public java.util.Collection<MobEffectInstance> getActiveEffects() {
        return java.util.List.copyOf(effects.values());
    }

    // -- using items --------------------------------------------------------------

    /** Starts holding use on the item in {@code hand}, for as long as the item's use duration. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        int duration = stack.getUseDuration(this);
        if (duration <= 0) return;
        this.useItem = stack;
        this.usedHand = hand;
        this.useItemRemaining = duration;
        this.useItemTicks = 0;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItemTicks : 0;
    }

    /** The use button is let go before the item finished. */
    public void releaseUsingItem() {
        if (isUsingItem()) {
            useItem.releaseUsing(level(), this, useItemRemaining);
        }
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        usedHand = null;
        useItemRemaining = 0;
        useItemTicks = 0;
    }

    private void updateUsingItem() {
        if (!isUsingItem()) return;
        if (getItemInHand(usedHand) != useItem) {
            stopUsingItem();
            return;
        }
        useItemTicks++;
        useItem.onUseTick(level(), this, useItemRemaining);
        if (--useItemRemaining <= 0) {
            InteractionHand hand = usedHand;
            ItemStack result = useItem.finishUsingItem(level(), this);
            stopUsingItem();
            setItemInHand(hand, result);
        }
    }

    // -- state ----------------------------------------------------------------------

    public boolean isFallFlying() {
        return false;
    }

    public boolean isSleeping() {
        return false;
    }

    public void setYBodyRot(float rot) {
        this.yBodyRot = rot;
    }

    public void setYHeadRot(float rot) {
        this.yHeadRot = rot;
    }

    /** True when no block collision lies on the line between the eyes. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        if (from.distanceTo(to) > 128) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    // -- ticking --------------------------------------------------------------------

    @Override
    public void tick() {
        yBodyRotO = yBodyRot;
        double x0 = getX(), z0 = getZ();
        super.tick();
        if (hurtTime > 0) hurtTime--;
        tickEffects();
        updateUsingItem();
        aiStep();
        walkAnimation.update((float) Math.sqrt((getX() - x0) * (getX() - x0) + (getZ() - z0) * (getZ() - z0)) * 4.0F);
    }

    private void tickEffects() {
        effects.values().removeIf(e -> !e.tick());
    }

    /** Movement for the tick; living things other than players fall and slide. */
    public void aiStep() {
        if (noPhysics || isPassenger()) return;
        Vec3 v = getDeltaMovement();
        if (!isNoGravity()) v = v.add(0, hasEffect(net.minecraft.world.effect.MobEffects.SLOW_FALLING) ? -0.01 : -0.08, 0);
        if (jumping && onGround()) v = new Vec3(v.x, 0.42, v.z);
        move(MoverType.SELF, v);
        Vec3 after = getDeltaMovement();
        // Ground friction is fixed at 0.546, the value for an ordinary block (0.6 times 0.91);
        // Minecraft uses the friction of the block underneath, so ice slides farther there, and it
        // also applies walking input, which this stub does not.
        double friction = onGround() ? 0.546 : 0.91;
        setDeltaMovement(after.x * friction, after.y * 0.98, after.z * friction);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("Health", getHealth());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        setHealth(input.getFloatOr("Health", getMaxHealth()));
    }
}
