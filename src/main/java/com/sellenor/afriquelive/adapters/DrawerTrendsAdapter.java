/*
 * Fills a drawer ListView with Trends rows, each showing the tag, a count, and a glyph whose
 * character and color depend on the trend flag. Rows reuse recycled views through a ViewHolder
 * kept in the view's tag, so view lookups by id happen only when a view is first inflated.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.models.Trends;
import com.sellenor.afriquelive.uiutils.MatTextView;

import java.util.List;

public class DrawerTrendsAdapter extends ArrayAdapter<Trends> {
	Context				mContext;
	
	public DrawerTrendsAdapter(Context context, List<Trends> trendsList) {
		super(context, 0, trendsList);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Get the data item for this position
		String title = getItem(position).getTag();
		String flag = getItem(position).getTrend();
		String count = getItem(position).getCount();
		
		// Check if an existing view is being reused, otherwise inflate the view
		ViewHolder viewHolder; // view lookup cache stored in tag

		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.trends_drawer_listview_item, parent, false);
				
			viewHolder.image = (MatTextView) convertView.findViewById(R.id.ivImage);
			viewHolder.name = (TextView) convertView.findViewById(R.id.tvName);
			viewHolder.count = (TextView) convertView.findViewById(R.id.tvCount);
			
			convertView.setTag(viewHolder);
			
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Populate the data into the template view using the data object
		
		String d="&#xF68C;";
		// This default color has zero alpha, so with a null or unrecognized flag the default glyph
		// is set but not visible.
		viewHolder.image.setTextColor(Color.parseColor("#00ffffff"));
		if(flag!=null){
			// Each of the flags "+", "-" and "=" picks its own color and glyph; any other value
			// keeps the transparent default.
			if (flag.equals("+")){
				viewHolder.image.setTextColor(Color.parseColor("#067d2d"));
				d="&#xF005C;";
			}
			else if (flag.equals("-")){
				viewHolder.image.setTextColor(Color.parseColor("#cb070c"));
				d="&#xF0043;";
			}
			else if (flag.equals("=")){
				viewHolder.image.setTextColor(Color.parseColor("#3948db"));
				d="&#xF0054;";
			}
		}
		
		viewHolder.name.setText(title);
		viewHolder.count.setText(count);
		// The glyph is written as an HTML character entity, so Html.fromHtml turns it into the
		// single character the MatTextView draws.
		viewHolder.image.setText( Html.fromHtml(d));
		return convertView;
	}

	public static class ViewHolder {
		public MatTextView image;
	    public TextView name;
	    public TextView count;
	}

}
