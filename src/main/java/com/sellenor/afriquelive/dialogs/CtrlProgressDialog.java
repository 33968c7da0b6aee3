/*
 * Spinner progress dialog that the back key hides, then reports through mHandler, if set, as a
 * message whose data carries MSG_ID 104.
 */
package com.sellenor.afriquelive.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class CtrlProgressDialog extends ProgressDialog {
	
	Handler mHandler;
	
	public CtrlProgressDialog(Context context) {
		super(context);
		
		setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, but onBackPressed is overridden, so back still hides it.
		setCancelable(false);
	}
	
	
	/**
	 * Sur l'evenement back du mobile.
	 */
	@Override
	public void onBackPressed() {		
		hide();
		if(null != mHandler) {
			Message msg = mHandler.obtainMessage();

			Bundle data = new Bundle();
			data.putInt("MSG_ID", 104);

			msg.setData(data);

			mHandler.sendMessage(msg);
		}
	}
}
