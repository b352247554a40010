/*
 * Keeps the Activity passed to OnCreate in a static field and resets a status to 0. IsLogIn
 * returns false, and the login, share and result methods have empty bodies.
 */
package org.elmeria;

import android.app.Activity;
import android.content.Intent;

public
class GXPFacebook
{
	static private String TAG = "GXPFacebook";

	public static Activity m_Activity;
	private int m_Result;

	public
	void OnCreate (Activity a)
	{
		m_Activity = a;
		m_Result = 0;
	}

	public
	void LogIn()
	{
	}

	public
	int GetStatus()
	{
		return m_Result;
	}

	public
	boolean IsLogIn()
	{
		return false;
	}

	public
	void ShareDialog (String caption, String url)
	{
	}
	
	public
	void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
