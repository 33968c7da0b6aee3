/*
 * Lists related articles as rows built from string maps read by the keys "title", "name" and
 * "link". Tapping a title passes that row's map to the ArticleClickListener supplied to the
 * constructor. Favicons are derived from each article's link and shown through the shared
 * ImageLoader.
 */
package com.sellenor.africanews.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.africanews.viewutils.ImageLoader;

import java.util.List;
import java.util.Map;

public class RelatedFeedAdapter extends ArrayAdapter<Map<String, String>>{

	private LayoutInflater mInflater;
	ImageLoader mIloader;
	ArticleAdapter.ArticleClickListener mOnClickList;
	
	/**
	 * One listener serves every row and reads the row's map from the title's tag. A tag of null is
	 * ignored.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			
			Map<String, String> feed = (Map<String, String>) v.getTag();
			
			if (feed != null) {
				mOnClickList.onClick(feed);
			}
			
		}
	};
	
	public RelatedFeedAdapter(Context context, List<Map<String, String>> data, ArticleAdapter.ArticleClickListener onClick) {
		super(context, R.layout.related_feed, data);
		mIloader = ImageLoader.getInstance(context);
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mOnClickList = onClick;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		Holder holder;
		
		if(view == null){
			view = mInflater.inflate(R.layout.related_feed, parent, false);
			
			// When the adapter holds exactly one item, the single-item layout replaces the one
			// just inflated. This choice is made only at inflation, so a recycled view keeps
			// whichever layout it was created with.
			if (getCount() == 1) {
				view = mInflater.inflate(R.layout.related_feed_single, parent, false);
			}
			
			holder = new Holder();
			holder.title = ((TextView)view.findViewById(R.id.title));
			holder.source = ((TextView)view.findViewById(R.id.source));
			holder.favIcon = ((ImageView)view.findViewById(R.id.favIcon));
			view.setTag(holder);
		}
		else{
			holder = (Holder) view.getTag();
		}
		
		if (holder != null) {
			
			// An empty map draws a placeholder row, with a run of spaces as the title and a blank
			// source.
			if (!getItem(position).isEmpty()) {
				
				if (holder.title != null && getItem(position).get("title") != null) {
					// Titles are read as HTML, so markup and entities in them are rendered, not
					// shown raw.
					holder.title.setText(Html.fromHtml(getItem(position).get("title")));
				}
				
				holder.title.setTag(getItem(position));
				holder.title.setOnClickListener(mOnClickListener);
				
				if (holder.source != null && getItem(position).get("name") != null) {
					holder.source.setText(getItem(position).get("name"));
				}
				
				// The favicon address comes from the article link, and the tag hash is taken from
				// that favicon address. Clearing the image before the load keeps a recycled row
				// from briefly showing the previous icon.
				String favIconUrl = getItem(position).get("link");
				if (holder.favIcon != null && favIconUrl != null) {
					favIconUrl = Utils.getFaviconUrl(favIconUrl);
					String tag = Utils.getFaviconUrlHash(favIconUrl);
					
					if (tag != null) {
						holder.favIcon.setTag(tag);
					}
					
					holder.favIcon.setImageBitmap(null);
					
					mIloader.DisplayFaviconFronUrl(favIconUrl, tag, holder.favIcon);
				}
				
			}
			else{
				holder.title.setText("                              ");
				holder.source.setText("");
			}
			
		}
		
		return view;
	}
	
	private static class Holder{
		public TextView title;
		public TextView source;
		public ImageView favIcon;
	}
	
}
