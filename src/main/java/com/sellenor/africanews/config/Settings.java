/*
 * Acts as the app's single store for persistent state, covering two kinds of data. Simple options
 * and counters are kept as key/value pairs in one private SharedPreferences file, and every setter
 * commits straight away. Channels, articles, badges, media bundles, feed positions and image
 * records live in database tables reached through a new DAO object on each call. A few static
 * fields are shared process-wide and are not tied to any instance: the main activity and its
 * class, UI handlers keyed by category, the notification icon and tint, and the category
 * blacklist. Callers normally get the lazily created instance through getInstance, so all
 * preference access runs through one editor.
 */
package com.sellenor.africanews.config;

import com.sellenor.afriquelive.config.Config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.models.Badge;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.FeedImages;
import com.sellenor.afriquelive.models.FeedPosition;
import com.sellenor.afriquelive.models.MediaBundle;
import com.sellenor.africanews.models.MyCommentsDao;
import com.sellenor.afriquelive.models.MyCountryFeedDao;
import com.sellenor.africanews.models.MyFeedDao;
import com.sellenor.africanews.models.dao.BadgeDao;
import com.sellenor.africanews.models.dao.CountryFeedDao;
import com.sellenor.afriquelive.models.dao.CountryFeedTable;
import com.sellenor.afriquelive.models.dao.FeedDao;
import com.sellenor.afriquelive.models.dao.FeedImagesDao;
import com.sellenor.afriquelive.models.dao.FeedPositionDao;
import com.sellenor.afriquelive.models.dao.FeedPositionTable;
import com.sellenor.afriquelive.models.dao.FeedTable;
import com.sellenor.africanews.models.dao.MediaBundleDao;
import com.sellenor.africanews.utlis.FeedArrayList;
import com.sellenor.afriquelive.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.turbomanage.storm.exception.TooManyResultsException;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly every instance method works in one of two ways. Preference methods read with a hard-coded
 * default and write through the shared editor. Database methods build an example object from their
 * arguments and pass it to a DAO lookup. When a lookup that expects one row finds several, many
 * methods catch the exception and fall back to the first row of a list query.
 */
public class Settings {

    /**
     * Lazily created shared instance; it keeps the Context passed on the first getInstance call.
     */
    private static Settings instance = null;
    private static final String TAG = Settings.class.getName();
    /**
     * Name of the SharedPreferences file, built from the configured application name. Every getter
     * and setter in this class reads and writes this one file.
     */
    private static final String APP_SHARED_PREFS = "com.sellenor." + Config.APP_NAME
            + "_preferences";
    /**
     * Gson reflection type for a map of string keys to string values. Gson needs it to deserialise
     * JSON into a typed HashMap instead of a raw map.
     */
    public static final Type FEED_LIST_TYPE = new TypeToken<HashMap<String, String>>() {
    }.getType();
    /**
     * Icon resource used for notifications. It is static, so changing it through
     * setNotificationDrawable affects every caller in the process.
     */
    private static int mNotificationDrawable = R.drawable.ic_notification;
    /**
     * Last comment map loaded by updateCommentList. It stays null until that method has run once.
     */
    private static HashMap<String, String> mCommentsList;
    private static Activity mMAinActivity;
    private static Handler mMainHandler;
    /**
     * Handlers registered per category through setChannelHandler. Registering again with the same
     * category replaces the earlier handler.
     */
    private static Map<String, Handler> channelsHandler = new HashMap<String, Handler>();
    private static String mDrawableTint = null;
    /**
     * Category blacklist, first taken from the config list. It is static, so a list set through
     * setFeedCatBlackList is seen by every caller.
     */
    static List<String> mLibBlackList = Config.LIB_BLACK_LIST;
    private static Class mMAinActivityClass;
    /**
     * Preferences file opened in the constructor. All getters read from it.
     */
    private SharedPreferences appSharedPrefs;
    /**
     * One editor shared by every setter. Each setter puts its value and calls commit, which writes
     * to disk synchronously before returning.
     */
    private SharedPreferences.Editor prefsEditor;
    private Context mContext;
    /**
     * Instance Gson used by getOnlineCategories and addToOnlineCategories. jsonToChannels creates
     * its own local one.
     */
    private Gson gson = new Gson();

    /**
     * Opens the private preferences file and creates the editor once, so later setters reuse the
     * same editor. Each new Settings opens its own editor on the same file.
     */
    public Settings(Context context) {
        mContext = context;
        appSharedPrefs = mContext.getSharedPreferences(APP_SHARED_PREFS,
                Activity.MODE_PRIVATE);
        prefsEditor = appSharedPrefs.edit();
    }

    /**
     * Creates the instance only on the first call and returns it on every later call. Any Context
     * passed after the first call is ignored.
     */
    public static Settings getInstance(Context _c) {
        if (instance == null) {
            instance = new Settings(_c);
        }
        return instance;
    }

    public static Handler getMainHandler() {
        return mMainHandler;
    }

    /**
     * Sends the bundle to the main handler at the front of its queue, so it runs before messages
     * already waiting. If no main handler has been registered, the call does nothing.
     */
    public static void sendMessageToCurrenHandler(Bundle b) {
        if (mMainHandler != null) {
            // obtainMessage reuses a pooled Message that is already bound to this handler as its
            // target.
            Message msg = mMainHandler.obtainMessage();
            msg.setData(b);
            mMainHandler.sendMessageAtFrontOfQueue(msg);
        }
    }

    /**
     * Registers the handler used by sendMessageToCurrenHandler. Passing null turns that method
     * into a no-op.
     */
    public static void setMainHandler(Handler h) {
        mMainHandler = h;
    }

    /**
     * Stores the class of the main activity in a static field, so it can be read later without
     * holding an instance.
     */
    public static void setMainActivityClass(Class c) {
        mMAinActivityClass = c;
    }
    public static Class getMainActivityClass() {
        return mMAinActivityClass;
    }

    /**
     * Holds the activity in a static field. It stays referenced until it is replaced by another
     * call.
     */
    public static void setMainActivity(Activity c) {
        mMAinActivity = c;
    }
    public static Activity getMainActivity() {
        return mMAinActivity;
    }

    /**
     * Returns the relative data directory, or the built-in default path when none has been saved.
     */
    public String getDataDir() {
        return appSharedPrefs.getString("DataDir", "data/afnews");
    }

    public void setDataDir(String _dir) {
        prefsEditor.putString("DataDir", _dir);
        prefsEditor.commit();
    }

    /**
     * Same as getDataDir but for the secondary directory, which by default sits inside the main
     * data path.
     */
    public String getInstarDataDir() {
        return appSharedPrefs.getString("InstarDataDir", "data/afnews/instar");
    }

    public void setInstarDataDir(String _dir) {
        prefsEditor.putString("InstarDataDir", _dir);
        prefsEditor.commit();
    }

    /**
     * Returns the static list itself. Changes made to it by a caller are seen by everyone.
     */
    public static List<String> getFeedCatBlackList() {
        return mLibBlackList;
    }

    public static void setFeedCatBlackList(List<String> _list) {
        mLibBlackList = _list;
    }

    public static void setNotificationDrawable(int _drawable) {
        mNotificationDrawable = _drawable;
    }

    public static int getNotificationDrawable() {
        return mNotificationDrawable;
    }

    public static void setDrawableTint(String _tint) {
        mDrawableTint = _tint;
    }

    public static String getDrawableTint() {
        return mDrawableTint;
    }

    /**
     * Returns the handler registered for the category, or null when none has been registered.
     */
    public static Handler getChannelHandler(String _cat) {
        if (channelsHandler.containsKey(_cat)) {
            return channelsHandler.get(_cat);
        }
        return null;

    }

    /**
     * Stores or replaces the handler for a category in the static map.
     */
    public static void setChannelHandler(String _cat, Handler _h) {
        channelsHandler.put(_cat, _h);
    }

    /**
     * Returns whatever updateCommentList last loaded. It is null if that method has never been
     * called.
     */
    public HashMap<String, String> getCommentList() {
        return mCommentsList;
    }

    /**
     * Reloads the comment map from the comments DAO and replaces the static cache.
     */
    public void updateCommentList() {
        MyCommentsDao cdao = new MyCommentsDao(mContext);
        mCommentsList = cdao.getList();
    }

    public void setFirstRun(boolean isFirstRun) {
        prefsEditor.putBoolean("FirstRun", isFirstRun);
        prefsEditor.commit();
    }

    /**
     * Reading this flag also clears it: the first call returns true (the default) and saves false.
     * Every later call returns false until setFirstRun(true) is called.
     */
    public boolean isFirstRun() {
        boolean isFirst = appSharedPrefs.getBoolean("FirstRun", true);
        setFirstRun(false);
        return isFirst;
    }

    /**
     * Returns the stored run number and saves the next one, so each call hands out a new value.
     * Example: with nothing stored, the first call returns 1 and saves 2, and the next call
     * returns 2.
     */
    public synchronized long getCurrentRun() {
        long current = appSharedPrefs.getLong("CurrentRun", 1);
        updateCurrentRun(current);
        return current;
    }

    /**
     * Adds one to the given value and saves the result. The value wraps back to 1 when it reaches
     * Long.MAX_VALUE - 1, so the increment never overflows.
     */
    public void updateCurrentRun(long current) {
        current += 1;
        if (current >= Long.MAX_VALUE - 1) {
            current = 1;
        }
        prefsEditor.putLong("CurrentRun", current);
        prefsEditor.commit();
    }

