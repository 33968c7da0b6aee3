/*
 * Fetches the discussion topics for the current code and shows them as tappable tags, then
 * forwards a tapped topic to the host CommentsActivity. loadFragment reads the user's email and
 * calls pullTopics; the reply arrives in onPullTopics, which passes the map to loadData. loadData
 * builds the short tag row and may load the first topic automatically. The same click listener
 * serves both the short row and the full-list dialog, so a "see more" tag opens the dialog and any
 * other tag closes it and loads that topic.
 */
package com.sellenor.afriquelive.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.CommentsActivity;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.uiutils.TagGroup;
import com.sellenor.afriquelive.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TopicFragment extends BaseFragment {
    /**
     * Default topic, replaced in onCreate only when saved state carries a nested bundle with both
     * "room" and "topic".
     */
    String mTopic = "news";
    /**
     * Full topic list from the last reply; the dialog reads it, while the tag row shows at most
     * the first seven entries.
     */
    List<Map<String, ?>> mTopicList;
    private Dialog mTopicsDialog;
    private TagGroup mTopicTagGroup;
    String[] tags = null;
    private TagGroup.OnTagClickListener mTagClickListener = new TagGroup.OnTagClickListener() {

        @Override
        public void onTagClick(String tag) {
            // The "see more" tag is told apart from real topics only by its text, so a topic with
            // the same name would open the dialog.
            if (tag.equals(mContext.getString(R.string.see_more))) {
                showAllTopicsDialog(mTopicList);
                return;
            }

            // Null until the dialog has been opened once; dismissing it here closes the full list
            // after a pick from the dialog.
            if (mTopicsDialog !=null)
                mTopicsDialog.dismiss();

            ((CommentsActivity) getActivity()).loadTopic(tag);
        }
    };

    /**
     * Title and icon are set on the instance and also stored in the arguments; the caller's bundle
     * is nested under "param2".
     */
    public static TopicFragment newInstance(int Title, int TitleIcon, Bundle bundle) {
        TopicFragment fragment = new TopicFragment();
        Bundle args = new Bundle();
        fragment.setTitle(Title);
        fragment.setTitleIcon(TitleIcon);
        args.putInt("param1_int", Title);
        args.putInt("param2_int", TitleIcon);
        args.putBundle("param2", bundle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so mTopicList and mCode, across configuration changes.
        setRetainInstance(true);
        if(savedInstanceState !=null
                && savedInstanceState.containsKey("param2")) {
            Bundle bundle = savedInstanceState.getBundle("param2");
            if (bundle.containsKey("room") && bundle.containsKey("topic"))
                mTopic = bundle.getString("topic");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRootLayout(R.layout.fragment_comments_topic);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void initViews() {
        super.initViews();

        mTopicTagGroup = (TagGroup) mainView.findViewById(R.id.tag_group);
    }

    @Override
    protected void loadFragment(Bundle bundle) {
        // mCode is read before the email check, so loadData can look up the last topic for this
        // code.
        mCode = bundle.getString("code");
        String email = Settings.getInstance(getActivity()).getUserEmail();

        // With no stored email nothing is requested, and the tag row stays empty.
        if (email == null) {
            Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
            return;
        }

        loadTopics(mCode, email);
    }

    private void loadTopics(String code, String email) {

        showLoadingBox();

        mFeedMan.pullTopics(code, email, mRemoteOperationListener);
    }

    OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl() {

        @Override
        public void onPullTopics(Map<?, ?> map) {
            hideLoadingBox();
            // A null or empty reply leaves the tags as they were, with only the loading box
            // hidden.
            if (map != null && !map.isEmpty()) {
                if (mTopicTagGroup != null)
                    mTopicTagGroup.setOnTagClickListener(mTagClickListener);
                loadData(map);
            }
        }
    };

    private void loadData(Map<?, ?> map) {
        if (map != null && !map.containsKey("TOPICS")) {
            return;
        }

        mTopicList = (List<Map<String, ?>>) map.get("TOPICS");
        List<String> tagsList = new ArrayList();
        boolean extra = false;

        // Show at most 7 topics, followed by a "see more" tag
        int i = 0;
        for (Map<String, ?> item: mTopicList) {
            tagsList.add((String) item.get("name"));
            // Counting stops at the seventh name. For example, 10 topics give 7 tags plus "see
            // more" for 8 in all, 7 topics also get "see more", and 5 topics give 5 tags and no
            // extra tag.
            if (++i == 7) {
                extra = true;
                break;
            }
        }

        if (extra)
            tagsList.add(mContext.getString(R.string.see_more));

        tags = tagsList.toArray(new String[0]);

        if (tags != null && tags.length > 0) {
            mTopicTagGroup.setTags(tags);
            mTopicTagGroup.setOnTagClickListener(mTagClickListener);
        }

        // When no topic is stored for this code, the first tag is loaded at once so the screen
        // does not open empty.
        String lastTopic = Settings.getInstance(getActivity()).getLastTopic(mCode);
        if (tags.length > 0 && (lastTopic == null || lastTopic.equals("")))
            ((CommentsActivity)getActivity()).loadTopic(tags[0]);
    }

    private void showAllTopicsDialog(List<Map<String, ?>> items) {

        mTopicsDialog = new Dialog(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.topics_dialog, null);
        Rect displayRectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        // The dialog is at least 80% of the visible window width, for example 864 px on a 1080 px
        // wide frame.
        v.setMinimumWidth((int) (displayRectangle.width() * 0.8f));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Dialog_Afriquelive);
        builder.setView(v);

        // Unlike the tag row, the dialog lists every topic, with no "see more" entry.
        String [] topics = new String[items.size()];
        int index = 0;
        TagGroup tagGroup = (TagGroup) v.findViewById(R.id.tag_group);

        for (Map<String, ?> item: items) {
            topics[index++] = (String) item.get("name");
        }

        tagGroup.setTags(topics);
        tagGroup.setOnTagClickListener(mTagClickListener);

        // This reassignment is the instance that onTagClick dismisses.
        mTopicsDialog = builder.create();
        mTopicsDialog.setCancelable(true);

        mTopicsDialog.show();
    }

}
