/*
 * Holds one article as a plain bean that Storm stores and Gson can fill; apart from the text
 * overload of setTimestamp, every method only reads or writes one field. Numbers and flags start
 * at 0 and false, and every String and Date at null, until set.
 */
package com.sellenor.afriquelive.models;

import com.turbomanage.storm.api.Entity;

import java.util.Date;

/**
 * An article of a base feed, with its reading state. Gson also reads it back from the
 * map of MyFeedDao.getMapFromFeed, so the field names are that map's keys.
 * Stored by Storm in the table that FeedTable maps.
 */
@Entity
public class Feed {

	private long id;
	/**
	 * basefeed_id is a separate number from the row key id; nothing here sets one from the other.
	 */
	private long basefeed_id;
	private String code;
	private String category;
	private String add_category;
	private String name;
	private String type;
	private String articles;
	private String encoding;
	private String maintitle;
	private String title;
	private String subtitle;
	private String description;
	private String description_short;
	/**
	 * pubdate is text and timestamp is a long; setting one never changes the other.
	 */
	private String pubdate;
	private long timestamp;
	/**
	 * link, favicon, image and media are stored as the text given; no method checks or parses
	 * them.
	 */
	private String link;
	private String tags;
	private String favicon;
	private String image;
	private String media;
	private String right_feed;
	/**
	 * readcounter, sponsorised, alert, headline, seek and score are plain ints with no range check
	 * here.
	 */
	private int readcounter;
	private int sponsorised;
	private int alert;
	private int headline;
	private int seek;
	private int score;
	/**
	 * created and seen are Dates that stay null until set.
	 */
	private Date created;
	private Date seen;
	/**
	 * readed, saved, tagged and notified start false and change only through their setters or when
	 * Gson fills the object.
	 */
	private boolean readed;
	private boolean saved;
	private boolean tagged;
	private boolean notified;

	/**
	 * Gson uses this constructor when it builds a Feed, so keys missing from the map or JSON leave
	 * the defaults above.
	 */
	public Feed() {
	}

	/**
	 * Fills only code, category and name; the article itself, its timestamp and its flags keep
	 * their defaults.
	 */
	public Feed(String code, String category, String name) {
		this.code = code;
		this.category = category;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getBasefeed_id() {
		return basefeed_id;
	}

	public void setBasefeed_id(long basefeed_id) {
		this.basefeed_id = basefeed_id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getAdd_category() {
		return add_category;
	}

	public void setAdd_category(String add_category) {
		this.add_category = add_category;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getArticles() {
		return articles;
	}

	public void setArticles(String articles) {
		this.articles = articles;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getMaintitle() {
		return maintitle;
	}

	public void setMaintitle(String maintitle) {
		this.maintitle = maintitle;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription_short() {
		return description_short;
	}

	public void setDescription_short(String description_short) {
		this.description_short = description_short;
	}

	public String getPubdate() {
		return pubdate;
	}

	public void setPubdate(String pubdate) {
		this.pubdate = pubdate;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/** The timestamp as the older screens keep it, in text. */
	public void setTimestamp(String timestamp) {
		// Long.parseLong accepts only a base-10 integer: "12345" sets timestamp to 12345, while
		// null, empty text, "12a" or a value past the long range throws NumberFormatException and
		// leaves the field unchanged.
		setTimestamp(Long.parseLong(timestamp));
	}

	/**
	 * Gson writes the timestamp field directly, not through either setter, so JSON holding the
	 * number needs neither overload.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getFavicon() {
		return favicon;
	}

	public void setFavicon(String favicon) {
		this.favicon = favicon;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getMedia() {
		return media;
	}

	public void setMedia(String media) {
		this.media = media;
	}

	public String getRight_feed() {
		return right_feed;
	}

	public void setRight_feed(String right_feed) {
		this.right_feed = right_feed;
	}

	public int getReadcounter() {
		return readcounter;
	}

	public void setReadcounter(int readcounter) {
		this.readcounter = readcounter;
	}

	public int getSponsorised() {
		return sponsorised;
	}

	public void setSponsorised(int sponsorised) {
		this.sponsorised = sponsorised;
	}

	public int getAlert() {
		return alert;
	}

	public void setAlert(int alert) {
		this.alert = alert;
	}

	public int getHeadline() {
		return headline;
	}

	public void setHeadline(int headline) {
		this.headline = headline;
	}

	public int getSeek() {
		return seek;
	}

	public void setSeek(int seek) {
		this.seek = seek;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getSeen() {
		return seen;
	}

	public void setSeen(Date seen) {
		this.seen = seen;
	}

	public boolean isReaded() {
		return readed;
	}

	public void setReaded(boolean readed) {
		this.readed = readed;
	}

	public boolean isSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	public boolean isTagged() {
		return tagged;
	}

	public void setTagged(boolean tagged) {
		this.tagged = tagged;
	}

	public boolean isNotified() {
		return notified;
	}

	public void setNotified(boolean notified) {
		this.notified = notified;
	}
}
