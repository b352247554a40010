/*
 * Drives the ad SDKs for one activity. OnCreate registers the app with Google Mobile Ads, then
 * builds an Adfurikun banner, rewarded video, interstitial and native ad. The On* lifecycle
 * methods relay activity events to these objects and skip any that are still null. Show calls post
 * their view work to the UI thread with runOnUiThread. SDK listener callbacks record outcomes in
 * plain fields, which the game polls through the getters. OnCreate must run before any other
 * method, since every path uses m_Activity and the created ad objects.
 */
package org.elmeria;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.google.android.gms.ads.MobileAds;

import jp.tjkapp.adfurikunsdk.AdfurikunLayout;
import jp.tjkapp.adfurikunsdk.AdfurikunNativeAd;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieInter;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieInterListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieReward;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieRewardListener;
import jp.tjkapp.adfurikunsdk.moviereward.MovieInterData;
import jp.tjkapp.adfurikunsdk.moviereward.MovieRewardData;

public class GXPAdMob
{
//	for debug
    private static String TAG = "GXPAdMob";
    
	/**
	 * Context for every SDK call and runOnUiThread; set only in OnCreate.
	 */
	Activity m_Activity;
    PopupWindow m_popupWindow = null;
    
	// Banner
    private AdfurikunLayout adfurikunView = null;
    
	//	Reward video
	private AdfurikunMovieReward mReward = null;
	/**
	 * True from ShowVideoAd until the ad closes, fails or turns out not prepared; read through
	 * VideoAdBusy.
	 */
	boolean mRewardedVideoBusy;
	/**
	 * 0 after the SDK reports a prepared ad, -1 after a failed play.
	 */
	int mRewardedVideoRewardStatus;
	/**
	 * Reset to 0 by ShowVideoAd and set to 1 when playback finishes, so 1 means the latest show
	 * played to the end.
	 */
	int mRewardedVideoRewardType;
	/**
	 * 0 after a reset, 1 once playback starts, -1 when playback fails or no ad was prepared; read
	 * by VideoAdPlaying.
	 */
	int mRewardedVideoRewardShowStatus;
	boolean mRewardedVideoShow;

	//	Interstitial
	AdfurikunMovieInter mInter = null;
	/**
	 * Created with the field, so it already exists when CreateInterstitialAd attaches it.
	 */
	IntersAdListener instListener = new IntersAdListener();
	boolean mInterstitialBusy;
	/**
	 * Reset to 0 by ShowInterstitialAd and by a successful prepare, set to 1 when the ad closes.
	 */
	int mInterstitialStatus;
	boolean mInterstitialShow;

	//	Native
	AdfurikunNativeAd mNative = null;
	String mNativeAd_ImageUrl = "";
	String mNativeAd_LinkUrl = "";
	String mNativeAd_Title = "";
	String mNativeAd_Text = "";
	/**
	 * True when a native ad load finishes and false on a load error; the four strings keep the
	 * last loaded values even after an error.
	 */
	boolean mNativeLoadOk;

	public void OnCreate( Activity Activity )
	{
		m_Activity = Activity;

		// タグ（広告枠）の登録
		Initialize("YOUR_ADMOB_APP_ID");

		// バナー広告の設定
		CreateBanner("YOUR_ADMOB_BANNER_UNIT_ID");
		
		CreateViodeoAd();

		CreateInterstitialAd();

		CreateNativeAd();
	}

	/**
	 * Start and stop go only to video and interstitial; the banner is relayed only on resume,
	 * pause and destroy.
	 */
	public void OnStart()
	{
		OnStartViodeoAd();

		OnStartInterstitialAd();
	}

	public void OnStop()
	{
		OnStopViodeoAd();

		OnStopInterstitialAd();
	}

	public void OnResume()
	{
		OnResumeBannerAd();

		OnResumeViodeoAd();

		OnResumeInterstitialAd();
	}

	public void OnPause()
	{
		OnPauseBannerAd();

		OnPauseViodeoAd();

		OnPauseInterstitialAd();
	}

