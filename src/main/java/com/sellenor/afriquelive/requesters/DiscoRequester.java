/*
 * Supplies stations for one country code from two sources: the local station store, read page by
 * page by offset, and a provider feed that is fetched only for the first page. Both helpers are
 * built from the same Context in the constructor.
 */
package com.sellenor.afriquelive.requesters;

import android.content.Context;

import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.interfaces.StationRequester;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.Station;

import java.util.List;

public class DiscoRequester implements StationRequester {

    Context mContext;
    String mCode;
    String mProvider;
    MyStationDao mStationDao;
    FeedManager mFeedManager;

    public DiscoRequester(Context context, String provider, String cc) {
        mCode = cc;
        mContext = context;
        mProvider = provider;
        mStationDao = new MyStationDao(mContext);
        mFeedManager =new FeedManager(mContext);
    }

    @Override
    public List<Station> getLocal(int offset) {
        return mStationDao.getStationsByCode(mCode, offset);
    }

    @Override
    public Media getRemote(int limit, int offset) {
        // Any offset above zero returns null, so the feed is fetched only for the first page. The
        // limit argument is not passed on; a fixed 40 items from position 0 are requested.
        if(offset > 0) return null;
        return mFeedManager.getProviderMedia(mProvider, mCode, 40, 0);
    }
}
