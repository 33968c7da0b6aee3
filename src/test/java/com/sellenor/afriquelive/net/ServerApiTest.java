/*
 * Calls FeedManager, FeedReader and FeedAgent directly against the stub servers, with no screen
 * involved. Countries, paged articles, comments and RSS parsing are each compared with the stub's
 * fixed content. A malformed request is expected to give null.
 */
package com.sellenor.afriquelive.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.testing.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The app's network layer against the local replacement of its servers. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    private Application app;
    private FeedManager feedManager;

    @Before
    public void setUp() {
        app = TestApp.fresh();
        feedManager = new FeedManager(app);
    }

    @Test
    public void countryListComesFromTheServer() {
        List<String> codes = new ArrayList<>();
        for (HashMap<String, String> country : feedManager.getCountries()) codes.add(country.get("code"));
        // The codes are compared as an ordered list, so the server's order is checked too.
        assertEquals(List.of("CM", "SN", "CI", "KE"), codes);
    }

    @Test
    public void articlesOfTheGivenBaseFeedsComeNewestFirstAndPaged() {
        // Arguments are feed ids, country, page size and offset, all as strings: size "2" from "0"
        // gives the two newest, and size "10" from "2" gives only three, so five articles exist.
        List<Map<String, String>> first = feedManager.getArticles(new String[]{"11", "13"}, "CM", "2", "0");
        assertEquals(2, first.size());
        assertEquals("Douala opens its new deep-water port terminal", first.get(0).get("title"));
        assertEquals("The Lions win their qualifier in Garoua", first.get(1).get("title"));
        List<Map<String, String>> next = feedManager.getArticles(new String[]{"11", "13"}, "CM", "10", "2");
        assertEquals(3, next.size());
        // Each article's "name" is one of the two requested feeds' names.
        for (Map<String, String> article : next) assertTrue(article.get("name").matches("Douala Daily|Lions Sport"));
    }

    @Test
    public void aPushedCommentComesBackOnThePull() {
        feedManager.postComment("CM", "zola@mail.example", "Zola", "Radio Wouri", "Bonjour Douala", null, null);
        Map<?, ?> answer = feedManager.pullComments("CM", "Radio Wouri", "zola@mail.example");
        List<?> comments = (List<?>) answer.get("COMMENTS");
        // The posted comment is expected at the end of the COMMENTS list pulled for the same
        // station.
        Map<?, ?> last = (Map<?, ?>) comments.get(comments.size() - 1);
        assertEquals("Bonjour Douala", last.get("comment"));
        assertEquals("Zola", last.get("name"));
    }

    @Test
    public void rssFeedIsReadIntoArticleMaps() {
        List<Map<String, String>> items = new FeedReader(app).read("http://api.example/feeds/get.rss?country=sn", null, null);
        assertEquals(3, items.size());
        assertEquals("Dakar inaugurates its new bus rapid transit line", items.get(0).get("title"));
        // Each item map gets a timestamp, not just the title and link from the feed.
        assertNotNull(items.get(0).get("timestamp"));
        // a feed in another charset is read in the one that was detected for it
        byte[] latin = ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><rss version=\"2.0\"><channel><title>Le Soleil</title>"
                + "<item><title>Kédougou accueille la foire régionale</title><link>https://feedsite.example/kedougou</link>"
                + "</item></channel></rss>").getBytes(StandardCharsets.ISO_8859_1);
        // The third argument names the charset used for decoding; the accented title comes out
        // right only if the bytes are read as ISO-8859-1, since the Latin-1 é is not valid UTF-8.
        items = new FeedReader(app).parseFeed(new ByteArrayInputStream(latin), null, "ISO-8859-1", null);
        assertEquals("Kédougou accueille la foire régionale", items.get(0).get("title"));
    }

    @Test
    public void aServerErrorGivesNoArticles() {
        // the server fails on a malformed id list; the app reads that as no answer
        assertNull(new FeedAgent(app).getArticles(new HashMap<>(Map.of("BASEFEED_IDS", "[11"))));
    }
}
