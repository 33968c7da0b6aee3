/*
 * Binds one row of the article feed, and the row's layout depends on the view type given to the
 * constructor. The types are a headline slider (3), a row with nothing to bind (4), a YouTube
 * video card (5), a pair of articles side by side (2), or a single article. The constructor looks
 * up that layout's child views and wires the click listeners, and the adapter then fills the views
 * through the setter methods. Most setters return early when their view is missing from the
 * current layout. Click handlers find their article through getAdapterPosition() in the shared
 * list. The right article of a pair is stored as JSON inside the left entry and is parsed with
 * Gson on each click.
 */
package com.sellenor.afriquelive.adapters;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.uiutils.RoundedTransformation;
import com.sellenor.afriquelive.uiutils.lib.ImageLoader;
import com.sellenor.afriquelive.utils.FeedList;
import com.sellenor.afriquelive.utils.Utils;
import com.google.gson.Gson;
import com.kyo.expandablelayout.ExpandableLayout;
import com.pierfrancescosoffritti.youtubeplayer.player.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerView;
import com.smarteist.autoimageslider.IndicatorView.draw.controller.DrawController;
import com.smarteist.autoimageslider.SliderView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FeedArticleViewHolder extends  RecyclerView.ViewHolder
        implements View.OnClickListener {

    protected TextView vTitle;
    protected TextView vTitle_R;
    protected TextView vSubTitle;
    protected TextView vSubTitle_R;
    protected TextView vCommentCount;
    protected TextView vCommentIcon;
    protected TextView vAuthor;
    protected TextView vAuthor_R;
    protected TextView vPubdate;
    protected TextView vPubdate_R;
    protected ImageView vExpandToggle;
    protected ImageView vExpandToggle_R;
    protected ImageView vImage;
    protected ImageView vImage_R;
    protected ImageView vShareFeed;
    protected ImageView vShareFeed_R;
    protected ImageView vFavIcon;
    protected ImageView vFavIcon_R;
    protected ImageView vImagePlay;
    protected View vSponsorizedView;
    protected View vSponsorizedView_R;
    protected ViewGroup mFeedView;
    protected ViewGroup mFeedView_R;
    ExpandableLayout vExpandableLayout;
    ExpandableLayout vExpandableLayout_R;
    /**
     * Shared with the adapter: every click handler indexes it with getAdapterPosition() and casts
     * the entry to Feed, so its order must match the adapter's item positions.
     */
    private List<Object> mArticleList;
    /**
     * Assigned by the constructor to the activity that built this holder.
     */
    private Activity mContext;
    /**
     * Captured from the freshly inflated layout so that setTitle and setAuthor can put back the
     * original look after a recycled holder was highlighted or whitened for another article.
     */
    private Drawable mTitleBg;
    private Drawable mFeedViewBg;
    private ColorStateList mAuthorColors;
    ImageLoader mIloader;
    int view_type=0;
    SliderView sliderView;
    /**
     * Set by setVideoId and read once the player is ready, to build the read record queued for
     * this video.
     */
    Feed mVideoFeed;

    YouTubePlayerView youTubePlayerView ;
    String mVideoId;


    /**
     * Built by the adapter's gsonWithDate; used only to parse the right-hand article JSON in the
     * pair click handlers.
     */
    Gson mGson = FeedArticleAdapter.gsonWithDate();




    /**
     * type picks which views are looked up; posit is kept in mPosition. Types 3, 4 and 5 return
     * early, so the single-article fields stay null for them.
     */
    public FeedArticleViewHolder(final Activity context, List<Object> articleList, View v, int type, int posit,
                                 FeedArticleAdapter.ArticleClickListener onClick) {
        super(v);
        mContext = context;
        mIloader = ImageLoader.getInstance(context);
        view_type = type;
        mArticleList = articleList;
        mOnClickList = onClick;
        mPosition = posit;

        if(type==3){
            //Headliner
            sliderView = (SliderView) v.findViewById(R.id.imageSlider);
            return;
        }
        else if(type==4){
            // A type 4 row binds no views, so every view field of this holder stays null.
            return;
        }
        else if(type==5){
            // Video item: the image is replaced by the player on click
            vTitle = (TextView) v.findViewById(R.id.feed_title);
            vImage = (ImageView) v.findViewById(R.id.ivImage);
            vImagePlay = (ImageView)  v.findViewById(R.id.btnPlay);
            vImage.setOnClickListener(mVideoOnclickListener);
            // Which of the player and the thumbnail is visible is set later by setVideoId and by
            // the thumbnail click.
            youTubePlayerView = (YouTubePlayerView) v.findViewById(R.id.youtube_view);
            return;
        }



            if(type==2){
                // Two articles side by side: bind the right one here, the left one below
                View left = v.findViewById(R.id.article_left);
                View right = v.findViewById(R.id.article_right);
                // When either half is missing, the holder returns here with the left-side fields
                // still null as well.
                if(left==null || right==null){
                    return;
                }
                vCommentCount = (TextView) right.findViewById(R.id.comment_count);
                vCommentIcon = (TextView) right.findViewById(R.id.chatMsgIcon);

                vTitle_R = (TextView) right.findViewById(R.id.feed_title);
                vSubTitle_R = (TextView) right.findViewById(R.id.feed_subtitle);
                vImage_R = (ImageView) right.findViewById(R.id.ivImage);
                vSponsorizedView_R = right.findViewById(R.id.sponsorisedView);
                mFeedView_R = (ViewGroup) right.findViewById(R.id.feedView);
                vShareFeed_R = (ImageView) right.findViewById(R.id.feedShare);
                vFavIcon_R = (ImageView) right.findViewById(R.id.favIcon);
                vAuthor_R = (TextView) right.findViewById(R.id.feed_source);
                vPubdate_R = (TextView) right.findViewById(R.id.feed_pubdate);

                vExpandToggle_R = (ImageView)  right.findViewById(R.id.expandToggle);
                if(vExpandToggle_R!=null) {
                    vExpandToggle_R.setOnClickListener(mOnToggleExpensionClickListener_R);
                    // The tag lets the toggle listener read this holder back from the clicked
                    // view.
                    vExpandToggle_R.setTag(this);
                    vExpandableLayout_R = (ExpandableLayout) right.findViewById(R.id.expandablelayout);
                    // Share is wired only when the layout has an expand toggle; otherwise
                    // vShareFeed_R gets no listener here.
                    vShareFeed_R.setOnClickListener(mOnShareClickListener_R);
                    vShareFeed_R.setTag(this);
                }


                // Both the right title and the whole right half go to mRigthViewClickListener,
                // which opens the parsed partner article rather than the list entry.
                vTitle_R.setOnClickListener(mRigthViewClickListener);
                right.setTag(this);
                right.setOnClickListener(mRigthViewClickListener);

                // Reassigning v makes the lookups below search only the left half, so the same ids
                // now resolve to the left article's views.
                v = left;
            }



        vTitle = (TextView) v.findViewById(R.id.feed_title);
        // Read before any setter can change it, so it holds the layout's own background.
        mTitleBg = vTitle.getBackground();

        vCommentCount = (TextView) v.findViewById(R.id.comment_count);
        vCommentIcon = (TextView) v.findViewById(R.id.chatMsgIcon);

        vSubTitle = (TextView) v.findViewById(R.id.feed_subtitle);
        vImage = (ImageView) v.findViewById(R.id.ivImage);
        vSponsorizedView = v.findViewById(R.id.sponsorisedView);
        mFeedView = (ViewGroup) v.findViewById(R.id.feedView);
        // Guarded because not every layout has a feedView or a feed_source view.
        mFeedViewBg = mFeedView != null ? mFeedView.getBackground() : null;
        vShareFeed = (ImageView) v.findViewById(R.id.feedShare);
        vFavIcon = (ImageView) v.findViewById(R.id.favIcon);
        vAuthor = (TextView) v.findViewById(R.id.feed_source);
        mAuthorColors = vAuthor != null ? vAuthor.getTextColors() : null;
        vPubdate = (TextView) v.findViewById(R.id.feed_pubdate);

        vExpandToggle = (ImageView)  v.findViewById(R.id.expandToggle);
        if(vExpandToggle!=null) {
            vExpandToggle.setOnClickListener(mOnToggleExpensionClickListener);
            vExpandToggle.setTag(this);
            vExpandableLayout = (ExpandableLayout) v.findViewById(R.id.expandablelayout);
            vShareFeed.setOnClickListener(mOnShareClickListener);
            vShareFeed.setTag(this);
        }

        // The title and the row both route to onClick, which opens the list entry at the current
        // adapter position.
        vTitle.setOnClickListener(this);
        v.setTag(this);
        v.setOnClickListener(this);
    }
    public void setVideoTitle(String title){
        vTitle.setText(title);;
    }

    /**
     * Height 900 with width 0 lets Picasso keep the aspect ratio, and onlyScaleDown leaves smaller
     * images alone. For example, a 1920x1080 thumbnail becomes 1600x900, while a 1280x720 one
     * stays at 1280x720.
     */
    public void setVideoImage(String videoImage) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        Activity activity = (Activity)itemView.getContext();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(outMetrics);

        int width = outMetrics.widthPixels;
        Picasso.with(itemView.getContext())
                .load(videoImage)
                .resize(0, 900)
                .onlyScaleDown()

                .into(vImage);
    }
    /**
     * Swaps the thumbnail and play button for the player and initializes it. When the player is
     * ready, it loads mVideoId from 0 seconds and describes mVideoFeed in a Bundle of type "video"
     * as a read item. It depends on setVideoId having run for this bind.
     */
    private View.OnClickListener mVideoOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            vImage.setVisibility(View.GONE);
            youTubePlayerView.setVisibility(View.VISIBLE);
            vImagePlay.setVisibility(View.GONE);


            youTubePlayerView.initialize(new YouTubePlayerInitListener() {
                @Override
                public void onInitSuccess(YouTubePlayer initializedYouTubePlayer) {
                    initializedYouTubePlayer.addListener(new AbstractYouTubePlayerListener() {
                        @Override
                        public void onReady() {
                            initializedYouTubePlayer.loadVideo(mVideoId, 0);
                            Bundle data = new Bundle();

                            data.putString("code",mVideoFeed.getCode());
                            data.putString("category",mVideoFeed.getCategory());
                            data.putString("link",mVideoFeed.getLink());
                            data.putString("title",mVideoFeed.getTitle());
                            data.putString("media",mVideoFeed.getImage());
                            data.putString("type","video");
                            data.putString("description",mVideoFeed.getDescription());
                            data.putString("pubdate",mVideoFeed.getPubdate());
                            data.putString("maintitle",mVideoFeed.getMaintitle());
                            // The read record is queued only while an update service instance
                            // exists; otherwise it is dropped.
                            if(FeedUpdateService.getInstance()!=null){
                                FeedUpdateService.getInstance().queueReadFeed(data);
                            }

                        }
                    });
                }
            }, true);
        }
    };
    /**
     * Resets visibility on every bind, so a recycled holder whose player was shown before starts
     * again with the thumbnail and play button.
     */
    public void setVideoId(String videoId,Feed currentFeed) {
        vImage.setVisibility(View.VISIBLE);
        vImagePlay.setVisibility(View.VISIBLE);
        youTubePlayerView.setVisibility(View.GONE);
        mVideoId = videoId;
        mVideoFeed = currentFeed;
    }

    private View.OnClickListener mOnToggleExpensionClickListener_R = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag was set to this holder in the constructor, so this resolves to the same
            // instance that owns the clicked toggle.
            FeedArticleViewHolder holder = (FeedArticleViewHolder) v.getTag();
            if(holder.vExpandableLayout_R!=null) {
                holder.vExpandableLayout_R.toggleExpansion();
            }
        }
    };
    private View.OnClickListener mOnToggleExpensionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(vExpandableLayout!=null) {
                vExpandableLayout.toggleExpansion();
            }
        }
    };

    private View.OnClickListener mOnShareClickListener_R = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The right article is not held in the list directly; it is parsed from the right_feed
            // JSON of the entry at this position. Gson returns null for null input, which ends the
            // handler early.
            int pos = getAdapterPosition();
            Feed mainArticle = (Feed) mArticleList.get(pos);
            String feedRight = mainArticle.getRight_feed();

            Feed article = mGson.fromJson(feedRight,Feed.class);
            if(article==null){
                return;
            }
            // Any exception thrown while sharing is swallowed, so a failed share leaves the row
            // unchanged.
            try {
                String title = article.getTitle();
                String url = article.getLink();
                Utils.share(mContext, title, url);
            }
            catch (Exception e){

            }
        }
    };

    private View.OnClickListener mOnShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shares the title and link of the list entry at the holder's current adapter
            // position.
            int pos = getAdapterPosition();
            Feed f = (Feed) mArticleList.get(pos);
            String title = f.getTitle();
            String url = f.getLink();

            Utils.share(mContext, title, url);
        }
    };
    View.OnClickListener mRigthViewClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Parses the partner article the same way as the right share handler and passes it to
            // the same click listener the left article uses.
            int pos = getAdapterPosition();
            Feed mainArticle = (Feed) mArticleList.get(pos);
            String feedRight = mainArticle.getRight_feed();

            Feed article = mGson.fromJson(feedRight,Feed.class);
            if(article==null){
                return;
            }
            try {
                mOnClickList.onClick(article);
            }
            catch (Exception e){

            }
        }
    };

    /**
     * comment_count must be non-null. Any text other than the exact string "0" colours the count
     * and icon with the first colour, and "0" uses the muted second one. For example, "00" counts
     * as nonzero here.
     */
    public void setCommentCount(String comment_count) {
        if(vCommentCount==null){
            return ;
        }
        if(!comment_count.equals("0")){
            vCommentCount.setTextColor(Color.parseColor("#ffcb070c"));
            vCommentIcon.setTextColor(Color.parseColor("#ffcb070c"));
        }
        else{
            vCommentCount.setTextColor(Color.parseColor("#99525252"));
            vCommentIcon.setTextColor(Color.parseColor("#99525252"));
        }

        vCommentCount.setText(comment_count);
    }
    /**
     * Builds a new HeadlineAdapter on every bind and starts auto-cycling. A tap on an indicator
     * jumps the slider to that page.
     */
    public void setHeadLines(FeedList<Feed> list) {
        if(sliderView==null){
            return;
        }
        HeadlineAdapter headlineAdapter = new HeadlineAdapter(mContext,list,mOnClickList);
        sliderView.setSliderAdapter(headlineAdapter);

        sliderView.startAutoCycle();
        sliderView.setOnIndicatorClickListener(new DrawController.ClickListener() {
            @Override
            public void onIndicatorClicked(int position) {
                sliderView.setCurrentPagePosition(position);
            }
        });
    }


    /**
     * When has_new is set, the title and row get white text on the highlight background, the
     * prefix adds a non-breaking space and a bullet (&#9679;), and the title fades in. Otherwise
     * the saved backgrounds are restored. Visited titles then use the same grey with alpha 0x56
     * instead of 0xff.
     */
    public void setTitle(String title,String title_color,boolean visited,boolean has_new) {
        if(title==null){
            return ;
        }
        // Fixes double-escaped ampersands before HTML parsing. For example, "A &amp;amp; B"
        // becomes "A &amp; B" after the first replace and "A & B" after the second.
        String title_final = title.replace("&;","&").replace("amp;","");
        if(!has_new){
            // Restoring matters because a recycled holder may still carry the highlight background
            // from a previous new article.
            vTitle.setBackground(mTitleBg);
            if(mFeedView!=null){
                mFeedView.setBackground(mFeedViewBg);
            }
            if(visited){
                vTitle.setTextColor(Color.parseColor("#56555555"));
            }
            else {
                vTitle.setTextColor(Color.parseColor("#ff555555"));
            }
        }
        else {
            String color = "#ffffff";
            String bgcolor = "#de001a";

            vTitle.setTextColor(Color.parseColor(color));
            vTitle.setBackgroundColor(Color.parseColor(bgcolor));
            if(mFeedView!=null){
                mFeedView.setBackgroundColor(Color.parseColor(bgcolor));
            }

        }

        if(has_new){
            title_final = "&nbsp; &#9679; "+title_final;
        }
        else{
            title_final = ""+title_final;
        }

        // The string is parsed as HTML, so entities and tags in feed titles are rendered rather
        // than shown literally.
        vTitle.setText(Html.fromHtml(title_final));

        if(has_new) {
            Animation expandIn = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
            vTitle.startAnimation(expandIn);
        }
    }
    /**
     * Follows setTitle for the right article. In the not-new branch only the text colour is set,
     * and the right title and right row backgrounds are left as they are.
     */
    public void setTitle_R(String title,String title_color,boolean visited,boolean has_new) {
        if(title==null){
            return ;
        }
        if(vTitle_R==null){
            return;
        }
        String title_final = title.replace("&;","&").replace("amp;","");

        if(!has_new){
            if(visited){
                vTitle_R.setTextColor(Color.parseColor("#56555555"));
            }
            else {
                vTitle_R.setTextColor(Color.parseColor("#ff555555"));
            }
        }
        else {
            String color = "#ffffff";
            String bgcolor = "#de001a";

            vTitle_R.setTextColor(Color.parseColor(color));
            vTitle_R.setBackgroundColor(Color.parseColor(bgcolor));
            if(mFeedView_R!=null){
                mFeedView_R.setBackgroundColor(Color.parseColor(bgcolor));
            }
        }

            if(has_new){
                title_final = "&nbsp; &#9679; "+title_final;
            }
            else{
                title_final = ""+title_final;
            }

        vTitle_R.setText(Html.fromHtml(title_final));

        if(has_new) {
            Animation expandIn = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
            vTitle_R.startAnimation(expandIn);
        }
    }

    /**
     * subTitle is cast to String, so callers must pass a String. Visited subtitles use alpha 0x56
     * and others 0xcc on the same grey.
     */
    public void setSubTitle(CharSequence subTitle,boolean visited) {
        if(vSubTitle==null){
            return;
        }
        if(visited){
            vSubTitle.setTextColor(Color.parseColor("#56555555"));
        }
        else {
            vSubTitle.setTextColor(Color.parseColor("#cc555555"));
        }
        vSubTitle.setText(Html.fromHtml((String)subTitle));
        vSubTitle.setVisibility(View.VISIBLE);
    }

    /**
     * The colour is set to white when requested, otherwise the layout's original colours are
     * restored.
     */
    public void setAuthor(String author,boolean white) {
        if(vAuthor!=null) {
            if (white) {
                vAuthor.setTextColor(Color.WHITE);
            }
            else {
                vAuthor.setTextColor(mAuthorColors);
            }
            vAuthor.setText(author);
        }
    }
    /**
     * Only switches to white when asked; otherwise the current text colour of the right author
     * view is kept.
     */
    public void setAuthor_R(String author,boolean white) {
        if(vAuthor_R!=null) {
            if (white) {
                vAuthor_R.setTextColor(Color.WHITE);
            }
            vAuthor_R.setText(author);
        }
    }

    /**
     * white turns the date white; otherwise its current colour is kept.
     */
    public void setPubdate(String pubdate,boolean white) {
        if(vPubdate==null){
            return;
        }
        if(pubdate!=null && pubdate.equals("")){

        }
        if(white) {
            vPubdate.setTextColor(Color.WHITE);
        }
        vPubdate.setText(pubdate);
    }
    public void setPubdate_R(String pubdate,boolean white) {
        if(vPubdate_R==null){
            return;
        }
        if(pubdate!=null && pubdate.equals("")){
        }
        if(white) {
            vPubdate_R.setTextColor(Color.WHITE);
        }
        vPubdate_R.setText(pubdate);

    }


    /**
     * Chooses by URL. Null or empty shows the view, tags it with the category and lets the image
     * loader find a picture from the category, item code and media GUID. The literal "NONE" hides
     * the view. Any other URL is recorded in the loader's cache under item_code and loaded with
     * Picasso, showing the view on success and hiding it on error only when hasImageHeight is
     * true.
     */
    public void setImage(String imageUrl, String category, String  item_code, boolean hasImageHeight,String mediaGuid) {

        if(vImage==null){
            return ;
        }
        // Cancelling the pending load and clearing the bitmap stops a recycled holder from showing
        // the previous article's image, or having an older request finish into it.
        Picasso.with(mContext).cancelRequest(vImage);
        vImage.setImageBitmap(null);
        if(imageUrl==null || imageUrl.equals("")){
            vImage.setVisibility(View.VISIBLE);
            vImage.setTag(category);
            mIloader.DisplayImageFromActicle(category,item_code,vImage,mediaGuid);

        }
        else if(imageUrl.equals("NONE")){
            vImage.setVisibility(View.GONE);
            return;
        }
        else{
            mIloader.addArticleImageUrlToCache(item_code,imageUrl);
            Picasso picasso = Picasso.with(mContext);

            picasso.load(imageUrl).into(vImage, new Callback() {
                @Override
                public void onSuccess() {
                    vImage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {
                    if(hasImageHeight) {
                        vImage.setVisibility(View.GONE);
                    }
                }
            });
        }


    }
    /**
     * Same three cases as setImage, applied to the right article's image view.
     */
    public void setImage_R(String imageUrl, String category, String  item_code, boolean hasImageHeight,String mediaGuid) {

        if(vImage_R==null){
            return ;
        }
        vImage_R.setImageBitmap(null);
        if(imageUrl==null || imageUrl.equals("")){
            vImage_R.setVisibility(View.VISIBLE);
            vImage_R.setTag(category);
            mIloader.DisplayImageFromActicle(category,item_code,vImage_R,mediaGuid);

        }
        else if(imageUrl.equals("NONE")){
            vImage_R.setVisibility(View.GONE);
            return;
        }
        else{
            mIloader.addArticleImageUrlToCache(item_code,imageUrl);
            Picasso picasso = Picasso.with(mContext);

            picasso.load(imageUrl).into(vImage_R, new Callback() {
                @Override
                public void onSuccess() {
                    vImage_R.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {
                    if(hasImageHeight) {
                        vImage_R.setVisibility(View.GONE);
                    }
                }
            });
        }


    }

    public void setSponsorizedView(String color) {

    }

    /**
     * Stored by the constructor; the click handlers here use getAdapterPosition() instead.
     */
    int mPosition;




    FeedArticleAdapter.ArticleClickListener mOnClickList;

    /**
     * Receives clicks on the single or left article's title and row, and hands the list entry at
     * the current adapter position to the adapter's listener.
     */
    @Override
    public void onClick(final View v){
        final int pos = getAdapterPosition();
        Feed f = (Feed) mArticleList.get(pos);
        mOnClickList.onClick(f);
    }

    public void setFavImage(String fav) {
    }

    public void setSponsorizedView_R(String color) {
    }

    public void setFavImage_R(String fav) {
    }



    static RoundedTransformation mRoundedCornersTransformation = new RoundedTransformation(5, 10);
    final int radius=5;
    final int margin=5;

}
