/*
 * Wraps a nend native ad client for one Activity. OnCreate stores the Activity, builds the client
 * and starts a load at once. The shared callback then fills cached link, image, title and text
 * strings and a success flag, which callers poll through the getters. NativeAdOpenUrl opens the
 * cached link on the UI thread. The video fields only hold flags that CreateViodeoAd sets and the
 * getters read back. The banner, lifecycle and ShowVideoAd methods have empty bodies.
 */
package org.elmeria;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.PopupWindow;

import net.nend.android.NendAdNative;
import net.nend.android.NendAdNativeClient;

public
class GXPAdNend
{
	static private String TAG = "GXPAdNend";

	PopupWindow		m_popupWindow = null;
	Activity		m_Activity;

    int								mRewardedVideoRewardType;
    int								mRewardedVideoRewardStatus;
    int								mRewardedVideoRewardShowStatus;
    boolean 						mRewardedVideoBusy;
    boolean							mRewardedVideoShow;

	public
	void OnCreate (Activity a)
	{
		m_Activity = a;
		CreateNativeAd ();
	}
	
	public
	void Initialize (String sID)
	{
	}
	
	public
	void OnDestroy ()
	{
	}

	public
	void OnPause ()
	{
	}

	public
	void OnResume ()
	{
	}

	void loadRewardedVideoAd (boolean show)
    {
        // Records status 1 and the show flag only; no ad request is made here.
        mRewardedVideoRewardStatus = 1;
        mRewardedVideoShow = show;
    }
    
    public
    void CreateViodeoAd ()
    {
    	// Runs before the resets so VideoAdBusy reads false and VideoAdPlaying reads 0 right after
    	// creation.
    	loadRewardedVideoAd (false);
    	mRewardedVideoBusy = false;
    	mRewardedVideoRewardShowStatus = 0;
    }

    public
	void ShowVideoAd ()
    {
    }

    public
    int VideoAdPlaying ()
    {
    	return mRewardedVideoRewardShowStatus;
    }

    public
    boolean VideoAdBusy ()
    {
    	return mRewardedVideoBusy;
    }

    public
	int VideoAdReward ()
    {
    	return mRewardedVideoRewardType;
    }

    public
    int VideoAdRewardStatus ()
    {
    	return mRewardedVideoRewardType;
    }

    public
    void CreateBanner ()
    {
    }

    public
    void BannerShow ()
    {
    }

    public
    void Hide ()
    {
    }

    NendAdNativeClient 				mNative = null;

	/**
	 * Stays false until a load succeeds and is set false again on failure, so NativeAdOk is true
	 * only after onSuccess.
	 */
	boolean							mNativeLoadOk;
	/**
	 * These stay empty until the first successful load. A later failed load leaves the previous
	 * ad's values in place.
	 */
	String							mNativeAd_LinkUrl = "";
	String							mNativeAd_ImageUrl = "";
	String							mNativeAd_Title = "";
	String							mNativeAd_Text = "";


	/**
	 * The same listener object serves every loadAd call and writes straight into this instance's
	 * fields.
	 */
	private NendAdNativeClient.Callback mNativeAdListener = new NendAdNativeClient.Callback() {

        @Override
        public void onSuccess(final NendAdNative ad) {
			mNativeLoadOk = true;

            // Copies the ad's values into strings so the getters and NativeAdOpenUrl need no
            // reference to the ad object.
            mNativeAd_LinkUrl = ad.getClickUrl();
            mNativeAd_ImageUrl = ad.getAdImageUrl();
            mNativeAd_Title = ad.getTitleText();
            mNativeAd_Text = ad.getContentText();
        }

        @Override
        public void onFailure(final NendAdNativeClient.NendError error) {
            Log.d(TAG, "広告取得失敗:" + error);
			mNativeLoadOk = false;
        }
    };
    
    public 
    void CreateNativeAd ()
    {
    	Log.e (TAG, "CreateNativeAd");
		// Cleared before the new client loads, so NativeAdOk reads false until this load reports
		// success.
		mNativeLoadOk = false;
        mNative = new NendAdNativeClient(m_Activity.getApplicationContext(), 0, "YOUR_NEND_API_KEY");

    	NativeAdLoad ();
    }
    
    public 
    void NativeAdLoad ()
    {
        // mNative is null until CreateNativeAd has run, so calling this earlier does nothing.
        if (mNative != null)
        {
            mNative.loadAd(mNativeAdListener);
        }
    }
    
    public 
    boolean NativeAdOk ()
    {
    	return mNativeLoadOk;
    }
    
    public
    String NativeAdImageUrl ()
    {
    	return mNativeAd_ImageUrl;
    }
    
    public
    String NativeAdTitle ()
    {
    	return mNativeAd_Title;
    }
    
    public
    String NativeAdText ()
    {
    	return mNativeAd_Text;
    }

	public
	boolean NativeAdOpenUrl ()
	{
		// The browser launch is posted to the UI thread, so true is returned at once whether or
		// not an activity opens.
		m_Activity.runOnUiThread (new Runnable () {
			@Override
			public void run() {
				// With no successful load yet, this parses the empty string.
				Uri uri = Uri.parse(mNativeAd_LinkUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try
				{
					// Any launch failure, such as no app handling the link, is swallowed here.
					m_Activity.startActivity(intent);
				} catch (Exception e)
				{
				}				
			}});		
		return true;
	}

}