	public void OnDestroy()
	{
		OnDestroyBannerAd();

		OnDestroyViodeoAd();

		OnDestroyInterstitialAd();
	}
	
	//	Initialize function
	public void Initialize( String TagNum )
	{
		// Registers the app with Google Mobile Ads using the given id.
		MobileAds.initialize( m_Activity, TagNum );
	}


	public void CreateBanner( String TagNum )
	{
		Log.e( TAG, "CreateBanner" );

		// レイアウトの大きさを決める（下部表示・大きさを画面に合わせて表示する）
		// 画面の解像度からdpiを計算(Metrics)する
		DisplayMetrics metrics = m_Activity.getResources().getDisplayMetrics();
		// dpiの導出(160dpi基準の現在dpi)
		float ScaleDpi = metrics.density;
		// Banner height in density-independent pixels, converted to pixels below: density 2.0
		// gives 100 px, and 1.5 gives 75 px.
		final float AdHeightDp = 50;
		//	実際の広告の高さを取得する
		int AdHeight = (int)(ScaleDpi * AdHeightDp);
		//	サイズ指定
		FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, // width
				AdHeight); // height
		
		// Full-width strip anchored at bottom center. addContentView adds it over the Unity
		// content without replacing that content.
		layoutParam.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;	   // layout location

		// Banner生成(広告枠の登録をする)
		adfurikunView = new AdfurikunLayout(m_Activity.getApplicationContext());
		m_Activity.addContentView(adfurikunView, layoutParam);
		
		adfurikunView.setAdfurikunAppKey("YOUR_ADFURIKUN_BANNER_APP_ID");
		adfurikunView.startRotateAd();
		adfurikunView.setTransitionType(4);
		
