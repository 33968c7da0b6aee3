/*
 * Binds a list of chat messages to RecyclerView rows, inflating one configurable layout per row
 * and handing each message to an EnhanceCommentHolder. On each bind it decides whether the message
 * belongs to the current user, either by nickname or by a hashed email taken from Settings. It
 * also parses the message's JSON media into a CommentMedia filled with the message's own fields.
 * Each holder receives this adapter as its CommentAdapterInterface, so it can read entries and
 * like counts by position. Through the increment methods it can also bump those counts, which are
 * written back into the shared list.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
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

public class EnhanceMessagesAdapter extends RecyclerView.Adapter<EnhanceCommentHolder> implements CommentAdapterInterface
{
    SimpleDateFormat mSimpleDateFormater;
    SimpleDateFormat mSimpleDateFormaterUTC;

    private Map<String, String> mDataHolder;
    List<MESSAGES> mData;
    Context mContext;
    View.OnClickListener mListener;
    View.OnClickListener mAvatarListener;
    ImageLoader imageLoader = null;
    private String mMe;
    String mFeedUser = null;
    Settings mSettings;

    Picasso mPicasso;
    public MyBannedMediaDao mMyBannedMediaDao;
    /**
     * Default row layout; the constructor replaces it with the caller's layout unless -1 is
     * passed.
     */
    int mEntryRes = R.layout.enhanced_chat_message;
    boolean mNoAvatar = false;
    boolean mOtherAvatar = false;
    boolean mContextMenu = true;

    /**
     * One Gson instance is reused to parse media on every bind.
     */
    private Gson gson = new Gson();
    private static final String TAG = EnhanceMessagesAdapter.class.getCanonicalName();

    private PrettyTime mPrettyTime;

    public EnhanceMessagesAdapter(
            Context context,
            List<MESSAGES> data,
            boolean noAvatar,
            boolean otherAvatar,
            boolean contextMenu,
            int layoutRes,
            View.OnClickListener listener,
            View.OnClickListener avatarListener
            )
    {
        super();
        mDataHolder = new HashMap<String, String>();
        mContext = context;
        mNoAvatar = noAvatar;
        mOtherAvatar = otherAvatar;
        mContextMenu = contextMenu;
        // The caller's list is kept by reference, so clear() and the increment methods change that
        // same list.
        mData = data;
        mSettings = Settings.getInstance(mContext);
        imageLoader = new ImageLoader(mContext);

        Resources res = mContext.getResources();
        Configuration conf = res.getConfiguration();
        mPrettyTime = new PrettyTime(conf.locale);

        mMe = mSettings.getUserNickname();
        mFeedUser = mSettings.getUserEmail();
        // Only a non-null, non-empty email is hashed, with "me_" prefixed; bind compares the
        // result against each message's feeduser, and when no email is set the value stays null
        // and that check never marks a message as ours.
        if (mFeedUser != null && !mFeedUser.equals("")) {
            mFeedUser = Utils.getSHA1("me_" + mFeedUser);
        }
        // Both formatters share the pattern "yyyy-MM-dd HH:mm:ss" and differ only in the time zone
        // used to read it, UTC here and the device zone below.
        mSimpleDateFormaterUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormaterUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

        mSimpleDateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormater.setTimeZone(TimeZone.getDefault());
        mListener = listener;
        mAvatarListener = avatarListener;
        mPicasso = ImageHandler.getSharedInstance(mContext);

        mMyBannedMediaDao = new MyBannedMediaDao(mContext);

        // -1 means keep the default enhanced_chat_message layout.
        if (layoutRes != -1) {
            mEntryRes = layoutRes;
        }
    }

    @Override
    public int getItemCount()
    {
        return mData.size();
    }

    @Override
    public void onBindViewHolder(EnhanceCommentHolder holder, int position)
    {
        MESSAGES cmtModel = mData.get(position);
        // Holders are recycled, and one created for a null entry was set GONE, so visibility is
        // restored on every bind.
        holder.itemView.setVisibility(View.VISIBLE);
        String comment_id = cmtModel.getCommentID();
        String commentText = cmtModel.getComment();
        if (commentText != null) {
            // Strips backslash escapes from quotes, so it\'s becomes it's; a null comment becomes
            // an empty string so the media always receives text.
            commentText = commentText.replace("\\'", "'").replace("\\\"", "\"");
        } else {
            commentText = "";
        }
        String name = cmtModel.getName();

        String avatar = cmtModel.getAvatar();
        String feeduser = cmtModel.getFeeduser();

        Log.d(TAG, "onBindViewHolder: name:  " + name);

        // The message is ours if either the nickname or the hashed feed user matches
        boolean me = false;
        // Re-read on every bind so a nickname changed in Settings applies to rows bound afterwards
        // without rebuilding the adapter.
        mMe = mSettings.getUserNickname();
        if (name != null && mMe != null && mMe.equals(name)) {
            me = true;
        }

        if (feeduser != null && mFeedUser != null && mFeedUser.equals(feeduser)) {
            me = true;
        }
        String ago_str = cmtModel.getCreated();
        try {
            Date DDD = mSimpleDateFormater.parse(ago_str);
            mPrettyTime.format(DDD);
        } catch (ParseException | NullPointerException e) {

        }

        try {
            Date DDD = mSimpleDateFormaterUTC.parse("");
            mPrettyTime.format(DDD);
        } catch (ParseException e) {

        }

        String mediaStr = cmtModel.getMedia();
        CommentMedia mMedia = null;
        // Media is optional JSON. When it is absent or malformed, mMedia stays null and the holder
        // gets null. A parsed object is filled with the message's text, author, avatar, position
        // and id, so the holder needs no other lookup.
        try{
            if (mediaStr != null) {
                mMedia = gson.fromJson(cmtModel.getMedia(), CommentMedia.class);
                if (mMedia != null) {
                    mMedia.setComment(commentText);
                    mMedia.setFeeduser(feeduser);
                    mMedia.setIndex(position);
                    mMedia.setCommentId(comment_id);
                    mMedia.setMessage(cmtModel);
                    mMedia.setAvatar(avatar);
                    mMedia.setName(name);
                }
            }
        } catch (JsonSyntaxException | ClassCastException ex) {

        }
        holder.showCommentLoading(false);
        // The key is built by string concatenation: position 3, name "Ann" and created "x" give
        // the hash of "3Annx". A null name or date contributes the text "null".
        int uid = (position + name + ago_str).hashCode();
        // The "me" or "not_me" tag tells the holder whether the message is the current user's.
        if (!me) {
            holder.setMedia("not_me", uid, position, mMedia);
        } else {
            holder.setMedia("me", uid, position, mMedia);
        }
    }

    @Override
    public EnhanceCommentHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        MESSAGES entry = mData.get(i);
        // Inflate with custom layout
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(mEntryRes, viewGroup, false);
        if (entry == null) {
            view.setVisibility(View.GONE);
        }

        // Return a new holder instance
        return new EnhanceCommentHolder(mContext, view, mNoAvatar, mOtherAvatar,
    mContextMenu,this, mListener, mAvatarListener);
    }

    @Override
    public void clear() {
        // Always removes index 0, size times, so shifting indexes never skip an element; a single
        // range notification then covers every removed row.
        int size = mData.size();
        if (size > 0) {
            for (int i = 0 ; i < size;i++) {
                mData.remove(0);
            }
            notifyItemRangeRemoved(0, size);
        }
    }

    @Override
    public Map<String, String> getEntry(int pos) {
        // Returns null when the list is null or the position is past the end.
        if (mData != null && pos <= mData.size() - 1) {
            MESSAGES entry = mData.get(pos);
            return entry.toMap();
        }
        return null;
    }

    @Override
    public int getLikes(int pos) {
        MESSAGES entry = mData.get(pos);
        int likes = 0;
        try{
            // A null or non-numeric count makes parseInt throw NumberFormatException, so it is
            // reported as 0.
            likes = Integer.parseInt(entry.getLikes());
        } catch (NumberFormatException e) {

        }
        return likes;
    }

    @Override
    public int getUnLikes(int pos) {
        MESSAGES entry = mData.get(pos);
        int likes = 0;
        try{
            likes = Integer.parseInt(entry.getUnlikes());
        } catch (NumberFormatException e) {

        }
        return likes;
    }

    @Override
    public int incrementLikes(int pos) {
        MESSAGES entry = mData.get(pos);
        int likes = 0;
        try{
            // Example: a stored "4" becomes "5" and 5 is returned. A non-numeric stored value is
            // left unchanged and 0 is returned.
            likes = Integer.parseInt(entry.getLikes());
            likes = likes + 1;
            mData.get(pos).setLikes("" + likes);
        } catch (NumberFormatException e) {

        }
        return likes;
    }

    @Override
    public int incrementUnLikes(int pos) {
        MESSAGES entry = mData.get(pos);
        int likes = 0;
        try{
            // Works like incrementLikes, but on the unlike count.
            likes = Integer.parseInt(entry.getUnlikes());
            likes = likes + 1;
            mData.get(pos).setUnlikes("" + likes);
        } catch (NumberFormatException e) {

        }
        return likes;
    }
}
