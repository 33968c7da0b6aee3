/*
 * Screen for choosing feeds. On first creation it adds a FeedSelectionFragment whose feed_code
 * argument is the last selected code from Settings, and it sets up the toolbar with a fixed title.
 * When the screen is destroyed, it reads the last selected code again and asks the running
 * FeedUpdateService for a full update of all feeds for that code.
 */
package com.sellenor.afriquelive;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.FeedSelectionFragment;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.uiutils.ViewUtilities;

public class FeedSelectionActivity extends AppCompatActivity {

    Toolbar toolbar;
    String mCode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_selection);
        // This runs only on first creation. After recreation the fragment manager restores the
        // fragment, and mCode stays null until onDestroy sets it.
        if (savedInstanceState == null) {
            Fragment feedSelectionFragment = new FeedSelectionFragment();
            Bundle extras = new Bundle();
            Settings mSettings = Settings.getInstance(this);
            mCode = mSettings.getLastSelectedCode();
            extras.putString("feed_code", mCode);
            feedSelectionFragment.setArguments(extras);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, feedSelectionFragment)
                    .commit();
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        View vi = toolbar.findViewById(R.id.toolbar_title);
        TextView tv= (TextView) vi;
        tv.setText(R.string.title_activity_feed_selection);

        ViewUtilities.updateStatusBarColor(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        // Home goes back, and the item is then also passed to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // refresh the feeds
        Settings mSettings = Settings.getInstance(this);
        // The code is read again rather than reused, since mCode is set only on first creation and
        // the stored value may have been changed on this screen.
        mCode = mSettings.getLastSelectedCode();
        if(FeedUpdateService.getInstance() != null)
            FeedUpdateService.getInstance().doUpdate(mCode, "all", true);

    }
}
