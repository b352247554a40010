/*
 * Robolectric tests of NativeAdView. Each test builds an AdConfig around a 30 s movie registered
 * with ShadowMediaPlayer, puts the view into the activity's content, plays it and advances the
 * main looper's clock with idle. It then checks the strings the recorder added and the state of
 * child views found by a depth-first search. Cards are recognised as WebViews by their last loaded
 * URL, and the visibility checked is that of the card's parent.
 */
package com.renrato.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NativeAdViewTest {

    /**
     * These URLs only name media and pages for the shadows; setUp registers the movie with
     * ShadowMediaPlayer.
     */
    private static final String MOVIE = "http://localhost/movie.mp4";
    private static final String END_CARD = "http://localhost/end.html";
    /**
     * Movie length in milliseconds; tests idle past it to reach the end of the movie.
     */
    private static final int DURATION = 30000;

    private Activity activity;
    /**
     * Filled by the recorder and empty again for each test instance; tests check membership, not
     * order.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Each callback adds its name, followed by its argument after a colon where it has one, so
     * onClose(false) records close:false; play-time updates are ignored.
     */
    private final AdEventListener recorder = new AdEventListener() {
        public void onStart() { events.add("start"); }
        public void onPause() { events.add("pause"); }
        public void onPrepared() { events.add("prepared"); }
        public void onResume() { events.add("resume"); }
        public void onChangedPlayTime(int currentTime, int totalTime) { }
        public void onSkip() { events.add("skip"); }
        public void onClose(boolean isPlayEnd) { events.add("close:" + isPlayEnd); }
        public void onReplay() { events.add("replay"); }
        public void onFinish(boolean isVideoView) { events.add("finish:" + isVideoView); }
        public void onFailure(NativeAdView.ErrorCode errorCode, String msg) { events.add("failure:" + errorCode); }
        public void onClicked(NativeAdView.ClickType clickType) { events.add("clicked:" + clickType); }
        public void onSoundChange(boolean soundOn) { events.add("sound:" + soundOn); }
    };

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume so views can be attached.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registers MOVIE with a 30000 ms duration and a 100 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MOVIE), new ShadowMediaPlayer.MediaInfo(DURATION, 100));
    }

    @Test
    public void playStartsTheMovie() {
        NativeAdView view = play(config(AdConfig.AdType.NATIVE_AD));
        assertTrue(events.contains("start"));
        assertTrue(find(view, MoviePlayerView.class).isPlaying());
    }

    @Test
    public void movieKeepsItsShapeInsideTheView() {
        AdConfig config = config(AdConfig.AdType.NATIVE_AD);
        config.setWidth(400);
        config.setHeight(200);
        MoviePlayerView player = find(play(config), MoviePlayerView.class);
        // The movie size comes from this direct call, not from the player. In a 400 by 200 view, a
        // 1920 by 1080 movie limited by height gets width 200 * 1920 / 1080 = 355.5, truncated to
        // 355; fitting it by width would need height 225, which overflows.
        player.onVideoSizeChanged(null, 1920, 1080);
        ViewGroup.LayoutParams movie = find(player, TextureView.class).getLayoutParams();
        assertEquals(355, movie.width);
        assertEquals(200, movie.height);
    }

    @Test
    public void skipButtonShowsAtSkipTimeAndSkipsToEndCard() {
        NativeAdView view = play(config(AdConfig.AdType.NATIVE_AD));
        SkipButtonView skip = find(view, SkipButtonView.class);
        // play() already idled 250 ms after starting, so this reaches about 1250 ms, before the
        // 5000 ms skip time; the next idle reaches about 5750 ms.
        idle(1000);
        assertEquals(View.INVISIBLE, skip.getVisibility());
        idle(4500);
        assertEquals(View.VISIBLE, skip.getVisibility());

        skip.performClick();
        assertTrue(events.contains("skip"));
        // Skipping shows the end card even though its page was never reported as loaded.
        assertEquals(View.VISIBLE, card(view, END_CARD).getVisibility());
        assertFalse(find(view, MoviePlayerView.class).isPlaying());
    }

    @Test
    public void skipClosesWithoutEndCard() {
        AdConfig config = config(AdConfig.AdType.NATIVE_AD);
        config.getMovieConfig().setEndCard(false);
        NativeAdView view = play(config);
        idle(5500);
        find(view, SkipButtonView.class).performClick();
        // close:false because the movie did not play to its end; the view is then removed from its
        // parent.
        assertTrue(events.contains("close:false"));
        assertNull(view.getParent());
    }

    @Test
    public void endOfMovieShowsEndCard() {
        NativeAdView view = play(config(AdConfig.AdType.NATIVE_AD));
        // The end card must report a loaded page first; the test that skips this step expects
        // NETWORK_ERROR instead.
        loadCard(view, END_CARD);
        idle(DURATION + 1000);
        assertTrue(events.contains("finish:true"));
        assertEquals(View.VISIBLE, card(view, END_CARD).getVisibility());
        assertEquals(View.INVISIBLE, find(view, MoviePlayerView.class).getVisibility());
    }

    @Test
    public void clickableButtonOpensClickableCard() {
        AdConfig config = config(AdConfig.AdType.NATIVE_AD);
        // An https URL opens as a card inside the view and pauses the movie.
        config.setClickableCard(clickableCard("https://localhost/click"));
        NativeAdView view = play(config);
        find(view, ClickableButtonView.class).performClick();
        assertTrue(events.contains("clicked:CLICKABLE_EVENT"));
        assertTrue(events.contains("pause"));
        assertEquals(View.VISIBLE, card(view, "https://localhost/click").getVisibility());
        assertFalse(find(view, MoviePlayerView.class).isPlaying());
    }

    @Test
    public void clickableButtonOpensCustomSchemeAsUrl() {
        AdConfig config = config(AdConfig.AdType.NATIVE_AD);
        config.setClickableCard(clickableCard("sugar://localhost/click"));
        NativeAdView view = play(config);
        find(view, ClickableButtonView.class).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost/click", intent.getDataString());
    }

    @Test
    public void privacyButtonOpensPrivacyCard() {
        AdConfig config = config(AdConfig.AdType.NATIVE_AD);
        PrivacyConfig privacy = new PrivacyConfig();
        privacy.setUrl("http://localhost/privacy");
        privacy.setIconUrl("http://localhost/privacy.png");
        config.setPrivacyConfig(privacy);
        NativeAdView view = play(config);
        find(view, PrivacyButtonView.class).performClick();
        assertTrue(events.contains("pause"));
        // The privacy card is not in the ad's view tree, so every window the window manager holds
        // is searched, and the first match is kept.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        View card = null;
        for (View window : windows.getViews()) {
            card = card == null ? find(window, loading("http://localhost/privacy")) : card;
        }
        assertNotNull(card);
        assertEquals(View.VISIBLE, ((View) card.getParent()).getVisibility());
    }

    @Test
    public void soundButtonMutesAndUnmutesThePlayer() throws Exception {
        AdConfig config = config(AdConfig.AdType.NATIVE_AD);
        config.setSound(true);
        NativeAdView view = play(config);
        // The private mediaPlayer field is read by reflection to reach its shadow; the left volume
        // is 0 when muted and 1 when not.
        ShadowMediaPlayer player = shadowOf((MediaPlayer) field(find(view, MoviePlayerView.class), "mediaPlayer"));
        SoundButtonView sound = find(view, SoundButtonView.class);
        sound.performClick();
        assertTrue(sound.isMuted());
        assertEquals(0f, player.getLeftVolume(), 0f);
        sound.performClick();
        assertFalse(sound.isMuted());
        assertEquals(1f, player.getLeftVolume(), 0f);
    }

    @Test
    public void outOfViewPausesAndBackInViewResumes() throws Exception {
        NativeAdView view = play(config(AdConfig.AdType.NATIVE_AD));
        // The view's handler runs the visibility poll, and pollOnce drives that handler's looper.
        Looper poll = ((Handler) field(view, "handler")).getLooper();
        MoviePlayerView player = find(view, MoviePlayerView.class);

        // Moving the view 5000 px down takes it off the screen, which the next poll is expected to
        // notice.
        view.setTranslationY(5000);
        pollOnce(poll);
        assertTrue(events.contains("pause"));
        assertFalse(player.isPlaying());

        view.setTranslationY(0);
        pollOnce(poll);
        assertTrue(events.contains("resume"));
        assertTrue(player.isPlaying());
    }

    @Test
    public void playerErrorReachesOnFailure() {
        String broken = "http://localhost/broken.mp4";
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 100);
        // The error is scheduled 2000 ms into the movie, so idling 3000 ms passes it.
        info.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), info);
        AdConfig config = config(AdConfig.AdType.NATIVE_AD);
        config.getMovieConfig().setUrl(broken);
        play(config);
        idle(3000);
        assertTrue(events.contains("failure:MOVIE_PLAYER_ERROR"));
    }

    @Test
    public void endWithEndCardNotLoadedIsNetworkError() {
        NativeAdView view = play(config(AdConfig.AdType.NATIVE_AD));
        // Without loadCard, the end card never finished loading when the movie ends.
        idle(DURATION + 1000);
        assertTrue(events.contains("failure:NETWORK_ERROR"));
        assertFalse(events.contains("finish:true"));
        assertEquals(View.INVISIBLE, card(view, END_CARD).getVisibility());
    }

    @Test
    public void endCardReplaysTheMovieAndClosesTheAd() {
        // The flex type's end card carries REPLAY and CLOSE labels; after the replay, the second
        // end shows the already loaded card again.
        NativeAdView view = play(config(AdConfig.AdType.NATIVE_AD_FLEX));
        loadCard(view, END_CARD);
        idle(DURATION + 1000);
        MoviePlayerView player = find(view, MoviePlayerView.class);

        find(view, label("REPLAY")).performClick();
        assertTrue(events.contains("replay"));
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(View.INVISIBLE, card(view, END_CARD).getVisibility());

        idle(DURATION + 1000);
        assertEquals(View.VISIBLE, card(view, END_CARD).getVisibility());
        find(view, label("CLOSE")).performClick();
        assertTrue(events.contains("close:true"));
        assertNull(view.getParent());
    }

    /**
     * Shared defaults for every test: a 300 by 250 view, a 5000 ms skip time, and the end card on
     * at END_CARD.
     */
    private AdConfig config(AdConfig.AdType type) {
        AdConfig config = new AdConfig();
        config.setAdType(type);
        config.setWidth(300);
        config.setHeight(250);
        config.setEndCardUrl(END_CARD);
        MovieConfig movie = new MovieConfig();
        movie.setUrl(MOVIE);
        movie.setEnabled(true);
        movie.setSkipTime(5000);
        movie.setEndCard(true);
        config.setMovieConfig(movie);
        return config;
    }

    private CardConfig clickableCard(String url) {
        CardConfig card = new CardConfig();
        card.setUrl(url);
        card.setEnabled(true);
        card.setCardType(CardConfig.CardType.BUTTON);
        return card;
    }

    /** The view in the activity's content, prepared and told to play. */
    private NativeAdView play(AdConfig config) {
        NativeAdView view = new NativeAdView(activity, config);
        view.setAdViewListener(recorder);
        FrameLayout content = new FrameLayout(activity);
        content.addView(view);
        activity.setContentView(content);
        // The 500 ms are longer than the 100 ms preparation delay set in setUp; the 250 ms after
        // play let the start be dispatched.
        idle(500);
        view.play();
        idle(250);
        return view;
    }

    /**
     * Runs one second of the main looper, then whatever is queued on the polling looper, then
     * idle(0) runs, without moving the clock, the main-looper tasks that the poll posted.
     */
    private void pollOnce(Looper poll) {
        idle(1000);
        shadowOf(poll).idle();
        idle(0);
    }

    private static void idle(long millis) {
        // idleFor moves the main looper's clock forward and runs every task that falls due on the
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void loadCard(View root, String url) {
        // Calls the client's onPageFinished directly, so the view treats the card as loaded.
        WebView webView = (WebView) find(root, loading(url));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    private static View card(View root, String url) {
        // The WebView's parent is the card container whose visibility the tests check.
        return (View) find(root, loading(url)).getParent();
    }

    private static Predicate<View> loading(String url) {
        // Matches on the URL the shadow last recorded as loaded.
        return v -> v instanceof WebView && url.equals(shadowOf((WebView) v).getLastLoadedUrl());
    }

    private static Predicate<View> label(String text) {
        // contentEquals compares against any CharSequence the TextView holds, including styled
        // text.
        return v -> v instanceof TextView && text.contentEquals(((TextView) v).getText());
    }

    private static <T extends View> T find(View root, Class<T> type) {
        return type.cast(find(root, type::isInstance));
    }

    private static View find(View root, Predicate<View> match) {
        // Depth-first with the root checked before its children: the first match wins, and null
        // means no view matched.
        if (match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
