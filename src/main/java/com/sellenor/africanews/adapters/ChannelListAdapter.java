/*
 * Supplies ListView rows for channels, each row holding one board of feeds. getView reuses a row's
 * ChannelHolder through the view tag and reads the channel's feeds, name, category, code and first
 * feed link from its map. It then asks the FeedBoard to build the feed list view. The returned
 * view is moved into the row's container, and the holder records which channel it now shows.
 */
package com.sellenor.africanews.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sellenor.africanews.R;
import com.sellenor.africanews.interfaces.FeedBoard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelListAdapter extends BaseAdapter {
	private final String TAG = ChannelListAdapter.class.getName();
	private Context mContext;
    /**
     * Each map holds "feeds" (a list of feed maps), "name", "category" and "code".
     */
    ArrayList<HashMap<String, Object>> mChannels ;
    private LayoutInflater inflater=null;
     FeedBoard mChannelFragment;
	public ChannelListAdapter(Context ctxt, ArrayList<HashMap<String, Object>> ChannelsList, FeedBoard channelFragment) {
		mChannels = ChannelsList;
		mContext = ctxt;
		inflater = (LayoutInflater)ctxt.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		mChannelFragment = channelFragment;
	} 
	
	/**
	 * Replaces the list without notifying; the caller must call notifyDataSetChanged.
	 */
	public void setChannelsList( ArrayList<HashMap<String, Object>> ChannelsList) {
		mChannels = ChannelsList;
	}

	@Override
	public int getCount() {
		return mChannels.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View vi, ViewGroup parent) {
		ChannelHolder holder;
        if(vi==null){
            holder = new ChannelHolder();
            vi = inflater.inflate(R.layout.channel_row_container, null);
            holder.root = (LinearLayout) vi.findViewById(R.id.feedContent);
            holder.listview = (RelativeLayout) vi.findViewById(R.id.feed_listview);
            holder.listviewLoading = (RelativeLayout) vi.findViewById(R.id.loadingBox);
            vi.setTag(holder);
        } else {
        	holder= (ChannelHolder) vi.getTag();
		}
        HashMap<String, Object> entry = mChannels.get(position);
    	ArrayList<HashMap<String, String>> feed_group = (ArrayList<HashMap<String, String>>) entry.get("feeds");
    	String name = (String) entry.get("name");
    	String category = (String) entry.get("category");
    	String code = (String) entry.get("code");
    	String link = null;
    	// The same "feeds" value is read again as maps of objects so the first feed's link can be
    	// taken out.
    	List<Map<String, Object>> feeds = (List<Map<String, Object>>) entry.get("feeds");
    	if (feeds != null && !feeds.isEmpty()) {
    		try {
    			link = (String) feeds.get(0).get("link");
			} catch (Exception e) {
				// link stays null
			}
		}
    	// The board receives the current scrolling state. When it returns null, the row keeps
    	// whatever content it had before.
    	if(mChannelFragment != null){
    		boolean isScrolling = mChannelFragment.isChannelListScrolling();
    		 RelativeLayout list = mChannelFragment.addFeedListToBoard(holder, feed_group, name, link, category,isScrolling);
    		 if(list != null){
    			 // A view can have only one parent, so the list is detached from its previous row
    			 // first; addView would otherwise throw.
    			 ViewGroup pere = (ViewGroup) list.getParent();
    			 if(pere != null)
    				 pere.removeView(list);
	    		 holder.listview.removeAllViews();
	    		 holder.listview.addView(list);
	    		 holder.listviewContainer = list;
	    		 holder.name = name;
	    		 holder.category = category;
	    		 holder.code = code;
    		 }
    	}
    	
		return vi;

	}

}
