/*
 * Binds one comment row of a list. Comments from other users sit on the left with their name; the
 * user's own comments sit on the right with their avatar. A row can also carry one attachment: an
 * image, an mp4 video, an mp3 audio clip, or a link preview card. setOtherComment and setMyComment
 * fill in the text and avatar parts, then call setMedia. setMedia picks a presentation from the
 * media map's "type" key and wires listeners that read that map back from each view's tag. It then
 * fills in the like and unlike counts from the adapter entry at the row's position. The Picasso
 * instance, the Open Graph cache and the failed-avatar list are static and shared by every holder,
 * while the per-holder map keeps media maps keyed by a hashed row id. Link previews load on an
 * AsyncTask and are applied only if the title view still carries the same tag.
 */
package com.sellenor.afriquelive.adapters;

import com.sellenor.afriquelive.net.OkHttp3Downloader_2;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.sellenor.africanews.R;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.MyBannedMediaDao;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.net.APIClient;
import com.sellenor.afriquelive.net.OpenGraph;
import com.sellenor.afriquelive.net.OpenGraphData;
import com.sellenor.afriquelive.uiutils.FancyButton;
import com.sellenor.afriquelive.uiutils.ImageLoader;
import com.sellenor.afriquelive.uiutils.RoundedTransformation;
import com.sellenor.afriquelive.utils.CustomHourTimeFormat;
import com.sellenor.afriquelive.utils.CustomMinuteTimeFormat;
import com.sellenor.afriquelive.utils.CustomMonthTimeFormat;
import com.sellenor.afriquelive.utils.CustomWeekTimeFormat;
import com.sellenor.afriquelive.utils.CustomYearTimeFormat;
import com.sellenor.afriquelive.utils.OverlayTransformation;
import com.sellenor.afriquelive.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Callback;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.ocpsoft.prettytime.PrettyTime;
import org.ocpsoft.prettytime.units.Hour;
import org.ocpsoft.prettytime.units.Minute;
import org.ocpsoft.prettytime.units.Month;
import org.ocpsoft.prettytime.units.Week;
import org.ocpsoft.prettytime.units.Year;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Holds the looked-up child views of one comment row, so binding needs no further findViewById
 * calls, and keeps the listeners that the media views share.
 */
