/*
 * Unlike Play Games services, which send scores and unlocks to Google's servers and open their own
 * leaderboard screens, this stub adds them to the signed-in Player's lists and returns intents
 * with actions defined here.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

/**
 * Stand-in for the Play Games service: the current player, leaderboard screens (plain intents
 * whose action names the screen) and score and achievement calls, which are recorded on the
 * signed-in Player. Every call needs a connected client.
 */
public final class Games {

    public static final Api API = new Api("games");
    public static final Scope SCOPE_GAMES = new Scope("games");

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected");
        }
    }

    public static final class Players {
        public static Player getCurrentPlayer(GoogleApiClient client) {
            checkConnected(client);
            return client.getPlayer();
        }
    }

    public static final class Leaderboards {
        public static final String ACTION_SHOW_ALL_LEADERBOARDS = "com.google.android.gms.games.stand_in.SHOW_ALL_LEADERBOARDS";
        public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.stand_in.SHOW_LEADERBOARD";
        public static final String EXTRA_LEADERBOARD_ID = "leaderboard_id";

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            checkConnected(client);
            return new Intent(ACTION_SHOW_ALL_LEADERBOARDS);
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            checkConnected(client);
            return new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
        }

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            checkConnected(client);
            client.getPlayer().mScores.add(leaderboardId + "=" + score);
        }
    }

    public static final class Achievements {
        public static void unlock(GoogleApiClient client, String id) {
            checkConnected(client);
            client.getPlayer().mAchievements.add(id);
        }
    }
}
