/*
 * Exercises the Play Games connection through GXPActivity, using GoogleApiClient's static
 * setConnectSucceeds and setConnectFails to decide how the next connect ends. The connect result
 * reads 1 while pending, 0 when connected, -1 on failure and -2 on cancel. The outcome arrives on
 * the main looper, so tests idle before reading it. Where a failure has a resolution, the activity
 * starts it for a result, and the tests feed the answer back with receiveResult. Leaderboard
 * screens, score submits and achievement unlocks are checked to act only once connected.
 */
package org.elmeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Play Games connect, sign-in, leaderboards and achievements through GXPActivity. */
@RunWith(RobolectricTestRunner.class)
public class GXPPlayGameTest {

    /**
     * The player records every submitted score and unlocked achievement, so the tests can check
     * what reached it.
     */
    private final Player player = new Player();
    private GXPActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(GXPActivity.class).setup().get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect() {
        activity.GXPPlayGameConnect();
        idle();
    }

    private void failWith(int code, boolean resolution) {
        // The code picks the failure, and the flag says whether it carries a resolution the
        // activity can start.
        GoogleApiClient.setConnectFails(new ConnectionResult(code, resolution));
        connect();
    }

    @Test
    public void connectIsPendingThenConnectedAndSignedIn() {
        GoogleApiClient.setConnectSucceeds(player);
        assertFalse(activity.GXPPlayGameIsSignIn());
        activity.GXPPlayGameConnect();
        // Still 1 here because the outcome is only delivered when the main looper runs.
        assertEquals(1, activity.GXPPlayGameConnectResult());
        idle();
        assertEquals(0, activity.GXPPlayGameConnectResult());
        assertTrue(activity.GXPPlayGameIsSignIn());
    }

    @Test
    public void connectedWithoutAPlayerIsNotSignedIn() {
        // A connection with no player still reads 0, but does not count as signed in.
        GoogleApiClient.setConnectSucceeds(null);
        connect();
        assertEquals(0, activity.GXPPlayGameConnectResult());
        assertFalse(activity.GXPPlayGameIsSignIn());
    }

    @Test
    public void failureIsMinusOneAndCancelMinusTwoWithNoResolution() {
        // Without a resolution, network errors and sign-in failures both read -1 and only CANCELED
        // reads -2. No resolution screen is started in any of these cases.
        failWith(ConnectionResult.NETWORK_ERROR, false);
        assertEquals(-1, activity.GXPPlayGameConnectResult());
        failWith(ConnectionResult.CANCELED, false);
        assertEquals(-2, activity.GXPPlayGameConnectResult());
        failWith(ConnectionResult.SIGN_IN_REQUIRED, false);
        assertEquals(-1, activity.GXPPlayGameConnectResult());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void signInResolutionResultOkReconnects() {
        // A sign-in failure with a resolution still reads -1 and starts the resolution with
        // request code 10000.
        failWith(ConnectionResult.SIGN_IN_REQUIRED, true);
        assertEquals(-1, activity.GXPPlayGameConnectResult());
        IntentForResult resolution = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ConnectionResult.ACTION_RESOLVE, resolution.intent.getAction());
        assertEquals(10000, resolution.requestCode);

        // A success is set up first, so a result of OK reconnects and ends connected and signed
        // in.
        GoogleApiClient.setConnectSucceeds(player);
        shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(0, activity.GXPPlayGameConnectResult());
        assertTrue(activity.GXPPlayGameIsSignIn());
    }

    @Test
    public void serviceResolutionResultNotOkStaysFailed() {
        // Other failures with a resolution use request code 10001 instead.
        failWith(ConnectionResult.RESOLUTION_REQUIRED, true);
        IntentForResult resolution = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10001, resolution.requestCode);

        GoogleApiClient.setConnectSucceeds(player);
        // A canceled resolution does not reconnect, even though the next connect would succeed, so
        // the result stays -1.
        shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(-1, activity.GXPPlayGameConnectResult());
        assertFalse(activity.GXPPlayGameIsSignIn());
    }

    @Test
    public void leaderboardsScreenIsBusyUntilItsResult() {
        GoogleApiClient.setConnectSucceeds(player);
        connect();
        // An empty id opens the all-leaderboards screen; a non-empty id opens that one
        // leaderboard.
        activity.GXPPlayGameOpenLeaderboardsUI("");
        IntentForResult all = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Games.Leaderboards.ACTION_SHOW_ALL_LEADERBOARDS, all.intent.getAction());
        assertTrue(activity.GXPPlayGameLeaderboardsUIBusy());
        // Any result ends busy: OK here, CANCELED and 10001 below.
        shadowOf(activity).receiveResult(all.intent, Activity.RESULT_OK, null);
        assertFalse(activity.GXPPlayGameLeaderboardsUIBusy());

        activity.GXPPlayGameOpenLeaderboardsUI("board-7");
        IntentForResult one = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Games.Leaderboards.ACTION_SHOW_LEADERBOARD, one.intent.getAction());
        assertEquals("board-7", one.intent.getStringExtra(Games.Leaderboards.EXTRA_LEADERBOARD_ID));
        assertTrue(activity.GXPPlayGameLeaderboardsUIBusy());
        shadowOf(activity).receiveResult(one.intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.GXPPlayGameLeaderboardsUIBusy());

        // The user signed out on the screen: it ends with "reconnect required".
        activity.GXPPlayGameOpenLeaderboardsUI("");
        IntentForResult signedOut = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signedOut.intent, 10001, null);
        assertFalse(activity.GXPPlayGameLeaderboardsUIBusy());
    }

    @Test
    public void leaderboardsNotConnectedOpensNoScreen() {
        // Without a connection no screen is started and busy stays false.
        activity.GXPPlayGameOpenLeaderboardsUI("");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(activity.GXPPlayGameLeaderboardsUIBusy());
    }

    @Test
    public void scoresAndAchievementsReachTheServiceOnlyWhenSignedIn() {
        GoogleApiClient.setConnectSucceeds(player);
        // Submits and unlocks made before connecting are dropped, not queued: only the calls after
        // connect reach the player. Scores are recorded as "id=score".
        activity.GXPPlayGameLeaderboardsSubmit("board-7", 10);
        activity.GXPPlayGameAchievementUnlock("first-win");
        connect();
        activity.GXPPlayGameLeaderboardsSubmit("board-7", 20);
        activity.GXPPlayGameAchievementUnlock("second-win");
        assertEquals(Collections.singletonList("board-7=20"), player.getSubmittedScores());
        assertEquals(Collections.singletonList("second-win"), player.getUnlockedAchievements());
    }
}
