/*
 * Supplies the radio stations of one country code. They come either from the local store, paged by
 * offset, or from the provider through getProviderMediaData with the caller's own limit and
 * offset.
 */
package com.sellenor.afriquelive.requesters;

import android.content.Context;

import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.interfaces.StationRequester;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.Station;

import java.util.List;

public class RadioRequester implements StationRequester {

    Context mContext;
    String mCode;
    MyStationDao mStationDao;
    FeedManager mFeedManager;

    public RadioRequester(Context context, String cc) {
        mCode = cc;
        mContext = context;
        mStationDao = new MyStationDao(mContext);
        mFeedManager =new FeedManager(mContext);
    }

    @Override
    public List<Station> getLocal(int offset) {
        // The DAO gets only the code and the offset; no limit is passed.
        return mStationDao.getStationsByCode(mCode, offset);
    }

    @Override
    public Media getRemote(int limit, int offset) {
        return mFeedManager.getProviderMediaData(mCode, limit, offset);
    }
}
