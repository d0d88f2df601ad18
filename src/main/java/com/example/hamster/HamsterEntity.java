/*
 * Defines a tamed pet mob whose appearance and win count live in two synced entity-data ints, so
 * clients can read both. The mob persists them under "Look" and "Wins". `mobInteract` checks the
 * owner and the held item in a fixed order: brush or treat first; then accessory, shears or an
 * empty hand; anything else goes to the `TamableAnimal` default. `toStack` turns the mob into a
 * `HamsterItem` that carries its look, custom name and wins. The mob takes only damage tagged as
 * bypassing invulnerability, never breeds, and treats no item as food.
 */
package com.example.hamster;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A tame little rodent you can brush a new look onto, feed seeds, dress up, and stash back into
 * a {@link HamsterItem} with a sneak-click. It sits when ordered, follows its owner, and only
 * takes damage that bypasses invulnerability.
 */
public class HamsterEntity extends TamableAnimal {

    /** Packed {@link HamsterLook} — fur + hat + outfit in one synced int. */
    public static final EntityDataAccessor<Integer> LOOK = SynchedEntityData.defineId(HamsterEntity.class,
            EntityDataSerializers.INT);
    /** Number of wins recorded for this hamster. */
    public static final EntityDataAccessor<Integer> WINS = SynchedEntityData.defineId(HamsterEntity.class,
            EntityDataSerializers.INT);

    public HamsterEntity(EntityType<? extends HamsterEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Animal.createAnimalAttributes()
                .add(Attributes.MAX_HEALTH, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30);
    }

    @Override
    protected void registerGoals() {
        // A lower number means higher priority. Floating comes first, and a sit order outranks
        // following the owner. `FollowOwnerGoal` runs at 1.25× speed, starts past 5 blocks and
        // stops within 2.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new SitWhenOrderedToGoal(this));
        this.goalSelector.addGoal(2, new FollowOwnerGoal(this, 1.25, 5.0F, 2.0F));
        this.goalSelector.addGoal(3, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 6.0F));
        this.goalSelector.addGoal(5, new RandomLookAroundGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(LOOK, 0);
        builder.define(WINS, 0);
    }

    public int wins() {
        return entityData.get(WINS);
    }

    public void setWins(int wins) {
        // Negative values are clamped to zero, so the tally never drops below 0.
        entityData.set(WINS, Math.max(0, wins));
    }

    /** Seeds and sunflowers an owner can feed to heal the hamster. */
    public static boolean isTreat(ItemStack stack) {
        return stack.is(Items.WHEAT_SEEDS) || stack.is(Items.PUMPKIN_SEEDS) || stack.is(Items.MELON_SEEDS)
                || stack.is(Items.SUNFLOWER);
    }

