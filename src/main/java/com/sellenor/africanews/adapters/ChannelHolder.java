/*
 * Plain per-row holder for ChannelListAdapter: it keeps the row's layout containers and the name,
 * category and code of the channel last shown in it.
 */
package com.sellenor.africanews.adapters;

import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelHolder {
	public LinearLayout root;
	public RelativeLayout listview;
	public RelativeLayout listviewLoading;
	public RelativeLayout listviewContainer;
	
	public ArrayList<HashMap<String, String>> feeds ;
	public String name ;
 	public String category;
 	public String code ;
 	
}
