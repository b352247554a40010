/*
 * Checks that GXPNative's app-launch, send and storage-path helpers act on the activity built in
 * setUp, even though no activity is passed to them. Started intents are read from that activity's
 * shadow, and paths are compared with the activity's own directories and with Environment's. Each
 * test gets a new activity and a new GXPNative instance.
 */
package org.elmeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** GXPNative as Unity calls it, on UnityPlayer.currentActivity (GXPActivity). */
@RunWith(RobolectricTestRunner.class)
public class GXPNativeTest {

    private GXPActivity activity;
    private final GXPNative gxpNative = new GXPNative();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(GXPActivity.class).setup().get();
    }

    @Test
    public void checkInstallAppTellsInstalledFromAbsent() {
        // The test's own package is always installed under Robolectric; an unknown package name is
        // not.
        assertTrue(gxpNative.CheckInstallApp(activity.getPackageName()));
        assertFalse(gxpNative.CheckInstallApp("com.example.not.installed"));
    }

    @Test
    public void runAppViewsTheJoinedUri() {
        // The two arguments are joined as they are, with no separator added, so the second must
        // carry its own "?".
        gxpNative.RunApp("https://example.com/app", "?id=7");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/app?id=7"), started.getData());
    }

    @Test
    public void runAppSendSendsTextAndWithATagAPngStream() {
        // An empty third argument sends text only to the named package, with no MIME type set.
        gxpNative.RunAppSend("com.example.chat", "hi", "");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.chat", sent.getPackage());
        assertEquals("hi", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(sent.getType());

        // A non-empty third argument is parsed as a Uri, attached as the stream and typed
        // image/png, alongside the same text.
        gxpNative.RunAppSend("com.example.chat", "hi", "content://pics/1.png");
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("hi", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/png", sent.getType());
        assertEquals(Uri.parse("content://pics/1.png"), sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void storagePathsAndPicturesOnlyWhenMounted() {
        // Internal, external-root and app-specific external paths come straight from the context
        // and Environment, whatever the storage state.
        assertEquals(activity.getFilesDir().getPath(), gxpNative.GetLocalDataPath());
        assertEquals(Environment.getExternalStorageDirectory().getPath(), gxpNative.GetExternalLocalStoragePath());
        assertEquals(activity.getExternalFilesDir(null).getPath(), gxpNative.GetExternalFilesPath());

        // The public Pictures path is returned only while storage is mounted; unmounted gives an
        // empty string, not null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(),
                gxpNative.GetExternalLocalStoragePublicPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("", gxpNative.GetExternalLocalStoragePublicPath());
    }
}
