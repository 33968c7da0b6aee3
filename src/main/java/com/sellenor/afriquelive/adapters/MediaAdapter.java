/*
 * Binds a list of string maps, one per feed comment, into MediaHolder views for a RecyclerView,
 * and lets holders read and raise like and unlike counts through the CommentAdapterInterface
 * methods. The constructor loads the nickname, the hashed feed user id, two date formatters and
 * PrettyTime into fields, several of them static, so every instance shares them and the latest
 * constructor call sets them. onBindViewHolder turns each map into a display name, a relative
 * time, an optional media map parsed from JSON and a UserComment, then hands them all to
 * MediaHolder.setMedia. Counts live in the maps as strings and are parsed on every read.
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

public class MediaAdapter extends RecyclerView.Adapter<MediaHolder> implements CommentAdapterInterface
{
    private static final String TAG = "com.sellenor.afriquelive.adapters.MediaAdapter";
    List<Map<String,String>> mData;
    static Context mContext;

    private String mMe;
    static Map<String,String> mDataHolder = new HashMap<>();
    static SimpleDateFormat mSimpleDateFormater;
    static SimpleDateFormat mSimpleDateFormaterUTC;
    private FeedManager mFma;
    static View.OnClickListener mListener;
    static View.OnClickListener mAvatarListener;
    private static PrettyTime mPrettyTime;
    private static Settings mSettings;
    private static final Gson gson = new Gson();

    /**
     * Points at the most recently constructed adapter, since the constructor assigns it last.
     */
    static MediaAdapter mInstance = null;

    /**
     * Holds what Utils.getRealSHA1 returns for "me_" plus the stored email, or the raw email when
     * that is null or empty; onBindViewHolder compares it with each entry's "feeduser".
     */
    String mFeedUser = null;

    public MediaAdapter(Context ctx, List<Map<String,String>> data, View.OnClickListener listener, View.OnClickListener avatarListener)
    {
        mContext = ctx;
        mData = data;


        mSettings = Settings.getInstance(mContext);
        mFma = new FeedManager(mContext);

        if (null != mContext)
        {
            mPrettyTime = new PrettyTime(mContext.getResources().getConfiguration().locale);
        }
        else
        {
            mPrettyTime = new PrettyTime();
        }

        mMe = mSettings.getUserNickname();

        mFeedUser = mSettings.getUserEmail();
        if(mFeedUser != null && !mFeedUser.equals(""))
        {
            mFeedUser = Utils.getRealSHA1("me_" + mFeedUser);
        }

        // Both formatters share one pattern but differ in zone: "gmtime" values are read as UTC,
        // "created" values as device-local time.
        mSimpleDateFormaterUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormaterUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

        mSimpleDateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormater.setTimeZone(TimeZone.getDefault());

        mListener = listener;
        mAvatarListener = avatarListener;

        mInstance = this;
    }

    public FeedManager getFeedManager()
    {
        return mFma;
    }

    @Override
    public Map<String,String> getEntry(int position)
    {
        // Returns null when no list is set or the position is past the end.
        if(mData != null && position <= mData.size()-1)
            return mData.get(position);

        return null;
    }

    @Override
    public int getLikes(int position)
    {
        // A missing or non-numeric "likes" gives 0, so "7" returns 7 but "abc" returns 0; a
        // position out of range throws from List.get.
        Map<String,String> current = mData.get(position);

        if(current.containsKey("likes"))
        {
            try {
                return Integer.parseInt(current.get("likes"));
            }
            catch(NumberFormatException n)
            {
            }
        }

        return 0;
    }

    @Override
    public int getUnLikes(int position)
    {
        Map<String,String> current = mData.get(position);

        if(current.containsKey("unlikes"))
        {
            try {
                return Integer.parseInt(current.get("unlikes"));
            }
            catch(NumberFormatException n)
            {
            }
        }

        return 0;
    }

    @Override
    public int incrementLikes(int position)
    {
        // Writes the new count back as a string, so "7" becomes "8" and 8 is returned; with no
        // "likes" key, or a non-numeric one, nothing is stored and 0 is returned.
        int retVal = 0;

        Map<String,String> current = mData.get(position);

        if(current.containsKey("likes"))
        {
            try {
                retVal = Integer.parseInt(current.get("likes")) + 1;
                mData.get(position).put("likes", "" + retVal);
            }
            catch(NumberFormatException n)
            {
            }
        }

        return retVal;
    }

    @Override
    public int incrementUnLikes(int position)
    {
        // Same rule as incrementLikes, for the "unlikes" key.
        int retVal = 0;

        Map<String,String> current = mData.get(position);

        if(current.containsKey("unlikes"))
        {
            try {
                retVal = Integer.parseInt(current.get("unlikes")) + 1;
                mData.get(position).put("unlikes", "" + retVal);
            }
            catch(NumberFormatException n)
            {
            }
        }

        return retVal;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void clear() {

    }

    @Override
    public void onBindViewHolder(MediaHolder holder, int position)
    {
        Map<String,String> msg = mData.get(position);

        String name = msg.get("name");
        String commentID = msg.get("commentID");
        String comment = msg.get("comment");

        // Loading placeholders are empty maps, so both fields are null and the row is hidden
        // without binding anything else.
        if(name == null && comment == null) {
            holder.commentRoot.setVisibility(View.GONE);
            return;
        }

        if(comment != null) {
            comment = comment.replace("'", "'");
        } else {
            comment = "";
        }

        if(name == null) {
            name = "";
        }


        String avatar = msg.get("avatar");
        String feeduser = msg.get("feeduser");
        String loading = msg.get("loading");

        // Re-read on each bind so a nickname set elsewhere, or by the step below, is picked up.
        mMe = mSettings.getUserNickname();

        boolean mine = false;
        if(name != null && mMe != null)
        {
            mine = mMe.equals(name);
        }

        // When this entry was posted by the device's own feed user and no nickname is stored yet,
        // the entry's name is saved as the nickname.
        if(feeduser != null && mFeedUser != null && mFeedUser.equals(feeduser))
        {
            if(mMe == null || mMe.equals("")) // missed username assign
            {
                if(name != null && !name.equals(""))
                {
                    mSettings.setUserNickname(name);
                }
            }
        }

        String time = "";
        String created = null;

        // A "created" value is parsed as local time; an unparsable one leaves the time empty.
        if(msg.containsKey("created")) {
            created = msg.get("created");

            try
            {
                Date date = mSimpleDateFormater.parse(created); // time format 24 hours

                time = mPrettyTime.format(date);
            }
            catch (ParseException e) { }
        }

        // Runs after "created", so a parsable "gmtime" replaces that result; the all-zero value is
        // skipped and the "created" time stays.
        if(msg.containsKey("gmtime"))
        {
            String gmTime = msg.get("gmtime");
            if (gmTime != null && !gmTime.equals("0000-00-00 00:00:00"))
            {
                try {
                    Date date = mSimpleDateFormaterUTC.parse(gmTime);
                    time = mPrettyTime.format(date);
                } catch (ParseException e) {
                }
            }
        }

        HashMap<String,Object> chatMedia = null;
        // The "media" JSON must decode to an object; the row's comment, feed user, position and id
        // are added so the holder gets them in one map. Malformed JSON or a non-object leaves
        // chatMedia null and the row still binds.
        if(msg.containsKey("media"))
        {
            try {
                HashMap<String,Object> t = gson.fromJson(msg.get("media"), HashMap.class);

                if(t != null)
                {
                    t.put("comment", comment);
                    t.put("feeduser", feeduser);
                    t.put("index", position);
                    t.put("commentId", commentID);

                    chatMedia = t;
                }
            } catch(JsonSyntaxException | ClassCastException e){

            }
        }

        UserComment uc = UserComment.fromComment(msg);
        holder.setMedia(position, name, comment, time, created, avatar, chatMedia, uc);
    }

    @Override
    public int getItemViewType(int position)
    {
        // An empty map marks a loading placeholder.
        return mData.get(position).isEmpty() ? 1 : 0;
    }

    @Override
    public MediaHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // viewType 1 marks a loading placeholder, and its view is created hidden.

        View view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.media_message, parent, false);

        if(viewType == 1) { // loading
            view.setVisibility(View.GONE);
        }

        // Holders receive the shared static listeners, which the latest constructor call set.
        return new MediaHolder(mContext, this,  view, mAvatarListener, mListener);
    }
}
