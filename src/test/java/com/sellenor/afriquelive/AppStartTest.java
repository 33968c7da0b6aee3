package com.sellenor.afriquelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The manifest, the application class and the resource apk load as the device loads them. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsWithItsTrackersAndLauncher() {
        GoogleAnalyticsApp app = (GoogleAnalyticsApp) RuntimeEnvironment.getApplication();
        // the app tracker reads its property id from the resource apk, the others an xml resource
        assertNotNull(app.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER));
        assertSame(app.getTracker(GoogleAnalyticsApp.TrackerName.GLOBAL_TRACKER),
                app.getTracker(GoogleAnalyticsApp.TrackerName.GLOBAL_TRACKER));

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        assertEquals("com.sellenor.StarterActivity", launchers.get(0).activityInfo.name);
    }
}
