/*
 * Central settings object for the app. It wraps one private SharedPreferences file holding flags,
 * counters, timestamps and JSON-encoded lists, and it fronts several DAO classes that store feeds,
 * country channels, stations, tags and images. getInstance creates one instance lazily and reuses
 * it; the constructor sets the context, prefs and editor once. Static fields hold in-memory state
 * shared by every caller: ad counters, comment counts, handlers, a word-of-day string and a feed
 * cache keyed by code and category. Feed ingest methods look up a matching row by example before
 * inserting, so importing the same article again adds no second row.
 */
package com.sellenor.afriquelive.config;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.models.CommentCount;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.FeedImages;
import com.sellenor.afriquelive.models.FeedPosition;
import com.sellenor.afriquelive.models.MyCountryFeedDao;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.models.MyTagsDao;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.models.dao.FeedDao;
import com.sellenor.afriquelive.models.dao.FeedImagesDao;
import com.sellenor.afriquelive.models.dao.FeedPositionDao;
import com.sellenor.afriquelive.models.dao.FeedPositionTable;
import com.sellenor.afriquelive.utils.FeedArrayList;
import com.sellenor.afriquelive.utils.FeedList;
import com.sellenor.afriquelive.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.turbomanage.storm.exception.TooManyResultsException;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields are shared by every caller and live for the process. Instance fields are filled
 * once by the private constructor and reused by every accessor.
 */
public class Settings {
    private static final String TAG = Settings.class.getCanonicalName();
    private static Settings instance;
    /**
     * Gson type token for Vector<String>. getPlayList needs it because each stored playlist
     * element is itself the text of a JSON object, which is parsed separately afterwards.
     */
    private static final Type PLAYLIST_DATA_TYPE = new TypeToken<Vector<String>>() {
    }.getType();
    /**
     * setMainHandler sets mMainHandler and sendMessageToCurrenHandler reads it. It is static, so
     * messages can be posted without a Settings instance, and it stays null until a handler is
     * registered.
     */
    private static Handler mMainHandler, mRadioHandler = null;
    /**
     * In-memory counter behind getInsterstitialCount. It is not persisted, so it restarts from 0
     * in each new process.
     */
    private static long mInstCounter = 0;
    /**
     * In-memory counter behind getNewsInsterstitialCount. It restarts from 0 with the process or
     * on resetShowNewsInterstitialAds.
     */
    private static long mNewsInstCounter = 0;
    /**
     * Parses the "created" strings in pushFeedGroup and pushSingleFeed using the default locale
     * and time zone. A string that does not match this pattern leaves the feed's created date
     * unset.
     */
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Stays null when the constructor receives a null context. getFeedUpdateRate and
     * getSelectedCountryList check for this case; the other accessors use the field directly.
     */
    private SharedPreferences appSharedPrefs;
    /**
     * One editor is obtained in the constructor and reused by every setter. Each setter calls
     * commit() right after its put, so the write is flushed before the setter returns.
     */
    private SharedPreferences.Editor prefsEditor;
    private Context mContext;
    private final static String LOG = Settings.class.getName();
    /**
     * Map from channel name to Handler. getChannelHandler returns null for any name it does not
     * contain.
     */
    private static Map<String, Handler> channelsHandler = new HashMap<String, Handler>();
    /**
     * Per-article comment counts kept only in memory. setGeneralCommentsCount replaces the whole
     * list and addCommentCount patches it one entry at a time.
     */
    private static List<CommentCount> mCommentCounts = new ArrayList<CommentCount>();
    private Gson gson = new Gson();
    static List<String> mLibBlackList = Config.LIB_BLACK_LIST;
    private MyTagsDao myTagsDao;
    /**
     * Held in a static field, not in prefs, so the value survives new Settings lookups but is lost
     * when the process ends.
     */
    private static String mlastWod = null;

    /**
     * With a null context the constructor returns before any field is set, leaving prefs, editor,
     * context and the tags DAO all null. The prefs file name is fixed and opened in private mode.
     */
    private Settings(Context context) {

        if (context == null)
            return;

        appSharedPrefs = context
                .getSharedPreferences("com.sellenor.afrinews_preferences",
                        Context.MODE_PRIVATE);
        prefsEditor = appSharedPrefs.edit();
        mContext = context;
        myTagsDao = new MyTagsDao(context);
    }

    /**
     * If an instance exists, it is returned and the context argument is ignored. The first
     * caller's context therefore decides the prefs file and DAO context for the whole process,
     * including the all-null state when that first context was null.
     */
    public static Settings getInstance(Context context) {
        if (instance != null)
            return instance;

        instance = new Settings(context);
        return instance;
    }

    /**
     * After this reset the next getNewsInsterstitialCount returns 1, so no news ad is shown again
     * until the 21st call.
     */
    public void resetShowNewsInterstitialAds() {
        mNewsInstCounter = 0;
    }

    /**
     * Each call advances the counter, so only every 21st call returns true. The counter starts at
     * 0, so the first call yields 1 and 1 % 21 is not 0; calls 21, 42, 63 return true.
     */
    public boolean shouldShowNewsInterstitialAds(){
        return (getNewsInsterstitialCount() % 21 == 0);
    }

    /**
     * Synchronized on the instance so that concurrent callers each get a distinct value. The
     * counter wraps to 1 just below Long.MAX_VALUE, so it never overflows to a negative number
     * that would upset the modulo check.
     */
    public synchronized long getNewsInsterstitialCount(){
        mNewsInstCounter++;
        if(mNewsInstCounter >= Long.MAX_VALUE - 1)
            mNewsInstCounter = 1;
        return mNewsInstCounter;
    }

    /**
     * A Wi-Fi connection always allows images. On any other network, images load unless the user
     * has switched on the Wi-Fi-only preference.
     */
    public boolean shouldLoadImages() {
        if (Utils.isNetworkTypeWifi(mContext))
            return true;

        return !shouldLoadImagesOnWifiOnly();
    }

    public boolean shouldLoadImagesOnWifiOnly() {
        return appSharedPrefs.getBoolean("LoadImagesOnWifiOnly", false);
    }

    public boolean isNewsAsHome() {
        return appSharedPrefs.getBoolean("NewsAsHome", false);
    }

    /**
     * Replaces the list with a new ArrayList holding the array's elements. A null array makes
     * Arrays.asList throw, and the old list is left as it was.
     */
    public void setGeneralCommentsCount(CommentCount[] cs) {
        mCommentCounts = new ArrayList<CommentCount>();
        mCommentCounts.addAll(Arrays.asList(cs));
    }

    /**
     * Linear search by article id. On a match, the stored count string is parsed and increased by
     * one (for example "4" becomes "5"), and cc's own count is ignored. With no match, cc is
     * appended as it is.
     */
    public void addCommentCount(CommentCount cc) {
        for (int i = 0; i < mCommentCounts.size(); i++) {

            if (mCommentCounts.get(i).getArticle().equals(cc.getArticle())) {
                try {
                    // A non-numeric stored count makes parseInt throw. The catch below swallows
                    // that, leaving the count unchanged, and the method still returns without
                    // appending.
                    int val = Integer.parseInt(mCommentCounts.get(i).getCount()) + 1;
                    mCommentCounts.get(i).setCount("" + val);
                } catch (Exception e) {

                }
                return;
            }

        }

        mCommentCounts.add(cc);

    }

    /**
     * Copies the list into a new array of the exact size. Later changes to the list do not change
     * the returned array, although the CommentCount objects inside are shared.
     */
    public CommentCount[] getGeneralCommentsCount() {

        CommentCount[] al = new CommentCount[mCommentCounts.size()];
        return mCommentCounts.toArray(al);
    }

    /**
     * Returns the first matching count string exactly as stored. It returns "0" when id is null,
     * the list is empty or no article matches.
     */
    public String getCommentCount(String id) {
        if (id != null && mCommentCounts != null && mCommentCounts.size() > 0)
            for (CommentCount cc : mCommentCounts) {
                if (cc.getArticle().equals(id)) {
                    return cc.getCount();
                }
            }

        return "0";
    }

    public void setLastArticleCommentTopic(String id) {

        prefsEditor.putString("LastArticleCommentTopic", id);
        prefsEditor.commit();
    }

    public void setLastArticleComment(String id) {

        prefsEditor.putString("LastArticleComment", id);
        prefsEditor.commit();
    }

    /**
     * Same 1-in-21 cadence as the news ads, but driven by the separate mInstCounter.
     */
    public boolean shouldShowInterstitialAds() {
        return (getInsterstitialCount() % 21 == 0);
    }

    public synchronized long getInsterstitialCount() {
        mInstCounter++;
        if (mInstCounter >= Long.MAX_VALUE - 1)
            mInstCounter = 1;
        return mInstCounter;
    }


    /**
     * Reads and advances the persisted counter, so true comes on every fifth call. The default is
     * 5, so the first call after install or after saveNewAppVersion returns true, and the next
     * true comes at 10.
     */
    public boolean shouldShowUpdateDialog() {
        return (getUpdateDialogCount() % 5 == 0);
    }

    /**
     * Only the exact value 1 enables the reward dialog; 0, the default, and any other value mean
     * no.
     */
    public boolean shouldShowRewardDialog() {
        return (getRewardDialogFlag() == 1);
    }

    public int getRewardDialogFlag() {
        return appSharedPrefs.getInt("RewardDialogFlag", 0);
    }

