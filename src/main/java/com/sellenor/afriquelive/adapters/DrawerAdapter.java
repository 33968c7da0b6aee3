package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenor.africanews.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer list whose names come from the ArrayAdapter and whose icon resources come from mRes,
 * matched by position.
 */
public class DrawerAdapter extends ArrayAdapter<String> {
	String				mCode;
	Context				mContext;
	List<Integer>		mRes;

	public DrawerAdapter(Context context, ArrayList<String> navigationDrawerItems, String code, List<Integer> res) {
		super(context, 0, navigationDrawerItems);
		mContext = context;
		mCode = code;
		mRes = res;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Get the data item for this position
		String name = getItem(position);

		// Check if an existing view is being reused, otherwise inflate the view
		ViewHolder viewHolder; // view lookup cache stored in tag

		// The view is inflated only when nothing is recycled. The child lookups are cached in the
		// tag so later binds skip findViewById.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.drawer_listview_item, parent, false);
				
			viewHolder.image = (ImageView) convertView.findViewById(R.id.ivImage);
			viewHolder.name = (TextView) convertView.findViewById(R.id.tvName);
			
			convertView.setTag(viewHolder);
			
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Populate the data into the template view using the data object
		int image=-1;
		// A position past the end of mRes is caught and leaves image at -1 instead of throwing.
		try{
			 image = mRes.get(position);
		}
		catch(Exception e){
			
		}
		
		// Without an icon for this position, neither the name nor the icon is set, so a reused
		// view keeps its earlier content.
		if (image != -1) {
			viewHolder.name.setText(name);
			viewHolder.image.setImageResource(image);
			viewHolder.res=image;
		}
		
		// Return the completed view to render on screen
		return convertView;
	}

	public static class ViewHolder {
		public int res;
	    public ImageView image;
	    public TextView name;
	}
	

}
