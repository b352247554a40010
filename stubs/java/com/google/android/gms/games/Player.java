package com.google.android.gms.games;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a Play Games player, given by the run as the one a connect signs in; it keeps what
 * reached the games service for it (scores submitted, achievements unlocked).
 */
public class Player {

    final List<String> mScores = new ArrayList<>();
    final List<String> mAchievements = new ArrayList<>();

    /** Each submitted score as "leaderboardId=score", in order. */
    public List<String> getSubmittedScores() {
        return mScores;
    }

    /** Each unlocked achievement id, in order. */
    public List<String> getUnlockedAchievements() {
        return mAchievements;
    }
}