public class CommentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	private final static String TAG = CommentHolder.class.getName();
	public View mRootView;
	public TextView autor;
	public TextView date;
	public View media_layout;
	public View media_stats;
	public LinearLayout embedded_player;
	public LinearLayout media_data_layout;
	public TextView media_title;
	public ImageView media_thumb;
	public ProgressBar comment_loading;
	public TextView comment;
	public ImageView media;
	public ImageView avatar;
	public ImageView my_avatar;
	public LinearLayout comment_container;
	public View commentRoot;
	private static List<HashMap<String, Object>> mEmbeddedMediaData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Per-holder cache from a row id to the media map last bound under it. setMedia reuses the
	 * stored map when its "url" matches, so view references it added to the map earlier survive a
	 * rebind of the same row.
	 */
	private Map<Integer, HashMap<String, Object>> mEmbeddedPlayDataMap = new HashMap<Integer, HashMap<String, Object>>();
	/**
	 * Open Graph results keyed by link URL and shared by all holders. It is synchronized because
	 * loadOpenGraphData reads and writes it from AsyncTask worker threads.
	 */
	private static Map<String, OpenGraphData> mOpenGraphDataCache = Collections.synchronizedMap(new HashMap<String, OpenGraphData>());
	Context mContext; 
	View.OnClickListener mListener;
	View.OnClickListener mAvatarListener;
	/**
	 * Dialog built by previewImage; each call replaces the previous reference.
	 */
	private Dialog mAvatarDialog;
	private LayoutInflater inflater =  null;
	LinearLayout.LayoutParams layoutParamsLeft = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	LinearLayout.LayoutParams layoutParamsRight = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	private ColorGenerator mColorGenerator = ColorGenerator.MATERIAL;
	/**
	 * Static but reassigned in every constructor, so all holders use the value fetched for the
	 * most recently constructed holder's context.
	 */
	private static Settings mSettings;
	/**
	 * Both formatters use the same pattern. This one is pinned to UTC and the next keeps the
	 * device zone, and both are recreated on every construction.
	 */
	static SimpleDateFormat mSimpleDateFormaterUTC;
	static SimpleDateFormat mSimpleDateFormater;
	/**
	 * Recreated in each constructor. setMedia consults it to hide banned media, and the picture
	 * long-click menu adds entries to it.
	 */
	public static MyBannedMediaDao mMyBannedMediaDao;
	PrettyTime mPrettyTime;
	/**
	 * Owning adapter, used for per-position entry maps, like and unlike counters, refresh after a
	 * ban, and its FeedManager.
	 */
	CommentRecyclerAdapter mInstance;
	/**
	 * Avatar URLs whose load failed in setMyComment; because the list is static, they are not
	 * requested again while the process lives.
	 */
	static List<String> mFailedAvatar = new ArrayList<String>();
	static Map<String, String> mDataHolder = new HashMap<String, String>();
	
	/**
	 * Looks up every row view and tints the spinner. It builds a PrettyTime using the resource
	 * locale and creates the shared Picasso instance on first use only. A view missing from the
	 * inflated layout stays null; only comment_loading is checked for null here.
	 */
	public CommentHolder(Context context, CommentRecyclerAdapter instance, View rootView, View.OnClickListener avatarLister, View.OnClickListener listener) {
		super(rootView);
		mContext = context;
		mRootView = rootView;
		autor = (TextView)rootView.findViewById(R.id.author);
		date = (TextView)rootView.findViewById(R.id.date);
		media_layout = rootView.findViewById(R.id.mediaLayout);
		media_stats = rootView.findViewById(R.id.media_stats);
		comment_container = (LinearLayout)rootView.findViewById(R.id.commentContainer);
		commentRoot = rootView.findViewById(R.id.commentRoot);
		embedded_player = (LinearLayout)rootView.findViewById(R.id.embeddedPlayer);
		media_data_layout = (LinearLayout)rootView.findViewById(R.id.mediaData);
		media_title = (TextView)rootView.findViewById(R.id.mediaTitle);
		media_thumb = (ImageView)rootView.findViewById(R.id.mediaThumb);
		mSettings = Settings.getInstance(mContext);	
		comment_loading = (ProgressBar)rootView.findViewById(R.id.commentLoading);
		if(comment_loading != null){
			Drawable drawable = comment_loading.getIndeterminateDrawable();
			int color = Color.parseColor("#609a9a9a");
			// MULTIPLY blends the translucent color into the spinner's indeterminate drawable;
			// showCommentLoading applies the same filter again.
			drawable.setColorFilter(color, android.graphics.PorterDuff.Mode.MULTIPLY);
		}
		comment = (TextView)rootView.findViewById(R.id.comment);
		media = (ImageView)rootView.findViewById(R.id.media);
		avatar = (ImageView)rootView.findViewById(R.id.avatar);
		my_avatar = (ImageView)rootView.findViewById(R.id.my_avatar);
		// imageLoader is static, so each new holder replaces the instance all holders see.
		imageLoader = new ImageLoader(mContext);
		mAvatarListener = avatarLister;
		mListener = listener;
        // Each custom unit format receives the same locale as PrettyTime itself, so unit wording
        // matches the configured language.
        mPrettyTime = new PrettyTime(mContext.getResources().getConfiguration().locale);
        mPrettyTime.registerUnit(new Minute(), new CustomMinuteTimeFormat(mContext.getResources().getConfiguration().locale));
        mPrettyTime.registerUnit(new Hour(), new CustomHourTimeFormat(mContext.getResources().getConfiguration().locale));
        mPrettyTime.registerUnit(new Month(), new CustomMonthTimeFormat(mContext.getResources().getConfiguration().locale));
        mPrettyTime.registerUnit(new Week(), new CustomWeekTimeFormat(mContext.getResources().getConfiguration().locale));
        mPrettyTime.registerUnit(new Year(), new CustomYearTimeFormat(mContext.getResources().getConfiguration().locale));
        mSimpleDateFormaterUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormaterUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        mSimpleDateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
        mMyBannedMediaDao = new MyBannedMediaDao(mContext);
        mInstance = instance;
        inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Builds Picasso once per process and shares it across holders. Its memory cache is
        // 5*1024*1024 = 5,242,880 bytes, and the listener prints the stack trace of any failed
        // image load.
        if(mPicasso == null){
        Picasso.Builder builder = new Picasso.Builder(mContext);
        builder.listener(new Picasso.Listener() {
	            @Override
	            public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
	                    exception.printStackTrace();
	            }
	    });
	    mPicasso = builder.downloader(new OkHttp3Downloader_2(APIClient.getUnsafeOkHttpClient()))
	            .memoryCache(new LruCache(5*1024*1024)).build();
        }
	}
	
	/**
	 * Static, so it is null before the first constructor runs its check, even though it is
	 * declared after the constructor.
	 */
	static Picasso mPicasso;
	
	/**
	 * Binds another user's comment: left-aligned, bold author name, letter tile replaced by the
	 * remote photo when one is given, then media via setMedia with who set to "not_me".
	 */
	public void setOtherComment(int position, String author, String commentRaw, String dateRaw, String region, String userAvatar, HashMap<String, Object> mediaMap, UserComment userComment) {
		// A comment whose whole text is a URL becomes a link card instead of text. The code
		// replaces mediaMap with a new map {type=url, url=text}, so any attachment passed in is
		// dropped.
		boolean commentIsAURL = Utils.isURL(commentRaw);
		my_avatar.setVisibility(View.GONE);
		setViewGravity(commentRoot, Gravity.LEFT);
		// With no attachment the author is inlined before the text with a colon: author " Ama "
		// and text "hi" render as bold "Ama:" followed by "hi".
		String autorText = "";
		if(author != null){
			autorText = "<b><font color='#462e29'>" + author.trim() + ":</font></b> ";	
		}
		commentRoot.setVisibility(View.VISIBLE);
		autor.setVisibility(View.GONE);
		// With an attachment the name moves to its own autor view without the colon. autorText is
		// then cleared so the name is not repeated in the body.
		if(mediaMap != null) {
			if(author != null ){
				autorText = "<b><font color='#462e29'>" + author.trim() + "</font></b> ";	
			}
			autor.setVisibility(View.VISIBLE);
			autor.setText(Html.fromHtml(autorText));
			autor.setGravity(Gravity.FILL);
			autorText = "";
		}
		if(commentIsAURL == false){
			// A null comment renders as empty text, which also drops any author prefix.
			comment.setText(Html.fromHtml(commentRaw == null ? "" : autorText + commentRaw));
			comment.setVisibility(View.VISIBLE);
		}else{ 
			comment.setText("");
			comment.setVisibility(View.GONE);
			mediaMap = new HashMap<String, Object>();
			mediaMap.put("type", "url");
			mediaMap.put("url", commentRaw);
		}
		comment.setGravity(Gravity.FILL);
		comment_container.setGravity(Gravity.LEFT);
		date.setText(dateRaw);
		date.setGravity(Gravity.RIGHT);
		media_layout.setVisibility(View.GONE);
		media.setVisibility(View.GONE);
		// Clearing the image keeps a recycled row from briefly showing the previous row's picture
		// before setMedia loads the new one.
		media.setImageResource(0);
		// firstLetter stays a space when the author is null or empty.
		Character firstLetter = ' ';
		if(author != null && !author.equals("")){
			firstLetter = author.charAt(0);
		}
		TextDrawable textDrawable = TextDrawable.builder()
		        .beginConfig().width(60).height(60).endConfig()
		        .buildRect(String.valueOf(firstLetter), mColorGenerator.getColor(author));
		avatar.setImageDrawable(textDrawable);
		avatar.setVisibility(View.VISIBLE);
		if(mAvatarListener != null){
			avatar.setOnClickListener(mAvatarListener);
			// The tag carries the UserComment so the shared avatar listener can tell which comment
			// was tapped.
			avatar.setTag(userComment);
		}
		// A non-empty avatar name is appended to the profile image path. The placeholder shows
		// until Picasso delivers the circle-cropped photo; resize(200, 0) keeps the aspect ratio
		// at 200 pixels wide.
		if(userAvatar != null && !userAvatar.equals("")) {
			String avatarUrl = "https://feeds.example/img/profs/" + userAvatar;
			mPicasso.load(avatarUrl)
		    .placeholder(R.mipmap.avatar)
		    .transform(new CircleTransform())
		    .resize(200, 0)
		    .into(avatar);
		}
		// Row id for the media cache. Because an int plus a String concatenates, position 3,
		// author "Ama" and region "GH" give "3AmaGH".hashCode(); a null author or region joins as
		// the text "null".
		int m_id = (position + author + region).hashCode();
		setMedia("not_me", m_id, position, mediaMap);
		// The row root must be a LinearLayout, or this cast throws.
		LinearLayout linearLayout = (LinearLayout)mRootView;
		linearLayout.setGravity(Gravity.LEFT);
	}
	
	/**
	 * Swaps in wrap-content layout params that carry the given gravity. The bubble then shrinks to
	 * its content and sits on that side of its LinearLayout parent; any margins from the previous
	 * params are replaced.
	 */
	private void setViewGravity(View view, int gravity){
		LinearLayout.LayoutParams param =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		param.gravity = gravity;
		view.setLayoutParams(param);
	}
	
	/**
	 * Binds the user's own comment: right-aligned, no author line, avatar taken from the argument
	 * or from Settings, then media via setMedia with who set to "me".
	 */
	public void setMyComment(int position, String author, String comment, String date, String region, String userAvatar, HashMap<String, Object> mediaMap, boolean sending) {
		setViewGravity(commentRoot, Gravity.RIGHT);
		commentRoot.setVisibility(View.VISIBLE);
		
		boolean commentIsAURL = Utils.isURL(comment);
		autor.setVisibility(View.GONE);
		autor.setGravity(Gravity.FILL);
		if(commentIsAURL == false){
			// Unlike setOtherComment, no author prefix is added to the text.
			this.comment.setText(Html.fromHtml(comment == null ? "" : comment));
			this.comment.setVisibility(View.VISIBLE);
		}else{
			this.comment.setText("");
			this.comment.setVisibility(View.GONE);
			mediaMap = new HashMap<String, Object>();
			mediaMap.put("type", "url");
			mediaMap.put("url", comment);
		}
		this.comment.setGravity(Gravity.FILL);
		comment_container.setGravity(Gravity.RIGHT);
		this.date.setText(date);
		this.date.setGravity(Gravity.RIGHT);
		media_layout.setVisibility(View.GONE);
		media.setVisibility(View.GONE);
		media.setImageResource(0);
		// The left avatar is hidden because own comments show my_avatar on the right instead.
		this.avatar.setVisibility(View.GONE);
		Character firstLetter = ' ';
		if(author != null && !author.equals("")){
			firstLetter = author.charAt(0);
		}
		TextDrawable textDrawable = TextDrawable.builder()
		        .beginConfig().width(60).height(60).endConfig()
		        .buildRect(String.valueOf(firstLetter), mColorGenerator.getColor(author));
		this.my_avatar.setImageDrawable(textDrawable);
		this.my_avatar.setVisibility(View.VISIBLE);
		// Falls back to the stored avatar of the signed-in user. A bare file name is then expanded
		// to the profile image path, while a value already containing http: or https: is kept as
		// is.
		if(userAvatar == null || userAvatar.equals("")){
			userAvatar = mSettings.getMyAvatarUrl();
		}
		if(userAvatar != null && !userAvatar.contains("http:") && !userAvatar.contains("https:")) {
			userAvatar = "https://feeds.example/img/profs/" + userAvatar;
		}
		
		// URLs that failed before are skipped entirely, so the letter tile stays and no click
		// listener is attached.
		if(userAvatar != null && !CommentHolder.mFailedAvatar.contains(userAvatar)){
			if(!userAvatar.equals("")) {
				this.my_avatar.setTag(userAvatar);
				// Records in the shared map which author this avatar URL belongs to.
				CommentHolder.mDataHolder.put(userAvatar, author);
				if(userAvatar != null && !userAvatar.equals("")){
					this.my_avatar.setTag(userAvatar);
					final String src = userAvatar;
					// The avatar listener is attached only after a successful load. On failure the
					// URL is remembered, the letter tile is restored and the row's general
					// listener is used instead.
					mPicasso.load(userAvatar)
				    .placeholder(R.mipmap.avatar)
				    .transform(new CircleTransform())
				    .resize(200, 0)
				    .into(this.my_avatar, new Callback() {

						@Override
						public void onSuccess() {
							if(mAvatarListener != null){
								my_avatar.setOnClickListener(mAvatarListener);
							}
						}

						@Override
						public void onError() {
							CommentHolder.mFailedAvatar.add(src);
							my_avatar.setImageDrawable(textDrawable);
							my_avatar.setOnClickListener(mListener);
						}
				    	
				    });
				}else{
					if(mListener != null){
						this.my_avatar.setOnClickListener(mListener);
					}
				}
			}
		}
		// Same id scheme as setOtherComment, so a given position, author and region maps to one
		// cache slot whichever side the comment is drawn on.
		int m_id = (position + author + region).hashCode();
		setMedia("me", m_id, position, mediaMap);
		LinearLayout linearLayout = (LinearLayout)mRootView;
		linearLayout.setGravity(Gravity.RIGHT);
	}

	/**
	 * Shows or hides the spinner and applies the same MULTIPLY tint as the constructor before
	 * either change. It returns at once when the layout has no spinner.
	 */
	public void showCommentLoading(boolean show){
		if(comment_loading == null){
			return;
		}
		if(show == true){
			Drawable drawable = comment_loading.getIndeterminateDrawable();
			int color = Color.parseColor("#609a9a9a");
			drawable.setColorFilter(color, android.graphics.PorterDuff.Mode.MULTIPLY);
			this.comment_loading.setVisibility(View.VISIBLE);
		}else{
			Drawable drawable = comment_loading.getIndeterminateDrawable();
			int color = Color.parseColor("#609a9a9a");
			drawable.setColorFilter(color, android.graphics.PorterDuff.Mode.MULTIPLY);
			this.comment_loading.setVisibility(View.GONE);
		}
	}
	static ImageLoader imageLoader;

	/**
	 * Resets the media views and resolves the media map through the per-holder cache. It then
	 * shows one presentation chosen by the MIME-like type and finally refreshes the like and
	 * unlike counts. who only affects the picture long-click menu. A null mediaRaw returns before
	 * the counts are touched.
	 */
	public void setMedia(String who, int m_id, int clickedPos, HashMap<String, Object> mediaRaw){
		HashMap<String, Object> mediaMap  = mediaRaw;
		media_layout.setVisibility(View.GONE);
		media.setVisibility(View.GONE);
		media_stats.setVisibility(View.GONE);
		if(mediaRaw == null){
			return;
		}
		
		// The first bind for an id stores the map. Later binds keep the stored map when its "url"
		// matches the new one as text, so two maps with no url both read "null" and match.
		// Otherwise the new map replaces it and is used.
		if(!mEmbeddedPlayDataMap.containsKey(m_id)){
			mEmbeddedPlayDataMap.put(m_id, mediaRaw);
			mediaMap  = mediaRaw;
		}else{
			HashMap<String, Object> cached = mEmbeddedPlayDataMap.get(m_id);
			if(cached != null && String.valueOf(cached.get("url")).equals(String.valueOf(mediaRaw.get("url")))){
				mediaMap  = cached;
			}else{
				mEmbeddedPlayDataMap.put(m_id, mediaRaw);
			}
		}
		String type = null;
		String title = null;
		String thumb = null;
		String duration = null;
		String url = null;
		if(mediaMap != null){
			if(mediaMap.containsKey("type")){
				type = (String)mediaMap.get("type");
			}
			if(mediaMap.containsKey("name")){
				title = (String)mediaMap.get("name");
			}
			if(mediaMap.containsKey("duration")){
				// The duration must be a Double, the form Gson produces for JSON numbers in
				// untyped maps. It is truncated to an int before formatting.
				duration = Utils.getTotalDuration(((Double)mediaMap.get("duration")).intValue());
			}
			if(mediaMap.containsKey("url")){
				// Media paths are relative to the feed host and get its base prefixed. For link
				// cards only the null check below uses this prefixed value, since the link branch
				// reads the raw map entry.
				url = "https://feeds.example/" + (String)mediaMap.get("url");
			}
			if(mediaMap.containsKey("thumbnail")){
				thumb = "https://feeds.example/" + (String)mediaMap.get("thumbnail");
			}
			// Any resolved media map hides the spinner.
			comment_loading.setVisibility(View.GONE);
		}else{
			media_layout.setVisibility(View.GONE);
			media.setVisibility(View.GONE);
			media_thumb.setImageResource(0);
			media.setTag(Integer.valueOf(0));
			media_title.setText("");
		}
		// Both url and type must be present. A map lacking either shows nothing, but the counts
		// below are still refreshed.
		if(url != null && type != null){
			// Picture branch: a tap opens previewImage, and a long press opens a menu that depends
			// on whether the comment is the user's own.
			if(type.equals("image/jpeg") || type.equals("image/jpg") || type.equals("image/png")){
				media.setOnClickListener(this.pictureClickListener);
				if(who.equals("me")){
					media.setOnLongClickListener(myPictureLongClickListener);
				}else if(who.equals("not_me")){
					media.setOnLongClickListener(pictureLongClickListener);
				}else{
					media.setOnLongClickListener(voidLongClickListener);
				}
					
				// The tag carries the media map so every listener can read url, name, commentId
				// and index from the view itself.
				media.setTag(mediaMap);
				media.setVisibility(View.VISIBLE);
				media_stats.setVisibility(View.VISIBLE);
				
				// Media the user banned stays hidden; the lookup uses the title and the prefixed
				// URL.
				if(!mMyBannedMediaDao.isBanned(title, url)){
					// Dimensions come from resources in pixels. centerCrop fills that box before
					// the rounded transformation is applied.
					int max_width = (int) mContext.getResources().getDimension(R.dimen.media_img_width);
					int max_height = (int) mContext.getResources().getDimension(R.dimen.media_img_height);
		            mPicasso.load(url)
		            .placeholder(R.drawable.progress_animation_big)
		            .transform(new RoundedTransformation(16, 8))
		            .resize(max_width, max_height).centerCrop()
		            .into(media, new Callback() {

						@Override
						public void onSuccess() {
					
						}

						@Override
						public void onError() {
							media.setVisibility(View.GONE);
						}
		            	
		            });
				}else{
					media.setVisibility(View.GONE);
				}
			}
			// This is a separate if, not an else-if, so after the picture branch the chain runs
			// again; an image type matches none of the following tests.
			if(type.equals("video/mp4")){
				media.setOnClickListener(this.mp4ClickListener);
				media.setTag(mediaMap);
				media.setVisibility(View.VISIBLE);
				media_stats.setVisibility(View.VISIBLE);
				
				if(!mMyBannedMediaDao.isBanned(title, url)){
					if(thumb != null && !thumb.equals("")){
						int max_width = (int) mContext.getResources().getDimension(R.dimen.media_img_width);
						int max_height = (int) mContext.getResources().getDimension(R.dimen.media_img_height);
						final String imageUrl = thumb;
						
						// The thumbnail is first requested with every "https" in the text replaced
						// by "http". On error the original URL is tried once more without resize,
						// and only a second failure hides the view. A missing thumbnail leaves the
						// view visible with no image.
						mPicasso.load(thumb.replace("https", "http"))
			            .placeholder(R.drawable.progress_animation_big)
			            .transform(new RoundedTransformation(16, 8))
			            .transform(new OverlayTransformation(mContext, R.mipmap.play_overlay))
			            .resize(max_width, max_height).centerCrop()
			            .into(media, new Callback() {
							@Override
							public void onSuccess() {
							
							}
		
							@Override
							public void onError() {
								mPicasso.load(imageUrl)
						            .placeholder(R.drawable.progress_animation_big)
						            .transform(new RoundedTransformation(16, 8))
						            .transform(new OverlayTransformation(mContext, R.mipmap.play_overlay))
						            .into(media, new Callback() {

										@Override
										public void onSuccess() {
											
										}

										@Override
										public void onError() {
											media.setVisibility(View.GONE);
										}
						            	
						            });
							}
			            	
			            });
					}
				}else{
					media.setVisibility(View.GONE);
				}
			}else if(type.equals("audio/mp3")){
				// View references are stored in the map itself so listeners can reach the player
				// and card from any tagged view.
				mediaMap.put("embeddedPlayer", embedded_player);
				mediaMap.put("media_data_layout", this.media_data_layout);
				media_layout.setVisibility(View.VISIBLE);
				media_stats.setVisibility(View.VISIBLE);
				media_thumb.setImageResource(R.mipmap.ic_action_headphones);
				media.setOnClickListener(this.mp3ClickListener);
				media.setOnTouchListener(this.mediaTouchEventListener);
				media.setTag(mediaMap);
				media_thumb.setOnClickListener(this.mp3ClickListener);
				media_thumb.setOnTouchListener(this.mediaTouchEventListener);
				media_thumb.setTag(mediaMap);
				// Adds the formatted duration on a second, smaller grey line; a missing name or
				// duration appears as the text "null".
				title += "<br>" +
				"<small><font color='#9b9b9b'>" + duration + "</font></small>";
				media_title.setText(Html.fromHtml(title));
				media_title.setOnClickListener(this.mp3ClickListener);
				media_title.setOnTouchListener(this.mediaTouchEventListener);
				media_title.setTag(mediaMap);
			}else if(type.equals("url")){
				mediaMap.put("embeddedPlayer", embedded_player);
				mediaMap.put("media_data_layout", this.media_data_layout);
				media.setOnClickListener(this.urlClickListener);
				media.setOnTouchListener(this.mediaTouchEventListener);
				media.setTag(mediaMap);
				media_thumb.setOnClickListener(this.urlClickListener);
				media_thumb.setOnTouchListener(this.mediaTouchEventListener);
				media_thumb.setTag(mediaMap);
				media_title.setOnClickListener(this.urlClickListener);
				media_title.setOnTouchListener(this.mediaTouchEventListener);
				media_title.setTag(mediaMap);
				media_layout.setVisibility(View.VISIBLE);
				media_thumb.setImageResource(R.mipmap.ic_action_link);
				loadOpenGraphData(this, (String)mediaMap.get("url"));
			}
		}
		
		// Counts come from the adapter entry at the bound position, not from the media map. A null
		// or empty entry leaves the stats views as they were.
		Map<String, String> map = mInstance.getEntry(clickedPos);
		setLikes(map);
		setUnLikes(map);
		setViewCount(map);
	}
	
	
	/**
	 * Writes the like count into the likesText button and tags the button with the entry map,
	 * which likeClickListener reads back.
	 */
	public void setLikes(Map<String, String> map){
		if(map == null || map.isEmpty())
			return;
		if(map.containsKey("likes")){
			if(media_stats != null){
				FancyButton likes = (FancyButton) media_stats.findViewById(R.id.likesText);
				likes.setText(map.get("likes"));
				likes.setTag(map);
				likes.setOnClickListener(this.likeClickListener);
			}
		}
	}
	
	/**
	 * Same as setLikes for the unlike button and unlikeClickListener.
	 */
	public void setUnLikes(Map<String, String> map){
		if(map == null || map.isEmpty())
			return;
		if(map.containsKey("unlikes")){
			if(media_stats != null){
				FancyButton likes = (FancyButton) media_stats.findViewById(R.id.unlikesText);
				likes.setTag(map);
				likes.setText(map.get("unlikes"));
				likes.setOnClickListener(this.unlikeClickListener);
			}
		}
	}
	
	public void setViewCount(Map<String, String> map){
		if(map == null || map.isEmpty())
			return;
		if(map.containsKey("viewcount")){
			if(media_stats != null){
			}
		}
	}
	
	/**
	 * Highlights the card background on press and clears it on release or cancel. It returns false
	 * so the click listeners still receive the gesture.
	 */
	View.OnTouchListener mediaTouchEventListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Requires the tag to be a HashMap, which setMedia sets on every view it gives this
			// listener.
			HashMap<String, Object> mediaMap = (HashMap<String, Object>)v.getTag();
			LinearLayout multimediaData = null;
			if(mediaMap.containsKey("media_data_layout")){
	        	multimediaData = (LinearLayout) mediaMap.get("media_data_layout");
	        }
			switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
						if(multimediaData != null){
							multimediaData.setBackgroundResource(R.drawable.media_rounded_corner_pressed);
						}
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_BUTTON_RELEASE:
					if(multimediaData != null){
						multimediaData.setBackgroundResource(0);
					}
					break;
				case MotionEvent.ACTION_UP:
					if(multimediaData != null){
						multimediaData.setBackgroundResource(0);
					}
				default:;
			}
			return false;
		}
	};
	
	/**
	 * Increments the adapter's count and shows it at once. It posts the like only when commentID,
	 * code, article and channel are all present. Any exception is swallowed, leaving the display
	 * as far as it got.
	 */
	View.OnClickListener likeClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			try{
				Map<String, String> map = (Map<String, String>)v.getTag();
				if(map == null){
					return;
				}
				// A tap on a comment whose feeduser equals the signed-in user's key returns before
				// any count changes.
				String feedUser = map.get("feeduser");
				if(feedUser != null && feedUser.equals(mSettings.getUserKey())){
					return; //Donot send my own like.
				}
				// getAdapterPosition gives the row's current position, which can differ from the
				// position used when it was bound.
				int position = getAdapterPosition(); 
				FancyButton likesText = (FancyButton) media_stats.findViewById(R.id.likesText);
				int likes = mInstance.incrementLikes(position);
				likesText.setText("" + likes);
				String commentId = map.get("commentID");
				String code = map.containsKey("code") ? map.get("code") : null;
				String appName = map.containsKey("article") ? map.get("article") : null;
				String channel = map.containsKey("channel") ? map.get("channel") : null;
				if(commentId != null &&  code != null && appName != null && channel != null){
					mInstance.getFeedManager().postLike( commentId, appName, code, channel);
				}
			}catch(Exception exc){}
		}
		
	};
	
	/**
	 * Mirror of likeClickListener for the unlike counter and postUnlike.
	 */
	View.OnClickListener unlikeClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			try{
				Map<String, String> map = (Map<String, String>)v.getTag();
				if(map == null){
					return;
				}
				String feedUser = map.get("feeduser");
				if(feedUser != null && feedUser.equals(mSettings.getUserKey())){
					return; //Donot send my own unlike.
				}
				int position = getAdapterPosition(); 
				FancyButton likesText = (FancyButton) media_stats.findViewById(R.id.unlikesText);
				int likes = mInstance.incrementUnLikes(position);
				likesText.setText("" + likes);
				String commentId = map.get("commentID");
				String code = map.containsKey("code") ? map.get("code") : null;
				String appName = map.containsKey("article") ? map.get("article") : null;
				String channel = map.containsKey("channel") ? map.get("channel") : null;
				if(commentId != null &&  code != null && appName != null && channel != null){
					mInstance.getFeedManager().postUnlike( commentId, appName, code, channel);
				}
			}catch(Exception exc){}
		}
		
	};
	
	/**
	 * Stops playback through FragmentsController, then hands the video to an external player. With
	 * a commentId, the URL is replaced by the get_media endpoint for that comment. If no app can
	 * play it, the ActivityNotFoundException is ignored.
	 */
	View.OnClickListener mp4ClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try{
				if(FragmentsController.getInstance() != null){
					FragmentsController.getInstance().Stop();
				}
				HashMap<String, Object> mediaMap = (HashMap<String, Object>)view.getTag();
				String url = null;
				String title = null;
				String commentID = null;
				if(mediaMap.containsKey("url")){
					url = "https://feeds.example/" + (String)mediaMap.get("url");
				}
				if(mediaMap.containsKey("name")){
					title = (String)mediaMap.get("name");
				}
				if(mediaMap.containsKey("commentId")){
					commentID = (String)mediaMap.get("commentId");
				}
				if(url != null && !url.equals("")){
					if(commentID != null && !commentID.equals("")){
		    			url = "https://feeds.example//feedcomments//get_media/" + commentID;
		    		}
					Intent intent = new Intent();
					if(title != null){
						intent.putExtra("title", title);
						intent.putExtra("TITLE", title);
					}
					intent.setAction(Intent.ACTION_VIEW);
					// Every "https" in the final URL becomes "http" before parsing, e.g. an https
					// get_media URL is opened over http.
					intent.setDataAndType(Uri.parse(url.replace("https", "http")), "video/*");
					try{
						mContext.startActivity(intent);
					}catch(ActivityNotFoundException exc){
					}
				}
			}catch(ClassCastException exc){
				
			}
		}
	};
	
	View.OnClickListener mp3ClickListener = new View.OnClickListener() {
		
		
		@Override
		public void onClick(View view) {
			try{
				if(FragmentsController.getInstance() != null){
					FragmentsController.getInstance().Stop();
				}
				HashMap<String, Object> mediaMap = (HashMap<String, Object>)view.getTag();
				String url = null;
				String title = null;
				String commentID = null;
				if(mediaMap.containsKey("url")){
					url = "https://feeds.example/" + (String)mediaMap.get("url");
				}
				if(mediaMap.containsKey("name")){
					title = (String)mediaMap.get("name");
				}
				if(mediaMap.containsKey("commentId")){
					commentID = (String)mediaMap.get("commentId");
				}
				if(url != null && !url.equals("")){
		    		if(commentID != null && !commentID.equals("")){
		    			url = "https://feeds.example//feedcomments//get_media/" + commentID;
		    		}
					Intent intent = new Intent();
					if(title != null){
						intent.putExtra("com.soundcloud.android.extra.title", title);//Hack for SoundCloud
						intent.putExtra("title", title);
						intent.putExtra("TITLE", title);
					}
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url.replace("https", "http")), "audio/*");
					try{
						mContext.startActivity(intent);
					}catch(ActivityNotFoundException exc){
					}
				}
			}catch(ClassCastException exc){
				
			}
		}
	};
	
	/**
	 * Opens the link with any app handling ACTION_VIEW. It uses the stored URL without a host
	 * prefix or scheme swap, though a commentId still redirects it to get_media.
	 */
	View.OnClickListener urlClickListener = new View.OnClickListener() {
		
		
		@Override
		public void onClick(View view) {
			try{
				HashMap<String, Object> mediaMap = (HashMap<String, Object>)view.getTag();
				String url = null;
				String title = null;
				String commentID = null;
				if(mediaMap.containsKey("url")){
					url = (String)mediaMap.get("url");
				}
				if(mediaMap.containsKey("name")){
					title = (String)mediaMap.get("name");
				}
				if(mediaMap.containsKey("commentId")){
					commentID = (String)mediaMap.get("commentId");
				}
				if(url != null && !url.equals("")){
					if(commentID != null && !commentID.equals("")){
		    			url = "https://feeds.example//feedcomments//get_media/" + commentID;
		    		}
					Intent intent = new Intent();
					if(title != null){
						intent.putExtra("title", title);
					}
					intent.setAction(Intent.ACTION_VIEW);
				    intent.setData(Uri.parse(url));
					mContext.startActivity(intent);	
				}
			}catch(ClassCastException exc){
				
			}
		}
	};
	
	/**
	 * A wrong tag type is ignored, and previewImage itself returns early when the map has no url.
	 */
	View.OnClickListener pictureClickListener = new View.OnClickListener() {
		
		
		@Override
		public void onClick(View view) {
			try{
				HashMap<String, Object> mediaMap = (HashMap<String, Object>)view.getTag();
				previewImage(mediaMap);
			}catch(ClassCastException exc){
				
			}
		}
	};
	
	
	/**
	 * Offers the pictures_options menu. Index 0 bans the picture locally by name and URL and
	 * refreshes the list so setMedia hides it; index 1 reports it as abuse. The stored URL takes
	 * the get_media form whenever the map has a commentId.
	 */
	View.OnLongClickListener pictureLongClickListener = new View.OnLongClickListener() {
	
		
		@Override
		public boolean onLongClick(View view) {
			AlertDialog.Builder  builder;
			HashMap<String, Object> mediaMap = (HashMap<String, Object>)view.getTag(); 
			String filePath = null;
			String title = null;
			String commentId = null;
			if(mediaMap.containsKey("name")){
				title = (String)mediaMap.get("name");
			}
			if(mediaMap.containsKey("commentId")){
				commentId = (String)mediaMap.get("commentId");
			}
			if(mediaMap.containsKey("url")){
				filePath = "https://feeds.example/" + (String)mediaMap.get("url");
			}
			if(commentId != null && !commentId.equals("")){
    			filePath = "https://feeds.example//feedcomments//get_media/" + commentId;
    		}
			final String r_name = title; 
	        final String r_url = filePath;
	        final HashMap<String, Object> data = mediaMap;
			builder = new AlertDialog.Builder(mContext);
	        builder.setTitle(R.string.options).setItems(R.array.pictures_options, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                switch(which) {
	                case 0:
	                    mMyBannedMediaDao.addSong(r_name, r_url);
	                    if(mInstance != null){
	                    	 mInstance.notifyDataSetChanged();
	                    }
	                    break;
	                case 1:
	                	notifyMediaAbuse("abuse", data);
	                    break;
	                default:
	                }

	            }
	        });
	        
	        builder.create();
	        builder.show();
			return true;
		}
	};

	/**
	 * Own pictures get a delete confirmation instead, and confirming sends a "delete" operation
	 * through notifyMediaAbuse. mContext must be an Activity for the cast to succeed.
	 */
	View.OnLongClickListener myPictureLongClickListener = new View.OnLongClickListener() {
	
		
		@Override
		public boolean onLongClick(View view) {
			final HashMap<String, Object> mediaMap = (HashMap<String, Object>)view.getTag(); 
			Activity activity = (Activity) mContext;
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage(R.string.delete_picture)
				           .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				            	   notifyMediaAbuse("delete", mediaMap);
				               }
				           })
				           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				                   // User cancelled the dialog
				               }
				           });
				    // Create the AlertDialog
				  builder.create();
				  builder.show();
					
				}
			});
			
			return true;
		}
	};
	
	/**
	 * Returning false leaves the long press unhandled; this is used when who is neither "me" nor
	 * "not_me".
	 */
	View.OnLongClickListener voidLongClickListener = new View.OnLongClickListener() {
	
		
		@Override
		public boolean onLongClick(View view) {
			return false;
		}
	};
	
	@Override
	public void onClick(View v) {
		
	}
	
	/**
	 * Shows the raw URL as a placeholder title and fetches Open Graph data on a worker thread,
	 * using the shared cache when possible. On the UI thread it then fills in the title, the
	 * domain line and the preview image. The title tag captured here is compared by reference in
	 * onPostExecute.
	 */
	public void loadOpenGraphData(CommentHolder holder, final String url){
		final Object titleTag = holder.media_title.getTag();
		AsyncTask<String, String, String> poster = new AsyncTask<String, String, String>(){

			OpenGraph mOg;
			OpenGraphData data;
			@Override
			protected void onPreExecute() {
				holder.media_title.setText(url); 
				super.onPreExecute();
			}
			@Override
			protected String doInBackground(String... uri) {
				// Only non-null results are cached, so a failed fetch is retried on the next bind
				// of that link.
				if(mOpenGraphDataCache.containsKey(url)){
					data = mOpenGraphDataCache.get(url);
				}else{
					mOg = new OpenGraph.Builder(url).logger(new OpenGraph.Logger() {
					    @Override
					    public void log(String tag, String message) {
					        Log.d(TAG, "tag:  "  + message);
					    }
					}).build();
					try {
						data = mOg.getOpenGraph();
						if(data != null){
							mOpenGraphDataCache.put(url, data);
						}
					} catch (IOException e) {
						Log.d(TAG, "errror:  " + e);
					}
				}
	            return null;
	        }
	 
	        @Override
	        protected void onPostExecute(String result) {
	            // If the row was rebound to another media map meanwhile, its title tag is a
	            // different object and this result is skipped.
	            if(data != null && holder.media_title.getTag() == titleTag){
	            	String imageUrl = data.getImage();
	            	String title = data.getTitle() + 
	            	"<br>" + "<b><small><font color='#9b9b9b'>" + data.getDomain() + "</font></b></small>";
	            	// An empty page title falls back to the bare URL with no domain line.
	            	if(data.getTitle().equals("")){
	            		title = url;
	            	}
	            	holder.media_title.setText(Html.fromHtml(title));
	            	if(imageUrl != null && !imageUrl.equals("")){
	    				mPicasso.load(imageUrl)
	    			    .placeholder(R.drawable.progress_animation)
	    			    .resize(200, 0)
	    			    .into(holder.media_thumb, new Callback() {
							@Override
							public void onSuccess() {
								// FIT_XY is set only after a successful load, so the placeholder
								// keeps its own scale type.
								holder.media_thumb.setScaleType(ImageView.ScaleType.FIT_XY);
							}
	
							@Override
							public void onError() {
							}
	    			    	
	    			    });
            		}
	            }
	            
	            super.onPostExecute(result);
	        }
		};
		  // From API 11 on, the task runs on the thread pool, so several previews load in parallel
		  // instead of queuing on the serial executor.
		  if(Build.VERSION.SDK_INT >= 11){
	           poster.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        }
	        else{
	           poster.execute();
	        }
	}
	
	/**
	 * Angle shared by the rotate buttons of the open preview; it is reset to 0 when the picture
	 * load finishes.
	 */
	private float mRotation = 0;
	/**
	 * Opens a full-screen translucent dialog with a zoomable PhotoView of the picture. The dialog
	 * has rotate buttons in 45-degree steps, a set-wallpaper button and the poster's avatar and
	 * name. Each optional control is skipped if the layout lacks it.
	 */
	private void previewImage(HashMap<String, Object> mediaData){
		String nickname = "";
		String filePath = null;
		if(mediaData.containsKey("name")){
			nickname = (String)mediaData.get("name");
		}
		if(mediaData.containsKey("url")){
			filePath = "https://feeds.example/" + (String)mediaData.get("url");
		}
		if(filePath == null || filePath.equals("")){
			return;
		}
		mAvatarDialog = new Dialog(mContext,android.R.style.Theme_Translucent_NoTitleBar);
		mAvatarDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mAvatarDialog.setContentView(R.layout.photoview_dialog);
		mAvatarDialog.setCancelable(true);
		LinearLayout overlay = (LinearLayout) mAvatarDialog.findViewById(R.id.overlayLayout);
	    // Registering a listener makes the overlay clickable, so taps on it are consumed rather
	    // than passed through.
	    overlay.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {

	            }
	        });
		TextView tvNickName = (TextView) mAvatarDialog.findViewById(R.id.user_nickname);
		PhotoView photoView = (PhotoView) mAvatarDialog.findViewById(R.id.iv_photo);
		final PhotoViewAttacher mAttacher = new PhotoViewAttacher(photoView);
		ImageView mSetWallpaper = (ImageView) mAvatarDialog.findViewById(R.id.set_wallpaper);
		ImageView ivAvatar = (ImageView) mAvatarDialog.findViewById(R.id.ivAvatar);
		ImageView mRotateLeft = (ImageView) mAvatarDialog.findViewById(R.id.rotate_left);
		ImageView mRotateRight = (ImageView) mAvatarDialog.findViewById(R.id.rotate_right);
		if(mRotateLeft != null){
			mRotateLeft.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Rotation accumulates, e.g. two left taps give -90, and setRotationTo applies
					// that absolute angle.
					mRotation -= 45; 
					mAttacher.setRotationTo(mRotation);
				}
				
			});
		}
		if(mRotateRight != null){
			mRotateRight.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					mRotation += 45;
					mAttacher.setRotationTo(mRotation);
				}
				
			});
		}
			
		if(mSetWallpaper != null){
			final String image_url = filePath;
			mSetWallpaper.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Downloads the picture and sets it as wallpaper off the UI thread. Failures
					// are silent; only success shows a message.
					AsyncTask<String, String, String> background = new AsyncTask<String, String, String>(){

						boolean success = false;
						@Override
						protected String doInBackground(String... params) {
							WallpaperManager myWallpaperManager = WallpaperManager.getInstance(mContext);
							try {
								InputStream in = new URL(image_url).openStream();
								try {
									myWallpaperManager.setStream(in);
									success = true;
								} finally {
									// Closing in finally releases the stream even when setStream
									// throws.
									in.close();
								}
							} catch (IOException e) {
								
							}
							return null;
						}
						
						@Override
						protected void onPostExecute(String result) {
							if(success){
								Utils.showInfo(mContext, R.string.wallpaper_set);
							}
							super.onPostExecute(result);
						}
						
					};  
					background.execute();
					
				}
				
			});
		}
		if(photoView != null){
			mPicasso.load(filePath).into(photoView, new Callback() {
				@Override
				public void onSuccess() {
					mRotation = 0;
					// update() makes the attacher recompute its matrix for the newly loaded
					// drawable.
					mAttacher.update();
				}

				@Override
				public void onError() {
					mRotation = 0;
				}
				});
		}
		
		// A bare avatar name is expanded to the profile path, then its scheme and port are
		// rewritten. A value already containing "http" is used as given.
		if(ivAvatar != null && mediaData.containsKey("avatar")){
			String url = (String)mediaData.get("avatar");
			if(!url.contains("http")){
				url = "https://feeds.example/img/profs/" + url;
				url = url.replace("https:", "http:");
				url = url.replace(":444", ":10444");
			}
			mPicasso.load(url)
            .into(ivAvatar);
		}
		if(tvNickName != null){
			tvNickName.setText(nickname);
		}
		mAvatarDialog.show();
	}
	
	private static final Gson gson  = new Gson();
	/**
	 * Listener handed to notifyAbuse; its callback ignores the result.
	 */
	FeedManager.NotifyAbuseRequestListener  mAbuseListener = new FeedManager.NotifyAbuseRequestListener(){
		  @Override
		  public void onNotifyAbuse(Map<String, Object> map){
			  
		  }
	};
	/**
	 * Sends a report or delete request for the comment at the media map's "index". It takes the
	 * comment text, author, channel, code and article from the adapter entry and adds the
	 * signed-in user's email. The entry's media JSON is re-serialized with commentID added, and
	 * JSON that cannot be parsed is sent unchanged.
	 */
	private void notifyMediaAbuse(String operation, HashMap<String, Object> mediaMap){
		if(mediaMap != null && !mediaMap.isEmpty()){
			FeedManager feedManager = new FeedManager(mContext);
			// The map must hold an Integer "index"; a missing value throws NullPointerException on
			// unboxing.
			int position = (Integer)mediaMap.get("index");
        	Map<String, String> map = mInstance.getEntry(position);
			String comment = map.get("comment");
			String userName = map.get("name");
			String channel = map.get("channel");
			String code = map.get("code");
			String feedUser = map.get("feeduser");
			String appName = map.get("article");
			String jsonValue = map.get("media");
			String userEmail = mSettings.getUserEmail();
			String commentId = map.get("commentID");
			try{
				jsonValue = map.get("media");
				//Inject the commentID into the media data.
				HashMap<String, Object> dataMap = gson.fromJson(jsonValue, HashMap.class);
				if(dataMap != null){
					dataMap.put("commentID", commentId);
					jsonValue = gson.toJson(dataMap);
					
					if(jsonValue == null){
						jsonValue = map.get("media");
					}
				}
			}catch(JsonSyntaxException exc){}catch(ClassCastException exc){}
			feedManager.notifyAbuse(operation, code, userEmail, feedUser, userName, appName, channel, comment, jsonValue, mAbuseListener);
		}
	}
	
	/**
	 * Picasso transformation that crops the bitmap to a centered square of its shorter side and
	 * draws it as an anti-aliased circle. The key "circle" keeps these results apart from
	 * untransformed images in Picasso's cache.
	 */
	public class CircleTransform implements Transformation {
	    @Override
	    public Bitmap transform(Bitmap source) {
	        int size = Math.min(source.getWidth(), source.getHeight());
	        // Example: a 300x200 source gives size 200, x = 50 and y = 0, cutting out the middle
	        // 200x200 square.
	        int x = (source.getWidth() - size) / 2;
	        int y = (source.getHeight() - size) / 2;
	        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
	        // The source is recycled only when a separate square was made, because createBitmap
	        // can return the source itself when nothing is cropped.
	        if (squaredBitmap != source) {
	            source.recycle();
	        }
	        Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

	        Canvas canvas = new Canvas(bitmap);
	        Paint paint = new Paint();
	        paint.setShader(new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
	        paint.setAntiAlias(true);
	        // r is half the side, so a circle centered at (r, r) with radius r touches all four
	        // edges and leaves the corners undrawn.
	        float r = size / 2f;
	        canvas.drawCircle(r, r, r, paint);
	        // The square copy is freed once it has been drawn; only the circle bitmap is returned.
	        squaredBitmap.recycle();
	        return bitmap;
	    }

	    @Override
	    public String key() {
	        return "circle";
	    }
	}
	
	
}
