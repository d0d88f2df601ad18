package com.example.duel;

import com.example.arcade.ArcadeGame;
import com.example.arcade.PongRules;
import com.example.arcade.SnakeRules;

import java.util.List;

/**
 * The cabinet games two players can play head to head on one board: Pearl Pong (one paddle each)
 * and Snake (two snakes on one board).
 */
public final class DuelRules {
    /** The duel games, in the order the lobby lists them. */
    public static final List<String> GAMES = List.of(PongRules.GAME_ID, SnakeRules.GAME_ID);

    /** Ticks of countdown before a match starts (3 s). */
    public static final int COUNTDOWN_TICKS = 60;
    /** Longest a match runs before it is decided on the score (3 min). */
    public static final int MAX_TICKS = 20 * 180;

    private DuelRules() {}

    /** Whether {@code game} can be played as a duel. */
    public static boolean known(String game) {
        return GAMES.contains(game);
    }

    /** The localized title key of a duel game (the cabinet's title for it). */
    public static String titleKey(String game) {
        ArcadeGame cabinet = ArcadeGame.byId(game);
        return cabinet != null ? cabinet.titleKey() : "minigamesarcade.game." + game;
    }
}
