/*
 * Registers the hamster content of the minigamesarcade namespace when the class is first loaded.
 * That covers two integer data components, the hamster entity type and its items, one hat and one
 * outfit item per HamsterLook entry after index 0, and the race track and cage blocks with their
 * block items and block entity types. Field initializers and the static block run top to bottom,
 * so each object exists before the line that uses it. register() attaches the hamster's default
 * attributes, and its read of HAMSTER is what triggers all of this registration.
 */
package com.example.hamster;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class ModHamsters {
    private ModHamsters() {}

    /**
     * Integer component saved with the item through Codec.INT and sent to clients as a
     * variable-length int; WINS below is built the same way under its own id.
     */
    public static final DataComponentType<Integer> LOOK =
            Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.fromNamespaceAndPath("minigamesarcade", "hamster_look"),
                    DataComponentType.<Integer>builder().persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT).build());
    public static final DataComponentType<Integer> WINS =
            Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.fromNamespaceAndPath("minigamesarcade", "hamster_wins"),
                    DataComponentType.<Integer>builder().persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT).build());

    public static final ResourceKey<EntityType<?>> HAMSTER_KEY = ResourceKey.create(Registries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("minigamesarcade", "hamster"));
    /**
     * The type is both registered under HAMSTER_KEY and built with it, so the registry key and the
     * key the type carries match; the hitbox is 0.42 wide and 0.36 tall.
     */
    public static final EntityType<HamsterEntity> HAMSTER = Registry.register(BuiltInRegistries.ENTITY_TYPE, HAMSTER_KEY,
            EntityType.Builder.of(HamsterEntity::new, MobCategory.CREATURE)
                    .sized(0.42f, 0.36f).clientTrackingRange(8).build(HAMSTER_KEY));

    /**
     * Stacks of one; item() sets the properties' id before HamsterItem is constructed from them.
     */
    public static final Item HAMSTER_ITEM = item("hamster", HamsterItem::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item BRUSH = item("hamster_brush", HamsterBrushItem::new, new Item.Properties().stacksTo(1));
    // Index 0 is left empty (no accessory).
    public static final Item[] HATS = new Item[HamsterLook.HATS.length];
    /**
     * Sized from HamsterLook so slot i here matches entry i there; slot 0 stays null, as in HATS.
     */
    public static final Item[] OUTFITS = new Item[HamsterLook.OUTFITS.length];

    // Hamster race track.
    public static final Block RACE_TRACK;
    public static final BlockEntityType<HamsterRaceBlockEntity> RACE_TRACK_ENTITY;

    // Hamster cage.
    public static final Block CAGE;
    public static final Item CAGE_ITEM;
    public static final BlockEntityType<HamsterCageBlockEntity> CAGE_ENTITY;

    /** Items added to the creative tab. */
    public static final List<Item> TAB = new ArrayList<>();

    static {
        // Starting at 1 leaves slot 0 empty: with a HamsterLook.HATS of length 4, items fill slots
        // 1 to 3 only. v is a final copy of i for the lambda, and each item receives true plus its
        // own index.
        for (int i = 1; i < HATS.length; i++) {
            final int v = i;
            HATS[i] = item("hamster_hat_" + HamsterLook.HATS[i], p -> new HamsterAccessoryItem(p, true, v),
                    new Item.Properties().stacksTo(16));
        }
        // Same as the hat loop, but each item receives false instead of true.
        for (int i = 1; i < OUTFITS.length; i++) {
            final int v = i;
            OUTFITS[i] = item("hamster_outfit_" + HamsterLook.OUTFITS[i], p -> new HamsterAccessoryItem(p, false, v),
                    new Item.Properties().stacksTo(16));
        }

        // One id serves the block, its BlockItem and its block entity type, each in its own
        // registry.
        Identifier id = Identifier.fromNamespaceAndPath("minigamesarcade", "hamster_race_track");
        ResourceKey<Block> bKey = ResourceKey.create(Registries.BLOCK, id);
        // Light level 7 in every state; PushReaction.BLOCK keeps pistons from moving it, while the
        // cage below uses DESTROY and breaks when pushed.
        RACE_TRACK = Registry.register(BuiltInRegistries.BLOCK, bKey,
                new HamsterRaceBlock(BlockBehaviour.Properties.of().setId(bKey)
                        .strength(2.5f, 6.0f).sound(SoundType.WOOD).mapColor(MapColor.COLOR_PURPLE)
                        .lightLevel(s -> 7).noOcclusion().pushReaction(PushReaction.BLOCK)));
        ResourceKey<Item> iKey = ResourceKey.create(Registries.ITEM, id);
        Item raceTrackItem = Registry.register(BuiltInRegistries.ITEM, iKey,
                new BlockItem(RACE_TRACK, new Item.Properties().setId(iKey)
                        .useBlockDescriptionPrefix().rarity(Rarity.RARE)));
        // The block entity type is tied to RACE_TRACK, so the block must be registered before this
        // line.
        RACE_TRACK_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id,
                FabricBlockEntityTypeBuilder.create(HamsterRaceBlockEntity::new, RACE_TRACK).build());

        Identifier cageId = Identifier.fromNamespaceAndPath("minigamesarcade", "hamster_cage");
        ResourceKey<Block> cKey = ResourceKey.create(Registries.BLOCK, cageId);
        CAGE = Registry.register(BuiltInRegistries.BLOCK, cKey,
                new HamsterCageBlock(BlockBehaviour.Properties.of().setId(cKey)
                        .strength(1.5f, 3.0f).sound(SoundType.METAL).mapColor(MapColor.COLOR_CYAN)
                        .noOcclusion().pushReaction(PushReaction.DESTROY)));
        ResourceKey<Item> ciKey = ResourceKey.create(Registries.ITEM, cageId);
        CAGE_ITEM = Registry.register(BuiltInRegistries.ITEM, ciKey,
                new BlockItem(CAGE, new Item.Properties().setId(ciKey).useBlockDescriptionPrefix()));
        CAGE_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, cageId,
                FabricBlockEntityTypeBuilder.create(HamsterCageBlockEntity::new, CAGE).build());

        // TAB is only non-null here because its initializer sits above this block. The order added
        // is the tab order: race track, cage, hamster, brush, then hats and outfits by index,
        // skipping slot 0.
        TAB.add(raceTrackItem);
        TAB.add(CAGE_ITEM);
        TAB.add(HAMSTER_ITEM);
        TAB.add(BRUSH);
        for (int i = 1; i < HATS.length; i++) TAB.add(HATS[i]);
        for (int i = 1; i < OUTFITS.length; i++) TAB.add(OUTFITS[i]);
    }

    /**
     * Builds the key under minigamesarcade and sets it on the properties before the factory runs,
     * so the item is created already carrying its id; returns the registered item.
     */
    private static Item item(String name, Function<Item.Properties, Item> factory, Item.Properties props) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minigamesarcade", name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(props.setId(key)));
    }

    /**
     * Reading HAMSTER forces class initialization, so every registration above has run before
     * HamsterEntity.createAttributes is attached.
     */
    public static void register() {
        FabricDefaultAttributeRegistry.register(HAMSTER, HamsterEntity.createAttributes());
    }
}
