// Stand-in for Minecraft's ItemStack: an item, a count and its own data components over the item's defaults.
package net.minecraft.world.item;

import java.util.function.UnaryOperator;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0, null);

    /** Saved as {id, count, components}: the components that differ from the item's defaults. */
    public static final Codec<ItemStack> CODEC = Codec.of(ItemStack::encode, ItemStack::decode);
    /** Sent over the wire as the same {id, count, components} tag. */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, ItemStack>
            STREAM_CODEC = net.minecraft.network.codec.ByteBufCodecs.fromCodec(CODEC).cast();
    /** Like STREAM_CODEC, but an empty stack travels too (a presence flag, then the stack). */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, ItemStack>
            OPTIONAL_STREAM_CODEC = net.minecraft.network.codec.StreamCodec.of(
                    (buf, stack) -> {
                        // A boolean flag marks presence here; Minecraft instead writes the count
                        // as a VarInt first, zero meaning empty, then the item and its component
                        // patch.
                        buf.writeBoolean(!stack.isEmpty());
                        if (!stack.isEmpty()) STREAM_CODEC.encode(buf, stack);
                    },
                    buf -> buf.readBoolean() ? STREAM_CODEC.decode(buf) : EMPTY);

    private final @Nullable Item item;
    private int count;
    private final PatchedDataComponentMap components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item.asItem(), count, null);
    }

    private ItemStack(@Nullable Item item, int count, @Nullable PatchedDataComponentMap components) {
        this.item = item;
        this.count = count;
        this.components = components != null ? components
                : new PatchedDataComponentMap(item != null ? item.components() : net.minecraft.core.component.DataComponentMap.EMPTY);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    /** Uses up {@code amount}, unless a creative player is the one using it. */
    public void consume(int amount, @Nullable LivingEntity user) {
        if (user instanceof Player player && player.hasInfiniteMaterials()) return;
        shrink(amount);
    }

    /** Takes up to {@code amount} off this stack into a new one. */
    public ItemStack split(int amount) {
        int n = Math.min(amount, getCount());
        ItemStack taken = copyWithCount(n);
        shrink(n);
        return taken;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components.copy());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return isSameItem(a, b) && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }

    // -- components -------------------------------------------------------------

    public <T> @Nullable T get(DataComponentType<? extends T> type) {
        return components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        return components.getOrDefault(type, fallback);
    }

    public boolean has(DataComponentType<?> type) {
        return components.has(type);
    }

    /** Sets a component; returns the previous value. */
    public <T> @Nullable T set(DataComponentType<T> type, @Nullable T value) {
        return components.set(type, value);
    }

    public <T> @Nullable T remove(DataComponentType<? extends T> type) {
        return components.remove(type);
    }

    public <T> @Nullable T update(DataComponentType<T> type, T fallback, UnaryOperator<T> change) {
        return set(type, change.apply(getOrDefault(type, fallback)));
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public boolean isDamageableItem() {
        return getMaxDamage() > 0;
    }

    public int getDamageValue() {
        return Math.max(0, Math.min(getMaxDamage(), getOrDefault(DataComponents.DAMAGE, 0)));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(getMaxDamage(), damage)));
    }

    /** The custom name, else the item's name. */
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    // -- use (forwarded to the item) -----------------------------------------------------

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public InteractionResult useOn(UseOnContext context) {
        return getItem().useOn(context);
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public ItemUseAnimation getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public void onUseTick(Level level, LivingEntity entity, int remaining) {
        getItem().onUseTick(level, entity, this, remaining);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    public boolean releaseUsing(Level level, LivingEntity entity, int remaining) {
        return getItem().releaseUsing(this, level, entity, remaining);
    }

    public void inventoryTick(Level level, Entity owner, @Nullable EquipmentSlot slot) {
        if (level instanceof ServerLevel server && !isEmpty()) getItem().inventoryTick(this, server, owner, slot);
    }

    public void hurtEnemy(LivingEntity target, LivingEntity attacker) {
        getItem().hurtEnemy(this, target, attacker);
    }

    // -- saving -------------------------------------------------------------------

    private static DataResult<net.minecraft.nbt.Tag> encode(ItemStack stack) {
        CompoundTag tag = new CompoundTag();
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) return DataResult.error(() -> "Unregistered item " + stack.getItem());
        tag.putString("id", id.toString());
        // An empty stack is written here as air with a count of zero; Minecraft's CODEC refuses
        // empty stacks, and only its OPTIONAL_CODEC carries them.
        tag.putInt("count", stack.getCount());
        DataComponentPatch patch = stack.components.asPatch();
        if (!patch.isEmpty()) {
            DataComponentPatch.CODEC.encodeStart(patch).result().ifPresent(t -> tag.put("components", t));
        }
        return DataResult.success(tag);
    }

    private static DataResult<ItemStack> decode(net.minecraft.nbt.Tag tag) {
        if (!(tag instanceof CompoundTag compound)) return DataResult.error(() -> "Not an item stack: " + tag);
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(compound.getStringOr("id", "minecraft:air")));
        if (item == null) return DataResult.error(() -> "Unknown item " + compound.getStringOr("id", ""));
        // Any saved count is kept here, even zero or negative; Minecraft's codec reads count as 1
        // to 99, defaulting to 1, and fails outside that range.
        ItemStack stack = new ItemStack(item, compound.getIntOr("count", 1));
        net.minecraft.nbt.Tag patch = compound.get("components");
        if (patch != null) {
            DataComponentPatch.CODEC.parse(patch).result().ifPresent(stack.components::applyPatch);
        }
        return DataResult.success(stack);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
