package org.elmeria.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.elmeria.GXPActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Paths;
import java.time.Duration;

/**
 * Stand-in for the Unity engine as the host of the game's activity: on Android as Robolectric hosts
 * it, it starts GXPActivity through create, start and resume, with the ad server stand-in running on
 * this machine, lets the main thread run for a few seconds of the app's time and prints what the
 * activity and its plug-ins log. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        AdServer server = AdServer.start(Paths.get("stubs/host/settings.json"));
        System.setProperty("adfurikun.server", server.baseUrl());
        try {
            Robolectric.buildActivity(GXPActivity.class).create().start().resume();
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
        } finally {
            server.stop();
        }
    }
}
