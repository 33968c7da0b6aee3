/*
 * Supplies the favorite stations of one country code from the local store only. It has no remote
 * source, so getRemote returns null for every limit and offset.
 */
package com.sellenor.afriquelive.requesters;

import android.content.Context;

import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.interfaces.StationRequester;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.Station;

import java.util.List;

public class FavoriteRequester implements StationRequester {

    Context mContext;
    String mCode;
    MyStationDao mStationDao;
    FeedManager mFeedManager;

    public FavoriteRequester(Context context, String cc) {
        mCode = cc;
        mContext = context;
        mStationDao = new MyStationDao(mContext);
        mFeedManager =new FeedManager(mContext);
    }

    @Override
    public List<Station> getLocal(int offset) {
        // The fixed 90 goes to the DAO beside the offset; the caller's paging changes only the
        // offset.
        return mStationDao.getCountryFavorites(mCode, 90, offset);
    }

    @Override
    public Media getRemote(int limit, int offset) {
        return null;
    }
}
