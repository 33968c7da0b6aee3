/*
 * Keeps the recently played stations of one country code in memory. A getRemote call fetches them
 * and fills mStations, and getLocal then serves that list. Once the list is filled, getRemote
 * returns null and no further fetch is made by this instance.
 */
package com.sellenor.afriquelive.requesters;

import android.content.Context;

import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.interfaces.StationRequester;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.RADIOS;
import com.sellenor.afriquelive.models.Station;

import java.util.List;

public class RecentRequester implements StationRequester {

    Context mContext;
    String mCode;
    MyStationDao mStationDao;
    FeedManager mFeedManager;
    /**
     * Stays null until a fetch returns radios; while it is null, getLocal returns null and
     * getRemote keeps fetching.
     */
    List<Station> mStations;

    public RecentRequester(Context context, String cc) {
        mCode = cc;
        mContext = context;
        mStationDao = new MyStationDao(mContext);
        mFeedManager =new FeedManager(mContext);
    }

    @Override
    public List<Station> getLocal(int offset) {
        if(mStations != null){
            // An offset past the last index ends paging, e.g. offset 5 with 5 stations gives null;
            // any lower offset returns the whole list.
            if(offset > mStations.size() - 1) return null;
        }
        return mStations;
    }

    @Override
    public Media getRemote(int limit, int offset) {
        if(mStations != null) return null;
        // A fixed 10 items from position 0 are asked for; the caller's limit and offset are not
        // used.
        Media recetnMedia =  mFeedManager.getRecentProviderMedia(mCode, 10, 0);
        if(recetnMedia != null){
            RADIOS[] radios = recetnMedia.getRADIOS();
            // A response without radios leaves mStations null, so the next getRemote call fetches
            // again.
            if(radios != null){
                mStations = Station.fromRadios(radios);
            }
        }
        return recetnMedia;
    }
}
