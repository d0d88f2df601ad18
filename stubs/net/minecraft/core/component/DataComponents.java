// Stand-in for Minecraft's DataComponents: the vanilla component types the mod and the items use, registered under "minecraft".
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.function.UnaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.decoration.painting.PaintingVariant;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.MapItemColor;
import net.minecraft.world.item.component.UseEffects;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class DataComponents {
    // Saved and sent: the values a stack changes at run time.
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
            b -> b.persistent(CustomData.CODEC).networkSynchronized(CustomData.STREAM_CODEC));
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size",
            b -> b.persistent(Codec.intRange(1, 99)).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage",
            b -> b.persistent(Codec.intRange(1, Integer.MAX_VALUE)).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Integer> DAMAGE = register("damage",
            b -> b.persistent(Codec.intRange(0, Integer.MAX_VALUE)).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            b -> b.persistent(ComponentSerialization.CODEC).networkSynchronized(ComponentSerialization.STREAM_CODEC));
    public static final DataComponentType<Component> ITEM_NAME = register("item_name",
            b -> b.persistent(ComponentSerialization.CODEC).networkSynchronized(ComponentSerialization.STREAM_CODEC));
    public static final DataComponentType<ItemLore> LORE = register("lore",
            b -> b.persistent(ItemLore.CODEC).networkSynchronized(ItemLore.STREAM_CODEC));
    /**
     * The game saves rarity under lower-case names and also syncs it. This codec reads and writes
     * the upper-case constant name, and no network codec is set, so rarity changes never reach the
     * wire.
     */
    public static final DataComponentType<Rarity> RARITY = register("rarity",
            b -> b.persistent(Codec.STRING.xmap(Rarity::valueOf, Rarity::name)));
    public static final DataComponentType<DyedItemColor> DYED_COLOR = register("dyed_color",
            b -> b.persistent(DyedItemColor.CODEC).networkSynchronized(DyedItemColor.STREAM_CODEC));
    public static final DataComponentType<MapItemColor> MAP_COLOR = register("map_color",
            b -> b.persistent(MapItemColor.CODEC).networkSynchronized(MapItemColor.STREAM_CODEC));
    public static final DataComponentType<MapId> MAP_ID = register("map_id",
            b -> b.persistent(Codec.INT.xmap(MapId::new, MapId::id))
                    .networkSynchronized(ByteBufCodecs.VAR_INT.map(MapId::new, MapId::id)));
    /**
     * No network codec is set, so patches leave this change out when written, unlike the game,
     * which syncs the painting variant.
     */
    public static final DataComponentType<Holder<PaintingVariant>> PAINTING_VARIANT = register("painting/variant",
            b -> b.persistent(Codec.STRING.comapFlatMap(DataComponents::painting,
                    h -> BuiltInRegistries.PAINTING_VARIANT.getKey(h.value()).toString())));

    // Item defaults only (set through Item.Properties, never saved).
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers", b -> b);
    /**
     * These types have no codecs, so patches drop them on save and write, and refuse them on read.
     * In the game, food, equippable and attribute modifiers are saved and synced.
     */
    public static final DataComponentType<FoodProperties> FOOD = register("food", b -> b);
    public static final DataComponentType<Consumable> CONSUMABLE = register("consumable", b -> b);
    public static final DataComponentType<UseEffects> USE_EFFECTS = register("use_effects", b -> b);
    public static final DataComponentType<Equippable> EQUIPPABLE = register("equippable", b -> b);

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> setup) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name),
                setup.apply(DataComponentType.builder()).build());
    }

    private static DataResult<Holder<PaintingVariant>> painting(String id) {
        Identifier key = Identifier.tryParse(id);
        PaintingVariant value = key == null ? null : BuiltInRegistries.PAINTING_VARIANT.getValue(key);
        return value == null ? DataResult.error(() -> "Unknown painting variant " + id)
                : DataResult.success(BuiltInRegistries.PAINTING_VARIANT.wrapAsHolder(value));
    }
}
