/*
 * Starts the app from its launcher activity and follows it into the country screen. A first start
 * lists four countries and, after one is tapped, opens the main screen with that country's code
 * and stores its stations and articles. When a country code and name are already saved, the
 * country screen skips the list and opens the main screen for the saved country.
 */
package com.sellenor.afriquelive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.sellenor.StarterActivity;
import com.sellenor.africanews.R;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.testing.Host;
import com.sellenor.testing.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app starts from its launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Application app;

    @Before
    public void setUp() {
        // A new application for each test, so no saved country carries over between tests.
        app = TestApp.fresh();
    }

    private Intent launch() {
        // The launcher screen only passes the user on; its next started activity must be the
        // country screen, whose intent is then returned.
        Robolectric.buildActivity(StarterActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CountryActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void firstStartPicksACountryAndLoadsItsMedia() {
        CountryActivity country = Robolectric.buildActivity(CountryActivity.class, launch()).setup().get();
        ListView list = country.findViewById(R.id.countries_list);
        // The country list loads after the screen starts, so the test waits for an adapter holding
        // four countries.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);

        // The first country's view is built from the adapter, since performItemClick needs a view.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(FragmentsController.class.getName(), main.getComponent().getClassName());
        assertEquals("CM", main.getStringExtra("code"));
        // The main screen is created with that intent and is ready once its home fragment is
        // added.
        FragmentsController controller = Robolectric.buildActivity(FragmentsController.class, main).setup().get();
        Host.waitFor(() -> controller.getSupportFragmentManager().findFragmentByTag("HomeFragment") != null);

        // After the home fragment is added, five stations and at least one article are stored.
        assertEquals(5, new MyStationDao(app).listAll().size());
        assertTrue(new MyFeedDao(app).listAll().size() > 0);
    }

    @Test
    public void savedCountryOpensTheMainScreen() {
        // Both the code and the name are saved, as a previous start would leave them.
        Settings.getInstance(app).saveLastSelectedCode("SN");
        Settings.getInstance(app).saveLastSelectedCountryName("Sénégal");
        Robolectric.buildActivity(CountryActivity.class, launch()).setup();
        // The saved country is opened after posted work, so the test waits until an activity is
        // started and then takes it.
        Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(FragmentsController.class.getName(), main.getComponent().getClassName());
        assertEquals("SN", main.getStringExtra("code"));
    }
}
