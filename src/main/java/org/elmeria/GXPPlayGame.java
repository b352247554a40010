/*
 * Builds a Google games API client in OnCreate and exposes its progress as integers that callers
 * poll. mConnectResult is 0 when idle or connected, 1 while connecting, -1 on failure and -2 on
 * cancel. mLeaderBoardResult is 1 while the leaderboard screen is open, then 0, -1 or -2. Failures
 * that need user action launch a resolution activity, and the host must forward onActivityResult
 * to reconnect or record the failure. OnCreate must run first, because most methods use the client
 * without a null check. Score submits and achievement unlocks are skipped unless a player is
 * signed in.
 */
package org.elmeria;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public
class GXPPlayGame
{
	static private String TAG = "GXPPlayService";
	
	Activity m_Activity;
	private GoogleApiClient mGoogleApiClient = null;

	private int mConnectResult = 0;
	/**
	 * Request codes that let onActivityResult tell connection resolutions apart from the
	 * leaderboard screen.
	 */
	private static final int CODE_GOOGLECONNECT = 10000;
	private static final int CODE_GOOGLESERVICE = 10001;
	private static final int CODE_LEADERBOARDS = 11000;
	/**
	 * True while a resolution activity is showing, so a second failure callback cannot launch
	 * another one. onActivityResult clears it, or a failed launch does.
	 */
	private boolean mIntentInProgress = false;

	private int mLeaderBoardResult = 0;

	public
	void OnCreate (Activity a)
	{
		m_Activity = a;

		mConnectResult = 0;
		mLeaderBoardResult = 0;

		GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks()
		{
			@Override
			public void onConnected(Bundle connectionHint) {
				Log.e (TAG, "onConnected");
				// Zero means both success and idle, so callers cannot tell the two apart from
				// ConnectResult alone.
				mConnectResult = 0;
			}

			@Override
			public void onConnectionSuspended(int cause) {
				Log.e (TAG, "onConnectionSuspended");
				if (mGoogleApiClient != null) {
					// Reconnects after a suspension without changing mConnectResult, so callers
					// keep seeing 0.
					mGoogleApiClient.connect();
				}
			}
		};
		GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener()
		{
			@Override
			public void onConnectionFailed(ConnectionResult result) {
				// Defaults to -1 and is refined to -2 for CANCELED. During a resolution it stays
				// -1 until onConnected sets 0 after a successful retry.
				mConnectResult = -1;
				int errorCode = result.getErrorCode();
				String errorMessage = result.getErrorMessage();
				Log.e (TAG, "onConnectionFailed(" + errorMessage + ")[" + errorCode + "]");
				if (errorCode == ConnectionResult.CANCELED )
				{
					mConnectResult = -2;
				}
				// Sign-in needs hasResolution() here; the RESOLUTION_REQUIRED branch below
				// launches without that check.
				if (errorCode == ConnectionResult.SIGN_IN_REQUIRED && !mIntentInProgress && result.hasResolution())
				{
					//Googleクライアントに接続失敗
					try
					{
						mIntentInProgress = true;
						result.startResolutionForResult(m_Activity, CODE_GOOGLECONNECT);
					} catch (IntentSender.SendIntentException e)
					{
						mIntentInProgress = false;
						// If the resolution intent cannot be sent, the code retries the connection
						// directly, and any new failure comes back through this listener.
						mGoogleApiClient.connect();
					}
				}
				if( errorCode == ConnectionResult.RESOLUTION_REQUIRED && !mIntentInProgress )
				{
					//Googleサービスに接続失敗
					try
					{
						mIntentInProgress = true;
						result.startResolutionForResult(m_Activity,CODE_GOOGLESERVICE);
					} catch (IntentSender.SendIntentException e)
					{
						mIntentInProgress = false;
						mGoogleApiClient.connect();
					}
				}
			}
		};


		// The client is only built here; nothing connects until Connect is called.
		mGoogleApiClient = new GoogleApiClient.Builder(m_Activity)
			.addConnectionCallbacks (connectionCallbacks)
			.addOnConnectionFailedListener (onConnectionFailedListener)
			.addApi (Games.API)
			.addScope (Games.SCOPE_GAMES)
			.build ();

    }

