/*
 * Builds key/value request maps for a remote feed, media and comment backend, sends them through a
 * FeedAgent, and turns the replies into Settings updates, parsed lists or listener callbacks. Most
 * requests carry one of the three provider hashes computed in the constructor, and many also add
 * the user's email, registration id and nickname read from the shared Settings instance. Methods
 * that return a value run the request on the caller's thread and return FeedAgent's result
 * directly. Methods that take a listener start their own AsyncTaskLoader or AsyncTask and report
 * back on the main thread or, in a few cases, from the worker. Parsed lists are kept in mCountries
 * and mCountryMedia, and the nested adapters draw station, playlist and country rows into
 * ListViews.
 */
package com.sellenor.afriquelive.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.loader.content.AsyncTaskLoader;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnProfileUpdateListener;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListener;
import com.sellenor.afriquelive.models.BaseFeed;
import com.sellenor.afriquelive.models.CommentCounterResp;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.MessagesResponse;
import com.sellenor.afriquelive.models.UsersRequest;
import com.sellenor.afriquelive.net.FeedAgent;
import com.sellenor.afriquelive.services.UploadService;
import com.sellenor.afriquelive.uiutils.ImageLoader;
import com.sellenor.afriquelive.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns one Context, one Settings and one FeedAgent, all set in the constructor. It
 * must be built with a non-null Context: with null, every field stays null and the request methods
 * have no agent or settings to work with.
 */
@SuppressWarnings("rawtypes")
public class FeedManager
{

    /**
     * Callback used by getMetaData and postStreamMeta. It receives the code the request was made
     * for and the decoded META map, which is null when the reply carried no META string.
     */
    public interface MetaDataListener
    {
        void onMetaDataReceived(String code, Map<String, String> meta);
    }

    /**
     * Receives the raw reply of notifyAbuse, possibly null. It is called from that task's
     * background thread, not the main thread, so any UI work must be posted by the implementer.
     */
    public interface NotifyAbuseRequestListener
    {
        void onNotifyAbuse(Map<String, Object> result);
    }

    private static final String TAG = FeedManager.class.getName();

    private Settings mSettings;

    /**
     * The most recent station adapter made by loadRadios. refreshRadioList, showChatNotification
     * and notifyStationChange act on it and do nothing while it is null.
     */
    RadiosSpecialAdapter adapter = null;
    Gson mGson = new Gson();
    /**
     * Provider hashes fixed in the constructor. mProvider goes into most feed, like and metadata
     * requests, mProviderAfricaNews into profile and comment requests, and mMediaProvider into the
     * channel and country media listings.
     */
    private String mProvider;
    private String mProviderAfricaNews;
    private String mMediaProvider;

    private Context mContext;
    /**
     * Last country list built by getCountries. Many other request methods reset it to null, and
     * the media parsers replace it with an empty list, so its value depends on which method ran
     * last; loadCountries checks it before installing an adapter.
     */
    private ArrayList<HashMap<String, String>> mCountries;
    /**
     * Result of the last getCountryMedia or getProviderMediaLocal call that got a reply. When a
     * later call gets no reply, this earlier map is returned again unchanged.
     */
    private HashMap<String, Object> mCountryMedia;
    private FeedAgent mFeedAgent;

    /**
     * Each provider hash is produced by Utils.getRealSHA1 over the se_sa string resource followed
     * by one provider-specific resource, so the three values differ only through that second
     * resource.
     */
    public FeedManager(Context ctxt)
    {
        if (ctxt != null)
        {
            mProvider = Utils.getRealSHA1(ctxt.getString(R.string.se_sa)
                    + ctxt.getString(R.string.provider));

            mProviderAfricaNews = Utils.getRealSHA1(ctxt.getString(R.string.se_sa)
                    + ctxt.getString(R.string.an_provider));

            mMediaProvider = Utils.getRealSHA1(ctxt.getString(R.string.se_sa)
                    + ctxt.getString(R.string.media_provider));
            mFeedAgent = new FeedAgent(ctxt);
            mSettings = Settings.getInstance(ctxt);
            mContext = ctxt;
        }
    }

    /**
     * Runs on the caller's thread: sends a get_token request, copies each field present in the
     * reply into Settings, then calls listener.onGetToken(true). When FeedAgent returns null
     * nothing is stored and the listener is not called. The country code is saved as the last
     * request code before the request, whether or not it succeeds.
     */
    public void get_token(String countryCode, String email, final OnProfileUpdateListener listener)
    {

        HashMap<String, String> client_req = new HashMap<>();

        String country_code;
        country_code = countryCode;

        mSettings.getLastRequestCode();
        mSettings.getRegToken();

        mSettings.saveLastRequestCode(country_code);
        String name = mSettings.getUserNickname();
        // The name key is sent only when a non-empty nickname is already stored, so a user without
        // a nickname sends no name at all.
        if (name != null && !name.equals(""))
            client_req.put("name", name);

        client_req.put("provider", mProvider);

        // Both puts use the key provider, so this one replaces the value just set and the request
        // carries mProviderAfricaNews.
        client_req.put("provider", mProviderAfricaNews);

        client_req.put("country", country_code);
        client_req.put("channel", "radio");
        client_req.put("action", "get_token");
        client_req.put("email", email);
        // With no email, gen_email=1 is added while the email key still holds the null or empty
        // value passed in.
        if (email == null || email.equals(""))
        {
            client_req.put("gen_email", "1");
        }

        client_req.put("reg_id", mSettings.getRegID());

        // No task is started here; the call blocks until FeedAgent.getToken returns its parsed
        // reply map.
        LinkedTreeMap resp = mFeedAgent.getToken(client_req);

        if (resp != null)
        {
            // The token is stored, and the country added to the selected list, only when the reply
            // holds TOKEN. Every other field is applied on its own, so a partial reply updates
            // just the fields it contains.
            if (resp.containsKey("TOKEN"))
            {
                String TOKEN = (String) resp.get("TOKEN");
                mSettings.setRegToken(TOKEN);
                mSettings.addSelectedCountryList(country_code);
            }

            if (resp.containsKey("NICKNAME"))
            {
                String NICKNAME = (String) resp
                        .get("NICKNAME");

                mSettings.setUserNickname(NICKNAME);
            }

            if (resp.containsKey("USER_COUNTRY"))
            {
                String USER_COUNTRY = (String) resp
                        .get("USER_COUNTRY");

                mSettings.setUserCountry(USER_COUNTRY);
            }

            if (resp.containsKey("USER_STATE"))
            {
                String USER_STATE = (String) resp
                        .get("USER_STATE");

                mSettings.setUserState(USER_STATE);
            }

            if (resp.containsKey("USER_CITY"))
            {
                String USER_CITY = (String) resp
                        .get("USER_CITY");

                mSettings.setUserCity(USER_CITY);
            }

            if (resp.containsKey("USER_DESC"))
            {
                String USER_DESC = (String) resp
                        .get("USER_DESC");

                mSettings.setUserDesc(USER_DESC);
            }

            if (resp.containsKey("AVATAR"))
            {
                String AVATAR = (String) resp.get("AVATAR");
                mSettings.setHostAvatar(AVATAR);
            }

            // Numeric fields may arrive as Integer or as text: the cast is tried first and, if it
            // throws, the value is parsed as a String; if both fail the stored value is left as it
            // was. For example "5" fails the cast and then parses to 5.
            if (resp.containsKey("USER_INVITATIONS"))
            {
                try
                {
                    int USER_INVITATIONS = (Integer) resp.get("USER_INVITATIONS");
                    mSettings.setUserInvitations(USER_INVITATIONS);
                }
                catch (Exception e)
                {
                    try
                    {
                        int USER_INVITATIONS = Integer
                                .parseInt((String) resp.get("USER_INVITATIONS"));
                        mSettings.setUserInvitations(USER_INVITATIONS);
                    }
                    catch (Exception e1)
                    {

                    }
                }
            }

            // Same two-step Integer-then-String conversion as USER_INVITATIONS, feeding
            // setUserRewardEnabled with the resulting int.
            if (resp.containsKey("USER_INVITATION_REWARD"))
            {
                try
                {
                    int USER_INVITATION_REWARD = (Integer) resp
                            .get("USER_INVITATION_REWARD");
                    mSettings.setUserRewardEnabled(USER_INVITATION_REWARD);
                }
                catch (Exception e)
                {
                    try
                    {
                        int USER_INVITATION_REWARD = Integer
                                .parseInt((String) resp.get("USER_INVITATION_REWARD"));
                        mSettings.setUserRewardEnabled(USER_INVITATION_REWARD);
                    }
                    catch (Exception e1)
                    {

                    }
                }

            }

            if (resp.containsKey("USER_REWARD_THRESHOLD"))
            {

                try
                {
                    int USER_REWARD_THRESHOLD = (Integer) resp
                            .get("USER_REWARD_THRESHOLD");
                    mSettings.setUserRewardThreshold(USER_REWARD_THRESHOLD);
                }
                catch (Exception e)
                {
                    try
                    {
                        int USER_REWARD_THRESHOLD = Integer
                                .parseInt((String) resp.get("USER_REWARD_THRESHOLD"));
                        mSettings.setUserRewardThreshold(USER_REWARD_THRESHOLD);
                    }
                    catch (Exception e1)
                    {

                    }
                }
            }

            if (resp.containsKey("USER_REWARD"))
            {
                try
                {
                    int USER_REWARD = (Integer) resp
                            .get("USER_REWARD");
                    mSettings.setUserReward(USER_REWARD);
                }
                catch (Exception e)
                {
                    try
                    {
                        int USER_REWARD = Integer
                                .parseInt((String) resp.get("USER_REWARD"));
                        mSettings.setUserReward(USER_REWARD);
                    }
                    catch (Exception e1)
                    {

                    }
                }
            }

            // Reached whenever any reply map came back, even one without TOKEN, so true here only
            // means that a reply arrived.
            if (listener != null)
                listener.onGetToken(true);
        }
    }

    /**
     * Searches users matching the find text through the find_user endpoint. The UsersRequest built
     * by FeedAgent, possibly null, goes to onFindUsersProfile, after a request_failed toast when
     * it is null.
     */
    public void find_user_new(final String countryCode, final String email,
                              final String name, final String find,
                              final OnRemoteOperationListener listener)
    {
        final HashMap client_req = new HashMap<String, String>();

        client_req.put("name", name);
        client_req.put("provider", mProvider);
        client_req.put("country", countryCode);
        client_req.put("find", find);

        client_req.put("channel", "radio");
        client_req.put("action", "get_chat");
        client_req.put("email", email);

        // The loader is not registered with a LoaderManager: forceLoad runs loadInBackground on a
        // worker thread, and the overridden deliverResult then receives control on the main
        // thread. mResp carries the result from one thread to the other.
        new AsyncTaskLoader<Void>(mContext)
        {
            UsersRequest mResp;

            @Override
            public Void loadInBackground()
            {

                String url = "https://backend.example"
                        + "/feedcomments" + "/find_user";

                mResp = mFeedAgent.findUsersRequest(url, client_req);

                return null;
            }

            @Override
            public void deliverResult(Void resp)
            {
                // A null result still reaches the listener, so every listener of this method must
                // accept null.
                if (mResp == null)
                    Utils.showInfo(mContext, mContext.getString(R.string.request_failed));

                if (listener != null)
                    listener.onFindUsersProfile(mResp);
            }
        }.forceLoad();
    }

