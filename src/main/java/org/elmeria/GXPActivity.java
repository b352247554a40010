/*
 * Extends the Unity native activity with public methods that game code calls or polls, returning
 * plain flags, ints or strings. onCreate builds one reusable exit dialog and the plugin helpers.
 * It forwards lifecycle events to m_GXPAdMob and activity results to m_GXPPlayGame and
 * m_GXPFacebook. Callbacks store the results of asynchronous work (dialog buttons, permission
 * requests, the back key) in fields that the GXP getters read, so callers start an action and then
 * poll. The static m_Activity points at the newest created instance and is what the helpers pass
 * to Android APIs.
 */
package org.elmeria;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ShareCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.File;

/**
 * ActivityにPlugによる制御をプラスするためのクラス
 * プラグインの内容に合わせて拡張する
 */
public class GXPActivity extends UnityPlayerNativeActivity
{	
	private static String TAG = "GXPActivity";
	
	/**
	 * 1 while the back key is held down and 0 after it is released; written by dispatchKeyEvent
	 * and read by GXPBackKeyPush. Being static, it is shared by all instances.
	 */
	public static int m_BackKeyPush;

	//	for ExitDialog
	public Dialog m_Dlg;
	/**
	 * Built once in onCreate; m_Dlg is the dialog created from it and is shown again on each
	 * GXPExitDialog call rather than rebuilt.
	 */
	public AlertDialog.Builder m_ExitDlg;
	/**
	 * OK and CANCEL each get their own callback object, so clicks on them can be told apart by
	 * polling their separate m_Push flags.
	 */
	public ExitDlgButtonCallBack m_ExitCallOk;
	public ExitDlgButtonCallBack m_ExitCallCan;
	public ExitDlgDismissCallBack m_ExitCallDismiss;

	/**
	 * Set in onCreate to the newest instance; the permission, dialog and share helpers pass it to
	 * Android instead of this.
	 */
	public static GXPActivity m_Activity = null;

