/*
 * Describes the hamster as a fixed sequence of colored boxes and spinning blades that build pushes
 * into an Out receiver, which decides how to draw them. The order is paws, then one lift call,
 * then body, face, outfit, optional medal and star, and hat last, so everything after the lift is
 * raised by the walk bounce. The run, move and t inputs drive the paw swing, bounce, blink, star
 * bob and propeller spin. Outfit and hat are picked by looking up their index in the string tables
 * of HamsterLook. The sym helper mirrors a right-side box across x = 0 for paired parts.
 */
package com.example.client.hamster;

import com.example.hamster.HamsterLook;
import com.example.hamster.HamsterRace;

/**
 * The hamster as pure data: axis-aligned boxes in pixel units (up is +y).
 * One description feeds the GUI preview and the in-world mesh
 * ({@link HamsterDraw} / {@link HamsterRenderer}). Facing forward is +z.
 */
public final class HamsterShape {
    /**
     * Colors are packed ARGB with full alpha.
     */
    static final int PINK = 0xFFF09AA8;
    static final int BLACK = 0xFF16121A;
    static final int GOLD = 0xFFFFC83A;

    /** Receives the shape as colored boxes and blades. */
    public interface Out {
        /**
         * Takes the min and max corners of an axis-aligned box, in pixels.
         */
        void box(float x0, float y0, float z0, float x1, float y1, float z1, int argb);

        void blade(float cx, float y, float z, float yaw, float radius, float height, int argb);

        /**
         * build calls this once, right after the four paws, with the current bounce height.
         */
        void lift(float amount);
    }

    private HamsterShape() {
    }

