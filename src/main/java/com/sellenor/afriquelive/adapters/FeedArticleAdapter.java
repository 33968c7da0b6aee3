/*
 * Turns a mixed list of Feed objects and native ads into RecyclerView rows. getItemViewType picks
 * a row type from the item's class and its Feed type, onCreateViewHolder inflates the layout for
 * that type, and onBindViewHolder fills FeedArticleViewHolder rows from the Feed. Only the header
 * row receives the headlines list. A two-article row carries its right-hand article as JSON text
 * in right_feed, which is parsed with a Gson set up for that date form. setData swaps both lists
 * at once.
 */
package com.sellenor.afriquelive.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sellenor.africanews.R;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.utils.FeedList;
import com.sellenor.afriquelive.utils.Utils;

import java.util.List;

/**
 * The rows of a news list: the headlines slider (a Feed of type "header"), articles (two side by
 * side when the row's Feed carries its right-hand article), videos, native ads and the list's
 * footer (a Feed of type "footer").
 */
public class FeedArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ArticleClickListener {
        void onClick(Feed article);
    }

    /**
     * Row type ids returned by getItemViewType; any value not listed in onCreateViewHolder falls
     * to the single-article layout.
     */
    static final int TYPE_ARTICLE = 1;
    static final int TYPE_DOUBLE = 2;
    static final int TYPE_HEADLINES = 3;
    static final int TYPE_FOOTER = 4;
    static final int TYPE_VIDEO = 5;
    static final int TYPE_AD = 6;

    private final Activity mActivity;
    private final ArticleClickListener mListener;
    private final Settings mSettings;
    private final Gson mGson = gsonWithDate();
    private List<Object> mArticles;
    private FeedList<Feed> mHeadlines;

    public FeedArticleAdapter(Activity activity, List<Object> articles, FeedList<Feed> headlines,
                              ArticleClickListener listener) {
        mActivity = activity;
        mArticles = articles;
        mHeadlines = headlines;
        mListener = listener;
        mSettings = Settings.getInstance(activity);
    }

    /**
     * Reads the Feed that a row carries in its right_feed: its date has Date.toString's form.
     */
    public static Gson gsonWithDate() {
        // The pattern uses a day-name abbreviation, a month-name abbreviation, 24-hour time and a
        // zone name, the layout Date.toString writes.
        return new GsonBuilder().setDateFormat("EEE MMM dd HH:mm:ss zzz yyyy").create();
    }

    /**
     * Replaces the lists without calling any notify method itself, so callers must notify the
     * RecyclerView after swapping.
     */
    public void setData(List<Object> articles, FeedList<Feed> headlines) {
        mArticles = articles;
        mHeadlines = headlines;
    }

    @Override
    public int getItemCount() {
        return mArticles == null ? 0 : mArticles.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Ads are checked first because they are not Feeds; every other item is cast to Feed. The
        // header, footer and video checks come before right_feed, so a video that has a right_feed
        // still gets a video row. A right_feed that is null or "" gives a single-article row.
        Object item = mArticles.get(position);
        if (item instanceof UnifiedNativeAd) return TYPE_AD;
        Feed feed = (Feed) item;
        if ("header".equals(feed.getType())) return TYPE_HEADLINES;
        if ("footer".equals(feed.getType())) return TYPE_FOOTER;
        if ("video".equals(feed.getType())) return TYPE_VIDEO;
        if (feed.getRight_feed() != null && !feed.getRight_feed().equals("")) return TYPE_DOUBLE;
        return TYPE_ARTICLE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_AD:
                return new UnifiedNativeAdViewHolder(inflater.inflate(R.layout.nativeads, parent, false));
            case TYPE_HEADLINES:
                return holder(inflater.inflate(R.layout.feed_headlines, parent, false), viewType);
            case TYPE_FOOTER:
                return holder(inflater.inflate(R.layout.feed_footer, parent, false), viewType);
            case TYPE_VIDEO:
                return holder(inflater.inflate(R.layout.feed_video_item, parent, false), viewType);
            case TYPE_DOUBLE:
                return holder(inflater.inflate(R.layout.feed_article_double, parent, false), viewType);
            default:
                return holder(inflater.inflate(R.layout.feed_article_item, parent, false), viewType);
        }
    }

    /**
     * Every non-ad row gets a FeedArticleViewHolder built with the current articles list, its view
     * type, 0 and the click listener.
     */
    private FeedArticleViewHolder holder(View view, int viewType) {
        return new FeedArticleViewHolder(mActivity, mArticles, view, viewType, 0, mListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Ad rows are left unbound here because their holder is not a FeedArticleViewHolder.
        if (!(viewHolder instanceof FeedArticleViewHolder)) return;
        FeedArticleViewHolder holder = (FeedArticleViewHolder) viewHolder;
        Feed feed = (Feed) mArticles.get(position);
        // Header, footer and video rows return early. A double row fills its right half and then
        // breaks out to the shared left-side binding below, which plain articles reach by default.
        switch (holder.getItemViewType()) {
            case TYPE_HEADLINES:
                if (mHeadlines != null) holder.setHeadLines(mHeadlines);
                return;
            case TYPE_FOOTER:
                return;
            case TYPE_VIDEO:
                holder.setVideoTitle(feed.getTitle());
                holder.setVideoImage(feed.getImage());
                holder.setVideoId(feed.getMedia(), feed);
                return;
            case TYPE_DOUBLE:
                // If right_feed is the JSON literal null, fromJson returns null and the right half
                // is left unset.
                Feed right = mGson.fromJson(feed.getRight_feed(), Feed.class);
                if (right != null) {
                    holder.setTitle_R(right.getTitle(), null, right.isReaded(), false);
                    holder.setAuthor_R(right.getName(), false);
                    holder.setPubdate_R(Utils.formatDate(right.getPubdate()), false);
                    holder.setImage_R(right.getImage(), right.getCategory(), String.valueOf(right.getId()),
                            false, right.getMedia());
                }
                break;
        }
        holder.setTitle(feed.getTitle(), null, feed.isReaded(), false);
        // A null or empty short description is set as an empty string, which also clears text left
        // in a recycled holder.
        if (feed.getDescription_short() != null && !feed.getDescription_short().equals("")) {
            holder.setSubTitle(feed.getDescription_short(), feed.isReaded());
        } else {
            holder.setSubTitle("", feed.isReaded());
        }
        holder.setAuthor(feed.getName(), false);
        holder.setPubdate(Utils.formatDate(feed.getPubdate()), false);
        holder.setImage(feed.getImage(), feed.getCategory(), String.valueOf(feed.getId()), false, feed.getMedia());
        // The comment count is looked up in Settings by the article's title.
        holder.setCommentCount(mSettings.getCommentCount(feed.getTitle()));
    }
}