    /**
     * Fetches one user's public media for a room from pull_user_public_media. The reply text is
     * parsed by Gson into a MessagesResponse; a null reply leaves mResp null, which shows
     * request_failed and passes null to onCommentsResponse.
     */
    public void get_public_messages(final String countryCode,
                                    final String userKey, final String name, final String room,
                                    final OnRemoteOperationListener listener)
    {
        final HashMap client_req = new HashMap<String, String>();

        client_req.put("name", name);
        client_req.put("provider", mProvider);
        client_req.put("country", countryCode);
        client_req.put("room", room);

        client_req.put("channel", "radio");
        client_req.put("action", "get_public_profile");
        client_req.put("userkey", userKey);

        new AsyncTaskLoader<Void>(mContext)
        {
            MessagesResponse mResp;

            @Override
            public Void loadInBackground()
            {

                String url = "https://backend.example"
                        + "/feedcomments" + "/pull_user_public_media";

                String resp = mFeedAgent.genericRequestJson(url, client_req);
                if (resp != null)
                {
                    Gson gson = new Gson();
                    mResp = gson.fromJson(resp, MessagesResponse.class);
                }

                return null;
            }

            @Override
            public void deliverResult(Void resp)
            {
                if (mResp == null)
                    Utils.showInfo(mContext, mContext.getString(R.string.request_failed));

                if (listener != null)
                    listener.onCommentsResponse(mResp);
            }
        }.forceLoad();
    }

    /**
     * Runs on the caller's thread and requests articles for several base feeds at once. The ids
     * are sent as one JSON array string, so ids "12" and "40" become ["12","40"], and LIMIT and
     * OFFSET pass through as text. Returns null when there is no reply or it does not parse.
     */
    public List<Map<String, String>> getArticles(String[] baseFeedID, String countryCode,
                                                 String LIMIT, String OFFSET)
    {
        HashMap<String, String> client_req = new HashMap<String, String>();

        Gson gson = new Gson();
        String BASEFEED_IDS = gson.toJson(baseFeedID);
        List<Map<String, String>> result = null;

        client_req.put("provider", mProvider);
        client_req.put("BASEFEED_IDS", BASEFEED_IDS);
        client_req.put("LIMIT", LIMIT);
        client_req.put("OFFSET", OFFSET);
        client_req.put("code", countryCode);

        String resp = mFeedAgent.getArticles(client_req);

        if (resp != null)
            try
            {
                // Gson decodes into its own generic maps, so any numeric value in an article
                // arrives as a Double even though the declared element type is Map<String,
                // String>.
                result = gson.fromJson(resp, ArrayList.class);
            }
            catch (Exception e)
            {

                e.printStackTrace();
            }

        return result;
    }

    /**
     * Single-id form of getArticles: mediaID is wrapped in a one-element array, so "7" is sent as
     * ["7"], and the rest is identical.
     */
    public List<Map<String, String>> getArticles(String mediaID, String countryCode,
                                                 String LIMIT, String OFFSET)
    {
        HashMap<String, String> client_req = new HashMap<String, String>();

        Gson gson = new Gson();
        String BASEFEED_IDS = gson.toJson(new String[]{mediaID});
        List<Map<String, String>> result = null;

        client_req.put("provider", mProvider);
        client_req.put("BASEFEED_IDS", BASEFEED_IDS);
        client_req.put("LIMIT", LIMIT);
        client_req.put("OFFSET", OFFSET);
        client_req.put("code", countryCode);

        String resp = mFeedAgent.getArticles(client_req);

        if (resp != null)
            try
            {
                result = gson.fromJson(resp, ArrayList.class);
            }
            catch (Exception e)
            {

                e.printStackTrace();
            }

        return result;
    }

    /**
     * Pages through public media for a room. limit and offset go out as decimal text, e.g. 20 and
     * 40, and a null userKey is sent as an empty string so the key is always present. A parse
     * error is swallowed, leaving mResp null, which shows request_failed and passes null to
     * onCommentsResponse.
     */
    public void get_all_public_medias_new(final String countryCode,
                                          final String userKey, final String room, final int limit,
                                          final int offset, final OnRemoteOperationListener listener)
    {
        final HashMap client_req = new HashMap<String, String>();

        client_req.put("provider", mProvider);

        client_req.put("country", countryCode);
        client_req.put("room", room);

        client_req.put("channel", "radio");
        client_req.put("action", "pull_public_media");
        client_req.put("userkey", userKey == null ? "" : userKey);
        client_req.put("limit", limit + "");
        client_req.put("offset", offset + "");

        new AsyncTaskLoader<Void>(mContext)
        {
            MessagesResponse mResp;

            @Override
            public Void loadInBackground()
            {

                String url = "https://backend.example"
                        + "/feedcomments" + "/pull_public_media_al";

                String resp = mFeedAgent.genericRequestJson(url, client_req);
                if (resp != null)
                {
                    Gson gson = new Gson();
                    try
                    {
                        mResp = gson.fromJson(resp, MessagesResponse.class);
                    }
                    catch (Exception e)
                    {

                    }
                }

                return null;
            }

            @Override
            public void deliverResult(Void resp)
            {
                if (mResp == null)
                    Utils.showInfo(mContext, mContext.getString(R.string.request_failed));

                if (listener != null)
                    listener.onCommentsResponse(mResp);
            }
        }.forceLoad();
    }

    /**
     * Runs on the caller's thread and submits a new station with action ADDSTATION, returning
     * whatever string FeedAgent.submitStation produces.
     */
    public String submitRadio(String name, String countryCode, String desc, String genre, String url)
    {

        HashMap<String, String> client_req = new HashMap<String, String>();

        client_req.put("provider", mProvider);
        client_req.put("country", countryCode);
        client_req.put("name", name);
        client_req.put("desc", desc);
        client_req.put("genre", genre);
        client_req.put("url", url);

        client_req.put("action", "ADDSTATION");

        return mFeedAgent.submitStation(client_req);
    }