    /**
     * @param run accumulated walk phase
     * @param move 0..1 motion amount
     * @param t animation time
     */
    public static void build(Out o, HamsterLook l, int wins, float run, float move, float t) {
        // The fur index selects from four parallel tables, so it must be in range for each of
        // them.
        int fur = HamsterLook.FUR_BODY[l.fur()];
        int belly = HamsterLook.FUR_BELLY[l.fur()];
        int innerEar = HamsterLook.FUR_EAR[l.fur()];
        int stripe = HamsterLook.FUR_STRIPE[l.fur()];
        // Paws first: they stay down on the ground plane while the body lifts.
        final float s = (float) Math.sin(run) * 0.75F * move;
        o.box(-1.5F, 0.0F, 1.0F + s, -0.8F, 0.5F, 1.9F + s, PINK);
        o.box(0.8F, 0.0F, 1.0F - s, 1.5F, 0.5F, 1.9F - s, PINK);
        o.box(-1.5F, 0.0F, -1.9F - s, -0.8F, 0.5F, -1.0F - s, PINK);
        o.box(0.8F, 0.0F, -1.9F + s, 1.5F, 0.5F, -1.0F + s, PINK);
        // The bounce peaks twice per stride because of abs(sin). With run = π/2 and move = 1 the
        // body rises by 0.28 px.
        o.lift((float) Math.abs(Math.sin(run)) * 0.28F * move);
        // Body and belly.
        o.box(-1.6F, 0.45F, -2.2F, 1.6F, 3.0F, 2.0F, fur);
        o.box(-1.35F, 0.3F, -1.9F, 1.35F, 0.45F, 1.8F, belly);
        // Rump and tail.
        o.box(-1.3F, 0.7F, -2.55F, 1.3F, 2.75F, -2.2F, fur);
        o.box(-0.25F, 1.3F, -3.05F, 0.25F, 1.75F, -2.55F, PINK);
        // Back stripe only without an outfit.
        if (stripe != 0 && l.outfit() == 0) {
            o.box(-0.55F, 3.0F, -2.0F, 0.55F, 3.07F, 1.9F, stripe);
        }
        // Head, cheeks, muzzle and tiny pink nose.
        o.box(-1.4F, 0.9F, 2.0F, 1.4F, 3.15F, 3.6F, fur);
        o.box(-1.75F, 0.85F, 2.3F, 1.75F, 2.0F, 3.4F, belly);
        o.box(-0.65F, 1.05F, 3.6F, 0.65F, 1.9F, 3.95F, belly);
        o.box(-0.25F, 1.6F, 3.95F, 0.25F, 1.92F, 4.08F, 0xFFF07A8E);
        // Face patches for fur 7, in the ear color.
        if (l.fur() == 7) {
            sym(o, 0.4F, 2.0F, 3.6F, 1.25F, 2.8F, 3.63F, innerEar);
        }
        // Blink once every 80 ticks, with a per-pet phase.
        if ((t + l.pack() * 13) % 80.0F < 3.0F) {
            // Closed eyes.
            sym(o, 0.55F, 2.3F, 3.6F, 1.05F, 2.42F, 3.67F, BLACK);
        } else {
            sym(o, 0.55F, 2.15F, 3.6F, 1.05F, 2.65F, 3.67F, BLACK);
            // A small white highlight sits just in front of each open eye.
            sym(o, 0.82F, 2.45F, 3.67F, 1.0F, 2.6F, 3.69F, 0xFFFFFFFF);
        }
        // Whiskers.
        sym(o, 1.75F, 1.6F, 3.05F, 2.65F, 1.67F, 3.12F, 0xFFEDE6DA);
        sym(o, 1.75F, 1.25F, 3.05F, 2.5F, 1.32F, 3.12F, 0xFFEDE6DA);
        // Ears.
        sym(o, 0.75F, 3.15F, 2.5F, 1.45F, 3.85F, 2.95F, innerEar);
        sym(o, 0.9F, 3.25F, 2.95F, 1.3F, 3.7F, 2.99F, PINK);
        // Outfit before the hat.
        outfit(o, l.outfit());
        // Medal from five wins.
        if (wins >= HamsterRace.MEDAL_WINS) {
            o.box(-1.8F, 0.86F, 1.76F, 1.8F, 3.2F, 1.98F, 0xFF2A5AD8);
            o.box(-0.42F, 0.28F, 3.63F, 0.42F, 0.86F, 3.86F, GOLD);
            o.box(-0.2F, 0.45F, 3.86F, 0.2F, 0.7F, 3.9F, 0xFFFFF0A8);
        }
        // From 25 wins, a spinning star bobs above the head.
        if (wins >= HamsterRace.STAR_WINS) {
            // The star bobs by ±0.15 px with a period of 2π/0.12, about 52 ticks.
            final float b = (float) Math.sin(t * 0.12F) * 0.15F;
            o.blade(0, 6.3F + b, 2.8F, t * 0.1F, 0.55F, 0.55F, GOLD);
            // Turning the second blade by π/4 (45°) makes the two blades form an eight-point star.
            o.blade(0, 6.31F + b, 2.8F, t * 0.1F + 0.7854F, 0.55F, 0.55F, 0xFFFFE890);
        }
        // Adding run to the hat clock makes time-driven hats, such as the propeller, spin faster
        // while the hamster walks.
        hat(o, l.hat(), t + run * 2.0F);
    }

    /** A shell over the whole body. */
    private static void shell(Out o, int argb) {
        // Slightly larger than the body box, so the outfit covers the fur.
        o.box(-1.7F, 0.95F, -2.65F, 1.7F, 3.1F, 1.7F, argb);
    }

    /**
     * Reaches a little beyond the shell in x (±1.76 against ±1.7) and in height, so a stripe stays
     * visible on top of it. z0 and z1 set where along the body the band sits.
     */
    private static void band(Out o, float z0, float z1, int argb) {
        o.box(-1.76F, 0.9F, z0, 1.76F, 3.16F, z1, argb);
    }

