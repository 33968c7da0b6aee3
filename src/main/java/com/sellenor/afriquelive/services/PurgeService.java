/*
 * Start-only service (onBind returns null) that, on each start command, deletes old cached images
 * and old stored feeds, passing an age argument of 2 to each deletion. purgeCache is static, so
 * any Context can call it directly.
 */
package com.sellenor.afriquelive.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.utils.Utils;

import java.io.File;

public class PurgeService extends Service{

    private static final String TAG = PurgeService.class.getName();

   @Override
    public IBinder onBind(Intent intent) {
       return null;
    }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
	   // The purge runs synchronously on the main thread before the default start result is
	   // returned.
	   PurgeService.purgeCache(getApplicationContext());
      return super.onStartCommand(intent, flags, startId);
   }

   public static void purgeCache(Context cxt){
	   File cacheDirInstar;
       // Images are purged from a fixed folder on external storage when it is mounted, otherwise
       // from the app's internal cache directory.
       if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	cacheDirInstar = new File(Environment.getExternalStorageDirectory(), "data/afnews/instar");
       } else {
    	   cacheDirInstar = cxt.getCacheDir();
       }		
	   if(cacheDirInstar.exists() )
		    Utils.deleteOldImages(2L, cacheDirInstar);

	   Settings mSettings = Settings.getInstance(cxt);
	   mSettings.deleteOldFeeds(2L);
   }
}
