package com.example.hamster;

import java.util.Random;

import net.minecraft.util.RandomSource;

/**
 * A hamster's appearance, shared between the living critter and its stored {@link HamsterItem}:
 * a fur style plus optional hat and outfit. Packed into a single int for the synced entity data
 * and the item component — low byte for fur, next for hat, then outfit.
 */
public record HamsterLook(int fur, int hat, int outfit) {

    /** Fur style names. */
    public static final String[] FURS = {
            "golden", "white", "grey", "brown", "black", "cream", "ginger", "panda"
    };
    /** Hats the little hamsters can wear. Index 0 is "none". */
    public static final String[] HATS = {
            "none", "top_hat", "crown", "party_hat", "cowboy_hat", "wizard_hat", "chef_hat", "propeller_cap", "bow"
    };
    /** Outfits — index 0 is "none". */
    public static final String[] OUTFITS = {
            "none", "tuxedo", "racing_jersey", "cape", "hoodie", "tutu", "bee_suit"
    };

    /** Body fur colors, parallel to {@link #FURS}. */
    public static final int[] FUR_BODY = {-2056112, -724758, -6644570, -7710156, -13751760, -993112, -2068440, -724242};
    /** Belly colors, parallel to {@link #FURS}. */
    public static final int[] FUR_BELLY = {-3364, -1, -1907478, -1519704, -10857378, -1816, -6456, -1};
    /** Ear / nose tips, parallel to {@link #FURS}. */
    public static final int[] FUR_EAR = {-4163528, -997168, -9407876, -10601954, -14935778, -2574208, -5222892,
            -14409176};
    /** Stripe/marking color, parallel to {@link #FURS}; 0 = none for that fur. */
    public static final int[] FUR_STRIPE = {-4687824, 0, -10460564, -10601954, 0, 0, -3872, -14409176};

    /** The plain starter critter. */
    public static final HamsterLook PLAIN = new HamsterLook(0, 0, 0);

    public HamsterLook {
        // floorMod wraps any int into a valid fur, so -1 becomes 7 and 9 becomes 1. A hat or
        // outfit out of range falls back to 0, meaning none.
        fur = Math.floorMod(fur, FURS.length);
        hat = hat >= 0 && hat < HATS.length ? hat : 0;
        outfit = outfit >= 0 && outfit < OUTFITS.length ? outfit : 0;
    }

    public int pack() {
        // Each field is below 256 after the constructor, so each fits its own byte. For example,
        // fur 2, hat 3 and outfit 1 give 2 | 768 | 65536 = 66306.
        return fur | (hat << 8) | (outfit << 16);
    }

    public static HamsterLook unpack(int packed) {
        // Only one byte per field is read. Higher bits are ignored, and the constructor normalizes
        // the rest.
        return new HamsterLook(packed & 0xFF, (packed >> 8) & 0xFF, (packed >> 16) & 0xFF);
    }

    public HamsterLook withHat(int newHat) {
        return new HamsterLook(fur, newHat, outfit);
    }

    public HamsterLook withOutfit(int newOutfit) {
        return new HamsterLook(fur, hat, newOutfit);
    }

    /** A plain hamster — any fur, no clothes. */
    public static HamsterLook randomFur(RandomSource random) {
        return new HamsterLook(random.nextInt(FURS.length), 0, 0);
    }

    /** A racer — random fur, with a two-in-three chance each of a hat and an outfit. */
    public static HamsterLook randomRacer(Random random) {
        // nextInt(3) == 0 leaves the slot empty one time in three. Otherwise the hat is picked
        // evenly from indices 1 to 8, skipping none.
        int hat = random.nextInt(3) == 0 ? 0 : 1 + random.nextInt(HATS.length - 1);
        int outfit = random.nextInt(3) == 0 ? 0 : 1 + random.nextInt(OUTFITS.length - 1);
        // Takes java.util.Random, not RandomSource, so callers with a plain Random can use it.
        return new HamsterLook(random.nextInt(FURS.length), hat, outfit);
    }
}
