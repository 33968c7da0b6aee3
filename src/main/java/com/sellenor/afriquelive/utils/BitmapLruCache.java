/*
 * Computes a byte budget for a bitmap cache as one sixth of the app's memory class, using the
 * large memory class when the manifest requests a large heap on API 11 and above.
 */
package com.sellenor.afriquelive.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

public class BitmapLruCache {
	public static int calculateMaxSize(Context context){
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // FLAG_LARGE_HEAP is set when the manifest asks for android:largeHeap.
        boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;

        int memoryClass = am.getMemoryClass();

        // Example: a memory class of 192 gives 1024*1024*192/6 = 33554432 bytes. The int product
        // fits only while the memory class is below 2048.
        if(largeHeap && Build.VERSION.SDK_INT >=  Build.VERSION_CODES.HONEYCOMB){
            memoryClass = ActivityManagerHoneycomb.getLargeMemoryClass(am);
        }
        
        //uses 1/6th of the available mem for the cache
        return 1024 *1024 * memoryClass / 6;


    }
    
    
    
    /**
     * Keeps the API 11 call in its own class, which is reached only after the SDK check passes.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static class ActivityManagerHoneycomb{
        static int getLargeMemoryClass(ActivityManager am){
        	return am.getLargeMemoryClass();
        }
    }
}
