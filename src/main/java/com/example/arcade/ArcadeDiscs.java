package com.example.arcade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.ItemLike;

import org.jspecify.annotations.Nullable;

/**
 * The arcade's own music discs: sold at the prize counter, won at the claw and found in loot.
 * Each plays in a jukebox like a vanilla disc and carries the tempo and meter that a jukebox
 * party beats to.
 */
public final class ArcadeDiscs {
    /**
     * One disc: its id ({@code music_disc_<id>} item, {@code music_disc.<id>} sound), prize
     * counter price in tickets, beats per minute and beats per bar.
     */
    public record Disc(String id, int price, int bpm, int meter, float seconds, int comparator) {
    }

    /** All arcade discs, in item order. */
    public static final List<Disc> DISCS = List.of(
            new Disc("insert_coin", 150, 140, 4, 96, 3),
            new Disc("high_score", 180, 128, 4, 110, 5),
            new Disc("prize_waltz", 200, 108, 3, 124, 7),
            new Disc("neon_nights", 250, 118, 4, 138, 9),
            new Disc("final_boss", 300, 172, 4, 102, 11));

    private static final List<Item> ITEMS = new ArrayList<>();

    private ArcadeDiscs() {
    }

    /** Registers each disc's sound event and item and binds the item to its jukebox song. */
    public static void register() {
        if (!ITEMS.isEmpty()) return;
        for (Disc disc : DISCS) {
            Identifier soundId = Identifier.fromNamespaceAndPath("minigamesarcade", "music_disc." + disc.id());
            SoundEvent sound = Registry.register(BuiltInRegistries.SOUND_EVENT, soundId,
                    SoundEvent.createVariableRangeEvent(soundId));
            ResourceKey<Item> key = ResourceKey.create(Registries.ITEM,
                    Identifier.fromNamespaceAndPath("minigamesarcade", "music_disc_" + disc.id()));
            Item item = Registry.register(BuiltInRegistries.ITEM, key,
                    new Item(new Item.Properties().setId(key).stacksTo(1).rarity(Rarity.RARE)));
            JukeboxSong.bind(item, Holder.direct(new JukeboxSong(Holder.direct(sound),
                    Component.translatable("jukebox_song.minigamesarcade." + disc.id()),
                    disc.seconds(), disc.comparator())));
            ITEMS.add(item);
        }
    }

    /** The arcade disc a stack holds, or null for any other item (vanilla discs included). */
    public static @Nullable Disc of(ItemStack stack) {
        int i = ITEMS.indexOf(stack.getItem());
        return i < 0 ? null : DISCS.get(i);
    }

    /** The item of the {@code i}-th disc in {@link #DISCS}. */
    public static ItemLike item(int i) {
        return ITEMS.get(i);
    }

    /** The disc items, in {@link #DISCS} order. */
    public static Iterable<Item> items() {
        return List.copyOf(ITEMS);
    }
}
