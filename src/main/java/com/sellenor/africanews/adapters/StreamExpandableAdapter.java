/*
 * Shows news feeds in a two-level expandable list: each group is a category name from parentItems,
 * and its rows come from the list at the same index in childtems. Group headers are coloured from
 * the category colour stored in Settings. Each row has a checkbox that enables or disables its
 * feed. A toggle is saved through Settings.toggleCountry right away. If a Handler has been set,
 * the adapter also posts a message so the screen that owns the list can refresh it or remove the
 * feed.
 */
package com.sellenor.africanews.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.sellenor.africanews.R;
import com.sellenor.africanews.config.Messages;
import com.sellenor.africanews.config.Settings;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.utils.Utils;

import java.util.ArrayList;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class StreamExpandableAdapter extends BaseExpandableListAdapter {
	// Category names, one per group; index i pairs with the child list at index i of childtems.
	private ArrayList<String> parentItems;
	// Each element is cast to ArrayList<CountryFeed> when a row is bound, and getChildrenCount
	// expects every element to be an ArrayList.
	private ArrayList<Object> childtems;

	// Feed list of the group bound last; every getChildView call overwrites it, so later callbacks
	// cannot rely on it.
	private ArrayList<CountryFeed> child;
	private Typeface tf;
	private Typeface tf_bold;
	private Context mContext;
	private LayoutInflater inflater;
	private Activity activity;
	private Settings mSettings;

	// Receiver for checkbox changes; when null, toggles are still saved to settings but no message
	// is sent.
	private Handler reqHandler;

	// Leaves mContext, inflater and mSettings unset, so setInflater must supply an inflater before
	// any view is built, and the view methods that call mSettings need it set.
	public StreamExpandableAdapter(ArrayList<String> parents,
			ArrayList<Object> childern) {
		this.parentItems = parents;
		this.childtems = childern;

		if (mContext != null) {
			tf = Typeface.createFromAsset(mContext.getAssets(),
					"fonts/Light.ttf");
			tf_bold = Typeface.createFromAsset(mContext.getAssets(),
					"fonts/Regular.ttf");
		}

	}

	public StreamExpandableAdapter(Context ctxt, ArrayList<String> parents,
			ArrayList<Object> childern) {
		this.mContext = ctxt;
		this.parentItems = parents;
		this.childtems = childern;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		tf = Typeface.createFromAsset(mContext.getAssets(),
				"fonts/Light.ttf");
		tf_bold = Typeface.createFromAsset(mContext.getAssets(),
				"fonts/Regular.ttf");

		mSettings = new Settings(ctxt);

	}

	// The inflater given here is used by both getGroupView and getChildView; the activity is only
	// stored.
	public void setInflater(LayoutInflater inflater, Activity activity) {
		this.inflater = inflater;
		this.activity = activity;
	}
	
	public Handler getReqHandler() {
		return reqHandler;
	}

	public void setReqHandler(Handler reqHandler) {
		this.reqHandler = reqHandler;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		child = (ArrayList<CountryFeed>) childtems.get(groupPosition);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.stream_info, null);
		}
		TextView textview = ((TextView) convertView.findViewById(R.id.name));
		textview.setText(child.get(childPosition).getName());
		textview.setTypeface(tf);

		TextView textview_desc = ((TextView) convertView.findViewById(R.id.feed_desc));
		textview_desc.setText(child.get(childPosition).getDescription());
		textview_desc.setTypeface(tf);
		
		CheckBox check_box = ((CheckBox) convertView.findViewById(R.id.checkBox1));
		// A checked box means the feed is enabled, that is, isDisabled() is false.
		boolean is_applicable = !child.get(childPosition).isDisabled();
		check_box.setChecked(is_applicable);
		// The feed rides on the view's tag so the click handler reads the feed of this row and not
		// the shared child field, which a later bind may have changed.
		check_box.setTag(child.get(childPosition));
		check_box.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				CountryFeed ct = (CountryFeed) cb.getTag();
				// The new unchecked state is passed as the disabled flag: unchecking passes true,
				// checking passes false.
				mSettings.toggleCountry(ct, !cb.isChecked());
				if (reqHandler!=null) {
					Message msg = reqHandler.obtainMessage();
					Bundle b= new Bundle();
					// Checking sends MSG_REFRESH_LIST (501) and unchecking sends
					// MSG_REMOVE_FROM_LIST (502); sendMessageAtFrontOfQueue puts the message ahead
					// of ones already queued.
					b.putInt("MSG_ID",cb.isChecked()?
							Messages.MSG_REFRESH_LIST: Messages.MSG_REMOVE_FROM_LIST);
					b.putString("name", ct.getName());
					b.putString("category", ct.getCategory());
					msg.setData(b);
					reqHandler.sendMessageAtFrontOfQueue(msg);
				}
			}
		});
		
		
		
		View list_mark = convertView.findViewById(R.id.list_mark);
		// Resetting to white first stops a recycled row from keeping the previous feed's colour
		// when this category has no stored colour.
		list_mark.setBackgroundColor(Color.parseColor("#ffffff"));
		String color = mSettings.getCatColor(child.get(childPosition).getCategory());
		if (color!=null) 
			list_mark.setBackgroundColor(Color.parseColor(color));
		
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
			}
		});
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ArrayList<Object>  ob = (ArrayList<Object>) childtems.get(groupPosition);
		return ob.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return parentItems.size();
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.stream_row, null);
		}
		
		String cat = parentItems.get(groupPosition);
		// The colour is looked up with the lowercased name, while the text shows the name with its
		// first letter capitalised.
		String color = mSettings.getCatColor(cat.toLowerCase());
		String text_color = "#f9f9f9";
		// With no stored colour the header falls back to a grey background, white text and no
		// shadow; a coloured header gets a 1.7 shadow behind #f9f9f9 text.
		if (color==null){
			color ="#8c8c8c";
			text_color = "#ffffff";
			((CheckedTextView) convertView).setShadowLayer(0, 0, 0, Color.BLACK);
		}else{
			((CheckedTextView) convertView).setShadowLayer(1.7f, 0, 0, Color.BLACK);
		}
			
		((CheckedTextView) convertView).setTypeface(tf_bold);
		((CheckedTextView) convertView).setTextColor(Color.parseColor(text_color));
		convertView.setBackgroundColor(Color.parseColor(color));
		((CheckedTextView) convertView).setText(Utils.capitalizeFirst(cat));
		
		
		((CheckedTextView) convertView).setChecked(isExpanded);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Every id is 0, so ids cannot be stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
}
