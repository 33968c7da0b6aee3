package com.sellenor.afriquelive.uiutils.lib;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * The views of an article tile that ImageLoader fills: its image, title and loading indicator.
 */
public class ViewHolder {
    public ImageButton feed_image;
    public ImageView image;
    public View imageLoader;
    public Button title;
    public Button title_long;
    public String title_string;
    public String description;
    public boolean IsReaded;

    public ImageButton getFeed_image() {
        return feed_image;
    }

    public ImageView getImage() {
        return image;
    }
}
