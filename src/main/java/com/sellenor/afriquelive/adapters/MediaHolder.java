/*
 * Binds one feed item's attached media (picture, MP4 video, MP3 audio or web link) into a
 * RecyclerView row, and wires the row's click, long-press and touch handlers plus its like, unlike
 * and view-count widgets. MediaAdapter creates the holder and calls setMedia on each bind.
 * setMedia reads a HashMap data tag, stores it on the clicked views, and the listeners read that
 * tag back to build a viewer intent, a full-screen preview dialog, a ban or an abuse report.
 * Several fields are static, so every holder shares them: settings, the Picasso instance, date
 * formats, the banned-media store and the Open Graph cache. Each new holder replaces those shared
 * objects when it is built.
 */
package com.sellenor.afriquelive.adapters;

import com.sellenor.afriquelive.net.OkHttp3Downloader_2;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.MyBannedMediaDao;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.net.APIClient;
import com.sellenor.afriquelive.net.OpenGraph;
import com.sellenor.afriquelive.net.OpenGraphData;
import com.sellenor.afriquelive.uiutils.FancyButton;
import com.sellenor.afriquelive.uiutils.ImageLoader;
import com.sellenor.afriquelive.utils.OverlayTransformation;
import com.sellenor.afriquelive.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Callback;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.URL;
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
 * The row's view references are looked up once in the constructor and reused across binds, so
 * setMedia must reset visibility and listeners on every call.
 */
