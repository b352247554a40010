/*
 * Helpers that act through Unity's current Activity. They check whether a package is installed,
 * launch a view or send intent, and return storage directory paths. Each method reads
 * UnityPlayer.currentActivity on every call, so these work only while Unity has a current
 * Activity.
 */
package org.elmeria;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public
class GXPNative
{
	static private String TAG = "GXPNative";

	public ExitDlgButtonCallBack m_ExitCallOk;
	public ExitDlgButtonCallBack m_ExitCallCan;
	public AlertDialog.Builder m_ExitDlg;

//チェック対象のアプリがインストールされているか返す
	public
	boolean CheckInstallApp (String packageName)
	{
		PackageManager manager = UnityPlayer.currentActivity.getPackageManager();
		ApplicationInfo appInfo = null;
		try
		{
			appInfo = manager.getApplicationInfo (
				packageName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e)
		{
			// A missing package surfaces as NameNotFoundException, which is the "not installed"
			// answer.
			return false;
		}
		if (appInfo == null)
		{
			// インストールされていない
			return false;
		}
		return true;
	}

	//  URIをACTION_VIEWで開く
	public
	void RunApp (String app, String parm)
	{
		Log.w (TAG, "RunApp(" + app + parm + ")");
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		// The two parts are joined with no separator, e.g. "foo:" and "bar" give the URI
		// "foo:bar".
		i.setData(Uri.parse(app + parm));
		// If no app handles the URI, ActivityNotFoundException is not caught here and reaches the
		// caller.
		UnityPlayer.currentActivity.startActivity(i);
	}
	
	public
	void RunAppSend (String packageName, String message, String imageUri)
	{
		Log.w (TAG, "RunAppSend");
		Intent intent = new Intent();
		//アクションを設定
		intent.setAction(Intent.ACTION_SEND);
		// Targeting one package sends the intent straight to that app with no chooser.
		intent.setPackage(packageName);
		//メッセージを添付
		intent.putExtra(Intent.EXTRA_TEXT, message);
		//画像を添付
		if( imageUri.length()>0 )
		{
			// imageUri must not be null; passing "" skips this block and sends only the text, with
			// no MIME type set.
			intent.setType("image/png");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
		}
		//アクティビティを起動(シェア画面を表示)
		UnityPlayer.currentActivity.startActivity(intent);
	}

	public
	String GetLocalDataPath ()
	{
		return UnityPlayer.currentActivity.getFilesDir ().getPath ();
	}

	public
	String GetExternalLocalStoragePath ()
	{
		return Environment.getExternalStorageDirectory ().getPath ();
	}

	public
	String GetExternalFilesPath ()
	{
		// getExternalFilesDir returns null when that storage is unavailable, and getPath would
		// then throw.
		return UnityPlayer.currentActivity.getExternalFilesDir (null).getPath ();
	}

	public
	String GetExternalLocalStoragePublicPath ()
	{
		String state = Environment.getExternalStorageState ();

		// Callers must check for "" rather than a path when external storage is not mounted for
		// writing.
		if (!Environment.MEDIA_MOUNTED.equals (state))
		{
			// ストレージがマウントされていない
			return "";
		}
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals (state))
		{
			// ストレージはあるがread onlyになっている
			return "";
		}

		return Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_PICTURES).getPath ();
	}
}
