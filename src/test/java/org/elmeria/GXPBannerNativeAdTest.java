/*
 * Checks the banner view and the native ad data that GXPActivity sets up during create. Ad content
 * comes from static setters on AdfurikunLayout, NendAdNativeClient and AdfurikunNativeAd, called
 * before the activity is built or during a test. The @After method clears all three so no ad leaks
 * into the next test. The banner is found among the content view's children, and native ad fields
 * are read back through the activity's GXPAdMobNativeAd getters after idling the main looper, so
 * any posted load results have been applied.
 */
package org.elmeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.MobileAds;

import java.lang.reflect.Field;

import jp.tjkapp.adfurikunsdk.AdfurikunLayout;
import jp.tjkapp.adfurikunsdk.AdfurikunNativeAd;
import net.nend.android.NendAdNative;
import net.nend.android.NendAdNativeClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Banner, nend native ad and the ads set up at create, through GXPActivity. */
@RunWith(RobolectricTestRunner.class)
public class GXPBannerNativeAdTest {

    @After
    public void noAds() {
        // No banner ads, no nend ad and no own native ad, matching the state a test starts with.
        AdfurikunLayout.setAds();
        NendAdNativeClient.setAd(null);
        AdfurikunNativeAd.setAd(null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AdfurikunLayout banner(GXPActivity activity) {
        // Only direct children of the content frame are searched. A banner placed deeper would not
        // be found and ends in the AssertionError.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AdfurikunLayout) {
                return (AdfurikunLayout) content.getChildAt(i);
            }
        }
        throw new AssertionError("no banner");
    }

    @Test
    public void bannerShowsAtTheBottomAndHideMovesToTheNextAd() {
        AdfurikunLayout.setAds("Ad one", "Ad two");
        GXPActivity activity = Robolectric.buildActivity(GXPActivity.class).setup().get();
        AdfurikunLayout banner = banner(activity);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        // Height is 50 dp in pixels, truncated by the cast: density 1 gives 50, density 2 gives
        // 100.
        assertEquals((int) (50 * activity.getResources().getDisplayMetrics().density), params.height);
        // Horizontal gravity bits are masked off so only the vertical placement is compared.
        assertEquals(Gravity.BOTTOM, params.gravity & Gravity.VERTICAL_GRAVITY_MASK);
        // The banner starts hidden until Unity asks to show it.
        assertEquals(View.GONE, banner.getVisibility());

        activity.GXPAdMobBannerAdShow();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Ad one", banner.getCurrentAd());
        // Hiding also moves to the next queued ad, so showing "Ad one" then hiding leaves "Ad two"
        // current.
        activity.GXPAdMobBannerAdHide();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals("Ad two", banner.getCurrentAd());
    }

    @Test
    public void pauseResumeAndDestroyReachTheBanner() {
        ActivityController<GXPActivity> controller = Robolectric.buildActivity(GXPActivity.class).setup();
        AdfurikunLayout banner = banner(controller.get());
        // Each lifecycle step of the activity is expected to reach the banner.
        controller.pause();
        assertTrue(banner.isPaused());
        controller.resume();
        assertFalse(banner.isPaused());
        controller.pause().stop().destroy();
        assertTrue(banner.isDestroyed());
    }

    @Test
    public void nativeAdLoadGivesTheAdsFieldsAndOpensItsUrl() {
        GXPActivity activity = Robolectric.buildActivity(GXPActivity.class).setup().get();
        // Idling lets the load started at create finish. No nend ad was set, so the native ad is
        // not OK.
        idle();
        assertFalse(activity.GXPAdMobNativeAdOk());
        NendAdNativeClient.setAd(new NendAdNative("https://ad.example/click", "https://ad.example/a.png", "Title", "Body text"));
        activity.GXPAdMobNativeAdLoad();
        idle();
        assertTrue(activity.GXPAdMobNativeAdOk());
        assertEquals("https://ad.example/a.png", activity.GXPAdMobNativeAdImageUrl());
        assertEquals("Title", activity.GXPAdMobNativeAdTitle());
        assertEquals("Body text", activity.GXPAdMobNativeAdText());

        // Opening returns true and starts a VIEW intent on the ad's click address with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(activity.GXPAdMobNativeAdOpenUrl());
        idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://ad.example/click"), opened.getData());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void nativeAdWithNoFillIsNotOk() {
        // The ad is set before the build, so the load at create fills it. Clearing it and loading
        // again must drop OK, so a failed load does not keep the old ad.
        NendAdNativeClient.setAd(new NendAdNative("https://ad.example/click", "img", "Title", "Body"));
        GXPActivity activity = Robolectric.buildActivity(GXPActivity.class).setup().get();
        idle();
        assertTrue(activity.GXPAdMobNativeAdOk());
        NendAdNativeClient.setAd(null);
        activity.GXPAdMobNativeAdLoad();
        idle();
        assertFalse(activity.GXPAdMobNativeAdOk());
    }

    @Test
    public void createInitializesMobileAdsAndLoadsItsOwnNativeAd() throws Exception {
        AdfurikunNativeAd.AdfurikunNativeAdInfo info = new AdfurikunNativeAd.AdfurikunNativeAdInfo();
        info.title = "Own native";
        AdfurikunNativeAd.setAd(info);
        // The count is static and grows with every activity built in the run, so only the increase
        // of one is checked.
        int initialized = MobileAds.getInitializeCount();
        GXPActivity activity = Robolectric.buildActivity(GXPActivity.class).setup().get();
        idle();
        assertEquals(initialized + 1, MobileAds.getInitializeCount());
        // The activity's GXPAdMob is reached by reflection, to check the native ad loaded at
        // create from AdfurikunNativeAd's own info.
        Field field = GXPActivity.class.getDeclaredField("m_GXPAdMob");
        field.setAccessible(true);
        GXPAdMob adMob = (GXPAdMob) field.get(activity);
        assertTrue(adMob.NativeAdOk());
        assertEquals("Own native", adMob.NativeAdTitle());
    }
}
