/*
 * The constructor inflates the menu once; each show() lists the items visible at that moment, and
 * a tap passes the matching item, with null info, to the current listener.
 */
package yuku.iconcontextmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the IconContextMenu library (not served), written from its caller: the items of
 * a menu resource shown as a dialog list; the chosen item goes to the listener.
 */
public class IconContextMenu {

    public interface IconContextItemSelectedListener {
        void onIconContextItemSelected(MenuItem item, Object info);
    }

    private final Activity activity;
    private final Menu menu;
    private IconContextItemSelectedListener listener;

    public IconContextMenu(Activity activity, int menuId) {
        this.activity = activity;
        menu = new MenuBuilder(activity);
        new MenuInflater(activity).inflate(menuId, menu);
    }

    public void setOnIconContextItemSelectedListener(IconContextItemSelectedListener listener) {
        this.listener = listener;
    }

    public void show() {
        final List<MenuItem> items = new ArrayList<>();
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (!menu.getItem(i).isVisible()) continue;
            items.add(menu.getItem(i));
            titles.add(menu.getItem(i).getTitle());
        }
        new AlertDialog.Builder(activity)
                .setItems(titles.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onIconContextItemSelected(items.get(which), null);
                    }
                }).show();
    }
}
