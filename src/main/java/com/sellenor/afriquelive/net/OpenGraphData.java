package com.sellenor.afriquelive.net;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a web page says of itself in its Open Graph tags: title, description, address and images.
 */
public class OpenGraphData {
    private String title = "";
    private String description;
    private String url;
    private String image;
    private String imageWidth;
    private String favicon;
    private final Map<String, String> images = new LinkedHashMap<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The host of the page's address.
     */
    public String getDomain() {
        String host = url == null ? null : Uri.parse(url).getHost();
        return host == null ? "" : host;
    }

    /**
     * The image set last, or else the first one added.
     */
    public String getImage() {
        if (image == null && !images.isEmpty()) return images.keySet().iterator().next();
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void addImage(String image) {
        images.put(image, image);
    }

    public Map<String, String> getImages() {
        return images;
    }

    public void setImageWidth(String imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setFavicon(String favicon) {
        this.favicon = favicon;
    }
}
