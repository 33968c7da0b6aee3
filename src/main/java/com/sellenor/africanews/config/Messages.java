package com.sellenor.africanews.config;

/**
 * Message ids used as Handler codes or under the "MSG_ID" Bundle key. All values are distinct, and
 * a handler switching on them relies on that.
 */
public class Messages {
	/**
	 * When a single feed download is done, update the UI
	 */
	public static final int MSG_INVALIDATE_LIST = 508;

	/**
	 * When need to upate title or publisher icon
	 */
	public static final int MSG_UPDATE_SINGLE_FEED = 201;
	/**
	 * Read single feed in the feed list
	 */
	public static final int MSG_READ_SINGLE_FEED = 200;
	
	/**
	 * Opens a feed category, separate from MSG_LAUNCH_CATEGORY.
	 */
	public static final int MSG_LAUNCH_FEED_CATEGORY = 100;

	public static final int MSG_SHOW_FEED_EMPTY = 400;
	/**
	 * Hide a loader
	 */
	public static final int MSG_HIDE_FEED_LOADER = 300;

	/**
	 * The only id below 100.
	 */
	public static final int MSG_INITIALIZE = 8;

	/**
	 * Launch a new feed stream
	 */
	public static final int MSG_LAUNCH_CATEGORY = 700;
	/**
	 * 701 to 704 follow MSG_LAUNCH_CATEGORY in the 700 range.
	 */
	public static final int MSG_LAUNCH_HEADER_FEED = 701;
	public static final int MSG_LAUNCH_DB_UPDATE = 702;
	public static final int MSG_LOAD_FEED_SECTION = 703;
	public static final int MSG_OPEN_CATEGORY = 704;

	/**
	 * Add an article to the local db, to the feed adapter and reload the list
	 */
	public static final int MSG_CONTENT_ADDED = 800;

	/**
	 * Set this an item as read
	 */
	public static final int MSG_SHOW_AS_READ = 900;
	
	/*Home Activity Message IDS*/
	public static final int MSG_ADD_NEW_FEED = 202;
	
	/**
	 * 500 to 515 are home list messages. MSG_INVALIDATE_LIST (508) sits inside this range, so new
	 * ids here must skip it.
	 */
	public static final int MSG_REFRESH_LIST_INITIAL = 500;
	/**
	 * Sent by StreamExpandableAdapter when a feed is enabled, with "name" and "category" in the
	 * data.
	 */
	public static final int MSG_REFRESH_LIST = 501;
	/**
	 * Sent by StreamExpandableAdapter when a feed is disabled, with the same data keys.
	 */
	public static final int MSG_REMOVE_FROM_LIST = 502;
	public static final int MSG_LIST_AT_END = 503;
	public static final int MSG_REFRESH_SAVED_LIST = 504;
	public static final int MSG_GET_NEXT_HOME_CANDIDATE = 505;
	public static final int MSG_LOAD_LOCAL_GROUP = 506;
	public static final int MSG_REFRESH_CHANNELS = 507;
	
	public static final int MSG_LOAD_CHANNEL = 509;
	public static final int MSG_RELOAD_CHANNEL = 510;
	public static final int MSG_LOAD_NOTIFICATION_FEED = 511;
	public static final int MSG_LOAD_ARTICLES = 512;
	public static final int MSG_REFRESH_HISTORY = 513;
	public static final int MSG_RELOAD_ARTICLES = 514;
	public static final int MSG_HIDE_PROGRESS = 515;
	public static final int MSG_ADD_EMPTY_SECTION = 600;
	/*End of Home Activity Messages*/
	
	public static final int MSG_GET_LOCAL_FEED_ONLINE = 1200;
	/**
	 * 1300 and up are global or server feeds, while 1200 and up are local feeds.
	 */
	public static final int MSG_GET_GLOBAL_FEED_ONLINE = 1300;
	public static final int MSG_LOAD_SERVER_FEEDS = 1301;
	public static final int MSG_LOAD_LOCAL_FEED = 1201;
	public static final int MSG_LOAD_GROUP_FEEDS = 1202;
	public static final int MSG_LOAD_FEEDS_CATEGORIES = 1203;

	
	/**
	 * Shows the menu for a section. This message is broadcasted from the 
	 * search activity
	 */
	public static final int MSG_SHOW_SECTION_MENU = 1100;
	
	/**
	 * Load feeds not in our database
	 */
	public static final int MSG_LOAD_LOAD_ADDS = 1302;

	/**
	 * This is a reload command that updates the left side menu of items
	 */
	public static final int MSG_UPDATE_MENU = 1001;
	/**
	 * This is a reload command telling the calling activity to reload the main activity to refresh
	 * all the menus
	 */
	public static final int MSG_RELOAD_MENU = 1000;
	/**
	 * Reload the previous fragment in order to refresh its content
	 */
	public static final int MSG_RELOAD_LAST_FRAGMENT = 1002;
	/**
	 * On first installation start with login activity
	 */
	public static final int MSG_INIT_WITH_LOGIN = 1003;

	/**
	 * This is a purge command that run the service that will delete oldest article than a certain lmit
	 */
	public static final int MSG_ALARM_PURGE = 3001;
	/**
	 * Alarm command that updates the channels
	 */
	public static final int MSG_ALARM_UPDATE_CHANNELS = 3000;
	/**
	 * Pick channels settings message callback
	 */
	public static final int MSG_INIT_CHANNELS_SELECTION = 2000;
	/**
	 * Result channels settings message callback
	 */
	public static final int MSG_RESULT_CHANNEL_SELECTION = 2001;
	/**
	 * Comment login message callback
	 */
	public static final int MSG_RESULT_LOGIN_FOR_COMMENT = 4000;
	

}
