package com.sellenor.afriquelive.requesters;

import android.content.Context;
import android.text.TextUtils;

import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.interfaces.StationRequester;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.PODCASTS;
import com.sellenor.afriquelive.models.Station;

import java.util.ArrayList;
import java.util.List;

public class PodCastRequester implements StationRequester {

    Context mContext;
    String mCode;
    MyStationDao mStationDao;
    FeedManager mFeedManager;
    int mOffset = 0;
    /**
     * Static, so the list is shared by every instance; it holds podcasts of one country code and
     * is cleared when a requester for another code is created.
     */
    static List<Station> mPodcastList = new ArrayList<>();
    private static String sListCode;

    public PodCastRequester(Context context, String cc) {
        mCode = cc;
        if (!TextUtils.equals(sListCode, mCode)) {
            mPodcastList.clear();
            sListCode = mCode;
        }
        mContext = context;
        mStationDao = new MyStationDao(mContext);
        mFeedManager =new FeedManager(mContext);
    }

    @Override
    public List<Station> getLocal(int offset) {
        // Returns the whole cached list rather than a page. It returns null once offset reaches
        // the size: with 30 cached, offset 30 gives null.
        if(offset >= mPodcastList.size()) return null;
        return mPodcastList;
    }

    @Override
    public Media getRemote(int limit, int offset) {
        // Fetches up to 200 podcasts starting at mOffset, the number this instance has already
        // received.
        Media podCastMedia = mFeedManager.getProviderMediaData(mCode, 200, mOffset);
        if(podCastMedia != null){
            PODCASTS[] podcasts = podCastMedia.getPODCASTS();
            // Advance by the count just received so the next call continues after it.
            mOffset += podcasts.length;
            mPodcastList.addAll(Station.fromPodcasts(podcasts, mCode));
        }
        // Return the data that was just cached.
        return podCastMedia;
    }
}
