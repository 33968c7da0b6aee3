package com.sellenor.testing;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.FeedsFragment;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.MyFeedDao;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Test helpers: the main screen as a user with a saved country opens it, its news pages, and taps
 * on what a screen shows.
 */
public final class Screens {

    private Screens() {
    }

    /** Opens the main screen of a saved country and waits until its news page shows an article. */
    public static ActivityController<FragmentsController> main(Application app, String code, String country, String article) {
        Settings.getInstance(app).saveLastSelectedCode(code);
        Settings.getInstance(app).saveLastSelectedCountryName(country);
        Intent intent = new Intent(app, FragmentsController.class);
        intent.putExtra("code", code);
        ActivityController<FragmentsController> main = Robolectric.buildActivity(FragmentsController.class, intent).setup();
        Host.waitFor(() -> page(main.get(), "news") != null && list(main.get(), "news").contains(article));
        return main;
    }

    public static FeedsFragment page(FragmentsController controller, String category) {
        for (Fragment f : controller.getSupportFragmentManager().getFragments()) {
            if (f instanceof FeedsFragment && f.getView() != null
                    && category.equals(f.getArguments().getString("feed_category"))) return (FeedsFragment) f;
        }
        return null;
    }

    /** The texts of a news page's list. */
    public static List<String> list(FragmentsController controller, String category) {
        return Host.texts(page(controller, category).getView().findViewById(R.id.List));
    }

    /** Taps an item of the main screen's left drawer. */
    public static void drawer(FragmentsController controller, String item) {
        ListView drawer = controller.findViewById(R.id.navList);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (Host.texts(row).contains(item)) {
                drawer.performItemClick(row, i, drawer.getAdapter().getItemId(i));
                Host.runFor(300);
                return;
            }
        }
        throw new AssertionError("no drawer item " + item);
    }

    /** Taps the text where it shows, or the nearest view around it that takes taps. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("nothing shows " + text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        Host.runFor(300);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The stored article of that title, or null. */
    public static Feed stored(Application app, String title) {
        Feed example = new Feed();
        example.setTitle(title);
        return new MyFeedDao(app).getByExample(example);
    }
}
