/*
 * Renders comment maps into a ListView as chat bubbles built from HTML text. getView reuses a
 * ViewHolder and picks a timestamp, preferring gmtime in UTC and falling back to created in local
 * time. It then escapes the comment and decides whether the row is the current user's, by feed
 * user or nickname. Rows from others are laid out left with a previewable avatar, and the user's
 * own rows are laid out right. Avatar URLs are mapped to nicknames in the static mDataHolder so
 * previewImage can label its full-screen zoomable dialog. The only constructor passes nulls to
 * SimpleAdapter and assigns none of mData, inflater, imageLoader, the formatters or mPrettyTime,
 * so these must be set before getView runs.
 */
package com.sellenor.afriquelive.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.uiutils.ImageLoader;
import com.ocpsoft.pretty.time.PrettyTime;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class CommentsAdapter extends SimpleAdapter {

    Context mContext;
    List<Map<String, String>> mData;

    private PrettyTime mPrettyTime;

    ImageLoader imageLoader;
    SimpleDateFormat mSimpleDateFormater;
    SimpleDateFormat mSimpleDateFormaterUTC;

    /**
     * Current rotation of the preview image in degrees; it changes in 45 degree steps and goes
     * back to 0 once a load finishes.
     */
    private float mRotation;

    private Dialog mAvatarDialog;
    View.OnClickListener mListener;
    View.OnClickListener mAvatarListener;

    /**
     * Static, so avatar URL to nickname entries are shared by every adapter instance and persist
     * across rebinds.
     */
    static Map<String, String> mDataHolder = new HashMap<String, String>();
    /**
     * Receives the URL of each avatar that failed to load, including repeats of the same URL.
     */
    static List<String> mFailedAvatar = new ArrayList<String>();

    private String mMe;
    String mFeedUser;

    private LayoutInflater inflater;

    protected CommentsAdapter(){
        super(null, null, 0, null, null);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        Map<String, String> map = mData.get(position);

        // New rows are inflated once and their views cached in the tag; recycled rows reuse that
        // holder.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.chat_message, null);
            holder = new ViewHolder();
            holder.comment = (TextView) vi.findViewById(R.id.comment);
            holder.avatar = (ImageView) vi.findViewById(R.id.avatar);
            holder.my_avatar = (ImageView) vi.findViewById(R.id.my_avatar);

            vi.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both avatars are hidden first because a recycled row may still show either one from its
        // previous use.
        holder.my_avatar.setVisibility(View.GONE);
        holder.avatar.setVisibility(View.GONE);

        Date date = null;

        if (map.containsKey("gmtime")) {
            String time = map.get("gmtime");
            Date gmtime = null;
            SimpleDateFormat timeFormat = mSimpleDateFormaterUTC;

            // fall back to the creation time when no gmtime was recorded
            if ((time == null || time.equals("0000-00-00 00:00:00")) && map.containsKey("created")) {
                time = map.get("created");
                timeFormat = mSimpleDateFormater;
            }
            try {
                if (time != null) {
                    gmtime = timeFormat.parse(time);
                    date = gmtime;
                }
            } catch (ParseException pe) {
                pe.printStackTrace();
            }

        }

        String nice = null, created = null;

        // created is kept only when no date was parsed yet, so a gmtime that failed to parse gets
        // a second try from created.
        if (map.containsKey("created")) {
            if (date == null) {
                created = map.get("created");
            }
        }
        try {
            if (date == null && created != null) {
                date = mSimpleDateFormater.parse(created);
            }
            if (date != null) {
                nice = mPrettyTime.format(date);
            }
        } catch (ParseException pe) {

            //Carry on without the relative time
        }
        // Rows with no parseable time show an empty time line rather than "null".
        if (nice == null) nice = "";

        String commentStr = "";
        if (map.containsKey("comment")) commentStr = map.get("comment");
        // The comment is HTML-escaped before being embedded in markup for Html.fromHtml, so its
        // text cannot add tags; the name is escaped the same way below.
        if (commentStr != null) commentStr = TextUtils.htmlEncode(commentStr.replace("'", "'"));

        String avatar = null;
        if (map.containsKey("avatar")) avatar = map.get("avatar");

        // Rows without a name show empty text, with both avatars already hidden.
        if (!map.containsKey("name") || map.get("name") == null) {
            holder.comment.setText("");
            return vi;
        }
        int me = 0;
        String feeduser = map.get("feeduser");
        if (feeduser != null && mFeedUser != null && mFeedUser.equals(feeduser)) {
            me = 1;
        }

        final String name = map.get("name");

        // A non-empty nickname equal to the row name also marks the row as the user's.
        if (me == 0 && mMe != null && !mMe.equals("") && mMe.equals(name)) {
            me = 1;
        }

        if (me == 0) {
            // Builds a bold, underlined name line, then the comment, then the time in small grey
            // text, shown in a left-aligned bubble.
            String smalltext = "<b><u><font color='#462e29'>" + TextUtils.htmlEncode(name) + "</font></u></b><br>" + commentStr
                    + "<br><small><font color='#9e9e9e'>" + nice + "</font></small>";

            holder.comment.setText(Html.fromHtml(smalltext));
            holder.comment.setBackgroundResource(R.mipmap.chat_bubble_other);
            holder.comment.setGravity(Gravity.FILL);
            ((LinearLayout) vi).setGravity(Gravity.LEFT);
            // A rounded default avatar is shown first; if it cannot be produced, the avatar slot
            // is set transparent and stays hidden.
            Bitmap resizedBitmap = imageLoader.getRoundedShapeFromResource(R.mipmap.avatar, -1);
            if (resizedBitmap != null) {
                holder.avatar.setImageBitmap(resizedBitmap);
                holder.avatar.setVisibility(View.VISIBLE);
                // The URL is formed by appending the avatar value to a fixed https prefix and then
                // rewriting the scheme to http.
                final String avatarUrl = ("https://media-host.example/img/profs/" + avatar).replace("https://", "http://");
                final ViewHolder holder1 = holder;
                if (avatar != null && !avatar.equals("")) {
                    if (mAvatarListener != null) {
                        // The handler reads the URL from the view tag set below, so a recycled
                        // view previews its current row's avatar. The nickname mapping is only
                        // recorded when mAvatarListener is set.
                        holder.avatar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String avatar = (String) v.getTag();
                                previewImage(avatar);
                            }
                        });
                        mDataHolder.put(avatarUrl, name);
                    }
                    holder.avatar.setTag(avatarUrl);

                    Picasso.with(mContext)
                            .load(avatarUrl)
                            .into(holder.avatar, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError() {
                                    // On failure the URL is recorded, the default avatar is
                                    // restored and the click handler is replaced with one that
                                    // does nothing, so no preview opens.
                                    mFailedAvatar.add(avatarUrl);
                                    holder1.avatar.setImageResource(R.mipmap.avatar);
                                    holder1.avatar.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                        }
                                    });
                                }
                            });
                }
            } else {
                holder.avatar.setImageResource(android.R.color.transparent);
            }
            holder.my_avatar.setVisibility(View.GONE);

        } else {
            // The user's own bubble omits the name and uses a lighter grey for the time.
            String smalltext = commentStr + "<br><small><font color='#848484'>" + nice + "</font></small>";

            holder.comment.setText(Html.fromHtml(smalltext));
            holder.comment.setBackgroundResource(R.mipmap.chat_bubble_me);
            holder.comment.setGravity(Gravity.RIGHT);
            ((LinearLayout) vi).setGravity(Gravity.RIGHT);
            Bitmap resizedBitmap = imageLoader.getRoundedShapeFromResource(R.mipmap.avatar, -1);
            if (resizedBitmap != null) {
                holder.my_avatar.setImageBitmap(resizedBitmap);
                holder.my_avatar.setVisibility(View.VISIBLE);
                if (avatar != null && !avatar.equals("")) {
                    final String avatarUrl = ("https://media-host.example/img/profs/" + avatar).replace("https://", "http://");
                    if (mListener != null) {
                        // Taps on the user's own avatar go to mListener rather than to
                        // previewImage.
                        holder.my_avatar.setOnClickListener(mListener);
                        mDataHolder.put(avatarUrl, name);
                    }
                    holder.my_avatar.setTag(avatarUrl);
                    Picasso.with(mContext)
                            .load(avatarUrl)
                            .into(holder.my_avatar);
                }
            } else {
                holder.my_avatar.setImageResource(android.R.color.transparent);
            }

            holder.avatar.setVisibility(View.GONE);
        }
        return vi;
    }

    public static class ViewHolder {
        public TextView comment;
        public ImageView avatar;
        public ImageView my_avatar;

    }

    /**
     * The nickname is looked up before the empty check; a null or empty URL returns without
     * opening a dialog.
     */
    private void previewImage(String imageUrl) {
        String nickname = "";
        if (mDataHolder.containsKey(imageUrl)) {
            nickname = mDataHolder.get(imageUrl);
        }

        if (imageUrl == null || imageUrl.equals("")) return;

        // A new dialog is built on each call, and mAvatarDialog keeps the most recent one.
        mAvatarDialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
        mAvatarDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAvatarDialog.setContentView(R.layout.photoview_dialog);
        mAvatarDialog.setCancelable(true);

        LinearLayout cancelLayout = (LinearLayout) mAvatarDialog.findViewById(R.id.overlayLayout);
        // taps on the overlay are consumed without closing the dialog
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        TextView nicknameLabel = (TextView) mAvatarDialog.findViewById(R.id.user_nickname);
        PhotoView photoView = (PhotoView) mAvatarDialog.findViewById(R.id.iv_photo);
        // The attacher adds pinch zoom and rotation control to the PhotoView.
        final PhotoViewAttacher mAttacher = new PhotoViewAttacher(photoView);
        ImageView rotateLeft = (ImageView) mAvatarDialog.findViewById(R.id.rotate_left);
        ImageView rotateRight = (ImageView) mAvatarDialog.findViewById(R.id.rotate_right);

        rotateLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rotation accumulates across taps, e.g. two right taps then one left leaves 45
                // degrees.
                mRotation -= 45f;
                mAttacher.setRotationTo(mRotation);
            }
        });
        rotateRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRotation += 45f;
                mAttacher.setRotationTo(mRotation);
            }
        });

        if (photoView != null) {
            Picasso.with(mContext)
                    .load(imageUrl)
                    .into(photoView, new Callback() {
                        @Override
                        public void onSuccess() {
                            // After the image arrives, rotation restarts at 0 and the attacher is
                            // refreshed for the new drawable.
                            mRotation = 0f;
                            mAttacher.update();
                        }

                        @Override
                        public void onError() {
                            mRotation = 0f;
                        }
                    });
        }

        if (nicknameLabel != null) {
            nicknameLabel.setText(nickname);
        }

        // The dialog stays open until cancelled with back, since overlay taps are consumed.
        mAvatarDialog.show();
    }
}
