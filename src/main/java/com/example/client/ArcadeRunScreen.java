package com.example.client;

import com.example.network.ArcadeNetworking;

/**
 * A screen that plays cabinet runs: the client hands it the server's answers to a start
 * request and to a submitted score (see {@link MiniGamesArcadeClient}).
 */
public interface ArcadeRunScreen {
    /**
     * The server answered a start request. Returns true when this screen took the run; for an
     * ok run that no screen took, the client forfeits it.
     */
    boolean onRunStarted(ArcadeNetworking.RunStartedPayload payload);

    /** The server banked (or refused) a submitted score: rank, payout and the board. */
    void onServerScores(ArcadeNetworking.ScoresPayload payload);
}
