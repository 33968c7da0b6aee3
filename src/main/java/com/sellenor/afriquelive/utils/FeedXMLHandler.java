/*
 * A SAX handler that turns an RSS or Atom document into a list of string maps, one per item or
 * entry. startDocument resets the output. startElement opens a new item map and records attribute
 * values such as link href, enclosure URL and type, and media URLs in shared fields. characters
 * accumulates text in builder. endElement reads that text and stores keys such as title, link,
 * image, description, pubdate and timestamp. Outside items, endElement captures the feed title,
 * the first channel link and the favicon. When an item or entry closes with a non-empty title, its
 * map is added to mArticles, which getArticles returns after parsing.
 */
package com.sellenor.afriquelive.utils;

import android.content.Context;
import android.os.Build;

import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.net.FeedReader;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

@SuppressWarnings("unchecked")
public class FeedXMLHandler extends DefaultHandler {
    /**
     * Created in startDocument, so it is null until parsing starts.
     */
    public List<Map<String,String>> mArticles;
    /**
     * The item currently being filled; replaced at each item or entry start tag.
     */
    HashMap<String,String> mItem;

    /** The current element we are processing */
    Boolean currentElement = false;

    /** The current value of the element we are processing */
    String currentValue = null;

    /**
     * Cleared at every start tag and after each end tag handled inside an item, so it holds only
     * the text read since then.
     */
    private StringBuilder builder;

    /**
     * Replaced by the icon URL that FeedReader resolves from the channel image; null disables that
     * lookup.
     */
    private String mFavicon = null;
    private String mEncoding = "utf-8";

    boolean valid = false;
    boolean processingItem = false;
    boolean processingImage = false;

    private String feedTitle = "";
    /**
     * The first link text seen outside any item; later it is prefixed to relative thumbnail URLs.
     */
    String main_link = "";
    /**
     * The href attribute of the latest link tag, used when an item's link element has no text.
     */
    String main_link_alt = "";
    /**
     * Set from enclosure or media:thumbnail URL attributes and cleared once an enclosure or
     * thumbnail end tag consumes it.
     */
    String media_url = "";
    String media_type = "";
    /**
     * The URL attribute of the latest media:content tag.
     */
    String media_content = "";

    DateFormat formatter = DateFormat.getDateInstance();

    FeedReader mReader = null;
    
    /**
     * Single instance of our Settings class
     */
    private static Settings mSettings;

    /**
     * Moved back one day in the constructor.
     */
    Calendar cal = Calendar.getInstance();
    int feedCounter = 0;
    int maxFeed = 0;

    /**
     * Holds the link of the most recent item that had one.
     */
    String probe_url = null;
    Attributes tagAttributes = null;

    public FeedXMLHandler(String favicon, String encoding, Context context) {
        mFavicon = favicon;
        mEncoding = encoding;

        // A null or empty encoding falls back to utf-8.
        if (mEncoding == null || mEncoding.equals("")) {
            mEncoding = "utf-8";
        }

        mReader = new FeedReader(context);
        mSettings = Settings.getInstance(context);

        cal.add(Calendar.DATE,-1);
    }

    public List<Map<String, String>> getArticles() {
        return mArticles;
    }

    @Override 
    public void startDocument() throws SAXException {
        super.startDocument();
        mArticles = new ArrayList<Map<String,String>>();
        builder = new StringBuilder();
        feedCounter = 0;
        // Read from settings at each document start.
        maxFeed = mSettings.getFeedMAX();
    }

    @Override 
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(uri, localName, qName, atts);

        // Item and entry are matched case-insensitively, so RSS items and Atom entries both start
        // a fresh map.
        if (localName.equalsIgnoreCase("item") || localName.equalsIgnoreCase("entry")) {
            mItem = new HashMap<String,String>();
            builder.setLength(0);

            processingItem = true;
        }

        if (localName.equalsIgnoreCase("image") || localName.equalsIgnoreCase("icon")) {
            processingImage = true;
        }

        if (localName.equalsIgnoreCase("link")) {
            // Null when the link tag has no href attribute, as with plain RSS links.
            main_link_alt = atts.getValue("href");
        }

