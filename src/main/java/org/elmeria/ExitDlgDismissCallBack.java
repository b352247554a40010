package org.elmeria;

import android.content.DialogInterface;

/**
 * Records that the exit dialog was dismissed by any means, including back key or outside touch.
 */
class ExitDlgDismissCallBack implements DialogInterface.OnDismissListener
{
	public boolean m_Push = false;
	/**
	 * Never called from the activity, so once the dialog is dismissed the flag stays true for
	 * every later dialog.
	 */
	public void Init() { m_Push = false; }

	@Override
	public void onDismiss(final DialogInterface dialog)
	{
		m_Push = true;
	}
}
