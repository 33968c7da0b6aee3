package com.sellenor.afriquelive.uiutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.utils.Utils;

/**
 * Small view helpers shared by the news screens.
 */
public class ViewUtilities {

    /**
     * Offers the link and its text to the apps that share text; msg titles the chooser.
     */
    public static void shareGeneric(Context context, String link, String linkText, String msg) {
        Utils.share(context, linkText, link, msg);
    }

    /**
     * Shows a menu resource as a pop-up anchored on the view.
     */
    public static void showSectionMenu(Context context, View view, int menuRes,
                                       PopupMenu.OnMenuItemClickListener listener) {
        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.getMenuInflater().inflate(menuRes, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(listener);
        popupMenu.show();
    }

    public static void updateStatusBarColor(Activity activity) {
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
    }

    /**
     * Asks the user to rate the app on its store page. Unless forced, it is asked once, at the
     * fifth start, and never after an answer.
     */
    public static void showRateDialog(final Activity activity, boolean force) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int starts = prefs.getInt("rate_starts", 0) + 1;
        prefs.edit().putInt("rate_starts", starts).apply();
        if (!force && (starts != 5 || prefs.getBoolean("rate_answered", false))) return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_me)
                .setMessage(R.string.rate_text)
                .setPositiveButton(R.string.rate_now, (dialog, which) -> {
                    prefs.edit().putBoolean("rate_answered", true).apply();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(activity.getString(R.string.market_link))));
                })
                .setNeutralButton(R.string.rate_never, (dialog, which) ->
                        prefs.edit().putBoolean("rate_answered", true).apply())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