    public void setRewardDialogFlag(int val) {

        prefsEditor.putInt("RewardDialogFlag", val);
        prefsEditor.commit();
    }

    /**
     * Returns the stored value from before the increment and persists value plus one. For example,
     * a stored 7 returns 7 and stores 8. A value near Long.MAX_VALUE wraps to 1, and 2 is written.
     */
    public synchronized long getUpdateDialogCount() {
        long val = getUpdateDiagCounter();
        if (val >= Long.MAX_VALUE - 1)
            val = 1;
        setUpdateDiagCounter(val + 1);

        return val;
    }

    public long getUpdateDiagCounter() {
        return appSharedPrefs.getLong("UpdateDiagCounter", 5);
    }

    public void setUpdateDiagCounter(long val) {
        prefsEditor.putLong("UpdateDiagCounter", val);
        prefsEditor.commit();
    }


    /**
     * Cancels every notification this app has posted, not just the chat notification tied to one
     * room.
     */
    public void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Each chat partner gets its own boolean key, "RoomWith" followed by the alias. Null or empty
     * aliases are ignored, so the bare "RoomWith" key is never set from here.
     */
    public void addToRoomWithMessage(String alias) {
        if (alias == null || alias.equals(""))
            return;

        prefsEditor.putBoolean("RoomWith" + alias, true);
        prefsEditor.commit();
    }

    /**
     * Clears all notifications only if the alias was marked as in-room, and then unmarks it. A
     * null alias is ignored, but an empty alias still writes the bare "RoomWith" key as false.
     */
    public void removeToRoomWithMessage(String alias) {

        if (alias == null)
            return;

        if (inRoomWithMessage(alias)) {
            clearNotification();
        }

        prefsEditor.putBoolean("RoomWith" + alias, false);
        prefsEditor.commit();
    }

    public boolean inRoomWithMessage(String alias) {

        if (alias == null)
            return false;

        return appSharedPrefs.getBoolean("RoomWith" + alias, false);
    }

    /**
     * Stored rates below 5 are rewritten to 4 and then returned as 4. For example, a stored 2
     * becomes 4, while a stored 6 is returned unchanged. When prefs are null, it returns 4 without
     * writing.
     */
    public int getFeedUpdateRate() {

        if (appSharedPrefs == null)
            return 4;

        if (appSharedPrefs.getInt("FeedUpdateRate", 4) < 5)
            saveFeedUpdateRate(4);

        return appSharedPrefs.getInt("FeedUpdateRate", 4);
    }

    public void saveFeedUpdateRate(int rate) {

        prefsEditor.putInt("FeedUpdateRate", rate);
        prefsEditor.commit();
    }

    /**
     * Each title gets its own key, "LastTopic" followed by the title. getLastTopic returns "" for
     * titles never set.
     */
    public void setLastTopic(String title, String topic) {

        prefsEditor.putString("LastTopic" + title, topic);
        prefsEditor.commit();
    }

    public String getLastTopic(String title) {
        return appSharedPrefs.getString("LastTopic" + title, "");
    }

    public int getUserFeedUpdateRate() {

        return appSharedPrefs.getInt("UserFeedUpdateRate", 4);
    }

    public void saveUserFeedUpdateRate(int rate) {

        prefsEditor.putInt("UserFeedUpdateRate", rate);
        prefsEditor.commit();
    }

    /**
     * When nothing is stored, the default is the running app's own version from Utils. A caller
     * comparing the two then sees no newer version.
     */
    public int getNewAppVersion() {
        return appSharedPrefs.getInt("NewAppVersion",
                Utils.getAppVersion(mContext));
    }

    /**
     * Resets the update-dialog counter to 5 before storing the version, so the next
     * shouldShowUpdateDialog call returns true.
     */
    public void saveNewAppVersion(int version) {
        setUpdateDiagCounter(5);
        prefsEditor.putInt("NewAppVersion", version);
        prefsEditor.commit();
    }

    /**
     * Reads the flag and marks it in the same call. The first call returns false and stores true,
     * so every later call returns true.
     */
    public boolean hasShownPrivatePolicy() {
        boolean policyShown = appSharedPrefs.getBoolean("ShownPrivatePolicy",
                false);
        if (!policyShown) {
            prefsEditor.putBoolean("ShownPrivatePolicy", true);
            prefsEditor.commit();
        }

        return policyShown;
    }

    public boolean shouldShowUpdateNotification() {

        return appSharedPrefs.getBoolean("ShowUpdateNotification", false);
    }

    public void setShowUpdateNotification(boolean state) {

        prefsEditor.putBoolean("ShowUpdateNotification", state);
        prefsEditor.commit();

    }


    /**
     * Each id gets its own key, "InitialRun_" followed by the id.
     */
    public void saveInitialRun(String id, boolean initialRun) {
        prefsEditor.putBoolean("InitialRun_" + id, initialRun);
        prefsEditor.commit();
    }


    /**
     * Finds the stored channel matching the example's set fields, changes only its last-update
     * date and writes it back. It returns the DAO's update result, or -1 when channel is null, no
     * row matches, or any exception is thrown (including several matches).
     */
    public long setChannelLastUpdate(CountryFeed channel, Date lastUpdate) {
        if (channel == null)
            return -1;
        MyCountryFeedDao countryFeedDao = new MyCountryFeedDao(mContext);
        long id = -1;
        try {
            CountryFeed ch = countryFeedDao.getByExample(channel);
            if (ch != null) {
                ch.setLastUpdate(lastUpdate);
                id = countryFeedDao.update(ch);
            }
        } catch (Exception e) {

        }

        return id;
    }

    public boolean isMetaDataLooperEnabled() {

        return appSharedPrefs.getBoolean("MetaDataLooper", true);

    }

    public boolean isAlarmEnabled() {

        return appSharedPrefs.getBoolean("AlarmEnabled", false);

    }

    public void saveAlarmEnabled(boolean value) {

        prefsEditor.putBoolean("AlarmEnabled", value);
        prefsEditor.commit();

    }

    public boolean isChatEnabled() {

        return appSharedPrefs.getBoolean("ChatEnabled", true);

    }

    public void saveChatEnabled(boolean value) {

        prefsEditor.putBoolean("ChatEnabled", value);
        prefsEditor.commit();

    }

    public boolean isNotificationEnabled() {

        return appSharedPrefs.getBoolean("NotificationEnabled", false);

    }

    public void saveNotificationEnabled(boolean value) {

        prefsEditor.putBoolean("NotificationEnabled", value);
        prefsEditor.commit();

    }

    public boolean isNewsNotificationBeep() {

        return appSharedPrefs.getBoolean("NewsNotificationBeep", false);
    }

    public void saveNewsNotificationBeep(boolean value) {
        prefsEditor.putBoolean("NewsNotificationBeep", value);
        prefsEditor.commit();
    }


    public boolean isNewsNotificationVibrate() {

        return appSharedPrefs.getBoolean("NewsNotificationVibrate", false);
    }

    public void saveNewsNotificationVibrate(boolean value) {
        prefsEditor.putBoolean("NewsNotificationVibrate", value);
        prefsEditor.commit();
    }

    public boolean isNewsNotificationLight() {

        return appSharedPrefs.getBoolean("NewsNotificationLight", true);
    }

    public void saveNewsNotificationLight(boolean value) {
        prefsEditor.putBoolean("NewsNotificationLight", value);
        prefsEditor.commit();
    }


    public boolean isNewsNotificationActive() {

        return appSharedPrefs.getBoolean("NewsNotificationActive", true);
    }

    public void saveNewsNotificationActive(boolean value) {
        prefsEditor.putBoolean("NewsNotificationActive", value);
        prefsEditor.commit();
    }


    public boolean isAlarmWifiOnly() {

        return appSharedPrefs.getBoolean("AlarmWifiOnly", false);

    }

    public void saveAlarmWifiOnly(boolean value) {

        prefsEditor.putBoolean("AlarmWifiOnly", value);
        prefsEditor.commit();

    }

    public int getAlarmDays() {

        return appSharedPrefs.getInt("AlarmDays", 252);

    }

    public void saveAlarmDays(int value) {

        prefsEditor.putInt("AlarmDays", value);
        prefsEditor.commit();

    }

    public int getAlarmHour() {

        return appSharedPrefs.getInt("AlarmHour", 6);

    }

    public void saveAlarmHour(int value) {

        prefsEditor.putInt("AlarmHour", value);
        prefsEditor.commit();

    }

    public int getAlarmMin() {

        return appSharedPrefs.getInt("AlarmMin", 0);

    }

    public void saveAlarmMin(int value) {

        prefsEditor.putInt("AlarmMin", value);
        prefsEditor.commit();

    }


    /**
     * Until saveCountriesSignature stores a value, this built-in default is returned.
     */
    public String getCountriesSignature() {
        return appSharedPrefs.getString("CountriesSignature",
                "6b6780c67a6fa5d4c60a51d5bca56cc4c67eb80a");
    }

    public void saveCountriesSignature(String value) {

        prefsEditor.putString("CountriesSignature", value);
        prefsEditor.commit();

    }

