/*
 * Drives the main FragmentsController screen as a user whose country, CM, is already saved, built
 * by Screens.main before each test. Tests read its tabs, lists, toolbar menu and drawers. News
 * comes from StubServer, to which a test can add with publish before acting. Later results are
 * awaited with Host.waitFor, and started activities and dialogs are read back from Robolectric's
 * shadows, so each drawer action is judged by the intent or dialog it leaves behind.
 */
package com.sellenor.afriquelive.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;


import com.google.android.material.tabs.TabLayout;
import com.sellenor.africanews.R;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.HistoryActivity;
import com.sellenor.afriquelive.activities.CountryActivity;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.testing.Host;
import com.sellenor.testing.Screens;
import com.sellenor.testing.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;

/** The main screen and its news, as a user with a saved country opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class MainScreenTest {

    private Application app;
    private FragmentsController controller;

    @Before
    public void setUp() {
        app = TestApp.fresh();
        // The tests expect "Short note" in the unfiltered news list and its absence once a search
        // filters it.
        controller = Screens.main(app, "CM", "Cameroon", "Short note").get();
    }

    private List<String> list(String category) {
        return Screens.list(controller, category);
    }

    @Test
    public void tabsShowEachActiveCategoryWithItsArticlesNewestFirst() {
        TabLayout tabs = controller.findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        // Labels are read by tab position, so the assertion also checks the order of the active
        // categories.
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        assertEquals(List.of("News", "Sport", "Economy"), titles);

        List<String> news = list("news");
        assertTrue(news.contains("Douala opens its new deep-water port terminal"));
        // The summit article must come before "Short note", which checks the newest-first order
        // within the tab.
        assertTrue(news.indexOf("Yaounde hosts a summit on regional trade") < news.indexOf("Short note"));
    }

    private void search(String query) {
        // The search field is the action view of the toolbar's action_search item; it is expanded
        // first, and the query is set with submit set to true.
        MenuItem item = ((Toolbar) controller.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
    }

    @Test
    public void searchFiltersTheListFromThreeCharacters() {
        // "Do" has two characters, under the three needed, so after a second of running the list
        // still holds "Short note".
        search("Do");
        Host.runFor(1000);
        assertTrue(list("news").contains("Short note"));

        // "Douala" passes the threshold: the list drops "Short note" and keeps the Douala flood
        // article.
        search("Douala");
        Host.waitFor(() -> !list("news").contains("Short note"));
        assertTrue(list("news").contains("Heavy rains flood several districts of Douala"));
    }

    @Test
    public void refreshBringsInTheNewArticlesThatTheBadgeCounts() {
        // A new article is published on the stub server; the badge in the update action view
        // becomes visible before the list shows the article.
        StubServer.publish(11, "Douala airport gets a new runway", "<p>The runway opens in May.</p>", "Douala, airport");
        MenuItem update = ((Toolbar) controller.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_update);
        TextView badge = update.getActionView().findViewById(R.id.art_badge);
        Host.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertFalse(list("news").contains("Douala airport gets a new runway"));

        // Tapping art_button brings the new article into the list and sets the badge to GONE, not
        // just INVISIBLE.
        update.getActionView().findViewById(R.id.art_button).performClick();

        Host.waitFor(() -> list("news").contains("Douala airport gets a new runway"));
        assertEquals(View.GONE, badge.getVisibility());
    }

    private void drawer(String item) {
        Screens.drawer(controller, item);
    }

    @Test
    public void aboutShowsTheLegalAndInfoTexts() {
        drawer("About this app");
        // All texts in the dialog's decor view are joined with spaces, so both phrases are
        // searched in one string.
        String shown = String.join(" ", Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        assertTrue(shown.contains("The texts, pictures and streams belong to their authors."));
        assertTrue(shown.contains("The news, radios and TV of African countries."));
    }

    @Test
    public void changeCountryGoesBackToTheCountryList() {
        drawer("Choose a country");
        // getNextStartedActivity removes the intent it returns, so each check reads the activity
        // started by the drawer action just before it.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CountryActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(controller.isFinishing());
        // Choosing a country finishes the main screen and resets the saved country code to an
        // empty string.
        assertEquals("", Settings.getInstance(app).getLastSelectedCode());
    }

    @Test
    public void shareTermsPrivacyAndInvitationLeaveForTheirPages() {
        drawer("Share the app");
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        // Share starts a chooser wrapping a send intent, whose text must contain the market_link
        // string.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(app.getString(R.string.market_link)));

        drawer("Terms of use");
        Intent terms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(app.getString(R.string.terms_url), terms.getDataString());

        drawer("Privacy");
        // Privacy opens a dialog instead of leaving at once; its neutral button then starts a view
        // intent for privacy_url.
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        privacy.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.runFor(200);
        assertEquals(app.getString(R.string.privacy_url), shadowOf(app).getNextStartedActivity().getDataString());

        drawer("Invite friends");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void historyOpensTheReadArticles() {
        drawer("History");
        Intent history = shadowOf(app).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
        // The "feed_category" extra, set to the history string, tells the started screen which
        // list to show.
        assertEquals(app.getString(R.string.history), history.getStringExtra("feed_category"));
    }

    @Test
    public void exitEndsTheAppWhenNothingPlays() {
        drawer("Exit");
        assertTrue(controller.isFinishing());
    }

    @Test
    public void trendsFillTheRightDrawerAndATapSearchesForOne() {
        StubServer.publish(11, "Douala airport gets a new runway", "<p>The runway opens in May.</p>", "Douala, airport");
        ListView trends = controller.findViewById(R.id.navListRight);
        // The adapter must hold more than one row, since row 1 is the one read and tapped.
        Host.waitFor(() -> trends.getAdapter() != null && trends.getAdapter().getCount() > 1);
        View top = trends.getAdapter().getView(1, null, trends);
        assertTrue(Host.texts(top).contains("Douala"));

        // Tapping a trend runs a search for it, and the list filters as a typed "Douala" search
        // does.
        trends.performItemClick(top, 1, trends.getAdapter().getItemId(1));

        Host.waitFor(() -> !list("news").contains("Short note"));
        assertTrue(list("news").contains("Heavy rains flood several districts of Douala"));
    }
}
