/*
 * Shows one article. The url, title, category and code extras drive a NestedWebView page, a
 * toolbar title and a comment area below the page. onCreate wires the views and posts message 3,
 * whose handler loads the page with JavaScript on and sets up the comment box. Each finished page
 * posts message 13 a second later, which refreshes the count and adds a CommentsFragment keyed by
 * code and title. Focusing the message field shows the send button and hides the count; sending or
 * losing focus restores them. Without extras the activity finishes at once.
 */
package com.sellenor.afriquelive;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.CommentsFragment;
import com.sellenor.afriquelive.uiutils.FancyButton;
import com.sellenor.afriquelive.uiutils.NestedWebView;
import com.sellenor.afriquelive.utils.Utils;

import java.lang.reflect.InvocationTargetException;

public class FeedWebActivity extends BaseActivity {

    private static final String TAG = FeedWebActivity.class.getName();
    FrameLayout mCommentContainer;
    private String mUrl;
    private String mTitle;
    private String mCategory;
    TextView mRelatedComments;
    private ProgressBar progressBar;
    private NestedWebView mWebView;
    Toolbar toolbar;
    protected FancyButton vCommentCount;
    TextView tvMainTitle;
    protected TextView vCommentIcon;
    protected EditText vMessageEdit;
    protected FancyButton mSendMsg;
    private Settings mSettings = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, and setHideProgress later
        // turns this indicator off.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_feed_web);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // The title view is looked up by the androidx id title inside the toolbar. When it is
        // absent, the category is not shown.
        if (toolbar != null)
            tvMainTitle = (TextView) toolbar.findViewById(androidx.core.R.id.title);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mCategory = extras.getString("category");
            mUrl = extras.getString("url");
            mTitle = extras.getString("title");
            mCode = extras.getString("code");
            if (mCategory != null) {
                if (tvMainTitle != null) {
                    tvMainTitle.setText(Utils.capitalizeFirst(mCategory));
                }
            }
            if (mTitle == null) {
                onBackPressed();
            }
            mWebView = (NestedWebView)  findViewById(R.id.webview);
            progressBar = (ProgressBar)  findViewById(R.id.webview_progressbar);

