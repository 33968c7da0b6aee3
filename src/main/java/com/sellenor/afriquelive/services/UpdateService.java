/*
 * Bound service that keeps a static instance and stores country station lists in the database on a
 * background thread. updateCountryStation numbers each station from a shared counter and adds
 * those not yet stored through MyStationDao. If any station was new, it sends message 603 with the
 * country code to FragmentsController.
 */
package com.sellenor.afriquelive.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.MyStationDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class UpdateService extends Service {

    private static final String LOG_TAG = "com.sellenor.afriquelive.services.UpdateService";

    /**
     * The binder has no members, so clients reach the service through getInstance() rather than
     * through the binder.
     */
    private final IBinder mBinder = new LocalBinder();
    private static UpdateService _singleton;

    public class LocalBinder extends Binder {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        _singleton = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public static UpdateService getInstance() {
        return _singleton;
    }

    @Override
    public void onDestroy() {
        _singleton = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start requests do nothing, and the service is not recreated after being killed.
        return START_NOT_STICKY;
    }


    public void updateCountryStation(final String CODE, final List<HashMap<String, String>> stations, final int msg_code, final AtomicInteger index) {

        final MyStationDao mSationDao = new MyStationDao(this);

        Thread myThread = new Thread() {
            @Override
            public void run() {

                List<String> StatioName = new ArrayList<>();

                // A null or empty list ends the thread without touching the counter or sending a
                // message.
                if ((stations == null) || stations.isEmpty()) {
                    return;
                }

                List<HashMap<String, String>> mStations = Collections.synchronizedList(stations);
                synchronized (mStations) {

                    long added = 0;
                    for (HashMap<String, String> map : mStations) {
                        StatioName.add(map.get("name"));
                        // Positions come from the shared counter and are written into the caller's
                        // maps, including stations already stored. With index at 5 and three
                        // stations, they get 5, 6 and 7, and index is left at 8 for the next call.
                        map.put("position", "" + index.getAndIncrement());
                        long ret = mSationDao.addIfNew(map);
                        // addIfNew returns -1 for a station it did not add; any other value counts
                        // as new.
                        if (ret > -1) {
                            added++;
                        }
                    }

                    // The message goes out only when at least one station was new, and only while
                    // a FragmentsController instance exists.
                    if (added > 0) {
                        Bundle bundle = new Bundle();
                        bundle.putString("CODE", CODE);
                        if (FragmentsController.getInstance() != null) {
                            FragmentsController.getInstance().sendMessage(603, bundle);
                        }
                    }
                }

            }//run()
        };

        myThread.start();
    }

}
