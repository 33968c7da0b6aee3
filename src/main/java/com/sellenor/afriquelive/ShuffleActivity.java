/*
 * Has no layout of its own: it picks one item at random, launches it and finishes straight away.
 * When the extras hold feed_category, it draws an unread article for the given feed code and
 * category from MyFeedDao, marks it read and opens it. Otherwise it draws a station of the country
 * in code from MyStationDao and opens the player. If nothing matches, a message is shown instead.
 */
package com.sellenor.afriquelive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Shuffle: opens an unread article of a news category picked at random (feed_code and
 * feed_category), or plays a station of a country picked at random (code).
 */
public class ShuffleActivity extends Activity {

    private final Random mRandom = new Random();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras count as an empty Bundle, which takes the station branch with a null
        // country code.
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        if (extras.containsKey("feed_category")) {
            openArticle(extras.getString("feed_code"), extras.getString("feed_category"));
        } else {
            playStation(extras.getString("code"));
        }
        // Called after either branch, including when nothing was found, so this activity leaves no
        // screen of its own behind.
        finish();
    }

    private void openArticle(String code, String category) {
        Feed example = new Feed();
        example.setCode(code);
        // A null category, or "home" in any letter case, leaves the category unset on the example,
        // so only the code is set. Any other category is lowercased first, so "Sport" becomes
        // "sport".
        if (category != null && !category.equalsIgnoreCase("home")) example.setCategory(category.toLowerCase());
        List<Feed> unread = new ArrayList<>();
        for (Feed feed : new MyFeedDao(this).listByExample(example)) {
            if (!feed.isReaded()) unread.add(feed);
        }
        if (unread.isEmpty()) {
            Utils.showInfo(this, R.string.no_entry);
            return;
        }
        // nextInt(size) returns 0 to size-1, so with 3 unread articles the pick is index 0, 1 or
        // 2. The empty check above keeps size above zero, since nextInt(0) throws.
        Feed feed = unread.get(mRandom.nextInt(unread.size()));
        Intent intent = new Intent(this, FeedViewActivity.class);
        intent.putExtra("id", String.valueOf(feed.getId()));
        intent.putExtra("title", feed.getTitle());
        intent.putExtra("category", feed.getCategory());
        intent.putExtra("maintitle", feed.getMaintitle());
        intent.putExtra("code", code);
        intent.putExtra("pubdate", feed.getPubdate());
        intent.putExtra("link", feed.getLink());
        intent.putExtra("image", feed.getImage());
        intent.putExtra("tags", feed.getTags());
        intent.putExtra("favicon", feed.getFavicon());
        intent.putExtra("description", feed.getDescription());
        intent.putExtra("subtitle", feed.getSubtitle());
        intent.putExtra("encoding", feed.getEncoding());
        intent.putExtra("type", feed.getType());
        intent.putExtra("media", feed.getMedia());
        // The article is marked read before it opens, so the unread filter above skips it on the
        // next shuffle.
        new MyFeedDao(this).markAsRead(feed);
        startActivity(intent);
    }

    private void playStation(String code) {
        List<Station> stations = new MyStationDao(this).getAllStationByCountry(code);
        // A null or empty result shows a message and returns before nextInt is reached.
        if (stations == null || stations.isEmpty()) {
            Utils.showInfo(this, R.string.no_radio_entry);
            return;
        }
        Station station = stations.get(mRandom.nextInt(stations.size()));
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("media", station.toMap());
        startActivity(intent);
    }
}
