/*
 * Robolectric tests that drive MainActivity and the screens its drawer starts, against the stub
 * server, on a tall portrait screen. Each test gets a new application from setUp. The helpers then
 * build the hub, tap drawer rows, read the texts of visible fragments and open an article. Started
 * activities are not launched by the framework here: each test takes the next started intent from
 * the application shadow and builds that activity itself. It then waits with Host.runFor or
 * Host.waitFor before it checks the screen.
 */
package com.sellenor.africanews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.sellenor.africanews.config.Settings;
import com.sellenor.africanews.models.MyRelatedfeedDao;
import com.sellenor.africanews.receivers.MyAlarmReceiver;
import com.sellenor.testing.Host;
import com.sellenor.testing.Screens;
import com.sellenor.testing.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;

/** The older hub (MainActivity) and the screens its drawer opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class OldHubTest {

    /**
     * Replaced before every test by TestApp.fresh(), so settings and stored data start over each
     * time.
     */
    private Application app;

    @Before
    public void setUp() {
        app = TestApp.fresh();
    }

    private ActivityController<MainActivity> hubScreen() {
        // Screens.main runs first with CM chosen and is then torn down completely. MainActivity
        // then starts on its own and reads whatever that run stored.
        Screens.main(app, "CM", "Cameroon", "Short note").pause().stop().destroy();
        ActivityController<MainActivity> hub = Robolectric.buildActivity(MainActivity.class).setup();
        Host.runFor(1000);
        return hub;
    }

    /**
     * For tests that need only the activity, not its controller for recreate().
     */
    private MainActivity hub() {
        return hubScreen().get();
    }

    /** Taps a drawer entry: a category's title, or any other row. */
    private void drawer(MainActivity hub, String entry) {
        // Only rows that are attached right now are searched. A collapsed group's channels cannot
        // be found until it is expanded, which is why a test calls expandGroup first.
        ExpandableListView drawer = hub.findViewById(R.id.left_drawerExp);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            if (!Host.texts(row).contains(entry)) continue;
            android.widget.TextView title = row.findViewById(R.id.category_name);
            // A category title with its own click listener takes the tap itself. Other rows go
            // through the list with their adapter position: first visible 2 and child 1 give
            // position 3.
            if (title != null && title.hasOnClickListeners()) title.performClick();
            else drawer.performItemClick(row, drawer.getFirstVisiblePosition() + i, 0);
            Host.runFor(1500);
            return;
        }
        throw new AssertionError("no drawer entry " + entry + " in " + Host.texts(drawer));
    }

    /**
     * Gathers the texts of every visible fragment, not just the first one.
     */
    private List<String> shown(MainActivity hub) {
        List<String> texts = new ArrayList<>();
        for (Fragment f : hub.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) texts.addAll(Host.texts(f.getView()));
        }
        return texts;
    }

    /**
     * Gives null when no fragment is visible, and callers read its tag or view at once.
     */
    private Fragment visible(MainActivity hub) {
        for (Fragment f : hub.getSupportFragmentManager().getFragments()) if (f.isVisible()) return f;
        return null;
    }

    @Test
    public void theDrawerOpensACategoryAChannelHistoryFeedSelectionAndSettings() {
        MainActivity hub = hub(); // what the current screens stored

        drawer(hub, "News");
        // The category fragment's tag is "news", while a channel's fragment is tagged with the
        // channel's name.
        assertEquals("news", visible(hub).getTag());
        assertTrue(shown(hub).toString().contains("Parliament votes the new budget for schools"));

        ExpandableListView list = hub.findViewById(R.id.left_drawerExp);
        list.expandGroup(3); // News, after Change country, Home and Channels
        Host.runFor(300);
        drawer(hub, "Douala Daily");
        assertEquals("Douala Daily", visible(hub).getTag());
        assertTrue(shown(hub).toString().contains("Heavy rains flood several districts of Douala"));
        assertFalse(shown(hub).toString().contains("Parliament votes the new budget for schools")); // Yaounde Post's

        drawer(hub, "History");
        assertEquals("History", visible(hub).getTag());

        drawer(hub, "Search content");
        // Only the intent is checked; the selection screen itself is not built here.
        assertEquals(FeedSelectionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        drawer(hub, "Settings");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        android.widget.SeekBar rate = settings.findViewById(R.id.seekBarFeedUpdateRate);
        // setProgress alone does not end a drag, so the listener's stop callback is called by hand
        // to apply the rate.
        rate.setProgress(5);
        shadowOf(rate).getOnSeekBarChangeListener().onStopTrackingTouch(rate);
        assertEquals("Update every 6 hours", ((android.widget.TextView) settings.findViewById(R.id.tvFeedUpdateRate)).getText().toString());
        // Only alarms whose saved intent targets MyAlarmReceiver are checked. The expected
        // interval is 6 × 3600 × 1000 = 21,600,000 ms.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(MyAlarmReceiver.class.getName())) {
                assertEquals(6 * 3600 * 1000L, alarm.interval);
            }
        }
    }

    /**
     * Skips rows without a feed title. The loop has no bound, so if no card is found it fails on a
     * null child.
     */
    private View firstCard(MainActivity hub) {
        RecyclerView articles = visible(hub).getView().findViewById(R.id.List);
        for (int i = 0; ; i++) {
            if (articles.getChildAt(i).findViewById(R.id.feed_title) != null) return articles.getChildAt(i);
        }
    }

    /**
     * Taps the card, then builds the FeedActivity from the intent the tap started and lets it
     * load.
     */
    private ActivityController<FeedActivity> read(View card) {
        card.performClick();
        Host.runFor(500);
        ActivityController<FeedActivity> article = Robolectric.buildActivity(FeedActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Host.runFor(2000);
        return article;
    }

    @Test
    public void turningTheScreenKeepsTheCountryAndTheOpenScreen() {
        ActivityController<MainActivity> hub = hubScreen(); // on its home screen
        // recreate() stands in for turning the device, so state must come back from the saved
        // instance and the stored settings.
        hub.recreate();
        Host.runFor(1500);
        assertFalse(hub.get().isFinishing());
        // Upper-cased because the stored code may be lower case.
        assertEquals("CM", new Settings(app).getLastSelectedCountry().toUpperCase());

        drawer(hub.get(), "News");
        hub.recreate();
        Host.runFor(1500);
        assertEquals("news", visible(hub.get()).getTag());

        ActivityController<FeedActivity> article = read(firstCard(hub.get()));
        article.recreate();
        Host.runFor(1000);
        ViewPager pager = article.get().findViewById(R.id.viewpager);
        // A pager with pages means the article screen got its items back after the rebuild.
        assertTrue(pager != null && pager.getAdapter().getCount() > 0);
    }

    @Test
    public void readingAnArticleMarksItReadAndShowsItsComments() {
        Settings.getInstance(app).setUserEmail("ada@mail.example"); // signed in
        Settings.getInstance(app).setUserFirstname("Ada");
        Settings.getInstance(app).setUserLastname("Njoya");
        MainActivity hub = hub();
        drawer(hub, "News");
        View card = firstCard(hub);
        // The card's first text is taken as its title before the article opens.
        String title = Host.texts(card).get(0);
        FeedActivity article = read(card).get();
        // The hub is still alive behind the article, and History should now list the card just
        // read.
        drawer(hub, "History");
        assertTrue(shown(hub).contains(title));

        Fragment page = null;
        for (Fragment f : article.getSupportFragmentManager().getFragments()) {
            // The pager keeps neighbouring pages resumed too, so the user-visible hint picks the
            // page on screen.
            if (f.isResumed() && f.getUserVisibleHint() && f.getView() != null) page = f;
        }
        page.getView().findViewById(R.id.buttonAddComment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextComment)).setText("Good news for the port");
        dialog.findViewById(R.id.buttonSend).performClick();
        WebView web = page.getView().findViewById(R.id.feedWebView);
        // The comment is posted and must come back in a URL the article's web view loads.
        Host.waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("Good news for the port"));
    }

    @Test
    public void feedSelectionListsTheCategoriesAndACategoryScreenItsChannels() {
        MainActivity hub = hub();
        drawer(hub, "Search content");
        FeedSelectionActivity selection = Robolectric.buildActivity(FeedSelectionActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        Host.runFor(3000);
        android.widget.ListView groups = null;
        for (Fragment f : selection.getSupportFragmentManager().getFragments()) {
            // The category list belongs to the LocalFeedsFragment among the selection screen's
            // fragments.
            if (f instanceof com.sellenor.africanews.fragments.LocalFeedsFragment) groups = f.getView().findViewById(R.id.group_list);
        }
        for (int i = 0; i < groups.getChildCount(); i++) {
            // Matches "news" in any case, and clicks the first matching row.
            if (Host.texts(groups.getChildAt(i)).toString().toLowerCase().contains("news")) {
                groups.performItemClick(groups.getChildAt(i), i, i);
                break;
            }
        }
        Host.runFor(300);
        FeedCategoriesActivity screen = Robolectric.buildActivity(FeedCategoriesActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        Host.runFor(2000);
        List<String> channels = Host.texts(screen.getWindow().getDecorView());
        // The News category must list both of its channels and leave out a channel from another
        // category.
        assertTrue(channels.contains("Douala Daily") && channels.contains("Yaounde Post"));
        assertFalse(channels.contains("Lions Sport"));
    }

    @Test
    public void aChannelFoundByItsSiteIsAddedToTheChosenCategory() {
        hub();
        // The search screen takes the country code as an extra.
        Intent intent = new Intent(app, ChannelSearchActivity.class).putExtra("code", "CM");
        ChannelSearchActivity search = Robolectric.buildActivity(ChannelSearchActivity.class, intent).setup().get();
        ((EditText) search.findViewById(R.id.editTextUrl)).setText("feedsite.example/site/21");
        search.findViewById(R.id.buttonFind).performClick();
        android.widget.ListView found = search.findViewById(R.id.listViewNewFeeds);
        Host.waitFor(() -> found.getChildCount() > 0);
        // The site address must resolve to exactly one channel.
        assertEquals("[Dakar Matin]", Host.texts(found).toString());

        found.performItemClick(found.getChildAt(0), 0, 0); // no category chosen yet
        assertEquals(app.getString(R.string.category_missing), ShadowToast.getTextOfLatestToast());
        ((android.widget.Spinner) search.findViewById(R.id.spinnerCategories)).setSelection(1); // News
        Host.runFor(300);
        found.performItemClick(found.getChildAt(0), 0, 0);
        // The channel is stored under CM and news with its feed's address.
        assertTrue(Settings.getInstance(app).channelExist("CM", "news", "Dakar Matin", "https://feedsite.example/rss/21.xml"));
    }

    @Test
    public void relatedStoriesAreAttachedToTheirArticleInTheList() {
        // Publishes a second, closely titled story for the Douala article before the hub starts.
        StubServer.publish(12, "Heavy rains flood several districts of Douala again", "<p>Rain again.</p>", "Douala, rain", false);
        hub();
        Robolectric.buildActivity(MainActivity.class).setup(); // the processing service runs from the next start
        // Waits until related stories have been stored.
        Host.waitFor(() -> new MyRelatedfeedDao(app).getTotalCount() > 0);
        // A new hub shows the list with the related stories attached.
        MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runFor(2000);
        drawer(hub, "News");
        RecyclerView articles = visible(hub).getView().findViewById(R.id.List);
        View card = null;
        // No bound here either: if the Douala card is missing, the loop fails on a null child.
        for (int i = 0; card == null; i++) {
            if (Host.texts(articles.getChildAt(i)).contains("Heavy rains flood several districts of Douala")) card = articles.getChildAt(i);
        }
        // Opens the card's related section, which must show the newly published story.
        card.findViewById(R.id.expandToggle).performClick();
        Host.runFor(500);
        assertTrue(Host.texts(card.findViewById(R.id.relatedRoot)).contains("Heavy rains flood several districts of Douala again"));
    }
}
