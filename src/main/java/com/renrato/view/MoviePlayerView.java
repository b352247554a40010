/*
 * Runs one MediaPlayer per view. The constructor creates the player and starts asynchronous
 * preparation at once. The TextureView's surface is attached whenever one becomes available, and
 * each MediaPlayer callback updates the shared flags before it reaches the MoviePlayerListener.
 * The prepared, finished, paused and playRequested flags decide whether play, pauseIfPlaying,
 * resume and replay act, so a play made before preparation is kept rather than lost. After
 * release, every method that checks mediaPlayer does nothing.
 */
package com.renrato.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.common.util.AppUtils;

/**
 * Plays the ad's movie (adConfig.getMovieConfig().getUrl()) with Android's MediaPlayer on a
 * TextureView. It prepares at once; its listener hears onPrepared then onPlayRequested when the
 * movie is ready, onProgress every 250 ms of play, onComplete at the end and onError on a player
 * error, all on the main looper.
 */
public class MoviePlayerView extends FrameLayout implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

    public interface MoviePlayerListener {
        void onPrepared();

        void onPlayRequested();

        void onSeek(int time);

        void onProgress(int playTime, int duration);

        void onComplete();

        void onError();
    }

    /**
     * The time between progress reports in milliseconds; a 30-second movie gives about 120
     * onProgress calls.
     */
    private static final long PROGRESS_INTERVAL = 250L;

    private AdConfig adConfig;
    private MoviePlayerListener listener;
    private MediaPlayer mediaPlayer;
    private TextureView textureView;
    private Surface surface;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * onPrepared sets prepared, and onError and release clear it. Only onCompletion sets finished,
     * and only replay clears it.
     */
    private boolean prepared = false;
    private boolean finished = false;
    // play() came before the movie was prepared: it starts once prepared
    private boolean playRequested = false;
    // paused by the app: resume() leaves it paused until play() or setPaused(false)
    private boolean paused = false;
    /**
     * Stored so that a mute chosen before preparation can be applied when onPrepared runs.
     */
    private boolean muted = false;
    /**
     * Holds a position from a seekTo made before preparation. getPlayTime returns it until the
     * player is ready, and onPrepared then seeks to it if it is above 0.
     */
    private int startPosition = 0;
    /**
     * onVideoSizeChanged sets these. They stay 0 until the player reports a size, and while they
     * are 0 resize leaves the texture filling the view.
     */
    private int videoWidth;
    private int videoHeight;

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            // The tick reposts itself only while the movie plays, so the chain stops on its own
            // after a pause or the end. play posts it again.
            if (isPlaying()) {
                if (listener != null) {
                    listener.onProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                }
                mainHandler.postDelayed(progressTick, PROGRESS_INTERVAL);
            }
        }
    };

    public MoviePlayerView(Context context, AdConfig adConfig) {
        super(context);
        this.adConfig = adConfig;
        setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        prepare();
    }

    private void prepare() {
        MovieConfig movieConfig = adConfig.getMovieConfig();
        String url = movieConfig != null ? movieConfig.getUrl() : null;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        try {
            // A missing or empty URL becomes an exception, so it takes the same error path as a
            // data source that cannot be set.
            if (AppUtils.isEmpty(url)) {
                throw new IllegalArgumentException("no movie url");
            }
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Reported like any player error, after the caller has set its listener.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Skips the report when release ran before this posted task.
                    if (mediaPlayer != null) {
                        onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    }
                }
            });
        }
    }

    public void setListener(MoviePlayerListener listener) {
        this.listener = listener;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Starts the movie, or has it start once prepared. A finished movie starts again only
     * through replay.
     */
    public void play() {
        paused = false;
        if (mediaPlayer == null || finished) {
            return;
        }
        // Starting the player before it is prepared is an illegal MediaPlayer state. The request
        // is stored instead, and onPrepared calls play again.
        if (!prepared) {
            playRequested = true;
            return;
        }
        playRequested = false;
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            // Removing the tick before posting it keeps a single chain, so repeated play calls do
            // not multiply the onProgress reports.
            mainHandler.removeCallbacks(progressTick);
            mainHandler.postDelayed(progressTick, PROGRESS_INTERVAL);
        }
    }

    /**
     * Pauses a playing movie (and drops a play waiting for preparation); true when it paused.
     */
    public boolean pauseIfPlaying() {
        // Cleared even when nothing is playing, so a pause before preparation cancels the start
        // that was waiting.
        playRequested = false;
        if (!isPlaying()) {
            return false;
        }
        mediaPlayer.pause();
        mainHandler.removeCallbacks(progressTick);
        return true;
    }

    public void resume() {
        if (!paused) {
            play();
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Shows the player again and rewinds the movie; the listener's onPlayRequested starts it.
     */
    public void replay() {
        // Before preparation there is nothing to rewind, so replay is ignored.
        if (mediaPlayer == null || !prepared) {
            return;
        }
        finished = false;
        paused = false;
        setVisibility(VISIBLE);
        mediaPlayer.seekTo(0);
        if (listener != null) {
            listener.onPlayRequested();
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        if (mediaPlayer != null) {
            // Sets the same volume on both channels: 0 silences the movie and 1 is the player's
            // full volume.
            float volume = muted ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public void seekTo(int time) {
        // Before preparation the position is only stored. For example, after seekTo(5000)
        // getPlayTime returns 5000, and onPrepared seeks the player there.
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(time);
        } else {
            startPosition = time;
        }
    }

    public int getPlayTime() {
        if (mediaPlayer != null && prepared) {
            return mediaPlayer.getCurrentPosition();
        }
        return startPosition;
    }

    /**
     * Takes the whole ad view again and fits the movie into it.
     */
    public void relayout() {
        setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        resize();
    }

    /**
     * Fits the movie into the ad's size, keeping its aspect ratio.
     */
    public void resize() {
        if (textureView == null) {
            return;
        }
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        // The movie is fitted only when both the movie and the ad have a size above 0; otherwise
        // the texture fills the view.
        if (videoWidth > 0 && videoHeight > 0 && adConfig.getWidth() > 0 && adConfig.getHeight() > 0) {
            Point size = AdUtils.calculateSize(adConfig.getWidth(), adConfig.getHeight(), videoWidth, videoHeight);
            width = size.x;
            height = size.y;
        }
        textureView.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    }

    public void release() {
        // A null token removes every pending task on this handler, both the progress ticks and a
        // posted preparation error.
        mainHandler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            // Setting the player to null afterwards turns the later calls on this view into
            // no-ops.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (textureView != null) {
            // Removing the listener keeps later TextureView callbacks from reaching this released
            // view.
            textureView.setSurfaceTextureListener(null);
            textureView = null;
        }
        removeAllViews();
        prepared = false;
        listener = null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A start position of 0 is where playback begins anyway, so only a later stored position
        // needs a seek.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        setMuted(muted);
        if (listener != null) {
            listener.onPrepared();
        }
        // This runs after listener.onPrepared, so the listener hears of preparation before a
        // pending play starts the movie.
        if (playRequested) {
            play();
        }
        // The listener hears onPlayRequested after every preparation, whether or not a play was
        // waiting.
        if (listener != null) {
            listener.onPlayRequested();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Set before onComplete, so the listener already sees isFinished as true, and play does
        // nothing until replay.
        finished = true;
        mainHandler.removeCallbacks(progressTick);
        if (listener != null) {
            listener.onComplete();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The player is unusable from here on, and no completion follows.
        prepared = false;
        playRequested = false;
        mainHandler.removeCallbacks(progressTick);
        if (listener != null) {
            listener.onError();
        }
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (listener != null) {
            listener.onSeek(mp.getCurrentPosition());
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // resize fits the movie only when both sizes are above 0, so a 0-by-0 report leaves the
        // texture filling the view.
        videoWidth = width;
        videoHeight = height;
        resize();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The player has no output until this runs, though preparation can go ahead without a
        // surface.
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
