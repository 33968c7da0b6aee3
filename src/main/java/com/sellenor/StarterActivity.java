package com.sellenor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sellenor.afriquelive.activities.CountryActivity;

/**
 * The app's launcher: it hands its extras to the first screen (the country choice, which goes on
 * to the main screen when a country is saved) and finishes.
 */
public class StarterActivity extends Activity {

    private static StarterActivity sLauncher;

    /**
     * The launcher while it still stands; null once it has handed over.
     */
    public static Activity getLauncheActivity() {
        return sLauncher;
    }

    /**
     * The screen that starts the app, and that the article screen returns to.
     */
    public static Class<?> getLauncherClass() {
        return CountryActivity.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sLauncher = this;
        Intent intent = new Intent(this, getLauncherClass());
        if (getIntent().getExtras() != null) intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (sLauncher == this) sLauncher = null;
        super.onDestroy();
    }
}
