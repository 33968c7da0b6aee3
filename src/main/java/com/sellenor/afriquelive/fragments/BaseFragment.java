/*
 * Common base for the app's fragments: it reads title, icon and a parameter bundle from its
 * arguments, inflates its root layout once, looks up shared views, and routes work to overridable
 * hooks. Work arrives on two paths that both use an MSG_ID and PAYLOAD bundle layout: EventBus
 * Messages, delivered on the main thread to handleMessage, and the internal msgHandler, which maps
 * codes 702, 703, 705, 706 and 802 to loadFragment, updateFragment, reload, loadMostView and
 * updateCommentCountView. onCreateView posts 702 with the argument bundle, so loadFragment runs
 * after the view is built. EventBus registration in onCreate is paired with unregistration in
 * onDestroy.
 */
package com.sellenor.afriquelive.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Messages;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListener;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.MessagesResponse;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.models.MyTagsDao;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.models.UsersRequest;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.feedpostagger.FeedTagger;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;

public class BaseFragment extends Fragment
	implements OnRemoteOperationListener {

	private static final String ARG_PARAM1 = "param1";
	    
    protected View mainView = null;
        
    private String mParam1;
    
    protected Bundle mBundle;
    
    protected Settings mSettings;
    
    protected String mCode, mCatCode;
    
    protected RecyclerView.Adapter mAdapter;
    protected RecyclerView mListLayout;
    
    protected TextView mSubtitle, mSubTitleCategorie, mSubTitleCategorieAdd;
    
    protected RecyclerView mMostReadList, mCategoryView, mCategoryAddView;
    
    ViewUtilities mVu;
    
    RelativeLayout mLoadingBox;
    protected FeedManager mFeedMan;
    
    /**
     * Defaults, replaced by the "param1_int" and "param2_int" arguments in onCreate; mRootLayout
     * must be set before onCreateView inflates it.
     */
    int mTitle = R.string.title_my_profile; 
    int mTitleIcon = R.mipmap.ic_action_home;
    int mRootLayout = R.layout.fragment_base;

    UserComment mUComment = null;
    
    LinearLayoutManager mLayoutManager;
    
    protected Map<String, Object> mUserData;
    
    /**
     * Static, so every instance shares it: each onCreateView overwrites it and any instance's
     * onDestroy clears it.
     */
    static FragmentActivity mActivity;
    protected Context mContext;
    
    LayoutInflater mInflater;
    
    LinearLayout mMostReadBlock;
    
    public void setRootLayout(int root) {
        mRootLayout = root;
    }
    
    public int getRootLayout() {
    	return mRootLayout;
    }
    
    public int getTitle() {
    	return mTitle;
    }
    
    public void setTitle(int title) {
        mTitle = title;
    }
    
    public int getTitleIcon(){
    	return mTitleIcon;
    }
    
    public void setTitleIcon(int icon) {
        mTitleIcon = icon;
    }


    /**
     * On a pool thread, tags a post and stores its tags. When the post has none, they come from
     * FeedTagger over the title with HTML removed by Jsoup. With tags "Sport, Foot", addTag gets
     * "sport" and "foot", each with the whole list "sport, foot", then the post keeps the
     * original-case list and is updated through MyFeedDao. A null post returns at once; empty tags
     * write nothing.
     */
    public static void saveTags(final Context context, final Feed post) {

        if(null == post) {
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                FeedTagger.init(context, null);
                String tags = post.getTags();
                if(tags == null || tags.equals("")) {
                    String buffer = Jsoup.parse(post.getTitle()).text();
                    tags = FeedTagger.getTags(buffer);
                }

                if(null != tags && !tags.equals("")) {
                    MyTagsDao mtDao = new MyTagsDao(context);

                    String [] atags = tags.split(",");
                    if(null != atags && atags.length > 0) {
                        for(String tag : atags) {
                            mtDao.addTag(post.getCode(), post.getCategory(), tag.trim().toLowerCase(), tags.toLowerCase());
                        }
                    }

                    MyFeedDao fd = new MyFeedDao(context);
                    post.setTags(tags);

                    fd.update(post);
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        mActivity = null;

        // Undoes onCreate's EventBus registration so a destroyed fragment gets no more events.
        EventBus.getDefault().unregister(this);
        
    	super.onDestroy();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Arguments are optional; without them the title, icon and bundle keep their defaults or
        // stay null.
        if (getArguments() != null) {
            mParam1 	= getArguments().getString(ARG_PARAM1);
            
            if(getArguments().containsKey("param1_int")) {
            	mTitle = getArguments().getInt("param1_int");
            }
            
            if(getArguments().containsKey("param2_int")) {
            	mTitleIcon = getArguments().getInt("param2_int");
            }
            
            mBundle 	= getArguments().getBundle("param2");
            
            if(null != mBundle) {
        		// Unchecked cast: "user_data" must hold a serialized Map or be absent, which
        		// leaves mUserData null.
        		mUserData = (Map<String, Object>) mBundle.getSerializable("user_data");
        		
        		if(mBundle.containsKey("code")) 
        			mCode = (String)mBundle.get("code");
        		
        		if(mBundle.containsKey("catCode"))
        			mCatCode = (String)mBundle.get("catCode");        		
        	}
            
        }
        
        // EventBus rejects registration of a class with no @Subscribe method; processEvent
        // supplies one.
        EventBus.getDefault().register(this);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mInflater = inflater;
		
		mActivity = getActivity();
		mContext = getActivity();
		
		// Inflated only once and reused, so a later onCreateView, as after a back-stack return,
		// keeps the same view and its state; attachToRoot is false because the fragment manager
		// attaches it.
		if(null == mainView) {
			mainView = inflater.inflate(getRootLayout(), container, false);
		}
		
		if(null == mSettings)
			mSettings = Settings.getInstance(mActivity);
		
		if(null == mFeedMan)
			mFeedMan = new FeedManager(mActivity);
			
		if(null == mVu)
			mVu = new ViewUtilities();
		
    	
		initViews();
        // Posted rather than called, so loadFragment runs on a later pass of msgHandler's looper,
        // after this view is returned.
        sendMessage(702, mBundle);
		
		return mainView;
		
	}
	
	@Override
	public void onStart() {
	    super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * ThreadMode.MAIN makes EventBus deliver on the main thread whatever thread posted; the
	 * message id and its payload bundle go to the handleMessage hook.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void processEvent(final Messages msgs) {

		if(null == msgs)
				return;

		handleMessage(msgs.getId(), msgs.getPayload());
	}    
	
	/**
	 * Each lookup runs only while its field is null, so repeated calls keep existing references;
	 * an id absent from the layout leaves its field null, which callers must check.
	 */
	protected void initViews() {
		if(null == mListLayout) {
			mListLayout = (RecyclerView) mainView.findViewById(R.id.List);
		}
		
		if(null == mCategoryView) {
			mCategoryView = (RecyclerView) mainView.findViewById(R.id.CategorieList);
		}
		
        if(null == mCategoryAddView) {
            mCategoryAddView = (RecyclerView) mainView.findViewById(R.id.CategorieAddList);
        }
		
	    if(null == mMostReadList) {
	    	mMostReadList = (RecyclerView) mainView.findViewById(R.id.MostReadList);
	    }
	    
	    if(null == mMostReadBlock) {
	    	mMostReadBlock = (LinearLayout) mainView.findViewById(R.id.mostReadBlock);
	    }

	    if(null == mLoadingBox) {
	    	mLoadingBox = (RelativeLayout) mainView.findViewById(R.id.loadingBox);
	    }

	    
	    if(null == mSubtitle) {
	    	mSubtitle = (TextView) mainView.findViewById(R.id.subTitle);
	    }
	    
	    if(null == mSubTitleCategorie) {
	    	mSubTitleCategorie = (TextView) mainView.findViewById(R.id.subTitleCategory);
	    }
	    
	    if(null == mSubTitleCategorieAdd) {
	    	mSubTitleCategorieAdd = (TextView) mainView.findViewById(R.id.subTitleCategoryAdd);
	    }

	}

	/**
	 * Derives a room key from the user key and a code; returns null if either is null or empty.
	 * The two hash codes are added as ints first, wrapping on overflow, then turned into a string:
	 * hashes 10 and -25 give "-15", parsed back and made positive to 15, and the SHA-1 of "15" is
	 * returned.
	 */
	String getRoomKey(String code) {
        String key = mSettings.getUserKey();
        if(code == null || code.equals("") || key == null || key.equals(""))
            return null;
        String compress = key.hashCode() + code.hashCode()+"";
        compress = Utils.getSHA1(""+Math.abs(Integer.parseInt(compress)));

        return compress;
    }

    protected int dim2Px(int decimen) {
        return Utils.dim2Px(mContext, decimen);
    }

	/**
	 * Loading state: container and spinner shown, empty-text view hidden.
	 */
	protected void showLoadingBox() {

		if(null != mLoadingBox) {
			mLoadingBox.setVisibility(View.VISIBLE);
			ProgressBar pb = (ProgressBar)mLoadingBox.findViewById(R.id.progressBar1);
			
			if(null != pb)
				pb.setVisibility(View.VISIBLE);
			
			TextView tv = (TextView)mLoadingBox.findViewById(R.id.emptyText);
			if(null != tv)
				tv.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides only the container; its children keep their visibility for the next show.
	 */
	protected void hideLoadingBox() {

		if(null != mLoadingBox) {
			mLoadingBox.setVisibility(View.GONE);
			
		}
	}

	/**
	 * Message state: spinner hidden and the string resource msg shown in the empty-text view.
	 */
	protected void showMsgBox(int msg) {

		if(null != mLoadingBox) {
			mLoadingBox.setVisibility(View.VISIBLE);
			ProgressBar pb = (ProgressBar)mLoadingBox.findViewById(R.id.progressBar1);
			
			if(null != pb)
				pb.setVisibility(View.GONE);
			
			TextView tv = (TextView)mLoadingBox.findViewById(R.id.emptyText);
			if(null != tv) {
				tv.setText(msg);
				tv.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Hides the container and resets both children to GONE.
	 */
	protected void hideMsgBox() {

		if(null != mLoadingBox) {
			mLoadingBox.setVisibility(View.GONE);
			
			ProgressBar pb = (ProgressBar)mLoadingBox.findViewById(R.id.progressBar1);
			
			if(null != pb)
				pb.setVisibility(View.GONE);
			
			TextView tv = (TextView)mLoadingBox.findViewById(R.id.emptyText);
			if(null != tv) {
				tv.setVisibility(View.GONE);

			}
		}
	}

	/**
	 * Wraps the code as MSG_ID and, when given, the bundle as PAYLOAD; with no bundle the handler
	 * receives null as its message.
	 */
	public void sendMessage(int source, Bundle msgs) {
		
        Message msg = msgHandler.obtainMessage();

        Bundle data = new Bundle();
        data.putInt("MSG_ID", source);
        if(null != msgs) {
        	data.putBundle("PAYLOAD", msgs);
        }

        msg.setData(data);

        msgHandler.sendMessage(msg);
	}    

	/**
	 * Created with the looper of the thread that constructs the fragment; codes not in this switch
	 * are dropped.
	 */
	protected Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            
        	int messageId 	= msg.getData().getInt("MSG_ID");
            Bundle message 	= msg.getData().getBundle("PAYLOAD");

            switch(messageId) {
            	case 702 :
            		loadFragment(message);
            		break;

            	case 703 :
            		updateFragment(message);
            		break;

            	case 706 :
                	loadMostView();
            		break;

            	case 705 :
                	reload();
            		break;

            	case 802 :
                	updateCommentCountView();
            		break;
            }
        }

    };
    
    
    protected int getFragmentLayout() {
    	return R.layout.fragment_base;
    }
    
    /**
     * Hooks called from msgHandler or processEvent; empty here, for subclasses to override.
     */
    public void reload() {
    }
    
    protected void loadFragment(Bundle bundles) {
    	
    }
    
    protected void updateFragment(Bundle bundles) {
    	
    }
    
    protected void loadMostView() {
    	
    }
    
    protected void updateCommentCountView() {
    	
    }
    
    protected void handleMessage(int messageId, Bundle message) {
    	
    }

	/**
	 * OnRemoteOperationListener callbacks do nothing here; subclasses override those they need.
	 */
	@Override
	public void onCommentsResponse(MessagesResponse response) {
		
	}

	@Override
	public void onPullTopics(Map<?, ?> response) {
		
	}

	@Override
	public void onGetProfile(Map<?, ?> response) {
		
	}

	@Override
	public void onGetPublicProfile(Map<?, ?> response) {
		
	}

	@Override
	public void onFindUsersProfile(UsersRequest request) {
		
	}

	@Override
	public void onPullComments(Map<?, ?> response) {
		
	}

}
