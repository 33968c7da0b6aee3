/*
 * Builds the rows of a two-level expandable menu. Group rows come from a list of maps read by the
 * keys "title", "name", "type", "menu_item" and "icon". Child rows are CountryFeed lists looked up
 * in a map by each group's "title" value. A group row's "type" picks its look: "item" rows get an
 * expand arrow and a circle-cropped logo, "section" rows become grey 40dp headers that can't be
 * clicked, and every other type is a 60dp row whose title sends clicks to the supplied listener.
 * Logos come from a badge map loaded from Settings once, at construction, and a local category
 * badge from Settings takes precedence over it. Child rows show the feed name and a favicon loaded
 * with Picasso, and every row reuses its views through a ViewHolder kept in the row's tag.
 */
package com.sellenor.africanews.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellenor.africanews.R;
import com.sellenor.africanews.config.Settings;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.africanews.viewutils.CropCircleTransformation;
import com.sellenor.africanews.viewutils.ImageLoader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * Badge values, keyed by lowercase channel name. A value is either a full URL or a bare file
	 * name that gets a fixed URL prefix. The map is read once, in the constructor, so later badge
	 * changes in Settings only show up if this public field is reassigned.
	 */
	public HashMap<String, String> mChannelsLogos;
	private HashMap<String, List<CountryFeed>> _listDataChild;
	private ArrayList<HashMap<String, Object>> _listDataHeader;
	private Context _context;
	View.OnClickListener mOnCategoryClickListener;
	private Settings mSettings;
	public ImageLoader mImageLoader;
	/**
	 * Row height in dp. The constructor converts it to pixels into mCell_height_pix.
	 */
	private final int CELL_HEIGHT = 60;
	LinearLayout.LayoutParams mDefaultTVLayoutParams;
	private int mCell_height_pix;

	public ExpandableListAdapter(
			Context context,
			ArrayList<HashMap<String, Object>> listDataHeader,
			HashMap<String, List<CountryFeed>> listChildData,
			View.OnClickListener categoryOnclickListener) {
		_context = context;
		mSettings = new Settings(context);

		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
		this.mChannelsLogos = mSettings.getAllBadges();
		mImageLoader = new ImageLoader(context);
		// This converts dp to pixels for the current screen, and the cast truncates. For example,
		// at a display density of 2.0, 60dp becomes 120 pixels.
		mCell_height_pix = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, CELL_HEIGHT, _context
						.getResources().getDisplayMetrics());
		// One LayoutParams instance is shared by the title of every non-section row.
		mDefaultTVLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, mCell_height_pix);
		mOnCategoryClickListener = categoryOnclickListener;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getChild(int groupPosition, int childPosititon) {

		// The child list is found through the group's "title" value, so groups with the same title
		// share children. A title with no list makes the lookup return null, and this call would
		// then throw; getChildrenCount reports 0 for such a group.
		return this._listDataChild.get(
				this._listDataHeader.get(groupPosition).get("title")).get(
				childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The id is just the position, which matches hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		View rowView = convertView;
		final CountryFeed child = (CountryFeed) getChild(groupPosition,
				childPosition);

		// The layout is inflated only when there is no recycled view. After that, the holder in
		// the tag saves repeating the findViewById lookups.
		if (convertView == null) {

			LayoutInflater layoutInflater = ((LayoutInflater) _context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

			rowView = layoutInflater.inflate(R.layout.list_item, null);
			holder = new ViewHolder();

			holder.title = (TextView) rowView.findViewById(R.id.lblListItem);
			holder.fav_icon = (ImageView) rowView.findViewById(R.id.fav_icon);

			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		if (child != null) {

			String childText = child.getName();
			holder.title.setText(Utils.capitalizeFirst(childText));

			String link = child.getUrl();

			// Only feeds with a URL get a favicon, and the icon address is derived from the feed's
			// website, not from that URL.
			if (link != null) {
				String website = child.getWebsite();
				String image_url = Utils.getFaviconUrl(website);
				String tag = Utils.getFaviconUrlHash(website);

				// Clearing the image first keeps a recycled row from showing the previous feed's
				// icon while the new one loads.
				holder.fav_icon.setImageBitmap(null);
				holder.fav_icon.setTag(tag);
				Picasso.with(_context).load(image_url).into(holder.fav_icon);
			} else {
				// Cancelling drops any load still pending from this view's earlier binding, so a
				// late result can't land on a feed that has no link.
				Picasso.with(_context).cancelRequest(holder.fav_icon);
				holder.fav_icon.setImageBitmap(null);
			}
		}

		return rowView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		// A title with no child list counts as zero children instead of throwing.
		return this._listDataChild.get(
				this._listDataHeader.get(groupPosition).get("title")) == null ? 0
				: this._listDataChild.get(
						this._listDataHeader.get(groupPosition).get("title"))
						.size();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getGroup(int groupPosition) {
		return this._listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this._listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		View rowView = convertView;

		final HashMap<String, Object> entry = (HashMap<String, Object>) getGroup(groupPosition);

		if (entry == null) {
			return null;
		}

		if (convertView == null) {

			LayoutInflater layoutInflater = ((LayoutInflater) _context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

			layoutInflater.inflate(R.layout.category, null);
			rowView = layoutInflater.inflate(R.layout.list_group, null);

			holder = new ViewHolder();
			holder.title = (TextView) rowView.findViewById(R.id.category_name);
			holder.indicator = (ImageView) rowView
					.findViewById(R.id.explist_indicator);
			holder.category_icon = (ImageView) rowView
					.findViewById(R.id.category_icon);
			holder.list_layout = (LinearLayout) rowView
					.findViewById(R.id.list_layout);

			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		// Every header map needs a non-null "type" string. A missing type throws at the first
		// equals call below.
		String name = (String) entry.get("name");
		String title = (String) entry.get("title");
		String menu_type = (String) entry.get("type");
		String menuItem = (String) entry.get("menu_item");

		holder.title.setText(title);
		// The holder's type is filled from the "title" key, not from "type".
		holder.type = (String) entry.get("title");

		// "icon" is optional, and the empty drawable stands in when it is absent.
		Integer icon_id = (Integer) entry.get("icon");

		if (icon_id == null) {
			icon_id = R.drawable.empty;
		}

		// hide the arrow by default.
		holder.indicator.setVisibility(View.GONE);

		// "item" rows are the expandable entries: the arrow follows isExpanded, and the icon is
		// cropped to fill its box.
		if (menu_type.equals("item")) {
			holder.category_icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

			if (isExpanded) {
				holder.indicator.setImageResource(R.drawable.arrow_down);
			} else {
				holder.indicator.setImageResource(R.drawable.arrow_right);
			}
			holder.indicator.setVisibility(View.VISIBLE);

		} else {
			holder.category_icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}

		// Cancelling before setting the default icon stops a pending logo load for the row this
		// view showed earlier from overwriting it.
		Picasso.with(_context).cancelRequest(holder.category_icon);
		holder.category_icon.setImageResource(icon_id);

		// Logos are considered only when the badge map holds entries, and never for sections. An
		// empty badge map also skips the local-badge lookups below.
		if (mChannelsLogos != null && !mChannelsLogos.isEmpty()
				&& !menu_type.equals("section")) {

			// The name is lowercased to match the badge keys, so every non-section group needs a
			// non-null "name".
			String name_lower = name.toLowerCase();

			// With a badge entry, a blank value loads nothing. Otherwise the value is prefixed
			// unless it contains "http": for example, "abc.png" becomes the prefix plus "abc.png",
			// while a full URL is kept as-is. A non-null local badge then replaces either result.
			if (mChannelsLogos.containsKey(name_lower)) {
				if (!mChannelsLogos.get(name_lower).equals("")) {

					String logo = mChannelsLogos.get(name_lower);

					if (!mChannelsLogos.get(name_lower).contains("http")) {
						logo = "http://news-images.example/img/newspics/"
								+ mChannelsLogos.get(name_lower);
					}

					// Overide default and cached logos with locals ones.
					if (mSettings.getCategoryBadge(name_lower) != null) {
						logo = mSettings.getCategoryBadge(name_lower);
					}

					if (logo != null && !logo.equals("")) {

						// The icon is tagged with the SHA-1 of the logo URL it is about to show.
						holder.category_icon.setTag(Utils.getSHA1(logo));

						Picasso.with(_context).load(logo)
								.transform(new CropCircleTransformation())
								.into(holder.category_icon);
					}
				}
			} else {
				// Without a badge entry, only "item" rows try a local badge.
				if (menu_type.equals("item")) {
					String logo = mSettings.getCategoryBadge(name_lower);

					if (logo != null && !logo.equals("")) {

						holder.category_icon.setTag(Utils.getSHA1(logo));
						Picasso.with(_context).load(logo)
								.transform(new CropCircleTransformation())
								.into(holder.category_icon);
					}
				}
			}

			// Login rows swap the icon for the bundled avatar, cropped round by the image loader.
			if (menu_type.equals("login")) {

				mSettings.getUserEmail();
				mSettings.getSocialAuthProvider();

				// Load user logo
				Bitmap avatar_bmp = mImageLoader.getRoundedShapeFromResource(
						R.drawable.avatar, -1);

				if (avatar_bmp != null) {
					holder.category_icon.setImageBitmap(avatar_bmp);
				}
			}

		}

		// Colors are reset on every bind because a recycled view may have been a section or a
		// change_country row before.
		rowView.setBackgroundColor(Color.TRANSPARENT);
		holder.title.setTextColor(Color.parseColor("#505050"));

		// change_country rows get their own text color.
		if (menu_type.equals("change_country")) {
			holder.title.setTextColor(Color.parseColor("#f66a36"));
		}

		if (menu_type != null && menu_type.equals("section")) {

			rowView.setBackgroundColor(Color.parseColor("#dedede"));

			holder.title.setTextColor(Color.parseColor("#505050"));

			holder.title.setClickable(false);
			holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			holder.title.setBackgroundColor(Color.parseColor("#dedede"));

			// Section headers are 40dp tall, against 60dp for the other rows.
			float deh_height = 40;

			if (holder.list_layout != null) {

				// At a density of 2.0, this gives 80 pixels.
				int sep_height = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, deh_height, _context
								.getResources().getDisplayMetrics());

				// list_layout gets AbsListView params and the title gets LinearLayout params, both
				// set to the section height.
				AbsListView.LayoutParams layout = new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, sep_height);
				LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, sep_height);

				holder.list_layout.setLayoutParams(layout);
				holder.title.setLayoutParams(labelLayoutParams);

				if (holder.category_icon != null) {
					holder.category_icon.invalidate();
				}
			}

		} else {

			// The group position stored in the title's tag lets the shared click listener tell
			// which group was clicked. Clickable is set back to true because a recycled section
			// row turned it off.
			holder.title.setTag(groupPosition);
			holder.title.setClickable(true);
			holder.title.setOnClickListener(mOnCategoryClickListener);

			holder.title.setBackgroundResource(R.drawable.drawer_category);
			// Reapplying the default params undoes the 40dp height a recycled section row may have
			// left behind.
			holder.title.setLayoutParams(mDefaultTVLayoutParams);

			if (holder.list_layout != null) {

				AbsListView.LayoutParams layout = new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, mCell_height_pix);

				holder.list_layout.setLayoutParams(layout);

			}

			if (holder.category_icon != null) {
				holder.category_icon.invalidate();
			}
		}

		return rowView;
	}

	@Override
	public boolean hasStableIds() {

		// Ids are positions, so they shift whenever the header list changes.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * One holder type serves both row kinds. Group rows fill title, indicator, category_icon and
	 * list_layout, and child rows fill title and fav_icon.
	 */
	private class ViewHolder {
		TextView title;
		ImageView category_icon, indicator, fav_icon;
		LinearLayout list_layout;
		String type;
		View list_mark;
	}
}
