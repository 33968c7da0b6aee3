/*
 * Plain public fields hold a cell's views and the data bound to them. Four of the view fields also
 * have getter and setter pairs that read and write those same fields.
 */
package com.sellenor.africanews.viewutils;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The views of an article cell (feed boards, channel lists, widgets) and what ImageLoader needs to
 * fill them: the picture's address hash, the title and whether the article was read.
 */
public class ViewHolder {
    public ImageButton feed_image;
    public ImageView image;
    public View imageLoader;
    public TextView title;
    public TextView title_long;
    /**
     * title_string holds the text itself, while title and title_long are the views that display
     * it.
     */
    public String title_string;
    public String title_background;
    public String description;
    public String url_hash;
    public String code;
    public String name;
    public String type;
    /**
     * Like any Java boolean field, this starts false, so a new holder counts as unread until it is
     * set.
     */
    public boolean IsReaded;
    public ImageView category_icon;
    public ImageView share;
    public ImageView favIcon;
    public ImageView tagIcon;
    public View list_mark;
    public View date_container;
    public LinearLayout list_layout;
    public LinearLayout nativeAdsContainer;
    public View root;
    public LinearLayout feedView;
    public TextView date;
    public TextView desc;
    public TextView source;
    public TextView comments;

    /**
     * The accessors add no logic, so writing the public field directly has the same effect.
     */
    public ImageButton getFeed_image() {
        return feed_image;
    }

    public void setFeed_image(ImageButton feed_image) {
        this.feed_image = feed_image;
    }

    public ImageView getImage() {
        return image;
    }

    public void setImage(ImageView image) {
        this.image = image;
    }

    public ImageView getFavIcon() {
        return favIcon;
    }

    public void setFavIcon(ImageView favIcon) {
        this.favIcon = favIcon;
    }

    public ImageView getTagIcon() {
        return tagIcon;
    }

    public void setTagIcon(ImageView tagIcon) {
        this.tagIcon = tagIcon;
    }
}
