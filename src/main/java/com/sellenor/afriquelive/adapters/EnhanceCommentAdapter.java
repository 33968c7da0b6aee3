/*
 * Binds a list of comment maps, keyed by strings such as comment, name, avatar, created, gmtime,
 * media, loading and likes, to EnhanceCommentHolder rows. The adapter also serves as the holder's
 * CommentAdapterInterface for reading and raising like counts. For each row, onBindViewHolder
 * decides whether the comment belongs to the current user, turns the timestamp into relative text
 * with PrettyTime and parses an optional JSON media object. It then calls either setOtherComment
 * or setMyComment on the holder. The list is used and changed in place: clear empties it, and the
 * increment methods write new counts back into the row maps.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.MyBannedMediaDao;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.CommentMedia;
import com.sellenor.afriquelive.models.MESSAGES;
import com.sellenor.afriquelive.uiutils.ImageLoader;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.sellenor.afriquelive.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.ocpsoft.prettytime.PrettyTime;

public class EnhanceCommentAdapter extends RecyclerView.Adapter<EnhanceCommentHolder> implements CommentAdapterInterface {

    private static final String TAG = "com.sellenor.afriquelive.adapters.EnhanceCommentAdapter";
    View.OnClickListener mListener;
    View.OnClickListener mAvatarListener;

    ImageLoader imageLoader = null;

    // Singleton instance's property
    Settings mSettings;

    // PrettyTime instance
    private PrettyTime mPrettyTime;
    private Map<String, String> mDataHolder = new HashMap<>();

    private String mMe;
    String mFeedUser = null;

    List<Map<String, String>> mData;

    Picasso mPicasso;

    boolean mNoAvatar = false;
    boolean mOtherAvatar = false;
    boolean mContextMenu = true;
    int mEntryRes = R.layout.chat_message;

    static Gson gson = new Gson();
    /**
     * Static, so each new adapter replaces the instance seen by every other adapter and by any
     * code reading it through the class.
     */
    public static MyBannedMediaDao mMyBannedMediaDao;
    // Date formator
    SimpleDateFormat mSimpleDateFormaterUTC;
    SimpleDateFormat mSimpleDateFormater;

    Context mContext;

    public EnhanceCommentAdapter(Context context, List<Map<String, String>> data, boolean _noAvatar, boolean _otherAvatar, boolean _contextmenu,
                                 int _entryRes, View.OnClickListener _listener, View.OnClickListener _avatarListener) {

        mContext = context;
        mNoAvatar = _noAvatar;
        mOtherAvatar = _otherAvatar;
        mContextMenu = _contextmenu;
        mData = data;

        // Singletone instance intialization
        mSettings = Settings.getInstance(mContext);

        // Initialize the ImageLoader
        imageLoader = new ImageLoader(mContext);

        // Initialized PrettyTime instance
        // Get default locale (phone locale)
        mPrettyTime = new PrettyTime(mContext.getResources().getConfiguration().locale);

        // Get my nickname
        mMe = mSettings.getUserNickname();

        // Get the current user's email
        mFeedUser = mSettings.getUserEmail();

        // Hash the user email
        if (null != mFeedUser && !mFeedUser.equals("")) {
            // Kept in hashed form so it can be compared directly with the feeduser value carried
            // by each comment row.
            mFeedUser = Utils.getSHA1("me_" + mFeedUser);
        }

        // Both parsers use one pattern: this one reads gmtime values as UTC, and the next reads
        // created values in the device's time zone.
        mSimpleDateFormaterUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormaterUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

        mSimpleDateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormater.setTimeZone(TimeZone.getDefault());

        mListener = _listener;
        mAvatarListener = _avatarListener;

        mPicasso = ImageHandler.getSharedInstance(mContext);
        mMyBannedMediaDao = new MyBannedMediaDao(mContext);

        // Passing -1 keeps the default chat_message layout.
        if (_entryRes != -1) {
            mEntryRes = _entryRes;
        }
    }

    @Override
    public void clear() {

        // Size is captured first because the list shrinks; removing index 0 that many times
        // empties it, then one range notification covers all removed rows.
        final int size = mData.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                mData.remove(0);
            }

            notifyItemRangeRemoved(0, size);
        }
    }

    @Override
    public Map<String, String> getEntry(int index) {

        // Only the upper bound is checked: on an empty list size()-1 is -1, so any non-negative
        // index returns null.
        if (mData != null && index <= mData.size() - 1) {
            return mData.get(index);
        }

        return null;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void onBindViewHolder(EnhanceCommentHolder holder, int position) {

        Map<String, String> data = mData.get(position);
        // A row with an empty map is bound but hidden.
        holder.itemView.setVisibility(data.isEmpty() ? View.GONE : View.VISIBLE);

        String commentId = data.get("commentID");
        String comment = data.get("comment");

        comment = (null != comment) ? comment.replace("'", "'").replace("\\\"", "\"") : "";

        String name = data.get("name");
        String avatar = data.get("avatar");

        String feedUser = data.get("feeduser");

        boolean isLoading = false;
        String loading = data.get("loading");

        CommentMedia media = null;

        boolean me = false;

        // Re-read on every bind, so a nickname change shows up without recreating the adapter. A
        // name match marks the row as mine. When both the row and the user have a hashed email,
        // that comparison decides instead, even over a name match.
        mMe = mSettings.getUserNickname();
        me = name != null && (mMe != null && mMe.equals(name));
        if (feedUser != null) {
            if (mFeedUser != null) {
                me = mFeedUser.equals(feedUser);
            }
        }

        // Get creation date (local date time) and format it using PrettyTime
        String created = null;
        String time = "";
        // The local created time is formatted first; a usable gmtime below replaces it. A parse
        // failure leaves whatever text was set before, which may be empty.
        if (data.containsKey("created")) {

            created = data.get("created");
            try {
                Date d = mSimpleDateFormater.parse(created);
                time = mPrettyTime.format(d);
            } catch (ParseException pe) {
            }
        }

        if (data.containsKey("gmtime")) {

            String dateGMT = data.get("gmtime");

            // Get creation date (GMT date time) and format it using PrettyTime
            if (dateGMT != null && !dateGMT.equals("0000-00-00 00:00:00")) {

                try {

                    Date d = mSimpleDateFormaterUTC.parse(dateGMT);
                    time = mPrettyTime.format(d);

                } catch (ParseException pe) {
                }
            }
        }

        if (data.containsKey("media")) {

            try {

                // Malformed JSON or a wrong type leaves media null, and the row is bound without
                // media. A parsed media is filled with this row's comment, ids, index and sender,
                // so the holder gets them in one object.
                media = gson.fromJson(data.get("media"), CommentMedia.class);

                if (null != media) {
                    media.setComment(comment);
                    media.setFeeduser(feedUser);
                    media.setIndex(position);
                    media.setCommentId(commentId);
                    media.setMessage(MESSAGES.fromMap(data));
                    media.setAvatar(avatar);
                    media.setName(name);
                }

            } catch (JsonSyntaxException | ClassCastException jse) {
            }
        }


        // Any non-empty loading value marks the row as loading; this shows the holder's loader and
        // is passed on to setMyComment.
        if (loading != null && !loading.equals("")) {
            isLoading = true;
        } else {
            isLoading = false;
        }

        // Show or hide comment loader icon
        if (isLoading) {
            holder.showCommentLoading(true);
        } else {
            holder.showCommentLoading(false);
        }

        if (!me) {
            holder.setOtherComment(position, name, comment, time, created, avatar, media);
        } else {
            holder.setMyComment(position, name, comment, time, created, avatar, media, isLoading);
        }

    }

    @Override
    public EnhanceCommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Map<String, String> data = mData.get(viewType);
        // Every row uses the single layout resource chosen in the constructor.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(mEntryRes, parent, false);

        if (data.isEmpty()) {
            itemView.setVisibility(View.GONE);
        }

        // The adapter passes itself, so the holder can reach the like and unlike methods through
        // CommentAdapterInterface.
        return new EnhanceCommentHolder(mContext, itemView, mNoAvatar, mOtherAvatar, mContextMenu, this, mListener, mAvatarListener);
    }

    @Override
    public int getLikes(int index) {

        // A missing or non-numeric likes value counts as 0.
        int likes = 0;
        Map<String, String> data = mData.get(index);
        if (data.containsKey("likes")) {
            try {
                likes = Integer.parseInt(data.get("likes"));
            } catch (NumberFormatException nfe) {
                // Do nothing
            }
        }

        return likes;
    }

    @Override
    public int getUnLikes(int index) {

        // Same rules as getLikes, for the unlikes key.
        int unlikes = 0;

        Map<String, String> data = mData.get(index);
        if (data.containsKey("unlikes")) {
            try {
                unlikes = Integer.parseInt(data.get("unlikes"));
            } catch (NumberFormatException nfe) {
                // Do nothing
            }
        }

        return unlikes;
    }

    @Override
    public int incrementLikes(int index) {

        int likes = 0;
        Map<String, String> data = mData.get(index);
        // A missing count is first stored as "0", so the parse below always has a value. For
        // example, a missing count becomes "1" and 1 is returned, and "7" becomes "8" and 8 is
        // returned. A non-numeric value is left unchanged and 0 is returned.
        if (!data.containsKey("likes")) {
            mData.get(index).put("likes", "" + likes);
        }
        if (data.containsKey("likes")) {
            try {
                likes = Integer.parseInt(data.get("likes"));
                likes++;
                mData.get(index).put("likes", "" + likes);
            } catch (NumberFormatException nfe) {
                // Do nothing
            }
        }
        return likes;
    }

    @Override
    public int incrementUnLikes(int index) {

        int unlikes = 0;
        Map<String, String> data = mData.get(index);
        // Same steps as incrementLikes, applied to the unlikes key.
        if (!data.containsKey("unlikes")) {
            mData.get(index).put("unlikes", "" + unlikes);
        }

        if (data.containsKey("unlikes")) {
            try {
                unlikes = Integer.parseInt(data.get("unlikes"));
                unlikes++;
                mData.get(index).put("unlikes", "" + unlikes);
            } catch (NumberFormatException nfe) {
                // Do nothing
            }
        }

        return unlikes;
    }

}