    /**
     * Outfit names not listed here fall through to default and draw nothing.
     */
    private static void outfit(Out o, int i) {
        switch (HamsterLook.OUTFITS[i]) {
            case "tuxedo" -> {
                shell(o, 0xFF1E1C24);
                band(o, 1.2F, 1.75F, 0xFFF4F4F4);
                o.box(-0.6F, 0.4F, 3.2F, 0.6F, 0.88F, 3.62F, 0xFFD01830);
                sym(o, 0.2F, 0.8F, -3.25F, 1.2F, 1.9F, -2.65F, 0xFF1E1C24); // tails
            }
            case "racing_jersey" -> {
                shell(o, 0xFFE02A3A);
                band(o, -1.0F, -0.4F, 0xFFF4F4F4);
                band(o, 0.4F, 1.0F, 0xFFF4F4F4);
                o.box(-0.7F, 3.1F, -0.3F, 0.7F, 3.17F, 0.3F, GOLD); // number patch
            }
            case "cape" -> {
                band(o, 1.1F, 1.7F, 0xFFD01830);
                o.box(-1.5F, 3.02F, -3.3F, 1.5F, 3.16F, 1.1F, 0xFFD01830); // cape over the back
                o.box(-1.5F, 0.9F, -3.45F, 1.5F, 3.16F, -3.3F, 0xFFA80E22); // hanging edge
                o.box(-0.5F, 3.16F, -1.3F, 0.5F, 3.21F, -0.3F, GOLD);
            }
            case "hoodie" -> {
                shell(o, 0xFF3A6AE0);
                band(o, -2.7F, -2.2F, 0xFF284AA8);
                o.box(-1.2F, 3.1F, 0.4F, 1.2F, 3.7F, 1.7F, 0xFF284AA8);
                sym(o, 0.3F, 0.5F, 1.7F, 0.45F, 0.95F, 1.82F, 0xFFF4F4F4); // drawstrings
            }
            case "tutu" -> {
                // The tutu has no full shell: the bodice covers only z -0.4 to 1.7, and three
                // skirt tiers get narrower going up.
                o.box(-1.7F, 0.95F, -0.4F, 1.7F, 3.1F, 1.7F, 0xFFFF7EB8);
                o.box(-2.8F, 1.35F, -1.8F, 2.8F, 1.6F, 0.0F, 0xFFFF90C4);
                o.box(-2.5F, 1.6F, -1.6F, 2.5F, 1.85F, -0.2F, 0xFFFFA8D0);
                o.box(-2.2F, 1.85F, -1.4F, 2.2F, 2.1F, -0.4F, 0xFFFFC8E0);
            }
            case "bee_suit" -> {
                shell(o, 0xFFFFD030);
                band(o, -1.6F, -0.9F, BLACK);
                band(o, -0.2F, 0.5F, BLACK);
                sym(o, 0.3F, 3.16F, -1.3F, 1.9F, 3.24F, 0.1F, 0xFFE8F4FF); // wings
            }
            default -> {
            }
        }
    }