    /**
     * The built-in fallback is a JSON object with a COUNTRIES array of {code, country} pairs and a
     * SIG entry. getCountryName searches this array whenever saveCountries has not replaced it.
     */
    public String getCountries() {
        return appSharedPrefs
                .getString(
                        "Countries",
                        "{\"COUNTRIES\":[{\"code\":\"DZ\",\"country\":\"Algerie\"},{\"code\":\"AO\",\"country\":\"Angola\"},{\"code\":\"BJ\",\"country\":\"Benin\"},{\"code\":\"BW\",\"country\":\"Botswana\"},{\"code\":\"BF\",\"country\":\"Burkina Faso\"},{\"code\":\"BI\",\"country\":\"Burundi\"},{\"code\":\"CV\",\"country\":\"Cabo Verde\"},{\"code\":\"CM\",\"country\":\"Cameroon\"},{\"code\":\"CF\",\"country\":\"Centrafrique\"},{\"code\":\"KM\",\"country\":\"Comores\"},{\"code\":\"CG\",\"country\":\"Congo\"},{\"code\":\"CD\",\"country\":\"Congo Democratique\"},{\"code\":\"CI\",\"country\":\"Cote d'ivoire\"},{\"code\":\"DJ\",\"country\":\"Djibouti\"},{\"code\":\"EG\",\"country\":\"Egypt\"},{\"code\":\"GQ\",\"country\":\"Equatorial Guinea\"},{\"code\":\"ET\",\"country\":\"Ethiopia\"},{\"code\":\"FR\",\"country\":\"France\"},{\"code\":\"GA\",\"country\":\"Gabon\"},{\"code\":\"GM\",\"country\":\"Gambia\"},{\"code\":\"GH\",\"country\":\"Ghana\"},{\"code\":\"GW\",\"country\":\"Guinea-Bissau\"},{\"code\":\"GN\",\"country\":\"Guinee\"},{\"code\":\"KE\",\"country\":\"Kenya\"},{\"code\":\"LS\",\"country\":\"Lesotho\"},{\"code\":\"LR\",\"country\":\"Liberia\"},{\"code\":\"LY\",\"country\":\"Libya\"},{\"code\":\"MG\",\"country\":\"Madagascar\"},{\"code\":\"MW\",\"country\":\"Malawi\"},{\"code\":\"ML\",\"country\":\"Mali\"},{\"code\":\"MR\",\"country\":\"Mauritanie\"},{\"code\":\"MU\",\"country\":\"Mauritius\"},{\"code\":\"YT\",\"country\":\"Mayotte\"},{\"code\":\"MA\",\"country\":\"Morocco\"},{\"code\":\"MZ\",\"country\":\"Mozambique\"},{\"code\":\"NA\",\"country\":\"Namibia\"},{\"code\":\"NE\",\"country\":\"Niger\"},{\"code\":\"NG\",\"country\":\"Nigeria\"},{\"code\":\"RW\",\"country\":\"Rwanda\"},{\"code\":\"SN\",\"country\":\"Senegal\"},{\"code\":\"SC\",\"country\":\"Seychelles\"},{\"code\":\"SL\",\"country\":\"Sierra Leone\"},{\"code\":\"SO\",\"country\":\"Somalia\"},{\"code\":\"ZA\",\"country\":\"South Africa\"},{\"code\":\"SD\",\"country\":\"Sudan\"},{\"code\":\"TZ\",\"country\":\"Tanzania\"},{\"code\":\"TD\",\"country\":\"Tchad\"},{\"code\":\"TG\",\"country\":\"Togo\"},{\"code\":\"TN\",\"country\":\"Tunisie\"},{\"code\":\"UG\",\"country\":\"Uganda\"},{\"code\":\"ZM\",\"country\":\"Zambia\"},{\"code\":\"ZW\",\"country\":\"Zimbabwe\"}],\"SIG\":\"fda3fdec155696951fdbe8399d106f9e7f20ed63\"}");
    }

    /**
     * Tries the platform Locale name first. When the platform does not know the code,
     * getDisplayCountry returns the code itself, and the stored COUNTRIES list is searched
     * instead. A null code, an unknown code or malformed JSON all give "".
     */
    public String getCountryName(String code) {
        String countries = getCountries();
        if (code == null)
            return "";
        Locale loc = new Locale("", code);

        // Equality with the input code is the sign that Locale could not resolve the region, so
        // the JSON list has to supply the name.
        if (loc.getDisplayCountry().equals(code)) {

            try {
                JSONObject mainObject = new JSONObject(countries);
                JSONArray countriesList = mainObject
                        .getJSONArray("COUNTRIES");
                if (countriesList == null)
                    return "";

                for (int i = 0; i < countriesList.length(); i++) {
                    // Null array slots are skipped so that getJSONObject does not throw on them.
                    if (countriesList.isNull(i)) {
                        continue;
                    }

                    JSONObject item = countriesList.getJSONObject(i);

                    // getString throws when an entry lacks "code" or "country". The catch below
                    // then abandons the whole search and returns "", even if a later entry would
                    // have matched.
                    String ncode = item.getString("code");
                    String name = item.getString("country");
                    if (ncode == null)
                        continue;

                    if (ncode.equals(code)) {
                        return name;
                    }

                }
            } catch (JSONException e) {

            }

            return "";
        }

        return loc.getDisplayCountry();

    }

    public void saveCountries(String val) {

        prefsEditor.putString("Countries", val);
        prefsEditor.commit();

    }


