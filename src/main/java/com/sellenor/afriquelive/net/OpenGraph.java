/*
 * Fetches a web page with jsoup, with a ten-second timeout, and fills an OpenGraphData from it.
 * The page address and HTML title are set first as defaults, then each og: meta tag overrides or
 * adds to them. The Builder only gathers the address and an optional logger, which receives the
 * final title.
 */
package com.sellenor.afriquelive.net;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;

/**
 * Reads the Open Graph tags of a web page, for the preview of a link in a comment.
 */
public class OpenGraph {

    public interface Logger {
        void log(String tag, String message);
    }

    public static class Builder {
        private final String url;
        private Logger logger;

        public Builder(String url) {
            this.url = url;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public OpenGraph build() {
            return new OpenGraph(url, logger);
        }
    }

    private final String url;
    private final Logger logger;

    private OpenGraph(String url, Logger logger) {
        this.url = url;
        this.logger = logger;
    }

    /**
     * Fetches the page; its title stands in for a missing og:title.
     */
    public OpenGraphData getOpenGraph() throws IOException {
        Document document = Jsoup.connect(url).timeout(10000).get();
        OpenGraphData data = new OpenGraphData();
        data.setUrl(url);
        data.setTitle(document.title());
        // Tags are applied in document order, so a later og:title, og:description or og:url
        // replaces an earlier one, while every og:image is added; other og: properties are
        // ignored.
        for (Element meta : document.select("meta[property^=og:]")) {
            String content = meta.attr("content");
            switch (meta.attr("property")) {
                case "og:title":
                    data.setTitle(content);
                    break;
                case "og:description":
                    data.setDescription(content);
                    break;
                case "og:url":
                    // abs:content makes jsoup resolve a relative address against the page's base
                    // URL.
                    data.setUrl(meta.attr("abs:content"));
                    break;
                case "og:image":
                    data.addImage(meta.attr("abs:content"));
                    break;
            }
        }
        if (logger != null) logger.log("OpenGraph", url + ": " + data.getTitle());
        return data;
    }
}
