package com.sellenor.afriquelive.config;

import android.os.Bundle;

public class Messages {
	
	private int mMsgId = -1;

	private Bundle mPayload;

	/**
	 * The payload always repeats the id under MSG_ID, so a message built from an id alone still
	 * returns a non-null payload.
	 */
	public Messages(int i_msgId) {
		mMsgId = i_msgId;
		mPayload = new Bundle();

		Bundle data = new Bundle();
		data.putInt("MSG_ID", mMsgId);

		mPayload.putInt("MSG_ID", mMsgId);
		mPayload.putBundle("PAYLOAD", data);
	}

	public Messages(int i_msgId, Bundle i_payload) {
		mMsgId = i_msgId;
		mPayload = new Bundle();
		
		mPayload.putInt("MSG_ID", mMsgId);		
		mPayload.putBundle("PAYLOAD", i_payload);
	}

	/**
	 * Obtient l'identifiant de ce message.
	 * @return	l'identifiant de ce message.
	 */
	public int getId() {
		return mMsgId;
	}

	/**
	 * Obtient les donnees contenue dans le 
	 * message.
	 * @return	les donnees contenue dans le message.
	 */
	public Bundle getPayload() {
		// Returns null only when the two-argument constructor received a null payload.
		Bundle data = mPayload.getBundle("PAYLOAD");
		if(null != data) {
			return data;
		}
		
		return null;
	}
}