public class MediaHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Log tag built from the fully qualified class name.
     */
    private static final String TAG = MediaHolder.class.getName();
    /**
     * Static and reassigned by each constructor, so all holders read the settings object of the
     * most recently built holder.
     */
    private static Settings mSettings;
    private final LayoutInflater inflater;
    LinearLayout.LayoutParams layoutParamsLeft = new LinearLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    LinearLayout.LayoutParams layoutParamsRight = new LinearLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    /**
     * The holder's own click callback is empty; clicks are handled by the per-view listeners
     * assigned in setMedia, setLikes and setUnLikes.
     */
    @Override
    public void onClick(View v) {

    }

    PrettyTime mPrettyTime;

    static SimpleDateFormat mSimpleDateFormater;
    static SimpleDateFormat mSimpleDateFormaterUTC;
    static Picasso mPicasso;
    private static List<HashMap<String, Object>> mEmbeddedMediaData = new ArrayList<>();
    /**
     * Per-holder cache from a selector hash to the first data tag bound under that selector, which
     * later binds with the same selector reuse.
     */
    private Map<Integer, HashMap<String, Object>> mEmbeddedPlayDataMap = new HashMap<>();
    /**
     * Static Open Graph cache keyed by the raw link URL and shared by every holder; only non-null
     * fetch results are stored.
     */
    private static Map<String, OpenGraphData> mOpenGraphDataCache = new HashMap<>();
    static List<String> mFailedAvatar = new ArrayList<String>();
    static Map<String,String> mDataHolder = new HashMap<String, String>();
    public static MyBannedMediaDao mMyBannedMediaDao;
    private static HashMap<String, Object> mEmbeddedPlayData = null;
    Context mContext;
    public View mRootView;
    public View commentRoot;
    private final static Gson gson = new Gson();
    public LinearLayout comment_container;
    public RelativeLayout media_stats;
    public View media_layout;
    public LinearLayout embedded_player;
    public LinearLayout media_data_layout;
    public TextView media_title;
    public ImageView media_thumb;
    public ImageView media;
    /**
     * Adapter that owns the row entries; the code uses it for entry lookup, like and unlike
     * counters, the feed manager and refreshing the list.
     */
    MediaAdapter mInstance;
    View.OnClickListener mListener;
    View.OnClickListener mAvatarListener;
    static ImageLoader imageLoader;
    /**
     * Full-screen picture preview dialog; previewImage replaces it on each call.
     */
    private Dialog mAvatarDialog;
    /**
     * Gives the audio and link rows pressed feedback. The view's tag must be a HashMap carrying
     * the "media_data_layout" entry that setMedia adds in those two branches.
     */
    View.OnTouchListener mediaTouchEventListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            HashMap<String, Object> dataTag = (HashMap<String, Object>) v.getTag();
            LinearLayout mediaData = (LinearLayout) dataTag.get("media_data_layout");
            // Down shows the pressed rounded background; up, cancel or button release clears it by
            // setting resource 0.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    if (mediaData != null) {
                        mediaData.setBackgroundResource(R.drawable.media_rounded_corner_pressed);
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_BUTTON_RELEASE:
                case MotionEvent.ACTION_UP: {
                    if (mediaData != null) {
                        mediaData.setBackgroundResource(0);
                    }
                    break;
                }
            }
            // Returning false leaves the event unconsumed, so the click listener on the same view
            // still fires.
            return false;
        }
    };

    /**
     * Handles a tap on the likes button. Its tag is the adapter entry map that setLikes attached.
     */
    View.OnClickListener likeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Map<String, String > dataTag = (Map<String, String>) v.getTag();
                if (dataTag == null) {
                    return;
                }
                String feeduser = dataTag.get("feeduser");
                // A user cannot like their own post: the click is dropped when the post's feeduser
                // equals the signed-in user's key.
                if (feeduser != null && feeduser.equals(mSettings.getUserKey())) {
                    return;
                }
                int position = getAdapterPosition();
                FancyButton likesButton = (FancyButton) media_stats.findViewById(R.id.likesText);
                // The adapter raises the count for this position and returns the new value, which
                // is shown at once, before the server request.
                likesButton.setText(mInstance.incrementLikes(position) + "");
                String commentID = dataTag.get("commentID");
                String code = (dataTag.containsKey("code") ? dataTag.get("code") : null);
                String article = (dataTag.containsKey("article") ? dataTag.get("article") : null);
                String channel = (dataTag.containsKey("channel") ?  dataTag.get("channel") : null);
                // The like is sent only when all four identifiers are present; otherwise only the
                // local count changes. Any exception inside the handler is caught and the click
                // ends there.
                if (commentID != null && code != null && article != null && channel != null) {
                    mInstance.getFeedManager().postLike(commentID, article, code, channel);
                }
            } catch (Exception e) {}
        }
    };

    /**
     * Mirror of likeClickListener for the unlike button, with the same own-post check and the same
     * four-identifier requirement before postUnlike.
     */
    View.OnClickListener unlikeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Map<String, String> dataTag = (Map<String, String>) v.getTag();
                if (dataTag == null) {
                    return;
                }
                String feeduser = dataTag.get("feeduser");
                if (feeduser != null && feeduser.equals(mSettings.getUserKey())) {
                    return;
                }
                int position = getAdapterPosition();
                FancyButton unlikesButton = (FancyButton) media_stats.findViewById(R.id.unlikesText);
                unlikesButton.setText(mInstance.incrementUnLikes(position) + "");
                String commentID = dataTag.get("commentID");
                String code = (dataTag.containsKey("code") ? dataTag.get("code") : null);
                String article = (dataTag.containsKey("article") ? dataTag.get("article") : null);
                String channel = (dataTag.containsKey("channel") ?  dataTag.get("channel") : null);
                if (commentID != null && code != null && article != null && channel != null) {
                    mInstance.getFeedManager().postUnlike(commentID, article, code, channel);
                }
            } catch (Exception e) {}
        }
    };

    /**
     * Opens an MP4 in an external video viewer. Any playback already running in
     * FragmentsController is stopped first.
     */
    View.OnClickListener mp4ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                FragmentsController.getInstance().Stop();
                HashMap<String, Object> dataTag = (HashMap<String, Object>) v.getTag();
                String filePath = null;
                String fileName = null;
                String commentId = null;
                if (dataTag.containsKey("url")) {
                    // The tag's relative "url" is appended to the feed site's base address.
                    filePath = "https://feedsite.example/" + (String) dataTag.get("url");
                }
                if (filePath != null && !filePath.equals("")) {
                    if (dataTag.containsKey("name")) {
                        fileName = (String) dataTag.get("name");
                    }
                    if (dataTag.containsKey("commentId")) {
                        commentId = (String) dataTag.get("commentId");
                    }
                    // When the tag has a non-empty commentId, that comment's get_media endpoint is
                    // used in place of the relative file URL.
                    if (commentId != null && !commentId.equals("")) {
                        filePath = "https://feedsite.example//feedcomments//get_media/" + commentId;
                    }
                    Intent intent = new Intent();
                    // The title is sent under both lower-case and upper-case extra keys.
                    if (fileName != null) {
                        intent.putExtra("title", fileName);
                        intent.putExtra("TITLE", fileName);
                    }
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(filePath.replace("https", "http")), "video/*");
                    mContext.startActivity(intent);
                }
            } catch (ClassCastException cceE) {

            }
        }
    };
    View.OnClickListener mp3ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                FragmentsController.getInstance().Stop();
                HashMap<String, Object> dataTag = (HashMap<String, Object>) v.getTag();
                String filePath = null;
                String fileName = null;
                String commentId = null;
                if (dataTag.containsKey("url")) {
                    filePath = "https://feedsite.example/" + (String) dataTag.get("url");
                }
                if (filePath != null && !filePath.equals("")) {
                    if (dataTag.containsKey("name")) {
                        fileName = (String) dataTag.get("name");
                    }
                    if (dataTag.containsKey("commentId")) {
                        commentId = (String) dataTag.get("commentId");
                    }
                    if (commentId != null && !commentId.equals("")) {
                        filePath = "https://feedsite.example//feedcomments//get_media/" + commentId;
                    }
                    Intent intent = new Intent();
                    if (fileName != null) {
                        intent.putExtra("com.soundcloud.android.extra.title", fileName);
                        intent.putExtra("title", fileName);
                        intent.putExtra("TITLE", fileName);
                    }
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(filePath.replace("https", "http")), "audio/*");
                    mContext.startActivity(intent);
                }
            } catch (ClassCastException cceE) {

            }
        }
    };
    /**
     * Opens a link row. Unlike the media listeners, the tag's "url" is used as given, with no site
     * prefix, and no http rewrite is applied. A non-empty commentId still switches to the
     * get_media endpoint.
     */
    View.OnClickListener urlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                HashMap<String, Object> dataTag = (HashMap<String, Object>) v.getTag();
                String filePath = null;
                String fileName = null;
                String commentId = null;
                if (dataTag.containsKey("url")) {
                    filePath = (String) dataTag.get("url");
                }
                if (filePath != null && !filePath.equals("")) {
                    if (dataTag.containsKey("name")) {
                        fileName = (String) dataTag.get("name");
                    }
                    if (dataTag.containsKey("commentId")) {
                        commentId = (String) dataTag.get("commentId");
                    }
                    if (commentId != null && !commentId.equals("")) {
                        filePath = "https://feedsite.example//feedcomments//get_media/" + commentId;
                    }
                    Intent intent = new Intent();
                    if (fileName != null) {
                        intent.putExtra("title", fileName);
                    }
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(filePath));
                    mContext.startActivity(intent);
                }
            } catch (ClassCastException cceE) {

            }
        }
    };
    /**
     * Tap on a picture opens the zoomable preview built by previewImage from the view's tag.
     */
    View.OnClickListener pictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                HashMap<String, Object> dataTag = (HashMap<String, Object>) v.getTag();
                previewImage(dataTag);
            } catch (ClassCastException cceE) {

            }
        }
    };
    /**
     * Long-press menu for pictures posted by other users. The choice index depends on the order of
     * R.array.pictures_options.
     */
    View.OnLongClickListener pictureLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            HashMap<String, Object> data = (HashMap<String, Object>) v.getTag();
            String fileName = null;
            String filePath = null;
            String commentId = null;
            if (data.containsKey("name")) {
                fileName = (String) data.get("name");
            }
            if (data.containsKey("url")) {
                // The path is built the same way as in the click listeners, so the ban record
                // matches the filePath that setMedia later checks with isBanned.
                filePath  = "https://feedsite.example/" + (String) data.get("url");
            }
            if (data.containsKey("commentId")) {
                commentId = (String) data.get("commentId");
            }
            if (commentId != null && !commentId.equals("")) {
                filePath = "https://feedsite.example//feedcomments//get_media/" + commentId;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            final String finalFileName = fileName;
            final String finalFilePath = filePath;
            builder.setTitle(R.string.options)
                    .setItems(R.array.pictures_options, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            switch (which) {
                                // Option 0 records the picture as banned by name and path, then
                                // refreshes the adapter so rebinding hides it through the isBanned
                                // check in setMedia.
                                case 0: {
                                    mMyBannedMediaDao.addSong(finalFileName, finalFilePath);
                                    if (mInstance != null) {
                                        mInstance.notifyDataSetChanged();
                                    }
                                    break;
                                }
                                // Option 1 reports the picture as abuse; the tag must carry an
                                // "index" entry for notifyMediaAbuse.
                                case 1: {
                                    notifyMediaAbuse("abuse", data);
                                    break;
                                }
                            }
                        }
                    });
            builder.create();
            builder.show();
            return true;
        }
    };

        /**
         * Long-press for the user's own picture: a confirm dialog whose positive button sends a
         * "delete" request through notifyMediaAbuse. The dialog is built inside runOnUiThread, so
         * mContext must be an Activity.
         */
        View.OnLongClickListener myPictureLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final HashMap<String, Object> data = (HashMap<String, Object>) v.getTag();
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(R.string.delete_picture)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Delete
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
     * Used for any userState other than "me" or "not_me". It returns false, so the long press is
     * not consumed.
     */
    View.OnLongClickListener voidLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    };
    /**
     * Current rotation of the preview image in degrees. It is shared by both rotate buttons and
     * reset to 0 when the image load finishes or fails.
     */
    private float mRotation = 0f;
    /**
     * Abuse-report callback; the response is ignored.
     */
    FeedManager.NotifyAbuseRequestListener mAbuseListener = new FeedManager.NotifyAbuseRequestListener() {
        @Override
        public void onNotifyAbuse(Map<String, Object> response) {
        }
    };

    /**
     * Looks up the row's child views and sets up the shared helpers. clickListener is kept as the
     * avatar listener and listener as the general one.
     */
    public MediaHolder(Context ctx, MediaAdapter instance, View rootView, View.OnClickListener clickListener, View.OnClickListener listener) {
        super(rootView );
        mContext = ctx;
        mRootView = rootView;

        media_layout = rootView.findViewById(R.id.mediaLayout);
        comment_container = (LinearLayout) rootView.findViewById(R.id.commentContainer);
        commentRoot = rootView.findViewById(R.id.commentRoot);

        embedded_player = (LinearLayout) rootView.findViewById(R.id.embeddedPlayer);
        media_data_layout = (LinearLayout) rootView.findViewById(R.id.mediaData);
        media_stats = (RelativeLayout) rootView.findViewById(R.id.media_stats);
        media_title = (TextView) rootView.findViewById(R.id.mediaTitle);
        media_thumb = (ImageView) rootView.findViewById(R.id.mediaThumb);
        // Static fields assigned here replace the values set by earlier holders.
        mSettings = Settings.getInstance(mContext);
        media = (ImageView) rootView.findViewById(R.id.media);
        imageLoader = new ImageLoader(mContext);
        mAvatarListener = clickListener;
        mListener = listener;
        mPrettyTime = new PrettyTime(mContext.getResources().getConfiguration().locale);
        // Two formatters share one pattern: one reads and writes times in UTC, the other in the
        // device's default zone.
        mSimpleDateFormaterUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormaterUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        mSimpleDateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mMyBannedMediaDao = new MyBannedMediaDao(mContext);
        mInstance = instance;
        inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Picasso instance with a 10 * 1024 * 1024 = 10,485,760 byte in-memory LRU cache, built on
        // the OkHttp client from APIClient.
        mPicasso = new Picasso.Builder(mContext)
                .downloader(new OkHttp3Downloader_2(APIClient.getUnsafeOkHttpClient()))
                .memoryCache(new LruCache(10 * 1024 * 1024))
                .build();

    }

    /**
     * Entry point for a plain comment row. If the comment text is itself a URL, the incoming data
     * tag is replaced by a link tag {"type": "url", "url": text}. Only idx, name, text, createdAt
     * and dataTag affect the result.
     */
    public void setMedia(int idx, String name, final String text, String author, String createdAt, String url, HashMap<String, Object> dataTag, UserComment comment) {
        boolean isUrl = Utils.isURL(text);
        HashMap<String, Object> mediaData = null;

        String comment_html = "<b><u><font color='#462e29'>" + name + "</font></u></b>";

        commentRoot.setVisibility(View.VISIBLE);
        if (isUrl) {
            mediaData = new HashMap<>();
            mediaData.put("type", "url");
            mediaData.put("url", text);
            dataTag = mediaData;
        }
        media_layout.setVisibility(View.GONE);
        media.setVisibility(View.GONE);
        // The selector is the hash of idx, the formatted name HTML and createdAt. For idx 2, name
        // "Ana" and createdAt "t1", the string is "2<b><u><font
        // color='#462e29'>Ana</font></u></b>t1". The same three values give the same key, and so
        // the same cached tag.
        setMedia("not_me", (idx + comment_html + createdAt).hashCode(), idx, dataTag);

    }

    /**
     * Core bind. userState "me" or "not_me" picks the picture long-press behaviour; any other
     * value disables it. position indexes the adapter entry used for the stats. A null tag leaves
     * media hidden and the stats untouched.
     */
    public void setMedia(String userState, int selector, int position, HashMap<String, Object> dataTag) {
        media_layout.setVisibility(View.GONE);
        media.setVisibility(View.GONE);
        if (dataTag == null) {
            return;
        }
        // Reuse the media data cached for this selector, if any
        if (mEmbeddedPlayDataMap.containsKey(selector) == false) {
            // The first tag seen for a selector is stored. Later binds with the same selector use
            // the stored tag instead of the new one, as long as the stored tag is not null.
            mEmbeddedPlayDataMap.put(selector, dataTag);
        } else {
            HashMap<String, Object> preData = mEmbeddedPlayDataMap.get(selector);
            if (preData != null) {
                dataTag = mEmbeddedPlayDataMap.get(selector);
            }
        }
        String fileType = null;
        String fileName = null;
        String filePath = null;
        String thumbnail = null;
        String duration = null;
        if (dataTag != null) {

            if (dataTag.containsKey("type")) {
                fileType = (String) dataTag.get("type");
            }
            if (dataTag.containsKey("name")) {
                fileName = (String) dataTag.get("name");
            }
            if (dataTag.containsKey("thumbnail")) {
                thumbnail = (String) dataTag.get("thumbnail");
            }
            if (dataTag.containsKey("duration")) {
                // A JSON-decoded duration arrives as a Double. Its integer part is formatted by
                // Utils.getTotalDuration for the audio title.
                duration = Utils.getTotalDuration(((Double) dataTag.get("duration")).intValue());
            }
            if (dataTag.containsKey("url")) {
                filePath = "https://feedsite.example/" + (String) dataTag.get("url");
            }
            if (dataTag.containsKey("thumbnail")) {
                // This overwrites the raw thumbnail read above with its full address on the feed
                // site.
                thumbnail = "https://feedsite.example/" + (String) dataTag.get("thumbnail");
            }
        } else {
            media_layout.setVisibility(View.GONE);
            media.setVisibility(View.GONE);
            media_thumb.setImageResource(0);
            media.setTag(0);
            media_title.setText("");
        }
        // Nothing type-specific happens unless the tag has both a "url" and a "type". A link tag
        // qualifies because its "url" is present, even though filePath gets the site prefix here.
        if (filePath != null && fileType != null) {


            // The picture branch accepts only these three MIME strings. The mp4 check below is a
            // separate if, so a picture also falls into the final else branch, where neither audio
            // nor url matches.
            if (fileType.equals("image/jpeg") || fileType.equals("image/jpg") || fileType.equals("image/png")) {
                media.setOnClickListener(pictureClickListener);
                if (userState.equals("me")) {
                    media.setOnLongClickListener(myPictureLongClickListener);
                } else if (userState.equals("not_me")) {
                    media.setOnLongClickListener(pictureLongClickListener);
                } else {
                    media.setOnLongClickListener(voidLongClickListener);
                }

                media.setTag(dataTag);
                media.setVisibility(View.VISIBLE);
                media_stats.setVisibility(View.VISIBLE);
                // Banned pictures stay hidden; otherwise the image is scaled to fit inside the
                // configured width and height. A failed load hides the view.
                if (!mMyBannedMediaDao.isBanned(fileName, filePath)) {
                    int width = (int) mContext.getResources().getDimension(R.dimen.media_img_width);
                    int height = (int) mContext.getResources().getDimension(R.dimen.media_img_height);
                    mPicasso.load(filePath)
                            .placeholder(R.drawable.progress_animation)
                            .resize(width, height)
                            .centerInside()
                            .into(media, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError() {
                                    media.setVisibility(View.GONE);
                                }
                            });
                } else {
                    media.setVisibility(View.GONE);
                }
            }

            // For video the image shown is the thumbnail with a play overlay drawn on it. If the
            // tag has no thumbnail, the view is made visible but no new image is loaded into it.
            if (fileType.equals("video/mp4")) {
                media.setOnClickListener(mp4ClickListener);
                media_stats.setVisibility(View.VISIBLE);
                media.setTag(dataTag);
                media.setVisibility(View.VISIBLE);
                if (!mMyBannedMediaDao.isBanned(fileName, filePath)) {
                    if (thumbnail != null && !thumbnail.equals("")) {
                        int width = (int) mContext.getResources().getDimension(R.dimen.media_img_width);
                        int height = (int) mContext.getResources().getDimension(R.dimen.media_img_height);
                        mPicasso.load(thumbnail)
                                .placeholder(R.drawable.progress_animation)
                                .transform(new OverlayTransformation(mContext, R.mipmap.play_overlay))
                                .resize(width, height)
                                .into(media, new com.squareup.picasso.Callback() {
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
            } else {
                // Audio rows show a headphone icon and the file name with its duration in grey.
                // Touching the icon, the title or the media view all open the player.
                if (fileType.equals("audio/mp3")) {

                    // View references are put into the tag so mediaTouchEventListener can find the
                    // layout to highlight. The tag is the cached map, so these entries persist
                    // across rebinds.
                    dataTag.put("embeddedPlayer", embedded_player);
                    dataTag.put("media_data_layout", media_data_layout);

                    media_layout.setVisibility(View.VISIBLE);
                    media_stats.setVisibility(View.VISIBLE);
                    media_thumb.setImageResource(R.mipmap.ic_action_headphones);

                    media.setOnClickListener(mp3ClickListener);
                    media.setOnTouchListener(mediaTouchEventListener);
                    media.setTag(dataTag);

                    media_thumb.setOnClickListener(mp3ClickListener);
                    media_thumb.setOnTouchListener(mediaTouchEventListener);
                    media_thumb.setTag(dataTag);
                    String titleHTML = fileName + "<br><small><font color='#9b9b9b'>" + duration + "</font></small>";

                    media_title.setText(Html.fromHtml(titleHTML));
                    media_title.setOnClickListener(mp3ClickListener);
                    media_title.setOnTouchListener(mediaTouchEventListener);
                    media_title.setTag(dataTag);
                } else if (fileType.equals("url")) {

                    dataTag.put("embeddedPlayer", embedded_player);
                    dataTag.put("media_data_layout", media_data_layout);

                    media.setOnClickListener(urlClickListener);
                    media.setOnTouchListener(mediaTouchEventListener);
                    media.setTag(dataTag);

                    media_thumb.setOnClickListener(urlClickListener);
                    media_thumb.setOnTouchListener(mediaTouchEventListener);
                    media_thumb.setTag(dataTag);

                    media_title.setOnClickListener(urlClickListener);
                    media_title.setOnTouchListener(mediaTouchEventListener);
                    media_title.setTag(dataTag);

                    media_layout.setVisibility(View.VISIBLE);
                    media_thumb.setImageResource(R.mipmap.ic_action_link);
                    // The raw link from the tag is passed here, not the site-prefixed filePath.
                    loadOpenGraphData(this, (String) dataTag.get("url"));
                }
            }
        }
        // Stats are refreshed on every bind that has a tag, whatever the media type.
        Map<String,String> entry = mInstance.getEntry(position);
        setLikes(entry);
        setUnLikes(entry);
        setViewCount(entry);
    }

    /**
     * Shows the like count and stores the entry as the button's tag, which likeClickListener
     * reads. Entries without a "likes" key leave the button as it was.
     */
    public void setLikes(Map<String, String> entry) {
        if (entry == null || entry.isEmpty() || !entry.containsKey("likes")) {
            return;
        }
        if (media_stats != null) {
            FancyButton likes = (FancyButton) media_stats.findViewById(R.id.likesText);
            likes.setTag(entry);
            likes.setText(entry.get("likes"));
            likes.setOnClickListener(likeClickListener);
        }
    }

    /**
     * Same as setLikes, for the unlike button and its "unlikes" key.
     */
    public void setUnLikes(Map<String, String> entry) {
        if (entry == null || entry.isEmpty() || !entry.containsKey("unlikes")) {
            return;
        }
        if (media_stats != null) {
            FancyButton unlikes = (FancyButton) media_stats.findViewById(R.id.unlikesText);
            unlikes.setTag(entry);
            unlikes.setText(entry.get("unlikes"));
            unlikes.setOnClickListener(unlikeClickListener);
        }
    }

    /**
     * The text update is posted to media_stats, so it runs on the view's UI queue after the
     * current layout work.
     */
    public void setViewCount(final Map<String, String> entry) {
        if (entry == null || entry.isEmpty() || !entry.containsKey("viewcount")) {
            return;
        }
        if (media_stats != null) {
            media_stats.post(new Runnable() {
                @Override
                public void run() {
                    TextView viewcount = (TextView) media_stats.findViewById(R.id.viewcount);
                    viewcount.setText(entry.get("viewcount"));
                }
            });

        }
    }

    /**
     * Fills a link row with Open Graph data. It shows the raw URL at once, fetches or reuses the
     * page data off the UI thread, then replaces the title and thumbnail. holder is the row to
     * update and url is the cache key.
     */
    public void loadOpenGraphData(final MediaHolder holder, final String url) {
        AsyncTask<String, String, String> openGraphTask =  new AsyncTask<String, String, String>() {

            OpenGraph mOg;
            OpenGraphData data;
            @Override
            protected void onPreExecute() {
                holder.media_title.setText(url);
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                // A cached hit skips the network fetch; onPostExecute then renders the cached data
                // the same way.
                if (mOpenGraphDataCache.containsKey(url)) {
                    data = mOpenGraphDataCache.get(url);
                    return null;
                }
                mOg = new OpenGraph.Builder(url)
                        .logger(new OpenGraph.Logger() {
                            @Override
                            public void log(String tag, String message) {
                                Log.d(TAG, "tag: " + " " + message);

                            }
                        })
                        .build();
                try {
                    data = mOg.getOpenGraph();
                    // Only successful results are cached, so a failed URL is fetched again on the
                    // next bind.
                    if (data != null) {
                        mOpenGraphDataCache.put(url, data);
                    }
                } catch (IOException e) {
                    Log.d(TAG, "errror: " + " " + e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                if (data != null) {
                    String imageURL = data.getImage();

                    String titleHTML = data.getTitle() +"<br><b><small><font color='#9b9b9b'>" + data.getDomain() + "</font></b></small>";
                    // An empty page title falls back to showing the bare URL, with no domain line.
                    if (data.getTitle().equals("")) {
                        titleHTML = url;
                    }
                    holder.media_title.setText(Html.fromHtml(titleHTML));
                    if (imageURL != null && !imageURL.equals("")) {
                        mPicasso.load(imageURL)
                                .placeholder(R.drawable.progress_animation)
                                .resize(200, 0)
                                .into(holder.media_thumb, new com.squareup.picasso.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        holder.media_thumb.setScaleType(ImageView.ScaleType.FIT_XY);
                                    }

                                    @Override
                                    public void onError() {
                                        holder.media_thumb.setVisibility(View.GONE);
                                    }
                                });
                    }
                }
                super.onPostExecute(s);
            }
        };
        // From Honeycomb on, tasks use the thread pool so several link rows can load in parallel;
        // older versions use execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            openGraphTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            openGraphTask.execute();
    }

    /**
     * Opens a full-screen, zoomable preview of a picture, with rotate and set-as-wallpaper buttons
     * and the viewer's avatar. It needs a tag "url"; without one it returns before building the
     * dialog.
     */
    private void previewImage(final HashMap<String, Object> dataTag) {

        String nickname = "";
        if (dataTag.containsKey("name")) {
            nickname = (String) dataTag.get("name");
        }
        String imageURL = null;
        if (dataTag.containsKey("url")) {
            imageURL = "https://feedsite.example/" + (String) dataTag.get("url");
        }
        if (imageURL == null || imageURL.equals("")) {
            return;
        }
        mAvatarDialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
        mAvatarDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAvatarDialog.setContentView(R.layout.photoview_dialog);
        mAvatarDialog.setCancelable(true); //Set the dialog box cancelable or not
        LinearLayout overlay = (LinearLayout) mAvatarDialog.findViewById(R.id.overlayLayout);
        // The empty listener makes the overlay take taps, so they do not reach the views behind
        // it.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        TextView userNickname = (TextView)mAvatarDialog.findViewById(R.id.user_nickname);
        final PhotoView photoView =  (PhotoView)mAvatarDialog.findViewById(R.id.iv_photo);
        final PhotoViewAttacher mAttacher = new PhotoViewAttacher(photoView);
        final ImageView avatarView = (ImageView) mAvatarDialog.findViewById(R.id.ivAvatar);
        ImageView wallpaper = (ImageView) mAvatarDialog.findViewById(R.id.set_wallpaper);

        ImageView rotateLeft = (ImageView) mAvatarDialog.findViewById(R.id.rotate_left);
        ImageView rotateRight = (ImageView) mAvatarDialog.findViewById(R.id.rotate_right);

        if (rotateLeft != null) {
            rotateLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap turns the image 45 degrees, left or right; two right taps from a
                    // fresh load give 90.
                    mRotation -= 45f;
                    mAttacher.setRotationTo(mRotation);
                }
            });
        }
        if (rotateRight != null) {
            rotateRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRotation += 45f;
                    mAttacher.setRotationTo(mRotation);
                }
            });
        }

        if (wallpaper != null) {
            final String wallpaperUrl = imageURL;
            wallpaper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Downloads the full image on a background thread and installs it with
                    // WallpaperManager. A confirmation is shown only if setStream finished without
                    // an IOException.
                    AsyncTask<String, String, String> downloadTask = new AsyncTask<String, String, String>() {
                        boolean success = false;
                        @Override
                        protected String doInBackground(String... params) {
                            try {
                                WallpaperManager mngr = WallpaperManager.getInstance(mContext);
                                URL url = new URL(wallpaperUrl);
                                mngr.setStream(url.openStream());
                                success = true;
                            } catch (IOException e) {}
                            return null;
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            if (success) {
                                Utils.showInfo(mContext, R.string.wallpaper_set);
                            }
                            super.onPostExecute(s);
                        }
                    };
                    downloadTask.execute();
                }
            });
        }

        if (photoView != null) {
            // After a successful load the attacher is updated so zoom and rotation match the new
            // drawable, and the rotation is reset to 0.
            mPicasso.load(imageURL)
                    .into(photoView, new Callback() {
                        @Override
                        public void onSuccess() {
                            mRotation = 0f;
                            mAttacher.update();
                        }

                        @Override
                        public void onError() {
                            mRotation = 0f;
                        }
                    });
        }
        if (avatarView != null) {
            // The avatar comes from the hosting BaseActivity; it is hidden if that load fails.
            if (mContext instanceof BaseActivity) {
                String avatarURL = ((BaseActivity) mContext).getAvatarUrl();
                if (avatarURL != null) {
                    mPicasso.load(avatarURL)
                            .into(avatarView, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError() {
                                    avatarView.setVisibility(View.GONE);
                                }
                            });
                }
            }
        }
        if (userNickname != null)
            userNickname.setText(nickname);

        mAvatarDialog.show();
    }

    /**
     * Sends an abuse or delete request for the entry named by the tag's "index". The tag must hold
     * an Integer there, since unboxing a missing or non-Integer value throws. An empty or null tag
     * sends nothing.
     */
    private void notifyMediaAbuse(String action, HashMap<String, Object> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        // A new FeedManager is created for each report rather than using the adapter's one.
        FeedManager manager =  new FeedManager(mContext);
        int position = (int) data.get("index");
        Map<String, String> mEntry = mInstance.getEntry(position);
        String comment = mEntry.get("comment");
        String name = mEntry.get("name");
        String channel = mEntry.get("channel");
        String code = mEntry.get("code");
        String feeduser = mEntry.get("feeduser");
        String article = mEntry.get("article");
        String media = mEntry.get("media");
        String email = mSettings.getUserEmail();
        String commentId = mEntry.get("commentID");
        try {
            // The entry's media JSON is decoded, gets the commentID added and is encoded again. If
            // decoding fails or yields null, the original media string is sent unchanged.
            HashMap<String, Object> mediaData = gson.fromJson(mEntry.get("media"), HashMap.class);
            if (mediaData != null) {
                mediaData.put("commentID", commentId);
                String mediaStr = gson.toJson(mediaData);
                if (mediaStr != null) {
                    media = mediaStr;
                }
            }
        } catch (JsonSyntaxException jsE) {
        } catch (ClassCastException cceE) {}
        // The reporter's email is taken from settings, not from the entry; the response goes to
        // the empty mAbuseListener.
        manager.notifyAbuse(action, code, email, feeduser, name, article, channel, comment, media, mAbuseListener);
    }


}
