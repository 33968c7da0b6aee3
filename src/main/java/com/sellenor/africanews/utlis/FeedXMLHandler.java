/*
 * A SAX handler that turns an RSS or Atom document into a list of string maps, one per item or
 * entry, keyed by this class's constants. startElement clears the shared text buffer and saves
 * attribute values such as link href and enclosure or media URLs. characters appends element text,
 * and endElement reads the buffer into the current item, or into feed-level fields while no item
 * has started. endElement adds an item to mArticles only when it has a non-empty title, and
 * getArticles returns that list after parsing.
 */
package com.sellenor.africanews.utlis;

import android.content.Context;
import android.os.Build;

import com.sellenor.africanews.config.Settings;
import com.sellenor.africanews.netutils.FeedReader;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;
import org.unbescape.html.HtmlEscape;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FeedXMLHandler extends DefaultHandler {

	// main RSS / Atom tags
	private static final String ITEM = "item";
	private static final String ENTRY = "entry";
	
	public static final String TITLE = "title";
	public static final String MAINTITLE = "maintitle";
	public static final String PUB_DATE = "pubdate";
	public static final String SUB_TITLE = "subtitle";
	public static final String DESCRIPTION = "description";
	public static final String DESCRIPTION_SHORT = "description_short";
	private static final String CONTENT = "content";
	private static final String SUMMARY = "summary";
	
	public static final String IMAGE = "image";
	public static final String MEDIA = "media";
	public static final String THUMBNAIL = "thumbnail";
	public static final String ENCODING = "encoding";
	
	public static final String LINK = "link";
	public static final String WEBSITE = "website";
	
	public static final String READED = "readed";
	public static final String SAVED = "saved";
	public static final String CREATED = "created";
	
	private static final String HREF = "href";
	private static final String ICON = "icon";
	private static final String UPDATED = "updated";
	private static final String TYPE = "type";
	public static final String ENCLOSURE = "enclosure";
	private static final String URL = "url";

	private static final String MEDIA_CONTENT = "media:content";

	public static final String MEDIA_THUMBNAIL = "media:thumbnail";

	public static final String TIMESTAMP = "timestamp";
	public static final String NAME = "name";

	public static final String FAVICON = "favicon";

	public ArrayList<HashMap<String, String>> mArticles;

	HashMap<String, String> mItem;
	
	Boolean currentElement = false;
	String currentValue = null;

	private String mFavicon = null;

	private String mEncoding = "utf-8";

	boolean valid = false;

	boolean processingItem = false;
	boolean processingImage = false;

	private String feedTitle = "";

	String main_link = "";
	String main_link_alt = "";
	
	String media_url = "";
	String media_type = "";
	
	String media_content = "";
	
	DateFormat formatter = DateFormat.getDateInstance();
	
	FeedReader mReader = null;
	
	int feedCounter = 0;
	int maxFeed = 0;
	
	private StringBuilder builder;
	/**
	 * Static, so one value is shared by all instances and replaced by every constructor that takes
	 * a Context; startDocument reads the maximum feed count from it when it is set.
	 */
	private static Settings mSettings = null;

	String probe_url = null;

	Attributes tagAttributes = null;

	public FeedXMLHandler(String favicon, String encoding) {
		mFavicon  = favicon;
		mEncoding = encoding;
	}

	public FeedXMLHandler(String favicon, String encoding, Context ctxt) {
		mFavicon  = favicon;
		mEncoding = encoding;
		
		// An empty or null encoding falls back to utf-8, so endElement skips the title character
		// replacement it applies to other encodings.
		if (mEncoding == null || mEncoding.equals("")) {
			mEncoding = "utf-8";
		}

		mReader = new FeedReader(ctxt);
		mSettings = new Settings(ctxt);
	}

	public ArrayList<HashMap<String, String>> getArticles() {
		return mArticles;
	}

	@Override
	public void startDocument() throws SAXException {
		mArticles = new ArrayList<HashMap<String, String>>();
		builder = new StringBuilder();
		
		feedCounter = 0;
		if (mSettings != null) {
			maxFeed = mSettings.getFeedMAX();
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);

		//RSS & FEED
		if (localName.equalsIgnoreCase(ITEM) || localName.equalsIgnoreCase(ENTRY)) {
			mItem = new HashMap<String, String>();
			builder.setLength(0);
			// processingItem is never set back to false, so once the first item starts, the
			// channel-level link, title and image fields are no longer read.
			processingItem = true;
		}

		//Parse main image
		if (localName.equalsIgnoreCase(IMAGE) || localName.equalsIgnoreCase(ICON)) {
			processingImage = true;
		}
		
		//If current element is <link> level
		//Save <link> value
		if (localName.equalsIgnoreCase(LINK)) {
			// Atom links carry the URL in href rather than in text; endElement uses this value
			// when the link text is empty.
			main_link_alt = attributes.getValue(HREF);
		}
		
		//If feed has enclosure tag, parse <url> & <type>
		if (localName.equalsIgnoreCase(ENCLOSURE)) {
			media_url = attributes.getValue(URL);
			media_type = attributes.getValue(TYPE);
		}
		
		//If feed has media:content tag, parse <url>
		if (name.equalsIgnoreCase(MEDIA_CONTENT)) {
			media_content = attributes.getValue(URL);
		}
		
		if (name.equalsIgnoreCase(MEDIA_THUMBNAIL)) {
			media_url = attributes.getValue(URL);
		}
		
		// Cleared on every start tag, so the buffer holds only the text of the latest element.
		builder.setLength(0);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);

		if (!processingItem) {
			// Only the first channel link is kept, with tags and entities removed; it is later
			// prefixed to relative image URLs.
			if ((main_link.length() == 0) && localName.equalsIgnoreCase(LINK)) {
				main_link = removeHtmlTag(builder.toString()).trim();
				builder.setLength(0);
			}

			if (localName.equalsIgnoreCase(TITLE)) {
				feedTitle = builder.toString().trim();

				builder.setLength(0);
			}

			
			if (processingImage && (mFavicon != null) && localName.equalsIgnoreCase(URL)) {
				String image_url = builder.toString().trim();
				// The favicon is looked up through FeedReader only above API 16; otherwise the
				// given favicon stays.
				if (Build.VERSION.SDK_INT > 16) {
					mFavicon = mReader.getFavicon(mFavicon, image_url);
				}
				builder.setLength(0);
			}
		}

		if (mItem != null && processingItem) {
			if (localName.equalsIgnoreCase(TITLE)) {
				String tit = Jsoup.parse(builder.toString().trim()).text();
				
				// For encodings other than utf-8, code points 0x91 and 0x92 become apostrophes,
				// and 0x96 and 0x97 become hyphens.
				if (!mEncoding.equalsIgnoreCase("utf-8")) {
					StringBuffer buf = new StringBuffer(tit);  
					 for (int i = 0; i < tit.length() ; i++) { 
						if (tit.charAt(i) == 0x92) {  
							buf.setCharAt(i, '\'');  
						} 
						if (tit.charAt(i) == 0x91) {  
							buf.setCharAt(i, '\'');  
						} 
						if (tit.charAt(i) == 0x96 || tit.charAt(i) == 0x97) { 
							buf.setCharAt(i, '-');  
						}
					 } 
					 tit = buf.toString(); 
				} 
				mItem.put(TITLE, tit.replace("&;", "&").replace("amp;;", ""));
				mItem.put(ENCODING, mEncoding);
				
			} else if (localName.equalsIgnoreCase(LINK)) {
				String url_str = builder.toString();
				// Empty link text falls back to the saved href and then clears it; an empty
				// dm:link gives the item no link.
				if (url_str.equals("")) {
					if (main_link_alt != null) {
						url_str = main_link_alt;
						main_link_alt = null;
					} 
					
					if ((name != null) && name.equals("dm:link")) {
						url_str = null;
					}
				}
				
				if (url_str != null) {
					mItem.put(LINK, url_str);
					mItem.put(FAVICON, mFavicon);
					
					probe_url = url_str;
				}
			} else if (localName.equalsIgnoreCase(ENCLOSURE)) {
				if (media_url != null) {
					// Only URLs containing jpg, jpeg, png or bmp anywhere become the item image;
					// media_url is reset either way.
					if (media_url.contains("jpg") || media_url.contains("jpeg") || media_url.contains("png") || media_url.contains("bmp")) {
						mItem.put(IMAGE, media_url);
					}
					media_url = null;
				}
			} else if (localName.equalsIgnoreCase(THUMBNAIL)) {
				if (media_url != null) {
					if (media_url.contains("jpg") || media_url.contains("jpeg") || media_url.contains("png") || media_url.contains("bmp")) {
						mItem.put(IMAGE, media_url);
					}
					media_url = null;
				}
			} else if (localName.equalsIgnoreCase(DESCRIPTION) || localName.equalsIgnoreCase(SUMMARY) || localName.equalsIgnoreCase(CONTENT)) {
				// Image order: an image already set from an enclosure or thumbnail; then, if the
				// description contains a reddit URL, the href of an anchor containing [link]; then
				// the src of the first img whose src contains .png, .jpg or .jpeg, ignoring case.
				String desc = builder.toString().trim();
				
				Document doc = Jsoup.parse(desc, mEncoding);

				//find available image in description
				
				Boolean img_isfound = true;
				String img_value = null;

				if (mItem.get(IMAGE) != null && !mItem.get(IMAGE).equals("")) {
					
					img_value = mItem.get(IMAGE);
					//Already available from enclosure
				} else {
					
					//search in description
					img_isfound  = false;
				}
				
				
				if (!img_isfound && desc.contains("http://www.reddit.com")) {
					Elements img_els = doc.select("a:contains([link])");
					img_value = img_els.attr("href");
				}
				
				if (img_value == null || img_value.equals("")) {
					Elements allImgs = doc.select("img[src~=(?i)\\.(png|jpe?g)]");
					img_value = allImgs.attr("src");
				}
				
				if (img_value != null) {
					if (img_value.contains("http://i.ytimg.com")) {
						// For images from i.ytimg.com, the /default.jpg path is swapped for
						// /0.jpg.
						img_value = img_value.replace("/default.jpg", "/0.jpg");
					}
						
						
						try {
							java.net.URI netUrl = new java.net.URI(img_value);
							
							String domain = netUrl.getHost();
							
							// A URL without a host is treated as relative, and main_link is
							// prepended exactly as stored, with no separator added; a string that
							// fails URI parsing is stored unchanged.
							if (domain == null && img_value.length() > 0) {
								//relative url: prefix with the feed's main link
								img_value = main_link + img_value;
							}
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
					mItem.put(IMAGE, img_value);
				} else {
					mItem.put(IMAGE, "");
				}

				// The local name content matches both Atom content and media:content, so the
				// qualified name decides whether the text becomes MEDIA or the description.
				if (name.equalsIgnoreCase(MEDIA_CONTENT)) {
					mItem.put(MEDIA, media_content);
					media_content = null;
				}

				String clean_desc = desc;
				// Above API 18 the description is rebuilt from the parsed body, unescaped, and
				// reduced to Jsoup's basic whitelist; older versions keep the raw text.
				if (Build.VERSION.SDK_INT > 18) {
					clean_desc = HtmlEscape.unescapeHtml(doc.body().html());
					clean_desc = Jsoup.clean(clean_desc, Whitelist.basic());
				}
				
				if (!name.equalsIgnoreCase(MEDIA_CONTENT)) {
					mItem.put(DESCRIPTION, clean_desc);
					mItem.put(DESCRIPTION_SHORT, "");
				}

				
			} else if (localName.equalsIgnoreCase(PUB_DATE) || localName.equalsIgnoreCase(UPDATED)) {
				String pubdate = builder.toString().trim();
				mItem.put(SUB_TITLE, "");
				mItem.put(PUB_DATE, pubdate);
				
			
				// TIMESTAMP, the epoch milliseconds as a decimal string, is set only when
				// DateParser returns a date; FeedComparator sorts maps without it last.
				Date odate = DateParser.parseDate(pubdate);
				if (odate != null) {
					mItem.put(TIMESTAMP, odate.getTime() + "");
				}
				
			} else if (localName.equalsIgnoreCase(ITEM) || localName.equalsIgnoreCase(ENTRY)) {
				// On item end the map gets read status no and the feed title; items without a
				// title are dropped and not counted.
				mItem.put(READED, "no");
				mItem.put(MAINTITLE, feedTitle);

				if (mItem.get(PUB_DATE) == null) {
					mItem.put(PUB_DATE, "");
				}


				String title = mItem.get(TITLE);
				if (title != null && title.length() > 0) {
					mArticles.add(mItem);
					feedCounter++;
				}
			}
			
			builder.setLength(0);
		} // else no saved item, do nothing 
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		
		// SAX may deliver one element's text over several calls, so each chunk is appended and the
		// whole is read in endElement.
		builder.append(ch, start, length);
	}
	
private String removeHtmlTag(String text) {
		
		// Non-greedy patterns strip each tag and each entity separately.
		String text_nohtml = text.replaceAll("\\<.*?>","");
		text_nohtml = text_nohtml.replaceAll("\\&.*?;","");
		
		return text_nohtml;
	}

}
