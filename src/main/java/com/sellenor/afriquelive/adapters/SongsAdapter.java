/*
 * Shows a list of Song objects as cards, each with a title line, a cover image, an optional rating
 * and a duration text. Each card's holder sends clicks on the play icon, logo or title to one
 * listener and clicks on the option icon to another, after tagging the clicked view with the Song
 * at that position so the supplied listeners can read it with getTag.
 */
package com.sellenor.afriquelive.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.models.Song;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.sellenor.afriquelive.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SongsAdapter extends RecyclerView.Adapter<SongsAdapter.SongsViewHolder> {
    private List<Song> mSongsList = new ArrayList<>();
    private FragmentActivity mContext;

    String mSongsLabel;
    View.OnClickListener mOnPlayClickList;
    View.OnClickListener mOnOptionClickList;

    public SongsAdapter(FragmentActivity context, List<Song> list, View.OnClickListener play, View.OnClickListener option)
    {
        mSongsList = list;
        mContext = context;
        mSongsLabel = mContext.getString(R.string.songs);

        mOnPlayClickList = play;
        mOnOptionClickList = option;
    }

    @Override
    public int getItemCount()
    {
        return mSongsList.size();
    }

    @Override
    public void onBindViewHolder(SongsViewHolder Vholder, int pos)
    {
        Song ci = mSongsList.get(pos);

        // A duration of exactly "9999999" shows only the song name and no duration; any other
        // value shows "artist - album - name".
        if(ci.duration != null && ci.duration.equals("9999999")) {
            Vholder.vName.setText(ci.name);
        } else {
            Vholder.vName.setText(ci.artist +" - "+ ci.album +" - "+ ci.name);
        }

        String ct = ci.albumPoster;
        // Poster names without "http" are treated as file names under the station icon path.
        if(ct != null)
        {
            if(!ct.contains("http"))
                ct = "http://station-media.example/img/radio_icon/" + ct;
        }

        // A port of 444 becomes 10444, so ":444/" turns into ":10444/". HTTPS is
        // also rewritten to HTTP.
        if(ct != null) {
            ct = ct.replace("https:", "http:");
            ct = ct.replaceFirst(":444(?=/|$)", ":10444");
        }

        // Hidden first because holders are reused; only a positive counter shows the bar, with
        // that counter as the rating.
        Vholder.rbRating.setVisibility(View.GONE);

        if(ci.counter > 0)
        {
            Vholder.rbRating.setVisibility(View.VISIBLE);
            Vholder.rbRating.setRating(ci.counter);
        }

        // Clearing the drawable keeps a reused holder from showing the previous song's poster.
        if(ct != null)
            ImageHandler.getSharedInstance(mContext).load(ct).into(Vholder.vImageLogo);
        else
            Vholder.vImageLogo.setImageDrawable(null);

        // compute duration

        Vholder.vDuration.setText("");

        // Any duration other than "9999999" must be a decimal integer string here, since
        // Integer.parseInt throws otherwise; the text was cleared just above so reused holders
        // start empty.
        if(ci.duration != null && !ci.duration.equals("9999999"))
        {
            Vholder.vDuration.setText(Utils.getTotalDuration(Integer.parseInt(ci.duration)));
        }
    }

    @Override
    public SongsViewHolder onCreateViewHolder(ViewGroup parent, int position)
    {
        View v =  LayoutInflater.from(parent.getContext()).inflate(R.layout.songs_card, parent, false);
        return new SongsViewHolder(v);
    }

    public class SongsViewHolder extends RecyclerView.ViewHolder
    {
        protected TextView vName;
        protected ImageView vImageLogo;
        protected View vImagePlay;
        protected TextView vDuration;
        protected ImageView vImageOption;
        protected RatingBar rbRating;

        public SongsViewHolder(View v)
        {
            super(v);
            vName =  (TextView) v.findViewById(R.id.tvSongName);
            vImageLogo = (ImageView)  v.findViewById(R.id.ivLogo);
            vImagePlay= v.findViewById(R.id.ivPlay);
            rbRating = (RatingBar)  v.findViewById(R.id.rbRating);

            // These listener fields are already set here, because field initializers run right
            // after super(v) and before the rest of this body.
            vImagePlay.setOnClickListener(onPlayClickLister);
            vImageLogo.setOnClickListener(onPlayClickLister);
            vName.setOnClickListener(onPlayClickLister);

            vDuration = (TextView)  v.findViewById(R.id.tvSongDuration);

            vImageOption = (ImageView)  v.findViewById(R.id.ivOption);
            vImageOption.setOnClickListener(onOptionClickLister);
        }

        private View.OnClickListener onPlayClickLister = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The position is read at click time, not bind time, so it follows moves;
                // NO_POSITION, when the holder is no longer tied to an item, drops the click.
                int pos = getAdapterPosition();
                if(pos == RecyclerView.NO_POSITION)
                    return;
                // The Song goes into the view's tag because the outer listener only receives the
                // View.
                v.setTag(mSongsList.get(pos));

                if(mOnPlayClickList != null)
                    mOnPlayClickList.onClick(v);
            }
        };

        private View.OnClickListener onOptionClickLister = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                int pos = getAdapterPosition();
                if(pos == RecyclerView.NO_POSITION)
                    return;
                // Same lookup and tagging as the play listener, then the option listener is
                // called.
                v.setTag(mSongsList.get(pos));

                if(mOnOptionClickList != null)
                    mOnOptionClickList.onClick(v);
            }
        };
    }
}
