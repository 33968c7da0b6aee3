/*
 * Shows a scrolling list of stations for one category, reading pages from a local store through a
 * StationRequester that loadFragment picks from mCatCode, then refreshing that store from the
 * server on background AsyncTasks. updateCountriesMedia fetches a first remote batch and, for most
 * requesters, hands off to updateAllCountriesMedia, which pages through the rest 200 rows at a
 * time into MyStationDao; both end with sendMessage(705, null). Scrolling to the end appends the
 * next local page only. While the fragment's menu is visible, a 30-second Handler timer asks
 * FeedManager for metadata and redraws the adapter. Menu actions and event-bus events are routed
 * to msgHandler, which dispatches on the "MSG_ID" int stored in each message's data.
 */
package com.sellenor.afriquelive.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.ShuffleActivity;
import com.sellenor.afriquelive.adapters.EndlessRecyclerViewScrollListener;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.adapters.StationAdapter;
import com.sellenor.afriquelive.config.Messages;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnStationClickListener;
import com.sellenor.afriquelive.interfaces.StationRequester;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.RADIOS;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.requesters.DiscoRequester;
import com.sellenor.afriquelive.requesters.FavoriteRequester;
import com.sellenor.afriquelive.requesters.HitsRequester;
import com.sellenor.afriquelive.requesters.PodCastRequester;
import com.sellenor.afriquelive.requesters.RadioRequester;
import com.sellenor.afriquelive.requesters.RecentRequester;
import com.sellenor.afriquelive.uiutils.FeedViewUtils;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.sellenor.afriquelive.utils.MarginDecoration;
import com.sellenor.afriquelive.utils.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StationFragment extends BaseFragment {

    private static final String TAG = StationFragment.class.getName();
    private FeedManager mFeedManager;
    /**
     * Static, so it is shared by every instance; stationSubmiter sets it in onPreExecute and
     * clears it afterwards only if it still points at that task's own dialog.
     */
    public static ProgressDialog progressDialog;
    FeedViewUtils viewUtils;
    /**
     * Set by setMenuVisibility and read by the timer runnable; when false the timer still
     * reschedules itself but skips the metadata request.
     */
    AtomicBoolean isFragmentVisible = new AtomicBoolean(false);
    /**
     * Start position passed to getLocal; reset to 0 on view creation and in reload, and set to the
     * adapter's item count when scrolling loads more.
     */
    int mOffset = 0;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * the metadata runnable runs on that thread.
     */
    Handler mMetaTimeoutHandler = new Handler();

    int itemsPerPage = 90;
    int radioListOffset = 90;
    /**
     * Row layout handed to StationAdapter when it is first built; loadFragment switches it to
     * station_fav for the FAV category before that happens.
     */
    int mAdapterRes;
    /**
     * Size of the first remote batch in updateCountriesMedia; a list of exactly this size
     * afterwards also triggers the full paged update.
     */
    int MAX_LIM = 20;
    /**
     * Code actually sent to requesters, the DAO and metadata requests; it starts as mCode, but
     * loadFragment overwrites it for some categories, e.g. AL2 becomes "A2".
     */
    protected String mUsedCode;
    StationRequester mStationRequester;
    StationAdapter mStationAdapter;
    List<Station> mStationsList;
    MyStationDao stationDao;

    EndlessRecyclerViewScrollListener scrollListener;

    /**
     * Reschedules itself only while the metadata looper setting is on; once the setting is off the
     * chain ends until startMetadataTimer or restartMetadataTimer is called again.
     */
    private Runnable mMetaTimeoutRunnable = new Runnable() {
        @Override
        public void run() {

            if (Settings.getInstance(getContext()).isMetaDataLooperEnabled()) {

                if (isFragmentVisible.get()) {

                    updateMeta();
                }
                //Re-start the timer
                startMetadataTimer();
            }
        }
    };

    public StationFragment() {
        // Default row layout for every category except favorites.
        mAdapterRes = R.layout.station;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored state wins over the arguments. On first creation getArguments() must be
        // non-null, because its getString is called without a check. If "code" is absent, mCode
        // keeps its existing value.
        if (savedInstanceState != null) {

            if (savedInstanceState.getString("code") != null) {

                mCode = savedInstanceState.getString("code");
            }
        } else {

            Bundle bundle = getArguments();
            if (bundle.getString("code") != null) {

                mCode = bundle.getString("code");
            }
        }
        // Snapshot taken before loadFragment, which may replace it with a category-specific code.
        mUsedCode = mCode;

        viewUtils = new FeedViewUtils(mContext);
        mFeedManager = new FeedManager(getActivity());
        stationDao = new MyStationDao(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setRootLayout(getFragmentLayout());
        setHasOptionsMenu(true);

        // A recreated view pages again from the first local row.
        mOffset = 0;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void initViews() {

        super.initViews();

        if (mListLayout != null) {

            mListLayout.addItemDecoration(new MarginDecoration(mActivity));
            mListLayout.setHasFixedSize(true);
        }

        // A layout manager is only built here if the base class did not already provide one.
        if (mLayoutManager == null) {

            mLayoutManager = new LinearLayoutManager(mActivity);
            mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mListLayout.setLayoutManager(mLayoutManager);
        }

        // Pages come from the local store only; no remote call is made here. The next page starts
        // at the number of rows already shown, e.g. with 90 rows on screen getLocal(90) is asked,
        // and a non-empty result is appended to both mStationsList and the adapter. The listener
        // is attached to the list in loadOnAdapter.
        scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

                int offset = mStationAdapter.getItemCount();
                mOffset = offset;

                if (mStationRequester != null) {

                    List<Station> l = mStationRequester.getLocal(mOffset);
                    if (l != null && !l.isEmpty()) {

                        mStationsList.addAll(l);
                        mStationAdapter.updateList(l);
                        mStationAdapter.notifyItemRangeInserted(offset, mStationsList.size() - offset);
                        mStationAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {

        super.setMenuVisibility(menuVisible);
        // Menu visibility is used as the signal that this fragment is the one on screen, e.g.
        // among pages that share one activity.
        if (menuVisible) {
            isFragmentVisible.set(true);
            startMetadataTimer();
        } else {
            isFragmentVisible.set(false);
        }
    }

    @Override
    public void onStart() {

        super.onStart();
        // restartMetadataTimer clears any pending post first, so one runnable is queued when the
        // fragment starts.
        restartMetadataTimer();
    }

    @Override
    public void onStop() {

        // The timer is stopped before super.onStop so the runnable does not fire after the
        // fragment has stopped.
        stopMetadataTimer();
        super.onStop();
    }

    @Override
    public void onResume() {

        super.onResume();
        // Redraws rows so changes made while the fragment was paused become visible.
        if(mStationAdapter != null) {

            mStationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removing before posting keeps repeated restarts from stacking several 30-second callbacks.
     */
    private void restartMetadataTimer() {

        stopMetadataTimer();
        mMetaTimeoutHandler.postDelayed(mMetaTimeoutRunnable, 30000);
    }

    private void startMetadataTimer() {

        mMetaTimeoutHandler.postDelayed(mMetaTimeoutRunnable, 30000);
    }

    private void stopMetadataTimer() {

        mMetaTimeoutHandler.removeCallbacks(mMetaTimeoutRunnable);
    }

    /**
     * A requester is chosen from mCatCode only while the list is still empty. AL1 maps to
     * RadioRequester, AL6 to podcasts, AL2, AL3 and AL4 to HitsRequester with codes A2, A1 and A3,
     * AL8, AL9 and AL10 to DiscoRequester with codes R1, H1 and J1, AA2 to recent and FAV to
     * favorites. AA1 reads the most-listened rows from the DAO directly. AL7 and any other code
     * create no requester.
     */
    @Override
    protected void loadFragment(Bundle bundle) {


        if (mStationsList == null || mStationsList.isEmpty()) {

            if (mCatCode != null) {
                if (mCatCode.equals("AL1")) {
                    mStationRequester = new RadioRequester(mContext, mUsedCode);
                    mStationsList = mStationRequester.getLocal(mOffset);
                }
                // This is a separate if, so AL1 also runs through the else-if chain below; it
                // matches none of those codes and keeps its RadioRequester.
                if (mCatCode.equals("AL6")) {
                    mStationRequester = new PodCastRequester(mContext, mUsedCode);
                    mStationsList = mStationRequester.getLocal(mOffset);
                } else if (mCatCode.equals("AL2")) {

                    mUsedCode = "A2";
                    mStationRequester = new HitsRequester(mContext, mUsedCode);
                    mStationsList = mStationRequester.getLocal(mOffset);
                } else if (mCatCode.equals("AL3")) {

                    mUsedCode = "A1";
                    mStationRequester = new HitsRequester(mContext, mUsedCode);
                    mStationsList = mStationRequester.getLocal(mOffset);
                } else if (mCatCode.equals("AL4")) {

                    mUsedCode = "A3";
                    mStationRequester = new HitsRequester(mContext, mUsedCode);
                    mStationsList = mStationRequester.getLocal(mOffset);
                } else if (mCatCode.equals("AL8")) {

                    mUsedCode = "R1";
                    mStationRequester = new DiscoRequester(mContext, "fe99808eb2ab157612ff496dbcd22d64f3689864", mUsedCode);
                    mStationsList = mStationRequester.getLocal(mOffset);
                } else if (mCatCode.equals("AL9")) {

                    mUsedCode = "H1";
                    mStationRequester = new DiscoRequester(mContext, "b8187e1b890ec905bbb07d8fbe94bc44fe3db534", mUsedCode);
                    mStationsList = mStationRequester.getLocal(mOffset);
                } else if (mCatCode.equals("AL10")) {

                    mUsedCode = "J1";
                    mStationRequester = new DiscoRequester(mContext, "e1060cbe17aa1182f06cdbd12c5227ed5bd70b4b", mUsedCode);
                    mStationsList = mStationRequester.getLocal(mOffset);
                } else if (!mCatCode.equals("AL7")) {
                    if (mCatCode.equals("AA1")) {

                        // No requester is set for AA1, so onLoadMore and reload cannot page or
                        // refresh this list through a requester.
                        mStationsList = stationDao.getMostListen(mUsedCode, mOffset);
                    } else if (mCatCode.equals("AA2")) {

                        mStationRequester = new RecentRequester(mContext, mUsedCode);
                        mStationsList = mStationRequester.getLocal(mOffset);
                    } else if (mCatCode.equals("FAV")) {

                        // Set before loadOnAdapter first builds the adapter, which is the only
                        // point where the row layout is read.
                        mAdapterRes = R.layout.station_fav;
                        mStationRequester = new FavoriteRequester(mContext, mUsedCode);
                        mStationsList = mStationRequester.getLocal(mOffset);
                    }
                }
            } else if (mStationRequester != null) {
                // With no category code, an existing requester is re-queried at the current
                // offset.
                mStationsList = mStationRequester.getLocal(mOffset);
            }
        }

        // Favorites are always re-read from the local store and shown, with no server fetch, even
        // when a list was already loaded.
        if (mStationRequester instanceof FavoriteRequester) {

            mStationsList = mStationRequester.getLocal(mOffset);
            loadOnAdapter();
            return;
        }

        // Local data is shown at once, the full paged sync starts, and radio categories also
        // refresh the first batch. With nothing stored, a loading box is shown and
        // updateCountriesMedia has to fill the list.
        if (!(mStationsList == null || mStationsList.isEmpty())) {

            loadOnAdapter();
            startCodeFullUpdate();

            if(mStationRequester instanceof RadioRequester) {

                getStationsFromServer(mUsedCode, false);
            }

            return;

        } else {

            showLoadingBox();
            getStationsFromServer(mUsedCode, false);
        }
    }

    /**
     * The reply arrives in mMetaDataListener, which restarts the timer and redraws the rows.
     */
    private void updateMeta() {

        if (mFeedManager != null) {

            mFeedManager.getMetaData(mUsedCode, mMetaDataListener);
        }
    }

    /**
     * Re-reads the list from offset 0. Favorites replace the list unconditionally. Otherwise only
     * a non-empty local page replaces it, and when there is still nothing to show the
     * no_radio_entry message appears.
     */
    @Override
    public void reload() {

        if (getActivity() == null) {

            return;
        }

        mOffset = 0;
        List<Station> tempList = null;
        if (mStationRequester != null) {

            tempList = mStationRequester.getLocal(mOffset);
            if (mStationRequester instanceof FavoriteRequester) {

                mStationsList = mStationRequester.getLocal(mOffset);
                loadOnAdapter();
                return;
            }
        }
        if (tempList != null && !tempList.isEmpty()) {

            if (mStationAdapter != null) {

                mStationAdapter.clearList();
            }

            // mOffset was just set to 0, so this branch always replaces the list rather than
            // appending to it.
            if (mStationsList == null || mOffset == 0) {
                mStationsList = tempList;
            } else {
                mStationsList.addAll(tempList);
            }
        }
        if (!(mStationsList == null || mStationsList.isEmpty())) {

            loadOnAdapter();
            return;
        }
        showMsgBox(R.string.no_radio_entry);
    }

    @Override
    protected int getFragmentLayout() {

        return R.layout.fragment_station;
    }

    protected int getAdapterRes() {

        return mAdapterRes;
    }

    @Override
    public int getTitle() {
        return R.string.title_media;
    }

    /**
     * Builds the adapter on the first call using getAdapterRes, and later only swaps its list.
     * Favorites clear the adapter first. Each call then attaches the scroll listener, redraws, and
     * requests metadata.
     */
    private void loadOnAdapter() {

        if (!(mStationsList == null || mStationsList.isEmpty())) {
            hideMsgBox();
        }

        if(mStationRequester instanceof FavoriteRequester) {

            if(mStationAdapter != null) {
                mStationAdapter.clearList();
            }
        }

        if (mStationAdapter == null) {

            mStationAdapter = new StationAdapter(getActivity(), mStationsList, listener, getAdapterRes());
            mListLayout.setAdapter(mStationAdapter);
        } else {

            mStationAdapter.setList(mStationsList);
        }
        mListLayout.addOnScrollListener(scrollListener);
        mStationAdapter.notifyDataSetChanged();
        updateMeta();
    }

    /**
     * First remote refresh. count is the number of rows already stored locally, so the request
     * asks for MAX_LIM rows after them, e.g. 90 stored rows give getRemote(20, 90). Fields are
     * written in doInBackground and read in onPostExecute, which AsyncTask runs on the main thread
     * after the background work finishes.
     */
    private class updateCountriesMedia extends AsyncTask<String, Integer, Integer> {

        private String mCode;
        private boolean mSilent;
        private List<Station> mResult;
        private boolean mHasResult;
        private int mCount;

        public updateCountriesMedia(String code, boolean silent) {

            mCode = code;
            mSilent = silent;
        }

        @Override
        protected Integer doInBackground(String... params) {

            int count = 0;
            Media data = null;
            List<Station> data_ini = mStationRequester.getLocal(0);
            if(data_ini != null) {
                count = data_ini.size();
            }
            data = mStationRequester.getRemote(MAX_LIM, count);

            if(data != null) {
                // Podcasts do not write to the DAO here; the result is read back from the local
                // store starting after the rows that were already there.
                if (mStationRequester instanceof PodCastRequester) {

                    List<Station> castsList = mStationRequester.getLocal(count);
                    mCount = count;
                    mResult = castsList;
                    mHasResult = true;
                } else if (mStationRequester instanceof HitsRequester) {

                    // Hits ignore the first batch, fetch up to 500 rows from offset 0, and both
                    // update and clean up the DAO against that full set, so the result is built
                    // from the server rows themselves.
                    Media hitsData = mStationRequester.getRemote(500, 0);
                    if (hitsData != null) {

                        RADIOS[] hitsTab = hitsData.getRADIOS();
                        mResult = Station.fromRadios(hitsTab);
                        mHasResult = true;
                        stationDao.updateFromServer(mCode, hitsTab);
                        stationDao.cleanUpFromServer(mCode, hitsTab);
                    }
                } else if(data != null) {

                    // Other requesters store the batch, then read back the local rows that follow
                    // the previous count.
                    RADIOS[] tab = data.getRADIOS();
                    stationDao.updateFromServer(mCode, tab);
                    mResult = mStationRequester.getLocal(count);
                    mHasResult = true;
                }
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {

            hideLoadingBox();
            // Podcasts replace the list when it was empty or the store started empty, and append
            // otherwise. Hits always replace it. The others fill it only if it is still empty. The
            // adapter is not touched here; sendMessage(705, null) is the only follow-up.
            if (mHasResult) {
                if (mStationRequester instanceof PodCastRequester) {
                    if (mStationsList == null || mCount == 0) {
                        mStationsList = mResult;
                    } else {
                        mStationsList.addAll(mResult);
                    }
                } else if (mStationRequester instanceof HitsRequester) {
                    mStationsList = mResult;
                } else if (mStationsList == null || mStationsList.isEmpty()) {
                    mStationsList = mResult;
                }
            }
            sendMessage(705, null);

            if (mStationRequester instanceof PodCastRequester) {

                return;
            }

            // A list of exactly MAX_LIM rows means the first batch came back full and more may
            // exist, so the paged update starts; for a 19-row list it does not start. Podcasts
            // never start it from here.
            if (mStationsList == null || mStationsList.size() == MAX_LIM) {

                startCodeFullUpdate();
            }
        }
    }

    /**
     * Pages through the remote list in steps of 200, starting at the current list size, or at
     * MAX_LIM when there is no list. For example, starting at 20 it asks for 200 rows at 20, then
     * at 220, and so on; it stops on a null reply or on any page shorter than 200. Radio pages are
     * written to the DAO under mUsedCode, while podcast pages are only counted.
     */
    private class updateAllCountriesMedia extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {

            int offset = MAX_LIM;

            if (mStationsList != null) {

                offset = mStationsList.size();
            }

            while (mStationRequester != null) {

                Media data = mStationRequester.getRemote(200, offset);
                if (data == null) {
                    break;
                }

                int limit;
                if(mStationRequester instanceof PodCastRequester) {

                    offset += 200;
                    limit = data.getPODCASTS().length;

                } else {

                    offset += 200;
                    RADIOS[] tab = data.getRADIOS();
                    limit = tab.length;
                    stationDao.updateFromServer(mUsedCode, tab);
                }

                if (limit < 200) {
                    break;
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {

            sendMessage(705, null);
        }
    }

    /**
     * The first call sorts by name ignoring case and then reverses, giving Z to A. Each later call
     * only reverses, toggling between A to Z and Z to A. The adapter is cleared and rebuilt from
     * the reordered list.
     */
    public void sortMediaList() {

        if (mStationsList == null) {

            return;
        }

        if (SortOrder == 0) {

            Collections.sort(mStationsList, new Comparator<Station>() {
                @Override
                public int compare(Station s1, Station s2) {
                    // Note: this comparison is case INsensitive
                    return s1.getName().compareToIgnoreCase(s2.getName());
                }
            });
        }
        Collections.reverse(mStationsList);
        if(mStationAdapter != null) {

            mStationAdapter.clearList();
        }
        loadOnAdapter();
        SortOrder++;
    }

    /**
     * On API 11 and above the task runs on the thread pool executor, so it does not wait behind
     * other AsyncTasks on the serial default executor.
     */
    private void getStationsFromServer(String code, boolean silent) {

        updateCountriesMedia updateCountriesMedia = new updateCountriesMedia(code, silent);
        if (Build.VERSION.SDK_INT >= 11) {

            updateCountriesMedia.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
        } else {

            updateCountriesMedia.execute(new String[]{});
        }
    }

    /**
     * Recent and Hits are excluded: Hits already fetched up to 500 rows in updateCountriesMedia.
     */
    private void startCodeFullUpdate() {

        if(mStationRequester != null) {

            if (mStationRequester instanceof RecentRequester) {

                return;
            } else if (mStationRequester instanceof HitsRequester) {

                return;
            }
        }

        updateAllCountriesMedia updateCountriesMedia = new updateAllCountriesMedia();
        if (Build.VERSION.SDK_INT >= 11) {

            updateCountriesMedia.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
        } else {

            updateCountriesMedia.execute(new String[]{});
        }
    }

    /**
     * Items picked in the popup submenu go through the same handling as toolbar items, and the
     * click is always reported as handled.
     */
    PopupMenu.OnMenuItemClickListener subMenuItemListener = new PopupMenu.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            onOptionsItemSelected(item);
            return true;
        }
    };

    private void submenu(View v) {

        ViewUtilities.showSectionMenu(mActivity, v, R.menu.station_submenu, subMenuItemListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.media_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Shuffle is posted to msgHandler as 604 instead of being run directly. Refresh is consumed
     * with no action. Invitation, privacy and terms cast the activity to BaseActivity; any
     * exception there is dropped and false is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.action_share_app:

                viewUtils.shareApp(getActivity());

                return true;

            case R.id.action_submit_radio:

                submit_radio();

                return true;

            case R.id.action_sort_list:

                sortMediaList();
                return true;

            case R.id.action_shuffle:

                sendPrivateInit(604, null);
                return true;

            case R.id.REFRESH_STATIONS:

                return true;

            case R.id.action_invitation:
                try {
                    ((BaseActivity)getActivity()).sendInvitationActivity();
                } catch (Exception e) {
                }
                return false;

            case R.id.action_privacy:
                try {
                    ((BaseActivity)getActivity()).openPrivacy();
                } catch (Exception e) {
                }
                return false;

            case R.id.action_terms:
                try {
                    ((BaseActivity)getActivity()).openTerms();
                } catch (Exception e) {
                }
                return false;

            case R.id.action_submenu:
                submenu(getActivity().findViewById(R.id.action_submenu));
                return false;
        }

        return false;
    }

    /**
     * Kept as a field so the button listeners can find the inputs and dismiss the dialog.
     */
    private Dialog submitRadioDialog;

    /**
     * Sends the submission in the background. Parameters are name, code, description, genre and
     * URL in that order; a server answer of "0" counts as success, and null or any other answer
     * counts as failure.
     */
    private class stationSubmiter extends AsyncTask<String, Integer, Integer> {

        String resp;
        ProgressDialog mDialog;

        @Override
        protected Integer doInBackground(String... params) {

            resp = mFeedManager.submitRadio(params[0], params[1], params[2], params[3], params[4]);
            return 0;
        }

        @Override
        protected void onPreExecute() {

            progressDialog = ProgressDialog.show(getActivity(), "", "Sending request. Please wait...", true);
            mDialog = progressDialog;
        }

        @Override
        protected void onPostExecute(Integer result) {

            mDialog.dismiss();
            // Clears the shared static only if no later submission has replaced it with its own
            // dialog.
            if (progressDialog == mDialog) {
                progressDialog = null;
            }
            if (resp != null) {
                if (resp.equals("0")) {
                    Utils.showInfo(getActivity(), "Request sucessful!");
                } else {

                    Utils.showInfo(getActivity(), "Request failed!");
                }
            } else {
                Utils.showInfo(getActivity(), "Request failed!");
            }
        }
    }

    /**
     * Zero until the first sort; only the value 0 selects sorting rather than reversing.
     */
    private int SortOrder = 0;

    /**
     * Wraps the id under "MSG_ID", plus an optional "PAYLOAD", and posts it at the front of the
     * queue so it runs before messages already waiting.
     */
    public void sendPrivateInit(int msg, Bundle data) {

        Bundle bd = new Bundle();
        bd.putInt("MSG_ID", msg);
        if (data != null) {

            bd.putBundle("PAYLOAD", data);
        }
        Message m = msgHandler.obtainMessage();
        m.setData(bd);
        msgHandler.sendMessageAtFrontOfQueue(m);
    }

    /**
     * Name, description and URL are required, and the genre is optional. A URL that is empty or
     * only a partial "http" prefix is rejected. Valid input is submitted under the current
     * mUsedCode, and the thank-you toast is shown straight away, before the server answers.
     */
    private void submit_radio() {

        submitRadioDialog = new Dialog(getActivity());
        submitRadioDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        submitRadioDialog.setContentView(R.layout.submitradiodialog);
        submitRadioDialog.setTitle(getString(R.string.submit_station));
        submitRadioDialog.setCancelable(true);

        TextView dialog_title = (TextView) submitRadioDialog.findViewById(R.id.dialog_title);
        dialog_title.setText(getString(R.string.submit_station));

        Button btSubmit = (Button) submitRadioDialog.findViewById(R.id.btSubmit);
        btSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean errors = false;
                ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
                SpannableStringBuilder ssbuilder = new SpannableStringBuilder("Input is incorrect");
                // 18 is the length of "Input is incorrect", so the whole message is red.
                ssbuilder.setSpan(fgcspan, 0, 18, 0);

                EditText editStationNameTxt = (EditText) submitRadioDialog.findViewById(R.id.editStationName);
                String stationName = editStationNameTxt.getText().toString();
                if (stationName.equals("")) {
                    editStationNameTxt.setError(ssbuilder);
                    errors = true;
                }
                EditText editStationDescTxt = (EditText) submitRadioDialog.findViewById(R.id.editStationDesc);
                String stationDesc = editStationDescTxt.getText().toString();
                if (stationDesc.equals("")) {
                    editStationDescTxt.setError(ssbuilder);
                    errors = true;
                }
                EditText editStationCodeTxt = (EditText) submitRadioDialog.findViewById(R.id.editStationGenre);
                String stationGenre = editStationCodeTxt.getText().toString();

                EditText editStationUrlTxt = (EditText) submitRadioDialog.findViewById(R.id.editStationUrl);
                String stationUrl = editStationUrlTxt.getText().toString();

                if (stationUrl.equals("") || stationUrl.equals("http://") || stationUrl.equals("http:/") || stationUrl.equals("http:") || stationUrl.equals("http:") || stationUrl.equals("http")) {
                    editStationUrlTxt.setError(ssbuilder);
                    errors = true;
                }

                if (errors == false) {

                    submitRadioDialog.dismiss();
                    submitStation(stationName, mUsedCode, stationDesc, stationGenre, stationUrl);
                    Utils.showInfo(getActivity(), "Station submited. Thanks...");
                }
            }
        });

        Button btCancel = (Button) submitRadioDialog.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                submitRadioDialog.dismiss();
            }
        });
        submitRadioDialog.show();
    }

    protected void submitStation(String name, String code, String desc, String cat, String purl) {

        stationSubmiter sendsubth = new stationSubmiter();
        sendsubth.execute(name, code, desc, cat, purl);
    }

    /**
     * Opens ShuffleActivity with the current category code under "code".
     */
    public void shuffleStation() {

        Bundle bundle = new Bundle();
        bundle.putString("code", mUsedCode);

        Intent shuffleIntent = new Intent();
        shuffleIntent.setClass(getActivity(), ShuffleActivity.class);
        shuffleIntent.putExtras(bundle);
        startActivity(shuffleIntent);
    }

    /**
     * Dispatches on "MSG_ID" from the message data. A bundle without that key gives 0, and a read
     * failure leaves -1; neither matches a case. 603 reloads only when the payload has no "CODE"
     * or its code equals mUsedCode. 302 refetches the first remote batch, 306 reloads, 604
     * shuffles, and 1000 redraws through handleCGM.
     */
    Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {

            Bundle payload = null;
            String code = null;

            int msg = -1;
            try {
                payload = message.getData().getBundle("PAYLOAD");
                msg = message.getData().getInt("MSG_ID");
            } catch (Exception e) {

                Log.d(TAG, "error: " + e + "data" + message.getData().toString());
            }

            switch (msg) {

                case 302:

                    getStationsFromServer(mUsedCode, false);
                    break;

                case 604:

                    shuffleStation();
                    break;

                case 603:

                    if (payload != null) {

                        code = payload.getString("CODE");
                        if(code != null && !code.equals(mUsedCode)) {

                            break;
                        }
                    }
                    reload();
                    break;

                case 306:

                    reload();
                    break;

                case 1000:

                    handleCGM(payload);
                    break;
            }
        }
    };

    /**
     * Row taps do nothing here. A row's reload request is posted as 306, which ends in reload().
     */
    OnStationClickListener listener = new OnStationClickListener() {
        @Override
        public void onClick(Station ITEM) {


        }

        @Override
        public void onReloadList(Station ITEM) {

            sendPrivateInit(306, null);
        }
    };

    /**
     * EventBus delivers on the main thread. Null events are ignored, and every id is passed on to
     * handleMessage.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processEvent(Messages event) {

        if (event == null) {

            return;
        }
        switch (event.getId()) {

            default:

                handleMessage(event.getId(), event.getPayload());
                break;
        }
    }

    /**
     * The bundle becomes the message data, so msgHandler dispatches on that bundle's "MSG_ID", not
     * on what. Unlike sendPrivateInit, this queues at the back.
     */
    @Override
    protected void handleMessage(int id, Bundle bundle) {

        Message msg = msgHandler.obtainMessage();
        msg.what = id;
        msg.setData(bundle);
        msgHandler.sendMessage(msg);
    }

    /**
     * The payload's contents are not read; a non-null payload only triggers a redraw.
     */
    public void handleCGM(Bundle payload) {

        if (payload == null) {

            return;
        }
        if (mStationAdapter != null) {

            mStationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each reply restarts the 30-second countdown from now, so the next request comes 30 seconds
     * after the last answer, and then redraws the rows.
     */
    FeedManager.MetaDataListener mMetaDataListener = new FeedManager.MetaDataListener() {
        @Override
        public void onMetaDataReceived(String meta, Map<String, String> extra) {

            restartMetadataTimer();
            if (mStationAdapter != null) {

                mStationAdapter.notifyDataSetChanged();
            }
        }
    };
}
