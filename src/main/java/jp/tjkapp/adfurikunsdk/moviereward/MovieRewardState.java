/*
 * Records as flags which playback events happened for one MovieData, then replays them to an
 * AdfurikunMovieListener. dispatchEvents posts a task to the current activity's UI thread that
 * fires start, finish, failure and close, in that order, for each flag that is set. reset clears
 * the data and flags for the next ad.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

class MovieRewardState {

    private MovieData movieData;
    private boolean startedPlaying = false;
    private boolean finishedPlaying = false;
    private boolean failedPlaying = false;
    private boolean adClosed = false;

    public void reset() {
        movieData = null;
        startedPlaying = false;
        finishedPlaying = false;
        failedPlaying = false;
        adClosed = false;
    }

    public MovieData getMovieData() {
        return movieData;
    }

    public void setMovieData(MovieData movieData) {
        this.movieData = movieData;
    }

    public boolean isStartedPlaying() {
        return startedPlaying;
    }

    public void setStartedPlaying(boolean startedPlaying) {
        this.startedPlaying = startedPlaying;
    }

    public boolean isFinishedPlaying() {
        return finishedPlaying;
    }

    public void setFinishedPlaying(boolean finishedPlaying) {
        this.finishedPlaying = finishedPlaying;
    }

    public boolean isFailedPlaying() {
        return failedPlaying;
    }

    public void setFailedPlaying(boolean failedPlaying) {
        this.failedPlaying = failedPlaying;
    }

    public boolean isAdClosed() {
        return adClosed;
    }

    public void setAdClosed(boolean adClosed) {
        this.adClosed = adClosed;
    }

    public void dispatchEvents(final AdfurikunMovieListener listener) {
        Activity activity = AdfurikunSdk.getCurrentActivity();
        // With no current activity or listener nothing is dispatched, and the flags stay set.
        if (activity == null || listener == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flags and movieData are read when the task runs, not when dispatchEvents is
                // called. A reset or setter call before the task runs changes what is sent.
                if (isStartedPlaying()) {
                    listener.onStartPlaying(movieData);
                }
                if (isFinishedPlaying()) {
                    listener.onFinishedPlaying(movieData);
                }
                if (isFailedPlaying()) {
                    listener.onFailedPlaying(movieData);
                }
                if (isAdClosed()) {
                    listener.onAdClose(movieData);
                }
            }
        });
    }
}