		// Starts hidden even though rotation has already started; Show makes it visible.
		adfurikunView.setVisibility(View.GONE);
	}

	
	//	Banner lifecycle
	public void OnPauseBannerAd()
	{
		if (adfurikunView != null) adfurikunView.onPause();
	}
	public void OnResumeBannerAd()
	{
		if (adfurikunView != null) adfurikunView.onResume();
	}
	public void OnDestroyBannerAd()
	{
		if (adfurikunView != null) adfurikunView.onDestroy();
	}


	/**
	 * Views may only be changed on the UI thread, so the change is posted there; without a banner
	 * this is a no-op.
	 */
	public void Show()
	{
		if (adfurikunView == null)
		{
			return;
		}
		
		//	UIスレッドで表示する
		m_Activity.runOnUiThread(new Runnable()
	    {
	        public void run()
	        {
	    		adfurikunView.setVisibility(View.VISIBLE);
	        }
	    });
	}
	public void Hide()
	{
		if (adfurikunView == null)
		{
			return;
		}
		
		m_Activity.runOnUiThread(new Runnable()
	    {
	        public void run()
	        {
	    		adfurikunView.setVisibility(View.GONE);
	    		// Also asks the banner for its next ad while it is hidden.
	    		adfurikunView.nextAd();
	        }
	    });
	}

	

	//	Create viode ad
	public void CreateViodeoAd()
	{
		Log.e( TAG, "CreateViodeoAd" );

		// Listener callbacks only write fields; outcomes are learned by polling VideoAdBusy,
		// VideoAdPlaying and VideoAdReward.
		AdfurikunMovieRewardListener adListener = new AdfurikunMovieRewardListener()
		{

			@Override
			public void onPrepareSuccess()
			{
				mRewardedVideoRewardStatus = 0;
				Log.e( TAG, "VideoAdListener::onPrepareSuccess" );
			}

			@Override
			public void onStartPlaying(MovieRewardData movieRewardData)
			{
				Log.e( TAG, "VideoAdListener::onStartPlaying" );
				mRewardedVideoRewardShowStatus = 1;
			}

			@Override
			public void onFinishedPlaying(MovieRewardData movieRewardData)
			{
				Log.e( TAG, "VideoAdListener::onFinishedPlaying" );
				mRewardedVideoRewardType = 1;
			}

			@Override
			public void onFailedPlaying(MovieRewardData movieRewardData)
			{
				Log.e( TAG, "VideoAdListener::onFailedPlaying" );

				// Failure ends the show: the busy and show flags drop so pollers stop waiting, and
				// -1 marks the failure.
				mRewardedVideoRewardStatus = -1;
				mRewardedVideoRewardShowStatus = -1;
				mRewardedVideoBusy = false;
				mRewardedVideoShow = false;
			}

			@Override
			public void onAdClose(MovieRewardData movieRewardData)
			{
				Log.e( TAG, "VideoAdListener::onAdClose" );
				// Closing clears busy but leaves mRewardedVideoRewardType, so a finished video
				// still reads 1 after close.
				mRewardedVideoBusy = false;
				mRewardedVideoShow = false;
			}
		};

		// Activityから広告を出す場合は、Activityを渡してあげる
		mReward = new AdfurikunMovieReward("YOUR_ADFURIKUN_REWARD_APP_ID", m_Activity);
		mReward.setAdfurikunMovieRewardListener(adListener);

		mRewardedVideoBusy = false;
		mRewardedVideoRewardShowStatus = 0;
		
	}

	public void OnStartViodeoAd()
	{
		if (mReward != null) mReward.onStart();
	}
	public void OnStopViodeoAd()
	{
		if (mReward != null) mReward.onStop();
	}
	public void OnPauseViodeoAd()
	{
		if (mReward != null) mReward.onPause();
	}
	public void OnResumeViodeoAd()
	{
		if (mReward != null) mReward.onResume();
	}
	public void OnDestroyViodeoAd()
	{
		if (mReward != null) mReward.onDestroy();
	}
		
	/**
	 * Resets state on the calling thread before posting, so a poll right after this sees busy and
	 * no stale reward; the prepared check and play run on the UI thread. Example: if no ad is
	 * ready, busy becomes false and VideoAdPlaying returns -1 without any listener call.
	 */
	public void ShowVideoAd()
	{
	    Log.w( TAG, String.format("ShowVideoAd"));
		mRewardedVideoBusy = true;
		mRewardedVideoRewardType = 0;
		mRewardedVideoRewardShowStatus = 0;
		
		m_Activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if ( mReward.isPrepared() )
			    {
				    Log.w( TAG, String.format("ShowVideoAd Play"));
					mReward.play();
			    }
			    else
			    {
					mRewardedVideoBusy = false;
					mRewardedVideoRewardShowStatus = -1;
			    }
			}
		});
	}

	public int VideoAdPlaying()
	{
		return( mRewardedVideoRewardShowStatus );
	}

	public boolean VideoAdBusy()
	{
		return( mRewardedVideoBusy );
	}

	public int VideoAdReward()
	{
		return( mRewardedVideoRewardType );
	}

	public int VideoAdRewardStatus()
	{
		return( mRewardedVideoRewardType );
	}


	
	public void CreateInterstitialAd()
	{
		Log.e( TAG, "CreateInterstitialAd" );

		mInter = new AdfurikunMovieInter("YOUR_ADFURIKUN_INTER_APP_ID", m_Activity);
		mInter.setAdfurikunMovieInterListener(instListener);

		mInterstitialStatus = 0;
		mInterstitialBusy = false;
	}
	
	public void OnStartInterstitialAd()
	{
		if (mInter != null) mInter.onStart();
	}
	public void OnResumeInterstitialAd()
	{
		if (mInter != null) mInter.onResume();
	}
	public void OnPauseInterstitialAd()
	{
		if (mInter != null) mInter.onPause();
	}
	public void OnStopInterstitialAd()
	{
		if (mInter != null) mInter.onStop();
	}
	public void OnDestroyInterstitialAd()
	{
		if (mInter != null) mInter.onDestroy();
	}

	/**
	 * Only prepare and close change state here; start, finish and failure leave the fields as they
	 * are.
	 */
	public class IntersAdListener implements AdfurikunMovieInterListener
	{
		@Override
		public void onPrepareSuccess()
		{
			mInterstitialStatus = 0;
		}

		@Override
		public void onStartPlaying(MovieInterData movieInterData)
		{
			//	none
		}

		@Override
		public void onFinishedPlaying(MovieInterData movieInterData)
		{
			// none
		}

		@Override
		public void onFailedPlaying(MovieInterData movieInterData)
		{
			// none
		}

		@Override
		public void onAdClose(MovieInterData movieInterData)
		{
			// 1 tells pollers that the interstitial was shown and closed, and busy drops at the
			// same moment.
			mInterstitialStatus = 1;
			mInterstitialBusy = false;
		}

	}


	/**
	 * Sets busy before posting to the UI thread. If no ad is prepared, busy is cleared and the
	 * status stays 0, so 0 with busy false means nothing was shown.
	 */
	public void ShowInterstitialAd()
	{
	    Log.w( TAG, String.format("ShowInterstitialAd"));
		mInterstitialBusy = true;
		mInterstitialStatus = 0;

		m_Activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if ( mInter.isPrepared() )
				{
					mInter.play();
				}
				else
				{
					mInterstitialBusy = false;
				}
			}
		});
	}

	public boolean InterstitialAdBusy()
	{
		return( mInterstitialBusy );
	}

	public int InterstitialAdStatus()
	{
		return( mInterstitialStatus );
	}

	// Native ad
	public void CreateNativeAd()
	{
		Log.e( TAG, "CreateNativeAd" );

		mNativeLoadOk = false;

		// mNativeAdListener is a field initializer, so it is already set when this constructor
		// call runs.
		mNative = new AdfurikunNativeAd( m_Activity, "YOUR_ADFURIKUN_NATIVE_APP_ID", mNativeAdListener );
		// Loading starts right away; NativeAdOk stays false until onNativeAdLoadFinish runs.
		NativeAdLoad();
	}

	//	Load
	public void NativeAdLoad()
	{
		// A no-op before CreateNativeAd.
		if( mNative != null )
		{
			mNative.getNativeAd();
		}
	}

	//	OK
	public boolean NativeAdOk()
	{
		return mNativeLoadOk;
	}

	//	Image Url
	public String NativeAdImageUrl()
	{
		return mNativeAd_ImageUrl;
	}

	//	Title
	public String NativeAdTitle()
	{
		return mNativeAd_Title;
	}

	// Text
	public String NativeAdText()
	{
		return mNativeAd_Text;
	}

	// OpneUrl
	public boolean NativeAdOpenUrl()
	{
		// Returns true as soon as the open is posted, whatever the outcome. It uses the link of
		// the last loaded ad, or "" if none has loaded. Any exception from startActivity is caught
		// here and skips recClick.
		m_Activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( mNativeAd_LinkUrl ));
				intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

				try
				{
					m_Activity.startActivity(intent);             // URL先へ飛ぶ
					if( mNative != null )
					{
						// The click is recorded only after startActivity returned without
						// throwing.
						mNative.recClick();
					}
				}
				catch( Exception e )
				{
					//	
				}
			}
		});
	    return true;
	}

	private AdfurikunNativeAd.OnAdfurikunNativeAdListener mNativeAdListener = new AdfurikunNativeAd.OnAdfurikunNativeAdListener()
	{
		@Override
		public void onNativeAdLoadFinish(AdfurikunNativeAd.AdfurikunNativeAdInfo data, String errors)
		{
			// Stores the ad's fields; the errors argument is not checked, so any finish counts as
			// success.
			mNativeLoadOk = true;
			mNativeAd_LinkUrl = data.link_url;
			mNativeAd_ImageUrl = data.img_url;
		    mNativeAd_Title = data.title;
		    mNativeAd_Text = data.text;
		}

		@Override
		public void onNativeAdLoadError(int code, String message)
		{
			// The previous strings stay in place; only the flag reports the error.
			mNativeLoadOk = false;
		}
	};

}