        if (localName.equalsIgnoreCase("enclosure")) {
            media_url = atts.getValue("url");
            media_type = atts.getValue("type");
        }

        // FOR <media:/>
        if (qName.equalsIgnoreCase("media:content")) {
            media_content = atts.getValue("url");
        }

        if (qName.equalsIgnoreCase("media:thumbnail")) {
            media_url = atts.getValue("url");
        }

        // Clears text left from earlier siblings so this element's text starts empty.
        builder.setLength(0);
    }

    @Override 
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);


        if (!processingItem) {
            // Only the first channel-level link text is kept, because main_link is non-empty after
            // that.
            if ((main_link.length() == 0) && localName.equalsIgnoreCase("link")) {
                main_link = removeHtmlTag(builder.toString()).trim();
                builder.setLength(0);
            }	

            if (localName.equalsIgnoreCase("title")) {
                feedTitle = builder.toString().trim();
                builder.setLength(0);
            }

            if (processingImage) {
                if ((mFavicon != null) && localName.equalsIgnoreCase("url")) {
                    String imgStr = builder.toString().trim();
                    // get the icon url

                    if (Build.VERSION.SDK_INT > 16) {															
                        mFavicon = mReader.getFavicon(mFavicon, imgStr);
                    } 

                    builder.setLength(0);
                }
            }
        }

        // Item fields are filled only between an item or entry start tag and its processing.
        if ((mItem != null) && processingItem) {
            // title
            if (localName.equalsIgnoreCase("title")) {
                String title = builder.toString().trim();

                // Jsoup strips markup and decodes entities, so "A &amp; <b>B</b>" becomes "A & B".
                Document doc = Jsoup.parse(title);
                title = doc.text();

                //fix errors for "don't".
                if (!mEncoding.equalsIgnoreCase("utf-8")) {
                    StringBuffer sb = new StringBuffer(title);
                    for (int index = 0; index < title.length(); index++) {
                        if (title.charAt(index) == '\u0092') {
                            sb.setCharAt(index, '\'');
                        }

                        if (title.charAt(index) == '\u0091') {
                            sb.setCharAt(index, '\'');
                        }

                        if ((title.charAt(index) == '\u0096') || (title.charAt(index) == '\u0097')) {
                            sb.setCharAt(index, '-');
                        }
                    }
                    title = sb.toString();
                }

                // Example: "A &; B" becomes "A & B", and any "amp;;" sequence is removed.
                String temp = title.replace("&;", "&");
                String new_title = temp.replace("amp;;", "");
                // An empty title is not stored, which later keeps the item out of mArticles.
                if ((new_title != null) && !new_title.equals("")) {
                    mItem.put("title", new_title);
                }

                mItem.put("encoding", mEncoding);
                // link
            } else if (localName.equalsIgnoreCase("link")) {
                String link = builder.toString();

                // An empty link falls back to the href captured at the start tag. That value is
                // then cleared so it is used only once, and an empty dm:link stores nothing.
                if (link.equals("")) {
                    if (main_link_alt != null) {
                        link = main_link_alt;
                        main_link_alt = null;
                    }

                    if ((qName != null) && qName.equals("dm:link")) {
                        link = null;
                    }
                }

                if (link != null) {
                    mItem.put("link", link);
                    mItem.put("favicon", mFavicon);
                    probe_url = link;
                }

                // type
            } else if (localName.equalsIgnoreCase("type")) {
                String type = builder.toString();
                mItem.put("type", type);

            } else if (localName.equalsIgnoreCase("enclosure")) {
                if (media_url != null) {
                    // A substring test, so "a.jpg?x=1" counts as an image. media_url is cleared
                    // whether or not it matched.
                    if (media_url.contains("jpg") || media_url.contains("jpeg") || media_url.contains("png") || media_url.contains("bmp")) {
                        mItem.put("image", media_url);
                    }

                    media_url = null;
                }

            } else if (localName.equalsIgnoreCase("thumbnail")) {
                if (media_url != null) {
                    if (media_url.contains("jpg") || media_url.contains("jpeg") || media_url.contains("png") || media_url.contains("bmp")) {
                        mItem.put("image", media_url);
                    }

                    media_url = null;
                }

            } else if (localName.equalsIgnoreCase("description")
                    || localName.equalsIgnoreCase("summary")
                    || localName.equalsIgnoreCase("content")) {

                String desc = builder.toString().trim();
                // Stays empty, so description_short is always stored as "".
                String desc_short = "";

                // for image parser
                Document doc = Jsoup.parse(desc, mEncoding);

                String thumbnail = null;
                boolean media = false;

                // An image already taken from an enclosure or thumbnail wins over anything found
                // in the description HTML.
                if ((mItem.get("image") != null) && !mItem.get("image").equals("")) {
                    thumbnail = mItem.get("image");
                    media = true;
                }

                if (!media) {
                    // For Reddit descriptions, the href of the anchor whose text contains [link]
                    // is used.
                    if (desc.contains("http://www.reddit.com")) {
                        Elements elements = doc.select("a:contains([link])");
                        thumbnail = elements.attr("href");
                    }
                }

                if (thumbnail == null || thumbnail.equals("")) {
                    // get first image in source code
                    Elements elements = doc.select("img[src~=(?i)\\.(png|jpe?g)]");
                    thumbnail = elements.attr("src");
                }


                if (thumbnail != null) {

                    // For ytimg URLs, /default.jpg becomes /0.jpg.
                    if ((thumbnail.contains("http://i.ytimg.com"))) {
                        // Youtube Image
                        thumbnail = thumbnail.replace("/default.jpg", "/0.jpg");
                    }

                    URI thumbnailUri;
                    try {
                        thumbnailUri = new URI(thumbnail);
                        if (thumbnailUri.getHost() == null && !thumbnail.equals("")) {
                            thumbnail = main_link + thumbnail;
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                    mItem.put("image", thumbnail);
                } else {
                    mItem.put("image", "");
                }



                // FOR <media:/>
                if (qName.equalsIgnoreCase("media:content")) {
                    mItem.put("media", media_content);

                    media_content = null;
                }

                // The longest of description, summary and content wins. For example, a
                // 40-character summary followed by a 300-character content keeps the content.
                if (!desc.equals("")) {
                    String s = mItem.get("description");
                    if ((s == null) || (s.length() < desc.length())) {
                        mItem.put("description", desc);
                    }
                }

                mItem.put("description_short", desc_short);

                // pubDate
            } else if (localName.equalsIgnoreCase("pubdate") || localName.equalsIgnoreCase("updated")) {
                String pubDate = builder.toString().trim();

                mItem.put("subtitle", "");
                mItem.put("pubdate", pubDate);

                // timestamp is the epoch millis as a string, added only when DateParser returns a
                // date.
                Date date = DateParser.parseDate(pubDate);
                if (date != null) {
                    mItem.put("timestamp", "" + date.getTime());
                }

                // created date
            } else if (localName.equalsIgnoreCase("created")) {
                String pubDate = builder.toString().trim();
                Date date = DateParser.parseDate(pubDate);
                if (date != null) {
                    mItem.put("created", "" + date.getTime());
                }

                // end of feed item
            } else if (localName.equalsIgnoreCase("item") || localName.equalsIgnoreCase("entry")) {
                mItem.put("readed", "no");
                mItem.put("maintitle", feedTitle);

                if (mItem.get("pubdate") == null) {
                    mItem.put("pubdate", "");
                }

                if (mItem.get("title") != null && mItem.get("title").length() > 0) {
                    mArticles.add(mItem);

                    feedCounter++;
                }
            }

            // Keeps one element's text from leaking into the next field of the same item.
            builder.setLength(0);
        }
    }
     
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // SAX may deliver an element's text in several chunks, so they are appended rather than
        // replaced.
        builder.append(ch, start, length);
    }
    
     
    /**
     * Removes tags, then entities, both non-greedily. "a &amp; <b>b</b>" becomes "a  b", with two
     * spaces.
     */
    private String removeHtmlTag(String str) {
        str = str.replaceAll("\\<.*?>", "");
        str = str.replaceAll("\\&.*?;", "");
        return str;
    }
}
