/*
 * Tests the app's local storage through Settings and the DAO classes, against a new application
 * from TestApp.fresh() in each test. Helpers build article maps and feed groups, follow a CM
 * category, and look up stored article ids by title. Each test writes data one way and reads it
 * back another. Ids are never hard-coded: idOf queries MyFeedDao, so a test must push its group
 * before it marks, tags or relates an article.
 */
package com.sellenor.afriquelive.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sellenor.afriquelive.MyBannedMediaDao;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.FeedsTags;
import com.sellenor.afriquelive.models.MyCountryFeedDao;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.models.dao.FeedsTagsDao;
import com.sellenor.testing.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the app stores, as its screens and services store and read it back. */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    private Application app;
    private Settings settings;

    @Before
    public void setUp() {
        app = TestApp.fresh();
        settings = Settings.getInstance(app);
    }

    private static Map<String, String> article(String title, String created) {
        Map<String, String> item = new HashMap<>();
        item.put("title", title);
        item.put("link", "https://feeds.example/article/" + title);
        item.put("description", "About " + title);
        item.put("created", created);
        item.put("timestamp", "0");
        item.put("image", "");
        return item;
    }

    /**
     * Reads the arguments as title, created pairs. group("Match", d1, "Cup", d2) yields two
     * articles. An odd count throws ArrayIndexOutOfBoundsException at index i + 1.
     */
    private List<Map<String, String>> group(String... titlesAndDates) {
        List<Map<String, String>> list = new ArrayList<>();
        for (int i = 0; i < titlesAndDates.length; i += 2) list.add(article(titlesAndDates[i], titlesAndDates[i + 1]));
        return list;
    }

    /**
     * Stores CM plus the category through addIfNew; getCountryActiveCategories is then expected to
     * list that category.
     */
    private void follow(String category) {
        CountryFeed feed = new CountryFeed("CM", category);
        feed.setName("Journal " + category);
        feed.setFeedUrl("https://api.example/rss/" + category + ".xml");
        new MyCountryFeedDao(app).addIfNew(feed);
    }

    @SuppressWarnings("unchecked")
    private static List<String> titles(HashMap<String, Object> channel) {
        List<String> titles = new ArrayList<>();
        for (Feed feed : (List<Feed>) channel.get("feeds")) titles.add(feed.getTitle());
        return titles;
    }

    /**
     * Queries by example with only the title set and takes the first match, so it throws if no
     * stored article has that title.
     */
    private long idOf(String title) {
        Feed example = new Feed();
        example.setTitle(title);
        return new MyFeedDao(app).listByExample(example).get(0).getId();
    }

    @Test
    public void feedGroupIsStoredOnceAndReadBackNewestFirst() {
        // The count is of newly stored articles: three distinct titles give 3, and pushing "Match"
        // again gives 0, so a repeat is not stored twice.
        assertEquals(3, settings.pushFeedGroup("CM", "sport", "Le Sport", group(
                "Match", "2026-12-01 10:00:00", "Transfer", "2026-12-01 12:00:00", "Cup", "2026-12-01 11:00:00"), 0));
        assertEquals(0, settings.pushFeedGroup("CM", "sport", "Le Sport", group("Match", "2026-12-01 10:00:00"), 0));

        ArrayList<HashMap<String, Object>> channels = settings.getFeedVerticalChannelsFromCategory("CM", "sport", null);
        // The order follows "created", latest first: Transfer, then Cup, then Match, not the order
        // they were pushed in.
        assertEquals(List.of("Transfer", "Cup", "Match"), titles(channels.get(0)));
        // A country with nothing stored still yields a first channel, with an empty feed list
        // rather than no channel.
        assertTrue(titles(settings.getFeedVerticalChannelsFromCategory("SN", "sport", null).get(0)).isEmpty());
        assertEquals(3, settings.getAllFeedGroup("CM", "all", null).size()); // "all": every category
    }

    @Test
    public void readArticleIsListedInHistory() {
        follow("news");
        settings.pushFeedGroup("CM", "news", "Le Journal", group(
                "Budget", "2026-12-01 10:00:00", "Election", "2026-12-01 11:00:00"), 0);
        // Before anything is marked, the history channel exists but holds no feeds.
        assertTrue(titles(settings.getFeedVerticalChannelsReadFromCategory("CM").get(0)).isEmpty());

        new MyFeedDao(app).markAsRead(idOf("Budget"));
        // markAsRead returns 0 when no article has the id; Election's id plus 100 serves as an
        // unused id.
        assertEquals(0, new MyFeedDao(app).markAsRead(idOf("Election") + 100)); // no such article

        assertEquals(List.of("Budget"), titles(settings.getFeedVerticalChannelsReadFromCategory("CM").get(0)));
    }

    @Test
    public void relatedArticlesShareATag() {
        settings.pushFeedGroup("CM", "news", "Le Journal", group(
                "Budget", "2026-12-01 10:00:00", "Taxes", "2026-12-01 11:00:00", "Football", "2026-12-01 12:00:00"), 0);
        FeedsTagsDao tags = new FeedsTagsDao(app);
        tags.insert(new FeedsTags(idOf("Budget"), "finance,parliament"));
        tags.insert(new FeedsTags(idOf("Taxes"), "finance,state"));
        tags.insert(new FeedsTags(idOf("Football"), "sport"));

        // Budget's own id and tags are given; only Taxes is expected. It shares "finance",
        // Football shares no tag, and Budget itself is left out although it matches every tag.
        List<Feed> related = settings.getFeedRelated(idOf("Budget"), "CM", "news", "finance,parliament");

        assertEquals(1, related.size());
        assertEquals("Taxes", related.get(0).getTitle());
    }

    @Test
    public void stationFavouritesAreAddedListedAndRemoved() {
        MyStationDao stations = new MyStationDao(app);
        for (String name : new String[] {"Radio Lion", "Radio Soleil"}) {
            HashMap<String, String> station = new HashMap<>();
            station.put("name", name);
            station.put("url", "http://radio.example/stream/" + name.replace(' ', '_'));
            station.put("country", "CM");
            station.put("mt", "radio");
            // A station is stored as a string map keyed by name, url, country and mt.
            stations.addIfNew(station);
        }
        // With no favourites, getFavorites gives null rather than an empty list; the check after
        // removal relies on the same.
        assertNull(stations.getFavorites());

        stations.markAsFavorite("Radio Soleil", true);
        assertEquals(1, stations.getFavorites().size());
        assertEquals("Radio Soleil", stations.getFavorites().get(0).get("name"));
        assertTrue(stations.isFavorite("Radio Soleil"));

        // Removal goes through Settings, using the map read back from the DAO.
        settings.removeFromFavoriteNew(stations.getFavorites().get(0));
        assertNull(stations.getFavorites());
    }

    @Test
    public void countryFeedIsFollowedAndUnfollowed() {
        follow("sport");
        assertEquals(List.of("sport"), settings.getCountryActiveCategories("CM"));

        CountryFeed feed = new CountryFeed("CM", "sport");
        feed.setName("Journal sport");
        feed.setFeedUrl("https://api.example/rss/sport.xml");
        // Unfollowing uses a new CountryFeed with the same country, category, name and URL; a
        // count above zero means a row was removed.
        assertTrue(new MyCountryFeedDao(app).deleteIfavailable(feed) > 0);

        assertTrue(settings.getCountryActiveCategories("CM").isEmpty());
    }

    @Test
    public void bannedMediaIsKnownByNameAndUrl() {
        MyBannedMediaDao banned = new MyBannedMediaDao(app);
        assertFalse(banned.isBanned("song.mp3", "https://backend.example/uploads/song.mp3"));

        banned.addSong("song.mp3", "https://backend.example/uploads/song.mp3");

        assertTrue(banned.isBanned("song.mp3", "https://backend.example/uploads/song.mp3"));
        // The same name with another URL is not banned, so a name match alone is not enough.
        assertFalse(banned.isBanned("song.mp3", "https://backend.example/uploads/other.mp3"));
    }
}
