/*
 * Maps a leaderboard's string board id, or an integer index, to what a display needs: a colour
 * theme, a translated title, a formatted score, an accent colour, an icon stack and a scope label.
 * Each method is an independent static lookup with no shared mutable state. Title and accent first
 * ask the ArcadeGame catalog and only fall back to their own id checks when the catalog has no
 * entry for the id. Icon uses only its own switch.
 */
package com.example.client;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.ModLaserTag;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Shared lookup tables for leaderboard display: colour themes, titles, score formatting, accent colours,
 * item icons and scope labels. Pure data.
 */
public final class LeaderboardStyle {
    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private LeaderboardStyle() {}

    /** A colour theme for a leaderboard. */
    public record Theme(String key, int frameA, int frameB, int bg, int bg2, int stripe, int text) {}

    /** Bright frames on deep dark bodies. */
    public static final Theme[] THEMES = new Theme[] {
            new Theme("neon", 0xFFFF3EC8, 0xFF3EF0FF, 0xFF0A0614, 0xFF170A2A, 0x16FFFFFF, 0xFFE6ECFF),
            new Theme("gold", 0xFFFFD54F, 0xFFFF8F00, 0xFF140C02, 0xFF261804, 0x18FFE082, 0xFFFFF3D6),
            new Theme("retro", 0xFF39FF6A, 0xFF12A03C, 0xFF020A04, 0xFF051A0B, 0x1839FF6A, 0xFFB9FFC9),
            new Theme("ice", 0xFF80DEEA, 0xFFFFFFFF, 0xFF061420, 0xFF0C2438, 0x18B3E5FC, 0xFFE1F5FE),
            new Theme("sunset", 0xFFFF7043, 0xFFAB47BC, 0xFF1A0610, 0xFF2C0A20, 0x18FFAB91, 0xFFFFE0D6),
    };

    /**
     * Wraps any index onto the array with floorMod, so negative or large indexes still pick a
     * theme: 7 gives slot 2 (retro) and -1 gives slot 4 (sunset).
     */
    public static Theme theme(int index) { return THEMES[Math.floorMod(index, THEMES.length)]; }

    /** Human header for a board id: the arcade catalog title when it is one, else a per-board title. */
    public static String title(String boardId) {
        // Catalog entries take precedence, so an id found both in the catalog and in the checks
        // below gets the catalog's title key with ".short" appended.
        ArcadeGame g = ArcadeGame.byId(boardId);
        if (g != null) return Component.translatable(g.titleKey() + ".short").getString();
        // Ids outside the catalog each map to a fixed translation key under
        // minigamesarcade.leaderboard.
        if ("skee_ball".equals(boardId)) return Component.translatable("minigamesarcade.leaderboard.skee_ball").getString();
        if ("pinball".equals(boardId)) return Component.translatable("minigamesarcade.leaderboard.game.pinball").getString();
        if ("plinko".equals(boardId)) return Component.translatable("minigamesarcade.leaderboard.game.plinko").getString();
        if ("hoop_shot".equals(boardId)) return Component.translatable("minigamesarcade.leaderboard.game.hoop_shot").getString();
        if ("bowling".equals(boardId)) return Component.translatable("minigamesarcade.leaderboard.game.bowling").getString();
        if ("dance_dash".equals(boardId)) return Component.translatable("minigamesarcade.leaderboard.game.dance_dash").getString();
        if ("air_hockey".equals(boardId)) return Component.translatable("minigamesarcade.leaderboard.game.air_hockey").getString();
        if ("laser_tag".equals(boardId)) return Component.translatable("minigamesarcade.leaderboard.game.laser_tag").getString();
        if ("silverfish_smash".equals(boardId)) return Component.translatable("minigamesarcade.leaderboard.game.silverfish_smash").getString();
        if ("pig_rush".equals(boardId)) return Component.translatable("minigamesarcade.leaderboard.game.pig_rush").getString();
        if ("pig_rush_lava".equals(boardId)) return Component.translatable("minigamesarcade.leaderboard.game.pig_rush_lava").getString();
        // Any other id is shown upper-cased as it stands, so "foo_bar" becomes "FOO_BAR".
        return boardId.toUpperCase();
    }

