/*
 * Binds one row of a RecyclerView comment list. setOtherComment and setMyComment fill the author,
 * text, date, bubble and avatar for incoming or own comments, then both hand off to setMedia,
 * which attaches an image, mp4 or mp3 from a CommentMedia and wires the click and long-click
 * listeners for it. setMedia caches each row's CommentMedia in mEmbeddedPlayDataMap under a hash
 * of index, author and key, so a rebind reuses the object that holds the inline player state. Like
 * and unlike taps read the row's entry through CommentAdapterInterface, bump its counter and post
 * it through FeedManager. Images open in a zoomable dialog, videos go to an external viewer, and
 * audio toggles an inline player panel tracked by the static mPreviuosEmbPlayer, which all holders
 * share.
 */
package com.sellenor.afriquelive.adapters;

import com.sellenor.afriquelive.net.OkHttp3Downloader_2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.MyBannedMediaDao;
import com.sellenor.afriquelive.ProfileActivity;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.CommentMedia;
import com.sellenor.afriquelive.models.MESSAGES;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.net.APIClient2;
import com.sellenor.afriquelive.uiutils.FancyButton;
import com.sellenor.afriquelive.uiutils.ImageLoader;
import com.sellenor.afriquelive.uiutils.RoundedTransformation;
import com.sellenor.afriquelive.utils.BitmapLruCache;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.sellenor.afriquelive.utils.OverlayTransformation;
import com.sellenor.afriquelive.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Callback;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.ocpsoft.prettytime.PrettyTime;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * The holder is built with display flags and two avatar listeners, and the adapter calls
 * setOtherComment or setMyComment for each bind; every later step in the holder depends on those
 * flags and on mAdapterInstance.
 */
