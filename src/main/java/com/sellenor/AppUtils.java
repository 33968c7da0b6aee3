package com.sellenor;

import android.app.Activity;

import com.sellenor.africanews.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What this build of the app puts on its main screen: the items of the left drawer and the title
 * of the main (radio) button.
 */
public class AppUtils {

    /**
     * The drawer's icons, one an item: the country's flag (a mipmap named after the code) first.
     */
    public static List<Integer> getDrawerItems(Activity activity, String code) {
        int flag = activity.getResources().getIdentifier(activity.getPackageName() + ":mipmap/"
                + code.toLowerCase(), null, null);
        return new ArrayList<>(Arrays.asList(flag, R.mipmap.ic_history, R.mipmap.ic_action_comment_red,
                R.mipmap.ic_action_star_10_pressed, R.mipmap.ic_action_info, R.mipmap.ic_action_share_dark,
                R.mipmap.ic_document, R.mipmap.ic_lock, R.mipmap.ic_envelope,
                R.mipmap.ic_action_settings_dark, R.mipmap.ic_action_exit));
    }

    /**
     * The drawer's item names, in the order of getDrawerItems.
     */
    public static ArrayList<String> getDrawerItem(Activity activity) {
        int[] names = {R.string.title_country_selection, R.string.history, R.string.comments,
                R.string.botton_menu_favorite, R.string.about_this_app, R.string.share_app, R.string.terms,
                R.string.privacy, R.string.invitations, R.string.options, R.string.exit};
        ArrayList<String> items = new ArrayList<>();
        for (int name : names) items.add(activity.getString(name));
        return items;
    }

    /**
     * This build keeps the main button's own title ("Radios of " the country), so names none.
     */
    public static String getMainButton(Activity activity) {
        return null;
    }
}
