// Stand-in for Minecraft's Items: the vanilla items the mod names, registered under "minecraft" (block items for the blocks the stand-in has).
package net.minecraft.world.item;

import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Blocks;

/**
 * Registers each listed vanilla item under the default namespace when the class loads, in field
 * order. One helper puts the registry key into the properties before the item is built. Discs are
 * also bound to a song.
 */
public class Items {
    public static final Item AIR = register("air", Item::new, new Item.Properties());
    public static final Item STONE = register("stone", p -> new BlockItem(Blocks.STONE, p), new Item.Properties().useBlockDescriptionPrefix());
    public static final Item REDSTONE_BLOCK = register("redstone_block", p -> new BlockItem(Blocks.REDSTONE_BLOCK, p), new Item.Properties().useBlockDescriptionPrefix());
    public static final Item BONE = register("bone", Item::new, new Item.Properties());
    public static final Item BOW = register("bow", Item::new, new Item.Properties().stacksTo(1));
    public static final Item CARROT_ON_A_STICK = register("carrot_on_a_stick", Item::new, new Item.Properties().stacksTo(1));
    public static final Item COAL = register("coal", Item::new, new Item.Properties());
    public static final Item DIAMOND = register("diamond", Item::new, new Item.Properties());
    public static final Item EMERALD = register("emerald", Item::new, new Item.Properties());
    /**
     * This apple stacks to one here. In vanilla it stacks to 64 and is a food.
     */
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", Item::new, new Item.Properties().stacksTo(1));
    public static final Item ENDER_EYE = register("ender_eye", Item::new, new Item.Properties());
    /**
     * Ender pearls and snowballs have no stack cap set here, where vanilla caps both at 16. They
     * are also plain items that throw nothing.
     */
    public static final Item ENDER_PEARL = register("ender_pearl", Item::new, new Item.Properties());
    public static final Item FILLED_MAP = register("filled_map", Item::new, new Item.Properties().stacksTo(1));
    public static final Item GLOW_INK_SAC = register("glow_ink_sac", Item::new, new Item.Properties());
    public static final Item GOLDEN_APPLE = register("golden_apple", Item::new, new Item.Properties());
    public static final Item GOLD_INGOT = register("gold_ingot", Item::new, new Item.Properties());
    public static final Item GOLD_NUGGET = register("gold_nugget", Item::new, new Item.Properties());
    public static final Item HONEYCOMB = register("honeycomb", Item::new, new Item.Properties());
    public static final Item MELON_SEEDS = register("melon_seeds", Item::new, new Item.Properties());
    public static final Item MINECART = register("minecart", Item::new, new Item.Properties().stacksTo(1));
    public static final Item NETHERITE_SWORD = register("netherite_sword", Item::new, new Item.Properties().stacksTo(1));
    public static final Item NETHER_STAR = register("nether_star", Item::new, new Item.Properties());
    public static final Item PAINTING = register("painting", Item::new, new Item.Properties());
    public static final Item PHANTOM_MEMBRANE = register("phantom_membrane", Item::new, new Item.Properties());
    public static final Item PUMPKIN_SEEDS = register("pumpkin_seeds", Item::new, new Item.Properties());
    public static final Item REDSTONE = register("redstone", Item::new, new Item.Properties());
    public static final Item SHEARS = register("shears", Item::new, new Item.Properties().stacksTo(1));
    public static final Item SLIME_BALL = register("slime_ball", Item::new, new Item.Properties());
    public static final Item SNOWBALL = register("snowball", Item::new, new Item.Properties());
    public static final Item STICK = register("stick", Item::new, new Item.Properties());
    public static final Item WARPED_FUNGUS_ON_A_STICK = register("warped_fungus_on_a_stick", Item::new, new Item.Properties().stacksTo(1));
    public static final Item WHEAT_SEEDS = register("wheat_seeds", Item::new, new Item.Properties());
    /**
     * From here on, the block-named items are plain Items tied to no block. Unlike vanilla's block
     * items, they cannot place anything.
     */
    public static final Item AMETHYST_BLOCK = register("amethyst_block", Item::new, new Item.Properties());
    public static final Item ANCIENT_DEBRIS = register("ancient_debris", Item::new, new Item.Properties());
    public static final Item BRICKS = register("bricks", Item::new, new Item.Properties());
    public static final Item COBBLESTONE = register("cobblestone", Item::new, new Item.Properties());
    public static final WeatheringCopperItems COPPER_BLOCK = new WeatheringCopperItems(
            register("copper_block", Item::new, new Item.Properties()),
            register("exposed_copper", Item::new, new Item.Properties()),
            register("weathered_copper", Item::new, new Item.Properties()),
            register("oxidized_copper", Item::new, new Item.Properties()));
    public static final Item DIAMOND_BLOCK = register("diamond_block", Item::new, new Item.Properties());
    public static final Item DIRT = register("dirt", Item::new, new Item.Properties());
    public static final Item EMERALD_BLOCK = register("emerald_block", Item::new, new Item.Properties());
    public static final Item GOLD_BLOCK = register("gold_block", Item::new, new Item.Properties());
    public static final Item IRON_BLOCK = register("iron_block", Item::new, new Item.Properties());
    public static final Item LAPIS_BLOCK = register("lapis_block", Item::new, new Item.Properties());
    public static final Item NETHERITE_BLOCK = register("netherite_block", Item::new, new Item.Properties());
    public static final Item OAK_PLANKS = register("oak_planks", Item::new, new Item.Properties());
    public static final Item SUNFLOWER = register("sunflower", Item::new, new Item.Properties());
    public static final Item ZOMBIE_HEAD = register("zombie_head", Item::new, new Item.Properties());
    public static final Item MUSIC_DISC_CAT = disc("cat", 185, 2);
    public static final Item MUSIC_DISC_PIGSTEP = disc("pigstep", 149, 13);
    public static final Item MUSIC_DISC_OTHERSIDE = disc("otherside", 195, 14);
    /** The dyes, by colour. */
    public static final Dyes DYE = new Dyes(register("magenta_dye", Item::new, new Item.Properties()), register("cyan_dye", Item::new, new Item.Properties()), register("purple_dye", Item::new, new Item.Properties()), register("light_blue_dye", Item::new, new Item.Properties()), register("lime_dye", Item::new, new Item.Properties()), register("pink_dye", Item::new, new Item.Properties()));

    /** One dye item per colour the mod asks for. */
    public record Dyes(Item magenta, Item cyan, Item purple, Item lightBlue, Item lime, Item pink) {
    }

    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }

    /** A music disc, bound to its song (length in seconds, comparator strength). */
    private static Item disc(String song, float seconds, int comparator) {
        // Vanilla discs point into a data-driven song registry. Here the song is built inline and
        // stored in JukeboxSong's static map.
        Item disc = register("music_disc_" + song, Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
        Identifier id = Identifier.withDefaultNamespace("music_disc." + song);
        Holder<SoundEvent> sound = Holder.direct(SoundEvent.createVariableRangeEvent(id));
        JukeboxSong.bind(disc, Holder.direct(new JukeboxSong(sound,
                Component.translatable("jukebox_song.minecraft." + song), seconds, comparator)));
        return disc;
    }
}
