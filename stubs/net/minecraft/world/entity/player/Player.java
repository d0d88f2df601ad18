// Stand-in for Minecraft's Player: inventory-backed hands and armour, abilities, cooldowns, food, dropping and pickup.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final FoodData foodData = new FoodData();
    private HumanoidArm mainArm = HumanoidArm.RIGHT;

    protected Player(Level level, String name, UUID uuid) {
        super(EntityType.PLAYER, level);
        this.name = name;
        setUUID(uuid);
    }

    // -- identity -----------------------------------------------------------------

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    @Override
    public String getPlainTextName() {
        return name;
    }

    // -- inventory and hands ----------------------------------------------------------

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    /** Main hand is the selected hotbar slot; the other slots are inventory slots 36-40. */
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : inventory.getItem(Inventory.slotOf(slot));
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            inventory.setSelectedItem(stack);
        } else {
            inventory.setItem(Inventory.slotOf(slot), stack);
        }
    }

    @Override
    public HumanoidArm getMainArm() {
        return mainArm;
    }

    /**
     * Throws {@code stack} from the player's eyes (randomly around when {@code throwRandomly}); returns the item
     * entity, or null on the client or for an empty stack.
     */
    public @Nullable ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty() || level().isClientSide()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack.copy());
        item.setPickUpDelay(40);
        if (throwRandomly) {
            float speed = random.nextFloat() * 0.5F;
            double angle = random.nextFloat() * Math.PI * 2;
            item.setDeltaMovement(-Math.sin(angle) * speed, 0.2, Math.cos(angle) * speed);
        } else {
            item.setDeltaMovement(getLookAngle().scale(0.3).add(0, 0.1, 0));
        }
        level().addFreshEntity(item);
        stack.setCount(0);
        return item;
    }

    // -- modes ----------------------------------------------------------------------

    /** Creative players use items without running out. */
    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    /** Creative players break blocks without drops. */
    public boolean preventsBlockDrops() {
        return abilities.instabuild;
    }

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    /** Sneaking is the secondary use. */
    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return abilities.invulnerable || isSpectator();
    }

    // -- messages and stats -------------------------------------------------------------

    /** Chat (overlay false) or action-bar (overlay true) text shown to this player. */
    public abstract void displayClientMessage(Component message, boolean overlay);

    public void sendOverlayMessage(Component message) {
        displayClientMessage(message, true);
    }

    @Override
    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    public void awardStat(Identifier customStat) {
        awardStat(Stats.CUSTOM.get(customStat), 1);
    }

    public void awardStat(Identifier customStat, int amount) {
        awardStat(Stats.CUSTOM.get(customStat), amount);
    }

    public void awardStat(Stat<?> stat) {
        awardStat(stat, 1);
    }

    /** Stats are counted by the server player. */
    public abstract void awardStat(Stat<?> stat, int amount);

    // -- ticking ------------------------------------------------------------------------

    /** Players move as their client says: no gravity here. Cooldowns run down and touched items are picked up. */
    @Override
    public void aiStep() {
        cooldowns.tick();
        if (level().isClientSide() || isSpectator() || isDeadOrDying()) return;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) stack.inventoryTick(level(), this, slotAt(i));
        }
        for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
            item.playerTouch(this);
        }
    }

    /** The equipment slot an inventory slot stands for, or null for a plain slot. */
    private @Nullable EquipmentSlot slotAt(int index) {
        if (index == inventory.getSelectedSlot()) return EquipmentSlot.MAINHAND;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot != EquipmentSlot.MAINHAND && Inventory.slotOf(slot) == index) return slot;
        }
        return null;
    }

    /** A dead player stays in the level until it respawns. */
    @Override
    protected void die(DamageSource source) {
        setHealth(0);
    }
}
