/*
 * Contract for a screen that turns a channel's feed entries into a layout for the board, holds the
 * current category and code, and exposes a Handler and the channel list's scrolling state.
 */
package com.sellenor.africanews.interfaces;

import android.os.Handler;
import android.widget.RelativeLayout;

import com.sellenor.africanews.adapters.ChannelHolder;

import java.util.ArrayList;
import java.util.HashMap;

public interface FeedBoard {
	RelativeLayout addFeedListToBoard(ChannelHolder chan_holder,
			ArrayList<HashMap<String, String>> feedList, String channelName,
			String domainName, String category, boolean isChannelListScrolling);

	public String getCategory();

	public void updateLaunchCount();
	
	public void setCategory(String category);
	
	public void setCode(String code);
	
	public Handler getHandler();
	
	public boolean isChannelListScrolling();
}