    // Sound: rabbit sounds at a raised pitch.

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return SoundEvents.RABBIT_AMBIENT;
    }

    @Override
    protected @Nullable SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.RABBIT_HURT;
    }

    @Override
    public float getVoicePitch() {
        // `nextFloat` is in [0, 1), so the pitch falls between 1.75 and just under 2.0, well above
        // a rabbit's voice.
        return 1.75F + random.nextFloat() * 0.25F;
    }

    @Override
    public int getAmbientSoundInterval() {
        // The ambient sound interval is 260 ticks, far longer than the default mob chatter.
        return 260;
    }

    public HamsterLook look() {
        return HamsterLook.unpack(entityData.get(LOOK));
    }

    public void setLook(HamsterLook look) {
        entityData.set(LOOK, look.pack());
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Saves the raw packed int as it sits in the synced data.
        output.putInt("Look", entityData.get(LOOK));
        output.putInt("Wins", wins());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Passing the saved int through `unpack` and `pack` normalises it. For example, a stored
        // fur byte of 9 becomes 9 mod 8 = 1, and an out-of-range hat becomes 0.
        entityData.set(LOOK, HamsterLook.unpack(input.getIntOr("Look", 0)).pack());
        setWins(input.getIntOr("Wins", 0));
    }

    /** Pick a hamster up and it folds back into an item — keeping its look, name, and record. */
    public ItemStack toStack() {
        return HamsterItem.stack(look(), getCustomName(), wins());
    }

    @Override
    public ItemStack getPickResult() {
        return toStack();
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Every item category is computed up front. A brush or treat is handled by the first
        // branch before the accessory, shears and empty-hand branch is reached.
        ItemStack held = player.getItemInHand(hand);
        boolean dress = held.getItem() instanceof HamsterAccessoryItem;
        boolean undress = held.is(Items.SHEARS);
        boolean bare = held.isEmpty();
        boolean brush = held.is(ModHamsters.BRUSH);
        boolean treat = isTreat(held);

        // Only the owner can brush or feed; anyone else falls through to the default handling at
        // the end.
        if (isOwnedBy(player) && (brush || treat)) {
            // The client just reports success so the hand swings; the server makes the actual
            // change and syncs it through entity data.
            if (level().isClientSide()) {
                return InteractionResult.SUCCESS;
            }
            if (brush) {
                HamsterLook now = look();
                // Steps the fur forward and wraps around: fur 7 + 1 = 8, and 8 % 8 = 0, back to
                // the first style.
                setLook(new HamsterLook((now.fur() + 1) % HamsterLook.FURS.length, now.hat(), now.outfit()));
                playSound(SoundEvents.BRUSH_GENERIC, 0.8F, 1.4F);
                // The message reads `look()` after `setLook`, so it names the new fur.
                player.sendOverlayMessage(Component.translatable("item.minigamesarcade.hamster.fur",
                        Component.translatable("minigamesarcade.hamster.fur." + HamsterLook.FURS[look().fur()])));
            } else {
                held.consume(1, player);
                heal(4.0F);
                // `TamableAnimal` handles entity event 7 on clients by showing heart particles.
                level().broadcastEntityEvent(this, (byte) 7);
                playSound(SoundEvents.GENERIC_EAT.value(), 0.6F, 1.6F);
                playSound(SoundEvents.RABBIT_AMBIENT, 0.9F, 1.9F);
            }
            return InteractionResult.SUCCESS;
        }

        // Owner interactions with an accessory, shears or an empty hand all land here; each one
        // returns `SUCCESS` or `CONSUME` without reaching the default handling.
        if (isOwnedBy(player) && (dress || undress || bare)) {
            if (level().isClientSide()) {
                return InteractionResult.SUCCESS;
            }
            HamsterLook look = look();
            if (dress) {
                HamsterAccessoryItem accessory = (HamsterAccessoryItem) held.getItem();
                // Finds the item for the accessory already worn in the same slot. A null result
                // means there is nothing to give back.
                Item old = accessory.hat() ? ModHamsters.HATS[look.hat()] : ModHamsters.OUTFITS[look.outfit()];
                // Using the very accessory already worn changes nothing and keeps the held item.
                if (old == accessory) {
                    return InteractionResult.CONSUME;
                }
                // For example, with hat 2 on and a hat item of index 5, the look becomes hat 5,
                // the held item is used up and the hat item at index 2 goes back to the player.
                setLook(accessory.hat() ? look.withHat(accessory.index()) : look.withOutfit(accessory.index()));
                held.consume(1, player);
                if (old != null) {
                    player.getInventory().placeItemBackInInventory(new ItemStack(old));
                }
                playSound(SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.8F, 1.5F);
            } else if (undress) {
                // If the hamster wears nothing, the shears do nothing.
                if (look.hat() == 0 && look.outfit() == 0) {
                    return InteractionResult.CONSUME;
                }
                if (look.hat() > 0) {
                    player.getInventory().placeItemBackInInventory(new ItemStack(ModHamsters.HATS[look.hat()]));
                }
                if (look.outfit() > 0) {
                    player.getInventory().placeItemBackInInventory(new ItemStack(ModHamsters.OUTFITS[look.outfit()]));
                }
                // Keeps the fur and clears both slots, only after both worn items have been handed
                // back.
                setLook(new HamsterLook(look.fur(), 0, 0));
                playSound(SoundEvents.SHEEP_SHEAR, 0.6F, 1.6F);
            } else if (player.isShiftKeyDown()) {
                // `toStack` runs before `discard`, so the item captures the look, name and wins
                // before the mob is removed.
                player.setItemInHand(hand, toStack());
                playSound(SoundEvents.ITEM_PICKUP, 0.6F, 1.4F);
                discard();
            } else {
                // An empty hand without sneaking toggles the sit order. Stopping navigation makes
                // the hamster halt at once instead of finishing its current path.
                setOrderedToSit(!isOrderedToSit());
                this.jumping = false;
                this.navigation.stop();
            }
            return InteractionResult.SUCCESS;
        }
        // Non-owners and any other held items get `TamableAnimal`'s default interaction.
        return super.mobInteract(player, hand);
    }

    @Override
    public boolean isFood(ItemStack stack) {
        // Returning false means no item counts as food in the default handling; seed and sunflower
        // treats are handled separately above.
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage without the bypasses-invulnerability tag returns false and never reaches `super`,
        // so it has no effect.
        return source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && super.hurtServer(level, source, amount);
    }

    @Override
    public @Nullable AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        // With no offspring returned, hamsters cannot breed.
        return null;
    }
}
