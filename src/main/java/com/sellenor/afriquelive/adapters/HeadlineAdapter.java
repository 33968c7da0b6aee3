/*
 * Supplies the pages of the headline slider. Each page shows one article's title in white over its
 * image, and a tap on the page hands that article to the feed's click listener. The page count
 * follows the list size.
 */
package com.sellenor.afriquelive.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.utils.FeedList;
import com.smarteist.autoimageslider.SliderViewAdapter;
import com.squareup.picasso.Picasso;

public class HeadlineAdapter extends SliderViewAdapter<HeadlineAdapter.HeadlineAdapterViewHolder> {
    private FeedList<Feed> mArticleList;
    FeedArticleAdapter.ArticleClickListener mOnclickListener;
    public HeadlineAdapter(Activity activity,FeedList<Feed> articleList , FeedArticleAdapter.ArticleClickListener onClick) {
        mArticleList = articleList;
        mOnclickListener = onClick;
    }

    @Override
    public HeadlineAdapterViewHolder onCreateViewHolder(ViewGroup parent) {
        // With a null parent the inflater does not apply the root's layout params from the XML.
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.headline_layout_item, null);
        return new HeadlineAdapterViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(HeadlineAdapterViewHolder viewHolder, int position) {
        final Feed article = mArticleList.get(position);
        // The listener is rebuilt on every bind and captures this position's article, so a reused
        // page opens the article it currently shows.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnclickListener.onClick(article);
            }
        });

        viewHolder.textViewDescription.setText(article.getTitle());
        viewHolder.textViewDescription.setTextSize(16);
        viewHolder.textViewDescription.setTextColor(Color.WHITE);
        viewHolder.imageGifContainer.setVisibility(View.GONE);
        // Width 800 with height 0 keeps the aspect ratio, and onlyScaleDown leaves narrower images
        // unchanged. For example, 1600x900 becomes 800x450.
        Picasso.with(viewHolder.itemView.getContext())
                .load(article.getImage())
                .resize(800, 0)
                .onlyScaleDown()

                .into(viewHolder.imageViewBackground);
    }

    @Override
    public int getCount() {
        return mArticleList.size();
    }

    /**
     * Keeps its own reference to the page view next to the three child views looked up by id.
     */
    class HeadlineAdapterViewHolder extends SliderViewAdapter.ViewHolder {
        View itemView;
        ImageView imageGifContainer;
        TextView textViewDescription;
        ImageView imageViewBackground;

        public HeadlineAdapterViewHolder(View itemView) {
            super(itemView);
            imageViewBackground = itemView.findViewById(R.id.iv_auto_image_slider);
            imageGifContainer = itemView.findViewById(R.id.iv_gif_container);
            textViewDescription = itemView.findViewById(R.id.tv_auto_image_slider);
            this.itemView = itemView;
        }
    }
}