    public
    void OnStop ()
    {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }
	
    public
    void OnPause ()
    {
    }
    
    public
    void OnResume ()
    {

	}

    public
	void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e (TAG, "onActivityResult(" + requestCode + ")" + resultCode);
		if (requestCode == CODE_GOOGLECONNECT || requestCode == CODE_GOOGLESERVICE) {
			// Cleared for both resolution codes, so a later failure may launch a new resolution.
			mIntentInProgress = false;
			if (resultCode == Activity.RESULT_OK) {
				// A retry after the user resolves; success arrives through onConnected, which sets
				// 0.
				mGoogleApiClient.connect();
			}
			else
			{
				mConnectResult = -1;
			}
		}

		// Any other result code, such as reconnect required, ends the screen as an error.
		if (requestCode == CODE_LEADERBOARDS) {
			if (resultCode == Activity.RESULT_CANCELED) {
				mLeaderBoardResult = -2;	// キャンセルで終了
			}
			else if (resultCode == Activity.RESULT_OK)
			{
				mLeaderBoardResult = 0; // 正常終了
			}
			else
			{
				mLeaderBoardResult = -1;	// 何かエラー
			}
		}
	}

    public
    void Connect ()
    {
    	// 1 means connecting; onConnected later sets it to 0. A client already connected gets no
    	// onConnected again, so it is 0 at once.
    	mConnectResult = mGoogleApiClient.isConnected() ? 0 : 1;
        mGoogleApiClient.connect();
    }

    public
    int ConnectResult ()
    {
    	// 0 : まだ何もやってない, 接続成功
		// 1 : 接続処理中
    	// -1 : 失敗
    	// -2 : キャンセル

    	return mConnectResult;
    }

    public
    boolean IsSignIn () 
    {
    	if (!mGoogleApiClient.isConnected ())
    	{
			Log.e (TAG, "IsSignIn -- not connect");
    		return false;
    	}
    	// A connected client with no current player counts as not signed in.
    	return Games.Players.getCurrentPlayer (mGoogleApiClient) != null;
    }

    public
    void OpenLeaderboardsUI (String id)
    {
		Log.e (TAG, "OpenLeaderboardsUI");
		// Reset first so a not-connected call ends at -1, which makes LeaderboardsUIBusy false and
		// tells the caller it failed.
		mLeaderBoardResult = 0;
		if (!mGoogleApiClient.isConnected ())
		{
			mLeaderBoardResult = -1;	// 何かエラー
			Log.e (TAG, "OpenLeaderboardsUI -- not connect");
			return;
		}
    	// Set before the screen launches; onActivityResult with CODE_LEADERBOARDS replaces it with
    	// 0, -1 or -2.
    	mLeaderBoardResult = 1;

    	// An empty id opens the list of all leaderboards; a null id would throw here.
    	if( id.length()<=0 )
    	{
    		m_Activity.startActivityForResult (Games.Leaderboards.getAllLeaderboardsIntent (mGoogleApiClient),CODE_LEADERBOARDS);
    	}
    	else
    	{
    		m_Activity.startActivityForResult (Games.Leaderboards.getLeaderboardIntent (mGoogleApiClient, id),CODE_LEADERBOARDS);
    	}
    }

    public
    boolean LeaderboardsUIBusy ()
    {
		return mLeaderBoardResult == 1;
    }

    public
    void LeaderboardsSubmit (String id, long score)
    {
    	if (!IsSignIn ())
    	{
    		return;
    	}
    	// Fire-and-forget: no result is tracked, so callers cannot learn whether the score was
    	// accepted.
    	Games.Leaderboards.submitScore (mGoogleApiClient,id,score);
    }

    public
    void AchievementUnlock (String id)		
    {
		Log.e (TAG, "AchievementUnlock0");
    	if (!IsSignIn ())
    	{
    		return;
    	}
		Log.e (TAG, "AchievementUnlock1");
    	// Like score submission, the unlock is sent with no result kept and is silently skipped
    	// when no player is signed in.
    	Games.Achievements.unlock (mGoogleApiClient, id);
    }

}
