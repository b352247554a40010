package org.elmeria;

import android.content.DialogInterface;

/**
 * Records that the exit dialog was dismissed by any means, including back key or outside touch.
 */
class ExitDlgDismissCallBack implements DialogInterface.OnDismissListener
{
	public boolean m_Push = false;
	/**
	 * Called by each GXPExitDialog, so every dialog starts with the flag clear.
	 */
	public void Init() { m_Push = false; }

	@Override
	public void onDismiss(final DialogInterface dialog)
	{
		m_Push = true;
	}
}