public class EnhanceCommentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView autor, date, comment, media_title;
    public FancyButton mLikes, mUnlike;
    public ImageView media, avatar, my_avatar, media_thumb;
    public View media_layout, commentRoot;
    public LinearLayout embedded_player;
    public RelativeLayout mVotes;
    public View mRootView;
    public ProgressBar comment_loading;
    PrettyTime mPrettyTime;
    /**
     * Both fields are static, so every holder shares them: imageLoader is replaced each time a
     * holder is constructed, while mPicasso is built only once, by the first constructor that
     * succeeds.
     */
    static ImageLoader imageLoader;
     static Picasso mPicasso;
    private Settings mSettings;
    private SimpleDateFormat mSimpleDateFormater, mSimpleDateFormaterUTC;
    private MyBannedMediaDao mMyBannedMediaDao;
    Context mContext;
    LinearLayout.LayoutParams mFullMedia = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private Dialog mAvatarDialog;
    private View.OnClickListener mMyAvatarListener, mAvatarListener;
    /**
     * Filled by setMyComment, mapping an own-avatar URL to the author name shown with it.
     */
    private Map<String, String> mDataHolder = new HashMap<>();
    /**
     * URLs whose own-avatar load failed; setMyComment checks this list before it starts another
     * load for the same avatar.
     */
    private List<String> mFailedAvatar = new ArrayList<>();
    public ViewGroup comment_container;
    /**
     * Read by updateEmbbededPlayer as the media whose player state takes priority; while it is
     * null, each row's own CommentMedia flag decides whether its panel shows.
     */
    CommentMedia mEmbeddedPlayData = null;
    List<HashMap<String, Object>> mEmbeddedMediaData = new ArrayList<>();
    /**
     * Per-holder cache from the hashed row key to the first CommentMedia bound under it, so flags
     * set on that object (embedded player, visibility) survive later binds of the same key.
     */
    private Map<Integer, CommentMedia> mEmbeddedPlayDataMap = new HashMap<>();
    /**
     * Supplies entries and like counts by adapter position; the ban flow also casts it to
     * RecyclerView.Adapter, so the implementing object must be an adapter.
     */
    CommentAdapterInterface mAdapterInstance = null;
    Gson gson = new Gson();
    /**
     * mShowMyAvatar starts false and the constructor never sets it, so the own-avatar block in
     * setMyComment runs only if something changes this field.
     */
    boolean mShowAvatar = true, mShowOtherAvatar = true, mShowMyAvatar = false, mContextMenu = true;
    private FeedManager mFma;
    /**
     * Static, so it is shared across holders: it is the last view tapped to open an audio panel,
     * which lets a tap in one row close the panel opened from another row.
     */
    private static View mPreviuosEmbPlayer;

    public EnhanceCommentHolder(Context context, View itemView, boolean showAvatar, boolean ShowOtherAvatar, boolean showContextMenu, CommentAdapterInterface instance, View.OnClickListener myListener, View.OnClickListener otherListener) {
        super(itemView);

        //Normal walk through instantiation
        mContext = context;
        // Per-holder FeedManager that the like and unlike listeners use to post votes.
        mFma = new FeedManager(mContext);
        mRootView = itemView;
        mShowAvatar = showAvatar;
        mContextMenu = showContextMenu;
        mShowOtherAvatar = ShowOtherAvatar;
        autor = (TextView) itemView.findViewById(R.id.author);
        date = (TextView) itemView.findViewById(R.id.date);
        media_layout = itemView.findViewById(R.id.mediaLayout);
        comment_container = (ViewGroup) itemView.findViewById(R.id.commentContainer);
        commentRoot = itemView.findViewById(R.id.commentRoot);
        embedded_player = (LinearLayout)itemView.findViewById(R.id.embeddedPlayer);
        media_title = (TextView) itemView.findViewById(R.id.mediaTitle);
        media_thumb = (ImageView) itemView.findViewById(R.id.mediaThumb);
        mVotes = (RelativeLayout) itemView.findViewById(R.id.votes);
        mLikes = (FancyButton) itemView.findViewById(R.id.btn_likes);
        mUnlike = (FancyButton) itemView.findViewById(R.id.btn_unlikes);
        // Relative-time formatter built for the device's configured locale.
        mPrettyTime = new PrettyTime(mContext.getResources().getConfiguration().locale);
        mSettings = Settings.getInstance(mContext);
        comment_loading = (ProgressBar) itemView.findViewById(R.id.commentLoading);
        // The loading spinner is optional in the row layout, so every use of it is null-checked.
        if (comment_loading != null)
           comment_loading.getIndeterminateDrawable().setColorFilter(Color.parseColor("#60c5cb07"), PorterDuff.Mode.MULTIPLY);
        comment = (TextView) itemView.findViewById(R.id.comment);
        media = (ImageView) itemView.findViewById(R.id.media);
        avatar = (ImageView) itemView.findViewById(R.id.avatar);
        my_avatar = (ImageView) itemView.findViewById(R.id.my_avatar);
        // Each new holder replaces the shared static loader; any holder that reads imageLoader
        // afterwards uses the newest instance.
        imageLoader = new ImageLoader(mContext);
        // Two formatters with the same pattern, one pinned to UTC and one to the device's default
        // zone.
        mSimpleDateFormaterUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormaterUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        mSimpleDateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormater.setTimeZone(TimeZone.getDefault());
        mMyBannedMediaDao = new MyBannedMediaDao(context);
        mAdapterInstance = instance;
        mMyAvatarListener = myListener;
        mAvatarListener = otherListener;
        // Computed on every construction, but used only when mPicasso is first built below.
        int cacheSize = BitmapLruCache.calculateMaxSize(mContext);
        // The shared Picasso is built once; any exception during the build is swallowed and leaves
        // mPicasso null, so the next holder's constructor tries again.
        if (mPicasso == null) try {
            mPicasso = new Picasso.Builder(mContext).listener(new Picasso.Listener() {
                @Override
                public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                    // Image load failures seen by this Picasso instance are only printed and are
                    // not passed back to the UI.
                    exception.printStackTrace();
                }
            }).downloader(new OkHttp3Downloader_2(APIClient2.getUnsafeOkHttpClient()))
                    .memoryCache(new LruCache(cacheSize))
                    .build();
            // Picasso's debug indicators tint images by their source; the loads in this class go
            // through ImageHandler.getSharedInstance rather than mPicasso.
            mPicasso.setIndicatorsEnabled(true);
        } catch (Exception mExcep) {

        }
    }

    /**
     * Does nothing; taps are handled by the dedicated listener fields declared further down.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Binds a comment written by someone else. Text and avatar are set only when mShowAvatar is
     * true, and setMedia always runs last to handle votes and attachments.
     */
    public void setOtherComment(int index, String author, String comment_text, String date_text, String key, String avatar_url, final CommentMedia data) {
        if(my_avatar != null) {
                my_avatar.setVisibility(View.GONE);
        }
        // int plus String concatenates, so index 3, author "ann" and key "k1" hash the string
        // "3annk1"; this value is the key setMedia uses in mEmbeddedPlayDataMap.
        int key_int = (index +author+key).hashCode();
        // The bubble background is applied only in the full avatar mode; compact rows keep their
        // layout's own background.
        if (commentRoot != null && mShowAvatar)
           commentRoot.setBackgroundResource(R.mipmap.chat_bubble_other);

        // In compact mode only setMedia runs; the author, comment and date views are not touched
        // by this call.
        if (mShowAvatar == false) {
            setMedia("not_me", key_int, index, data);
            return;
        }
            // The author is wrapped in bold, underlined font markup and rendered through
            // Html.fromHtml, so any markup inside the name is interpreted too.
            String html = "<b><u><font color='" + "#462e29" + "'>" + author + "</font></u></b>";
            autor.setVisibility(View.VISIBLE);
            autor.setText(Html.fromHtml(html));
            autor.setGravity(Gravity.FILL);
            // A null comment is shown as an empty string rather than passed to Html.fromHtml.
            this.comment.setText((Html.fromHtml(comment_text == null ? "" : comment_text)));
            this.comment.setGravity(Gravity.FILL);
            // The container may be either a LinearLayout or a RelativeLayout depending on the
            // layout; incoming comments are aligned left in both cases.
            if (this.comment_container instanceof LinearLayout)
                ((LinearLayout) this.comment_container).setGravity(Gravity.LEFT);
            if (this.comment_container instanceof RelativeLayout)
                ((RelativeLayout) this.comment_container).setGravity(Gravity.LEFT);
        date.setText(date_text);
        date.setGravity(Gravity.RIGHT);
        media_layout.setVisibility(View.GONE);
        media.setVisibility(View.GONE);
        // Resource 0 clears any bitmap left in this recycled row from an earlier bind.
        media.setImageResource(0);
        avatar.setImageResource(R.mipmap.avatar_circular);
        // When the rounded default bitmap cannot be produced (null), the whole avatar block below
        // is skipped.
        Bitmap mAvatarBitmap = imageLoader.getRoundedShapeFromResource(R.mipmap.avatar_circular, -1);
        if (mShowAvatar == false)
            avatar.setVisibility(View.GONE);
        // Either flag hides the avatar; both must be true for it to be shown and loaded.
        if (mShowOtherAvatar == false)
            avatar.setVisibility(View.GONE);

        if (mShowAvatar == true && mShowOtherAvatar == true && mAvatarBitmap != null) {
            avatar.setImageBitmap(mAvatarBitmap);
            avatar.setVisibility(View.VISIBLE);
            // avatar_url is a bare file name appended to the profile-image path; the scheme is
            // then switched to http and the port remapped before loading, with the circular
            // default as placeholder.
            if (avatar_url != null && !avatar_url.equals("")) {
                String mUserAvatar = "https://media-host.example/img/profs/"+avatar_url;
                String req_avatar = mUserAvatar.replace("https:", "http:");
                req_avatar = req_avatar.replace(":444", ":10444");

                // Both memory and network caches are bypassed, so the avatar is fetched again on
                // every bind.
                ImageHandler.getSharedInstance(mContext)
                        .load(req_avatar)
                        .placeholder(R.mipmap.avatar_circular)
                        .transform(new CircleTransform())
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .into(avatar);
            }
            // The tag carries the row index so the forwarded avatar listener can tell which row
            // was tapped.
            avatar.setTag(index);
            avatar.setOnClickListener(mOtherClickList);
        }
        // The media binds after the text; the root cast requires the row's root view to be a
        // LinearLayout, and left gravity places incoming comments on the left.
        setMedia("not_me", key_int, index, data);
        ((LinearLayout) mRootView).setGravity(Gravity.LEFT);
    }

    /**
     * Binds the user's own comment. The steps mirror setOtherComment, but the author line and the
     * other-user avatar are hidden and content aligns right; sending is not read in this body.
     */
    public void setMyComment(int index, String author, String comment_text, String date_text, String key, String avatar_url, final CommentMedia data, boolean sending) {
        int key_int = (index +author+key).hashCode();
        if (commentRoot != null && mShowAvatar)
           commentRoot.setBackgroundResource(R.mipmap.chat_bubble_me);

        // Compact mode again binds only votes and media, keyed under the "me" long-click
        // behaviour.
        if (mShowAvatar == false) {
            setMedia("me", key_int, index, data);
            return;
        }
            autor.setVisibility(View.GONE);
            autor.setGravity(Gravity.FILL);
            this.comment.setText(Html.fromHtml(comment_text == null ? "" : comment_text));
            this.comment.setGravity(Gravity.FILL);
            if (this.comment_container instanceof LinearLayout)
                ((LinearLayout) this.comment_container).setGravity(Gravity.RIGHT);
            if (this.comment_container instanceof RelativeLayout)
                ((RelativeLayout) this.comment_container).setGravity(Gravity.RIGHT);

        date.setText(date_text);
        date.setGravity(Gravity.RIGHT);
        media_layout.setVisibility(View.GONE);
        media.setVisibility(View.GONE);
        media.setImageResource(0);
        // The other-user avatar is always hidden for own comments; only my_avatar can show.
        avatar.setVisibility(View.GONE);
        if (mShowAvatar == false)
            my_avatar.setVisibility(View.GONE);
        Bitmap mAvatarBitmap = imageLoader.getRoundedShapeFromResource(R.mipmap.avatar_circular, -1);
        if (mShowMyAvatar == true && mShowAvatar == true && mAvatarBitmap != null) {
            my_avatar.setImageBitmap(mAvatarBitmap);
            my_avatar.setVisibility(View.VISIBLE);
            // An empty or null URL falls back to the saved own-avatar URL; values already
            // containing an http or https scheme are kept, while a bare name such as a.png is
            // appended to the profile-image path.
            String mUserAvatar = (avatar_url == null || avatar_url.equals("")) ? mSettings.getMyAvatarUrl() : avatar_url;
            if(!mUserAvatar.contains("http:") && !mUserAvatar.contains("https:"))
                mUserAvatar = "https://media-host.example/img/profs/"+mUserAvatar;
            // req_avatar is the http, port-remapped form that onError adds to mFailedAvatar; the
            // load below uses mUserAvatar as it is.
            final String req_avatar = mUserAvatar.replace("https:", "http:").replace(":444", ":10444");

            // Skips the network load when this URL is already recorded as failed.
            if (!mFailedAvatar.contains(mUserAvatar) && mUserAvatar != null && !mUserAvatar.equals("")) {
                my_avatar.setTag(mUserAvatar);
                mDataHolder.put(mUserAvatar, author);
                if (mUserAvatar != null && !mUserAvatar.equals("")) {
                    my_avatar.setTag(mUserAvatar);
                    ImageHandler.getSharedInstance(mContext)
                            .load(mUserAvatar)
                            .transform(new CircleTransform())
                            .into(my_avatar, new Callback() {
                                @Override
                                public void onSuccess() {
                                    if (mMyAvatarListener != null) {
                                        my_avatar.setOnClickListener(mMyAvatarListener);
                                    }
                                }

                                @Override
                                public void onError() {
                                    // On error the avatar falls back to the circular default while
                                    // staying clickable.
                                    mFailedAvatar.add(req_avatar);
                                    my_avatar.setImageResource(R.mipmap.avatar_circular);
                                    my_avatar.setOnClickListener(mMyAvatarListener);
                                }
                            });
                }else{
                    if (mMyAvatarListener != null) {
                        my_avatar.setOnClickListener(mMyAvatarListener);
                    }
                }
            }
        }
        // Own comments are pushed to the right by giving the root LinearLayout right gravity.
        setMedia("me", key_int, index, data);
        ((LinearLayout) mRootView).setGravity(Gravity.RIGHT);
    }

    /**
     * Shows or hides the row spinner; the same priority-colour tint is applied in both branches,
     * so only the visibility differs.
     */
    public void showCommentLoading(boolean show) {
        if (comment_loading == null) {
            return;
        }
        int color = ContextCompat.getColor(mContext, R.color.priorityColor);
        if (show ==true) {
            comment_loading.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            comment_loading.setVisibility(View.VISIBLE);
        }else{
            comment_loading.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            comment_loading.setVisibility(View.GONE);
        }
    }

    /**
     * Binds votes and the attachment for one row. who picks the image long-click action, id is the
     * hashed row key, pos indexes the adapter counters, and the result depends on the MIME type
     * from the cached CommentMedia.
     */
    public void setMedia(String who, int id, int pos, CommentMedia metadata) {
        String url = null, type = null;
        // A null metadata returns at once, so neither the votes nor the media views are updated by
        // this call.
        if (metadata == null)
            return;
        final CommentMedia data;
        // The first CommentMedia seen for a key is stored, and later binds with the same key
        // switch to that stored object; for example, rebinding key 42 after its audio panel was
        // opened keeps the visible flag set on it.
        if (mEmbeddedPlayDataMap.containsKey(id) == false)
            mEmbeddedPlayDataMap.put(id, metadata);
        else
            if (mEmbeddedPlayDataMap.get(id) != null)
               metadata = mEmbeddedPlayDataMap.get(id);

        data = metadata;
        if (media_layout != null) {
            media_layout.setVisibility(View.GONE);
        }
        media.setVisibility(View.GONE);
        // Vote buttons show only in the avatar (bubble) mode, but their counts and listeners are
        // set in both modes.
        if (mShowAvatar && mVotes != null) {
            mVotes.setVisibility(View.VISIBLE);
        }
        if (mLikes != null) {
               // The counts come from the adapter by position and are turned into text by
               // concatenating with an empty string; the tag gives the listeners this row's media.
               mLikes.setText("" + mAdapterInstance.getLikes(pos));
               mLikes.setTag(data);
               mLikes.setOnClickListener(mLikeListener);
        }
        if (mUnlike != null) {
               mUnlike.setText("" + mAdapterInstance.getUnLikes(pos));
               mUnlike.setTag(data);
               mUnlike.setOnClickListener(mUnlikeListener);
        }
        String mThumbUrl = null, mFullURL = null, mDuration = null;
        if (data != null) {
            type = data.getType();
            url = data.getName();
            // The duration double is truncated before formatting, so 125.7 becomes 125 before
            // Utils.getTotalDuration.
            mDuration = Utils.getTotalDuration((Double.valueOf(data.getDuration())).intValue());
            // The stored relative path is joined to the media host base; a missing thumbnail
            // leaves mThumbUrl null, which skips the video poster load.
            mFullURL = "https://media-host.example/" + data.getUrl();
            if (data.getThumbnail() != null)
                mThumbUrl =  "https://media-host.example/" + data.getThumbnail();
            if (comment_loading != null)
                comment_loading.setVisibility(View.GONE);
        } else {
            url = type = null;
            if (media_layout != null)
                media_layout.setVisibility(View.GONE);
            media.setVisibility(View.GONE);
            if( media_thumb != null)
                 media_thumb.setImageResource(0);
            this.media.setTag(0);
            if(media_title != null)
               media_title.setText("");
        }
        // Both a URL and a MIME type are required; any type other than the image, mp4 and mp3
        // types checked below leaves the media views hidden.
        if (mFullURL != null && type != null) {
            // Only jpeg, jpg and png are treated as images; tapping one opens previewImage through
            // pictureClickListener.
            if(type.equals("image/jpeg") || type.equals("image/jpg") || type.equals("image/png")) {
                if( media_thumb != null)
                    media_thumb.setVisibility(View.GONE);
                media.setOnClickListener(pictureClickListener);
                // "me" offers deletion, "not_me" offers the ban and report menu, and any other
                // value installs a long-click that returns false.
                if (who.equals("me")) {
                    media.setOnLongClickListener(myPictureLongClickListener);
                } else if (who.equals("not_me")) {
                    media.setOnLongClickListener(pictureLongClickListener);
                }else{
                    media.setOnLongClickListener(voidLongClickListener);
                }
                media.setTag(data);
                media.setVisibility(View.VISIBLE);
                // The ban lookup uses the media name and the https form of the URL, before the
                // scheme and port rewrite below.
                boolean mHasBannedIt = mMyBannedMediaDao.isBanned(url, mFullURL);
                if (mHasBannedIt == false) {
                    mFullURL = mFullURL.replace("https:", "http:");
                    mFullURL = mFullURL.replace(":444", ":10444");
                    Uri uri = Uri.parse(mFullURL);
                    // In bubble mode the image is resized to 800 pixels wide with height 0, which
                    // Picasso treats as keeping the aspect ratio, then given rounded corners;
                    // compact mode fills the view with fit and centerCrop.
                    if(mShowAvatar){
                        ImageHandler.getSharedInstance(mContext).load(uri)
                                .resize(800, 0)
                                .transform(new RoundedTransformation(16, 4))
                                .into(media, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError() {
                                // A failed load hides the image instead of leaving an empty frame.
                                media.setVisibility(View.GONE);
                            }
                        });
                    }else{
                        ImageHandler.getSharedInstance(mContext).load(mFullURL.replace("https:", "http:").replace(":444", ":10444"))
                                .fit()
                                .centerCrop()
                                .into(media, new Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError() {
                                        media.setVisibility(View.GONE);
                                    }
                                });
                    }
                } else {
                    media.setVisibility(View.GONE);
                }
            }
            // mp4 rows get a click that opens an external player; a poster is drawn only when a
            // thumbnail exists and the media is not banned.
            if(type.equals("video/mp4")) {
                media.setOnClickListener(mp4ClickListener);
                media.setTag(data);
                media.setVisibility(View.VISIBLE);

                boolean mHasBannedIt = mMyBannedMediaDao.isBanned(url, mFullURL);
                if (mHasBannedIt == false) {
                    if(mThumbUrl != null && !mThumbUrl.equals("")){
                        int mWidth = (int) mContext.getResources().getDimension(R.dimen.media_img_width); //Width you want
                        int mHeight = (int) mContext.getResources().getDimension(R.dimen.media_img_height); //Height you want

                        // The thumbnail has its scheme and port rewritten, then is loaded at the
                        // size set in the dimension resources with a play icon overlaid on it.
                        Uri uri = Uri.parse(mThumbUrl.replace("https:", "http:").replace(":444", ":10444"));
                        ImageHandler.getSharedInstance(mContext).load(uri)
                                .placeholder(R.drawable.progress_animation)
                                .transform(new OverlayTransformation(mContext, R.mipmap.play_overlay))
                                .resize(mWidth, mHeight)
                                .into(media, new Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError() {
                                        media.setVisibility(View.GONE);
                                    }
                                });
                    }
                } else {
                    media.setVisibility(View.GONE);
                }
            }else if(type.equals("audio/mp3")){
                data.setEmbeddedPlayer(embedded_player);
                if(media_layout != null)
                    media_layout.setVisibility(View.VISIBLE);
                if( media_thumb != null) {
                    media_thumb.setVisibility(View.VISIBLE);
                    media_thumb.setImageResource(R.mipmap.ic_action_headphones);
                    media_thumb.setOnClickListener(mp3ClickListener);
                    media_thumb.setTag(data);
                }
                media.setImageResource(R.mipmap.ic_action_headphones);
                media.setOnClickListener(mp3ClickListener);
                media.setTag(data);
                media.setVisibility(View.VISIBLE);
                // The title shows the media name, a line break, then the formatted duration in
                // small tinted text, for example the name followed by its total duration.
                String mInnerHtml = url+"<br><small><font color='"+"#b0b087"+"'>"+mDuration+"</font></small>";
                if (media_title != null) {
                    media_title.setText(Html.fromHtml(mInnerHtml));
                    media_title.setOnClickListener(mp3ClickListener);
                    media_title.setTag(data);
                }
            }
        }
        // Runs for every non-null attachment: it hides the panel and reopens it only when the
        // stored state says it should be visible.
        updateEmbbededPlayer(embedded_player, data);
    }

    /**
     * Forwards avatar taps of other users to the listener passed to the constructor; with a null
     * listener the tap is ignored.
     */
    View.OnClickListener mOtherClickList = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mAvatarListener != null) {
                mAvatarListener.onClick(view);
            }
        }
    };

    /**
     * Like the currently tapped item (comment)
     */
    private View.OnClickListener mLikeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Map<String, String> like = null;
            //Note 'view' here is the clicked "FancyButton"
            int index = getAdapterPosition();
            // Entries can be MESSAGES objects, which are converted with toMap, or maps already; a
            // null or empty result stops the vote.
            Object curObj = mAdapterInstance.getEntry(index);
            if (curObj instanceof MESSAGES) {
                like = ((MESSAGES) mAdapterInstance.getEntry(index)).toMap();
            }else{
                like = mAdapterInstance.getEntry(index);
            }
            if (like == null || like.isEmpty())
                return;

            // findViewById on a view returns the view itself when its id matches, so this is the
            // tapped button, whether it sits in the row or in the preview dialog.
            final FancyButton tv = (FancyButton) view.findViewById(R.id.btn_likes);
            String userfeed = like.get("feeduser");
            // Users cannot like their own comments: an entry whose feeduser equals the saved user
            // key is ignored.
            if (userfeed != null && userfeed.equals(mSettings.getUserKey())) return;

             // The counter is bumped locally first, and the new value is posted to the button's
             // message queue to update its text.
             final int val = mAdapterInstance.incrementLikes(index);
            tv.post(new Runnable() {
                @Override
                public void run() {
                    tv.setText("" + val);
                }
            });

            String commentID = like.get("commentID");
            String code = like.containsKey("code") ? like.get("code") : null;
            String article_id = like.containsKey("article") ? like.get("article") : null;
            String channel = like.containsKey("channel") ? like.get("channel") : null;
            // The server call is made only when all four identifiers are present; otherwise the
            // like stays local.
            if (commentID != null && code != null && article_id != null && channel != null) {
                mFma.postLike(commentID, article_id, code, channel);
            }
        }
    };

    /**
     * Unlike the currently tapped item (comment)
     */
    private View.OnClickListener mUnlikeListener = new View.OnClickListener() {
        // Same flow as the like listener, but it updates the unlike counter, sets the text
        // directly instead of posting it, and sends postUnlike.
        @Override
        public void onClick(View view) {
            Map<String, String> like = null;
            //Note 'view' here is the clicked "FancyButton"
            int index = getAdapterPosition();
            Object curObj = mAdapterInstance.getEntry(index);
            if (curObj instanceof MESSAGES) {
                like = ((MESSAGES) mAdapterInstance.getEntry(index)).toMap();
            }else{
                like = mAdapterInstance.getEntry(index);
            }
            if (like == null || like.isEmpty())
                return;

            final FancyButton tv = (FancyButton) view.findViewById(R.id.btn_unlikes);
            String userfeed = like.get("feeduser");
            if (userfeed != null && userfeed.equals(mSettings.getUserKey())) return;

            int val = mAdapterInstance.incrementUnLikes(index);
            tv.setText("" + val);

            String commentID = like.get("commentID");
            String code = like.containsKey("code") ? like.get("code") : null;
            String article_id = like.containsKey("article") ? like.get("article") : null;
            String channel = like.containsKey("channel") ? like.get("channel") : null;
            if (commentID != null && code != null && article_id != null && channel != null) {
                mFma.postUnlike(commentID, article_id, code, channel);
            }

        }
    };

    /**
     * Closes the panel opened from a different view if it belongs to other media and is currently
     * visible, then toggles this row's panel and remembers v as the last opener. A tag that is not
     * a CommentMedia throws ClassCastException, which is swallowed.
     */
    View.OnClickListener mp3ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                CommentMedia data = (CommentMedia) v.getTag();
                if(mPreviuosEmbPlayer != null && mPreviuosEmbPlayer != v) {
                    CommentMedia _data = (CommentMedia) mPreviuosEmbPlayer.getTag();
                    View prevPlayer = _data != null ? (View) _data.getEmbeddedPlayer() : null;
                    if (_data != data && prevPlayer != null && _data.getEmbeddedPlayerVisible()
                            && prevPlayer.getVisibility() == View.VISIBLE)
                        togleEmbeddedPlayer(_data);
                }
                togleEmbeddedPlayer(data);
                LinearLayout mEmbeddedPlayer = data.getEmbeddedPlayer();
                if(mEmbeddedPlayer != null)
                    v.setTag(data);
                // Recorded in a static field, so the next tap in any row can find and close this
                // panel.
                mPreviuosEmbPlayer = v;
                setEmbeddedPlayerListener(mEmbeddedPlayer, data);
            }catch (ClassCastException exc){

            }
        }
    };

    /**
     * Opens the full-screen preview for the CommentMedia tagged on the tapped image.
     */
    View.OnClickListener pictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                CommentMedia data = (CommentMedia) v.getTag();
                previewImage(data);
            }catch (ClassCastException exc){

            }
        }
    };

    /**
     * The ban and report menu for other users' images; when context menus are disabled it returns
     * false, so the long press is not consumed.
     */
    View.OnLongClickListener pictureLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (mContextMenu == false)
                return false;

            final CommentMedia data = (CommentMedia) v.getTag();

            final String url = data.getName();
            // The stored URL has only its scheme switched, without the port rewrite used when
            // loading.
            String mFullURL = data.getUrl() != null ? "https://media-host.example/" + data.getUrl() : null;
            mFullURL = mFullURL.replace("https:", "http:");
            final String mMediaURL = mFullURL;

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.options)
                    .setItems(R.array.pictures_options, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Option 0 records the media as banned and refreshes the whole
                                // adapter, so setMedia's ban check hides it on the next bind;
                                // option 1 reports the image as abuse.
                                case 0:
                                    mMyBannedMediaDao.addSong(url, mMediaURL);
                                    if(mAdapterInstance != null)
                                       ((RecyclerView.Adapter)mAdapterInstance).notifyDataSetChanged();
                                    break;
                                case 1:
                                    notifyMediaAbuse("abuse", data);
                                    break;
                            }
                        }
                    });
            builder.create();
            builder.show();
            return true;
        }
    };

    /**
     * Own images offer a delete confirmation, which sends a "delete" action through
     * notifyMediaAbuse. The runOnUiThread cast requires mContext to be an Activity.
     */
    View.OnLongClickListener myPictureLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final CommentMedia data = (CommentMedia) v.getTag();
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(R.string.delete_picture)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    notifyMediaAbuse("delete", data);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    builder.create();
                    builder.show();
                }
            });
            return true;
        }
    };

    /**
     * Long-click that never consumes the event; used when who is neither "me" nor "not_me".
     */
    View.OnLongClickListener voidLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {return false;}
    };

    View.OnClickListener mp4ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {

                if (FragmentsController.getInstance() != null)
                    FragmentsController.getInstance().Stop();
                CommentMedia data = (CommentMedia) v.getTag();
                String url = null;
                String name = null;
                if (data.getUrl() != null)
                    url = "https://media-host.example/" + data.getUrl();

                if (url == null || url.equals(""))
                    return;
                String m_id = data.getCommentId();
                name = data.getName();

                // When the media has a comment id, the direct path is replaced by a get_media
                // endpoint that uses that id.
                if (m_id != null && !m_id.equals("")) {
                    url = "https://media-host.example//feedcomments//get_media/" + m_id;
                }
                Intent intent = new Intent();
                // The title goes under both "title" and "TITLE" so the receiving player can read
                // either key.
                if (name != null) {
                    intent.putExtra("title", name);
                    intent.putExtra("TITLE", name);
                }

                intent.setAction(Intent.ACTION_VIEW);
                // This replacement has no colon, so any "https" in the string becomes "http", not
                // just the scheme.
                url = url.replace("https", "http");
                intent.setDataAndType(Uri.parse(url), "video/*");
                mContext.startActivity(intent);

            }catch (ClassCastException exc){

            }
        }
    };

    /**
     * A Picasso Target whose callbacks all do nothing.
     */
    final Target target = new Target() {

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) { }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) { }
    };

    /**
     * Switches the panel stored on data between GONE and VISIBLE and mirrors the result in its
     * visible flag; a panel that is INVISIBLE, or null, is left unchanged.
     */
    private void togleEmbeddedPlayer(CommentMedia data) {
        if (data == null)
            return;

        LinearLayout mEmbeddedPlayer = data.getEmbeddedPlayer();
        if(mEmbeddedPlayer != null){
            if(mEmbeddedPlayer.getVisibility() == View.GONE) {
                mEmbeddedPlayer.setVisibility(View.VISIBLE);
                data.setEmbeddedPlayerVisible(true);
            }else if(mEmbeddedPlayer.getVisibility() == View.VISIBLE) {
                mEmbeddedPlayer.setVisibility(View.GONE);
                data.setEmbeddedPlayerVisible(false);
            }
        }
    }

    /**
     * Rotation of the preview image in degrees; it is a holder field shared by every preview
     * dialog and is reset to 0 when an image finishes loading or fails.
     */
    private float mRotation = 0.0f;
    /**
     * Opens ProfileActivity with a UserComment built from the media's feeduser and name, the last
     * selected code, and the user map plus type "Profile" as a serializable HashMap extra. An
     * empty or null map does nothing.
     */
    private void loadAUserProfile(Map<String, String> user, CommentMedia data){
        if (user == null || user.isEmpty())
            return;

        String mFirstSelectedCode = mSettings.getLastSelectedCode();
        UserComment cnb = new UserComment();
        cnb.setFeeduser(data.getFeeduser());
        cnb.setName(data.getName());

        Bundle bundle = new Bundle();
        bundle.putSerializable("UserComment", cnb);
        bundle.putString("code", mFirstSelectedCode);

        Intent intent = new Intent(mContext, ProfileActivity.class);
        HashMap<String, Object> newUser = new HashMap<>();
        newUser.putAll(user);
        newUser.put("type", "Profile");
        intent.putExtra("code", mFirstSelectedCode);
        intent.putExtra("user_data", newUser);
        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }

    /**
     * Loads the poster's avatar into the preview dialog. A URL stored on the media is used
     * directly, otherwise the public profile is fetched through FeedManager; only that second,
     * asynchronous path makes the avatar and name open the profile.
     */
    private void loadPreviewAvatar(final CommentMedia data, final ImageView imageview, final TextView profileName, final View alertDialogView) {
        if (data.getAvatar() != null && !data.getAvatar().equals("")) {

            String mFullURL = data.getAvatar();
            // Values without "http" are treated as bare file names: they get the profile path
            // prefix, the http scheme and the remapped port.
            if (!mFullURL.contains("http")) {
                mFullURL = "https://media-host.example/img/profs/"+mFullURL;
                mFullURL = mFullURL.replace("https:", "http:");
                mFullURL = mFullURL.replace(":444", ":10444");
            }
            ImageHandler.getSharedInstance(mContext).load(mFullURL)
                    .transform(new CircleTransform())
                    .into(imageview, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            imageview.setImageResource(R.mipmap.avatar_circular);
                        }
                    });
        } else {
            FeedManager fma = new FeedManager(mContext);
            MESSAGES me = data.getMessage();
            // Without a message there is no code or feeduser to look the profile up with, so the
            // avatar keeps its layout default.
            if (me == null)
                return;
            fma.get_public_profile(me.getCode(), me.getFeeduser(), me.getName(), new OnRemoteOperationListenerImpl() {
                @Override
                public void onGetPublicProfile(Map<?, ?> profile) {
                    // Starts empty; it is replaced only when the profile has an AVATAR key.
                    String mAvartarUrl = "";
                    if (profile != null && imageview != null) {
                        if (profile.containsKey("AVATAR")) {
                            mAvartarUrl = (String) profile.get("AVATAR");
                        }
                        if (mAvartarUrl != null) {
                            if(!mAvartarUrl.contains("http")) {
                                mAvartarUrl = "https://media-host.example/img/profs/"+mAvartarUrl;
                                mAvartarUrl = mAvartarUrl.replace("https:", "http:");
                                mAvartarUrl = mAvartarUrl.replace(":444", ":10444");
                            }
                            ImageHandler.getSharedInstance(mContext).load(mAvartarUrl)
                                    .transform(new CircleTransform())
                                    .into(imageview, new Callback() {
                                        @Override
                                        public void onSuccess() {

                                        }

                                        @Override
                                        public void onError() {
                                            imageview.setImageResource(R.mipmap.avatar_circular);
                                        }
                                    });
                        }
                    }

                    // The email slot reuses the feeduser value, and avatar holds the resolved URL,
                    // or an empty string when none was found.
                    final Map<String, String> user = new HashMap<>();
                    user.put("name", data.getName());
                    user.put("feeduser", data.getFeeduser());
                    user.put("email", data.getFeeduser());
                    user.put("avatar", mAvartarUrl);

                    final CommentMedia fData = data;
                    imageview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadAUserProfile(user, fData);
                        }
                    });
                    final TextView finalTitle = profileName;
                    finalTitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadAUserProfile(user, fData);
                        }
                    });
                }
            });
        }
    }

    /**
     * Shows the image full-screen in a translucent dialog with PhotoView zoom, the comment text,
     * vote buttons, the poster's avatar and 45-degree rotate buttons. Media without a URL does
     * nothing.
     */
    private void previewImage(final CommentMedia data) {

        final String url = data.getName();
        String mFullURL = data.getUrl() != null ? "https://media-host.example/" + data.getUrl() : null;
        if (mFullURL == null || mFullURL.equals(""))
            return;
        mFullURL = mFullURL.replace("https:", "http:");
        mFullURL = mFullURL.replace(":444", ":10444");
        final String mAvartarUrl = mFullURL;
        mAvatarDialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
        mAvatarDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAvatarDialog.setContentView(R.layout.photoview_dialog);
        mAvatarDialog.setCancelable(true);

        // The empty click listener makes the overlay consume its taps.
        final LinearLayout p = (LinearLayout) mAvatarDialog.findViewById(R.id.overlayLayout);
        p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }

        });
        TextView mTitle =  (TextView) mAvatarDialog.findViewById(R.id.user_nickname);
        TextView comment =  (TextView) mAvatarDialog.findViewById(R.id.comment);

        FancyButton mLikes = (FancyButton)mAvatarDialog.findViewById(R.id.btn_likes);
        FancyButton mUnlikes = (FancyButton)mAvatarDialog.findViewById(R.id.btn_unlikes);
        if(mLikes != null) {
            // The dialog's vote buttons reuse the row listeners, so a vote applies to the holder's
            // current adapter position.
            mLikes.setOnClickListener(mLikeListener);
        }
        if(mUnlikes != null) {
            mUnlikes.setOnClickListener(mUnlikeListener);
        }

        if (comment != null)
             comment.setText(data.getComment());

        if (data.getMessage() != null) {
            if(mLikes != null)
                mLikes.setText(data.getMessage().getLikes());
            if(mUnlikes != null)
                mUnlikes.setText(data.getMessage().getUnlikes());
        }

        final PhotoView photo = (PhotoView)mAvatarDialog.findViewById(R.id.iv_photo);
        // The attacher gives the photo its pinch-zoom and holds the rotation applied by the
        // buttons below.
        PhotoViewAttacher mAttacher =new PhotoViewAttacher(photo);
        final ImageView mAvatar = (ImageView)mAvatarDialog.findViewById(R.id.ivAvatar);
        loadPreviewAvatar(data, mAvatar, mTitle,  null);

        View mRotate_left = mAvatarDialog.findViewById(R.id.rotate_left);
        View mRotate_right = mAvatarDialog.findViewById(R.id.rotate_right);
        if (comment != null)
            comment.invalidate();
        if(mLikes != null)
            mLikes.invalidate();
        if(mUnlikes != null)
            mUnlikes.invalidate();

        if(mRotate_left != null) {
            mRotate_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap turns the image by 45 degrees from the shared value: two right taps
                    // reach 90, and one left tap then returns to 45.
                    mRotation -= 45;
                    mAttacher.setRotationTo(mRotation);
                }
            });
        }

        if(mRotate_right != null) {
            mRotate_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mRotation += 45;
                    mAttacher.setRotationTo(mRotation);
                }
            });
        }

        if(photo != null) {
            // The full image loads with the rewritten URL; on success the rotation resets and
            // update makes the attacher recompute its matrix for the new drawable.
            ImageHandler.getSharedInstance(mContext).load(mAvartarUrl).into(photo, new Callback() {
                @Override
                public void onSuccess() {
                    mRotation = 0.0f;
                    mAttacher.update();
                }

                @Override
                public void onError() {
                    mRotation = 0.0f;
                }
            });
        }
        if(mTitle != null)
             mTitle.setText(data.getName());
        // Any exception from show is swallowed, leaving the dialog unshown.
        try {
            mAvatarDialog.show();
        }catch(Exception exc)
        {

        }

    }

    /**
     * Crops the center square of the source and draws it as an antialiased circle. For a 200x120
     * source, size is 120, x is 40 and y is 0.
     */
    public class CircleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());

            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            // The config is read before the source may be recycled; the source is recycled only
            // when createBitmap returned a new bitmap.
            Bitmap.Config config = source.getConfig();
            if (squaredBitmap != source) {
                source.recycle();
            }

            Bitmap bitmap = Bitmap.createBitmap(size, size, config);

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);

            // The square is recycled after drawing; only the circular bitmap is returned to
            // Picasso.
            squaredBitmap.recycle();
            return bitmap;
        }

        @Override
        public String key() {
            // Picasso uses this key in its cache key, so every CircleTransform instance yields
            // interchangeable cached results.
            return "circle";
        }
    }

    /**
     * Sends an abuse or delete report for the entry at the media's index, using the entry's fields
     * and the user's saved email. The media JSON gets a commentID added before it is sent.
     */
    private void notifyMediaAbuse( String action, final CommentMedia data) {
        if (data == null)
            return;
        // This local FeedManager shadows the holder's mFma for the rest of the method.
        FeedManager mFma = new FeedManager(mContext);
        int index = Integer.valueOf(data.getIndex());
        Map<String, String> comment = null;
        Object curObj = mAdapterInstance.getEntry(index);
        if (curObj instanceof MESSAGES) {
            comment = ((MESSAGES) mAdapterInstance.getEntry(index)).toMap();
        }else{
            comment = mAdapterInstance.getEntry(index);
        }
        if (comment == null){
            return;
        }

        String content = comment.get("comment");
        String name = comment.get("name");
        String channel = comment.get("channel");
        String code = comment.get("code");
        String feeduser = comment.get("feeduser");
        String article = comment.get("article");
        String media = comment.get("media");
        String mEmail = mSettings.getUserEmail();
        String commentID = comment.get("commentID");
        try {
            // Gson receives only the raw HashMap class, so non-string JSON values keep their own
            // types. Malformed JSON or a cast failure is caught, and the original media string is
            // sent instead.
            Map<String, String> maps = gson.fromJson(comment.get("media"), new HashMap<String, String>().getClass());
            if (maps != null) {
                // For example, media holding a url entry becomes the same object with a commentID
                // entry added, such as commentID 7.
                maps.put("commentID", commentID);
                String new_media = gson.toJson(maps);
                if(new_media != null)
                    media = new_media;
            }
        }catch (JsonSyntaxException expt) {

        }catch (ClassCastException expt) {

        }
        mFma.notifyAbuse(action, code,  mEmail, feeduser,
                name, article, channel, content, media, null);
    }

    /**
     * Returns the inline player to its idle look: the play icon, a hidden vu meter and loading
     * spinner, and a progress maximum of 0. All four views must exist in the panel.
     */
    private void resetEmbeddedControls(LinearLayout player) {
        final ImageView mPlayStopBtn = (ImageView) player.findViewById(R.id.btPlay);
        mPlayStopBtn.setImageResource(R.drawable.play);
        final ProgressBar mProgressBar = (ProgressBar) player.findViewById(R.id.playingProgress);
        final ImageView mVuMeter = (ImageView) player.findViewById(R.id.vuMeter);
        final ProgressBar mProgress = (ProgressBar) player.findViewById(R.id.progressBarLoading);
        mVuMeter.setVisibility(View.GONE);
        mProgress.setVisibility(View.GONE);
        mProgressBar.setMax(0);

    }

    /**
     * Sets the progress maximum to the truncated duration when it is positive, so 95.6 gives 95,
     * and resets the controls when the controller reports no playback.
     */
    private void initEmbeddedControls(LinearLayout player, final CommentMedia data) {
        final ImageView mPlayStopBtn = (ImageView) player.findViewById(R.id.btPlay);
        final ProgressBar mProgressBar = (ProgressBar) player.findViewById(R.id.playingProgress);
        final ImageView mVuMeter = (ImageView) player.findViewById(R.id.vuMeter);
        final ProgressBar mProgress = (ProgressBar) player.findViewById(R.id.progressBarLoading);

        if (data.getDuration() > 0) {
            int mMax = (Double.valueOf(data.getDuration())).intValue();
            if (mProgressBar != null)
                 mProgressBar.setMax(mMax);
        }
        if (FragmentsController.getInstance().isPlaying() == false)
            resetEmbeddedControls(player);

        return;
    }

    private void setEmbeddedPlayerListener(LinearLayout player, final CommentMedia data) {

        final ImageView mPlayStopBtn = (ImageView) player.findViewById(R.id.btPlay);
    }

    /**
     * Hides the panel first and returns with it hidden when the panel, data or URL is missing.
     * With mEmbeddedPlayData set, only a row whose URL matches it can show its panel, using that
     * object's visible flag; otherwise the row's own flag decides.
     */
    private void updateEmbbededPlayer(LinearLayout player, final CommentMedia data) {
        CommentMedia mPlayingMedia = mEmbeddedPlayData;
        if(player != null)
           player.setVisibility(View.GONE);
        else
           return;

        if(data == null)
           return;
        String url = data.getUrl();
        if (url == null)
            return;
        try{
            if(mPlayingMedia != null) {
                String uri = mPlayingMedia.getUrl();
                if(uri == null)
                   return;
                if (!uri.equals(url))
                    return;

                if (mPlayingMedia.getEmbeddedPlayerVisible()) {
                    player.setVisibility(View.VISIBLE);
                    setEmbeddedPlayerListener(player, mPlayingMedia);
                    // The controller's playing URL includes the host base, so the row's relative
                    // URL is prefixed before comparing; for a match such as a.mp3, the progress
                    // controls are initialised.
                    if (FragmentsController.getInstance().isPlaying() && FragmentsController.getInstance().getPlayingUrl().equals("https://media-host.example/" + url)) {
                        initEmbeddedControls(player, data);
                    }
                } else {
                    player.setVisibility(View.GONE);
                }
            }else {
                if (data.getEmbeddedPlayerVisible()) {
                    player.setVisibility(View.VISIBLE);
                    setEmbeddedPlayerListener(player, mPlayingMedia);
                } else {
                    player.setVisibility(View.GONE);
                }
            }
        }catch(ClassCastException exc){

        }
    }
}
