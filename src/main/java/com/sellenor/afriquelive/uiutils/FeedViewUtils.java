package com.sellenor.afriquelive.uiutils;

import android.content.Context;
import android.view.View;

import java.util.Map;

import androidx.appcompat.widget.PopupMenu;

import com.sellenor.africanews.R;

/**
 * View helpers of the radio screens.
 */
public class FeedViewUtils {
    private final Context mContext;

    public FeedViewUtils(Context context) {
        mContext = context;
    }

    /**
     * Offers the app's store link to the apps that share text.
     */
    public void shareApp(Context context) {
        ViewUtilities.shareGeneric(context, context.getString(R.string.market_link),
                context.getString(R.string.share_app_store_text) + " -" + context.getString(R.string.app_name)
                        + "- " + context.getString(R.string.for_android),
                context.getString(R.string.share_app_text));
    }

    public void showSectionMenu(View view, int menuRes, PopupMenu.OnMenuItemClickListener listener) {
        ViewUtilities.showSectionMenu(mContext, view, menuRes, listener);
    }

    /** Offers an article's link and title to the apps that share text. */
    public static void shareFeed(Context context, Map<String, String> feed) {
        ViewUtilities.shareGeneric(context, feed.get("link"), feed.get("title"),
                context.getString(R.string.share_app_text));
    }
}
