package com.sellenor.afriquelive.uiutils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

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
}