	@Override
	protected void onCreate( Bundle savedInstance ) {
		super.onCreate( savedInstance );

		// Must be assigned before the builder below, which is constructed with m_Activity as its
		// context.
		m_Activity = this;

        m_ExitCallOk = new ExitDlgButtonCallBack();
		m_ExitCallCan = new ExitDlgButtonCallBack();
		m_ExitCallDismiss = new ExitDlgDismissCallBack();
        m_ExitDlg = new AlertDialog.Builder(  m_Activity );
		
		m_ExitDlg.setTitle( "EXIT" );
		m_ExitDlg.setMessage( "EXIT THIS GAME ?" );
		m_ExitDlg.setPositiveButton("OK", m_ExitCallOk );
		m_ExitDlg.setNegativeButton("CANCEL", m_ExitCallCan );
		
		m_ExitDlg.setOnDismissListener(m_ExitCallDismiss);
		
		//	button event listener
		m_ExitDlg.setOnKeyListener(
			new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					// Back closes the dialog through dismiss, which fires m_ExitCallDismiss, so
					// GXPExitDialogPushCancel reports it just like CANCEL. The listener returns
					// true for every key, so it consumes all keys while the dialog has focus.
					if (keyCode==KeyEvent.KEYCODE_BACK )
					{
						// m_Dlg is only assigned after this listener is set, which works because
						// keys reach the listener only once the dialog is shown.
						m_Dlg.dismiss();
					}
					return true;
				}
		});
		// Creating the dialog once lets the same listeners be reused; GXPExitDialog resets their
		// flags before each show.
		m_Dlg = m_ExitDlg.create();
							
		//	Ad setting
		m_GXPAdMob = new GXPAdMob();
		// Each helper receives this activity in OnCreate; of them, only m_GXPAdMob is given the
		// lifecycle callbacks below.
		m_GXPAdMob.OnCreate(this);

		m_GxpAdNend = new GXPAdNend();
		m_GxpAdNend.OnCreate(this);
		
		//	per plugin to here
		m_GXPPlayGame = new GXPPlayGame();
		m_GXPPlayGame.OnCreate(this);

		m_GXPFacebook = new GXPFacebook();
		m_GXPFacebook.OnCreate(this);
		
		m_BackKeyPush = 0;
	
        Log.e( TAG, "onCreate");
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        Log.w( TAG, String.format("onStart"));

       	m_GXPAdMob.OnStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        
        Log.w( TAG, String.format("onStop"));
        
        // AdMobへ引き渡す
        m_GXPAdMob.OnStop();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        Log.w( TAG, String.format("onRestart"));
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Log.w( TAG, String.format("onResume"));
        
        m_GXPAdMob.OnResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
        
        Log.w( TAG, String.format("onPause"));
        
        m_GXPAdMob.OnPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        Log.w( TAG, String.format("onDestroy"));
        
        m_GXPAdMob.OnDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.w( TAG, String.format("onActivityResult"));

        // Every result goes to both helpers without any filtering on requestCode here.
        m_GXPPlayGame.onActivityResult(requestCode, resultCode, data);

        // per plugin to here
        m_GXPFacebook.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);

        Log.w( TAG, String.format("onNewIntent"));

    }
    
	/**
	 * Tracks the back key's state in m_BackKeyPush without consuming it: the event still goes to
	 * super, so Unity receives it too. Other keys and other actions leave the flag unchanged.
	 */
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		int keyCode = event.getKeyCode();

		switch (event.getAction())
		{
		case KeyEvent.ACTION_DOWN:
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				m_BackKeyPush = 1;
			}
			break;
		case KeyEvent.ACTION_UP:
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				m_BackKeyPush = 0;
			}
			break;
		}
		
	    return super.dispatchKeyEvent(event);
	}

    
    //	Permission
	private static int REQUEST_PERMISSION = 10001;
	/**
	 * Value for GXPGetPermissionStatus: 0 initially or after a grant, 1 while a request is
	 * pending, -1 denied with a rationale suggested, -2 denied with none suggested, -3 a result
	 * for another request code.
	 */
	private static int mPermissionStatus = 0;
    /**
     * Checks storage write permission synchronously and never requests it; GXPRequestPermission
     * does that when this returns false.
     */
    public boolean GXPCheckPermission()
    {
		int permissionCheck = ActivityCompat.checkSelfPermission(m_Activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
		{
            Log.w( TAG, String.format("GXPCheckPermission Enable"));
			return true;
		}
		
        Log.w( TAG, String.format("GXPCheckPermission Disable"));
		return false;
    }
    
    public int GXPGetPermissionStatus()
    {
    	return mPermissionStatus;
    }
    
    public void GXPRequestPermission()
    {
    	// Marked pending before the request because the outcome arrives later in
    	// onRequestPermissionsResult, which overwrites this value.
    	mPermissionStatus = 1;
    	
        Log.w( TAG, String.format("GXPRequestPermission"));
        
        ActivityCompat.requestPermissions(m_Activity,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				REQUEST_PERMISSION);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode , String[] permissions , int[] grantResults)
	{
        Log.w( TAG, String.format("onRequestPermissionsResult(" + requestCode + ")" + (grantResults.length > 0 ? String.valueOf(grantResults[0]) : "")));
        if( requestCode == REQUEST_PERMISSION )
        {
        	// An empty grantResults array is not treated as granted and falls through to the
        	// rationale check.
        	if ( (grantResults.length > 0)
				&& (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
        	{
        		mPermissionStatus = 0;
			}
			else if ( ActivityCompat.shouldShowRequestPermissionRationale(m_Activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
        	{
				// Denied, and Android suggests showing a rationale before asking again.
				mPermissionStatus = -1;
			}
			else
			{
				// Denied with no rationale suggested.
				mPermissionStatus = -2;
			}
		}
		else
       {
			// Results for any request code other than REQUEST_PERMISSION still overwrite the
			// status, with -3.
			mPermissionStatus = -3;
		}
	}

    //	Exit Dialog function
    public void GXPExitDialog()
    {
        // All three flags are cleared on the calling thread before show is posted to the UI
        // thread, so a poll right after this call cannot see a result left from the previous
        // dialog.
        Log.w( TAG, String.format("ExitDialog"));
    	m_ExitCallOk.Init();
	    m_ExitCallCan.Init();
	    m_ExitCallDismiss.Init();
	    m_Activity.runOnUiThread(new Runnable()
	    {
	        public void run()
	        {
	        	m_Dlg.show();
	        }
	    });
    }
    /**
     * True once OK was clicked since the last GXPExitDialog.
     */
    public boolean GXPExitDialogPushOk()
    {
    	return m_ExitCallOk.m_Push;
    }
    public boolean GXPExitDialogPushCancel()
    {
	    // Dismissal counts as cancel, which covers the back key. AlertDialog also dismisses after
	    // any button, so after OK both pollers return true; check GXPExitDialogPushOk first.
	    if( true == m_ExitCallDismiss.m_Push )
	    {
	        Log.w( TAG, String.format("ExitDialog-dismiss"));
    		return true;
    	}
    	return m_ExitCallCan.m_Push;
    }
    public boolean GXPBackKeyPush()
    {
	    // True only while the back key is held.
	    return( 0 != m_BackKeyPush );
    }



//	AdMob
private GXPAdMob m_GXPAdMob;
/**
 * The methods in this group forward to m_GXPAdMob, which posts its own show and hide work to the
 * UI thread.
 */
public void GXPAdMobBannerAdShow()
{
	m_GXPAdMob.Show();
}
public void GXPAdMobBannerAdHide()
{
	m_GXPAdMob.Hide();
}
public void GXPAdMobVideoAdShow()
{
	m_GXPAdMob.ShowVideoAd();
}
/**
 * Codes come from GXPAdMob: 1 once playback has started, -1 after failure or when no ad was ready,
 * 0 otherwise.
 */
public int GXPAdMobVideoAdPlaying()
{
	return m_GXPAdMob.VideoAdPlaying();
}
public boolean GXPAdMobVideoAdBusy()
{
	return m_GXPAdMob.VideoAdBusy();
}
public int GXPAdMobVideoAdReward()
{
	return m_GXPAdMob.VideoAdReward();
}
public void GXPAdMobInterstitialAdShow()
{
	m_GXPAdMob.ShowInterstitialAd();
}
public boolean GXPAdMobInterstitialAdBusy()
{
	return m_GXPAdMob.InterstitialAdBusy();
}
public int GXPAdMobInterstitialAdStatus()
{
	return m_GXPAdMob.InterstitialAdStatus();
}
//	NativeAd
private GXPAdNend m_GxpAdNend;
/**
 * These native ad methods forward to m_GxpAdNend, not m_GXPAdMob.
 */
public void GXPAdMobNativeAdLoad()
{
	m_GxpAdNend.NativeAdLoad();
}
public boolean GXPAdMobNativeAdOk()
{
	return m_GxpAdNend.NativeAdOk();
}
public String GXPAdMobNativeAdImageUrl()
{
	return m_GxpAdNend.NativeAdImageUrl();
}
public String GXPAdMobNativeAdTitle()
{
	return m_GxpAdNend.NativeAdTitle();
}
public String GXPAdMobNativeAdText()
{
	return m_GxpAdNend.NativeAdText();
}
public boolean GXPAdMobNativeAdOpenUrl()
{
	return m_GxpAdNend.NativeAdOpenUrl();
}



//	PlayGames plugin select parameter
private GXPPlayGame m_GXPPlayGame;
/**
 * These wrappers pass their arguments unchanged to m_GXPPlayGame, which also receives every
 * onActivityResult call.
 */
public void GXPPlayGameConnect()
{
	m_GXPPlayGame.Connect();
}
public int GXPPlayGameConnectResult()
{
	return m_GXPPlayGame.ConnectResult();
}
public boolean GXPPlayGameIsSignIn()
{
	return m_GXPPlayGame.IsSignIn();
}
public void GXPPlayGameOpenLeaderboardsUI(String Id)
{
	m_GXPPlayGame.OpenLeaderboardsUI( Id );
}
public boolean GXPPlayGameLeaderboardsUIBusy()
{
	return m_GXPPlayGame.LeaderboardsUIBusy();
}

public void GXPPlayGameLeaderboardsSubmit(String Id, long Score)
{
	m_GXPPlayGame.LeaderboardsSubmit( Id, Score );
}
public void GXPPlayGameAchievementUnlock(String Id)
{
	m_GXPPlayGame.AchievementUnlock( Id );
}



//	Facebook plugin select parameter
private GXPFacebook m_GXPFacebook;
/**
 * Forwarded to m_GXPFacebook, which also receives every onActivityResult call.
 */
public boolean GXPFBIsLogIn()
{
	return m_GXPFacebook.IsLogIn();
} 

public void GXPFBLogIn()
{
	m_GXPFacebook.LogIn();
}

public int GXPFBGetStatus()
{
	return m_GXPFacebook.GetStatus();
}

//  Share
public void GXPFBShareDialog(String Message, String Image)
{
	m_GXPFacebook.ShareDialog( Message, Image );
}

/**
 * Opens the system share chooser with Message as text and attaches Image as a PNG stream only when
 * the path is non-empty and the file exists. For example, Image "" or a path to a missing file
 * gives type text/plain with only the message.
 */
public void GXPShare(String Message, String Image)
{
	ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(m_Activity);
    //  Androidが立ち上がっているApplecationの一覧を表示するのに必要
	builder.setChooserTitle( "Choose Send App" );
    //  以下に記載するcodeでテキストか、画像かを認識する
	builder.setText(Message);
	if ( Image.length() != 0 )
	{
		File imageFile = new File(Image);
		if(imageFile.exists())
		{
			builder.setStream(Uri.fromFile(imageFile));                // Uri を渡す
			builder.setType("image/png");                             // setStream() の時は setType() は必須
		}
		else
		{
			builder.setType("text/plain");
		}
	}
	else
	{
		builder.setType("text/plain");
	}
	builder.startChooser();
}


}
