/*
 * Registers the laser-tag content with the game registries as soon as the class is first
 * initialized: nine sound events, two blocks each with a same-named block item, the gun and vest
 * items, and one block entity type per block. Static fields initialize top to bottom, so every
 * block is registered before the block entity type that names it. The helpers build every
 * identifier in the "minigamesarcade" namespace.
 */
package com.example;

import com.example.lasertag.LaserGunItem;
import com.example.lasertag.LaserTagBaseBlock;
import com.example.lasertag.LaserTagBaseBlockEntity;
import com.example.lasertag.LaserTagConsoleBlock;
import com.example.lasertag.LaserTagConsoleBlockEntity;

import java.util.function.BiFunction;
import java.util.function.Function;

import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Laser-tag registrations: the sound events, the console and base blocks with their items and
 * block entities, the laser gun item, and a wearable vest with a bare {@code EQUIPPABLE} component.
 */
public final class ModLaserTag {
    /**
     * Each name becomes both the registry key and the sound location, so "laser_tag.shot" is
     * registered as minigamesarcade:laser_tag.shot.
     */
    public static final SoundEvent SHOT = sound("laser_tag.shot");
    public static final SoundEvent HIT = sound("laser_tag.hit");
    public static final SoundEvent TAGGED = sound("laser_tag.tagged");
    public static final SoundEvent POWER_DOWN = sound("laser_tag.power_down");
    public static final SoundEvent RECHARGE = sound("laser_tag.recharge");
    public static final SoundEvent OVERHEAT = sound("laser_tag.overheat");
    public static final SoundEvent COUNTDOWN = sound("laser_tag.countdown");
    public static final SoundEvent GO = sound("laser_tag.go");
    public static final SoundEvent EMPTY = sound("laser_tag.empty");

    /**
     * The light lambda ignores the state, so every console state emits level 8. Hardness is 2.5
     * and blast resistance 6.0, and PushReaction.BLOCK keeps pistons from moving it.
     */
    public static final Block CONSOLE = block("laser_tag_console",
            k -> new LaserTagConsoleBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .setId(k).mapColor(net.minecraft.world.level.material.MapColor.COLOR_BLACK)
                    .strength(2.5F, 6.0F).sound(net.minecraft.world.level.block.SoundType.METAL)
                    .noOcclusion().pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK)
                    .lightLevel(s -> 8)),
            BlockItem::new);
    /**
     * Unlike the console, the base keeps normal occlusion. Its light level is a constant 7 for
     * every state.
     */
    public static final Block BASE = block("laser_tag_base",
            k -> new LaserTagBaseBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .setId(k).mapColor(net.minecraft.world.level.material.MapColor.COLOR_RED)
                    .strength(1.5F, 6.0F).sound(net.minecraft.world.level.block.SoundType.METAL)
                    .pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK)
                    .lightLevel(s -> 7)),
            BlockItem::new);

    /**
     * LaserGunItem is built from these properties after item() has set the registry key on them.
     * It stacks to one.
     */
    public static final Item LASER_GUN = item("laser_gun", LaserGunItem::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    /** The chest-slot vest. */
    public static final Item LASER_VEST = item("laser_vest", Item::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)
                    .component(DataComponents.EQUIPPABLE, Equippable.builder(EquipmentSlot.CHEST)
                            .setAsset(ResourceKey.create(EquipmentAssets.ROOT_ID, id("laser_vest")))
                            .build()));

    /**
     * This must stay below CONSOLE: if it moved above, CONSOLE would still be null when the
     * builder is created.
     */
    public static final BlockEntityType<LaserTagConsoleBlockEntity> CONSOLE_BE = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, id("laser_tag_console"),
            FabricBlockEntityTypeBuilder.create(LaserTagConsoleBlockEntity::new, CONSOLE).build());
    public static final BlockEntityType<LaserTagBaseBlockEntity> BASE_BE = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, id("laser_tag_base"),
            FabricBlockEntityTypeBuilder.create(LaserTagBaseBlockEntity::new, BASE).build());

    /**
     * Only static members, so instances are never needed.
     */
    private ModLaserTag() {
    }

    private static net.minecraft.resources.Identifier id(String path) {
        return net.minecraft.resources.Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }

    /**
     * The same identifier serves as the registry key and as the event's sound location.
     */
    private static SoundEvent sound(String name) {
        net.minecraft.resources.Identifier i = id(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, i, SoundEvent.createVariableRangeEvent(i));
    }

    private static Item item(String name, Function<Item.Properties, Item> factory,
                             Item.Properties props) {
        // The key is set on the properties before the factory runs, so the item is built already
        // carrying its registry id.
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(props.setId(key)));
    }

    /**
     * Registers the block under the name, then an item under the same name in the item registry.
     * Both ids are identical, so minigamesarcade:laser_tag_base names both the block and its item.
     */
    private static Block block(String name, Function<ResourceKey<Block>, Block> factory,
                               BiFunction<Block, Item.Properties, Item> itemFactory) {
        ResourceKey<Block> bk = ResourceKey.create(Registries.BLOCK, id(name));
        Block block = Registry.register(BuiltInRegistries.BLOCK, bk, factory.apply(bk));
        ResourceKey<Item> ik = ResourceKey.create(Registries.ITEM, id(name));
        Registry.register(BuiltInRegistries.ITEM, ik,
                itemFactory.apply(block, new Item.Properties().setId(ik).useBlockDescriptionPrefix()));
        return block;
    }

    /**
     * The body is empty because calling any static method forces class initialization, which runs
     * every registration above exactly once.
     */
    public static void register() {
    }
}
