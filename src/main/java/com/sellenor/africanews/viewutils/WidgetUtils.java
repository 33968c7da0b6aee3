package com.sellenor.africanews.viewutils;

import com.sellenor.africanews.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The article cells of the news widget (widget_layout), in board order: each maps the names that
 * NewsWidgetProvider uses to the ids of that cell's views.
 */
public class WidgetUtils {
    public static final ArrayList<HashMap<String, Integer>> WIDGETS_4x2 = new ArrayList<HashMap<String, Integer>>();

    static {
        int[][] ids = {
                {R.id.feed_image_1, R.id.title_long_1, R.id.title_1, R.id.favIcon_1, R.id.date_1},
                {R.id.feed_image_2, R.id.title_long_2, R.id.title_2, R.id.favIcon_2, R.id.date_2},
                {R.id.feed_image_3, R.id.title_long_3, R.id.title_3, R.id.favIcon_3, R.id.date_3}};
        String[] names = {"feed_image", "title_long", "title", "favIcon", "date"};
        for (int[] cell : ids) {
            HashMap<String, Integer> views = new HashMap<String, Integer>();
            for (int i = 0; i < names.length; i++) views.put(names[i], cell[i]);
            WIDGETS_4x2.add(views);
        }
    }
}
