/*
 * Shows a list of Station objects in a RecyclerView, using a row layout chosen at construction and
 * a matching footer layout for the last row. Each row shows the station name, a chat message
 * marker from Settings, a logo loaded through the shared Picasso instance, and either the latest
 * stream title from FeedManager or, for podcasts, the description. A click on any part of a row
 * plays the station: TV entries open an external video viewer, others start PlayerActivity with
 * the station's map, and the OnStationClickListener is told afterwards. On favorite rows a delete
 * icon removes the station instead.
 */
package com.sellenor.afriquelive.adapters;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnStationClickListener;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StationAdapter extends RecyclerView.Adapter<StationAdapter.StationViewHolder>
{
    private List<Station> mStationList = new ArrayList<>();
    private FragmentActivity mContext;
    private Settings mSettings;
    /**
     * Row layout; R.layout.station unless the resID constructor replaces it, and
     * onCreateViewHolder also uses it to pick the footer layout.
     */
    private int mRes = R.layout.station;
    Picasso mPicasso;

    OnStationClickListener mlistener;
    FeedManager mFeedManager;

    public StationAdapter(FragmentActivity context, List<Station> list, OnStationClickListener listener)
    {
        mStationList = list;
        mContext = context;
        mPicasso = ImageHandler.getSharedInstance(mContext);
        mSettings = Settings.getInstance(mContext);
        mlistener = listener;
        mFeedManager = new FeedManager(mContext);
    }

    public StationAdapter(FragmentActivity context, List<Station> list, OnStationClickListener listener, int resID)
    {
        mStationList = list;
        mContext = context;
        mPicasso = ImageHandler.getSharedInstance(mContext);
        mSettings = Settings.getInstance(mContext);
        mlistener = listener;
        mFeedManager = new FeedManager(mContext);

        mRes = resID;
    }

    /**
     * Appends to the current list, so after setList it adds to the caller's list; null or empty
     * input is ignored. None of updateList, clearList or setList calls a notify method.
     */
    public void updateList(List<Station> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        mStationList.addAll(list);
    }

    public void clearList() {
        if(mStationList != null) {
            mStationList.clear();
        }
    }

    /**
     * A null list keeps the old one; otherwise the given list is used as is, not copied.
     */
    public void setList(List<Station> list) {
        if (list != null) {
            mStationList = list;
        }
    }

    /**
     * Only the last row is the footer: with three stations position 2 gets view type 2 and
     * positions 0 and 1 get 1; a single station is itself the footer.
     */
    private boolean isPositionFooter(int position) {
        return position == mStationList.size() - 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionFooter(position)) {
            return 2;
        }

        return 1;
    }


    @Override
    public int getItemCount()
    {
        return mStationList.size();
    }

    @Override
    public void onBindViewHolder(StationViewHolder Vholder, int pos)
    {
        Station ci = mStationList.get(pos);

        Vholder.setName(ci.getName());
        Vholder.setLogo(ci.getImage());

        // Every row gets the stream title first; podcasts then overwrite it with their
        // description, or clear it when the description is null.
        Vholder.setStreamTitle(ci.getUrl());

        if(ci.isPodcast())
        {
            Vholder.setDescription(ci.getDescription());
        }
    }

    @Override
    public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;

        if (viewType == 2) {
            int resID = R.layout.station_discover_footer;

            // The footer follows the row layout: station gives station_footer, station_fav gives
            // station_fav_footer, and any other resID gives station_discover_footer.
            if(mRes == R.layout.station) resID = R.layout.station_footer;
            else if(mRes == R.layout.station_fav) resID = R.layout.station_fav_footer;
            v = LayoutInflater.from(parent.getContext()).inflate(resID, parent, false);
        } else {
            v =  LayoutInflater.from(parent.getContext()).inflate(mRes, parent, false);
        }

        return new StationViewHolder(v);
    }

    public class StationViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        protected TextView vName;

        protected ImageView vImage;

        protected View vMetaContainer;
        protected TextView vStreamTitle;
        protected TextView vStreamTitleIcon;
        protected TextView vChatMessageIcon;
        protected View vFavoriteDelIcon;
        protected View radioView;

        public StationViewHolder(View v)
        {
            super(v);
            vName =  (TextView) v.findViewById(R.id.media_title);
            vImage = (ImageView)  v.findViewById(R.id.radio_icon);

            vStreamTitle = (TextView) v.findViewById(R.id.media_stream_title);
            vStreamTitleIcon = (TextView) v.findViewById(R.id.media_stream_title_icon);
            vChatMessageIcon = (TextView) v.findViewById(R.id.chatMsgIcon);

            vFavoriteDelIcon = v.findViewById(R.id.favoriteDelIcon);
            vMetaContainer = v.findViewById(R.id.meta_container);
            radioView = v.findViewById(R.id.radioView);

            vName.setOnClickListener(this);
            vImage.setOnClickListener(this);
            vStreamTitle.setOnClickListener(this);
            vStreamTitleIcon.setOnClickListener(this);
            vMetaContainer.setOnClickListener(this);
            radioView.setOnClickListener(this);
        }

        public void setDescription(String desc) {
            if (desc != null) {
                vStreamTitle.setText(desc);
                vStreamTitleIcon.setText(Html.fromHtml("&#xF0EA2;"));
            } else {
                vStreamTitle.setText("");
                vStreamTitleIcon.setText("");
            }
        }

        public void setStreamTitle(String streamUrl) {

            String streamTitle = mFeedManager.getMetaStreamTitle(streamUrl);

            // Titles that are null, contain "null" or "http", or are two characters or fewer are
            // blanked, so "FM" or a URL is cleared while "Live Show" is shown with the icon.
            if (streamTitle != null && !streamTitle.contains("null") && !streamTitle.contains("http") && streamTitle.length()>2) {
                vStreamTitle.setText(streamTitle);
                vStreamTitleIcon.setText(Html.fromHtml("&#xF0EA2;"));
            } else {
                vStreamTitle.setText("");
                vStreamTitleIcon.setText("");
            }
        }

        public void setName(String name)
        {
            if(name != null) {
                vName.setText(name);
            }

            // The chat marker shows when Settings reports a message for a room with this name, and
            // is cleared otherwise so reused holders don't keep it.
            boolean show = mSettings.inRoomWithMessage(name);
            if(show)
            {
                vChatMessageIcon.setText( Html.fromHtml("&#xF017A;"));
            }
            else
            {
                vChatMessageIcon.setText( "");
            }

            // Only some layouts have the delete icon, so it may be null; its click goes to
            // onClick, which treats it as a delete.
            if(vFavoriteDelIcon != null)
            {
                vFavoriteDelIcon.setOnClickListener(this);
            }
        }

        public void setLogo(String url) {
            if (url != null && !url.equals("")) {

                // Logos without "http" are file names under the station icon path, and HTTPS links
                // are then loaded over HTTP.
                if (!url.contains("http"))
                    url = "http://station-media.example/img/radio_icon/" + url;

                // Use Picasso to download and show image

                url = url.replace("https:", "http:");

                mPicasso.load(url).into(vImage, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                        // A failed download falls back to the default radio icon, the same one
                        // used when no URL is given.
                        vImage.setImageResource(R.mipmap.def_radio_icon);
                    }
                    }
                );

            }
            else
            {
                vImage.setImageResource(R.mipmap.def_radio_icon);
            }
        }

        public void onClick(View v)
        {
            // getAdapterPosition can be NO_POSITION (-1); List.get then throws, the catch leaves
            // ci null and the click is dropped.
            int pos = getAdapterPosition();
            Station ci = null;

            try
            {
                ci = mStationList.get(pos);
            }
            catch (Exception e)
            {

            }

            if(ci == null)
                return;

            // Delete removes the favorite and asks the listener to reload; with no listener set,
            // control falls through and the station is played as well.
            if(vFavoriteDelIcon != null && v.getId() == vFavoriteDelIcon.getId()) // delete action
            {
                mSettings.removeFromFavoriteNew(ci);

                if(mlistener != null)
                {
                    mlistener.onReloadList(ci);
                    return;
                }
            }

            if(ci.isTv())
                playTv(ci);
            else
                playRadio(ci);

            if(mlistener != null)
                mlistener.onClick(ci);
        }
    }

    private void playTv(Station ci)
    {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(Uri.parse(ci.getUrl()), "video/*");
        viewIntent.putExtra("title", ci.getName());
        try
        {
            mContext.startActivity(viewIntent);
        }
        catch (ActivityNotFoundException e)
        {

        }
    }

    private void playRadio(Station ci)
    {
        if(ci == null)
            return;

        HashMap<String, String> params = ci.toMap();

        // Cover art
        String ct = ci.getImage();

        if(ct != null)
        {
            if(!ct.contains("http://") && !ct.contains("https://"))
                ct = "http://station-media.example/img/radio_icon/" + ct;
        }

        // The logo is passed only when the playback service instance already exists.
        if(PlaybackService.getInstance() != null)
            PlaybackService.getInstance().setCurrentStationLogo(ct);

        Intent viewIntent = new Intent(mContext, PlayerActivity.class);
        viewIntent.putExtra("media", params);

        if(mContext != null)
            mContext.startActivity(viewIntent);
    }
}
