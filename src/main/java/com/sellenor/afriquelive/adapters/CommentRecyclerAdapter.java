/*
 * Feeds a RecyclerView from a list of string maps, one per comment, into CommentHolder rows. The
 * maps use keys such as name, comment, avatar, feeduser, created, gmtime, media, likes, unlikes
 * and loading. The constructor stores the context, settings, listeners and both date formatters in
 * static fields and sets mInstance to itself, so the most recently built adapter overwrites them
 * for all holders. onBindViewHolder decides whether a row belongs to the current user, works out a
 * relative time and a media map, then calls setMyComment or setOtherComment. Like and unlike
 * counts live as strings inside the row maps and are read and bumped by position.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.ocpsoft.prettytime.PrettyTime;

public class CommentRecyclerAdapter extends RecyclerView.Adapter<CommentHolder> implements CommentAdapterInterface {

    private final static String TAG = "com.sellenor.afriquelive.adapters.CommentRecyclerAdapter";

    List<Map<String, String>> mData;
    static Context mContext;
    private static Settings mSettings;

    private static PrettyTime mPrettyTime;

    static SimpleDateFormat mSimpleDateFormater;
    static SimpleDateFormat mSimpleDateFormaterUTC;

    static View.OnClickListener mListener;
    static View.OnClickListener mAvatarListener;

    private String mMe;
    String mFeedUser;
    private FeedManager mFma;

    static Map<String, String> mDataHolder = new HashMap<String, String>();

    private static final Gson gson = new Gson();
    /**
     * Points at the most recently constructed adapter, set at the end of the constructor.
     */
    static CommentRecyclerAdapter mInstance = null;


    public CommentRecyclerAdapter(Context ctx, List<Map<String, String>> dat, View.OnClickListener listener, View.OnClickListener avatarListener) {
        mContext = ctx;
        mData = dat;

        mSettings = Settings.getInstance(mContext);
        mFma = new FeedManager(mContext);


        // Relative phrases such as elapsed time are produced in the device's configured locale.
        mPrettyTime = new PrettyTime(mContext.getResources().getConfiguration().locale);

        mMe = mSettings.getUserNickname();
        mFeedUser = mSettings.getUserEmail();
        // Only a non-empty email is hashed with the "me_" prefix; otherwise mFeedUser keeps the
        // raw null or empty value.
        if (mFeedUser != null && !mFeedUser.equals("")) {
            //get a sha of the user email(as feed user) and check with feeduser
            //in order to still be able to identify messages sent by user under
            //different names. This will work until the user change his email --
            mFeedUser = Utils.getRealSHA1("me_" + mFeedUser);
        }

        // Parses gmtime values, which are stored in UTC with the pattern yyyy-MM-dd HH:mm:ss.
        mSimpleDateFormaterUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormaterUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Parses created values with the same pattern but in the device's default time zone.
        mSimpleDateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormater.setTimeZone(TimeZone.getDefault());

        mListener = listener;
        mAvatarListener = avatarListener;
        mInstance = this;

    }


    public FeedManager getFeedManager() {
        return mFma;
    }


    @Override
    public void clear() {
        // The size is captured first because removing index 0 repeatedly shrinks the list; one
        // range notification then covers every removed position.
        int size = mData.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                mData.remove(0);
            }

            this.notifyItemRangeRemoved(0, size);
        }

    }

    /**
     * A null list is ignored and the old data kept; no change notification is sent, so the caller
     * must refresh the view.
     */
    public void setData(List<Map<String, String>> dat) {
        if (dat == null) return;
        mData = dat;
    }

    @Override
    public Map<String, String> getEntry(int position) {
        if (position >= 0) {

            // Negative positions or positions past the end return null instead of throwing.
            if (mData == null || position > mData.size() - 1) return null;
            return mData.get(position);
        }
        return null;
    }

    @Override
    public int getLikes(int position){
        // A missing or non-numeric likes value counts as 0; the position itself must be valid or
        // get throws.
        Map<String, String> map = mData.get(position);
        if (map.containsKey("likes")) {
            try {
                return Integer.parseInt(map.get("likes"));
            } catch (NumberFormatException nfe) {
            }
        }
        return 0;
    }

    @Override
    public int getUnLikes(int position){
        Map<String, String> map = mData.get(position);
        if (map.containsKey("unlikes")) {
            try {
                return Integer.parseInt(map.get("unlikes"));
            } catch (NumberFormatException nfe) {
            }
        }
        return 0;
    }

    @Override
    public int incrementLikes(int position){
        Map<String, String> map = mData.get(position);
        int likes = 0;
        if (map.containsKey("likes")) {
            try {
                likes = Integer.parseInt(map.get("likes"));
                likes++;
                mData.get(position).put("likes", "" + likes);
            } catch (NumberFormatException nfe) {
            }
        } else {
            likes = 1;
            map.put("likes", "" + likes);
        }
        return likes;
    }

    @Override
    public int incrementUnLikes(int position){
        Map<String, String> map = mData.get(position);
        int unlikes = 0;
        if (map.containsKey("unlikes")) {
            try {
                unlikes = Integer.parseInt(map.get("unlikes"));
                unlikes++;
                mData.get(position).put("unlikes", "" + unlikes);
            } catch (NumberFormatException nfe) {
            }
        }
        return unlikes;
    }



    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void onBindViewHolder(CommentHolder holder, int position) {

        Map<String, String> map = mData.get(position);
        // Empty maps hide the whole row; a recycled holder gets its visibility reset here on every
        // bind.
        holder.itemView.setVisibility(map.isEmpty() ? View.GONE : View.VISIBLE);
        int me = 0;
        String name = null, comment = null, avatar = null, feeduser = null;
        String loading = null, commentID = null;

        name = map.get("name");
        commentID = map.get("commentID");
        comment = map.get("comment");

        // With neither name nor comment only the comment area is hidden, and the rest of the
        // holder is left as it was.
        if (name == null && comment == null) {
            holder.commentRoot.setVisibility(View.GONE);
            return;
        }
        if (comment != null) comment = comment.replace("'", "'");
        else comment = "";

        if (name == null) name = "";

        avatar = map.get("avatar");
        feeduser = map.get("feeduser");
        loading = map.get("loading");

        // The nickname is read again on every bind so a change made in Settings is picked up
        // without rebuilding the adapter.
        mMe = mSettings.getUserNickname();
        if (name != null && mMe != null && mMe.equals(name)) me = 1;

        // A matching hashed email marks the row as the user's even under a different name. When no
        // nickname is stored yet, it is filled from this row's name.
        if (feeduser != null && mFeedUser != null && mFeedUser.equals(feeduser)) {
            me = 1;
            //update nickname in settings if necessary
            if ((mMe == null || mMe.equals("")) && name != null && !name.equals("")) {
                mSettings.setUserNickname(name);
            }
        }

        String nice = "";
        String created = null;

        // created is read in local time first; a parse failure leaves nice empty.
        if (map.containsKey("created")) {
            created = map.get("created");
            try {
                Date created_date = mSimpleDateFormater.parse(created);
                nice = mPrettyTime.format(created_date);
            } catch (ParseException pe) {

            }
        }

        // A parseable gmtime overrides the created-based text. The all-zero placeholder is
        // skipped, so the created value stays in effect.
        if (map.containsKey("gmtime")) {
            String time = map.get("gmtime");
            Date gmtime = null;

            if (time != null && !time.equals("0000-00-00 00:00:00")) {
                try {
                    gmtime = mSimpleDateFormaterUTC.parse(time);
                } catch (ParseException pe) {

                }
                if (gmtime != null) {
                    nice = mPrettyTime.format(gmtime);
                }
            }

        }

        //media
        HashMap<String, Object> media = null;
        if (map.containsKey("media")) {
            try {
                String jsonMedia = map.get("media");
                // The media JSON is parsed into a map and extended with the comment text, feed
                // user, row index and comment id. Malformed JSON is caught and the row renders
                // without media.
                media = gson.fromJson(jsonMedia, HashMap.class);
                if (media != null){
                    media.put("comment", comment);
                    media.put("feeduser", feeduser);
                    media.put("index", position);
                    media.put("commentId", commentID);
                }
            } catch (JsonSyntaxException  jse) {
            } catch (ClassCastException hme){

            }
        }

        // Any non-empty loading value marks the comment as still being sent.
        boolean isLoading = (loading!=null&&!loading.equals("")) ? true : false;
        if (isLoading){
            holder.showCommentLoading(true);
        } else {
            holder.showCommentLoading(false);
        }

        UserComment userComment = UserComment.fromComment(map);

        // Only the user's own rows receive the loading flag; other rows receive the UserComment
        // built from the map instead.
        if (me == 0) {
            holder.setOtherComment(position, name, comment, nice, created, avatar, media, userComment);
        } else {
            holder.setMyComment(position, name, comment, nice, created, avatar, media, isLoading);
        }
    }

    @Override
    public CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //inflate the layout, used in each row
        Map<String, String> map = mData.get(viewType);
        View v = null;
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_alt, parent, false);
        // The hide decision uses the entry at index viewType, not the bound position;
        // onBindViewHolder sets visibility again for each position.
        if(map.isEmpty()){
            v.setVisibility(View.GONE);
        }

        return new CommentHolder(mContext, this, v, mAvatarListener, mListener);
    }

}
