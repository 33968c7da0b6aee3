/*
 * Channels DAO that keeps the context it was built with.
 */
package com.sellenor.afriquelive;

import android.content.Context;

import com.sellenor.afriquelive.models.dao.ChannelsDao;

public class MyChannelsDao extends ChannelsDao {

	private static final String TAG = "com.sellenor.afriquelive.MyChannelsDao";
	
	Context mContext = null;
	
	public MyChannelsDao(Context context) {
		super(context);
		mContext = context;
	}
}
