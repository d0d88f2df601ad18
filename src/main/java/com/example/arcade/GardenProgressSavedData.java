package com.example.arcade;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Each player's Garden Defense progress (unlocked levels, owned cards, garden coins, loadout slots, the equipped
 * loadout, beaten levels and best scores), kept server-wide with the overworld's data.
 */
public class GardenProgressSavedData extends SavedData {
    /** Cards owned from the start: those priced 0 in {@link ArcadeEconomy#GARDEN_CARD_PRICE}. */
    private static final int START_CARDS = startCards();

    /** One player's progress. Fields are public: {@link GardenManager} edits them, then calls {@link #changed()}. */
    public static final class Progress {
        private static final Codec<Progress> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("unlocked").forGetter(p -> p.unlocked),
                Codec.INT.fieldOf("cards").forGetter(p -> p.cards),
                Codec.INT.fieldOf("coins").forGetter(p -> p.coins),
                Codec.INT.fieldOf("slots").forGetter(p -> p.slots),
                Codec.INT.fieldOf("loadout").forGetter(p -> p.loadout),
                Codec.INT.fieldOf("beaten").forGetter(p -> p.beaten),
                Codec.INT.listOf().fieldOf("best").forGetter(p -> {
                    List<Integer> l = new ArrayList<>(p.best.length);
                    for (int b : p.best) l.add(b);
                    return l;
                })
        ).apply(i, Progress::new));

        /** Highest level index the player may start (0-based). */
        public int unlocked;
        /** Owned cards, bit {@code c} for card {@code c}. */
        public int cards = START_CARDS;
        /** Garden coins, spent in the card shop. */
        public int coins;
        /** Loadout slots. */
        public int slots = ArcadeEconomy.GARDEN_START_SLOTS;
        /** The equipped cards, a subset of {@link #cards} of at most {@link #slots} cards. */
        public int loadout = START_CARDS;
        /** Levels won at least once, bit {@code l} for level {@code l}. */
        public int beaten;
        /** Best score per level. */
        public int[] best = new int[GardenSim.LEVEL_COUNT];

        public Progress() {}

        private Progress(int unlocked, int cards, int coins, int slots, int loadout, int beaten, List<Integer> best) {
            this.unlocked = Math.max(0, Math.min(GardenSim.LEVEL_COUNT - 1, unlocked));
            this.cards = cards | START_CARDS;
            this.coins = coins;
            this.slots = Math.max(ArcadeEconomy.GARDEN_START_SLOTS, Math.min(ArcadeEconomy.GARDEN_MAX_SLOTS, slots));
            this.loadout = loadout;
            this.beaten = beaten;
            for (int l = 0; l < this.best.length && l < best.size(); l++) this.best[l] = best.get(l);
        }

        /** True when {@code level} has been won before. */
        public boolean beat(int level) {
            return level >= 0 && level < 32 && (beaten & 1 << level) != 0;
        }

        /**
         * The asked loadout cut down to owned cards (0-8) and at most {@link #slots} of them, lowest cards first;
         * 0 when nothing is left.
         */
        public int validLoadout(int mask) {
            int out = 0, n = 0;
            for (int c = 0; c < GardenSim.CARD_IDS.length && n < slots; c++) {
                if ((mask & 1 << c) != 0 && (cards & 1 << c) != 0) {
                    out |= 1 << c;
                    n++;
                }
            }
            return out;
        }

        /** A card can be bought when it is not owned yet and the level that unlocks it (if any) has been beaten. */
        public boolean forSale(int card) {
            if (card < 0 || card >= GardenSim.CARD_IDS.length || (cards & 1 << card) != 0) return false;
            for (int l = 0; l < GardenSim.LEVEL_COUNT; l++) {
                if (GardenSim.LEVELS[l].unlockCard() == card) return beat(l);
            }
            return true;
        }
    }

    private static final Codec<GardenProgressSavedData> CODEC =
            Codec.unboundedMap(Codec.STRING, Progress.CODEC).xmap(GardenProgressSavedData::new, d -> d.players);

    public static final SavedDataType<GardenProgressSavedData> TYPE = new SavedDataType<>(
            "minigamesarcade_garden", GardenProgressSavedData::new, CODEC, null);

    /** Progress by player UUID (as a string). */
    private final Map<String, Progress> players = new HashMap<>();

    public GardenProgressSavedData() {}

    private GardenProgressSavedData(Map<String, Progress> saved) {
        players.putAll(saved);
    }

    private static int startCards() {
        int mask = 0;
        for (int c = 0; c < ArcadeEconomy.GARDEN_CARD_PRICE.length; c++) {
            if (ArcadeEconomy.GARDEN_CARD_PRICE[c] == 0) mask |= 1 << c;
        }
        return mask;
    }

    /** The server's garden progress (kept with the overworld's data). */
    public static GardenProgressSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** The player's progress, made fresh on first use. */
    public Progress of(UUID player) {
        return players.computeIfAbsent(player.toString(), k -> new Progress());
    }

    /** Marks the data to be saved after a progress changed. */
    public void changed() {
        setDirty();
    }
}