    /**
     * Hat names not listed fall through to default and draw nothing. t is the combined time passed
     * in by build.
     */
    private static void hat(Out o, int i, float t) {
        switch (HamsterLook.HATS[i]) {
            case "top_hat" -> {
                o.box(-1.1F, 3.15F, 1.8F, 1.1F, 3.33F, 3.8F, 0xFF1E1C24);
                o.box(-0.72F, 3.33F, 2.15F, 0.72F, 4.9F, 3.45F, 0xFF1E1C24);
                o.box(-0.76F, 3.33F, 2.11F, 0.76F, 3.7F, 3.49F, 0xFFD01830);
            }
            case "crown" -> {
                o.box(-0.72F, 3.15F, 2.1F, 0.72F, 3.6F, 3.5F, GOLD);
                sym(o, 0.42F, 3.6F, 2.1F, 0.72F, 4.05F, 2.4F, GOLD);
                sym(o, 0.42F, 3.6F, 3.2F, 0.72F, 4.05F, 3.5F, GOLD);
                o.box(-0.15F, 3.6F, 3.2F, 0.15F, 4.2F, 3.5F, GOLD);
                o.box(-0.18F, 3.25F, 3.5F, 0.18F, 3.5F, 3.56F, 0xFFE8283A); // front gem
            }
            case "party_hat" -> {
                o.box(-0.7F, 3.15F, 2.1F, 0.7F, 3.7F, 3.5F, 0xFFFF5AA0);
                o.box(-0.5F, 3.7F, 2.3F, 0.5F, 4.3F, 3.3F, 0xFF3EF0FF);
                o.box(-0.3F, 4.3F, 2.5F, 0.3F, 4.9F, 3.1F, 0xFFFFE04A);
                o.box(-0.22F, 4.9F, 2.58F, 0.22F, 5.3F, 3.02F, 0xFFFFFFFF);
            }
            case "cowboy_hat" -> {
                o.box(-2.0F, 3.15F, 1.5F, 2.0F, 3.3F, 4.2F, 0xFF8A5A2C);
                sym(o, 1.7F, 3.3F, 1.5F, 2.0F, 3.65F, 4.2F, 0xFF8A5A2C);
                o.box(-0.75F, 3.3F, 2.15F, 0.75F, 4.3F, 3.45F, 0xFF8A5A2C);
                o.box(-0.79F, 3.3F, 2.11F, 0.79F, 3.55F, 3.49F, 0xFF3A2414);
            }
            case "wizard_hat" -> {
                o.box(-1.2F, 3.15F, 1.7F, 1.2F, 3.3F, 3.9F, 0xFF6A3CC8);
                o.box(-0.7F, 3.3F, 2.1F, 0.7F, 4.0F, 3.5F, 0xFF6A3CC8);
                o.box(-0.5F, 4.0F, 2.0F, 0.5F, 4.7F, 3.0F, 0xFF6A3CC8);
                o.box(-0.3F, 4.7F, 1.8F, 0.3F, 5.3F, 2.4F, 0xFF6A3CC8);
                o.box(-0.74F, 3.3F, 2.06F, 0.74F, 3.45F, 3.54F, GOLD);
                o.box(-0.2F, 3.55F, 3.5F, 0.2F, 3.9F, 3.57F, 0xFFFFE04A); // star
            }
            case "chef_hat" -> {
                o.box(-0.7F, 3.15F, 2.15F, 0.7F, 3.9F, 3.45F, 0xFFE8E8EE);
                o.box(-1.15F, 3.9F, 1.8F, 1.15F, 4.8F, 3.8F, 0xFFF8F8FA);
                o.box(-0.8F, 4.8F, 2.1F, 0.8F, 5.05F, 3.5F, 0xFFF8F8FA);
            }
            case "propeller_cap" -> {
                o.box(-0.75F, 3.15F, 2.05F, 0.0F, 3.6F, 3.55F, 0xFF3A6AE0);
                o.box(0.0F, 3.15F, 2.05F, 0.75F, 3.6F, 3.55F, 0xFFE8283A);
                o.box(-0.45F, 3.6F, 2.35F, 0.45F, 3.8F, 3.25F, 0xFFFFE04A);
                o.box(-0.6F, 3.15F, 3.55F, 0.6F, 3.27F, 4.15F, 0xFFFFE04A);
                o.box(-0.08F, 3.8F, 2.72F, 0.08F, 4.15F, 2.88F, 0xFF9A9CA6);
                // The blades spin about the vertical axis.
                o.blade(0, 4.16F, 2.8F, t * 0.9F, 1.0F, 0.17F, 0xFF5CFF7A);
                // A quarter-turn (π/2) offset makes a cross, and t * 0.9 sets the spin rate in
                // radians per unit of t.
                o.blade(0, 4.17F, 2.8F, t * 0.9F + 1.5708F, 1.0F, 0.17F, 0xFFFF8A3E);
            }
            case "bow" -> {
                o.box(-0.2F, 3.15F, 2.6F, 0.2F, 3.6F, 3.0F, 0xFFE0408A);
                sym(o, 0.2F, 3.2F, 2.5F, 0.95F, 3.8F, 3.1F, 0xFFFF7EB8);
            }
            default -> {
            }
        }
    }

    /**
     * Mirrors by negating and swapping the x bounds, so min stays below max: 0.55 to 1.05 becomes
     * -1.05 to -0.55.
     */
    private static void sym(Out o, float x0, float y0, float z0, float x1, float y1, float z1, int argb) {
        o.box(x0, y0, z0, x1, y1, z1, argb);
        o.box(-x1, y0, z0, -x0, y1, z1, argb);
    }
}
