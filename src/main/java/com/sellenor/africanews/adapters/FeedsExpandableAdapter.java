/*
 * Shows feed categories as groups, each with its CountryFeed entries as child rows, and lets the
 * user enable or disable each feed with a checkbox. childtems holds one ArrayList<CountryFeed> per
 * group, at the same index as that group's name in parentItems. A checkbox click updates
 * Settings.toggleCountry and, if a handler has been set, posts a message with the feed's name,
 * category and a code for the new state. Both group and child rows are colored by category through
 * Settings.getCatColor. The two-argument constructor sets neither the inflater nor Settings, so
 * setInflater has to be called before any row is built.
 */
package com.sellenor.africanews.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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
import com.sellenor.africanews.config.Settings;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.utils.Utils;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class FeedsExpandableAdapter extends BaseExpandableListAdapter {

	@SuppressWarnings("unused")
	private Activity activity;
	/**
	 * There is one entry per group, and each entry is an ArrayList<CountryFeed>. Its index must
	 * line up with parentItems.
	 */
	private ArrayList<Object> childtems;
	private LayoutInflater inflater;
	private ArrayList<String> parentItems;
	private ArrayList<CountryFeed> child;
	/**
	 * These are feed URLs whose checkbox is shown unchecked whatever their disabled flag says.
	 */
	private ArrayList<String> myChildtems;
	@SuppressWarnings("unused")
	private Context mContext;
	private Settings mSettings;
	private Handler reqHandler;

	@SuppressLint("NewApi")
	public FeedsExpandableAdapter(ArrayList<String> parents, ArrayList<Object> childern) {
		this.parentItems = parents;
		this.childtems = childern;
	}

	@SuppressWarnings("unused")
	@SuppressLint("NewApi")
	public FeedsExpandableAdapter(Context ctxt, ArrayList<String> parents, ArrayList<Object> children,
			ArrayList<String> mychildren) {
		this.mContext = ctxt;
		this.parentItems = parents;
		this.childtems = children;
		this.myChildtems = mychildren;
		this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSettings = new Settings(ctxt);
	}

	public void setInflater(LayoutInflater inflater, Activity activity) {
		this.inflater = inflater;
		this.activity = activity;
		// Settings is created only when it is missing, so one made by the four-argument
		// constructor is kept.
		if (mSettings == null && inflater != null) {
			mSettings = new Settings(inflater.getContext());
		}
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

	@SuppressWarnings("unchecked")
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		// The shared field is overwritten on every child bind, so it holds the list of the group
		// drawn last.
		child = (ArrayList<CountryFeed>) childtems.get(groupPosition);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.stream_info, null);
		}

		TextView textViewName = (TextView) convertView.findViewById(R.id.name);
		textViewName.setText(child.get(childPosition).getName());

		TextView textViewDesc = (TextView) convertView.findViewById(R.id.feed_desc);
		textViewDesc.setText(child.get(childPosition).getDescription());

		final CheckBox check_box = (CheckBox) convertView.findViewById(R.id.checkBox1);

		// Checked means enabled. The box is then forced off for any URL listed in myChildtems.
		check_box.setChecked(!child.get(childPosition).isDisabled());

		if (myChildtems != null && !myChildtems.isEmpty()) {
			if (myChildtems.contains(child.get(childPosition).getUrl())) {
				check_box.setChecked(false);
			}
		}

		// The listener reads the feed from the tag at click time, so it always acts on the feed
		// currently bound to this recycled view.
		check_box.setTag(child.get(childPosition));

		check_box.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				CountryFeed ct = (CountryFeed) cb.getTag();
				// The second argument is true when the click has just cleared the box.
				mSettings.toggleCountry(ct, !cb.isChecked());

				if (reqHandler != null) {
					Message msg = reqHandler.obtainMessage();
					Bundle b = new Bundle();

					// The message carries 501 when the box is now checked and 502 when it was
					// cleared. Sending it at the front of the queue puts it ahead of messages
					// already waiting.
					b.putInt("MSG_ID", cb.isChecked() ? 501 : 502);
					b.putString("name", ct.getName());
					b.putString("category", ct.getCategory());

					msg.setData(b);
					reqHandler.sendMessageAtFrontOfQueue(msg);
				}
			}
		});

		View list_mark = convertView.findViewById(R.id.list_mark);

		// The marker is reset to white, then takes the category color if there is one. A non-null
		// color must be a string Color.parseColor accepts, or it throws.
		list_mark.setBackgroundColor(Color.parseColor("#ffffff"));

		// The category is looked up as stored here, while the group row lowercases it first.
		String color = mSettings.getCatColor(child.get(childPosition).getCategory());

		if (color != null) {
			list_mark.setBackgroundColor(Color.parseColor(color));
		}

		// Giving the row its own empty click listener consumes taps on it, so only the checkbox
		// changes state.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Swallow row clicks; only the checkbox reacts.
			}
		});

		return convertView;
	}

	@SuppressWarnings("unchecked")
	@SuppressLint("NewApi")
	@Override
	public int getChildrenCount(int groupPosition) {
		// The group's entry is cast to a list to count its feeds.
		ArrayList<Object> chList = (ArrayList<Object>) childtems.get(groupPosition);
		return chList.size();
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
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.stream_row, null);
		}

		// stream_row is cast to CheckedTextView, so its root view must be one.
		String cat = parentItems.get(groupPosition);

		// With no configured color, the row gets a grey background, white text and no shadow.
		// Otherwise, the text is near-white with a shadow over the category color.
		String color = mSettings.getCatColor(cat.toLowerCase());
		String text_color = "#f9f9f9";

		if (color == null) {
			color = "#8c8c8c";
			text_color = "#ffffff";
			((CheckedTextView) convertView).setShadowLayer(0.0f, 0.0f, 0.0f, 0xff000000);
		} else {
			((CheckedTextView) convertView).setShadowLayer(1.7f, 0.0f, 0.0f, 0xff000000);
		}

		((CheckedTextView) convertView).setTextColor(Color.parseColor(text_color));
		// The checked state mirrors isExpanded, so the row shows whether the group is open.
		convertView.setBackgroundColor(Color.parseColor(color));

		((CheckedTextView) convertView).setText(Utils.capitalizeFirst(cat));
		((CheckedTextView) convertView).setChecked(isExpanded);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

}