    /**
     * Renders a board's stored score for display: race boards go through the economy's race-score format,
     * every other board shows the raw stored number.
     */
    public static String formatScore(String boardId, int score) {
        // For example, a non-race board storing 1250 shows "1250". Race boards hand the whole
        // formatting to ArcadeEconomy, so this method does not decide their format.
        return ArcadeEconomy.isRaceBoard(boardId) ? ArcadeEconomy.formatRaceScore(score) : String.valueOf(score);
    }

    /** Per-game accent colour (ARGB). */
    public static int accent(String boardId) {
        // Same precedence as title: a catalog game's own accent wins over the constants below.
        ArcadeGame g = ArcadeGame.byId(boardId);
        if (g != null) return g.accent();
        if ("skee_ball".equals(boardId)) return 0xFF39FF6A;
        if ("pinball".equals(boardId)) return 0xFF7CFF4C;
        if ("plinko".equals(boardId)) return 0xFF29B6F6;
        if ("hoop_shot".equals(boardId)) return 0xFFFF6A1A;
        if ("bowling".equals(boardId)) return 0xFF9B5CFF;
        if ("dance_dash".equals(boardId)) return 0xFFFF3EC8;
        if ("air_hockey".equals(boardId)) return 0xFF3EF0FF;
        if ("laser_tag".equals(boardId)) return 0xFFFF3B6B;
        if ("silverfish_smash".equals(boardId)) return 0xFFB57BFF;
        if ("pig_rush".equals(boardId)) return 0xFFFF8FB8;
        if ("pig_rush_lava".equals(boardId)) return 0xFFFF6A1A;
        // Unmatched ids fall back to the same colour as air_hockey. hoop_shot and pig_rush_lava
        // also share one value.
        return 0xFF3EF0FF;
    }

    /** A representative item per game, used as its icon. (Tolerates unknown ids.) */
    public static ItemStack icon(String boardId) {
        // Switching on a String needs a non-null boardId, because a null selector throws
        // NullPointerException. Any other unlisted id, whether a catalog game or not, gets an
        // emerald.
        Item item = switch (boardId) {
            case "skee_ball" -> Items.SNOWBALL;
            case "pinball" -> Items.ENDER_EYE;
            case "creeper_defuse" -> Items.SHEARS;
            case "duck_hunt" -> Items.BOW;
            case "block_drop" -> Items.BRICKS;
            case "mob_whack" -> Items.ZOMBIE_HEAD;
            // Uses the same item as creeper_defuse, so the icon alone does not tell those two
            // boards apart.
            case "bear_snip" -> Items.SHEARS;
            case "minecart_rush" -> Items.MINECART;
            case "pearl_pong" -> Items.ENDER_PEARL;
            case "garden_defense" -> Items.SUNFLOWER;
            case "block_stacker" -> Items.GOLD_BLOCK;
            case "flappy_phantom" -> Items.PHANTOM_MEMBRANE;
            case "block_slayer" -> Items.NETHERITE_SWORD;
            case "snake" -> Items.SLIME_BALL;
            case "beeline" -> Items.HONEYCOMB;
            case "reaction_rush" -> Items.REDSTONE;
            case "plinko" -> Items.GOLD_NUGGET;
            case "hoop_shot" -> ModItems.ARCADE_BASKETBALL;
            case "bowling" -> ModItems.BOWLING_BALL;
            case "dance_dash" -> ModBlocks.DANCE_DASH.asItem();
            case "air_hockey" -> ModBlocks.AIR_HOCKEY.asItem();
            case "laser_tag" -> ModLaserTag.LASER_GUN;
            case "silverfish_smash" -> ModItems.PADDED_MALLET;
            case "pig_rush" -> Items.CARROT_ON_A_STICK;
            case "pig_rush_lava" -> Items.WARPED_FUNGUS_ON_A_STICK;
            default -> Items.EMERALD;
        };
        // A new single-item stack is built on every call, so each caller gets its own instance.
        return new ItemStack(item);
    }

    /** Translated label for a scope id: 1 world, 2 daily, anything else server. */
    public static String scopeLabel(int scope) {
        // Only 1 and 2 have their own labels; 0, negatives and anything above 2 all read as
        // server.
        String k = switch (scope) {
            case 1 -> "world";
            case 2 -> "daily";
            default -> "server";
        };
        // The key is the scope prefix plus the chosen word, so scope 2 looks up
        // minigamesarcade.leaderboard.scope.daily.
        return Component.translatable("minigamesarcade.leaderboard.scope." + k).getString();
    }
}
