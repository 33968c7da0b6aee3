package com.sellenor.afriquelive.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sellenor.africanews.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fixed values of the app, and the few that are set once at start-up.
 */
public class Config {

    /**
     * The app's files directory, where favicons are saved; the screens set it when they start.
     */
    public static String APP_DIR = "";

    /**
     * The country whose articles history and the news lists show; the screens set it to the
     * selected country. "a00" stands for whatever country is selected.
     */
    public static String LOCAL_CODE = "a00";

    /**
     * Returned instead of a favicon file when a feed's icon can't be fetched.
     */
    public static final String RSS_ICON = "rss";

    public static final List<String> WEB_AGENTS_LIST = Arrays.asList(
            "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:121.0) Gecko/20100101 Firefox/121.0",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Safari/605.1.15");

    /**
     * Feed groups that are never offered in the feed library.
     */
    public static final List<String> LIB_BLACK_LIST = new ArrayList<>();

    /**
     * Image urls that are never downloaded, until the server sends a list of its own.
     */
    public static final Set<String> IMG_BLACKLIST = new HashSet<>();

    /**
     * Categories whose new articles raise a status-bar notification.
     */
    public static final List<String> NOTIF_FEED_WHITELIST = Arrays.asList("news", "international");

    /**
     * Other names of a category, in lower case, and the name the app stores it under.
     */
    public static final Map<String, String> CATEGORY_SYNONIMES = new HashMap<>();

    /**
     * The title of a category, by its name in lower case.
     */
    public static final Map<String, Integer> CATEGORY_STRING_RESOURCES = new HashMap<>();

    /**
     * The flag of a country, by its code in lower case.
     */
    public static final Map<String, Integer> FLAGS_RESOURCES = new HashMap<>();

    /**
     * The MIME type of an article's audio or video file, by the file's extension.
     */
    public static final Map<String, String> MIME_MEDIA_TYPE = new HashMap<>();

    /**
     * The languages of the podcasts offered in each country.
     */
    public static final String COUNTRIES_LANG = "["
            + "{\"country\":\"CM\",\"language\":\"fr\"},{\"country\":\"CM\",\"language\":\"en\"},"
            + "{\"country\":\"SN\",\"language\":\"fr\"},{\"country\":\"CI\",\"language\":\"fr\"},"
            + "{\"country\":\"NG\",\"language\":\"en\"},{\"country\":\"KE\",\"language\":\"en\"},"
            + "{\"country\":\"KE\",\"language\":\"sw\"}]";

    /**
     * Other titles of the station categories (AL1 ...), shown instead of their own.
     */
    public static final Map<String, String> ALT_CHANNEL_NAMES = new HashMap<>();

    /**
     * Names the older screens' preferences file, the same one as the current Settings.
     */
    public static final String APP_NAME = "afrinews";

    /**
     * The app's store page, which the older screens share.
     */
    public static final String APP_LINK = "https://play.google.com/store/apps/details?id=com.sellenor.africanews";

    /**
     * Appended to a channel's name to make the id of its favicon view.
     */
    public static final String FAVICON_NAME = "_favicon";

    /**
     * The built-in picture of a category ("empty" for one without), until the server sends badges.
     */
    public static final HashMap<String, String> GROUP_ICONS = new HashMap<>();

    /**
     * The built-in colour of a category on the older home board.
     */
    public static final Map<String, String> FEED_HOME_COLORS = new HashMap<>();

    /**
     * The drawer icon of a category in the older screens.
     */
    public static final Map<String, Integer> CATEGORY_ICON_RESOURCES = new HashMap<>();

    /**
     * The categories a channel found by its site can be added to.
     */
    public static final List<String> CHANNEL_LIST = Arrays.asList("news", "sport", "economy", "politics",
            "international", "newspapers");

    static {
        CATEGORY_SYNONIMES.put("actualites", "news");
        CATEGORY_SYNONIMES.put("actualite", "news");
        CATEGORY_SYNONIMES.put("sports", "sport");
        CATEGORY_SYNONIMES.put("economie", "economy");
        CATEGORY_SYNONIMES.put("politique", "politics");

        CATEGORY_STRING_RESOURCES.put("news", R.string.botton_menu_news);
        CATEGORY_STRING_RESOURCES.put("international", R.string.international);
        CATEGORY_STRING_RESOURCES.put("newspapers", R.string.newspapers);

        FLAGS_RESOURCES.put("cm", R.mipmap.cm);
        FLAGS_RESOURCES.put("sn", R.mipmap.sn);
        FLAGS_RESOURCES.put("ci", R.mipmap.ci);
        FLAGS_RESOURCES.put("ng", R.mipmap.ng);
        FLAGS_RESOURCES.put("ke", R.mipmap.ke);

        for (String category : CHANNEL_LIST) {
            GROUP_ICONS.put(category, "http://media.example/img/newspics/" + category + ".png");
            CATEGORY_ICON_RESOURCES.put(category, R.drawable.drawer_category);
        }
        GROUP_ICONS.put("empty", "http://media.example/img/newspics/empty.png");
        FEED_HOME_COLORS.put("news", "#1565C0");
        FEED_HOME_COLORS.put("sport", "#2E7D32");
        FEED_HOME_COLORS.put("economy", "#EF6C00");
        FEED_HOME_COLORS.put("politics", "#6A1B9A");
        FEED_HOME_COLORS.put("international", "#00838F");
        FEED_HOME_COLORS.put("newspapers", "#5D4037");

        MIME_MEDIA_TYPE.put("mp3", "audio/mpeg");
        MIME_MEDIA_TYPE.put("m4a", "audio/mp4");
        MIME_MEDIA_TYPE.put("ogg", "audio/ogg");
        MIME_MEDIA_TYPE.put("wav", "audio/wav");
        MIME_MEDIA_TYPE.put("mp4", "video/mp4");
        MIME_MEDIA_TYPE.put("webm", "video/webm");
        MIME_MEDIA_TYPE.put("3gp", "video/3gpp");
    }

    public static void putAltChannelName(String channel, String name) {
        ALT_CHANNEL_NAMES.put(channel, name);
    }

    /**
     * The picture the player's notification shows while a station has no logo.
     */
    public static Bitmap getDefaultAlbumArt(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.mipmap.def_radio_icon);
    }
}
