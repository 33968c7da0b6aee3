/*
 * Shows a RecyclerView list of FeedSelection rows: category entries become separator headers, and
 * country-feed entries become cards with a logo and a plus or minus button. getItemViewType maps
 * each row to layout type 1 or 2, and onCreateViewHolder inflates the matching layout. The
 * holder's constructor looks up only the views that layout has. Clicking plus or minus flips the
 * feed's disabled flag, adds the feed to or removes it from MyCountryFeedDao, then calls
 * notifyDataSetChanged so the rebind swaps which button is visible. The list passed in is used
 * directly and its items are changed in place.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.models.FeedSelection;
import com.sellenor.afriquelive.models.MyCountryFeedDao;
import com.sellenor.afriquelive.uiutils.FancyButton;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.sellenor.afriquelive.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CountryFeedAdapter extends RecyclerView.Adapter<CountryFeedAdapter.FeedSelectionViewHolder> {

	List<FeedSelection> mData;
	Context				mContext;
	Picasso				mPicasso;
	/**
	 * Created once per adapter and used by every holder's click listeners to persist the user's
	 * choices.
	 */
	MyCountryFeedDao	myCountryFeedDao;

	public CountryFeedAdapter(Context context, List<FeedSelection> data) {
		this.mData = data;
		this.mContext = context;
		mPicasso = ImageHandler.getSharedInstance(this.mContext);
		myCountryFeedDao = new MyCountryFeedDao(mContext);
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 is a feed card; every other type, CATEGORY included, falls to 2 and gets the
		// separator layout.
		if (mData.get(position).getType() == FeedSelection.Type.COUNTRY_FEED) {
			return 1;
		} else {
			return 2;
		}

	}

	@Override
	public FeedSelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View itemView = null;

		// viewType comes from getItemViewType, which only returns 1 or 2, so exactly one branch
		// inflates.
		if (viewType == 2) {
			itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.countryfeed_separator, parent, false);
		}

		if (viewType == 1) {
			itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_feed_card, parent, false);
		}

		return new FeedSelectionViewHolder(itemView, viewType);
	}

	@Override
	public void onBindViewHolder(FeedSelectionViewHolder holder, int position) {
		FeedSelection mCurrentFeedSelection = mData.get(position);

		// Category rows only have a name view, so only the capitalized category name is bound.
		if (mCurrentFeedSelection.getType() == FeedSelection.Type.CATEGORY) {
			holder.setName(Utils.capitalizeFirst(mCurrentFeedSelection.getCategory().getName()));

		}

		if (mCurrentFeedSelection.getType() == FeedSelection.Type.COUNTRY_FEED) {

			holder.setName(mCurrentFeedSelection.getCountryFeed().getName());
			holder.setImageLogo(mCurrentFeedSelection.getCountryFeed().getLogo());
			// A feed that is not disabled counts as enabled and shows the minus button; a disabled
			// feed shows plus.
			holder.setEnable(!mCurrentFeedSelection.getCountryFeed().isDisabled());

		}
	}

	@Override
	public int getItemCount() {
		return mData.size();
	}

	public class FeedSelectionViewHolder extends RecyclerView.ViewHolder {

		protected TextView		vName;
		protected ImageView		vImageLogo;
		protected FancyButton	vPlus;
		protected FancyButton	vMinus;

		public FeedSelectionViewHolder(View itemView, int viewType) {
			super(itemView);
			// Separator rows (type 2) have no logo or buttons, so those fields stay null, and
			// setImageLogo and setEnable check for that.
			switch (viewType) {
			case 1:
				vName = (TextView) itemView.findViewById(R.id.name);
				vImageLogo = (ImageView) itemView.findViewById(R.id.ivLogo);

				vPlus = (FancyButton) itemView.findViewById(R.id.btPlus);
				vMinus = (FancyButton) itemView.findViewById(R.id.btMinus);

				vPlus.setOnClickListener(onAddClickLister);
				vMinus.setOnClickListener(onDeleteClickLister);

				break;
			case 2:
				vName = (TextView) itemView.findViewById(R.id.name);

				break;
			}

		}

		private View.OnClickListener onAddClickLister = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
                // NO_POSITION is returned while the row's position is not known, for example
                // during removal; the click is ignored then.
                final int position = getAdapterPosition(); // get our current position
				if (position == RecyclerView.NO_POSITION) {
					return;
				}
				FeedSelection mFeedSelection = mData.get(position);
				if (mFeedSelection.getType() == FeedSelection.Type.COUNTRY_FEED) {
					CountryFeed mCountryFeed = mFeedSelection.getCountryFeed();
					if (mCountryFeed != null) {
						mData.get(position).getCountryFeed().setDisabled(false);
						mCountryFeed.setDisabled(false);
						myCountryFeedDao.addIfNew(mCountryFeed);
						// Rebinds every row, so setEnable hides plus and shows minus for the newly
						// enabled feed.
						CountryFeedAdapter.this.notifyDataSetChanged();
					}
				}
			}
		};

		private View.OnClickListener onDeleteClickLister = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
                final int position = getAdapterPosition(); // get our current position
                FeedSelection mFeedSelection = mData.get(position);
                if (mFeedSelection.getType() == FeedSelection.Type.COUNTRY_FEED) {
					CountryFeed mCountryFeed = mFeedSelection.getCountryFeed();
					if (mCountryFeed != null) {
						mData.get(position).getCountryFeed().setDisabled(true);
						mCountryFeed.setDisabled(true);
						// After the feed is disabled and removed from the DAO, the rebind shows
						// the plus button again.
						myCountryFeedDao.deleteIfavailable(mCountryFeed);
						CountryFeedAdapter.this.notifyDataSetChanged();
					}
				}
			}
		};

		public void setName(String name) {
			vName.setText(name);
		}

		public void setImageLogo(String logo) {

			if (vImageLogo == null)
				return;

			// A null or empty logo clears the image, so a recycled card does not keep the previous
			// feed's logo.
			if (logo == null || logo.equals("")) {
				vImageLogo.setImageBitmap(null);
			} else {
				// The URL is rewritten from https to http and trimmed before Picasso loads it into
				// the view.
				mPicasso.load(logo.replace("https:", "http:").trim()).into(vImageLogo);
			}
		}

		public void setEnable(boolean isEnable) {

			if (vPlus == null || vMinus == null) {
				return;
			}

			if (!isEnable) {
				vPlus.setVisibility(View.VISIBLE);
				vMinus.setVisibility(View.GONE);
			} else {
				vPlus.setVisibility(View.GONE);
				vMinus.setVisibility(View.VISIBLE);
			}
		}

	}

}
