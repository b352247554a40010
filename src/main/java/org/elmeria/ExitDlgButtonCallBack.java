/*
 * Records whether a dialog button was clicked, so polling code can read m_Push after Init clears
 * it.
 */
package org.elmeria;

import android.content.DialogInterface;

class ExitDlgButtonCallBack implements DialogInterface.OnClickListener
{
	public boolean m_Push;

	public void Init()
	{
		m_Push = false;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int id) {
		m_Push = true;
	}

}
