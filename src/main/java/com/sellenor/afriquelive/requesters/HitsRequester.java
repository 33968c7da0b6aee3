/*
 * Supplies hit media for one country code from the provider feed only. getLocal returns null for
 * every offset, so callers have nothing stored to show.
 */
package com.sellenor.afriquelive.requesters;

import android.content.Context;

import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.interfaces.StationRequester;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.Station;

import java.util.List;

public class HitsRequester implements StationRequester {

    Context mContext;
    String mCode;
    MyStationDao mStationDao;
    FeedManager mFeedManager;

    public HitsRequester(Context context, String cc) {
        mCode = cc;
        mContext = context;
        mStationDao = new MyStationDao(mContext);
        mFeedManager =new FeedManager(mContext);
    }

    @Override
    public List<Station> getLocal(int offset) {
        return null;
    }

    @Override
    public Media getRemote(int limit, int offset) {
        // The caller's limit and offset pass straight through, and only the code selects the feed;
        // no provider name is sent.
        return mFeedManager.getProviderMedia(mCode, limit, offset);
    }
}
