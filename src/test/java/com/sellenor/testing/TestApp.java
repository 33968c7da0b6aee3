/*
 * Gives each test a fresh application. It starts and empties the stub server, sets the app's
 * static singletons to null by reflection so that they are rebuilt for Robolectric's new
 * application, resets the new-article count, and empties the feed cache. Fields are cleared before
 * Settings.getInstance runs, so that call builds a new Settings for this app.
 */
package com.sellenor.testing;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import stubserver.StubServer;

/**
 * Test helper: a fresh app for each test. The app keeps its settings and database in singletons,
 * which would otherwise outlive Robolectric's application of the previous test.
 */
public final class TestApp {

    private TestApp() {
    }

    public static Application fresh() {
        StubServer.start();
        StubServer.reset();
        clear("com.sellenor.afriquelive.config.Settings", "instance");
        clear("com.sellenor.afriquelive.AfriqueNewsDbFactory", "mInstance");
        clear("com.sellenor.afriquelive.config.Cache", "instance");
        // Each name is joined to the services package, so each of these four classes must live
        // there and keep its singleton in mInstance.
        for (String service : new String[] {"FeedUpdateService", "FeedTaggingService", "PlaybackService", "PlayerNotification"}) {
            clear("com.sellenor.afriquelive.services." + service, "mInstance");
        }
        clear("com.sellenor.afriquelive.FragmentsController", "instance");
        clear("com.sellenor.africanews.config.Settings", "instance");
        clear("com.sellenor.africanews.FeedUpdateService", "mInstance");
        clear("com.sellenor.StarterActivity", "sLauncher");
        clear("com.sellenor.afriquelive.BaseActivity", "mPlayer");
        com.sellenor.afriquelive.BaseActivity.setNewArticlesCount(0);
        Application app = RuntimeEnvironment.getApplication();
        com.sellenor.afriquelive.config.Settings.getInstance(app).clearFeedCache();
        return app;
    }

    /**
     * Works only on static fields, because set(null, ...) passes no object. A missing class or
     * field fails test setup with IllegalStateException, so renaming a singleton in the app needs
     * the same change here.
     */
    private static void clear(String className, String field) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