    /**
     * String sets in SharedPreferences need API level 11 (Honeycomb). On older devices the
     * configured blacklist is returned and nothing is stored.
     */
    @SuppressLint("NewApi")
	public Set<String> getImagesBlacklist() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return Config.IMG_BLACKLIST;
        }
        // The configured set is the default when no set has been saved yet.
        return appSharedPrefs.getStringSet("ImagesBlacklist",
                Config.IMG_BLACKLIST);
    }

    /**
     * Merges the given entries into the saved blacklist. On devices older than Honeycomb it does
     * nothing.
     */
    @SuppressLint("NewApi")
	public void updateImagesBlacklist(ArrayList<String> list) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }
        // The set returned by getStringSet must not be modified in place. The entries are copied
        // into a new HashSet before new ones are added and the result is saved.
        Set<String> local = new HashSet<String>(getImagesBlacklist());
        local.addAll(list);
        prefsEditor.putStringSet("ImagesBlacklist", local);
        prefsEditor.commit();
    }

    /**
     * Alarm flag; it defaults to off.
     */
    public boolean isAlarmEnabled() {
        return appSharedPrefs.getBoolean("AlarmEnabled", false);
    }

    public void saveAlarmEnabled(boolean _enable) {
        prefsEditor.putBoolean("AlarmEnabled", _enable);
        prefsEditor.commit();
    }

    /**
     * App-wide first-start flag, true until it is saved as false. Unlike isFirstRun, reading it
     * does not change it.
     */
    public boolean isInitialFirstRun() {
        return appSharedPrefs.getBoolean("InitialFirstRun", true);
    }

    public void saveInitialFirstRun(boolean _enable) {
        prefsEditor.putBoolean("InitialFirstRun", _enable);
        prefsEditor.commit();
    }

    /**
     * First-run flag kept per category, stored under "InitialRun_" followed by the category name.
     * Example: category "sport" uses the key InitialRun_sport.
     */
    public boolean isInitialRun(String category) {
        return appSharedPrefs.getBoolean("InitialRun_" + category, true);
    }

    public void saveInitialRun(String category, boolean _enable) {
        prefsEditor.putBoolean("InitialRun_" + category, _enable);
        prefsEditor.commit();
    }

    /**
     * Defaults to true, so the feed board reloads until setReloadFeedBoard(false) is called.
     */
    public boolean shouldReloadFeedBoard() {
        return appSharedPrefs.getBoolean("ReloadFeedBoard", true);
    }

    public void setReloadFeedBoard(boolean _enable) {
        prefsEditor.putBoolean("ReloadFeedBoard", _enable);
        prefsEditor.commit();
    }

    /**
     * Startup update flag; it defaults to false.
     */
    public boolean shouldUpdateOnStartup() {
        return appSharedPrefs.getBoolean("UpdateOnStartup", false);
    }

    public void setUpdateOnStartup(boolean _enable) {
        prefsEditor.putBoolean("UpdateOnStartup", _enable);
        prefsEditor.commit();
    }

    /**
     * Update notification flag; it defaults to true.
     */
    public boolean shouldShowUpdateNotification() {
        return appSharedPrefs.getBoolean("ShowUpdateNotification", true);
    }

    public void setShowUpdateNotification(boolean _enable) {
        prefsEditor.putBoolean("ShowUpdateNotification", _enable);
        prefsEditor.commit();
    }

    /**
     * Stored interstitial counter. It starts at 1 when nothing has been saved.
     */
    public synchronized long getInsterstitialCount() {
        return appSharedPrefs.getLong("InsterstitialCount", 1);
    }

    /**
     * Reads the counter, adds one and saves it, wrapping to 1 near Long.MAX_VALUE in the same way
     * as updateCurrentRun.
     */
    public void updateInsterstitialCount() {
        long current = getInsterstitialCount();
        current += 1;
        if (current >= Long.MAX_VALUE - 1) {
            current = 1;
        }
        prefsEditor.putLong("InsterstitialCount", current);
        prefsEditor.commit();
    }

    /**
     * Each call increments the counter first and then tests the new value, so the result is true
     * once every seven calls. Example: a stored 6 becomes 7 and returns true; 7 becomes 8 and
     * returns false.
     */
    public boolean shouldShowInterstitialAds() {
        updateInsterstitialCount();
        long current = getInsterstitialCount();
        if (current % 7 == 0) {
            return true;
        }
        return false;
    }

    /**
     * Images load when the device is on Wi-Fi, or on any network when the Wi-Fi-only option is
     * off. They are skipped only on a non-Wi-Fi network with the option on.
     */
    public boolean shouldLoadImages() {
        if (Utils.isNetworkTypeWifi(mContext)
                || !shouldLoadImagesOnWifiOnly()) {
            return true;
        }
        return false;
    }

    /**
     * Wi-Fi-only image option; it defaults to false, so images load on any network until it is
     * enabled.
     */
    public boolean shouldLoadImagesOnWifiOnly() {
        return appSharedPrefs.getBoolean("LoadImagesOnWifiOnly", false);
    }

    public void setLoadImagesOnWifiOnly(boolean _enable) {
        prefsEditor.putBoolean("LoadImagesOnWifiOnly", _enable);
        prefsEditor.commit();
    }

    /**
     * Hide-read option; it defaults to true.
     */
    public boolean shouldHideReadFeed() {
        return appSharedPrefs.getBoolean("HideReadFeed", true);
    }

    public void setHideReadFeed(boolean _enable) {
        prefsEditor.putBoolean("HideReadFeed", _enable);
        prefsEditor.commit();
    }

    /**
     * Maximum feed count, 20 when nothing has been saved.
     */
    public int getFeedMAX() {
        return appSharedPrefs.getInt("FeedMAX", 20);
    }

    public void saveFeedMAX(int max) {
        prefsEditor.putInt("FeedMAX", max);
        prefsEditor.commit();
    }

    /**
     * Maximum count for read feeds, stored under the key FeedReadMAX with a default of 40.
     */
    public int getReadFeedMAX(){
        return appSharedPrefs.getInt("FeedReadMAX", 40);
    }
    public void saveReadFeedMAX(int max) {
        prefsEditor.putInt("FeedReadMAX", max);
        prefsEditor.commit();
    }

    /**
     * Pending-processing flag; it defaults to true, so processing counts as pending until it is
     * cleared.
     */
    public boolean isFeedProsessingPending() {
        return appSharedPrefs.getBoolean("FeedProsessingPending", true);
    }

    public void setFeedProsessingPending(boolean _enable) {
        prefsEditor.putBoolean("FeedProsessingPending", _enable);
        prefsEditor.commit();
    }

    /**
     * Stored offsets for the two widget sizes, each 0 until saved.
     */
    public int getFeedWidgetOffset4x2() {
        return appSharedPrefs.getInt("FeedWidgetOffset4x2", 0);
    }

    public void setFeedWidgetOffset4x2(int max) {
        prefsEditor.putInt("FeedWidgetOffset4x2", max);
        prefsEditor.commit();
    }

    public int getFeedWidgetOffset4x1() {
        return appSharedPrefs.getInt("FeedWidgetOffset4x1", 0);
    }

    public void setFeedWidgetOffset4x1(int max) {
        prefsEditor.putInt("FeedWidgetOffset4x1", max);
        prefsEditor.commit();
    }

    /**
     * Widget category and channel names. Both return null until they have been saved.
     */
    public String getFeedWidgetCategory() {
        return appSharedPrefs.getString("FeedWidgetCategory", null);
    }

    public void setFeedWidgetCategory(String _cat) {
        prefsEditor.putString("FeedWidgetCategory", _cat);
        prefsEditor.commit();
    }
    public String getFeedWidgetChannel() {
        return appSharedPrefs.getString("FeedWidgetChannel", null);
    }

    public void setFeedWidgetChannel(String _name) {
        prefsEditor.putString("FeedWidgetChannel", _name);
        prefsEditor.commit();
    }

    /**
     * Update rate, 2 when unset. The value is stored and returned as given, with no conversion.
     */
    public int getFeedUpdateRate() {
        return appSharedPrefs.getInt("FeedUpdateRate", 2);
    }

    public void saveFeedUpdateRate(int max) {
        prefsEditor.putInt("FeedUpdateRate", max);
        prefsEditor.commit();
    }

    /**
     * Feed-list update flag; it defaults to true. Its setter is saveUpdateFeedList.
     */
    public boolean shouldUpdateFeedList() {
        return appSharedPrefs.getBoolean("UpdateFeedList", true);
    }

    /**
     * Web pager overlay flag; it defaults to true.
     */
    public boolean shouldShowWebPagerOverlay() {
        return appSharedPrefs.getBoolean("ShowWebPagerOverlay", true);
    }

    public void setShowWebPagerOverlay(boolean _enable) {
        prefsEditor.putBoolean("ShowWebPagerOverlay", _enable);
        prefsEditor.commit();
    }
    /**
     * Stores the last search URL, which is returned as an empty string when none has been saved.
     */
    public void setLastFindUrl(String last_url) {
        prefsEditor.putString("LastFindUrl", last_url);
        prefsEditor.commit();
    }
    public String getLastFindUrl() {
        return appSharedPrefs.getString("LastFindUrl", "");
    }

    public void saveUpdateFeedList(boolean _enable) {
        prefsEditor.putBoolean("UpdateFeedList", _enable);
        prefsEditor.commit();
    }

    /**
     * Feed list signature, returned as an empty string when none has been saved.
     */
    public String getFeedSignature() {
        return appSharedPrefs.getString("FeedSignature", "");
    }

    /**
     * Number of channels shown per category by getHomeFeedGroup. It is stored under the key
     * StreamFeed with a default of 1.
     */
    public int getStreamPerFeed() {
        return appSharedPrefs.getInt("StreamFeed", 1);
    }

    public void saveStreamPerFeed(int max) {
        prefsEditor.putInt("StreamFeed", max);
        prefsEditor.commit();
    }

    public void saveFeedSignature(String _text) {
        prefsEditor.putString("FeedSignature", _text);
        prefsEditor.commit();
    }

    /**
     * Countries signature, returned as an empty string when none has been saved.
     */
    public String getCountriesSignature() {
        return appSharedPrefs.getString("CountriesSignature", "");
    }

    public void saveCountriesSignature(String _text) {
        prefsEditor.putString("CountriesSignature", _text);
        prefsEditor.commit();
    }

    /**
     * Stored under the key LastStation. The default of -1 means no position has been saved.
     */
    public int getLastPosition() {
        return appSharedPrefs.getInt("LastStation", -1);
    }

    public void setLastPosition(int _position) {
        prefsEditor.putInt("LastStation", _position);
        prefsEditor.commit();
    }

    /**
     * Signature kept per country under "MediaSignature_" plus the country value, with a fixed
     * default string when none has been stored.
     */
    public String getMediaSignature(String country) {
        return appSharedPrefs.getString("MediaSignature_" + country, "12345");
    }

    public void setMediaSignature(String country, String sig) {
        prefsEditor.putString("MediaSignature_" + country, sig);
        prefsEditor.commit();
    }

    /**
     * The code itself is used as the preference key, with no prefix. It therefore shares the key
     * space with every other setting in this file. A null code returns an empty string.
     */
    public String getCountryMedia(String code) {
        if (code == null)
            return "";
        return appSharedPrefs.getString(code, "");
    }

    /**
     * Writes the text under the raw code as the key. This is the counterpart of getCountryMedia.
     */
    public void saveCountryMedia(String code, String _text) {
        prefsEditor.putString(code, _text);
        prefsEditor.commit();
    }

    /**
     * Removes every row from the badge table.
     */
    public void clearBadges() {
        BadgeDao dao = new BadgeDao(mContext);
        dao.deleteAll();
    }

    /**
     * Inserts a new badge row without checking for an existing name, so calling it twice creates
     * duplicate rows. An empty or null name is ignored.
     */
    public void addBadge(String name, String badge, String color) {
        if (name != null && !name.equals("")) {
            BadgeDao dao = new BadgeDao(mContext);
            Badge b = new Badge();
            b.setName(name);
            b.setBadge(badge);
            b.setColor(color);
            dao.insert(b);
        }
    }

    /**
     * Inserts or updates a badge by name. A new row returns the insert result; an existing row
     * gets the new badge and color and returns the update result. It returns -1 for a null or
     * empty name.
     */
    public long setBadge(String name, String badge, String color) {
        if (name != null && !name.equals("")) {
            BadgeDao dao = new BadgeDao(mContext);
            Badge b = new Badge();
            b.setName(name);
            // The example holds only the name, so the lookup matches on name alone.
            Badge d_db = dao.getByExample(b);
            if (d_db == null) {
                b.setBadge(badge);
                b.setColor(color);
                return dao.insert(b);
            } else {
                d_db.setColor(color);
                d_db.setBadge(badge);
                return dao.update(d_db);
            }
        }
        return -1;
    }

    /**
     * Looks up the badge value for a name. When several rows share the name, the first one listed
     * is used.
     */
    public String getBagde(String name) {
        if (name != null && !name.equals("")) {
            BadgeDao dao = new BadgeDao(mContext);
            Badge b = new Badge();
            b.setName(name);
            try {
                Badge d_db = dao.getByExample(b);
                if (d_db != null)
                    return d_db.getBadge();
            } catch (TooManyResultsException ex) {
                // Several rows with the same name, for example from repeated addBadge calls, make
                // the single-row lookup throw. The first listed row is used instead.
                List<Badge> list = dao.listByExample(b);
                Badge d_db = list.get(0);
                return d_db.getBadge();
            }
            // When no row exists, the configured icon for the name is used, or the "empty" icon if
            // the name has none.
            String icon = Config.GROUP_ICONS.get(name);
            if (icon == null)
                icon = Config.GROUP_ICONS.get("empty");
            // A fixed URL prefix is removed, so a configured full URL becomes the trailing file
            // path. This matches the form stored in badge rows.
            return icon != null ? icon.replace("http://media.example/img/newspics/", "") : null;
        }
        return null;
    }


    /**
     * Follows the same lookup and duplicate handling as getBagde but returns the color. If no row
     * exists it falls back to the configured home color, which may be null.
     */
    public String getCatColor(String name) {
        if (name != null && !name.equals("")) {
            BadgeDao dao = new BadgeDao(mContext);
            Badge b = new Badge();
            b.setName(name);
            try {
                Badge d_db = dao.getByExample(b);
                if (d_db != null) {
                    return d_db.getColor();
                }
            } catch (TooManyResultsException ex) {
                List<Badge> list = dao.listByExample(b);
                Badge d_db = list.get(0);
                return d_db.getColor();
            }
            return Config.FEED_HOME_COLORS.get(name);
        }
        return null;
    }

    /**
     * Returns a full image reference for a category. Configured icons win over database rows. An
     * empty or null category returns an empty string, not null.
     */
    public String getCategoryBadge(String category) {
        if (category == null || category.equals(""))
            return "";
        String img = null;
        if (Config.GROUP_ICONS.containsKey(category)) {
            return Config.GROUP_ICONS.get(category);
        }

        // DB
        img = getAllBadges().get(category);
        // When no badge is found, the configured "empty" icon is used. Stored values that lack
        // "http" get the same fixed URL prefix that getBagde removes, so a bare file name becomes
        // a full URL.
        if (img == null) {
            img = Config.GROUP_ICONS.get("empty");
        } else {
            if (!img.contains("http"))
                img = "http://media.example/img/newspics/" + img;
        }
        return img;
    }

    /**
     * Builds a name-to-badge map from every badge row. If names repeat, the row listed last wins.
     */
    public HashMap<String, String> getAllBadges() {
        HashMap<String, String> badge = new HashMap<String, String>();

        BadgeDao dao = new BadgeDao(mContext);
        List<Badge> list = dao.listAll();
        if (list != null) {
            for (Badge entry : list) {
                badge.put(entry.getName(), entry.getBadge());
            }
        }
        // An empty table, or a null list, returns the configured icon map itself in place of an
        // empty map.
        if (badge.isEmpty())
            return Config.GROUP_ICONS;
        else
            return badge;
    }

    /**
     * A null code returns an empty string, while a code with no stored row returns null. Callers
     * must handle both.
     */
    public String getMediaFromCode(String code) {
        if (code == null) {
            return "";
        }
        MediaBundleDao dao = new MediaBundleDao(mContext);
        MediaBundle md = new MediaBundle();
        md.setCode(code);
        // The lookup matches on code alone.
        MediaBundle md1 = dao.getByExample(md);
        if (md1 == null)
            return null;
        else
            return md1.getData();
    }

    /**
     * Inserts or updates the media text for a code. It returns -1 and writes nothing when either
     * argument is null or empty.
     */
    public long saveMediaByCode(String code, String text) {
        if (code == null || text == null)
            return -1;
        if (code.equals(""))
            return -1;
        if (text.equals(""))
            return -1;
        MediaBundleDao dao = new MediaBundleDao(mContext);
        MediaBundle md = new MediaBundle();
        md.setCode(code);
        MediaBundle md1 = dao.getByExample(md);
        // An existing row keeps its id and only its data changes, so each code has at most one row
        // written by this method.
        if (md1 != null) {
            md1.setData(text);
            return dao.update(md1);
        } else {
            MediaBundle md2 = new MediaBundle(code, text);
            return dao.insert(md2);
        }
    }

    /**
     * Media text kept in preferences, separate from the per-code rows in the media bundle table.
     */
    public String getMedia() {
        return appSharedPrefs.getString("Media", "");
    }

    public void saveMedia(String _text) {
        prefsEditor.putString("Media", _text);
        prefsEditor.commit();
    }

    /**
     * Feed list string, returned as an empty string when none has been saved.
     */
    public String getFeedList() {
        return appSharedPrefs.getString("FeedList", "");
    }

    public void saveFeedList(String _text) {
        prefsEditor.putString("FeedList", _text);
        prefsEditor.commit();
    }

    /**
     * Returns the JSON string of read-title hashes that markAsRead and isReaded use.
     */
    public String getReadFeedList() {
        String list = appSharedPrefs.getString("ReadFeedList", "");
        // Anything over 1,048,576 characters is discarded and treated as an empty list. The next
        // markAsRead then starts a fresh object and overwrites the large value.
        if (list.length() > 1024 * 1024) {
            list = "";
        }
        return list;
    }

    public void saveReadFeedList(String _text) {
        prefsEditor.putString("ReadFeedList", _text);
        prefsEditor.commit();
    }

    /**
     * Records a title as read by storing its SHA-1 hash as a key set to true in the JSON object.
     * The whole object is rewritten on each call. A null title returns null.
     */
    public JSONObject markAsRead(String _title) {
        if (_title == null) {
            return null;
        }
        // Hashing keeps each key a fixed length, however long the title is.
        String hash = Utils.getSHA1(_title);
        // Locks on this instance so that two callers cannot both read the old string and each save
        // a version missing the other's hash.
        synchronized (Settings.this) {
            JSONObject jsonDB = null;
            String list_str = getReadFeedList();
            // Both an empty string and unparsable text start a new empty object. Prior entries in
            // a corrupt string are therefore lost on the next save.
            if (list_str.length() == 0) {
                jsonDB = new JSONObject();
            } else {
                try {
                    jsonDB = new JSONObject(list_str);
                } catch (JSONException e) {
                    jsonDB = new JSONObject();
                }
            }

            try {
                // Putting the same hash again only overwrites the existing key, so marking a title
                // twice leaves one entry.
                jsonDB.put(hash, true);
                String list_db = jsonDB.toString();
                saveReadFeedList(list_db);
            } catch (JSONException e) {
                // Returns null when the JSON update fails; otherwise it returns the updated
                // object.
                return null;
            }
            return jsonDB;
        }
    }

    /**
     * Tells whether a title's SHA-1 hash is present in the stored read list. A null title returns
     * false, and an empty or corrupt list counts as having no entries.
     */
    public boolean isReaded(String _title) {
        if (_title == null) {
            return false;
        }
        String hash = Utils.getSHA1(_title);
        synchronized (Settings.this) {
            JSONObject jsonDB = null;
            String list_str = getReadFeedList();

            if (list_str.length() == 0) {
                jsonDB = new JSONObject();
            } else {
                try {
                    jsonDB = new JSONObject(list_str);
                } catch (JSONException e) {
                    jsonDB = new JSONObject();
                }
            }

            // Only the presence of the key is tested; the stored value is not checked.
            return jsonDB.has(hash);
        }
    }

    /**
     * Writes an empty JSON object under any key. Example: clearList("ReadFeedList") resets the
     * read list to "{}", which markAsRead and isReaded parse as empty.
     */
    public void clearList(String _name) {
        prefsEditor.putString(_name, "{}");
        prefsEditor.commit();
    }

    /**
     * Adds a feed-position row at the end of the ordering. It returns -1 for null arguments or
     * when a row with the same code, name and category already exists.
     */
    public long pushFeedPosition(String code, String name, String category) {
        if (name == null || code == null || category == null)
            return -1;
        FeedPositionDao dao = new FeedPositionDao(mContext);
        List<FeedPosition> allFeed = dao.load()
                .eq(FeedPositionTable.Columns.CODE, code)
                .eq(FeedPositionTable.Columns.NAME, name)
                .eq(FeedPositionTable.Columns.CATEGORY, category).list();
        if (allFeed.size() > 0)
            return -1;
        // The new position equals the total row count over all codes and categories. Example: with
        // 3 rows already stored, the new row gets position 3.
        int pos = dao.listAll().size();
        FeedPosition new_pos = new FeedPosition(code, name, category, pos);
        return dao.insert(new_pos);
    }

    /**
     * This method is used to update the position of the stream into the
     * database
     *
     * @param code
     * @param category
     * @param name
     * @param position
     * @return
     */
    public long updateFeedPosition(String code, String category, String name, int position) {
        // Updates the position of the matching row in the channel table, not the feed-position
        // table that pushFeedPosition writes. It returns -1 if the channel is not found or any
        // argument is null.
        if (name == null || code == null || category == null)
            return -1;
        long ret = -1;
        CountryFeedDao dao_n = new CountryFeedDao(mContext);
        CountryFeed c_feed = new CountryFeed();
        c_feed.setCode(code);
        // The category is lowercased before the lookup, so a match depends on channels being
        // stored in lowercase, as pushChannel does.
        c_feed.setCategory(category.toLowerCase());
        c_feed.setName(name);
        CountryFeed db_feed = dao_n.getByExample(c_feed);
        if (db_feed != null) {
            db_feed.setPosition(position);
            ret = Long.valueOf(dao_n.update(db_feed));
        }

        return ret;
    }

    /**
     * Returns the channels of a code and category as maps with code, name and position keys. A
     * null code returns null, and no rows give an empty list.
     */
    public ArrayList<HashMap<String, Object>> getFeedPosition(String code, String category) {

        if (code == null)
            return null;
        ArrayList<HashMap<String, Object>> pos_list = new ArrayList<HashMap<String, Object>>();
        MyCountryFeedDao dao_n = new MyCountryFeedDao(mContext);
        CountryFeed c_feed = new CountryFeed();
        c_feed.setCode(code);
        c_feed.setCategory(category);
        // A limit of 0 is passed to the DAO query.
        List<CountryFeed> fPosList = dao_n.getCountryFeed(c_feed, 0);
        if (!fPosList.isEmpty()) {
            for (CountryFeed ac_feed : fPosList) {
                HashMap<String, Object> pos = new HashMap<String, Object>();
                pos.put("code", ac_feed.getCode());
                pos.put("name", ac_feed.getName());
                pos.put("pos", ac_feed.getPosition());

                pos_list.add(pos);
            }
        }
        return pos_list;
    }

    /**
     * Returns the channel names for a code and lowercased category as ordered by position in the
     * DAO. getHomeFeedGroup uses this order to choose channels.
     */
    public ArrayList<String> getFeedOrdersStringArray(String code, String category, int limit) {
        if (code == null)
            return null;

        MyCountryFeedDao dao_n = new MyCountryFeedDao(mContext);
        CountryFeed c_feed = new CountryFeed();
        c_feed.setCode(code);
        c_feed.setCategory(category.toLowerCase());
        return dao_n.getCountryFeedNameByPosition(c_feed, limit);
    }

    /**
     * Method to get the list of sorted channels name
     *
     * @param code
     * @param category can be null
     * @return
     */
    public ArrayList<String> getChannelsOrdersStringArray(String code, String category) {
        // Returns sorted channel names for a code. The category may be null, and the DAO then
        // receives a null category.
        if (code == null)
            return null;

        MyCountryFeedDao dao_n = new MyCountryFeedDao(mContext);
        return dao_n.getStreamNameSorted(new CountryFeed(code, category));
    }

    /**
     * Stores a last-update date on the channel that matches the example. It returns -1 when the
     * channel is null, not found, or matched by more than one row, because that exception is
     * caught silently.
     */
    public long setChannelLastUpdate(CountryFeed channel, Date date) {
        if (channel == null)
            return -1;
        MyCountryFeedDao dao_n = new MyCountryFeedDao(mContext);
        try {
            CountryFeed c_db = dao_n.getByExample(channel);
            if (c_db != null) {
                c_db.setLastUpdate(date);
                return Long.valueOf(dao_n.update(c_db));
            }
        } catch (TooManyResultsException ex) {

        }
        return -1;
    }

    /**
     * Saves a batch of articles for one channel and returns how many were inserted. It is
     * synchronized, so two batches cannot interleave their duplicate checks and inserts.
     */
    public synchronized long pushFeedGroup(String code, String category, String stream_name,
                                           ArrayList<HashMap<String, String>> articles) {

        if (stream_name == null || articles == null || category == null || code == null)
            return -1;
        FeedDao dao = new FeedDao(mContext);
        long ret = 0;
        // The caller's list is reversed in place before saving, so the caller sees the new order
        // afterwards. The last article in the input is inserted first.
        Collections.reverse(articles);
        Iterator<HashMap<String, String>> ite = articles.iterator();
        while (ite.hasNext()) {
            // Each article is a string map. Keys missing from it give null fields on the row.
            HashMap<String, String> line = ite.next();

            String name = line.get("name");
            String title = line.get("title");
            String encoding = line.get("encoding");
            String maintitle = line.get("maintitle");
            String subtitle = line.get("subtitle");
            String link = line.get("link");
            String favicon = line.get("favicon");
            String description = line.get("description");
            String description_short = line.get("description_short");
            String pubdate = line.get("pubdate");
            String timestamp = line.get("timestamp");
            String image = line.get("image");
            String media = line.get("media");
            String readed = line.get("readed");

            // The duplicate check uses code, category, the article's own name value and the title.
            // One or more matching rows means the article is skipped and not counted.
            Feed f = new Feed(code, category, name);
            f.setTitle(title);
            try { // If a feed is found with same title, code, category, name.
                  // don't save
                Feed f1 = dao.getByExample(f);
                if (f1 != null)
                    continue;
            } catch (TooManyResultsException ex) {
                continue;
            }

            f.setDescription(description);
            f.setDescription_short(description_short);
            f.setEncoding(encoding);
            f.setFavicon(favicon);
            f.setImage(image);
            f.setMedia(media);
            // An empty or missing timestamp is stored as "0", so the timestamp field is never null
            // or empty.
            if (timestamp == null || timestamp.equals("")) {
                timestamp = "0";
            }
            f.setTimestamp(timestamp);
            // The saved row takes the channel's stream_name, replacing the article name used in
            // the duplicate check.
            f.setName(stream_name);
            f.setLink(link);
            f.setMaintitle(maintitle);
            f.setPubdate(pubdate);
            f.setReaded(false);
            f.setSaved(false);
            f.setSubtitle(subtitle);
            f.setCreated(new Date());
            // Only inserts that return a positive value are counted. Example: 5 articles with 2
            // duplicates give a result of 3.
            if (dao.insert(f) > 0)
                ret++;
        }
        return ret;
    }

    // Adds a single feed entry
    public long pushSingleFeedData(String code, String category, String source, String link, String title, String desc, String image, String pubdate, String timestamp, String encoding) {
        // Inserts one article without any duplicate check and returns the insert result. It
        // returns -1 if source, link, category, code, description or pubdate is null. The source
        // also serves as the channel name and the main title, and the favicon and short
        // description are stored empty.
        if (source == null || link == null || category == null || code == null || desc == null || pubdate == null)
            return -1;
        FeedDao dao = new FeedDao(mContext);
        long ret = 0;
        // The source string fills both the name and the main title fields.
        String name = source;

        String maintitle = source;
        String favicon = "";
        String description = desc;
        String description_short = "";

        Feed f = new Feed(code, category, name);
        f.setTitle(title);

        f.setDescription(description);
        f.setDescription_short(description_short);
        f.setEncoding(encoding);
        f.setFavicon(favicon);
        f.setImage(image);
        f.setName(source);
        f.setLink(link);
        f.setMaintitle(maintitle);
        f.setPubdate(pubdate);
        if (timestamp == null || timestamp.equals("")) {
            timestamp = "0";
        }
        f.setTimestamp(timestamp);
        f.setReaded(false);
        f.setSaved(false);
        f.setCreated(new Date());
        // Returns the value from insert, not a count as pushFeedGroup does.
        ret = dao.insert(f);

        return ret;
    }

    /**
     * Saves one article map under stream_name without a duplicate check, with the same field
     * mapping and timestamp default as pushFeedGroup. It returns -1 when a required argument is
     * null.
     */
    public synchronized long pushSingleFeed(String code, String category, String stream_name, HashMap<String, String> line) {

        if (stream_name == null || line == null || category == null || code == null)
            return -1;
        FeedDao dao = new FeedDao(mContext);
        long ret = 0;
        String name = line.get("name");
        String title = line.get("title");
        String encoding = line.get("encoding");
        String maintitle = line.get("maintitle");
        String subtitle = line.get("subtitle");
        String link = line.get("link");
        String favicon = line.get("favicon");
        String description = line.get("description");
        String description_short = line.get("description_short");
        String pubdate = line.get("pubdate");
        String timestamp = line.get("timestamp");
        String image = line.get("image");
        String media = line.get("media");
        String readed = line.get("readed");

        // The article's own name is passed to the constructor but is replaced by stream_name a few
        // steps later.
        Feed f = new Feed(code, category, name);
        f.setTitle(title);

        f.setDescription(description);
        f.setDescription_short(description_short);
        f.setEncoding(encoding);
        f.setFavicon(favicon);
        f.setImage(image);
        f.setMedia(media);
        f.setName(stream_name);
        f.setLink(link);
        f.setMaintitle(maintitle);
        f.setPubdate(pubdate);
        if (timestamp == null || timestamp.equals("")) {
            timestamp = "0";
        }
        f.setTimestamp(timestamp);
        f.setReaded(false);
        f.setSaved(false);
        f.setSubtitle(subtitle);
        f.setCreated(new Date());
        ret = dao.insert(f);

        return ret;
    }

    /**
     * Tells whether a channel with this code, optional lowercased category and URL exists. The
     * name must be non-null but is not part of the match.
     */
    public boolean channelExist(String code, String category, String name, String url) {
        if (name == null || url == null || code == null)
            return false;

        CountryFeed c_feed = new CountryFeed();
        c_feed.setCode(code);
        // A null category leaves the category out of the lookup, so the match is on code and URL
        // only.
        if (category != null)
            c_feed.setCategory(category.toLowerCase());
        c_feed.setUrl(url);

        CountryFeedDao dao = new CountryFeedDao(mContext);
        // More than one matching row makes this lookup throw, because the exception is not caught
        // here.
        CountryFeed c_feed_db = dao.getByExample(c_feed);
        if (c_feed_db != null) {
            return true;
        }
        return false;
    }

    /**
     * Deletes the channel found by code, lowercased category and URL. It then deletes every
     * article with this code, category and name, even when no channel row was found.
     */
    public void deleteExist(String code, String category, String name, String url) {
        if (name == null || url == null || category == null || code == null)
            return;

        CountryFeed c_feed = new CountryFeed();
        c_feed.setCode(code);
        c_feed.setCategory(category.toLowerCase());
        c_feed.setUrl(url);

        CountryFeedDao dao = new CountryFeedDao(mContext);
        CountryFeed c_feed_db = dao.getByExample(c_feed);
        if (c_feed_db != null) {
            dao.delete(c_feed_db.getId());
        }

        // The article delete uses the category as given, without lowercasing.
        Feed f = new Feed(code, category, name);
        MyFeedDao feed_dao = new MyFeedDao(mContext);
        feed_dao.deleteFrom(f);
    }

    /**
     * Inserts a channel only when no row with this code, lowercased category and URL exists. It
     * returns the insert result, or -1 when the row exists or an argument is null or empty.
     */
    public long pushChannel(String code, String category, String name, String desc, String url, String hash, String website, int pos) {
        if (name == null || url == null || category == null || code == null)
            return -1;
        if (name.equals("") || url.equals("") || category.equals("") || code.equals("")) {
            return -1;
        }
        long ret = -1;
        CountryFeedDao dao = new CountryFeedDao(mContext);
        CountryFeed c_feed = new CountryFeed();
        c_feed.setCode(code);
        c_feed.setCategory(category.toLowerCase());
        c_feed.setUrl(url);
        // The lookup runs before the name, hash and other fields are set, so only code, category
        // and URL decide whether the channel already exists.
        CountryFeed c_feed_db = dao.getByExample(c_feed);

        c_feed.setName(name);
        c_feed.setHash(hash);
        c_feed.setMetakey(0);
        c_feed.setDescription(desc);
        c_feed.setDisabled(false);
        // An existing row is left unchanged; the fields set above are used only for a new insert.
        if (c_feed_db == null) {
            int count = dao.listAll().size();
            c_feed.setPosition(pos);
            c_feed.setWebsite(website);
            c_feed.setCreated(new Date());
            ret = Long.valueOf(dao.insert(c_feed));
        }
        return ret;
    }

    /**
     * Variant of pushChannel that also takes metakey, logo and an enable flag. The disabled state
     * is set before the lookup, so a channel differing only in its disabled flag counts as new.
     */
    public long pushChannel(String code, String category, String name, String desc, String url, String hash, int pos, int metakey, String logo, String website, boolean enable) {
        if (name == null || url == null || category == null || code == null)
            return -1;
        long ret = -1;
        CountryFeedDao dao = new CountryFeedDao(mContext);
        CountryFeed c_feed = new CountryFeed();
        c_feed.setCode(code);
        c_feed.setCategory(category.toLowerCase());
        c_feed.setUrl(url);

        // A false enable flag stores the channel as disabled.
        if (!enable) {
            c_feed.setDisabled(true);
        } else {
            c_feed.setDisabled(false);
        }
        CountryFeed c_feed_db;
        // More than one matching row returns 1 with no insert, while an existing single row
        // returns -1.
        try {
            c_feed_db = dao.getByExample(c_feed);
        } catch (TooManyResultsException e1) {
            return 1;
        }
        c_feed.setDescription(desc);
        c_feed.setHash(hash);
        c_feed.setName(name);
        // The literal string "null", as found in some JSON sources, is stored as a real null logo.
        if (logo != null && logo.equals("null")) {
            logo = null;
        }
        c_feed.setLogo(logo);
        if (c_feed_db == null) {
            int count = dao.listAll().size();
            c_feed.setPosition(pos);
            c_feed.setWebsite(website);
            c_feed.setMetakey(metakey);
            c_feed.setCreated(new Date());
            ret = Long.valueOf(dao.insert(c_feed));
        }
        return ret;
    }

    /**
     * Inserts the given channel object when no row matches it in every set field, and stamps the
     * creation date on insert. It returns -1 for missing fields or when a match exists.
     */
    public long pushChannel(CountryFeed countryFeed) {
        long ret = -1;
        if (countryFeed == null || countryFeed.getName() == null
                || countryFeed.getUrl() == null
                || countryFeed.getCategory() == null
                || countryFeed.getCode() == null) {
            return -1L;
        }
        CountryFeedDao dao = new CountryFeedDao(mContext);
        CountryFeed c_feed_db = dao.getByExample(countryFeed);
        if (c_feed_db == null) {
            countryFeed.setCreated(new Date());
            ret = Long.valueOf(dao.insert(countryFeed));
        }
        return ret;
    }

    /**
     * Returns the enabled channels for a code as string maps, filtered by category only when the
     * category is non-null. Position and disabled values are converted to strings. A null code
     * returns null.
     */
    public ArrayList<HashMap<String, String>> getCountryFeed(String code,
                                                             String category) {
        if (code == null)
            return null;
        CountryFeedDao dao = new CountryFeedDao(mContext);
        ArrayList<HashMap<String, String>> CountryfeedList = new ArrayList<HashMap<String, String>>();
        List<CountryFeed> resultList;
        // The category is matched as given here, without lowercasing.
        if (category != null)
            resultList = dao.load()
                    .eq(CountryFeedTable.Columns.CODE, code)
                    .eq(CountryFeedTable.Columns.CATEGORY, category)
                    .eq(CountryFeedTable.Columns.DISABLED, false).list();
        else
            resultList = dao.load().eq(CountryFeedTable.Columns.CODE, code)
                    .eq(CountryFeedTable.Columns.DISABLED, false).list();
        Iterator<CountryFeed> ite = resultList.iterator();
        while (ite.hasNext()) {
            HashMap<String, String> new_entry = new HashMap<String, String>();
            CountryFeed entry = ite.next();
            new_entry.put("name", entry.getName());
            new_entry.put("category", entry.getCategory());
            new_entry.put("country", entry.getCode());
            new_entry.put("url", entry.getUrl());
            new_entry.put("hash", entry.getHash());
            new_entry.put("logo", entry.getLogo());
            // The integer position is stored as its decimal string, for example 3 becomes "3".
            new_entry.put("position", new Integer(entry.getPosition())
                    .toString());
            Boolean is_disabled = entry.isDisabled();

            new_entry.put("disabled", is_disabled ? "true" : "false");
            CountryfeedList.add(new_entry);
        }
        return CountryfeedList;
    }

    /**
     * Same query as getCountryFeed, but a map with type "section" is inserted each time the
     * category changes, and every channel map gets type "entry".
     */
    public ArrayList<HashMap<String, String>> getCountryFeedWithSection(String code,
                                                                        String category) {
        if (code == null)
            return null;
        CountryFeedDao dao = new CountryFeedDao(mContext);
        ArrayList<HashMap<String, String>> CountryfeedList = new ArrayList<HashMap<String, String>>();
        List<CountryFeed> resultList;
        if (category != null)
            resultList = dao.load()
                    .eq(CountryFeedTable.Columns.CODE, code)
                    .eq(CountryFeedTable.Columns.CATEGORY, category)
                    .eq(CountryFeedTable.Columns.DISABLED, false).list();
        else
            resultList = dao.load().eq(CountryFeedTable.Columns.CODE, code)
                    .eq(CountryFeedTable.Columns.DISABLED, false).list();
        Iterator<CountryFeed> ite = resultList.iterator();
        // Starting with an empty last category makes the first channel always emit a section
        // header.
        String last_category = "";
        while (ite.hasNext()) {
            HashMap<String, String> new_entry = new HashMap<String, String>();
            CountryFeed entry = ite.next();
            String cat = entry.getCategory();
            String type = "entry";

            new_entry.put("name", entry.getName());
            new_entry.put("category", entry.getCategory());
            new_entry.put("country", entry.getCode());
            new_entry.put("url", entry.getUrl());
            new_entry.put("hash", entry.getHash());
            new_entry.put("logo", entry.getLogo());
            new_entry.put("position", new Integer(entry.getPosition())
                    .toString());
            Boolean is_disabled = entry.isDisabled();
            new_entry.put("disabled", is_disabled ? "true" : "false");
            new_entry.put("type", type);

            // Headers depend on rows with the same category being next to each other in the query
            // result. Example: categories a, a, b give section a, entry, entry, section b, entry.
            // An unordered sequence a, b, a would emit a second "a" header.
            if (!cat.equals(last_category)) {
                HashMap<String, String> section_entry = new HashMap<String, String>();
                type = "section";
                section_entry.put("type", type);
                section_entry.put("category", cat);
                CountryfeedList.add(section_entry);
                last_category = cat;
            }
            CountryfeedList.add(new_entry);
        }
        return CountryfeedList;
    }

    /**
     * Returns channel objects for a code and category grouped by category in the DAO, with a limit
     * of 0.
     */
    public List<CountryFeed> getCountryFeedRaw(String code, String category) {
        if (code == null)
            return null;

        MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
        CountryFeed cf = new CountryFeed();
        cf.setCode(code);
        cf.setCategory(category);
        return dao.getCountryFeedGroupByCategory(cf, 0);
    }

    /**
     * Finds the channel by URL and stores last_update in its hash field. It returns the update
     * result, or -1 when no channel or several channels match.
     */
    public long updateStreamLastUpdate(String url, String last_update) {
        long ret = -1;
        MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
        CountryFeed c_feed = new CountryFeed();
        c_feed.setUrl(url);
        try {
            CountryFeed cf = dao.getByExample(c_feed);
            if (cf != null) {
                // The hash field holds the update marker here; jsonToChannels instead sets a fixed
                // hash value on every channel.
                cf.setHash(last_update);
                ret = dao.update(cf);
            }
        } catch (TooManyResultsException ex) {

        }
        return ret;
    }

    /**
     * Returns the category names that the DAO finds for a code, or null for a null code.
     */
    public ArrayList<String> getCountryCategories(String code) {
        if (code == null)
            return null;

        MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
        return dao.getCategories(code);
    }

    /**
     * This method get the list of categories from SQLITE and sort them by the
     * saved online categories list
     *
     * @param code
     * @return
     */
    public ArrayList<String> getCountryActiveCategories(String code) {
        // Returns null for a null code. Active categories are ordered as in the saved online list,
        // and any active category not in that list is appended in DAO order.
        if (code == null)
            return null;

        MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
        // These are the categories that actually have channels for the code.
        ArrayList<String> data_act = dao.getActiveCategories(code);
        ArrayList<String> sort_data = new ArrayList<String>();
        // Online names are lowercased by getOnlineCategories, so they match only active categories
        // stored in lowercase.
        ArrayList<String> data = getOnlineCategories();
        if (!data.isEmpty()) {
            for (String c : data) {
                if (data_act.contains(c)) {
                    sort_data.add(c);
                }
            }
        }
        // add other to new sorted categories
        for (String c : data_act) {
            // Example: online list [news, sport] and active list [sport, tech, news] give [news,
            // sport, tech].
            if (!sort_data.contains(c)) {
                sort_data.add(c);
            }
        }
        return sort_data;
    }

    /**
     * Replaces every channel with the list parsed from JSON in the form produced by
     * getChannelsListAsJson. It returns the insertMany result, or -1 for null, empty or non-list
     * input.
     */
    @SuppressWarnings("unchecked")
    public long jsonToChannels(String json) {
        long ret = -1;
        if (json == null) {
            return ret;
        }
        Gson gson = new Gson();
        // Gson reads a raw ArrayList, so each element becomes a LinkedTreeMap. The id and position
        // values are parsed from strings, matching the string values that getChannelsListAsJson
        // writes.
        ArrayList<LinkedTreeMap<String, String>> list = gson.fromJson(json, ArrayList.class);
        if (list == null || list.isEmpty()) {
            return ret;
        }
        // Channels are cleared before the entries are converted. If an entry fails to parse, for
        // example with a non-numeric id, the method throws with the table already empty.
        clearAllChannels();
        ArrayList<CountryFeed> c_lst = new ArrayList<CountryFeed>();
        // The pattern matches the text of Date.toString, the format that getChannelsListAsJson
        // writes for created and lastUpdate.
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy"); // Sun Apr 08 16:37:00 CEST 2012
        for (LinkedTreeMap<String, String> entry : list) {
            CountryFeed cf = new CountryFeed();
            // The exported id is kept, so after a round trip each channel has the same primary key
            // as before.
            cf.setId(Long.parseLong(entry.get("id")));
            cf.setCode(entry.get("code"));
            cf.setCategory(entry.get("category"));
            cf.setDescription(entry.get("description"));
            cf.setFeeds(entry.get("feed"));
            // Every imported channel gets the same fixed hash value, not the exported one.
            cf.setHash("11111");
            cf.setLogo(entry.get("logo"));
            cf.setName(entry.get("name"));
            cf.setUrl(entry.get("url"));
            cf.setPosition(Integer.parseInt(entry.get("position")));
            cf.setDisabled(Boolean.parseBoolean(entry.get("disabled")));
            cf.setName(entry.get("name"));
            try {
                // Both dates are parsed from one constant string, not from the entry's created or
                // lastUpdate fields. If parsing fails the current time is used.
                Date date = format.parse("Sun Apr 08 16:37:00 CEST 2012");
                cf.setLastUpdate(date);
            } catch (Exception e) {
                cf.setLastUpdate(new Date());
            }
            try {
                Date date = format.parse("Sun Apr 08 16:37:00 CEST 2012");
                cf.setCreated(date);
            } catch (Exception e) {
                cf.setCreated(new Date());
            }
            c_lst.add(cf);
        }
        // The database is replaced only when every entry was converted. Every feed article is
        // deleted along with the channels, so articles from the previous channel set do not
        // remain.
        if (c_lst.size() == list.size()) {
            MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
            long l = dao.deleteAll();
            // deleting all feeds
            MyFeedDao feed_dao = new MyFeedDao(mContext);
            long l1 = feed_dao.deleteAll();

            // The new channels are inserted in one batch.
            ret = dao.insertMany(c_lst);
        }
        return ret;
    }

    /**
     * Serialises every channel to a JSON array of string maps for jsonToChannels to read back. An
     * empty table returns "[]".
     */
    public String getChannelsListAsJson() {
        String list_json = "[]";
        MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
        CountryFeed exampleObj = new CountryFeed();
        List<CountryFeed> list = dao.listAll();
        if (list != null && !list.isEmpty()) {
            ArrayList<HashMap<String, String>> channel_map = new ArrayList<HashMap<String, String>>();
            Iterator<CountryFeed> ite = list.iterator();
            while (ite.hasNext()) {
                CountryFeed c = ite.next();
                HashMap<String, String> entry = new HashMap<String, String>();
                // Numbers and booleans are appended to an empty string, so all values are strings,
                // for example position 2 becomes "2".
                entry.put("id", c.getId() + "");
                entry.put("code", c.getCode());
                entry.put("category", c.getCategory());
                entry.put("description", c.getDescription());
                entry.put("feed", c.getFeeds());
                entry.put("hash", c.getHash());
                entry.put("logo", c.getLogo());
                entry.put("name", c.getName());
                entry.put("url", c.getUrl());
                entry.put("position", c.getPosition() + "");
                entry.put("disabled", c.isDisabled() + "");
                // Missing dates are written as the current time, so both date keys are always
                // present in each entry.
                Date created = c.getCreated(), updated = c.getLastUpdate();
                if (created == null) {
                    created = new Date();
                }
                if (updated == null) {
                    updated = new Date();
                }
                entry.put("created", created.toString());
                entry.put("lastUpdate", updated.toString());
                channel_map.add(entry);
            }
            Gson gson = new Gson();
            list_json = gson.toJson(channel_map);
        }
        return list_json;
    }

    /**
     * Finds a channel by code and name in any category. When several match it returns the first
     * listed, and when none match it returns null.
     */
    public CountryFeed getChannelByName(String code, String name) {
        if (code == null)
            return null;
        MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
        CountryFeed ret = null;
        CountryFeed cf = new CountryFeed();
        cf.setCode(code);
        cf.setName(name);
        try {

            ret = dao.getByExample(cf);
            if (ret != null) {
                return ret;
            }
        } catch (TooManyResultsException ex) {
            // The same name can exist in several categories, which makes the single-row lookup
            // throw; the first listed row is taken.
            List<CountryFeed> l_list = dao.listByExample(cf);
            return l_list.get(0);
        }

        return ret;


    }

    /**
     * Looks up the channel by code, category and name and asks Utils whether its last-update date
     * calls for a refresh. A channel that is not found returns false.
     */
    public boolean shlouldUpdateChannel(String code, String category, String name) {
        CountryFeed channel = getChannelByName(code, category, name);
        if (channel != null) {
            return Utils.shouldUpdateChannel(channel.getLastUpdate());
        }
        return false;
    }

    /**
     * Checks an already loaded list instead of querying. The first channel with the matching name
     * decides, and no match or a null list gives false.
     */
    public boolean shlouldUpdateChannelFromList(List<CountryFeed> list, String name) {
        if (list != null) {
            for (CountryFeed channel : list) {
                if (channel.getName().equals(name)) {
                    return Utils.shouldUpdateChannel(channel.getLastUpdate());
                }
            }
        }
        return false;
    }

    /**
     * Finds a channel by code, category and name, with the same first-row fallback as the
     * two-argument version.
     */
    public CountryFeed getChannelByName(String code, String category, String name) {
        if (code == null)
            return null;
        MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
        CountryFeed ret = null;
        CountryFeed cf = new CountryFeed();
        cf.setCode(code);
        cf.setName(name);
        cf.setCategory(category);
        try {

            ret = dao.getByExample(cf);
            if (ret != null) {
                return ret;
            }
        } catch (TooManyResultsException ex) {
            List<CountryFeed> l_list = dao.listByExample(cf);
            return l_list.get(0);
        }

        return ret;
    }

    /**
     * Lists every channel of a code, enabled or not.
     */
    public List<CountryFeed> getChannels(String code) {
        if (code == null)
            return null;

        MyCountryFeedDao dao = new MyCountryFeedDao(mContext);

        CountryFeed cf = new CountryFeed();
        cf.setCode(code);
        return dao.listByExample(cf);
    }

    /**
     * Lists channels for a code, adding the category filter only when it is non-null.
     */
    public List<CountryFeed> getChannels(String code, String category) {
        if (code == null)
            return null;
        MyCountryFeedDao dao = new MyCountryFeedDao(mContext);

        CountryFeed cf = new CountryFeed();
        cf.setCode(code);
        if (category != null)
            cf.setCategory(category);
        return dao.listByExample(cf);
    }

    /**
     * Returns channel objects grouped by category with section markers as built by the DAO, not as
     * the map-based getCountryFeedWithSection builds them.
     */
    public List<CountryFeed> getCountryFeedWithsection(String code,
                                                       String category) {
        if (code == null)
            return null;
        MyCountryFeedDao dao = new MyCountryFeedDao(mContext);

        CountryFeed cf = new CountryFeed();
        cf.setCode(code);
        cf.setCategory(category);
        return dao.getCountryFeedGroupByCategoryWithSection(cf, 0);
    }

    /**
     * Returns one channel list per category of the code, in the order given by
     * getCountryCategories. Each element of the result is a List of channels typed as Object.
     */
    public ArrayList<Object> getCountryFeedGroupByCategory(String code) {
        if (code == null)
            return null;
        ArrayList<Object> resultList = new ArrayList<Object>();
        // This query runs once, and the channel query inside the loop then runs once for each
        // category.
        ArrayList<String> categories = getCountryCategories(code);
        Iterator<String> ite = categories.iterator();
        MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
        while (ite.hasNext()) {
            String cat = ite.next();
            CountryFeed cf = new CountryFeed();
            cf.setCode(code);
            cf.setCategory(cat);
            List<CountryFeed> group = dao.getAllCountryFeedGroupByCategory(cf,0);
            resultList.add(group);
        }
        return resultList;
    }

    /**
     * Returns all channels of one category for a code, through the same DAO query used for each
     * group in getCountryFeedGroupByCategory.
     */
    public List<CountryFeed> getChannelsFeedFromCategory(String code, String category) {
        if (code == null)
            return null;
        MyCountryFeedDao dao = new MyCountryFeedDao(mContext);

        CountryFeed cf = new CountryFeed();
        cf.setCode(code);
        cf.setCategory(category);
        return dao.getAllCountryFeedGroupByCategory(cf,0);
    }

    /**
     * Returns the channel URLs the DAO finds for a code, or null for a null code.
     */
    public ArrayList<String> getCountryFeedUrl(String code) {
        if (code == null)
            return null;

        MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
        CountryFeed cf = new CountryFeed();
        cf.setCode(code);
        return dao.getStreamUrl(cf);

    }

    /**
     * Sets the disabled flag on the channel that matches the example and returns the update
     * result. It returns -1 for null input or when nothing matches.
     */
    public long toggleCountry(CountryFeed cf, boolean disable) {
        long ret = -1;
        if (cf == null)
            return ret;
        MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
        CountryFeed c_feed = new CountryFeed();
        c_feed = dao.getByExample(cf);
        if (c_feed != null) {
            c_feed.setDisabled(disable);
            ret = dao.update(c_feed);
        }
        return ret;
    }

    /**
     * Deletes all articles of the channel and then the channel row. It returns -1 without deleting
     * when the code, category or name is null or empty.
     */
    public int deleteCountry(CountryFeed cf) {
        // delete every feeds from that channel
        int ret = -1;
        if (cf == null
                || cf.getCode() == null
                || cf.getCategory() == null
                || cf.getName() == null
                || cf.getCode().equals("") || cf.getCategory().equals("")
                || cf.getName().equals("")) {
            return ret;
        }
        MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
        CountryFeed c_feed = new CountryFeed();
        c_feed = dao.getByExample(cf);
        // Delete feeds from the same channel
        Feed f = new Feed(cf.getCode(), cf.getCategory(), cf.getName());
        MyFeedDao feed_dao = new MyFeedDao(mContext);
        // Articles are removed by code, category and name before the channel lookup result is
        // used, so they are removed even if the channel row is not found.
        feed_dao.deleteFrom(f);
        return dao.deleteFrom(c_feed);
    }

    /**
     * Marks all articles of one channel as read, identified by code, category and name, and
     * returns the DAO count. It returns -1 for incomplete input.
     */
    public int markAllAsRead(CountryFeed cf) {

        int ret = -1;
        if (cf == null
                || cf.getCode() == null
                || cf.getCategory() == null
                || cf.getName() == null
                || cf.getCode().equals("") || cf.getCategory().equals("")
                || cf.getName().equals("")) {
            return ret;
        }
        Feed f = new Feed(cf.getCode(), cf.getCategory(), cf.getName());
        MyFeedDao feed_dao = new MyFeedDao(mContext);
        ret = feed_dao.markAllAsRead(f);
        return ret;
    }

    /**
     * The reverse of markAllAsRead, with the same validation and return rules.
     */
    public int markAllAsUnRead(CountryFeed cf) {

        int ret = -1;
        if (cf == null
                || cf.getCode() == null
                || cf.getCategory() == null
                || cf.getName() == null
                || cf.getCode().equals("") || cf.getCategory().equals("")
                || cf.getName().equals("")) {
            return ret;
        }
        Feed f = new Feed(cf.getCode(), cf.getCategory(), cf.getName());
        MyFeedDao feed_dao = new MyFeedDao(mContext);
        ret = feed_dao.markAllAsUnRead(f);
        return ret;
    }

    /**
     * Returns enabled channels of a code and category in the DAO's sorted order, cut to the given
     * limit.
     */
    public List<CountryFeed> getCountryFeedSorted(String code,
                                                  String category, int limit) {

        MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
        CountryFeed c_feed = new CountryFeed();
        c_feed.setCode(code);
        c_feed.setCategory(category);
        c_feed.setDisabled(false);
        return dao.getCountryFeed(c_feed, limit);
    }

    /**
     * Returns the first enabled channel matching code, category and name in sorted order, or null
     * when none matches.
     */
    public CountryFeed getCountryFeedSorted(String code,
                                            String category, String name) {

        MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
        CountryFeed c_feed = new CountryFeed();
        c_feed.setCode(code);
        c_feed.setCategory(category);
        c_feed.setName(name);
        c_feed.setDisabled(false);
        List<CountryFeed> resultList = dao.getCountryFeed(c_feed, 0);
        return resultList.size() > 0 ? resultList.get(0) : null;
    }

    /**
     * Returns unread articles from the given offset, leaving out any entry that appears in
     * exclude. When exclude is null, an empty list is returned and the fetched entries are
     * discarded.
     */
    public FeedArrayList<HashMap<String, String>> getFeedGroup(String code, String category, String name,
                                                               int offset, ArrayList<HashMap<String, String>> exclude) {
        MyFeedDao dao = new MyFeedDao(mContext);
        Feed req_feed = new Feed();
        req_feed.setCode(code);
        req_feed.setCategory(category);
        req_feed.setName(name);

        FeedArrayList<HashMap<String, String>> to_exclude = new FeedArrayList<>();
        FeedArrayList<HashMap<String, String>> to_send_entries = new FeedArrayList<>();
        // Unread articles of one channel, starting at the offset.
        FeedArrayList<HashMap<String, String>> new_entry = dao.getListFromUnreadLast(req_feed, offset);

        if (exclude == null) {
            return to_send_entries;
        } else {
            to_exclude.addAll(exclude);
            for (HashMap<String, String> afeed : new_entry) {
                // Membership is tested with the list's contains, so an entry is dropped when a map
                // equal to it is in exclude.
                if (!to_exclude.contains(afeed)) {
                    to_send_entries.add(afeed);
                }
            }
            return to_send_entries;
        }
    }

    /**
     * Returns unread articles of one channel from the offset with no exclusion.
     */
    public FeedArrayList<HashMap<String, String>> getFeedGroup(String code, String category, String name, int offset) {
        MyFeedDao dao = new MyFeedDao(mContext);
        Feed req_feed = new Feed();
        req_feed.setCode(code);
        req_feed.setCategory(category);
        req_feed.setName(name);

        FeedArrayList<HashMap<String, String>> new_entry = null;
        new_entry = dao.getListFromUnreadLast(req_feed, offset);
        return new_entry;
    }

    /**
     * True when no stored article matches the code, category and name. It loads the full list to
     * decide.
     */
    public boolean isFeedListEmpty(String code, String category, String name) {
        FeedDao dao = new FeedDao(mContext);
        Feed req_feed = new Feed();
        req_feed.setCode(code);
        req_feed.setCategory(category);
        req_feed.setName(name);

        List<Feed> feeds = dao.listByExample(req_feed);
        return feeds.isEmpty();
    }

    /**
     * Returns all articles of one channel, read or unread, starting from offset 0.
     */
    public FeedArrayList<HashMap<String, String>> getAllFeedGroup(String code, String category, String name) {
        MyFeedDao dao = new MyFeedDao(mContext);

        Feed req_feed = new Feed();
        req_feed.setCode(code);
        req_feed.setCategory(category);
        req_feed.setName(name);


        FeedArrayList<HashMap<String, String>> new_entry = null;
        new_entry = dao.getListFromAllLast(req_feed, 0);

        return new_entry;
    }

    /**
     * Returns the latest articles from the offset up to the limit. A null or empty name leaves out
     * the channel filter, so the whole category is searched.
     */
    public FeedArrayList<HashMap<String, String>> getLastFromFeedGroup(String code, String category, String name, int offset, int limit) {
        MyFeedDao dao = new MyFeedDao(mContext);
        Feed req_feed = new Feed();
        req_feed.setCode(code);
        req_feed.setCategory(category);
        if (name != null && !name.equals("")) {
            req_feed.setName(name);
        }
        FeedArrayList<HashMap<String, String>> new_entry = null;
        new_entry = dao.getListFromLast(req_feed, offset, limit);
        return new_entry;
    }

    /**
     * Same selection rules as getLastFromFeedGroup, but it uses the DAO query for the widget.
     */
    public FeedArrayList<HashMap<String, String>> getLastFromFeedGroupWigdet(String code, String category, String name, int offset, int limit) {
        MyFeedDao dao = new MyFeedDao(mContext);
        Feed req_feed = new Feed();
        req_feed.setCode(code);
        req_feed.setCategory(category);
        if (name != null && !name.equals("")) {
            req_feed.setName(name);
        }
        FeedArrayList<HashMap<String, String>> new_entry = null;
        new_entry = dao.getListFromLastForWidget(req_feed, offset, limit);

        return new_entry;
    }

    /**
     * Returns unread articles. A null name covers every channel of the category.
     */
    public ArrayList<HashMap<String, String>> getUnReadFeedGroup(String code, String category, String name) {
        MyFeedDao dao = new MyFeedDao(mContext);
        Feed req_feed = new Feed();
        req_feed.setCode(code);
        req_feed.setCategory(category);
        if (name != null) {
            req_feed.setName(name);
        }
        ArrayList<HashMap<String, String>> new_entry = null;
        new_entry = dao.getUnreadFeed(req_feed);
        return new_entry;
    }

    /**
     * Paged variant of getUnReadFeedGroup, starting at the offset.
     */
    public ArrayList<HashMap<String, String>> getUnReadFeedGroup(String code, String category, String name, int offset) {
        MyFeedDao dao = new MyFeedDao(mContext);
        Feed req_feed = new Feed();
        req_feed.setCode(code);
        req_feed.setCategory(category);
        if (name != null) {
            req_feed.setName(name);
        }
        ArrayList<HashMap<String, String>> new_entry = null;
        new_entry = dao.getListFromUnreadLast(req_feed, offset);
        return new_entry;
    }

    /**
     * Returns saved articles for a code, optionally narrowed by category and name. A null code
     * returns null.
     */
    public ArrayList<HashMap<String, String>> getSavedFeed(String code, String category, String name) {
        MyFeedDao dao = new MyFeedDao(mContext);
        if (code == null)
            return null;
        Feed req_feed = new Feed();
        req_feed.setCode(code);
        if (category != null) {
            req_feed.setCategory(category);
        }
        if (name != null) {
            req_feed.setName(name);
        }
        return dao.getSavedFeed(req_feed);
    }

    /**
     * Passes the age unchanged to the DAO, which deletes the older articles.
     */
    public void deleteOldFeeds(long age) {
        MyFeedDao dao = new MyFeedDao(mContext);
        dao.deleteOld(age);
    }

    /**
     * Returns the latest articles of a category grouped into maps by the DAO, covering every
     * channel because the name is null.
     */
    public ArrayList<HashMap<String, ArrayList<HashMap<String, String>>>> getFeedGroup(String code, String category) {
        shouldHideReadFeed();
        MyFeedDao dao = new MyFeedDao(mContext);
        Feed req_feed = new Feed();
        req_feed.setCode(code);
        req_feed.setCategory(category);
        req_feed.setName(null);
        ArrayList<HashMap<String, ArrayList<HashMap<String, String>>>> feedList;
        feedList = dao.getListFromLastDESC(req_feed, 0);
        return feedList;
    }

    /**
     * Convenience overload with no search query.
     */
    public ArrayList<HashMap<String, Object>> getVerticalChannelsFromCategory(String code, String category, String name) {
        return getVerticalChannelsFromCategory(code, category, name, null);
    }

    /**
     * Returns channel summaries for a category in descending order from the DAO. An empty or null
     * name covers all channels, and a non-null query is passed on to filter the results.
     */
    public ArrayList<HashMap<String, Object>> getVerticalChannelsFromCategory(String code, String category, String name, String query) {
        shouldHideReadFeed();
        MyFeedDao dao = new MyFeedDao(mContext);
        Feed req_feed = new Feed();
        req_feed.setCode(code);
        req_feed.setCategory(category);
        req_feed.setName(null);
        if (name != null && !name.isEmpty()) {
            req_feed.setName(name);
        }
        ArrayList<HashMap<String, Object>> feedList;
        feedList = dao.getChannelListFromLastDESC(req_feed, 0, query);
        return feedList;
    }

    /**
     * Returns channel summaries built from read articles of a code, with no category or name
     * filter.
     */
    public ArrayList<HashMap<String, Object>> getVerticalChannelsReadFromCategory(String code) {
        MyFeedDao dao = new MyFeedDao(mContext);
        Feed req_feed = new Feed();
        req_feed.setCode(code);
        ArrayList<HashMap<String, Object>> feedList;
        feedList = dao.getChannelListFromReadDESC(req_feed, 0);
        return feedList;
    }

    /**
     * Returns channel summaries for a category across every channel, without a search query.
     */
    public ArrayList<HashMap<String, Object>> getChannelsFromCategory(String code, String category) {
        shouldHideReadFeed();
        MyFeedDao dao = new MyFeedDao(mContext);
        Feed req_feed = new Feed();
        req_feed.setCode(code);
        req_feed.setCategory(category);
        req_feed.setName(null);
        ArrayList<HashMap<String, Object>> feedList;
        feedList = dao.getChannelListFromLastDESC(req_feed, 0);
        return feedList;
    }

    /**
     * Method used to mark a feed as read into the database right aways
     *
     * @param code
     * @param category
     * @param name
     * @param title
     * @param readed
     * @return
     */
    public long markFeedAsReaded(String code, String category, String name, String title, boolean readed) {
        // Returns the update result, or -1 when an argument is null or no matching unread article
        // exists.
        long ret = -1;

        if (code == null || category == null || name == null || title == null) {
            return ret;
        }
        MyFeedDao dao = new MyFeedDao(mContext);
        Feed f = new Feed();
        f.setName(name);
        f.setCode(code);
        f.setCategory(category);
        f.setTitle(title);
        // Only rows still unread (READED equals 0) are matched, so calling this for an already
        // read article returns -1. When several rows match, only the first is updated.
        List<Feed> o_result = dao.load()
                .eq(FeedTable.Columns.CODE, code)
                .eq(FeedTable.Columns.CATEGORY, category)
                .eq(FeedTable.Columns.TITLE, title)
                .eq(FeedTable.Columns.NAME, name)
                .eq(FeedTable.Columns.READED, 0)
                .list();
        if (o_result != null && !o_result.isEmpty()) {
            Feed found = o_result.get(0);
            found.setReaded(readed);
            ret = dao.update(found);
        }

        return ret;
    }

    /**
     * Sets both the saved and read flags to the given value on the article matched by code, name
     * and title, and returns the update result, or -1.
     */
    public long markFeedAsSaved(String code, String name, String title, boolean readed) {
        long ret = -1;

        if (code == null || name == null || title == null) {
            return ret;
        }
        MyFeedDao dao = new MyFeedDao(mContext);
        Feed f = new Feed();
        f.setName(name);
        f.setCode(code);
        f.setTitle(title);
        Feed found;
        try {
            found = dao.getByExample(f);
            if (found != null) {
                found.setSaved(readed);
                // Saving also marks the article as read, and unsaving marks it unread.
                found.setReaded(readed);
                ret = dao.update(found);
            }
        } catch (TooManyResultsException ex) {
            // TODO save multiple instance of the same feed
            List<Feed> list = dao.listByExample(f);
            if (list != null) {
                Iterator<Feed> ite = list.iterator();
                if (ite.hasNext()) {
                    Feed entry = ite.next();
                    entry.setSaved(readed);
                    entry.setReaded(readed);
                    ret = dao.update(entry);
                }
            }
        }

        return ret;
    }

    /**
     * Tells whether the article matched by code, name and title is saved. Missing arguments or no
     * match give false.
     */
    public boolean isFeedSaved(String code, String name, String title) {
        if (code == null || name == null || title == null) {
            return false;
        }
        MyFeedDao dao = new MyFeedDao(mContext);
        Feed f = new Feed();
        f.setName(name);
        f.setCode(code);
        f.setTitle(title);
        Feed found;
        try {
            found = dao.getByExample(f);
            if (found != null) {
                return found.isSaved();
            }
        } catch (TooManyResultsException ex) {
            // When several rows match, the result is true without checking their saved flags.
            return true;
        }

        return false;
    }

    /**
     * Builds the home list. For each active category it adds up to the configured number of
     * channels that have unread articles, in position order. Each entry holds name, category and
     * the article list.
     */
    public ArrayList<HashMap<String, Object>> getHomeFeedGroup(String code) {
        // Example: a value of 1 shows only the first channel with unread articles in each
        // category.
        int max_feed_per_cat = getStreamPerFeed();
        shouldHideReadFeed();
        MyFeedDao dao = new MyFeedDao(mContext);
        ArrayList<String> active_categorry = getCountryActiveCategories(code);
        ArrayList<HashMap<String, Object>> feedList = new ArrayList<HashMap<String, Object>>();
        int fee_per_cat = 0;
        int cat_size = active_categorry.size();
        // Categories come from getCountryActiveCategories, so they follow the saved online order.
        for (int i = 0; i < cat_size; i++) {
            String cat = active_categorry.get(i);
            // A limit of 0 is passed for the channel-name list.
            ArrayList<String> cat_feed_order = getFeedOrdersStringArray(code, cat, 0);
            if (cat_feed_order != null && !cat_feed_order.isEmpty()) {
                fee_per_cat = 0;
                Iterator<String> ite_g = cat_feed_order.iterator();
                ftor:
                while (ite_g.hasNext()) {
                    String feed_name = ite_g.next();
                    FeedArrayList<HashMap<String, String>> o_result = null;
                    Feed req_feed = new Feed();
                    req_feed.setCode(code);
                    req_feed.setCategory(cat);
                    req_feed.setName(feed_name);

                    // Unread articles of this channel from offset 0. Channels with no unread
                    // articles are skipped and do not count toward the limit.
                    o_result = dao.getListFromUnreadLast(req_feed, 0);

                    if (o_result != null && !o_result.isEmpty()) {
                        HashMap<String, Object> entry_f = new HashMap<String, Object>();
                        entry_f.put("name", feed_name);
                        entry_f.put("category", cat);
                        entry_f.put("feeds", o_result);
                        feedList.add(entry_f);
                        // The labelled break leaves only the channel loop, so processing continues
                        // with the next category.
                        if (++fee_per_cat >= max_feed_per_cat) {
                            break ftor; // break from a loop
                        }
                    }
                }
            } else {
                // When a category has no ordered channels, its unread articles are queried for the
                // whole category.
                Feed req_feed = new Feed();
                req_feed.setCode(code);
                req_feed.setCategory(cat);

                FeedArrayList<HashMap<String, String>> o_result = dao.getListFromUnreadLast(req_feed, 0);
                if (!o_result.isEmpty()) {
                    Iterator<HashMap<String, String>> ite_feed = o_result.iterator();
                    while (ite_feed.hasNext()) {
                        HashMap<String, String> found_feed = ite_feed.next();
                        HashMap<String, Object> entry_f = new HashMap<String, Object>();
                        entry_f.put("name", found_feed.get("name"));
                        entry_f.put("category", cat);
                        // In this branch each article becomes its own entry, and "feeds" holds a
                        // single article map, not a list as in the branch above.
                        entry_f.put("feeds", found_feed);
                        feedList.add(entry_f);
                    }
                }
            } // end if else
        }
        return feedList;
    }

    /**
     * Parses the saved JSON array of category names and lowercases each one in place. The default
     * "[]" gives an empty list.
     */
    public ArrayList<String> getOnlineCategories() {
        String json = appSharedPrefs.getString("OnlineCategories", "[]");
        ArrayList<String> data = gson.fromJson(json, ArrayList.class);
        if (!data.isEmpty()) {
            for (int i = 0; i < data.size(); i++) {
                // Gson reads a raw ArrayList, so elements that are not strings would fail the cast
                // here.
                data.set(i, data.get(i).toLowerCase());
            }
            return data;
        }
        return data;
    }

    /**
     * Stores the category JSON as given, without validating it.
     */
    public void saveOnlineCategories(String json) {
        prefsEditor.putString("OnlineCategories", json);
        prefsEditor.commit();
    }

    /**
     * Appends a category and saves the list when it is not already present. A null or empty value
     * is ignored.
     */
    public void addToOnlineCategories(String cat) {
        if (cat == null || cat.equals(""))
            return;
        ArrayList<String> catList = getOnlineCategories();
        // The check compares the value as given against the lowercased list, and the value is
        // added without lowercasing. Example: "Sport" is added even when "sport" is already
        // present.
        if (!catList.contains(cat)) {
            catList.add(cat);
            String json_cats = gson.toJson(catList, ArrayList.class);
            saveOnlineCategories(json_cats);
        }
    }

    /**
     * For each active category that has unread articles, adds one entry holding code, category and
     * the category's whole unread list. Categories with none are left out.
     */
    public ArrayList<HashMap<String, Object>> getAllHomeFeedGroup(String code) {
        shouldHideReadFeed();
        MyFeedDao dao = new MyFeedDao(mContext);
        ArrayList<String> active_categories = getCountryActiveCategories(code);
        ArrayList<HashMap<String, Object>> feedList = new ArrayList<HashMap<String, Object>>();

        int cat_size = active_categories.size();
        for (int i = 0; i < cat_size; i++) {
            String cat = active_categories.get(i);
            Feed req_feed = new Feed();
            req_feed.setCode(code);
            req_feed.setCategory(cat);
            // The query has no channel name, so it covers every channel in the category.
            FeedArrayList<HashMap<String, String>> o_result = dao.getListFromUnreadLast(req_feed, 0);
            if (!o_result.isEmpty()) {

                HashMap<String, Object> entry_f = new HashMap<String, Object>();
                entry_f.put("code", code);
                entry_f.put("category", cat);
                entry_f.put("feeds", o_result);
                feedList.add(entry_f);
            }
        }
        return feedList;
    }

    /**
     * Overload without a search term.
     */
    public ArrayList<HashMap<String, Object>> getAllHomeFeedGroupWithRelated(String code) {
        return getAllHomeFeedGroupWithRelated(code, null);
    }

    /**
     * Like getAllHomeFeedGroup but uses the DAO query that includes related articles, and passes
     * an optional search string. Each category and each non-empty result size is written to the
     * debug log.
     */
    public ArrayList<HashMap<String, Object>> getAllHomeFeedGroupWithRelated(String code, String search) {
        shouldHideReadFeed();
        MyFeedDao dao = new MyFeedDao(mContext);
        ArrayList<String> active_categories = getCountryActiveCategories(code);
        ArrayList<HashMap<String, Object>> feedList = new ArrayList<HashMap<String, Object>>();

        int cat_size = active_categories.size();
        for (int i = 0; i < cat_size; i++) {
            String cat = active_categories.get(i);
            Feed req_feed = new Feed();
            req_feed.setCode(code);
            req_feed.setCategory(cat);
            Log.d(TAG, "getHomeFeedGroup: getListDESC: code: " + code + " cat: " + cat);
            // A null search is passed to the DAO unchanged.
            FeedArrayList<HashMap<String, String>> o_result = dao.getListFromUnreadLastWithRelated(req_feed, 0, search);
            if (!o_result.isEmpty()) {
                Log.d(TAG, "o_result: " + o_result.size());
                HashMap<String, Object> entry_f = new HashMap<String, Object>();
                entry_f.put("code", code);
                entry_f.put("category", cat);
                entry_f.put("feeds", o_result);
                feedList.add(entry_f);
            }
        }

        return feedList;
    }

    /**
     * Works like getHomeFeedGroup, but with a fixed limit of two channels per category and with
     * "code" added to each channel entry.
     */
    public ArrayList<HashMap<String, Object>> getHomeFeedGroupWithEmpty(String code) {
        // This fixed limit replaces the getStreamPerFeed setting used by getHomeFeedGroup.
        int max_feed_per_cat = 2;
        shouldHideReadFeed();
        MyFeedDao dao = new MyFeedDao(mContext);
        ArrayList<String> active_categories = getCountryActiveCategories(code);
        ArrayList<HashMap<String, Object>> feedList = new ArrayList<HashMap<String, Object>>();

        int fee_per_cat = 0;

        int cat_size = active_categories.size();
        for (int i = 0; i < cat_size; i++) {
            String cat = active_categories.get(i);
            ArrayList<String> cat_feed_order = getFeedOrdersStringArray(code, cat, 0);
            if (cat_feed_order != null && !cat_feed_order.isEmpty()) {
                fee_per_cat = 0;

                Iterator<String> ite_g = cat_feed_order.iterator();
                ftor:
                while (ite_g.hasNext()) {
                    String feed_name = ite_g.next();
                    FeedArrayList<HashMap<String, String>> o_result = null;
                    Feed req_feed = new Feed();
                    req_feed.setCode(code);
                    req_feed.setCategory(cat);
                    req_feed.setName(feed_name);

                    o_result = dao.getListFromUnreadLast(req_feed, 0);

                    // The result is not checked for null here, unlike getHomeFeedGroup, so the DAO
                    // must return a list.
                    if (!o_result.isEmpty()) {
                        HashMap<String, Object> entry_f = new HashMap<String, Object>();
                        entry_f.put("code", code);
                        entry_f.put("name", feed_name);
                        entry_f.put("category", cat);
                        entry_f.put("feeds", o_result);
                        feedList.add(entry_f);
                        if (++fee_per_cat >= max_feed_per_cat) {
                            break ftor; // break from a loop
                        }
                    }
                }
            } else {
                // The fallback branch is the same as in getHomeFeedGroup: one entry per article,
                // with no "code" key.
                Feed req_feed = new Feed();
                req_feed.setCode(code);
                req_feed.setCategory(cat);

                FeedArrayList<HashMap<String, String>> o_result = dao.getListFromUnreadLast(req_feed, 0);
                if (!o_result.isEmpty()) {
                    Iterator<HashMap<String, String>> ite_feed = o_result.iterator();
                    while (ite_feed.hasNext()) {
                        HashMap<String, String> found_feed = ite_feed.next();
                        HashMap<String, Object> entry_f = new HashMap<String, Object>();
                        entry_f.put("name", found_feed.get("name"));
                        entry_f.put("category", cat);
                        entry_f.put("feeds", found_feed);
                        feedList.add(entry_f);
                    }
                }
            } // end if else
        }
        return feedList;
    }

    /**
     * Inserts an image record for a hash without a duplicate check. A null hash is ignored.
     */
    public void addFeedImage(String hash, String url, int status) {
        if (hash == null)
            return;
        FeedImagesDao dao = new FeedImagesDao(mContext);
        FeedImages fi = new FeedImages(hash, url, status);
        dao.insert(fi);
    }

    /**
     * Same as addFeedImage but also records the article the image belongs to.
     */
    public void addFeedImage(String hash, String url, String feed, int status) {
        if (hash == null)
            return;
        FeedImagesDao dao = new FeedImagesDao(mContext);
        FeedImages fi = new FeedImages(hash, url, feed, status);
        dao.insert(fi);
    }

    /**
     * Sets the image on the article whose link equals the URL and returns the update result. It
     * returns -1 when no article has that link.
     */
    public long upadateImageByUrl(String url, String image) {
        FeedDao dao = new FeedDao(mContext);
        long ret = -1;
        Feed f = new Feed();
        f.setLink(url);
        try {
            // The example holds only the link, so articles repeated across channels match
            // together.
            f = dao.getByExample(f);
        } catch (TooManyResultsException ex) {
            Log.d(TAG, "upadateImageByUrl error: " + ex.toString());
            List<Feed> list = dao.listByExample(f);
            // With several matches the first listed article is updated, and an empty list leaves
            // nothing to update.
            f = list.isEmpty() ? null : list.get(0);
        }
        if (f != null) {
            f.setImage(image);
            ret = dao.update(f);
        }
        return ret;
    }

    /**
     * Returns the URL of an image record for the hash whose status is 1, or null when the hash is
     * null or no such record exists.
     */
    public String getFeedImage(String hash) {
        if (hash == null)
            return null;
        FeedImagesDao dao = new FeedImagesDao(mContext);
        FeedImages fi = new FeedImages();
        fi.setHash(hash);
        fi.setStatus(1);
        FeedImages fi_res;
        try {
            fi_res = dao.getByExample(fi);
        } catch (TooManyResultsException ex) {
            // When several records match, the first listed one is used.
            fi_res = dao.listByExample(fi).get(0);
        }
        if (fi_res != null) {
            return fi_res.getUrl();
        }
        return null;
    }

    /**
     * Returns the status of the record for a hash in any status, taking the first when several
     * exist. It returns 0 when the hash is null or no record exists.
     */
    public int getFeedImageStatus(String hash) {
        if (hash == null)
            return 0;
        FeedImagesDao dao = new FeedImagesDao(mContext);
        FeedImages fi = new FeedImages();
        fi.setHash(hash);
        try {
            FeedImages fi_res = dao.getByExample(fi);
            if (fi_res != null) {
                return fi_res.getStatus();
            }
        } catch (TooManyResultsException ex) {
            List<FeedImages> list = dao.listByExample(fi);
            return list.get(0).getStatus();
        }
        return 0;
    }

    /**
     * Counts articles for the configured local code.
     */
    public int getFeedSize() {
        return getFeedSize(Config.LOCAL_CODE);
    }

    /**
     * Counts articles with this code by loading every matching row.
     */
    public int getFeedSize(String code) {
        FeedDao dao = new FeedDao(mContext);
        Feed f = new Feed();
        f.setCode(code);
        return dao.listByExample(f).size();
    }

    public int getChannelsSize() {
        return getChannelsSize(Config.LOCAL_CODE);
    }

    /**
     * Counts channels for a code, returning 0 for a null or empty code without querying.
     */
    public int getChannelsSize(String code) {
        if (code == null || code.equals("")) {
            return 0;
        }
        MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
        CountryFeed exampleObj = new CountryFeed();
        exampleObj.setCode(code);
        return dao.listByExample(exampleObj).size();
    }

    /**
     * Deletes every channel row and returns the DAO's delete count.
     */
    public int clearAllChannels() {
        MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
        return dao.deleteAll();
    }

    /**
     * True when the channel table has no rows at all.
     */
    public boolean isEmptyChannelsList() {
        MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
        return dao.listAll().isEmpty();
    }

    /**
     * Deletes all articles only when more than 800 are stored, so smaller tables are left
     * untouched. Example: 801 rows are all removed, while 800 rows are kept.
     */
    public void clearAllFeeds() {
        FeedDao dao = new FeedDao(mContext);
        List<Feed> after = dao.listAll();
        if (after.size() > 800) {
            dao.deleteAll();
        }
    }

    /**
     * A null name is stored as an empty string, matching the getter's default.
     */
    public void setUserFirstname(String name) {
        if (name == null)
            name = "";
        prefsEditor.putString("UserFirstname", name);
        prefsEditor.commit();
    }

    public String getUserFirstname() {
        return appSharedPrefs.getString("UserFirstname", "");

    }

    public void setUserLastname(String name) {
        if (name == null)
            name = "";
        prefsEditor.putString("UserLastname", name);
        prefsEditor.commit();
    }

    public String getUserLastname() {
        return appSharedPrefs.getString("UserLastname", "");

    }

    /**
     * The address is stored as given, and null is not replaced.
     */
    public void setUserEmail(String email) {
        prefsEditor.putString("UserEmail", email);
        prefsEditor.commit();
    }

    /**
     * Returns the saved address or, when none is saved, the one Utils finds on the device. If both
     * are empty it builds an address from the device's ANDROID_ID and a fixed mail domain, and it
     * may still return null or empty.
     */
    public String getUserEmail() {
        String email = appSharedPrefs.getString("UserEmail", Utils.getEmailAdress(mContext));
        if (email == null || email.equals("")) {
            // ANDROID_ID comes from the secure settings provider through the content resolver.
            final String ANDROID_ID = android.provider.Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            if (ANDROID_ID != null && !ANDROID_ID.equals("")) {
                email = ANDROID_ID + "@gmail.com";
            }
        }
        return email;
    }

    /**
     * The password is stored as given in the preferences file. logOutUser removes it.
     */
    public void setUserPassword(String password) {
        prefsEditor.putString("UserPassword", password);
        prefsEditor.commit();
    }

    public String getUserPassword() {
        return appSharedPrefs.getString("UserPassword", null);

    }

    // OAuth
    public void setSocialAuthProvider(String provider) {
        // Name of the social sign-in provider. A non-empty value counts toward isRegistered.
        prefsEditor.putString("SocialAuthProvider", provider);
        prefsEditor.commit();
    }

    /**
     * Read and written under the key SocialAuthAcessToken. Both the getter and the setter must use
     * this exact spelling.
     */
    public String getSocialAuthAccessToken() {
        return appSharedPrefs.getString("SocialAuthAcessToken", "");
    }

    public void setSocialAuthAccessToken(String token) {
        prefsEditor.putString("SocialAuthAcessToken", token);
        prefsEditor.commit();
    }

    public String getSocialAuthProvider() {
        return appSharedPrefs.getString("SocialAuthProvider", "");

    }

    /**
     * Registered means a non-empty email together with either a social provider or a password.
     * Because getUserEmail can fall back to a device-derived address, a provider or password alone
     * is usually enough.
     */
    public boolean isRegistered() {
        String email = getUserEmail();
        String password = getUserPassword();
        String social_auth_provider = getSocialAuthProvider();
        if ((email != null && social_auth_provider != null && !email.equals("") && !social_auth_provider
                .equals(""))
                || (email != null && password != null && !email.equals("") && !password
                .equals(""))) {
            return true;
        }
        return false;
    }

    /**
     * Clears the identity fields in one commit. The access token is not cleared here.
     */
    public void logOutUser() {
        prefsEditor.putString("UserEmail", "");
        prefsEditor.putString("UserFirstname", "");
        prefsEditor.putString("UserLastname", "");
        // Passing null to putString removes the key, so getUserPassword returns its null default
        // afterwards.
        prefsEditor.putString("UserPassword", null);
        prefsEditor.putString("SocialAuthProvider", "");
        prefsEditor.commit();
    }

    /**
     * Permanently hides the rating prompt until the preference is cleared.
     */
    public void setDontShowRaterAgain() {
        prefsEditor.putBoolean("DontShowRaterAgain", true);
        prefsEditor.commit();
    }

    public boolean dontShowRaterAgain() {
        return appSharedPrefs.getBoolean("DontShowRaterAgain", false);
    }

    /**
     * Increments and saves the launch counter on every call, and returns the new value. Example:
     * the fifth call since a reset returns 5.
     */
    public long getRateLaunchCounter() {
        // Increments launch counter
        long launch_count = appSharedPrefs.getLong("RatelaunchCounter", 0) + 1;
        prefsEditor.putLong("RatelaunchCounter", launch_count);
        prefsEditor.commit();

        return launch_count;
    }

    /**
     * Call this to reset the launch counter
     */
    public void resetLaunchCounter() {
        // Resets the count used by canShowAppRater to zero.
        prefsEditor.putLong("RatelaunchCounter", 0);
        prefsEditor.commit();
    }

    /**
     * Returns the time of the first call. A stored 0 means unset, so the current time in
     * milliseconds is saved then and returned on every later call.
     */
    public long getFirstlaunchDate() {
        // Record First Launch Time
        Long date_firstLaunch = appSharedPrefs.getLong("getFirstlaunchDate", 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            prefsEditor.putLong("getFirstlaunchDate", date_firstLaunch);
            prefsEditor.commit();
        }
        return date_firstLaunch;
    }

    /**
     * Determines whether to show the dialog or not
     *
     * @return true if it is time to show the Rate Dialog, false otherwise
     */
    public boolean canShowAppRater() {
        // Calling this increments the launch counter and, on the first call, records the
        // first-launch time, so each check counts as a launch.
        int LAUNCHES_UNTIL_PROMPT = 5;
        long launch_count = getRateLaunchCounter();

        Long date_firstLaunch = getFirstlaunchDate();
        long RATE_DAYS_UNTIL_PROMPT = 2; // 2 DAYS BEFORE SHOWING THE DIALOG
        // Both conditions must hold: at least 5 counted launches and 2 days (172,800,000 ms) since
        // the first launch. The days value is a long, so the product is computed without int
        // overflow.
        return launch_count >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= date_firstLaunch + (RATE_DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000);
    }

    /**
     * Layout resource id for the feed list, defaulting to the list_feed layout.
     */
    public int getFeedListLayout() {
        return appSharedPrefs.getInt("FeedListLayout", R.layout.list_feed);
    }

    public void setFeedListLayout(int layout) {
        prefsEditor.putInt("FeedListLayout", layout);
        prefsEditor.commit();
    }

    /**
     * Returns the saved countries JSON, or a built-in JSON object whose COUNTRIES array holds code
     * and country pairs.
     */
    public String getCountries() {
        return appSharedPrefs
                .getString(
                        "Countries",
                        "{\"COUNTRIES\":[{\"code\":\"DZ\",\"country\":\"Algerie\"},{\"code\":\"AO\",\"country\":\"Angola\"},{\"code\":\"CM\",\"country\":\"Cameroon\"},{\"code\":\"CV\",\"country\":\"Cabo Verde\"},{\"code\":\"CG\",\"country\":\"Congo\"},{\"code\":\"CI\",\"country\":\"Cote d'ivoire\"},{\"code\":\"KM\",\"country\":\"Comores\"},{\"code\":\"EG\",\"country\":\"Egypt\"},{\"code\":\"ET\",\"country\":\"Ethiopia\"},{\"code\":\"GA\",\"country\":\"Gabon\"},{\"code\":\"GH\",\"country\":\"Ghana\"},{\"code\":\"GN\",\"country\":\"Guinee\"},{\"code\":\"KE\",\"country\":\"Kenya\"},{\"code\":\"LR\",\"country\":\"Liberia\"},{\"code\":\"LY\",\"country\":\"Libya\"},{\"code\":\"MA\",\"country\":\"Morocco\"},{\"code\":\"MG\",\"country\":\"Madagascar\"},{\"code\":\"MW\",\"country\":\"Malawi\"},{\"code\":\"MZ\",\"country\":\"Mozambique\"},{\"code\":\"NA\",\"country\":\"Namibia\"},{\"code\":\"NE\",\"country\":\"Niger\"},{\"code\":\"NG\",\"country\":\"Nigeria\"},{\"code\":\"RW\",\"country\":\"Rwanda\"},{\"code\":\"SD\",\"country\":\"Sudan\"},{\"code\":\"SN\",\"country\":\"Senegal\"}, {\"code\":\"ST\",\"country\":\"Sao Tome\"},{\"code\":\"TG\",\"country\":\"Togo\"},{\"code\":\"TN\",\"country\":\"Tunisie\"},{\"code\":\"TZ\",\"country\":\"Tanzania\"},{\"code\":\"UG\",\"country\":\"Uganda\"},{\"code\":\"ZA\",\"country\":\"South Africa\"},{\"code\":\"ZM\",\"country\":\"Zambia\"},{\"code\":\"ZW\",\"country\":\"Zimbabwe\"}]}");
    }

    public void saveCountries(String text) {
        prefsEditor.putString("Countries", text);
        prefsEditor.commit();
    }

    /**
     * Last selected country code, null when none has been saved.
     */
    public String getLastSelectedCountry() {
        return appSharedPrefs.getString("LastSelectedCode",
                null);
    }

    // Alias method
    public void setLastSelectedCode(String text) {
        // Delegates to saveLastSelectedCountry, so both names write the LastSelectedCode key.
        saveLastSelectedCountry(text);
    }

    /**
     * Stores the selected code read by getLastSelectedCountry.
     */
    public void saveLastSelectedCountry(String text) {
        prefsEditor.putString("LastSelectedCode", text);
        prefsEditor.commit();
    }

    public void saveLastSelectedCountryName(String text) {
        prefsEditor.putString("LastSelectedCountryName", text);
        prefsEditor.commit();
    }

    public String getLastSelectedCountryName() {
        return appSharedPrefs
                .getString("LastSelectedCountryName", null);
    }

    /**
     * Registration id, returned as an empty string when none has been saved.
     */
    public String getRegID() {
        return appSharedPrefs.getString("reg_id", "");
    }

    public void setRegID(String reg_id) {
        prefsEditor.putString("reg_id", reg_id);
        prefsEditor.commit();
    }

    /**
     * Returns the same value as getRegID; there is no separate token key.
     */
    public String getRegToken() {
        return getRegID();
    }

    /**
     * Switches between the two layout names. Any stored value other than "list" switches to
     * "list".
     */
    public void toogleAppLayout() {
        String layout;
        // getAppLayout never returns null because of its default, so equals is safe to call here.
        if (getAppLayout().equals("list")) {
            layout = "tiles";
        } else {
            layout = "list";
        }
        setAppLayout(layout);
    }

    /**
     * Both checks compare against the exact lowercase strings written by toogleAppLayout.
     */
    public boolean isAppLayoutList() {
        return getAppLayout().equals("list");
    }

    public boolean isAppLayoutTiles() {
        return getAppLayout().equals("tiles");
    }

    /**
     * Current layout name, "list" when none has been saved.
     */
    public String getAppLayout() {
        return appSharedPrefs.getString("AppLayout", "list");
    }

    public void setAppLayout(String layout) {
        prefsEditor.putString("AppLayout", layout);
        prefsEditor.commit();
    }

}