    /**
     * Returns the country list, preferring the JSON cached in Settings and fetching with
     * GETCOUNTRIES when the cache does not parse or Utils.shouldUpdateChannel judges the last
     * update stale. Accepted rows become maps with code, country and icon_url keys and are also
     * kept in mCountries. Returns null when neither the cache nor the fetch yields an array.
     */
    public ArrayList<HashMap<String, String>> getCountries()
    {
        HashMap<String, String> client_req = new HashMap<String, String>();
        JSONArray curObj = null;
        String countries = mSettings.getCountries();
        mSettings.getCountriesSignature();

        mCountries = null;
        try
        {
            // The cached text must be an object holding a COUNTRIES array; any JSON parse failure
            // leaves curObj null and forces the fetch below.
            JSONObject test = new JSONObject(countries);
            curObj = test.getJSONArray("COUNTRIES");
        }
        catch (JSONException e1)
        {

        }

        if (curObj == null
                || Utils.shouldUpdateChannel(mSettings.getLastCountryUpdate()))
        {
            client_req.put("provider", mProvider);
            client_req.put("action", "GETCOUNTRIES");

            JSONArray test = mFeedAgent.getCountries(client_req);
            if (test != null)
            {
                // The update time is recorded only when the fetch returned an array. A failed
                // fetch leaves the old cache in use, or null when there was none, and the next
                // call tries again.
                mSettings.setLastCountryUpdate();
                curObj = test;
            }

        }
        if (curObj != null)
        {
            int len = curObj.length();

            JSONObject tmp = null;
            mCountries = new ArrayList<HashMap<String, String>>();
            // idx counts only accepted rows, so skipped entries leave no gaps and add(idx, item)
            // always appends at the end.
            int idx = 0;
            for (int i = 0; i < len; i++)
            {
                try
                {
                    String code = null;
                    String country = null;
                    HashMap<String, String> item = null;

                    if (!curObj.isNull(i))
                    {
                        tmp = curObj.getJSONObject(i);
                        code = tmp.getString("code");
                        country = tmp.getString("country");
                        if (tmp.has("logo"))
                            tmp.getString("logo");
                        // A row is dropped when code is null or Default, when country is null or
                        // the text null, or when code is a1 or a2 in any letter case. For example
                        // code A1 is skipped while CM is kept.
                        if (code == null || code.equals("Default")
                                || country == null || country
                                .equalsIgnoreCase("null")
                                || (code != null && (code.equalsIgnoreCase("a1") || code
                                .equalsIgnoreCase("a2"))))
                        {
                            continue;
                        }
                        item = new HashMap<>();
                        item.put("code", code);
                        // The flag icon is looked up as a mipmap named after the lower-cased code,
                        // so CM resolves mipmap/cm. getIdentifier returns 0 when no such resource
                        // exists, and the id is stored as decimal text for CountryAdapter to parse
                        // back.
                        int iconID = mContext
                                .getResources()
                                .getIdentifier(
                                        mContext.getPackageName()
                                                + ":mipmap/" + code.toLowerCase(),
                                        null, null);
                        item.put("icon_url", iconID + "");
                        item.put("country", tmp.getString("country"));
                        try
                        {
                            if (mCountries != null)
                                mCountries.add(idx, item);
                            idx++;
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                catch (JSONException e)
                {
                    // A row that cannot be read ends the whole loop, so the list holds only the
                    // rows that came before it.
                    break;
                }
            }
        }

        return mCountries;
    }

    /**
     * Fetches a page of local feed channels with action GETLOCAL, but only when
     * Utils.shouldUpdateChannel accepts the last update date stored for this code; otherwise it
     * returns null without a request, so null means either not due or failed. Any GROUPS in the
     * reply are added to the online categories.
     */
    public BaseFeed getBaseFeedChannelsByCode(String Code, int offset, int limit)
    {

        String code = Code;
        if (code == null)
            return null;
        HashMap<String, String> client_req = new HashMap<String, String>();
        mCountries = null;
        client_req.put("provider", mMediaProvider);
        client_req.put("sig", "99488308277");
        client_req.put("OFFSET", ("" + offset));
        client_req.put("LIMIT", ("" + limit));
        client_req.put("country", code);
        // Code A1 is sent to the backend as a00, while the update-date check below still uses the
        // original A1.
        if (Code.equals("A1"))
            client_req.put("country", "a00");
        client_req.put("action", "GETLOCAL");

        if (Utils.shouldUpdateChannel(mSettings.getLastLocalFeedUpdateDate(code)))
        {
            BaseFeed resp = mFeedAgent.getBaseFeeds(client_req);
            if (resp != null)
            {
                String[] result = resp.getGROUPS();
                if (result != null && result.length > 0)
                    mSettings.addToOnlineCategories(result);
            }

            return resp;
        }

        return null;
    }

    /**
     * Same parameters and update-date gate as getBaseFeedChannelsByCode, but the reply is built by
     * FeedAgent.getAllBaseFeeds.
     */
    public BaseFeed getAllBaseFeedChannelsByCode(String Code, int offset, int limit)
    {

        String code = Code;
        if (code == null)
            return null;
        HashMap<String, String> client_req = new HashMap<String, String>();
        mCountries = null;
        client_req.put("provider", mMediaProvider);
        client_req.put("sig", "99488308277");
        client_req.put("OFFSET", ("" + offset));
        client_req.put("LIMIT", ("" + limit));
        client_req.put("country", code);
        if (Code.equals("A1"))
            client_req.put("country", "a00");
        client_req.put("action", "GETLOCAL");

        if (Utils.shouldUpdateChannel(mSettings.getLastLocalFeedUpdateDate(code)))
        {
            BaseFeed resp = mFeedAgent.getAllBaseFeeds(client_req);
            if (resp != null)
            {
                String[] result = resp.getGROUPS();
                if (result != null && result.length > 0)
                    mSettings.addToOnlineCategories(result);
            }

            return resp;
        }

        return null;
    }

    /**
     * Runs on the caller's thread and reports an item the user opened, with its metadata and the
     * registration id. Returns null without a request when countryCode is null.
     */
    public JSONObject notifyReading(String countryCode, String category,
                                    String title, String url, String desc, String media,
                                    String pubdate, String maintitle, String type)
    {
        String code = countryCode;
        if (code == null)
            return null;
        HashMap<String, String> client_req = new HashMap<String, String>();
        client_req.put("provider", mProvider);
        client_req.put("code", code);
        client_req.put("title", title);
        client_req.put("url", url);
        client_req.put("desc", desc);
        client_req.put("media", media);
        client_req.put("type", type);
        client_req.put("pubdate", pubdate);
        client_req.put("maintitle", maintitle);
        // category must be non-null, because it is lower-cased here before sending.
        client_req.put("category", category.toLowerCase());
        client_req.put("action", "NOTIFYREADING");
        client_req.put("reg_id", mSettings.getRegID());

        return mFeedAgent.notifyReading(client_req);
    }

    /**
     * Sends a NOTIFYTOPIC report; both code and topic must be non-empty, otherwise null is
     * returned and no request is made.
     */
    public JSONObject notifyTopic(String countryCode, String topic)
    {
        String code = countryCode;
        if (code == null || code.equals("") || topic == null || topic.equals(""))
            return null;
        HashMap<String, String> client_req = new HashMap<String, String>();
        client_req.put("provider", mProvider);
        client_req.put("code", code);
        client_req.put("topic", topic);
        client_req.put("action", "NOTIFYTOPIC");

        return mFeedAgent.notifyTopic(client_req);
    }

    /**
     * Fetches radio and TV lists for a code with GET_PROVIDER_MEDIA and turns each non-null array
     * row into a map of ten fixed string fields. With no reply, the previous mCountryMedia is
     * returned unchanged.
     */
    public HashMap<String, Object> getProviderMediaLocal(String Code)
    {
        String code = Code;
        if (code == null)
            return null;
        HashMap<String, String> client_req = new HashMap<String, String>();
        JSONArray radiosObj, tvObj;
        mCountries = null;
        client_req.put("CODE", code);
        client_req.put("ACTION", "GET_PROVIDER_MEDIA");
        client_req.put("provider", mMediaProvider);
        // Stored hits are sent only when they differ from the empty JSON object text {}.
        if (!mSettings.getHits().equals("{}"))
            client_req.put("HITS", mSettings.getHits());
        JSONObject resp = mFeedAgent.getCountryMedia(client_req);
        JSONObject tmp = null;
        if (resp != null)
        {
            // mCountries becomes an empty list here, unlike the methods that reset it to null.
            mCountries = new ArrayList<>();
            ArrayList<HashMap<String, String>> radios = null;
            ArrayList<HashMap<String, String>> tvs = null;

            // on a parse error the lists gathered so far are kept
            try
            {
                // getJSONArray throws when RADIOS or TV is missing, and so does getString for a
                // row lacking any of the ten fields. The catch below then keeps whatever was built
                // so far: for example, a missing TV key leaves radios filled and tvs null.
                radiosObj = resp.getJSONArray("RADIOS");

                if (radiosObj != null)
                {
                    radios = new ArrayList<>();
                    int len = radiosObj.length();
                    int idx = 0;
                    for (int i = 0; i < len; i++)
                    {
                        if (!radiosObj.isNull(i))
                        {
                            tmp = radiosObj.getJSONObject(i);

                            HashMap<String, String> item = new HashMap<>();
                            item.put("hits", tmp.getString("hits"));
                            item.put("shoucastID", tmp.getString("shoucastID"));
                            item.put("url", tmp.getString("url"));
                            item.put("genre", tmp.getString("genre"));
                            item.put("country", tmp.getString("country"));
                            item.put("description", tmp.getString("description"));
                            item.put("br", tmp.getString("br"));
                            item.put("mt", tmp.getString("mt"));
                            item.put("name", tmp.getString("name"));
                            item.put("image", tmp.getString("image"));
                            radios.add(idx++, item);
                        }

                    }
                }
                tvObj = resp.getJSONArray("TV");
                if (tvObj != null)
                {
                    tvs = new ArrayList<>();
                    int len = tvObj.length();
                    int idx = 0;
                    for (int i = 0; i < len; i++)
                    {
                        if (!tvObj.isNull(i))
                        {
                            tmp = tvObj.getJSONObject(i);
                            HashMap<String, String> item = new HashMap<>();
                            item.put("hits", tmp.getString("hits"));
                            item.put("shoucastID", tmp.getString("shoucastID"));
                            item.put("url", tmp.getString("url"));
                            item.put("genre", tmp.getString("genre"));
                            item.put("country", tmp.getString("country"));
                            item.put("description", tmp.getString("description"));
                            item.put("br", tmp.getString("br"));
                            item.put("mt", tmp.getString("mt"));
                            item.put("name", tmp.getString("name"));
                            item.put("image", tmp.getString("image"));

                            tvs.add(idx++, item);
                        }
                    }

                }
            }
            catch (JSONException e)
            {

            }
            mCountryMedia = new HashMap<>();
            mCountryMedia.put("radios", radios);
            mCountryMedia.put("tvs", tvs);
        }

        return mCountryMedia;
    }

    /**
     * Builds a GET_PROVIDER_MEDIA request keyed by PROVIDER, CODE and COUNTRY, with the code sent
     * in both of the last two, and returns the Media parsed by FeedAgent.getProviderMediaV2.
     */
    public Media getProviderMediaData(String code, int limit, int offset)
    {

        if (code == null)
            return null;
        HashMap<String, String> client_req = new HashMap<String, String>();
        mCountries = null;

        client_req.put("PROVIDER", mProvider);
        client_req.put("CODE", code);
        client_req.put("COUNTRY", code);

        // LIMIT and OFFSET are added only when positive, so limit 20 with offset 0 sends LIMIT=20
        // and no OFFSET key at all.
        if (limit > 0)
            client_req.put("LIMIT", limit + "");
        if (offset > 0)
            client_req.put("OFFSET", offset + "");
        client_req.put("ACTION", "GET_PROVIDER_MEDIA");

        if (!mSettings.getHits().equals("{}"))
            client_req.put("HITS", mSettings.getHits());

        return mFeedAgent.getProviderMediaV2(client_req);

    }

    /**
     * Same request as getProviderMediaData, with the reply parsed by FeedAgent.getProviderMedia
     * instead of the V2 variant.
     */
    public Media getProviderMedia(String Code, int limit, int offset)
    {

        String code = Code;
        if (code == null)
            return null;
        HashMap<String, String> client_req = new HashMap<String, String>();
        mCountries = null;
        client_req.put("PROVIDER", mProvider);
        client_req.put("CODE", code);
        client_req.put("COUNTRY", code);

        if (limit > 0)
            client_req.put("LIMIT", limit + "");
        if (offset > 0)
            client_req.put("OFFSET", offset + "");
        client_req.put("ACTION", "GET_PROVIDER_MEDIA");

        if (!mSettings.getHits().equals("{}"))
            client_req.put("HITS", mSettings.getHits());

        return mFeedAgent.getProviderMedia(client_req);

    }

    /**
     * Variant that sends the caller's provider string instead of mProvider; everything else
     * matches getProviderMedia(String, int, int).
     */
    public Media getProviderMedia(String provider, String Code, int limit, int offset)
    {

        String code = Code;
        if (code == null)
            return null;
        HashMap<String, String> client_req = new HashMap<String, String>();
        mCountries = null;
        client_req.put("PROVIDER", provider);
        client_req.put("CODE", code);
        client_req.put("COUNTRY", code);

        if (limit > 0)
            client_req.put("LIMIT", limit + "");
        if (offset > 0)
            client_req.put("OFFSET", offset + "");
        client_req.put("ACTION", "GET_PROVIDER_MEDIA");

        if (!mSettings.getHits().equals("{}"))
            client_req.put("HITS", mSettings.getHits());

        return mFeedAgent.getProviderMedia(client_req);

    }

    /**
     * Adds a RECENT key, whose value is the code itself, to an otherwise identical
     * GET_PROVIDER_MEDIA request.
     */
    public Media getRecentProviderMedia(String Code, int limit, int offset)
    {

        String code = Code;
        if (code == null)
            return null;
        HashMap<String, String> client_req = new HashMap<String, String>();
        mCountries = null;
        client_req.put("PROVIDER", mProvider);
        client_req.put("CODE", code);
        client_req.put("COUNTRY", code);
        client_req.put("RECENT", code);
        if (limit > 0)
            client_req.put("LIMIT", limit + "");
        if (offset > 0)
            client_req.put("OFFSET", offset + "");
        client_req.put("ACTION", "GET_PROVIDER_MEDIA");

        if (!mSettings.getHits().equals("{}"))
            client_req.put("HITS", mSettings.getHits());

        return mFeedAgent.getProviderMedia(client_req);

    }

    /**
     * Fetches radios, TV channels and news feeds for a country with GETMEDIA, sending the stored
     * media signature for this code as sig. Each present array is converted row by row, and each
     * kept entry records its index in the source array as position. The result map has keys
     * radios, feeds and tvs, any of which may be null; without a reply the previous mCountryMedia
     * is returned.
     */
    public HashMap<String, Object> getCountryMedia(String Code)
    {

        String code = Code;
        // mSettings is also checked because it stays null when the manager was built with a null
        // context.
        if (code == null || mSettings == null)
            return null;
        HashMap<String, String> client_req = new HashMap<String, String>();
        String localFeedsSig;
        JSONArray radiosObj = null, feedsObj = null, tvObj = null;
        JSONObject test;
        mSettings.getCountryMedia(code);
        localFeedsSig = mSettings.getCountryMediaSignature(code);
        mCountries = null;
        client_req.put("provider", mMediaProvider);
        client_req.put("sig", localFeedsSig);
        client_req.put("country", code);
        client_req.put("action", "GETMEDIA");
        JSONObject resp = mFeedAgent.getCountryMedia(client_req);

        if (resp != null)
        {
            int len = 0;

            mCountries = new ArrayList<HashMap<String, String>>();

            ArrayList<HashMap<String, String>> radios = null;
            ArrayList<HashMap<String, String>> tvs = null;
            List<CountryFeed> feeds = null;

            // on a parse error the lists gathered so far are kept
            try
            {

                // Each array is optional: the has() checks avoid the exception getJSONArray throws
                // for a missing key, leaving that list null.
                if (resp.has("RADIOS"))
                {
                    radiosObj = resp.getJSONArray("RADIOS");
                }
                if (resp.has("FEEDS"))
                {
                    feedsObj = resp.getJSONArray("FEEDS");
                }
                if (resp.has("TVS"))
                {
                    tvObj = resp.getJSONArray("TVS");
                }
                // fallback TV channels used when the response has none
                test = new JSONObject("{"
                        + "    \"TVS\":"
                        + "["
                        + "            { "
                        + "           \"hits\":\"0\","
                        + "\"shoucastID\":null,"
                        + "\"url\":\"rtmp://cp86438.live.edgefcs.net/live/livestream6_217@41509\","
                        + "\"genre\":\"g133\","
                        + "\"country\":\"CM\","
                        + "\"description\":\"\","
                        + "\"mt\":\"tv\","
                        + "\"image\":\"\","
                        + "\"reliability\":\"96\","
                        + "\"format\":\"rtmp\","
                        + "\"br\":\"32\","
                        + "\"name\":\"Africa-Tv\""
                        + "},"
                        + "{ "
                        + "           \"hits\":\"0\","
                        + "\"shoucastID\":null,"
                        + "\"url\":\"http://esiptv.tn:7500/live/2014/2014/1035.ts\","
                        + "\"genre\":\"g133\","
                        + "\"country\":\"CM\","
                        + "\"description\":\"\","
                        + "\"mt\":\"tv\","
                        + "\"image\":\"\","
                        + "\"reliability\":\"96\","
                        + "\"format\":\"rtmp\","
                        + "\"br\":\"32\","
                        + "\"name\":\"TVCONTINENTAL\""
                        + "},"
                        + "{ "
                        + "           \"hits\":\"0\","
                        + "\"shoucastID\":null,"
                        + "\"url\":\"http://esiptv.tn:7500/live/2014/2014/1050.ts\","
                        + "\"genre\":\"g133\","
                        + "\"country\":\"CM\","
                        + "\"description\":\"\","
                        + "\"mt\":\"tv\","
                        + "\"image\":\"\","
                        + "\"reliability\":\"96\","
                        + "\"format\":\"rtmp\","
                        + "\"br\":\"32\","
                        + "\"name\":\"Africa-News\""
                        + "},"
                        + "{ "
                        + "           \"hits\":\"0\","
                        + "\"shoucastID\":null,"
                        + "\"url\":\"http://live.softiptv.com:9900/live/525/525/4193.ts\","
                        + "\"genre\":\"g133\","
                        + "\"country\":\"CM\","
                        + "\"description\":\"\","
                        + "\"mt\":\"tv\","
                        + "\"image\":\"\","
                        + "\"reliability\":\"96\","
                        + "\"format\":\"rtmp\","
                        + "\"br\":\"32\","
                        + "\"name\":\"AFR-Euronews\""
                        + "}           ]}");

                // Only the presence of the TVS key decides: a reply holding an empty TVS array
                // keeps it, and the fallback list is not used.
                if (tvObj == null && test.has("TVS"))
                    tvObj = test.getJSONArray("TVS");

                if (radiosObj != null)
                {
                    JSONObject tmp2 = null;
                    len = radiosObj.length();
                    int idx = 0;
                    radios = new ArrayList<>();
                    for (int i = 0; i < len; i++)
                    {

                        HashMap<String, String> item1 = null;
                        if (!radiosObj.isNull(i))
                        {
                            tmp2 = radiosObj.getJSONObject(i);
                            try
                            {
                                item1 = new HashMap<>();

                                item1.put("hits", tmp2.getString("hits"));
                                item1.put("shoucastID", tmp2.getString("shoucastID"));
                                item1.put("url", tmp2.getString("url"));
                                item1.put("genre", tmp2.getString("genre"));
                                item1.put("country", tmp2.getString("country"));
                                item1.put("description", tmp2.getString("description"));
                                item1.put("br", tmp2.getString("br"));
                                item1.put("mt", tmp2.getString("mt"));
                                item1.put("name", tmp2.getString("name"));
                                // image is optional for radios, so a radio row without it is kept
                                // with no image key, whereas a TV row without image throws inside
                                // its try and is skipped.
                                if (tmp2.has("image"))
                                {
                                    item1.put("image", tmp2.getString("image"));
                                }
                                // position is the index in the source array, not in the kept list:
                                // if the row at 2 is skipped, the next kept radio still reports 3.
                                item1.put("position", "" + i);
                                radios.add(idx++, item1);
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                if (tvObj != null)
                {
                    JSONObject tmp2 = null;
                    len = tvObj.length();
                    int idx = 0;
                    tvs = new ArrayList<>();
                    for (int i = 0; i < len; i++)
                    {

                        HashMap<String, String> item1 = null;
                        if (!tvObj.isNull(i))
                        {

                            tmp2 = tvObj.getJSONObject(i);
                            try
                            {
                                item1 = new HashMap<>();

                                item1.put("hits", tmp2.getString("hits"));
                                item1.put("shoucastID", tmp2.getString("shoucastID"));
                                item1.put("url", tmp2.getString("url"));
                                item1.put("genre", tmp2.getString("genre"));
                                item1.put("country", tmp2.getString("country"));
                                item1.put("description", tmp2.getString("description"));
                                item1.put("br", tmp2.getString("br"));
                                item1.put("mt", tmp2.getString("mt"));
                                item1.put("name", tmp2.getString("name"));
                                item1.put("image", tmp2.getString("image"));
                                item1.put("position", i + "");
                                tvs.add(idx++, item1);
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }

                    }
                }
                if (feedsObj != null)
                {
                    JSONObject tmp2 = null;
                    len = feedsObj.length();

                    feeds = new ArrayList<>();
                    CountryFeed countryFeed = null;
                    int idx = 0;
                    for (int i = 0; i < len; i++)
                    {

                        if (!feedsObj.isNull(i))
                        {

                            tmp2 = feedsObj.getJSONObject(i);
                            try
                            {
                                countryFeed = new CountryFeed();
                                // feed_id, disabled and seek are each read in their own try, so a
                                // missing or malformed value leaves the CountryFeed default; the
                                // other fields are required, and a row lacking one is skipped.
                                try
                                {
                                    countryFeed.setFeed_id(tmp2.getLong("feed_id"));
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    countryFeed.setDisabled(tmp2.getBoolean("disabled"));
                                }
                                catch (Exception e)
                                {
                                }
                                countryFeed.setWebsite(tmp2.getString("website"));
                                countryFeed.setLogo(tmp2.getString("logo"));
                                countryFeed.setLanguage(tmp2.getString("language"));
                                countryFeed.setName(tmp2.getString("name"));
                                countryFeed.setCountry(tmp2.getString("country"));
                                // Both country and code take the country field, and both feedUrl
                                // and url take feedUrl.
                                countryFeed.setCode(tmp2.getString("country"));
                                countryFeed.setFeedUrl(tmp2.getString("feedUrl"));
                                countryFeed.setUrl(tmp2.getString("feedUrl"));
                                countryFeed.setCategory(tmp2.getString("category"));

                                countryFeed.setPosition(i);
                                try
                                {
                                    // seek is read as text and parsed, so a stored 15 or "15" both
                                    // give 15, while a value such as "abc" leaves the default.
                                    countryFeed.setSeek(Integer.parseInt(tmp2.getString("seek")));
                                }
                                catch (Exception e)
                                {
                                }

                                feeds.add(idx, countryFeed);

                                idx++;
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }

                        }

                    }
                }
            }
            catch (JSONException e)
            {

            }

            mCountryMedia = new HashMap<>();
            mCountryMedia.put("radios", radios);
            mCountryMedia.put("feeds", feeds);
            mCountryMedia.put("tvs", tvs);
        }

        return mCountryMedia;
    }

    /**
     * Static, so shared by all instances. mLastMetalistener is the listener of the latest
     * getMetaData call and is reused by postStreamMeta. MetaDB is a synchronized view over
     * mMetaMap holding entries merged from every metadata reply; reads and writes should go
     * through MetaDB, since mMetaMap itself is a plain HashMap.
     */
    static MetaDataListener mLastMetalistener;
    static Map<String, String> mMetaMap = new HashMap<String, String>();
    static Map<String, String> MetaDB = Collections.synchronizedMap(mMetaMap);

    /**
     * Asks get_metadata for one code; the reply's META value is itself a JSON object string that
     * is decoded into a map, merged into MetaDB on the main thread and handed to the listener. The
     * listener is also stored in mLastMetalistener, replacing any earlier one. A null code returns
     * at once without a request.
     */
    public void getMetaData(final String code, final MetaDataListener listener)
    {

        if (code == null)
            return;
        mLastMetalistener = listener;

        final HashMap<String, String> client_req = new HashMap<>();

        client_req.put("provider", mProvider);
        client_req.put("email", mSettings.getUserEmail());
        client_req.put("code", code);

        AsyncTask<String, String, String> doConnect = new AsyncTask<String, String, String>()
        {

            Map<String, Object> mResp;
            Map<String, String> meta;

            @SuppressWarnings("unchecked")
            @Override
            protected String doInBackground(String... params)
            {
                String url = "https://backend.example"
                        + "/feedcomments" + "/get_metadata";

                // A missing META key or a null META value leaves meta null, which the listener
                // then receives.
                mResp = mFeedAgent.genericRequest(url, client_req);
                if (mResp != null && mResp.containsKey("META"))
                {
                    String metaJson = (String) mResp.get("META");
                    if (metaJson != null)
                    {
                        Gson gson = new Gson();

                        // Gson fills the map with whatever JSON types the META object holds; only
                        // the declared type says the values are strings.
                        this.meta = (HashMap<String, String>) gson.fromJson(metaJson,
                                HashMap.class);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(String result)
            {
                // Results are dropped when the manager has no context or its context has no
                // application context; then MetaDB is not updated either.
                if (mContext == null)
                    return;

                if (mContext.getApplicationContext() == null)
                    return;
                if (meta != null && !meta.isEmpty())
                    MetaDB.putAll(meta);
                if (listener != null)
                    listener.onMetaDataReceived(code, meta);

            }
        };
        // on API 11+ run on the thread pool so tasks execute in parallel
        if (Build.VERSION.SDK_INT >= 11)
            doConnect.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        else
            doConnect.execute(new String[0]);

    }

    /**
     * Returns the MetaDB entry for code, or null when no metadata reply has included that key yet.
     */
    public String getMetaStreamTitle(String code)
    {
        return MetaDB.get(code);
    }

    /**
     * Reports the now-playing title of a station to update_metadata, tagged with the last selected
     * country code. Nothing is sent when name or streamTitle is null or empty or url is null. A
     * reply with META is merged into MetaDB and forwarded to mLastMetalistener; a reply without
     * META triggers a fresh getMetaData for the same code, which registers mLastMetalistener
     * again.
     */
    public void postStreamMeta(String name, String url, String streamTitle, String streamUrl)
    {

        if (name == null || name.equals("") || url == null || streamTitle == null
                || streamTitle.equals(""))
            return;

        final HashMap<String, String> client_req = new HashMap<>();

        // The code comes from the last selected country in Settings, not from a parameter, and the
        // same value is passed to the listener or to getMetaData in the callback.
        final String code = Settings.getInstance(mContext).getLastSelectedCode();

        client_req.put("provider", mProvider);
        client_req.put("email", mSettings.getUserEmail());
        client_req.put("StationName", name);
        client_req.put("StreamTitle", streamTitle);
        client_req.put("StreamUrl", streamUrl);
        client_req.put("code", code);
        client_req.put("url", url);

        AsyncTask<String, String, String> doConnect = new AsyncTask<String, String, String>()
        {

            Map<String, Object> mResp;

            @Override
            protected String doInBackground(String... params)
            {
                String backendurl = "https://backend.example"
                        + "/feedcomments" + "/update_metadata";

                mResp = mFeedAgent.genericRequest(backendurl, client_req);

                return null;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(String result)
            {
                if (mContext == null)
                    return;
                if (mContext.getApplicationContext() == null)
                    return;

                if (mResp != null)
                {
                    // A null reply does nothing further; only a non-null reply lacking META leads
                    // to the follow-up getMetaData call.
                    if (mResp.containsKey("META"))
                    {
                        String metaJson = (String) mResp.get("META");
                        if (metaJson != null)
                        {
                            Gson gson = new Gson();

                            Map<String, String> meta2 = gson.fromJson(metaJson,
                                    HashMap.class);
                            if (meta2 != null && !meta2.isEmpty())
                                MetaDB.putAll(meta2);

                            // Replies are forwarded to whichever listener made the latest
                            // getMetaData call, which may belong to a different screen than the
                            // one that posted.
                            if (mLastMetalistener != null)
                                mLastMetalistener.onMetaDataReceived(code, meta2);
                        }
                    }
                    else
                        getMetaData(code, mLastMetalistener);
                }

            }
        };
        // on API 11+ run on the thread pool so tasks execute in parallel
        try
        {
            // Any exception from starting the task is ignored, so in that case the title is simply
            // not sent.
            if (Build.VERSION.SDK_INT >= 11)
                doConnect.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            else
                doConnect.execute(new String[0]);
        }
        catch (Exception e)
        {
        }

    }

    /**
     * Interface with no methods; postComment and postGeneralComment accept it as a parameter but
     * do not call it.
     */
    public interface PostCommentRequestListener
    {

    }

    /**
     * Uploads the avatar and profile fields through FeedAgent.postAvatar on a background task.
     * Success needs RESP equal to OK and a non-empty PROFILE map; then the avatar and nickname are
     * stored and listener.onProfileUpdate(true) runs on the worker thread. Every other outcome, a
     * PROFILE that is not a map included, ends in a request_failed toast posted to the main looper
     * without calling the listener.
     */
    @SuppressLint("NewApi")
    public void postAvatar(final String code, final String email,
                           final String name, final String avatar, final String desc,
                           final String city, final String state, final String country,
                           final OnProfileUpdateListener listener)
    {

        final HashMap<String, String> client_req = new HashMap<>();

        client_req.put("provider", mProvider);
        client_req.put("provider", mProviderAfricaNews);

        // Null email and name become empty strings; avatar, description and location fields are
        // sent exactly as given.
        client_req.put("email", email == null ? "" : email);
        client_req.put("name", name == null ? "" : name);

        client_req.put("avatar", avatar);

        client_req.put("country", code);

        client_req.put("reg_id", mSettings.getRegID());

        client_req.put("user_desc", desc);
        client_req.put("user_city", city);
        client_req.put("user_state", state);
        client_req.put("user_country", country);

        // The device's language code, for example fr, is sent as lang.
        client_req.put("lang", Locale.getDefault().getLanguage());

        AsyncTask<String, String, String> doConnect = new AsyncTask<String, String, String>()
        {
            HashMap<String, Object> mResp;

            @Override
            protected String doInBackground(String... params)
            {
                mResp = mFeedAgent.postAvatar(client_req, avatar);
                if (mResp != null && !mResp.isEmpty() &&
                        mResp.containsKey("RESP"))
                {

                    String resp = (String) mResp.get("RESP");

                    if (resp != null && resp.equals("OK"))
                    {

                        if (mResp.containsKey("PROFILE"))
                        {
                            try
                            {
                                Map profile = (Map) mResp.get("PROFILE");

                                if (profile != null && !profile.isEmpty())
                                {
                                    if (profile.containsKey("avatar"))
                                    {
                                        mSettings.setHostAvatar((String) profile
                                                .get("avatar"));
                                        mSettings.setLastSelectedAvatar(null);
                                    }
                                    if (profile.containsKey("name"))
                                    {
                                        String mName = (String) profile
                                                .get("name");
                                        // The nickname is saved, and PlayerActivity sent private
                                        // message 601 if it is running, only when the server
                                        // echoes exactly the requested name; otherwise the
                                        // nickname_not_available message is shown on the main
                                        // looper, and the update is still reported as true.
                                        if (mName != null && mName.equals(name))
                                        {
                                            mSettings.setUserNickname(name);
                                            if (PlayerActivity.instance != null)
                                                PlayerActivity.instance.sendPrivateMessage(601, null);
                                        } else
                                            new Handler(Looper.getMainLooper()).post(new Runnable()
                                            {

                                                @Override
                                                public void run()
                                                {
                                                    Utils.showInfo(mContext, mContext
                                                            .getString(R.string.nickname_not_available));
                                                }
                                            });

                                    }
                                    if (listener != null)
                                        listener.onProfileUpdate(true);
                                    // Returning here skips the request_failed toast below, which
                                    // every other path reaches.
                                    return null;

                                }
                            }
                            catch (ClassCastException e)
                            {
                            }

                        }
                    }
                }
                // The toast is posted to the main looper because this code still runs on the
                // worker thread.
                try
                {
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            Utils.showInfo(mContext, mContext
                                    .getString(R.string.request_failed));
                        }
                    });
                }
                catch (Exception e)
                {
                }

                return null;
            }
        };

        if (Build.VERSION.SDK_INT >= 11)
            doConnect.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        else
            doConnect.execute(new String[0]);

    }

    /**
     * Loads the signed-in user's profile from get_profile. A null code or email reports
     * onGetProfile(null) at once without a request. A null or empty reply shows request_failed,
     * and the reply, possibly null, is always passed to onGetProfile.
     */
    @SuppressWarnings("unchecked")
    public void get_profile(String code, String email,
                            final OnRemoteOperationListener listener)
    {

        if (code == null || email == null)
        {
            if (listener != null)
                listener.onGetProfile(null);
            return;
        }
        final HashMap<String, String> client_req = new HashMap<>();
        String name = mSettings.getUserNickname();
        if (name != null && !name.equals(""))
            client_req.put("name", name);
        client_req.put("provider", mProvider);
        client_req.put("provider", mProviderAfricaNews);
        client_req.put("country", code);
        client_req.put("channel", "radio");
        client_req.put("action", "get_profile");
        client_req.put("email", email);
        client_req.put("reg_id", mSettings.getRegID());

        new AsyncTaskLoader<Void>(mContext)
        {
            Map<?, ?> mResp;

            @Override
            public Void loadInBackground()
            {
                String url = "https://backend.example"
                        + "/feedcomments" + "/get_profile";

                mResp = mFeedAgent.genericRequest(url, client_req);
                // Settings are written here on the worker thread, before deliverResult hands the
                // reply on, so the listener already sees the new token, nickname, avatar and
                // location values.
                if (mResp != null)
                {
                    if (mResp.containsKey("TOKEN"))
                    {
                        String TOKEN = (String) mResp
                                .get("TOKEN");
                        mSettings.setRegToken(TOKEN);
                    }

                    if (mResp.containsKey("NICKNAME"))
                    {
                        String NICKNAME = (String) mResp
                                .get("NICKNAME");

                        mSettings.setUserNickname(NICKNAME);
                    }

                    if (mResp.containsKey("AVATAR"))
                    {
                        String AVATAR = (String) mResp
                                .get("AVATAR");

                        mSettings.setHostAvatar(AVATAR);
                    }

                    if (mResp.containsKey("USER_COUNTRY"))
                    {
                        String USER_COUNTRY = (String) mResp
                                .get("USER_COUNTRY");

                        mSettings.setUserCountry(USER_COUNTRY);
                    }

                    if (mResp.containsKey("USER_STATE"))
                    {
                        String USER_STATE = (String) mResp
                                .get("USER_STATE");

                        mSettings.setUserState(USER_STATE);
                    }

                    if (mResp.containsKey("USER_CITY"))
                    {
                        String USER_CITY = (String) mResp
                                .get("USER_CITY");

                        mSettings.setUserCity(USER_CITY);
                    }

                    if (mResp.containsKey("USER_DESC"))
                    {
                        String USER_DESC = (String) mResp
                                .get("USER_DESC");

                        mSettings.setUserDesc(USER_DESC);
                    }
                }
                return null;
            }

            @Override
            public void deliverResult(Void resp)
            {
                if (mResp == null || mResp.isEmpty())
                    Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
                else
                {
                    if (mResp.containsKey("RESP"))
                    {
                        mResp.get("RESP").equals("OK");
                    }
                }

                if (listener != null)
                    listener.onGetProfile(mResp);
            }
        }.forceLoad();
    }

    /**
     * Fetches another user's public profile by userKey. Unlike get_profile it stores nothing, and
     * only passes the reply, possibly null, to onGetPublicProfile after a request_failed toast for
     * a null or empty reply.
     */
    @SuppressWarnings("unchecked")
    public void get_public_profile(final String country, final String userKey, final String name,
                                   final OnRemoteOperationListener listener)
    {

        final HashMap<String, String> client_req = new HashMap<>();

        client_req.put("name", name);
        client_req.put("provider", mProvider);
        client_req.put("country", country);
        client_req.put("channel", "radio");
        client_req.put("action", "get_public_profile");
        client_req.put("userkey", userKey);

        new AsyncTaskLoader<Void>(mContext)
        {
            Map<?, ?> mResp;

            @Override
            public Void loadInBackground()
            {
                String url = "https://backend.example"
                        + "/feedcomments" + "/get_public_profile";

                mResp = mFeedAgent.genericRequest(url, client_req);

                return null;
            }

            @Override
            public void deliverResult(Void resp)
            {
                if (mResp == null || mResp.isEmpty())
                    Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
                else
                {

                    if (mResp.containsKey("RESP"))
                    {
                        mResp.get("RESP").equals("OK");
                    }
                }

                if (listener != null)
                    listener.onGetPublicProfile(mResp);
            }
        }.forceLoad();
    }

    /**
     * Records a played station: on the loader's worker thread it first saves name and url as the
     * last listened station through MyStationDao and posts event 704 to FragmentsController, then
     * sends update_playlist with count 1. The reply is ignored. The method is synchronized only
     * while it builds and starts the loader, not during the background work.
     */
    public synchronized void postPlaylist(final String name, final String url)
    {

        final HashMap<String, String> client_req = new HashMap<>();

        client_req.put("provider", mProvider);
        client_req.put("email", mSettings.getUserEmail());

        client_req.put("name", name);
        client_req.put("count", "1");
        client_req.put("url", url);

        client_req.put("code",
                Settings.getInstance(mContext).getLastSelectedCode());

        AsyncTaskLoader<Void> asyncLdr = new AsyncTaskLoader<Void>(mContext)
        {
            Map<?, ?> mResp;

            @Override
            public Void loadInBackground()
            {

                // The local save and the event happen before the request, so they take effect even
                // when the request fails.
                new MyStationDao(mContext).setListenLast(name, url);
                if (FragmentsController.getInstance() != null)
                    FragmentsController.getInstance().postEvent(704);
                String backendurl = "https://backend.example"
                        + "/feedcomments" + "/update_playlist";

                mResp = mFeedAgent.genericRequest(backendurl, client_req);

                return null;
            }

            @Override
            public void deliverResult(Void resp)
            {

            }

        };
        try
        {
            asyncLdr.forceLoad();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Sends the invitation list as a JSON array string together with its size, so entries "a" and
     * "b" give invitations=2 and invitations_list ["a","b"]. A null or empty list sends nothing,
     * and the reply is ignored.
     */
    public void postInvitations(List<String> invitations)
    {

        if (invitations == null || invitations.isEmpty())
            return;

        String invitations_list = mGson.toJson(invitations);

        final HashMap<String, String> client_req = new HashMap<>();

        client_req.put("provider", mProvider);
        client_req.put("provider", mProviderAfricaNews);

        client_req.put("reg_id", mSettings.getRegID());

        // The stored registration token is sent as user_key.
        client_req.put("user_key", mSettings.getRegToken());

        client_req.put("email", mSettings.getUserEmail());
        client_req.put("invitations", "" + invitations.size());

        client_req.put("invitations_list", invitations_list);

        client_req.put("code",
                Settings.getInstance(mContext).getLastSelectedCode());

        new AsyncTaskLoader<Void>(mContext)
        {
            Map<?, ?> mResp;

            @Override
            public Void loadInBackground()
            {
                String url = "https://backend.example"
                        + "/feedcomments" + "/update_invitation";

                mResp = mFeedAgent.genericRequest(url, client_req);

                return null;
            }

            @Override
            public void deliverResult(Void resp)
            {

            }
        }.forceLoad();

    }

    /**
     * Gets a list of the user's own media.
     */
    @SuppressWarnings("unchecked")
    public void get_my_medias(final String code, final String email,
                              final String name, final String room,
                              final OnRemoteOperationListener listener)
    {

        // Identifies the user by email, while get_public_medias identifies the target by userkey;
        // both send action get_public_profile but call different endpoints, and both deliver the
        // reply through onPullComments, with a request_failed toast first when it is null.
        final HashMap<String, String> client_req = new HashMap<>();

        client_req.put("name", name);
        client_req.put("provider", mProvider);
        client_req.put("country", code);
        client_req.put("room", room);
        client_req.put("channel", "radio");
        client_req.put("action", "get_public_profile");
        client_req.put("email", email);

        new AsyncTaskLoader<Void>(mContext)
        {
            Map<String, Object> mResp;

            @Override
            public Void loadInBackground()
            {
                String url = "https://backend.example"
                        + "/feedcomments"
                        + "/pull_user_media";

                mResp = mFeedAgent.genericRequest(url, client_req);

                return null;
            }

            @Override
            public void deliverResult(Void resp)
            {
                if (mResp == null)
                    Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
                else
                {

                    if (mResp.containsKey("RESP"))
                    {
                        mResp.get("RESP").equals("OK");
                    }
                }

                if (listener != null)
                    listener.onPullComments(mResp);
            }
        }.forceLoad();
    }

    /**
     * Gets a list of a specific user's public media.
     */
    @SuppressWarnings("unchecked")
    public void get_public_medias(final String code, final String userKey,
                                  final String name, final String room,
                                  final OnRemoteOperationListener listener)
    {

        // Same shape as get_my_medias but keyed by userkey and sent to pull_user_public_media.
        // get_public_messages calls the same endpoint but parses the reply into a MessagesResponse
        // instead of a generic map.
        final HashMap<String, String> client_req = new HashMap<>();

        client_req.put("name", name);
        client_req.put("provider", mProvider);
        client_req.put("country", code);
        client_req.put("room", room);
        client_req.put("channel", "radio");
        client_req.put("action", "get_public_profile");
        client_req.put("userkey", userKey);

        new AsyncTaskLoader<Void>(mContext)
        {
            Map<String, Object> mResp;

            @Override
            public Void loadInBackground()
            {
                String url = "https://backend.example"
                        + "/feedcomments" + "/pull_user_public_media";

                mResp = mFeedAgent.genericRequest(url, client_req);

                return null;
            }

            @Override
            public void deliverResult(Void resp)
            {
                if (mResp == null)
                    Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
                else
                {

                    if (mResp.containsKey("RESP"))
                    {
                        mResp.get("RESP").equals("OK");
                    }
                }

                if (listener != null)
                    listener.onPullComments(mResp);
            }
        }.forceLoad();
    }

    /**
     * Runs on the caller's thread, pulls the comments for one article url on the radio channel,
     * and returns FeedAgent.genericRequest's map unchanged.
     */
    public Map<?, ?> pullComments(String countryCode, String url, String email)
    {

        HashMap<String, String> client_req = new HashMap<String, String>();

        mCountries = null;
        String name = mSettings.getUserNickname();
        if (name != null && !name.equals(""))
            client_req.put("name", name);

        client_req.put("provider", mProvider);
        client_req.put("provider", mProviderAfricaNews);

        client_req.put("country", countryCode);

        client_req.put("channel", "radio");
        client_req.put("action", "pull");
        client_req.put("article", url);
        client_req.put("email", email);
        client_req.put("reg_id", mSettings.getRegID());

        String backendurl = "https://backend.example"
                + "/feedcomments" + "/pull";

        return mFeedAgent.genericRequest(backendurl, client_req);

    }

    /**
     * Loads topics for a country, answering from the static mTopicDB cache when this code already
     * has an entry. Only replies whose RESP equals OK are cached, so failed or non-OK replies are
     * fetched again next time, while a cached entry is reused as is. Non-OK or null replies show
     * request_failed, and the reply always goes to onPullTopics.
     */
    public void pullTopics(final String code, String email, final OnRemoteOperationListener listener)
    {

        final HashMap<String, String> client_req = new HashMap<String, String>();

        mCountries = null;
        final String name = mSettings.getUserNickname();
        if (name != null && !name.equals(""))
            client_req.put("name", name);

        client_req.put("provider", mProvider);
        client_req.put("provider", mProviderAfricaNews);

        client_req.put("country", code);

        client_req.put("channel", "radio");
        client_req.put("action", "pull_topics");
        // The article key is the code followed by _general, so CM gives CM_general.
        client_req.put("article", code + "_general");
        client_req.put("email", email);

        client_req.put("reg_id", mSettings.getRegID());
        new AsyncTaskLoader<Void>(mContext)
        {
            Map<String, Object> mResp;

            @SuppressWarnings("unchecked")
            @Override
            public Void loadInBackground()
            {
                String backendurl = "https://backend.example"
                        + "/feedcomments" + "/pull_topics";

                // mTopicDB is read here on the worker thread and written in deliverResult on the
                // main thread, which is why it is a synchronized map.
                if (mTopicDB.containsKey(code))
                    mResp = mTopicDB.get(code);
                else
                    mResp = mFeedAgent.genericRequest(backendurl, client_req);

                return null;
            }

            @Override
            public void deliverResult(Void resp)
            {
                if (mResp == null)
                    Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
                else
                {

                    if (mResp.containsKey("RESP"))
                    {
                        if (mResp.get("RESP").equals("OK"))
                        {

                            mTopicDB.put(code, mResp);
                        }
                        else
                        {
                            Utils.showInfo(mContext,
                                    mContext.getString(R.string.request_failed));
                        }
                    }
                }
                if (listener != null)
                    listener.onPullTopics(mResp);
            }
        }.forceLoad();
    }

    /**
     * Topic cache for the whole process, keyed by country code; each value is a complete OK reply
     * map from pull_topics.
     */
    static Map<String, Map> mTopicDB = Collections.synchronizedMap(new HashMap<String, Map>());

    /**
     * Asks for the comment count of the radio_general channel and, in deliverResult on the main
     * thread, stores a non-null count in Settings. An empty or null code sends nothing, and
     * failures are silent.
     */
    public void pullGeneralCommentsCount(String countryCode, String email)
    {
        if (countryCode == null || countryCode.equals(""))
            return;
        final HashMap<String, String> client_req = new HashMap<String, String>();

        mCountries = null;
        final String name = mSettings.getUserNickname();
        if (name != null && !name.equals(""))
            client_req.put("name", name);

        client_req.put("provider", mProvider);
        client_req.put("provider", mProviderAfricaNews);

        client_req.put("country", countryCode);

        client_req.put("channel", "radio_general");
        client_req.put("action", "pull");
        client_req.put("email", email);

        client_req.put("reg_id", mSettings.getRegID());
        new AsyncTaskLoader<Void>(mContext)
        {
            CommentCounterResp mResp;

            @Override
            public Void loadInBackground()
            {

                mResp = mFeedAgent.pullCommentsCount(client_req);
                return null;
            }

            @Override
            public void deliverResult(Void resp)
            {

                if (mResp != null && mResp.getCommentCount() != null)
                {
                    Settings.getInstance(mContext).setGeneralCommentsCount(mResp.getCommentCount());
                }

            }
        }.forceLoad();
    }

    /**
     * Pulls the comments of one article on the radio_general channel through
     * FeedAgent.pullComments. The reply goes to onPullComments, after a request_failed toast when
     * it is null.
     */
    public void pullGeneralComments(String countryCode, String url, String email,
                                    final OnRemoteOperationListener listener)
    {

        final HashMap<String, String> client_req = new HashMap<String, String>();

        mCountries = null;
        String name = mSettings.getUserNickname();
        if (name != null && !name.equals(""))
            client_req.put("name", name);

        client_req.put("provider", mProvider);
        client_req.put("provider", mProviderAfricaNews);

        client_req.put("country", countryCode);

        client_req.put("channel", "radio_general");
        client_req.put("action", "pull");
        client_req.put("article", url);
        client_req.put("email", email);
        client_req.put("reg_id", mSettings.getRegID());
        new AsyncTaskLoader<Void>(mContext)
        {
            LinkedTreeMap<?, ?> mResp;

            @Override
            public Void loadInBackground()
            {

                mResp = mFeedAgent.pullComments(client_req);
                return null;
            }

            @Override
            public void deliverResult(Void resp)
            {
                if (mResp == null)
                    Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
                else
                {

                    if (mResp.containsKey("RESP"))
                    {
                        mResp.get("RESP").equals("OK");
                    }
                }
                if (listener != null)
                    listener.onPullComments(mResp);
            }
        }.forceLoad();

    }

    /**
     * Posts a comment to the radio_general channel and returns the result on the caller's thread.
     * Without addData the comment goes straight through FeedAgent.postComment; with addData the
     * request is handed to UploadService's queue and that call's return value is passed back.
     */
    public HashMap<String, Object> postGeneralComment(final String countryCode,
                                                      final String email, final String userNickname, String urlNews,
                                                      final String message, final Map<String, String> addData,
                                                      final PostCommentRequestListener listener)
    {
        HashMap<String, String> client_req = new HashMap<>();

        String body = null;
        // An empty or null message is sent as a single space, so the comment value is never empty.
        if (message != null && !message.equals(""))
            body = message;
        else
            body = " ";

        mCountries = null;
        client_req.put("provider", mProvider);
        client_req.put("provider", mProviderAfricaNews);

        client_req.put("email", email == null ? "" : email);
        client_req.put("name", userNickname == null ? "" : userNickname);
        client_req.put("country", countryCode);
        client_req.put("channel", "radio_general");
        client_req.put("action", "push");
        client_req.put("comment", body);
        client_req.put("article", urlNews);
        client_req.put("reg_id", mSettings.getRegID());
        if (addData == null || addData.isEmpty())
        {
            return mFeedAgent.postComment(client_req, null);
        }
        else
        {
            // putAll runs after the base keys, so addData can replace any of them, for example
            // comment or channel.
            client_req.putAll(addData);

            return UploadService.getUploadService().enqueueComment(client_req);
        }

    }

    /**
     * Identical to postGeneralComment except that the channel is radio instead of radio_general.
     */
    public HashMap<String, Object> postComment(final String countryCode,
                                               final String email, final String userNickname, String urlNews,
                                               final String message, final Map<String, String> addData,
                                               final PostCommentRequestListener listener)
    {

        HashMap<String, String> client_req = new HashMap<>();

        String body = null;
        if (message != null && !message.equals(""))
            body = message;
        else
            body = " ";

        mCountries = null;
        client_req.put("provider", mProvider);
        client_req.put("provider", mProviderAfricaNews);

        client_req.put("email", email == null ? "" : email);
        client_req.put("name", userNickname == null ? "" : userNickname);
        client_req.put("country", countryCode);
        client_req.put("channel", "radio");
        client_req.put("action", "push");
        client_req.put("comment", body);
        client_req.put("article", urlNews);
        client_req.put("reg_id", mSettings.getRegID());
        if (addData == null || addData.isEmpty())
        {
            return mFeedAgent.postComment(client_req, null);
        }
        else
        {
            client_req.putAll(addData);

            return UploadService.getUploadService().enqueueComment(client_req);
        }

    }

    /**
     * Sends an unlike for a media item to post_unlike on a background task, with unlike=1, the
     * media id, article url and channel. The reply is stored in mResp and not read, so a failure
     * goes unreported.
     */
    public void postUnlike(String imgLoc, String url, String countryCode, String chnl)
    {
        final HashMap<String, String> client_req = new HashMap<>();
        AsyncTask<String, String, String> doConnect = null;
        client_req.put("provider", mProvider);
        client_req.put("email", mSettings.getUserEmail());

        client_req.put("media_id", imgLoc);

        client_req.put("country", countryCode);

        client_req.put("article", url);
        client_req.put("channel", chnl);
        client_req.put("unlike", "1");

        doConnect = new AsyncTask<String, String, String>()
        {
            Map<String, Object> mResp;

            @Override
            protected String doInBackground(String... params)
            {

                String backendurl = "https://backend.example"
                        + "/feedcomments" + "/post_unlike";

                mResp = mFeedAgent.genericRequest(backendurl, client_req);

                return null;
            }

        };
        // on API 11+ run on the thread pool so tasks execute in parallel
        if (Build.VERSION.SDK_INT >= 11)
            doConnect.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        else
            doConnect.execute(new String[0]);

    }

    /**
     * Mirror of postUnlike that sends like=1 to post_like; the reply is likewise stored and not
     * read.
     */
    public void postLike(String nid, String url, String country, String chnl)
    {
        final HashMap<String, String> client_req = new HashMap<>();
        AsyncTask<String, String, String> doConnect = null;
        client_req.put("provider", mProvider);
        client_req.put("email", mSettings.getUserEmail());

        client_req.put("media_id", nid);

        client_req.put("country", country);

        client_req.put("article", url);
        client_req.put("channel", chnl);
        client_req.put("like", "1");

        doConnect = new AsyncTask<String, String, String>()
        {
            Map<String, Object> mResp;

            @Override
            protected String doInBackground(String... params)
            {

                String backendurl = "https://backend.example"
                        + "/feedcomments" + "/post_like";

                mResp = mFeedAgent.genericRequest(backendurl, client_req);

                return null;
            }

        };
        // on API 11+ run on the thread pool so tasks execute in parallel
        if (Build.VERSION.SDK_INT >= 11)
            doConnect.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        else
            doConnect.execute(new String[0]);
    }

    /**
     * Sends the action named by param on a background task, with a please_wait progress dialog
     * shown in onPreExecute and hidden in onPostExecute. The listener receives the reply, possibly
     * null, directly on the worker thread; without a listener a request_failed toast is posted
     * instead. The method itself returns null, so results arrive only through the listener.
     */
    public HashMap<String, Object> notifyAbuse(String param, final String code, final String email,
                                               final String post_user, final String userNickname, String nid,
                                               final String chnl, final String body, final String mediaType,
                                               final NotifyAbuseRequestListener listener)
    {
        final HashMap<String, String> client_req = new HashMap<>();
        AsyncTask<String, String, String> doConnect = null;
        client_req.put("provider", mProvider);
        client_req.put("provider", mProviderAfricaNews);
        client_req.put("email", email == null ? "" : email);
        client_req.put("name", userNickname == null ? "" : userNickname);
        client_req.put("country", code);
        client_req.put("feeduser", post_user);

        client_req.put("channel", "radio");
        client_req.put("action", param);

        // The channel key was set to radio above; this put replaces it, so the caller's chnl is
        // what gets sent.
        client_req.put("channel", chnl);

        client_req.put("comment", body);
        client_req.put("media", mediaType);
        client_req.put("lang", Locale.getDefault().getLanguage());

        client_req.put("article", nid);
        client_req.put("reg_id", mSettings.getRegID());

        doConnect = new AsyncTask<String, String, String>()
        {
            HashMap<String, Object> mResp;

            @Override
            protected void onPreExecute()
            {
                // Runs on the main thread before the request; onPostExecute hides the dialog
                // whatever the outcome.
                Utils.showProgessDialog(mContext,
                        mContext.getString(R.string.please_wait), false);
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String result)
            {
                Utils.hideProgessDialog();
                super.onPostExecute(result);
            }

            @Override
            protected String doInBackground(String... params)
            {

                mResp = mFeedAgent.notifyAbuse(client_req);
                // The listener is called here on the worker thread, so it must post any UI work
                // itself.
                if (listener != null)
                    listener.onNotifyAbuse(mResp);
                else
                {
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            Utils.showInfo(mContext,
                                    mContext.getString(R.string.request_failed));
                        }
                    });
                }
                return null;
            }

        };
        // on API 11+ run on the thread pool so tasks execute in parallel
        if (Build.VERSION.SDK_INT >= 11)
            doConnect.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        else
            doConnect.execute(new String[0]);

        return null;

    }

    /**
     * Copies items into a new list, leaving out null rows and rows whose country name is a1 or a2
     * in any letter case, and binds that list to lview through a CountryAdapter that maps icon_url
     * and country to the row's icon and name views. The adapter is installed only while mCountries
     * is non-null, and the value returned is mCountries rather than the filtered list.
     */
    public ArrayList<HashMap<String, String>> loadCountries(ListView lview,
                                                            List<HashMap<String, String>> items)
    {

        int[] to = {R.id.country_icon, R.id.country_name};
        String[] from = {"icon_url", "country"};
        List<HashMap<String, String>> newlist = new ArrayList<>();
        if (items != null)
        {
            List<HashMap<String, String>> tmplist = new ArrayList<>();
            tmplist.addAll(items);
            for (HashMap<String, String> o : tmplist)
            {
                if (o == null)
                    continue;
                String country = o.get("country");
                // Here the country name, not the code, is compared with a1 and a2.
                if (country == null ? false
                        : (country.equalsIgnoreCase("a1") || country
                        .equalsIgnoreCase("a2")))
                    continue;
                newlist.add(o);
            }

        }
        // lview must be non-null whenever mCountries is set, since setAdapter is then called on
        // it.
        if (mCountries != null)
        {
            CountryAdapter adapter = new CountryAdapter(mContext, newlist,
                    R.layout.country, from, to);

            lview.setAdapter(adapter);
        }
        return mCountries;

    }

    /**
     * Refreshes the radio stations list.
     */
    public void refreshRadioList()
    {
        if (adapter == null)
            return;
        // Called off the main thread, this does nothing, because adapter changes may only be
        // signalled on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper())
            adapter.notifyDataSetChanged();
    }

    /**
     * Replaces the shared adapter with a new RadiosSpecialAdapter over items and attaches it to
     * lview when one is given. With null items nothing changes and the previous adapter, possibly
     * null, is returned.
     */
    public BaseAdapter loadRadios(ListView lview, List<HashMap<String, String>> items,
                                  AdRequest requester)
    {
        if (items != null)
        {
            // The instance lock is held while the adapter is swapped and attached, so two
            // concurrent calls cannot interleave those steps.
            synchronized (this)
            {
                adapter = new RadiosSpecialAdapter(mContext, items, requester);
                if (lview == null)
                    return adapter;
                lview.setAdapter(adapter);
                lview.invalidate();

            }
        }
        return adapter;
    }

    /**
     * Binds items to lview through a RadiosPlaylistSpecialAdapter and returns items unchanged;
     * null items leave lview as it was, while non-null items require a non-null lview.
     */
    public List<HashMap<String, String>> loadRadiosPlaylist(ListView lview,
                                                            List<HashMap<String, String>> items)
    {

        if (items != null)
        {
            lview.setAdapter(new RadiosPlaylistSpecialAdapter(mContext, items));
        }
        return items;
    }

    /**
     * Forwards the country to the current adapter, if any, then redraws through
     * notifyStationChange.
     */
    public void showChatNotification(String country)
    {
        if (adapter != null)
            adapter.setGCMStation(country);
        notifyStationChange();
    }

    /**
     * Behaves like refreshRadioList: no effect without an adapter or when called off the main
     * thread.
     */
    public void notifyStationChange()
    {

        if (adapter == null)
            return;
        if (Looper.myLooper() == Looper.getMainLooper())
            adapter.notifyDataSetChanged();
    }

    /**
     * Cached child views of one row, stored as the row view's tag so a recycled row can skip
     * findViewById. The playlist and country adapters fill only title and image; the station
     * adapter also fills alarm, radioView and nativeAdsContainer.
     */
    public static class ViewHolder
    {
        public TextView title;
        public ImageView image;
        public ImageView alarm;
        public LinearLayout radioView;
        public LinearLayout nativeAdsContainer;
    }

    /**
     * Adapter for playlist rows: each row shows the station name and an icon loaded by ImageLoader
     * from the backend's radio icon path. getItem returns null and getItemId returns 0, so callers
     * must read rows from the items list themselves.
     */
    public class RadiosPlaylistSpecialAdapter extends BaseAdapter
    {

        Context ctxt;
        private LayoutInflater inflater = null;
        private List<HashMap<String, String>> mItems;
        public ImageLoader imageLoader;

        public RadiosPlaylistSpecialAdapter(Context context,
                                            List<HashMap<String, String>> items)
        {

            ctxt = context;
            mItems = items;

            inflater = (LayoutInflater) ctxt
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            imageLoader = new ImageLoader(ctxt.getApplicationContext(),
                    R.mipmap.def_radio_icon);
            // ImageLoader is capped at 120 by 120 here, smaller than the 300 by 300 used for the
            // main station list.
            imageLoader.setMax_width(120);
            imageLoader.setMax_height(120);

        }

        @Override
        public int getCount()
        {
            return mItems.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * Reuses convertView and its ViewHolder tag when given, otherwise inflates a radios row. A
         * non-empty image name is loaded from the backend path; an empty or missing name ends with
         * a transparent icon instead of the default one.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            View vi = convertView;
            final ViewHolder holder;

            if (convertView == null)
            {

                vi = inflater.inflate(R.layout.radios, null);
                holder = new ViewHolder();
                holder.title = vi.findViewById(R.id.media_title);
                holder.image = vi.findViewById(R.id.radio_icon);

                vi.setTag(holder);
            }
            else
                holder = (ViewHolder) vi.getTag();

            HashMap<String, String> song = mItems.get(position);

            String name = song.get("name");
            holder.title.setText(name);
            String imgloc = song.get("image");
            // image_url is the fallback key when a row has no image entry.
            if (imgloc == null)
                imgloc = song.get("image_url");

            String link = "http://backend.example/img/radio_icon/" + imgloc;

            {
                final ViewHolder holder2 = holder;
                // The default icon is set first so a recycled row does not keep the previous
                // station's image while the new one loads.
                holder2.image.setImageResource(R.mipmap.def_radio_icon);

            }
            if (imgloc != null && !imgloc.equals(""))
            {
                holder.image.setTag(link);
                // ctxt must be an Activity, because it is cast for ImageLoader.DisplayImage; the
                // view's tag holds the link being loaded.
                imageLoader.DisplayImage(link, (Activity) ctxt, holder.image);
            }
            else
                holder.image.setImageResource(android.R.color.transparent);

            return vi;
        }

    }

    /**
     * Station list adapter that mixes station rows with native ad rows: a row whose map contains
     * ViewType shows an ad, every other row shows name, icon and a chat badge. The context is held
     * weakly; with a null context the constructor returns early and getView then hands back
     * convertView unchanged.
     */
    public class RadiosSpecialAdapter extends BaseAdapter
    {

        WeakReference<Context> mCtxt;
        private LayoutInflater inflater = null;
        private List<HashMap<String, String>> mItems;
        public ImageLoader imageLoader;
        /**
         * Ad views keyed by list position. Entries are only ever added, so scrolling back to a
         * position reuses its already loaded ad, and a position keeps that ad even if the item
         * list changes.
         */
        private Map<Integer, NativeExpressAdView> mAdsList = new HashMap<Integer, NativeExpressAdView>();

        public RadiosSpecialAdapter(Context context,
                                    List<HashMap<String, String>> items, AdRequest requester)
        {

            if (context == null)
                return;
            mCtxt = new WeakReference<>(context);
            mItems = items;

            inflater = (LayoutInflater) context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            imageLoader = new ImageLoader(context.getApplicationContext(),
                    R.mipmap.def_radio_icon);
            imageLoader.setMax_width(300);
            imageLoader.setMax_height(300);

        }

        /**
         * Builds a fresh AdRequest on every call, registering three fixed test devices.
         */
        protected synchronized AdRequest getAdRequester()
        {

            return new AdRequest.Builder()
                    .addTestDevice("08DB7E0E7FB0E011A06FA00C755A750C")
                    .addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3")
                    .addTestDevice("A820B949B8D9FFD3753F7A4E0E5B298F")
                    .build();
        }

        @Override
        public int getCount()
        {
            return mItems.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // Positions double as item ids.
            return position;
        }

        /**
         * Inflates the nativeads layout using parent for layout parameters without attaching it;
         * the caller adds it to the row's ad container.
         */
        private NativeExpressAdView getExpressAdView(ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return (NativeExpressAdView) inflater.inflate(
                    R.layout.nativeads, parent, false);
        }

        /**
         * Posts ad loading to the main looper of the weakly held context, which must still exist
         * when this runs. A failed load hides the whole ad container passed as parent.
         */
        protected synchronized void fetchAd(final NativeExpressAdView adView,
                                            final View parent)
        {
            Log.i(TAG, "Fetching Ad now");

            final Context context = mCtxt.get();
            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    adView.setAdListener(new AdListener()
                    {

                        @Override
                        public void onAdFailedToLoad(int errorCode)
                        {
                            Log.i("ADS", "onAdFailedToLoad " + errorCode);
                            // Hiding the container collapses the row, since its station half was
                            // already hidden for ad rows.
                            parent.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAdLoaded()
                        {
                            super.onAdLoaded();
                        }
                    });

                    adView.loadAd(getAdRequester());

                }
            });
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // With no context, for example after a constructor called with null, nothing is drawn.
            if (mCtxt == null)
                return convertView;
            HashMap<String, String> item = null;
            View vi = convertView;
            try
            {
                // An out-of-range position throws here; item then stays null and convertView is
                // returned as is.
                item = mItems.get(position);
            }
            catch (Exception e)
            {
                if (mCtxt == null)
                    return convertView;
            }
            if (item == null)
                return convertView;

            final ViewHolder holder;

            if (convertView == null)
            {

                vi = inflater.inflate(R.layout.radios, parent, false);
                holder = new ViewHolder();
                holder.title = vi.findViewById(R.id.media_title);
                holder.image = vi.findViewById(R.id.radio_icon);
                holder.alarm = vi.findViewById(R.id.img_alarm);
                holder.nativeAdsContainer = vi.findViewById(R.id.native_ads);
                holder.radioView = vi.findViewById(R.id.radioView);
                vi.setTag(holder);
            }
            else
                holder = (ViewHolder) vi.getTag();

            // Both halves of the row are hidden and the ad container emptied first, so a recycled
            // view does not keep content from the other row type.
            holder.radioView.setVisibility(View.GONE);
            if (holder.nativeAdsContainer != null)
            {
                holder.nativeAdsContainer.setVisibility(View.GONE);
                holder.nativeAdsContainer.removeAllViews();
            }
            if (item.containsKey("ViewType"))
            {
                if (holder.nativeAdsContainer != null && mAdsList != null)
                {
                    // A cached ad view may still be attached to another row's container; addView
                    // then throws IllegalStateException, which is ignored, leaving this container
                    // empty but visible.
                    if (mAdsList.containsKey(position))
                    {

                        NativeExpressAdView adView = mAdsList.get(position);
                        try
                        {
                            holder.nativeAdsContainer.addView(adView);
                        }
                        catch (IllegalStateException e)
                        {

                        }
                        holder.nativeAdsContainer.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // A new ad view is inflated, attached, loaded and remembered under this
                        // position so later calls reuse it.
                        NativeExpressAdView adView = getExpressAdView(parent);
                        holder.nativeAdsContainer.addView(adView);
                        holder.nativeAdsContainer.setVisibility(View.VISIBLE);
                        fetchAd(adView, holder.nativeAdsContainer);
                        mAdsList.put(position, adView);
                    }
                }
                // Ad rows return here, skipping the station fields below.
                return vi;
            }
            holder.radioView.setVisibility(View.VISIBLE);

            String name = item.get("name");
            holder.title.setText(name);
            String imgloc = item.get("image");
            if (imgloc == null)
                imgloc = item.get("image_url");

            String link = null;
            // Image names without http are appended to the backend radio icon path, full URLs are
            // used as is, and an empty name leaves link null.
            if (imgloc != null)
            {
                if (!imgloc.contains("http"))
                    link = "http://backend.example/img/radio_icon/" + imgloc;
                else
                    link = imgloc;
            }
            if (imgloc == null || imgloc.equals(""))
                link = null;

            // The default icon is set before Picasso loads, so a recycled row does not show the
            // previous station's image while waiting.
            holder.image.setImageResource(R.drawable.ic_def_radio);

            if (link != null && !link.equals(""))
            {
                // Picasso is given the outer FeedManager's context, not the weakly held one.
                Picasso.with(mContext)
                        .load(link)
                        .into(holder.image);
            }
            holder.alarm.setVisibility(View.GONE);
            holder.alarm.setImageBitmap(null);
            // The chat badge is cleared first for recycled rows and then shown only when Settings
            // reports a room with messages for this station name.
            if (mSettings.inRoomWithMessage(name))
            {
                holder.alarm.setImageResource(R.mipmap.ic_action_chat);
                holder.alarm.setVisibility(View.VISIBLE);
            }

            return vi;
        }

        public void setGCMStation(String country)
        {
        }

    }

    /**
     * SimpleAdapter subclass that draws its own country rows: the name plus an icon loaded from an
     * http URL or set from icon_url read as a resource id. data must be an ArrayList of HashMaps,
     * because the constructor casts it to that type.
     */
    public class CountryAdapter extends SimpleAdapter
    {

        Context ctxt;
        private LayoutInflater inflater = null;
        /**
         * Shadows the outer mCountries; getView reads this adapter's own list, the one passed to
         * the constructor.
         */
        ArrayList<HashMap<String, String>> mCountries;
        public ImageLoader imageLoader;

        public CountryAdapter(Context context,
                              List<? extends Map<String, ?>> data, int resource, String[] from,
                              int[] to)
        {
            super(context, data, resource, from, to);
            ctxt = context;
            mCountries = (ArrayList<HashMap<String, String>>) data;
            inflater = (LayoutInflater) ctxt
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // This ImageLoader has no default image and is capped at 48 by 48.
            imageLoader = new ImageLoader(ctxt.getApplicationContext());
            imageLoader.setMax_width(48);
            imageLoader.setMax_height(48);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            HashMap<String, String> item = mCountries.get(position);
            View vi = convertView;

            ViewHolder holder = null;
            if (convertView == null)
            {
                vi = inflater.inflate(R.layout.country, null);

                holder = new ViewHolder();
                holder.title = vi.findViewById(R.id.country_name);
                holder.image = vi.findViewById(R.id.country_icon);

                vi.setTag(holder);
            }
            else
                holder = (ViewHolder) vi.getTag();

            holder.title.setText(item.get("country"));
            String link = item.get("icon_url");
            // Clearing first keeps a recycled row from showing another country's flag while its
            // own is set or loaded.
            holder.image.setImageDrawable(null);
            // Only links containing http are fetched; ImageLoader gets a null Activity here, and
            // the view's tag is the Utils.getSHA1 value of the link.
            if (link != null && link.contains("http"))
            {
                holder.image.setTag(Utils.getSHA1(link));
                imageLoader.DisplayImage(link, null, holder.image);
            }
            else
                try
                {
                    // icon_url from getCountries is a resource id as text, so "123" is passed to
                    // setImageResource as 123 and a missing flag's 0 leaves the icon empty; text
                    // that is not a number is tried as a URI instead.
                    holder.image.setImageResource(Integer.parseInt(link));
                }
                catch (NumberFormatException n)
                {
                    holder.image.setImageURI(Uri.parse(link));
                }
            return vi;
        }
    }

}