            mWebView.setWebChromeClient(new ArticleWebChromeClient());
            mWebView.setWebViewClient(new MyCustomWebViewClient());
            mCommentContainer = findViewById(R.id.profil_container);
            vCommentCount = (FancyButton) findViewById(R.id.comment_count);
            vCommentIcon = findViewById(R.id.chatMsgIcon);
            vMessageEdit = (EditText) findViewById(R.id.editTextMessage);
            // Make Edit Text focusable
            vMessageEdit.setFocusable(true);
            vMessageEdit.setFocusableInTouchMode(true);
            mSendMsg = (FancyButton) findViewById(R.id.buttonSend);
            mRelatedComments = (TextView) findViewById(R.id.RelatedComments);
            mSettings = Settings.getInstance(this);
            // Loading is deferred to the handler, so the page starts only after onCreate returns.
            msgHandler.sendEmptyMessage(3);

        } else {
            finish();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        int resId=0;
        // The id is looked up by name among system resources. A result of 0, or no view with that
        // id, leaves the title unstyled.
        resId =  Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView titleBar = (TextView) getWindow().findViewById(resId);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Light.ttf");
        if (titleBar != null) {
            titleBar.setTypeface(tf);
            titleBar.setTextSize(19.0f);
            titleBar.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    private void loadCommentViews() {
        // The container is made visible on each call, even when the early return below skips
        // adding the fragment.
        if (mCommentContainer != null)
            mCommentContainer.setVisibility(View.VISIBLE);

        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.profil_container) != null)
            return;
        FragmentTransaction ft = fm.beginTransaction();

        // The fragment identifies the article's comments by the code and by the title passed as
        // topic.
        Bundle extras = new Bundle();
        extras.putString("code", mCode);
        extras.putString("topic", mTitle);
        extras.putBoolean("showTitle", true);
        try {
            mCommentsFragment = CommentsFragment.newInstance(R.string.comments, R.mipmap.ic_action_dialog, extras);
            ft.add(R.id.profil_container, mCommentsFragment);
            ft.commit();
        } catch (IllegalStateException e) {
            // can be onsaveInstance...
        }
    }

    private void scrollToComments() {

        FrameLayout commentsLayout = (FrameLayout) findViewById(R.id.profil_container);
        NestedScrollView scrollContainer = (NestedScrollView) findViewById(R.id.feedNestedScrollView);
        // Scrolls so the top of the comment container sits at the top of the scroll view.
        if (scrollContainer != null)
            scrollContainer.smoothScrollTo(0, commentsLayout.getTop());
    }

    @Override
    public void updateCommentCountView() {

        // Counts are stored per article title. A null or "0" count leaves the button and icon as
        // they were, so a count already shown is not hidden here.
        String count = mSettings.getCommentCount(mTitle);
        if (count != null && !count.equals("0")) {
            vCommentCount.setText(count);
            vCommentCount.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    scrollToComments();
                }
            });
            vCommentCount.setVisibility(View.VISIBLE);
            vCommentIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    scrollToComments();
                }
            });
        }
    }

    private void setCommentCount() {

        updateCommentCountView();

        // Each focus gain installs a new send listener, replacing the earlier one, and hides the
        // count and icon while the user types.
        vMessageEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(android.view.View v, boolean hasFocus) {
                if (hasFocus) {
                    mSendMsg.setVisibility(View.VISIBLE);
                    mSendMsg.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            String message = vMessageEdit.getText().toString();
                            boolean validated = sendArticleComment(mTitle, message);
                            // When sendArticleComment rejects the message, the text and keyboard
                            // stay so the user can edit it.
                            if (!validated)
                                return;

                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(vMessageEdit.getWindowToken(), 0);
                            if (vMessageEdit != null)
                                vMessageEdit.setText("");

                            resetCommentViews();
                        }
                    });
                    vCommentCount.setVisibility(View.GONE);
                    vCommentIcon.setVisibility(View.GONE);
                } else {
                    resetCommentViews();
                }
            }
        });
    }

    /**
     * Restores the idle state: the send button hidden, the icon shown, and the count shown only
     * for a stored count other than null or "0".
     */
    private void resetCommentViews() {
        mSendMsg.setVisibility(View.GONE);
        String count = mSettings.getCommentCount(mTitle);
        if (count != null && !count.equals("0")) {

            vCommentCount.setVisibility(View.VISIBLE);
        } else
            vCommentCount.setVisibility(View.GONE);

        vCommentIcon.setVisibility(View.VISIBLE);
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    final Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each onPageFinished posts 13, including for links opened in place. The
            // CommentsFragment is added to the container only once.
            switch (msg.what) {

                // Message 3 comes only from onCreate. It loads the page and sets up the comment
                // box before any page has finished.
                case 3:
                    loadFeed();
                    setCommentCount();
                    break;
                case 13:
                    setCommentCount();
                    loadCommentViews();
                    break;
            }
        }
    };
    @Override
    protected Handler getMsgHandler() {
        return msgHandler;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing focus triggers the focus listener when the field had focus, which hides the
        // send button again.
        vMessageEdit.clearFocus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void loadFeed() {
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript is switched on before every load.
        webSettings.setJavaScriptEnabled(true);
        mWebView.loadUrl(mUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.feed_web_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass sees the item first. Its result is ignored, and false is returned.
        super.onOptionsItemSelected(item);

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_share:
                share();
                break;
        }

        return false;
    }

    private void share() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/html");
        // The shared text is the HTML anchor parsed by Html.fromHtml, linking the page URL with
        // the article title as its label.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<a href=\"" + mUrl + " \">" + mTitle + "</a>"));
        startActivity(Intent.createChooser(sharingIntent, "Share this page using"));
    }

    public void setHideProgress() {
        this.setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // pause the web view through reflection
        try {
            // WebView.onPause is called reflectively. Any lookup or invocation failure, including
            // a NullPointerException when mWebView is null, is ignored.
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(mWebView, (Object[]) null);

        } catch (ClassNotFoundException cnfe) {
        } catch (NoSuchMethodException nsme) {
        } catch (InvocationTargetException ite) {
        } catch (IllegalAccessException iae) {
        } catch (NullPointerException ne) {
        }
        if (vMessageEdit != null)
            vMessageEdit.clearFocus();
        finish();
    }
    // This class handles opening a new site in the application when a linked is clicked on the page
    private class MyCustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded in this same WebView, and returning true stops the system from
            // opening it elsewhere.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setHideProgress();
            msgHandler.sendEmptyMessageDelayed(13, 1000);
        }
    }

    private class ArticleWebChromeClient extends WebChromeClient {
        /**
         * For example, progress 40 with the bar hidden shows the bar and sets it to 40; progress
         * 100 sets 100 and hides it again.
         */
        public void onProgressChanged(WebView view, int progress) {
            if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                progressBar.setVisibility(ProgressBar.VISIBLE);
            }

            progressBar.setProgress(progress);
            if (progress == 100) {
                progressBar.setVisibility(ProgressBar.GONE);
            }
        }
    }
}
