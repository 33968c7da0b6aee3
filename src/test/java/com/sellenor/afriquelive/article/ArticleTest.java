/*
 * Reads articles from the Cameroon news page of the main screen and checks what reading them leads
 * to. Each test starts from the main screen that Screens.main builds, and open taps an article and
 * returns the FeedViewActivity intent it started, which a test then builds when it needs the
 * article screen. Reading marks articles read, sends a reading report to the stub server, tags
 * them and fills the history. Following feeds changes the tabs, the tagging service links related
 * articles, and shuffle opens an unread article of the page.
 */
package com.sellenor.afriquelive.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.FeedSelectionActivity;
import com.sellenor.afriquelive.FeedViewActivity;
import com.sellenor.afriquelive.FeedWebActivity;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.HistoryActivity;
import com.sellenor.afriquelive.ShuffleActivity;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.services.FeedTaggingService;
import com.sellenor.feedpostagger.FeedTagger;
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

import stubserver.StubServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Reading an article from the news list, and what reading brings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class ArticleTest {

    private Application app;
    /**
     * The main screen's activity; relatedArticlesShareTheTagsThatTheTaggingServiceFound replaces
     * it with a newly built main screen.
     */
    private FragmentsController controller;

    /**
     * Kept so a test can pause, stop and destroy the main screen before it builds another.
     */
    private ActivityController<FragmentsController> main;

    @Before
    public void setUp() {
        app = TestApp.fresh();
        main = Screens.main(app, "CM", "Cameroon", "Short note");
        controller = main.get();
    }

    /** Taps an article of the news page and opens the screen it asks for. */
    private Intent open(String title) {
        // The tap must hit a title shown on the news page's view; its started activity is taken at
        // once, so no other activity may start before it.
        Screens.tap(Screens.page(controller, "news").getView(), title);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void anArticleShowsItsTitleAndText() {
        FeedViewActivity article = Robolectric.buildActivity(FeedViewActivity.class, open("Yaounde hosts a summit on regional trade")).setup().get();
        // The article loads its text after it starts, so the test waits before it reads the views.
        Host.runFor(1500);

        assertTrue(Host.texts(article.getWindow().getDecorView()).contains("Yaounde hosts a summit on regional trade"));
        WebView text = article.findViewById(R.id.feedWebView);
        // The text is loaded as data with a base URL, so the loaded HTML is checked for a sentence
        // of the article.
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("A common customs form for the six countries"));
    }

    @Test
    public void aShortArticleGoesStraightToItsWebPage() {
        Intent intent = open("Short note");
        FeedViewActivity article = Robolectric.buildActivity(FeedViewActivity.class, intent).setup().get();
        // A short article finishes during setup and opens its web page instead of showing its
        // text.
        assertTrue(article.isFinishing());

        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedWebActivity.class.getName(), web.getComponent().getClassName());
        // The web screen gets the article's link as its url extra and loads that very URL.
        assertEquals(intent.getStringExtra("link"), web.getStringExtra("url"));
        FeedWebActivity page = Robolectric.buildActivity(FeedWebActivity.class, web).setup().get();
        Host.runFor(500);
        WebView view = page.findViewById(R.id.webview);
        assertEquals(intent.getStringExtra("link"), shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void historyListsTheArticlesRead() {
        // Only the tapped article is opened, so the history must hold it and not the short note.
        open("Yaounde hosts a summit on regional trade");
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        Host.waitFor(() -> Host.texts(history.findViewById(R.id.List)).contains("Yaounde hosts a summit on regional trade"));
        assertFalse(Host.texts(history.findViewById(R.id.List)).contains("Short note"));
    }

    private static List<String> tabs(FragmentsController controller) {
        TabLayout tabs = controller.findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        // Titles are read in tab order, so the check also covers the order of the tabs.
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        return titles;
    }

    /** The plus or minus button on the card of a feed. */
    private static View button(View grid, String feed, int id) {
        // The grid is a RecyclerView; only its laid-out cards are searched for the feed name, and
        // a missing card fails the test.
        RecyclerView list = (RecyclerView) grid;
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            if (Host.texts(card).contains(feed)) return card.findViewById(id);
        }
        throw new AssertionError("no card " + feed);
    }

    @Test
    public void followedAndUnfollowedFeedsChangeTheTabsAfterTheUpdate() {
        // The three tabs the main screen shows for the followed categories before any change.
        assertEquals(List.of("News", "Sport", "Economy"), tabs(controller));
        // The plus tile in the home container opens the feed selection screen.
        Screens.tap(controller.findViewById(R.id.home_container), "+");
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<FeedSelectionActivity> selection = Robolectric.buildActivity(FeedSelectionActivity.class, intent).setup();
        View grid = selection.get().findViewById(R.id.CategorieList);
        Host.waitFor(() -> Host.texts(grid).contains("Culture 237"));
        // After the culture feed shows, the test waits again so the buttons on the cards are
        // ready.
        Host.runFor(500);

        button(grid, "Culture 237", R.id.btPlus).performClick();
        Host.runFor(300);
        button(grid, "Cameroon Business", R.id.btMinus).performClick();
        // The selection screen is closed to its end, then the test waits until a culture article
        // is stored.
        selection.pause().stop().destroy();
        Feed culture = new Feed();
        culture.setCategory("culture");
        Host.waitFor(() -> !new MyFeedDao(app).listByExample(culture).isEmpty());

        // The new tabs appear only on a newly built main screen, so the old one is destroyed
        // first.
        main.pause().stop().destroy();
        FragmentsController next = Screens.main(app, "CM", "Cameroon", "Short note").get();
        // Following a culture feed and leaving the business feed replaces the Economy tab with
        // Culture.
        assertEquals(List.of("News", "Sport", "Culture"), tabs(next));
        ((TabLayout) next.findViewById(R.id.tab_layout)).getTabAt(2).select();
        // The third tab, at index 2, is selected, and its page must exist and list a culture
        // article.
        Host.waitFor(() -> Screens.page(next, "culture") != null
                && Screens.list(next, "culture").contains("Makossa festival returns to Douala"));
    }

    @Test
    public void theServerHearsWhatIsReadOnItsPage() {
        // This article opens its web page rather than its text, yet the reading is still sent to
        // the server.
        Robolectric.buildActivity(FeedViewActivity.class, open("Parliament votes the new budget for schools")).setup();
        assertEquals(FeedWebActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A report matches only when its TITLE and its CODE both match the opened article and the
        // country.
        Host.waitFor(() -> StubServer.reports("readings").stream()
                .anyMatch(r -> r.get("TITLE").getAsString().equals("Parliament votes the new budget for schools")
                        && r.get("CODE").getAsString().equals("CM")));
    }

    @Test
    public void aTappedArticleGetsItsTags() {
        // The article has no tags before it is opened, so the tags seen afterwards come from
        // opening it.
        assertNull(Screens.stored(app, "Douala opens its new deep-water port terminal").getTags());
        open("Douala opens its new deep-water port terminal");
        Host.waitFor(() -> "Douala".equals(Screens.stored(app, "Douala opens its new deep-water port terminal").getTags()));
        // a longer text keeps the names of each of its sentences, one tag each
        assertEquals("Douala, Kribi", FeedTagger.getTags("Douala opens its new port. The works took two years. Traders from Kribi welcome it."));
    }

    /** Whether the news lists (as the screens read them) hold an article with its tags. */
    @SuppressWarnings("unchecked")
    private boolean listedWithTags(String title) {
        // The third argument is passed as null; each channel map holds a headlines list and a
        // feeds list of Feed objects, and both are searched.
        for (HashMap<String, Object> channel : Settings.getInstance(app).getFeedVerticalChannelsFromCategory("CM", "news", null)) {
            for (String part : new String[] {"headlines", "feeds"}) {
                for (Feed feed : (List<Feed>) channel.get(part)) {
                    // A title match without tags does not count, so the search goes on to later
                    // entries.
                    if (feed.getTitle().equals(title) && feed.getTags() != null) return true;
                }
            }
        }
        return false;
    }

    @Test
    public void relatedArticlesShareTheTagsThatTheTaggingServiceFound() {
        // The main screen is destroyed first, so the service runs while no screen shows.
        main.pause().stop().destroy(); // the user leaves; tagging runs while no screen shows
        app.startService(new Intent(app, FeedTaggingService.class));
        // The service stores tags in lower case, unlike the tags a tap gives.
        Host.waitFor(() -> "douala".equals(Screens.stored(app, "Heavy rains flood several districts of Douala").getTags()));
        // The test waits until the lists the screens read hold the port article with its tags too.
        Host.waitFor(() -> listedWithTags("Douala opens its new deep-water port terminal")); // the run ends with the lists

        // The new main screen replaces the old controller, so open taps on the new news page.
        controller = Screens.main(app, "CM", "Cameroon", "Short note").get();
        FeedViewActivity article = Robolectric.buildActivity(FeedViewActivity.class, open("Douala opens its new deep-water port terminal")).setup().get();
        Host.waitFor(() -> article.findViewById(R.id.related_container) != null
                && Host.texts(article.findViewById(R.id.related_container)).contains("Heavy rains flood several districts of Douala"));
        // The short note shares no tag with the port article, so it is not among the related
        // articles.
        assertFalse(Host.texts(article.findViewById(R.id.related_container)).contains("Short note"));
    }

    @Test
    public void shuffleOpensAnUnreadArticleOfThePage() {
        ((Toolbar) controller.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.ic_action_shuffle_dark, 0);
        // The shuffle menu item starts ShuffleActivity with the news category of the current page.
        Intent shuffle = shadowOf(app).getNextStartedActivity();
        assertEquals(ShuffleActivity.class.getName(), shuffle.getComponent().getClassName());
        assertEquals("news", shuffle.getStringExtra("feed_category"));

        // The shuffle screen picks an article on setup and starts the article screen at once.
        Robolectric.buildActivity(ShuffleActivity.class, shuffle).setup();

        Intent article = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedViewActivity.class.getName(), article.getComponent().getClassName());
        // The stored article is found by the title extra; it must be in the news category and
        // marked read.
        Feed shown = Screens.stored(app, article.getStringExtra("title"));
        assertEquals("news", shown.getCategory());
        assertTrue(shown.isReaded());
    }
}
