/*
 * Drives GXPActivity through the same public methods a Unity caller would use, and reads the
 * results back through its polling getters. setUp builds a fresh activity for each test, so
 * nothing carries between tests. Within a test, state such as the dialog answers, the back-key
 * flag and the permission status carries from call to call. The tests idle the main looper before
 * reading dialog state, so anything the activity posted to the main thread has run. Permission
 * results are fed in by calling onRequestPermissionsResult directly with the request code the
 * activity itself used.
 */
package org.elmeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Exit dialog, back key, storage permission and share, as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class GXPActivityTest {

    /**
     * The one permission the activity is expected to request and check.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private GXPActivity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, like a launched activity,
        // so every activity method can be called at once.
        activity = Robolectric.buildActivity(GXPActivity.class).setup().get();
    }

    private void idle() {
        // Runs every task already due on the main looper. Without it, dialog creation and click
        // handlers would not have run when the asserts read state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Both answers must read false on every showing. When called a second or third time in one
     * test, this is what proves the previous OK or Cancel was cleared.
     */
    private AlertDialog showExitDialog() {
        activity.GXPExitDialog();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.GXPExitDialogPushOk());
        assertFalse(activity.GXPExitDialogPushCancel());
        return dialog;
    }

    @Test
    public void exitDialogAnswersOkCancelAndBackKeyAndStartsCleanEachTime() {
        AlertDialog dialog = showExitDialog();
        // The activity keeps the dialog it showed in m_Dlg, the same instance Robolectric saw
        // last.
        assertSame(activity.m_Dlg, dialog);
        assertEquals("EXIT", shadowOf(dialog).getTitle().toString());
        assertEquals("EXIT THIS GAME ?", shadowOf(dialog).getMessage().toString());
        // Clicking OK must both close the dialog and set only the OK answer.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(activity.GXPExitDialogPushOk());

        dialog = showExitDialog();
        // After a previous OK, Cancel must set the cancel answer and leave OK false.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.GXPExitDialogPushCancel());
        assertFalse(activity.GXPExitDialogPushOk());

        dialog = showExitDialog();
        // A back key sent to the dialog counts as a cancel: the dialog closes and the cancel
        // answer is set, not OK.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(activity.GXPExitDialogPushCancel());
        assertFalse(activity.GXPExitDialogPushOk());
    }

    @Test
    public void backKeyIsPushedBetweenDownAndUpAndReachesTheActivity() {
        // The flag is true only while the back key is held: ACTION_DOWN sets it and ACTION_UP
        // clears it.
        assertFalse(activity.GXPBackKeyPush());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.GXPBackKeyPush());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.GXPBackKeyPush());
        assertTrue(activity.isFinishing()); // the activity's own back handling ran
    }

    @Test
    public void checkPermissionIsTrueOnceGrantedAndRequestReadsPendingUntilGranted() {
        // A freshly built Robolectric activity does not hold the write permission.
        assertFalse(activity.GXPCheckPermission());
        activity.GXPRequestPermission();
        // 1 means the request is pending. The request code is then taken from the shadow so the
        // answer below matches the activity's own request.
        assertEquals(1, activity.GXPGetPermissionStatus());
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        assertEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The grant is recorded in the shadow application before the callback, so that
        // GXPCheckPermission, asked afterwards, sees the permission as held; the callback then
        // moves the status to 0.
        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        activity.onRequestPermissionsResult(code, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(0, activity.GXPGetPermissionStatus());
        assertTrue(activity.GXPCheckPermission());
    }

    @Test
    public void permissionResultDeniedWithRationaleOrNotOtherCodeAndEmpty() {
        activity.GXPRequestPermission();
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // Expected status codes: denied with a rationale to show is -1; a result for any other
        // request code is -3, even with the same denial; denied with no rationale is -2.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        activity.onRequestPermissionsResult(code, new String[] {WRITE}, denied);
        assertEquals(-1, activity.GXPGetPermissionStatus());
        // code + 1 is simply a request code the activity did not use.
        activity.onRequestPermissionsResult(code + 1, new String[] {WRITE}, denied);
        assertEquals(-3, activity.GXPGetPermissionStatus());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, false);
        activity.onRequestPermissionsResult(code, new String[] {WRITE}, denied);
        assertEquals(-2, activity.GXPGetPermissionStatus());
        activity.GXPRequestPermission();
        // After a new request sets the status back to pending, an empty result ends at -2 rather
        // than staying at 1; the rationale flag is still false here.
        activity.onRequestPermissionsResult(code, new String[0], new int[0]);
        assertEquals(-2, activity.GXPGetPermissionStatus());
    }

    private Intent sharedIntent() {
        // Share goes through a chooser titled "Choose Send App". The actual send intent is
        // unwrapped from its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Choose Send App", chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void shareSendsTheTextThroughAChooser() {
        // An empty image path means a text-only share.
        activity.GXPShare("hello", "");
        Intent send = sharedIntent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareAttachesAnExistingPngAndSkipsAMissingOne() throws Exception {
        // A small file is written into the app's files directory so the share path points at
        // something that exists.
        File png = new File(activity.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        }
        activity.GXPShare("look", png.getPath());
        Intent send = sharedIntent();
        assertEquals("image/png", send.getType());
        // An existing image is attached as a file Uri with the PNG type.
        assertEquals(Uri.fromFile(png), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        // A path to a file that does not exist falls back to a text share with no stream.
        activity.GXPShare("look", new File(activity.getFilesDir(), "none.png").getPath());
        send = sharedIntent();
        assertEquals("text/plain", send.getType());
        assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }
}