    /**
     * The default is computed on each call as five days before now, so a code that was never
     * updated always reads as five days old.
     */
    public long getLastLocalFeedUpdate(String code) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -5);
        return appSharedPrefs.getLong("LocalFeedsUpdate_" + code, cal.getTimeInMillis());
    }

    /**
     * The Timestamp wrapper keeps the same millisecond value, so the Date equals new
     * Date(getLastLocalFeedUpdate(code)).
     */
    public Date getLastLocalFeedUpdateDate(String code) {
        Timestamp timestamp = new Timestamp(getLastLocalFeedUpdate(code));
        return new Date(timestamp.getTime());

    }

    /**
     * Uses the same five-days-ago default as getLastLocalFeedUpdate, so a fresh install reads as
     * stale.
     */
    public long getLastCountryUpdateTimestamp() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -5);
        return appSharedPrefs.getLong("LastCountryUpdate", cal.getTimeInMillis());
    }

    public Date getLastCountryUpdate() {
        Timestamp timestamp = new Timestamp(getLastCountryUpdateTimestamp());
        return new Date(timestamp.getTime());

    }

    public void setLastCountryUpdate() {
        Date date = new Date();
        prefsEditor.putLong("LastCountryUpdate", date.getTime());
        prefsEditor.commit();

    }

    public static Handler getMainHandler() {
        return mMainHandler;
    }

    /**
     * Does nothing when no handler is registered. Otherwise the bundle goes to the front of the
     * handler's queue, so it is handled before messages already waiting.
     */
    public static void sendMessageToCurrenHandler(Bundle b) {
        Handler handler = mMainHandler;
        if (handler == null)
            return;

        Message msg = handler.obtainMessage();
        msg.setData(b);
        mMainHandler.sendMessageAtFrontOfQueue(msg);
    }

    public static void setMainHandler(Handler hRef) {
        mMainHandler = hRef;
    }


    public String getAlarmStationName() {
        return appSharedPrefs.getString("AlarmStationName", "");
    }

    public void saveAlarmStationName(String name) {
        prefsEditor.putString("AlarmStationName", name);
        prefsEditor.commit();

    }

    public String getAlarmStationUrl() {
        return appSharedPrefs.getString("AlarmStationUrl", "");
    }

    public void saveAlarmStationUrl(String url) {
        prefsEditor.putString("AlarmStationUrl", url);
        prefsEditor.commit();
    }


    public String getAlarmStationLogoUrl() {
        return appSharedPrefs.getString("AlarmStationLogoUrl", "");
    }

    public void saveAlarmStationLogoUrl(String url) {
        prefsEditor.putString("AlarmStationLogoUrl", url);
        prefsEditor.commit();
    }


    public String getAlarmStationBr() {
        return appSharedPrefs.getString("AlarmStationBr", "");
    }

    public void saveAlarmStationBr(String br) {
        prefsEditor.putString("AlarmStationBr", br);
        prefsEditor.commit();
    }

    public String getAlarmStationCountry() {
        return appSharedPrefs.getString("AlarmStationNameCountry", "");
    }

    public void saveAlarmStationCountry(String country) {
        prefsEditor.putString("AlarmStationNameCountry", country);
        prefsEditor.commit();
    }

    /**
     * The country's media entry is stored as JSON under the bare country code. "12345" is returned
     * when the entry is missing, empty, unparsable or lacks SIG.
     */
    public String getCountryMediaSignature(String code) {
        String country = appSharedPrefs.getString(code, "");
        if (country.compareTo("") == 0) {
            return "12345";
        }

        try {
            JSONObject countryObj = new JSONObject(country);
            return countryObj.getString("SIG");
        } catch (JSONException e) {

            return "12345";
        }

    }
    /**
     * Returns the raw JSON text stored under the bare code key, or "" when the code is null or
     * nothing is stored.
     */
    public String getCountryMedia(String code) {
        if(code == null)
            return "";

        return appSharedPrefs.getString(code, "");
    }

    /**
     * Zeroes the long stored under code plus "_timestamp". A null code is ignored.
     */
    public void resetCountryMediaTimestamp(String code) {
        if(code == null)
            return;

        prefsEditor.putLong(code + "_timestamp",0);
        prefsEditor.commit();
    }



    public boolean shouldHideReadFeed(){
        return appSharedPrefs.getBoolean("HideReadFeed", true);
    }

    public int getFeedMAX() {

        return appSharedPrefs.getInt("FeedMAX", 800);
    }

    /**
     * Passing null to putString removes the key, so both getters return their default ""
     * afterwards and hasUserNotification becomes false.
     */
    public void resetLastUserNotification() {
        saveLastUserNotificationTitle(null);
        saveLastUserNotificationMsg(null);
    }

    /**
     * True only when both the title and the message are non-null and non-empty.
     */
    public boolean hasUserNotification() {
        return !(getLastUserNotificationTitle() == null || getLastUserNotificationTitle()
                .equals(""))
                && !(getLastUserNotificationMsg() == null || getLastUserNotificationMsg().equals(""));

    }

    public String getLastUserNotificationTitle() {

        return appSharedPrefs.getString("LastUserNotificationTitle", "");
    }

    public void saveLastUserNotificationTitle(String title) {

        prefsEditor.putString("LastUserNotificationTitle", title);
        prefsEditor.commit();
    }

    public String getLastUserNotificationMsg() {

        return appSharedPrefs.getString("LastUserNotificationMsg", "");
    }

    public void saveLastUserNotificationMsg(String msg) {

        prefsEditor.putString("LastUserNotificationMsg", msg);
        prefsEditor.commit();
    }


    public String getLastSelectedCode() {
        return appSharedPrefs.getString("LastSelectedCode", "");
    }

    public void resetSelectedCountry() {
        saveLastSelectedCode(null);
        saveLastSelectedCountryName(null);

    }

    public void saveLastSelectedCode(String code) {

        prefsEditor.putString("LastSelectedCode", code);
        prefsEditor.commit();

    }

    public String getLastRequestCode() {

        return appSharedPrefs.getString("LastRequestCode", "");
    }

    public void saveLastRequestCode(String code) {

        prefsEditor.putString("LastRequestCode", code);
        prefsEditor.commit();

    }

    public void saveLastSelectedCountryName(String name) {
        prefsEditor.putString("LastSelectedCountryName", name);
        prefsEditor.commit();
    }

    public String getLastSelectedCountryName() {
        return appSharedPrefs.getString("LastSelectedCountryName", "");
    }

    public static Handler getChannelHandler(String channel) {
        if (channelsHandler.containsKey(channel))
            return channelsHandler.get(channel);

        return null;
    }

    /**
     * Gson parses the stored JSON array into a raw ArrayList, whose elements are Strings when the
     * stored array holds strings. The default "[]" gives an empty list.
     */
    public List<String> getSelectedCountryList() {
        if (appSharedPrefs == null)
            return new ArrayList<String>();

        String data = appSharedPrefs.getString("SelectedCountryList", "[]");
        Gson gson = new Gson();
        return gson.fromJson(data, ArrayList.class);


    }


    /**
     * Read-modify-write of the JSON array. The code is appended only if it is not already present,
     * so a second add of the same code changes nothing.
     */
    public void addSelectedCountryList(String code) {

        String data = appSharedPrefs.getString("SelectedCountryList", "[]");
        Gson gson = new Gson();
        ArrayList<String> list = gson.fromJson(data, ArrayList.class);
        if (!list.contains(code))
            list.add(code);

        data = gson.toJson(list, ArrayList.class);
        prefsEditor.putString("SelectedCountryList", data);
        prefsEditor.commit();


    }


    /**
     * The key is the SHA-1 of the URL from Utils, so any URL maps to a fixed-length key. The count
     * is updated on an AsyncTask so the prefs read and write run off the caller's thread. Null or
     * empty URLs are ignored.
     */
    public void incrementHits(String url) {
        if (url == null)
            return;

        if (url.equals(""))
            return;

        final String key = Utils.getRealSHA1(url);
        AsyncTask<Void, Void, Void> bTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // If the stored HitsList cannot be parsed, getList returns null and nothing is
                    // saved, so the count is not reset.
                    JSONObject list = getList("HitsList");

                    int hits = 0;
                    if (list != null) {
                        // A key seen for the first time starts at 1; otherwise the stored count
                        // goes up by one. For example, the third call for the same URL stores 3.
                        if (list.has(key)) {
                            hits = list.getInt(key) + 1;
                            list.put(key, hits);
                        } else {
                            hits = 1;
                            list.put(key, hits);
                        }

                        saveList("HitsList", list);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

        };
        bTask.execute(null, null, null);


    }

    /**
     * Favorites are matched by station name only, so two stations sharing a name share the same
     * favorite state.
     */
    public boolean inFavorites(HashMap<String, String> item) {
        if (item == null || item.isEmpty())
            return false;

        String name = item.get("name");
        if (name == null || name.equals(""))
            return false;

        MyStationDao stationDao = new MyStationDao(mContext);

        return stationDao.isFavorite(name);
    }

    public String getHits() {

        return appSharedPrefs.getString("HitsList", "{}");

    }

    /**
     * Builds a Station from the map's name, url and country and marks it as a favorite through the
     * DAO. A null or empty map, or a missing or empty name, does nothing.
     */
    public void addToFavoriteNew(HashMap<String, String> item) {
        if (item == null)
            return;

        if (item.size() == 0)
            return;

        String name = item.get("name");
        if (name == null || name.equals(""))
            return;

        String country = item.get("country");
        String url = item.get("url");


        Station st = new Station();
        st.setName(name);
        st.setUrl(url);
        st.setCountry(country);

        MyStationDao stationDao = new MyStationDao(mContext);
        stationDao.markAsFavorite(st, true);


    }


    /**
     * Clears the favorite flag on the caller's own Station object and writes the whole object
     * back, so any other changed fields are saved too.
     */
    public void removeFromFavoriteNew(Station station) {
        if (station == null)
            return;

        String name = station.getName();
        if (name == null || name.equals(""))
            return;

        station.setFavorite(false);
        MyStationDao stationDao = new MyStationDao(mContext);
        stationDao.update(station);


    }

        /**
         * Unmarks the station by name alone through the DAO. Null or empty maps and blank names
         * are ignored.
         */
        public void removeFromFavoriteNew(HashMap<String, String> item) {
        if (item == null)
            return;

        if (item.size() == 0)
            return;


            if (item == null || item.isEmpty())
                return;

            String name = item.get("name");
            if (name == null || name.equals(""))
                return;

            MyStationDao stationDao = new MyStationDao(mContext);
            stationDao.markAsFavorite(name, false);


        }


    /**
     * Returns null for a null or empty list name, or when the stored text is not a JSON object. A
     * missing key yields an empty object because of the "{}" default.
     */
    private JSONObject getList(String listName) {
        if (listName == null)
            return null;

        if (listName.equals(""))
            return null;

        String data = appSharedPrefs.getString(listName, "{}");

        JSONObject list = null;

        try {
            if (!data.equals(""))
                list = new JSONObject(data);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return list;
    }

    /**
     * Overwrites the whole stored string with the object's JSON text. A null or empty name or a
     * null object is ignored.
     */
    private void saveList(String listName, JSONObject list) {
        if (listName == null)
            return;

        if (listName.equals(""))
            return;

        if (list == null)
            return;

        prefsEditor.putString(listName, list.toString());
        prefsEditor.commit();

    }

    /**
     * Each element of the stored array is the text of a JSON object with name, url, code, desc and
     * image_url. An element missing any of these throws JSONException and is skipped. The result
     * is null when the stored text is empty or Gson yields null.
     */
    public ArrayList<HashMap<String, String>> getPlayList() {

        String data = appSharedPrefs.getString("playlist", "[]");

        if (data == null || data.equals(""))
            return null;

        Gson gson = new Gson();
        Vector<String> list = gson.fromJson(data, PLAYLIST_DATA_TYPE);

        if (list == null)
            return null;

        ArrayList<HashMap<String, String>> radioList = new ArrayList<HashMap<String, String>>();

        for (String item : list) {
            JSONObject newItem;
            try {
                newItem = new JSONObject(item);
                HashMap<String, String> rtmItem = new HashMap<String, String>();

                rtmItem.put("name", newItem.getString("name"));
                rtmItem.put("url", newItem.getString("url"));
                rtmItem.put("code", newItem.getString("code"));
                rtmItem.put("desc", newItem.getString("desc"));
                rtmItem.put("image_url", newItem.getString("image_url"));

                radioList.add(rtmItem);

            } catch (JSONException e) {


            }
        }

        return radioList;

    }


    /**
     * Passes the DAO a Feed example whose category is requestCode and whose name is the country,
     * and asks for results from offset 0.
     */
    public FeedArrayList<Map<String, String>> getAllFeedGroup(
            String code, String requestCode, String country) {

        MyFeedDao myFeedDao = new MyFeedDao(mContext);

        Feed feed = new Feed();
        feed.setCode(code);
        feed.setCategory(requestCode);
        feed.setName(country);
        return myFeedDao.getListFromAllLast(feed, 0);
    }


    /**
     * Inserts the items that have no matching row and returns how many inserts produced a positive
     * id. It returns -1 when the list, type or code is null. The caller's list is reversed in
     * place, so items are handled from last to first and the list stays reversed afterwards.
     */
    public int pushFeedGroup(String code, String type, String title, List<Map<String, String>> feedList, int s) {

        if (feedList == null || type == null || code == null)
            return -1;

        FeedDao feedDao = new FeedDao(mContext);

        Collections.reverse(feedList);

        int counter = 0;
        String mcode = code;
        String mtype = type;
        String mtitle = title;

        for (Map<String, String> item : feedList) {
            String name = item.get("name");
            String ntitle = item.get("title");
            String encoding = item.get("encoding");
            String maintitle = item.get("maintitle");
            String subtitle = item.get("subtitle");
            String link = item.get("link");
            String favicon = item.get("favicon");
            String description = item.get("description");
            String description_short = item.get("description_short");
            String pubdate = item.get("pubdate");
            String timestamp = item.get("timestamp");
            String created = item.get("created");
            String image = item.get("image");
            String media = item.get("media");
            String type2 = item.get("type");
            String category = item.get("category");
            // A missing category falls back to the previous item's resolved type, or to the type
            // argument for the first item.
            if (category == null)
                category = mtype;

            // the resolved category carries over to following items without one
            if (category != null && category.equals("all")) {
                mtype = "news";
            } else {
                mtype = category;
            }

            item.get("readed");


            // mtype cannot be null here, because type is checked above and each item either keeps
            // a non-null category or inherits mtype. The example matches on code, lowercased
            // category, the title argument, and the item's title and link.
            Feed feed = new Feed(mcode, mtype.toLowerCase(), title);
            feed.setTitle(ntitle);
            feed.setLink(link);
            Feed oldf;
            try {
                // When several rows match, getByExample throws, and the item is skipped without
                // inserting.
                oldf = feedDao.getByExample(feed);

                if (oldf == null) {
                    feed.setDescription(description);
                    feed.setDescription_short(description_short);
                    feed.setEncoding(encoding);
                    feed.setFavicon(favicon);
                    feed.setImage(image);
                    feed.setMedia(media);


                    // A missing or empty timestamp becomes 0. A non-numeric one fails to parse and
                    // leaves the timestamp unset.
                    if (timestamp == null || timestamp.equals(""))
                        timestamp = "0";

                    try {
                        feed.setTimestamp(Long.parseLong(timestamp));
                    } catch (Exception e) {

                    }


                    // mtitle is assigned only once. When the title argument is null, the first
                    // item's name becomes the row name for that item and for every later item in
                    // the list.
                    if (mtitle == null)
                        mtitle = name;

                    feed.setName(mtitle);
                    feed.setLink(link);
                    feed.setType(type2);
                    feed.setMaintitle(maintitle);
                    feed.setPubdate(pubdate);
                    feed.setReaded(false);
                    feed.setReadcounter(0);
                    feed.setSaved(false);
                    feed.setSeek(s);
                    feed.setSubtitle(subtitle);
                    try {
                        // A null or unmatched created string throws inside parse, and the feed is
                        // inserted without a created date.
                        feed.setCreated(df.parse(created));
                    } catch (Exception e) {

                    }
                    feed.setScore(100);

                    try {
                        // Only a positive id counts as added; zero or negative ids are just
                        // logged.
                        long id = feedDao.insert(feed);
                        if (id > 0) {
                            ++counter;
                        } else {
                            Log.d(TAG, "Feed could not be saved: " + feed.toString());

                        }
                    } catch (TooManyResultsException e) {

                    }


                }

            } catch (TooManyResultsException e1) {

                continue;
            }

        }

        // Logs the category resolved for the last item processed, not for each item.
        Log.d(TAG, "** Category  " + mtype + ": " + counter + " feeds added");
        return counter;
    }


    /**
     * Inserts a position row only when none exists for this code, name and category. Its score is
     * the number of rows already stored, so the first row gets 0, the next 1, and so on. It
     * returns the insert id, or -1 for null arguments or an existing row.
     */
    public long pushFeedPosition(String code, String name, String category) {
        if (name == null || code == null || category == null)
            return -1;


        FeedPositionDao positionDao = new FeedPositionDao(mContext);
        List<FeedPosition> list = positionDao.load().eq(FeedPositionTable.Columns.CODE, code)
                .eq(FeedPositionTable.Columns.NAME, name).eq(FeedPositionTable.Columns.CATEGORY, category).list();
        if (list.size() <= 0) {
            List<FeedPosition> listv = positionDao.listAll();
            int score = listv.size();
            FeedPosition position = new FeedPosition(code, name, category, score);
            return positionDao.insert(position);
        }


        return -1;

    }

    /**
     * Returns 0 without inserting when a matching feed already exists or the lookup finds several.
     * Otherwise it returns the insert id. The row's name comes from the title argument, or from
     * the item's "name" when that is null, as in pushFeedGroup.
     */
    public long pushSingleFeed(String code, String type, String title, Map<String, String> item, int s) {

        if (item == null || type == null || code == null)
            return -1;

        FeedDao feedDao = new FeedDao(mContext);

        String name = item.get("name");
        String ntitle = item.get("title");
        String encoding = item.get("encoding");
        String maintitle = item.get("maintitle");
        String subtitle = item.get("subtitle");
        String link = item.get("link");
        String favicon = item.get("favicon");
        String description = item.get("description");
        String description_short = item.get("description_short");
        String pubdate = item.get("pubdate");
        String image = item.get("image");
        String type2 = item.get("type");
        String timestamp = item.get("timestamp");
        String media = item.get("media");
        String created = item.get("created");
        String category = item.get("category");
        if (category == null)
            category = type;

        // "all" is stored as "news" here as well, matching pushFeedGroup.
        if (category != null && category.equals("all")) {
            category = "news";
        }

        item.get("readed");

        // category cannot be null here, because the type argument is checked above and is used
        // when the item has no category.
        Feed feed = new Feed(code, category.toLowerCase(), title);
        feed.setTitle(ntitle);
        feed.setLink(link);

        long id = 0;
        Feed oldf;
        try {
            oldf = feedDao.getByExample(feed);
        } catch (TooManyResultsException e) {
            return 0;
        }

        if (oldf != null)
            return 0;

        feed.setDescription(description);
        feed.setDescription_short(description_short);
        feed.setEncoding(encoding);
        feed.setFavicon(favicon);
        feed.setImage(image);
        feed.setMedia(media);
        feed.setName(title != null ? title : name);
        feed.setLink(link);
        feed.setType(type2);
        feed.setMaintitle(maintitle);
        feed.setPubdate(pubdate);
        feed.setReaded(false);
        feed.setReadcounter(0);
        feed.setSaved(false);
        feed.setSubtitle(subtitle);
        feed.setSeek(s);
        feed.setScore(100);

        // the map comes from Gson, so the tag entry holds a nested map
        LinkedTreeMap tagMap = null;
        try {
            Object tagObj = item.get("FeedsTag");
            if (tagObj != null)
                tagMap = (LinkedTreeMap) tagObj;
        } catch (Exception e) {

        }

        if (timestamp == null || timestamp.equals(""))
            timestamp = "0";

        try {
            feed.setTimestamp(Long.parseLong(timestamp));
        } catch (Exception e) {

        }

        try {
            feed.setCreated(df.parse(created));
        } catch (Exception e) {

        }

        // The insert and the tagging share one try block. If insert throws, id stays 0. If the tag
        // map lacks "tag", the exception comes after the insert, so the id is kept but no tags are
        // added.
        try {
            id = feedDao.insert(feed);
            if (tagMap != null) {
                String tagList = (String) tagMap.get("tag");
                // Tags are split on commas, and each is trimmed and lowercased and saved with the
                // whole lowercased list. For example, "Politics, Economy" adds "politics" and
                // "economy", each paired with "politics, economy".
                String[] tags = tagList.split(",");
                if (tags != null && tags.length > 0) {
                    for (String tag : tags) {
                        myTagsDao.addTag(feed.getCode(), feed.getCategory(), tag.trim().toLowerCase(),
                                tagList.toLowerCase());
                    }
                }
            }
        } catch (Exception e) {

        }

        return id;
    }

    /**
     * Parses the stored JSON array, default "[]", and lowercases each entry in place before
     * returning it.
     */
    public ArrayList<String> getOnlineCategories() {
        String data = appSharedPrefs.getString("OnlineCategories", "[]");

        Gson gson = new Gson();
        ArrayList<String> list = gson.fromJson(data, ArrayList.class);


        if (!list.isEmpty()) {
            for (int i = 0; i < list.size(); ++i) {
                String str = list.get(i).toLowerCase();
                list.set(i, str);

            }
        }


        return list;

    }

    public void saveOnlineCategories(String val) {

        prefsEditor.putString("OnlineCategories", val);
        prefsEditor.commit();

    }

    public void setLastTrendsJson(String trendsJson) {
        prefsEditor.putString("lastTrendJson", trendsJson);
        prefsEditor.commit();
    }

    public void setLastTrendsCodeJson(String trendsJson) {
        prefsEditor.putString("lastTrendCodeJson", trendsJson);
        prefsEditor.commit();
    }

    public String getLastTrendsCodeJson() {
        return appSharedPrefs.getString("lastTrendCodeJson", "");
    }


    public String getLastTrendsJson() {
        return appSharedPrefs.getString("lastTrendJson", "");
    }

    /**
     * Replaces the whole stored list with the lowercased entries of the array; it does not merge
     * with the old list. A null or empty array leaves the stored list untouched.
     */
    public void addToOnlineCategories(String[] catlist) {
        if (catlist == null || catlist.length == 0)
            return;

        ArrayList<String> olist = new ArrayList<String>();
        for (String item : catlist) {
            olist.add(item.toLowerCase());
        }

        String data = gson.toJson(olist, ArrayList.class);
        saveOnlineCategories(data);
    }

    /**
     * With more than four online categories, the result lists the country's active categories in
     * online order first, then the rest in the country's own order. For example, online [news,
     * sport, tech, music, art] and country [tech, local, news] give [news, tech, local]. With four
     * or fewer, the country list is used as it is.
     */
    public ArrayList<String> getCountryActiveCategories(String code) {
        if (code == null)
            return null;

        MyFeedDao myFeedDao = new MyFeedDao(mContext);
        List<String> catList = new MyCountryFeedDao(mContext).getActiveCategories(code);
        ArrayList<String> cList = new ArrayList<String>();
        ArrayList<String> oCats = getOnlineCategories();
        myFeedDao.getActiveCategory(code);

        if (oCats != null && !oCats.isEmpty() && oCats.size() > 4) {
            for (String item : oCats) {
                if (catList.contains(item)) {
                    cList.add(item);
                }
            }

            for (String item : catList) {
                if (!cList.contains(item)) {
                    cList.add(item);
                }
            }


        } else {
            cList.addAll(catList);
        }


        return cList;
    }


    /**
     * Returns the stored feed address, or a built-in default when none is saved.
     */
    public String getWordOfDayUrl() {
        return appSharedPrefs.getString("WordOfDayUrl",
                "http://feeds.feedburner.com/wordthink/vIYJ?format=xml");

    }


    public void setLastWod(String lastWod) {
        Settings.mlastWod = lastWod;
    }

    public String getLastWod() {
        return Settings.mlastWod;
    }

    /**
     * The fallback text comes from the app's string resources, so it follows the device language
     * until setDefaultWordOfDay stores a value.
     */
    public String getDefaultWordOfDay() {
        return appSharedPrefs.getString("DefaultWordOfDay", mContext.getString(R.string.word_of_the_day));

    }

    public void setDefaultWordOfDay(String de) {

        // Null or empty values are ignored, so the previous stored text or the resource default
        // stays in effect.
        if (de == null || de.equals(""))
            return;

        prefsEditor.putString("DefaultWordOfDay", de);
        prefsEditor.commit();
    }


    /**
     * Blank values are ignored, so an existing country is never cleared from here.
     */
    public void setUserCountry(String country) {
        if (country != null && !country.equals("")) {
            prefsEditor.putString("UserCountry", country);
            prefsEditor.commit();
        }
    }

    public String getUserCountry() {
        return appSharedPrefs.getString("UserCountry", null);
    }


    public void setUserState(String FbLocation) {
        if (FbLocation != null && !FbLocation.equals("")) {
            prefsEditor.putString("UserState", FbLocation);
            prefsEditor.commit();
        }
    }

    public String getUserState() {
        return appSharedPrefs.getString("UserState", null);
    }


    public int getUserInvitations() {
        return appSharedPrefs.getInt("UserInvitations", 0);
    }

    /**
     * Adds to the stored total rather than replacing it. For example, a stored 3 plus a call with
     * 2 gives 5.
     */
    public void setUserInvitations(int invitations) {
        prefsEditor.putInt("UserInvitations", invitations + getUserInvitations());
        prefsEditor.commit();


    }

    /**
     * Stored as an int flag; only the value 1 counts as enabled.
     */
    public boolean isUserRewardEnabled() {
        return (appSharedPrefs.getInt("UserRewardEnabled", 0) == 1);
    }

    public void setUserRewardEnabled(int activated) {
        prefsEditor.putInt("UserRewardEnabled", activated);
        prefsEditor.commit();
    }


    public int getUserReward() {
        return appSharedPrefs.getInt("UserReward", 5);
    }

    public void setUserReward(int reward) {
        prefsEditor.putInt("UserReward", reward);
        prefsEditor.commit();
    }


    public int getUserRewardThreshold() {
        return appSharedPrefs.getInt("UserRewardThreshold", 30);
    }

    public void setUserRewardThreshold(int reward) {
        prefsEditor.putInt("UserRewardThreshold", reward);
        prefsEditor.commit();
    }


    public void setUserCity(String city) {
        if (city != null && !city.equals("")) {
            prefsEditor.putString("UserCity", city);
            prefsEditor.commit();
        }
    }

    public String getUserCity() {
        return appSharedPrefs.getString("UserCity", null);
    }


    public void setUserDesc(String FbLocation) {
        if (FbLocation != null && !FbLocation.equals("")) {
            prefsEditor.putString("UserDesc", FbLocation);
            prefsEditor.commit();
        }
    }

    public String getUserDesc() {
        return appSharedPrefs.getString("UserDesc", null);
    }


    /**
     * A null nickname is stored as "", so the getter never returns null for it.
     */
    public void setUserNickname(String FbNickname) {
        if (FbNickname == null)
            FbNickname = "";

        prefsEditor.putString("UserNickname", FbNickname);
        prefsEditor.commit();
    }

    public String getUserNickname() {
        return appSharedPrefs.getString("UserNickname", "");
    }

    public void setAccountAccess(boolean access) {
        prefsEditor.putBoolean("AccountAccess", access);
        prefsEditor.commit();
    }


    /**
     * The null type asks AccountManager for accounts of every type. Any exception, such as a
     * missing permission, is logged, and the names gathered so far, possibly none, are returned.
     */
    public List<String> getUsetAccounts(Context context) {

        List<String> accounts = new ArrayList<String>();


        try {

            AccountManager accountmanager = AccountManager.get(context);
                /*
                 * Now, this below line will fetch you all accounts
                 * configured on your phone
                 */
            Account[] accountArray = accountmanager.getAccountsByType(null);

            for (Account ac : accountArray) {
                accounts.add(ac.name);
            }

        } catch (Exception e) {
            Log.i("Exception", "Exception:" + e);
        }


        return accounts;
    }


    public void setUserEmail(String FbLocation) {
        prefsEditor.putString("UserEmail", FbLocation);
        prefsEditor.commit();
    }


    public String getUserEmail() {
        return appSharedPrefs.getString("UserEmail", null);
    }


    public void setLastSelectedAvatar(String FbLocation) {
        prefsEditor.putString("LastSelectedAvatar", FbLocation);
        prefsEditor.commit();
    }


    public void setHostAvatar(String FbLocation) {
        prefsEditor.putString("HostAvatar", FbLocation);
        prefsEditor.commit();
    }

    public String getHostAvatar() {
        return appSharedPrefs.getString("HostAvatar", null);
    }

    /**
     * The file name is the SHA-1 of "avatar_" plus the stored email, followed by ".png". It
     * returns null when no email is stored or the email is empty.
     */
    public String getMyAvatarName() {
        String email = getUserEmail();
        String name = null;
        String id = null;

        if (email != null && !email.equals("")) {
            id = Utils.getRealSHA1("avatar_" + email);
            name = id + ".png";
        }

        return name;
    }

    public String getMyAvatarUrl() {
        return getHostAvatar();
    }

    public String getRegID() {
        return appSharedPrefs.getString("reg_id", "");

    }

    public void setRegID(String reg_id) {
        prefsEditor.putString("reg_id", reg_id);
        prefsEditor.commit();

    }

    public String getRegToken() {
        return appSharedPrefs.getString("reg_token", "");
    }

    public void setRegToken(String token) {
        prefsEditor.putString("reg_token", token);
        prefsEditor.commit();
    }

    public String getUserKey() {
        return appSharedPrefs.getString("UserKey", "");
    }

    /**
     * Finds the channel whose URL matches and stores the new hash on it. It returns the update
     * result, or -1 when no channel matches or several do.
     */
    public long updateStreamLastUpdate(String url, String hash) {

        MyCountryFeedDao channelDao = new MyCountryFeedDao(mContext);
        CountryFeed cf = new CountryFeed();
        cf.setUrl(url);
        CountryFeed ch;
        long id = -1;
        try {
            ch = channelDao.getByExample(cf);
            if (ch != null) {
                ch.setHash(hash);
                id = channelDao.update(ch);
            }
        } catch (TooManyResultsException e1) {

        }

        return id;
    }

    public int getReadFeedMAX() {
        return appSharedPrefs.getInt("FeedReadMAX", 50);

    }

    /**
     * Upserts one article matched by title, link and code, returning -1 when any required argument
     * is null. When exactly one row matches, it is updated in place with its read, saved and
     * counter state reset. When none matches, a new row is inserted with created set to now.
     */
    public long pushSingleFeedData(String code, String category, String mainCategory, String name,
                                   String url, String mtitle, String desc, String image, String pubdate, String timestamp, String encoding, String media, int is_sponsorised, int headline, int alert, String type) {

        if (name == null || url == null || category == null || code == null || desc == null || pubdate == null)
            return -1;

        FeedDao feedDao = new FeedDao(mContext);


        Feed oldf = null;
        Feed feed = new Feed();
        feed.setTitle(mtitle);
        feed.setLink(url);
        feed.setCode(code);
        try {
            oldf = feedDao.getByExample(feed);

        } catch (TooManyResultsException e2) {
            // When several rows match, all of them are deleted, oldf stays null, and the insert
            // below leaves a single row.
            try {
                List<Feed> fList = feedDao.listByExample(feed);
                for (Feed f : fList) {
                    feedDao.delete(f.getId());
                }

            } catch (TooManyResultsException e1) {
                return -1;
            }

        }


        try {
            if (oldf != null) {
                oldf.setTitle(mtitle);
                oldf.setLink(url);
                oldf.setCode(code);
                oldf.setDescription(desc);
                oldf.setImage(image);
                oldf.setPubdate(pubdate);
                oldf.setType(type);
                oldf.setMedia(media);

//Set timestamp
                try {
                    // In the update path a null or empty timestamp fails to parse, so the row
                    // keeps its previous timestamp.
                    oldf.setTimestamp(Long.parseLong(timestamp));
                } catch (Exception e) {

                }
                oldf.setSponsorised(is_sponsorised);
                oldf.setType(type);
                oldf.setCategory(category);
                oldf.setAdd_category(mainCategory);
                oldf.setMaintitle(name);
                oldf.setHeadline(headline);
                oldf.setAlert(alert);
                oldf.setReaded(false);
                oldf.setSaved(false);
                oldf.setReadcounter(0);

                try {
                    return feedDao.update(oldf);
                } catch (Exception e) {
                    return -1;
                }

            }

        } catch (TooManyResultsException e) {
            return -1;
        }

        // Constructor arguments are code, category and name. Unlike pushSingleFeed, the category
        // is stored exactly as passed, without lowercasing or mapping "all".
        Feed $feed = new Feed(code, category, name);
        $feed.setTitle(mtitle);

        $feed.setAdd_category(mainCategory);
        $feed.setDescription(desc);
        $feed.setDescription_short("");
        $feed.setEncoding(encoding);
        $feed.setFavicon("");
        $feed.setImage(image);
        $feed.setMedia(media);
        $feed.setName(name);
        $feed.setLink(url);
        $feed.setType(type);
        $feed.setHeadline(headline);
        $feed.setSponsorised(is_sponsorised);
        $feed.setAlert(alert);
        $feed.setMaintitle(name);
        $feed.setPubdate(pubdate);
        //Set timestamp
        if (timestamp == null || timestamp.equals(""))
            timestamp = "0";

        try {
            $feed.setTimestamp(Long.parseLong(timestamp));
        } catch (Exception e) {

        }

        $feed.setReaded(false);
        $feed.setSaved(false);
        $feed.setReadcounter(0);
        $feed.setCreated(new Date());

        return feedDao.insert($feed);

    }

    /**
     * Walks the country's active categories in the order getCountryActiveCategories gives and
     * flattens each category's sorted channels into maps. The seek value goes in as an Integer and
     * lastUpdate as a Date, so readers must cast accordingly.
     */
    public ArrayList<HashMap<String, Object>> getVerticalHomeBoardFeed(
            String code) {


        ArrayList<HashMap<String, Object>> feedList = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> item;
        List<CountryFeed> clist = null;


        ArrayList<String> cals = getCountryActiveCategories(code);

        int count = cals.size();
        for (int i = 0; i < count; ++i) {
            clist = getCountryFeedSorted(code, cals.get(i), 0);

            for (CountryFeed ch : clist) {
                item = new HashMap<String, Object>();

                String name = ch.getName();
                String url = ch.getUrl();
                String type = ch.getCategory();
                String channel_code = ch.getCode();
                String image_url = ch.getLogo();
                String hash = ch.getHash();
                Date lastUpdate = ch.lastUpdate;

                Integer position = ch.getPosition();
                int seek = ch.getSeek();

                item.put("feed_id", "" + ch.getFeed_id());
                item.put("name", name);
                item.put("category", type);
                item.put("code", channel_code);
                item.put("url", url);
                item.put("logo", image_url);
                item.put("hash", hash);
                item.put("seek", seek);
                item.put("position", position.toString());
                item.put("lastUpdate", lastUpdate);
                feedList.add(item);
            }



        }

        return feedList;

    }


    /**
     * Matches channels that are not disabled and have this feed id. getCountryFeed from offset 0
     * is tried only when listByExample returns null.
     */
    public List<CountryFeed> getCountryFeedByFeedId(long feedId) {


        MyCountryFeedDao channelDao = new MyCountryFeedDao(mContext);
        CountryFeed channelRequested = new CountryFeed();
        channelRequested.setFeed_id(feedId);
        channelRequested.setDisabled(false);
        List<CountryFeed> list = channelDao.listByExample(channelRequested);
        if (list == null)
            list = channelDao.getCountryFeed(channelRequested, 0);


        return list;

    }


    /**
     * A null category or "all" leaves the category unset, so channels of every category match. On
     * an SQLiteException, the helper drops and recreates the tables, and the earlier listByExample
     * result is kept.
     */
    public List<CountryFeed> getCountryFeedSorted(String code, String category, int offset) {

        MyCountryFeedDao channelDao = new MyCountryFeedDao(mContext);
        CountryFeed channelRequested = new CountryFeed();
        channelRequested.setCode(code);
        if (category != null && !category.equals("all"))
            channelRequested.setCategory(category);
        channelRequested.setDisabled(false);


        List<CountryFeed> list = channelDao.listByExample(channelRequested);

        try {
            list = channelDao.getCountryFeed(channelRequested, offset);

        } catch (SQLiteException e) {
            channelDao.getDbHelper(mContext).dropAndCreate(channelDao.getDbHelper(mContext).getWritableDatabase());
        }


        if (list == null)
            list = channelDao.getCountryFeed(channelRequested, offset);

        return list;

    }

    /**
     * Each id is expected to be a numeric String. Non-string or non-numeric ids throw, are logged
     * by the catch, and are skipped, while the other ids still produce maps.
     */
    public ArrayList<HashMap<String, Object>> getFeedChannelsFromIds(
            List clist) {

        ArrayList<HashMap<String, Object>> stations = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> item;


        for (Object id : clist) {
            try {
                List<CountryFeed> list = getCountryFeedByFeedId(Long.parseLong((String) id));
                if (list != null) {
                    for (CountryFeed ch : list) {

                        item = new HashMap<String, Object>();

                        item.put("id", "" + ch.getId());
                        item.put("feed_id", "" + ch.getFeed_id());
                        item.put("url", ch.getUrl());
                        item.put("category", ch.getCategory());
                        item.put("name", ch.getName());
                        item.put("hash", ch.getHash());
                        item.put("seek", ch.getSeek());
                        item.put("lastUpdate", ch.getLastUpdate());
                        stations.add(item);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        return stations;

    }

    /**
     * Produces the same map keys as getFeedChannelsFromIds, with id and feed_id as strings, for
     * the sorted channels of one code and category.
     */
    public ArrayList<HashMap<String, Object>> getFeedChannels(String code, String category) {

        ArrayList<HashMap<String, Object>> stations = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> item;

        List<CountryFeed> clist = getCountryFeedSorted(code, category, 0);
        for (CountryFeed ch : clist) {

            item = new HashMap<String, Object>();

            item.put("id", "" + ch.getId());
            item.put("feed_id", "" + ch.getFeed_id());
            item.put("url", ch.getUrl());
            item.put("category", ch.getCategory());
            item.put("name", ch.getName());
            item.put("hash", ch.getHash());
            item.put("seek", ch.getSeek());
            item.put("lastUpdate", ch.getLastUpdate());
            stations.add(item);
        }

        return stations;

    }

    /**
     * A null URL is ignored; the filename may be null and is passed straight to the DAO.
     */
    public void addFeedImage(String url, String filename, int type) {
        if (url == null)
            return;

        FeedImagesDao feedImgDao = new FeedImagesDao(mContext);

        FeedImages feedImg = new FeedImages(url, filename, type);
        feedImgDao.insert(feedImg);

    }

    /**
     * Same as the three-argument form but also records oldurl. Only a null url is rejected.
     */
    public void addFeedImage(String url, String oldurl, String filename, int type) {
        if (url == null)
            return;

        FeedImagesDao feedImgDao = new FeedImagesDao(mContext);


        FeedImages feedImg = new FeedImages(url, oldurl, filename, type);
        feedImgDao.insert(feedImg);

    }


    /**
     * Finds the feed whose link equals the first argument and stores the second argument as its
     * image. It returns the update result, or -1 when no feed or several feeds match.
     */
    public long upadateImageByUrl(String filename, String url) {

        FeedDao feedDao = new FeedDao(mContext);

        Feed feed = new Feed();
        feed.setLink(filename);

        try {
            feed = feedDao.getByExample(feed);
        } catch (TooManyResultsException e) {
            return -1;
        }
        if (feed != null) {
            feed.setImage(url);
            return feedDao.update(feed);
        } else
            return -1;


    }

    /**
     * Matches on the hash field, filled with the URL. When several rows match, the status of the
     * first listed row is returned. A null URL or no match gives 0.
     */
    public int getFeedImageStatus(String url) {
        if (url == null)
            return 0;

        FeedImagesDao feedImgDao = new FeedImagesDao(mContext);
        FeedImages feedImg = new FeedImages();
        feedImg.setHash(url);

        FeedImages userDb = null;

        try {
            userDb = feedImgDao.getByExample(feedImg);

            if (userDb != null) {

                return userDb.getStatus();
            }
        } catch (TooManyResultsException e) {

            List<FeedImages> users = feedImgDao.listByExample(feedImg);
            FeedImages feedimg = users.get(0);
            return feedimg.getStatus();

        }

        return 0;
    }

    /**
     * getStringSet exists only from API 11, so older devices always use the built-in Config set.
     */
    @SuppressLint("NewApi")
    public Set<String> getImagesBlacklist() {
        Set<String> list;
        if (Build.VERSION.SDK_INT < 11) {
            list = Config.IMG_BLACKLIST;
        } else {

            list = appSharedPrefs.getStringSet("ImagesBlacklist", Config.IMG_BLACKLIST);

        }
        return list;

    }

    public ArrayList<HashMap<String, Object>> getFeedAllHomeFeedGroupWithRelated(
            String code, String mcategory) {
        // Delegates with a null requestCode.
        return getFeedAllHomeFeedGroupWithRelated(code, null, mcategory);
    }

    /**
     * Builds one map per active category with code, category, feeds and headlines, and leaves out
     * categories whose feed list is empty. Up to six headlines are fetched with the flag true
     * first; if fewer than five come back, the query is repeated with false.
     */
    public ArrayList<HashMap<String, Object>> getFeedAllHomeFeedGroupWithRelated(
            String code, String requestCode, String mcategory) {
        boolean unReadedOnly = shouldHideReadFeed();

        MyFeedDao myFeedDao = new MyFeedDao(mContext);



        ArrayList<HashMap<String, Object>> catList;
        String category;
        ArrayList<String> cals = getCountryActiveCategories(code);

        catList = new ArrayList<HashMap<String, Object>>();

        int count = cals.size();


        for (int i = 0; i < count; ++i) {
            category = cals.get(i);


            Feed feed = new Feed();
            feed.setCode(code);
            feed.setCategory(category);
            Log.d(TAG, "getHomeFeedGroup: getListDESC: code: "
                    + code + " cat: " + category);




            FeedList<Feed> o_result = myFeedDao.getFeedListFromUnreadLastWithRelated(feed, 0, requestCode, mcategory);
            FeedList<Feed> feature = myFeedDao.getFeedHeadlineListFromUnreadLast(feed, 6, true);
            if(feature == null || feature.size() < 5) {
                feature = myFeedDao
                        .getFeedHeadlineListFromUnreadLast(feed, 6, false);
            }
            o_result.remove(feature);




            if (!o_result.isEmpty()) {
                Log.d(TAG, "o_result: " + o_result.size());
                HashMap<String, Object> curMap = new HashMap<String, Object>();
                curMap.put("code", code);
                curMap.put("category", category);
                curMap.put("feeds", o_result);
                curMap.put("headlines", feature);

                catList.add(curMap);

            }


        }


        return catList;

    }


    public ArrayList<HashMap<String, Object>> getFeedVerticalChannelsFromCategory(
            String code, String category, String mcategory) {

        return getFeedVerticalChannelsFromCategory(code, category, mcategory, null);
    }

    /**
     * Static cache shared by every caller, keyed by code plus "_" plus category. The
     * updateFeedCache methods refill it and the clear methods empty it.
     */
    static Map<String, List> FEED_CACHE = new HashMap<>();

    /**
     * Drops the entry for one code and category so that the next plain request queries the DAO
     * again.
     */
    public void clearFeedCacheByKey(String code, String category) {
        String key = code + "_" + category;

        if (FEED_CACHE.containsKey(key))
            FEED_CACHE.remove(key);
    }

    public void clearFeedCache() {
        FEED_CACHE.clear();
    }

    public ArrayList<HashMap<String, Object>> getFeedVerticalChannelsFromCategory(
            String code, String category, String mcategory, String searchQuery) {
        String key = code + "_" + category;
        // The cache is used only for plain requests and only when the cached list is non-empty. An
        // empty result is still stored below, but the next call queries again.
        if (searchQuery == null && (mcategory == null || mcategory.equals(""))
                && FEED_CACHE.containsKey(key) && !FEED_CACHE.get(key).isEmpty()) {
            return (ArrayList<HashMap<String, Object>>) FEED_CACHE.get(key);
        }



        MyFeedDao myFeedDao = new MyFeedDao(mContext);

        Feed feed = new Feed();
        feed.setCode(code);
        feed.setCategory(category);

        feed.setName(null);
        // An empty mcategory is treated like null and leaves the name filter unset.
        if (mcategory != null && !mcategory.isEmpty()){
            feed.setName(mcategory);
        }




         ArrayList<HashMap<String, Object>> o_result = myFeedDao.getFeedChannelListFromLastDESC(feed, 0, searchQuery);
        // Only a plain request, with no search query and no mcategory, overwrites the entry under
        // code + "_" + category.
        if(searchQuery == null && (mcategory == null || mcategory.isEmpty()))
            FEED_CACHE.put(key, o_result);

        return o_result;

    }

    /**
     * Forces a fresh DAO query for one code and category, and the plain request stores the result
     * back into the cache.
     */
    public void updateFeedCacheCat(String code, String cat) {
        clearFeedCacheByKey(code, cat);
        getFeedVerticalChannelsFromCategory(code, cat, null, null);
    }

    /**
     * Empties the cache for every code, then refills it only for this code's active categories.
     */
    public void updateFeedCache(String code) {
        clearFeedCache();
        ArrayList<String> cals = getCountryActiveCategories(code);
        for (String cat : cals) {
            getFeedVerticalChannelsFromCategory(code, cat, null, null);
        }
    }

    /**
     * Deletes the stored articles older than age days (PurgeService).
     */
    public void deleteOldFeeds(long age) {
        new MyFeedDao(mContext).deleteOld(age);
    }

    /**
     * Lists channels from read articles for the code, starting at offset 0.
     */
    public ArrayList<HashMap<String, Object>> getFeedVerticalChannelsReadFromCategory(
            String code) {
        MyFeedDao myFeedDao = new MyFeedDao(mContext);
        Feed feed = new Feed();
        feed.setCode(code);
        return myFeedDao.getFeedChannelListFromReadDESC(feed, 0);
    }


    /**
     * Looks for related articles by tags with the flag false first, and repeats with true only
     * when that returns null or nothing.
     */
    public FeedList<Feed> getFeedRelated(long id, String code, String category, String tags) {
        MyFeedDao myFeedDao = new MyFeedDao(mContext);
        Feed feed = new Feed();
        feed.setId(id);
        feed.setCode(code);
        feed.setTags(tags);
        feed.setCategory(category);

        FeedList<Feed> derived = myFeedDao
                .getFeedListFromTags(feed, false);
        if (derived == null || derived.isEmpty()) {
            derived = myFeedDao.getFeedListFromTags(
                    feed, true);
        }

        return derived;
    }

    /**
     * Returns the stored run number, default 1. When the stored value is below 1, the next value
     * is written but the old one is still returned; for example, a stored 0 writes 1 and returns
     * 0.
     */
    public synchronized long getCurrentRun() {

        long val = appSharedPrefs.getLong("CurrentRun", 1);
        if (val < 1) {
            updateCurrentRun(val);
        }
        return val;
    }


    /**
     * Stores the given value plus one, wrapping to 1 near Long.MAX_VALUE. The caller passes the
     * current value, not the new one.
     */
    public void updateCurrentRun(long val) {

        ++val;
        if (val >= Long.MAX_VALUE - 1)
            val = 1;

        prefsEditor.putLong("CurrentRun", val);
        prefsEditor.commit();
    }

    public void resetLastUpdate() {

        Calendar cal = Calendar.getInstance();
        // Calendar is lenient, so a negative hour rolls back into the previous day; for example,
        // 03:00 becomes 17:00 the day before. shouldUpdate then sees only 10 hours and returns
        // false.
        cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) - 10);
        long lastUpdate = cal.getTimeInMillis();
        prefsEditor.putLong("LastMessageDate", lastUpdate);
        prefsEditor.commit();


    }

    /**
     * Stores the current time, so shouldUpdate stays false for the next 17 hours.
     */
    public void setLastUpdate() {
        Calendar cal = Calendar.getInstance();
        long lastUpdate = cal.getTimeInMillis();
        prefsEditor.putLong("LastMessageDate", lastUpdate);
        prefsEditor.commit();


    }

    public long getLastUpdate() {

        // defaults to five days ago
        long timeMillis = Calendar.getInstance().getTimeInMillis() - (5L * 24 * 60 * 60 * 1000);
        return appSharedPrefs.getLong("LastMessageDate", timeMillis);
    }

    public boolean shouldUpdate() {

        long timeMillis = Calendar.getInstance().getTimeInMillis();
        // Integer division counts whole hours, so true requires at least 17 full hours. With the
        // default of five days ago the interval is 120, so a fresh install returns true.
        long interval = (timeMillis - getLastUpdate()) / (60 * 60 * 1000);
        return interval > 16;
    }

    public int getUnviewCount() {
        return appSharedPrefs.getInt("UnviewCount", 0);
    }

    /**
     * Adds count to the stored total; a negative count lowers it.
     */
    public void updateUnviewCount(int count) {
        prefsEditor.putInt("UnviewCount", getUnviewCount() + count);
        prefsEditor.commit();
    }

    /**
     * Returns the stored value and persists value plus one, so successive calls give consecutive
     * ids. For example, a stored N returns N and stores N + 1.
     */
    public long getSpecialBasefeedId() {
        long val = appSharedPrefs.getLong("SpecialBasefeedId", 99999990);
        prefsEditor.putLong("SpecialBasefeedId", val + 1);
        prefsEditor.commit();
        return val;


    }
}
