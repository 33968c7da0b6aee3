/*
 * Binds a list of string maps to RecyclerView rows of three kinds: category separators, ad slots
 * and article cards, which are drawn large or regular. getItemViewType packs the position and the
 * row kind into one view type. onCreateViewHolder unpacks it to choose a layout for that exact
 * item, and onBindViewHolder fills the holder's views from the map keys. Shared click and expand
 * listeners find their holder through view tags and look up the item by adapter position. Ad views
 * are cached per position in mAdsList and load on the main looper of the weakly held context.
 */
package com.sellenor.africanews.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellenor.africanews.MainActivity;
import com.sellenor.africanews.R;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.africanews.viewutils.HorizontalListView2;
import com.sellenor.africanews.viewutils.ImageLoader;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.gson.Gson;
import com.kyo.expandablelayout.ExpandableLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArticleAdapter   extends RecyclerView.Adapter<ArticleAdapter.ArticleViewHolder>{
	private static final String  TAG = ArticleAdapter.class.getName();
	/**
	 * Each map is one row, and keys such as "separator", "AdsViewType", "title", "link", "image"
	 * and "related" decide its kind and content. The constructors keep the caller's list object
	 * itself.
	 */
	private List<HashMap<String, String>> mArticleList = new ArrayList<HashMap<String, String>>();
	private Activity mContext;
	ImageLoader mIloader;
	/**
	 * Layout for regular cards; it also decides whether row 0 or row 1 is the first forced large
	 * card in onCreateViewHolder.
	 */
	int mArticleView = R.layout.feed_card;
	private Gson gson = new Gson();
	/**
	 * Ad views keyed by row position, so a new holder for the same ad row reuses the view already
	 * requested instead of inflating and loading another.
	 */
	private Map<Integer, NativeExpressAdView> mAdsList = new HashMap<Integer, NativeExpressAdView>(); 
	String mPoster ;
	boolean mDeco = false;
	/**
	 * Set in onAttachedToRecyclerView and used by the expand listener to scroll.
	 */
	RecyclerView mRecyclerView;
	  /**
	   * Opens the category fragment for a separator row, falling back to the item's "category"
	   * value when "separator" is missing or empty. Nothing happens without a name or when
	   * MainActivity.instance is null.
	   */
	  private View.OnClickListener mOncategorySeparatorClickListener = new View.OnClickListener() {
    	
    	@Override
         public void onClick(View v) {
    		ArticleViewHolder  holder = (ArticleViewHolder) v.getTag();
    		HashMap<String, String> item = mArticleList.get(holder.getAdapterPosition());  
    		String cat = item.get("separator");
    		if (cat == null ||cat.equals("")) {
    			cat = item.get("category");
			}
    		if (cat != null && !cat.equals("") && MainActivity.instance != null) {
    			MainActivity.instance.openCategoryFragment(cat.toLowerCase());
			}
         }
    };
    
	
	 /**
	  * The expand toggle's tag is its holder, so this one listener serves every card.
	  */
	 private View.OnClickListener mOnToggleExpensionClickListener = new View.OnClickListener() {
	    	
	    	@Override
	         public void onClick(View v) {
    		ArticleViewHolder  holder = (ArticleViewHolder) v.getTag();
	    	holder.vExpandableLayout.toggleExpansion();
	    	 }
	    };  
	    
	    /**
	     * Passes the clicked item's title and link to Utils.share with the activity.
	     */
	    private View.OnClickListener mOnShareClickListener = new View.OnClickListener() {
	    	
	    	@Override
	         public void onClick(View v) {
	    		ArticleViewHolder  holder = (ArticleViewHolder) v.getTag();	    		
	    		HashMap<String, String> item = mArticleList.get(holder.getAdapterPosition());
	    		
	    		String title = item.get("title");
	    		String link = item.get("link");
	    		Utils.share(mContext, title, link);
	    	 }
	    };    
	    /**
	     * A single instance shared by all cards, so its flag is shared across cards too.
	     */
	    private ExpandableLayout.OnExpandListener mOnExpandListener = new ExpandableLayout.OnExpandListener() {

	        // Keeps a new delayed scroll from being posted on every onExpandOffset call of the
	        // same expansion until the pending one has run.
	        private boolean isScrollingToBottom = false;
			@Deprecated
			@Override
			public void onToggle(ExpandableLayout view, View child, boolean isExpanded) {
				
			}

			@Override
			public void onExpandOffset(ExpandableLayout view, View child,
					float offset,  boolean isExpanding) {
				// The holder constructor sets the layout's tag to its holder.
				if(view.getTag() instanceof ArticleViewHolder) {
	            final ArticleViewHolder holder = (ArticleViewHolder) view.getTag();
	            // keep the last item visible while it expands
	            if (holder.getAdapterPosition() == getItemCount() - 1
	                && !isScrollingToBottom) {
	                isScrollingToBottom = true;
	                // The 100 ms delay lets the layout grow before the scroll, and the position is
	                // read again when the runnable runs.
	                mRecyclerView.postDelayed(new Runnable() {

						@Override
						public void run() {
							 isScrollingToBottom = false;
			                    mRecyclerView.scrollToPosition(holder.getAdapterPosition());
							
						}
					},100);
	                
	            }
			}
			
	    }
	    };    
	    
	    /**
	     * Also keeps a weak reference to the activity for the ad helpers.
	     */
	    public ArticleAdapter(Activity ctxt, List<HashMap<String,String>> articleList, ArticleClickListener onClick) {
	        mArticleList = articleList;
	        mContext = ctxt;
	        mOnClickList = onClick;
	        mIloader = ImageLoader.getInstance(ctxt);
	        mCtxt = new WeakReference<>(ctxt);
	    }
		 /**
		  * Same as the first constructor but with a custom layout for regular cards. Any layout
		  * other than feed_card moves the first forced large card to row 1.
		  */
		 public ArticleAdapter(Activity ctxt, List<HashMap<String,String>> articleList, ArticleClickListener onClick, int articelView) {
			 mArticleList = articleList;
			 mContext = ctxt;
			 mOnClickList = onClick;
			 mIloader = ImageLoader.getInstance(ctxt);
			 mArticleView = articelView;
			 mCtxt = new WeakReference<>(ctxt);
		 }
		 
		 public void setDeco(boolean deco){
			 mDeco = deco;
		 }
		 
		 public List<HashMap<String, String>> getList(){
			 return mArticleList;
		 }

		 /**
		  * Swaps the backing list without notifying the adapter, so the caller must call a notify
		  * method before rows change. A null list is ignored.
		  */
		 public void updateList(List<HashMap<String,String>> list){
			 if(list != null)
				 mArticleList = list;
		 }

	    @Override
	    public void onBindViewHolder(ArticleViewHolder articleViewHolder, int i) {
	        // The row kind must match the one onCreateViewHolder saw for this position, because
	        // the holder's views were looked up for that layout.
	        HashMap<String, String> article = mArticleList.get(i);
	        boolean has_related = false;
	        List<Map<String, String>> relatedFeedList = null;
	        
	        if(article.containsKey("related")){
		        String related = article.get("related");
		        if(related != null && !related.equals("") ){
		        	// With a raw List target, Gson turns each JSON object into a map. A fresh list
		        	// is parsed on every bind.
		        	relatedFeedList = gson.fromJson(related, List.class);
		        	has_related = true;
	        }
	        }
	        // Separators only get their label, and ad rows need no binding here.
	        if(article.containsKey("separator")) { 
	        	String cat = article.get("separator");
	        	articleViewHolder.setCategorySeparator(cat);
	        } else if (article.containsKey("AdsViewType")) {
	        	// ad views are set up in onCreateViewHolder
	        } else {
	        String title = article.get("title");
	        String category = article.get("category");
	        String desc = article.get("description");
	        if(desc == null)
	        	desc = "...";
	        
	        String pubDate = article.get("pubdate");
	        
	        String image_url = article.get("image");
	        String link = article.get("link");
	        String readed = article.get("readed");
	        
	        String source = article.get("maintitle");
	        // Without a "maintitle", the source name is taken from the article link.
	        if(source == null || source.equals("")){
	        	source = Utils.getNameFromUrl(link);
	        }
	        
			boolean r = false;
			// Only the exact string "true" marks the article as read.
			if (readed != null && readed.equals("true")) {
				r = true;
			}
			
	        articleViewHolder.setTitle(title, desc, r);
	        articleViewHolder.setPubdate(Utils.formatDate(pubDate));
	        articleViewHolder.setImage(image_url, link,  title, has_related);
			articleViewHolder.setFavImage(link);

	        
	        articleViewHolder.setAuthor(source);
	        articleViewHolder.setAddRelatedFeeds(relatedFeedList);
	        // Collapses without animation so a rebound card always starts collapsed.
	        articleViewHolder.vExpandableLayout.setExpanded(false, false);
	        }
	    }
	    /**
	     * The view type encodes the position and the row kind (see getItemViewType), so i / 3 is
	     * the row index used to choose a layout.
	     */
	    @Override
	    public ArticleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
	         // For example, view type 13 gives 13 / 3 = 4, the row's position. The remainder 1
	         // (separator) already agrees with that item's keys.
	         i = i / 3;
	         HashMap<String, String> article = mArticleList.get(i);
	         boolean has_related = false;
	         String image_url = article.get("image");

		     // Here a non-empty "related" string is enough; its JSON is not parsed.
		     if(article.containsKey("related")){
		            String related = article.get("related");
		            if(related != null && !related.equals("") ){
		            	has_related = true;
		            }
			 }
	         View itemView;
	         boolean large = false;
	         // The holder constructor treats a TextView root as a separator, so this layout's root
	         // must be a TextView.
	         if (article.containsKey("separator")) {
		         itemView = LayoutInflater
		                   .from(viewGroup.getContext())
		                   .inflate(R.layout.category_separator, viewGroup, false);
	         } else if (article.containsKey("AdsViewType")) {
	        	 NativeExpressAdView adsItem;
	        	 // Reuses the ad view made earlier for this position. A new one is inflated and
	        	 // loaded only the first time.
	        	 if(mAdsList.containsKey(i))
	        		 adsItem = mAdsList.get(i);
	        	 else {
	        		 adsItem = getExpressAdView(viewGroup);
	        		 fetchAd(adsItem);
	        		 mAdsList.put(i, adsItem);
	        	 }
         		 itemView = adsItem;
			} else {
				// With the default feed_card layout the first forced large card is row 0,
				// otherwise row 1.
				int HomeStartIndex = 0;
				if(mArticleView != R.layout.feed_card)
					HomeStartIndex = 1;
				 // A large card needs an image and one of: related feeds, the start row, or a row
				 // index divisible by 5. With feed_card, rows 0, 5 and 10 that have images are
				 // large; row 7 with an image is large only if it has related feeds.
				 if (image_url != null && !image_url.equals("")  && (has_related ||  i == HomeStartIndex || i % 5 == 0)) {
		        	 
		     		 itemView = (LayoutInflater
		                   .from(viewGroup.getContext())
		                   .inflate(R.layout.home_feed_card_large, viewGroup, false));
		     		 large = true;
		          } else {
		        	  itemView = (LayoutInflater
		                      .from(viewGroup.getContext())
		                      .inflate(mArticleView, viewGroup, false));
		          }
					itemView.setTag(article);
			}
	       
	        return new ArticleViewHolder(itemView, large);
	    }

	    /**
	     * Holds views for all three layouts; fields for views missing from the inflated layout
	     * stay null, which is why several setters check for null.
	     */
	    public class ArticleViewHolder  extends  RecyclerView.ViewHolder implements View.OnClickListener {
	        protected TextView vCategory;
	        protected TextView vTitle;
	        protected TextView vSubTitle;
	        protected ImageView vImage;
	        protected ImageView vShareFeed;
	        protected ImageView vFavIcon;
	        protected TextView vAuthor;
	        protected TextView vPubdate;
	        HorizontalListView2 hlRelatedList;
	        protected LinearLayout llrelatedRoot;
	        protected ImageView vExpandToggle;
	        ExpandableLayout vExpandableLayout;
	        boolean mLarge ;
	        
	        public void setTitle(String title, String sub_title, boolean is_read) {
	            // Entity clean-up before HTML parsing. For example, "R&amp;D" becomes "R&D"
	            // because "amp;" is removed.
	            String text = title.replace("&;", "&").replace("amp;", "");
	            
	            
	            // Read titles keep the same grey with e6 alpha instead of ff, so they look
	            // slightly faded.
	            if(is_read){
	            	
	            	vTitle.setTextColor(Color.parseColor("#e6555555"));
	            }else {
	            	vTitle.setTextColor(Color.parseColor("#ff555555"));
	          
				}
	            
	            // Large cards show only the title. Other cards append the subtitle as small grey
	            // HTML, in a lighter grey when the article is read.
	            if(!mLarge && sub_title != null && !sub_title.equals("") ){
	            	String color = "#9a9a9a";
	            	if(is_read)
	            		color = "#cbcbcb";
	            		text += "<br><br><font color=\""+color+"\"><small>"+sub_title+"</small></font>";
	            }
	            // Html.fromHtml parses the title together with the appended markup, so tags inside
	            // the title are rendered as well.
	            vTitle.setText(Html.fromHtml(text));
	        }
	        public void setSubTitle(CharSequence title, boolean is_read) {
	        	if (vSubTitle != null) {
		        if(is_read){
		            	vSubTitle.setTextColor(Color.parseColor("#e6555555"));
		            }else {
		            	vSubTitle.setTextColor(Color.parseColor("#cc555555"));
		            }
	            vSubTitle.setText(Html.fromHtml((String) title));
	        }
	            }
	        
	        /**
	         * Looks up the lowercased name for a string resource to show a translated label.
	         * Unknown names are shown capitalized as given.
	         */
	        public void setCategorySeparator(CharSequence cat) {
	        	String name = (String) cat;
	        	if (vCategory != null && cat != null && !cat.equals("")) {
			        if (Config.CATEGORY_STRING_RESOURCES.containsKey(name.toLowerCase()) ) {
			        	name = mContext.getString(Config.CATEGORY_STRING_RESOURCES.get(name.toLowerCase()));
			        	
			        }
			        vCategory.setText(Utils.capitalizeFirst(name));
	        	}
	        }
	        
	         /**
	          * Unlike setCategorySeparator, this looks up the name as given without lowercasing,
	          * and it hides the view for an empty or null name.
	          */
	         public void setCatgory(CharSequence cat) {
	        	 if (vCategory != null) {
		             if (cat != null && !cat.equals("")) {
		             	String name = (String) cat;
		            	
		             	if (Config.CATEGORY_STRING_RESOURCES.containsKey(cat)) {
		             		name = mContext.getString(Config.CATEGORY_STRING_RESOURCES.get(cat));
		             		
		             	}
		            	vCategory.setText(Utils.capitalizeFirst(name));
		            	vCategory.setVisibility(View.VISIBLE);
		             } else {
		            	 vCategory.setVisibility(View.GONE);
		             }
	        	 }
	         }
	        public void setAuthor(String author) {
	        	if (vAuthor != null)
	        		vAuthor.setText(author);
	        }
	        
	        /**
	         * Non-empty values go through Utils.formatDate, and null or empty values are set as
	         * they are.
	         */
	        public void setPubdate(String pubdate) {
	        	if (pubdate != null && !pubdate.equals("")) {
	        		pubdate = Utils.formatDate(pubdate);
	        	}
	        	vPubdate.setText(pubdate);
	        }
	        
	        /**
	         * Hides the related strip for a null or empty list; otherwise it gives a new
	         * RelatedFeedAdapter to the horizontal list.
	         */
	        public void setAddRelatedFeeds(List<Map<String, String>> related){
	        	if (hlRelatedList != null) {
		        if (related == null || related.isEmpty()) {
		        	if (llrelatedRoot != null)
		        		llrelatedRoot.setVisibility(View.GONE);
		        	return;
		        } 
		        // With two or more related items, an empty map is appended as an extra last entry
		        // for RelatedFeedAdapter. Entries do not pile up because onBindViewHolder parses a
		        // fresh list on each bind.
		        if (related.size() > 1) {
		        	Map<String, String> empty  = new HashMap<String, String>();
		        	related.add(empty);
		        }
		        	
		        llrelatedRoot.setVisibility(View.VISIBLE);
		        RelatedFeedAdapter adapter = new RelatedFeedAdapter(mContext,related, mOnClickList); 
				hlRelatedList.setAdapter(adapter);
	        }
	        }
	        
	        public void setImage(String image_url, final String article_url, String title, final boolean has_related) {
	        	// Clears the bitmap left from the previous bind before any new load.
	        	vImage.setImageBitmap(null);
	            // Without an image URL the view is hidden, and ImageLoader is asked to find an
	            // image from the article link and title.
	            if (image_url == null || image_url.equals("")) {
	            	vImage.setVisibility(View.GONE);
	            	mIloader.DisplayImageFromActicle(article_url, title, vImage);
	            	return;
	            }
	        	
	        	// Records the URL under the title in ImageLoader before Picasso loads it.
	        	mIloader.addArticleImageUrlToCache(title, image_url);
	        	
	            Picasso.with(mContext)
	            .load(image_url)
	            .into(vImage, new Callback() {

					@Override
					public void onSuccess() {
						vImage.setVisibility(View.VISIBLE);
					}

					// On a failed load the view is hidden only for cards with related feeds; other
					// cards keep their current visibility.
					@Override
					public void onError() {
						if (has_related) {
							vImage.setVisibility(View.GONE);
						} 
					}
					});
	        	
	        }

	        /**
	         * Builds the favicon URL and a hash from the article link. The hash is stored as the
	         * view's tag and passed to ImageLoader with the view.
	         */
	        public void setFavImage(final String article_url){

	        	String image_url = Utils.getFaviconUrl(article_url);
	        	String tag = Utils.getFaviconUrlHash(article_url);
	        	vFavIcon.setImageBitmap(null);
	        	vFavIcon.setTag(tag);

	        	mIloader.DisplayFaviconFronUrl(image_url, tag, vFavIcon);
	        }
	        /**
	         * The root view's type picks the row kind: a TextView is a separator, a
	         * NativeExpressAdView is an ad, and anything else is a card.
	         */
	        public ArticleViewHolder(View v, boolean large) {
	            super(v);
	            View root = v;
	            mLarge = large;
	            if (v instanceof TextView) {
	            	vCategory = (TextView) root.findViewById(R.id.categorySeparator);
	            	// The tag lets the shared separator listener get this holder back.
	            	vCategory.setTag(this);
	            	vCategory.setOnClickListener(mOncategorySeparatorClickListener);
	            } else if (v instanceof NativeExpressAdView) {
	            	
				} else {
	            vTitle = (TextView) root.findViewById(R.id.feed_title);
	            vSubTitle= (TextView) root.findViewById(R.id.feed_subtitle);
	            vImage = (ImageView) root.findViewById(R.id.ivImage);
	            vShareFeed = (ImageView) root.findViewById(R.id.feedShare);
	            vFavIcon = (ImageView) root.findViewById(R.id.favIcon);
	            vAuthor = (TextView) root.findViewById(R.id.feed_source);
	            vPubdate = (TextView) root.findViewById(R.id.feed_pubdate);
	            hlRelatedList = (HorizontalListView2) root.findViewById(R.id.hlRelatedList);
	            llrelatedRoot = (LinearLayout) root.findViewById(R.id.relatedRoot);
	            
	            vExpandToggle = (ImageView) root.findViewById(R.id.expandToggle);
	            vExpandToggle.setOnClickListener(mOnToggleExpensionClickListener);
	            vExpandToggle.setTag(this);
	 
            	vExpandableLayout = (ExpandableLayout) root.findViewById(R.id.expandablelayout);
	            vExpandableLayout.setOnExpandListener(mOnExpandListener);
	            vExpandableLayout.setTag(this);
	            
	            vShareFeed.setOnClickListener(mOnShareClickListener);
	            vShareFeed.setTag(this);
	            
	            // A tap on the card root goes to this holder's onClick, which reports the item to
	            // the ArticleClickListener.
	            root.setTag(this);
	            root.setOnClickListener(this);
				}
	        }

			@Override
			public void onClick(View v) {
				ArticleViewHolder  holder = (ArticleViewHolder) v.getTag();
				// The item is looked up at tap time by adapter position, not kept from the last
				// bind.
				HashMap<String, String> item = mArticleList.get(holder.getAdapterPosition());
				mOnClickList.onClick(item);
			}
	    }
		@Override
		public void onAttachedToRecyclerView(RecyclerView recyclerView) {
			// Needed before any card expands, because the expand listener scrolls this view.
			mRecyclerView = recyclerView;
		}
		@Override
		public int getItemCount() {
			return mArticleList.size();
		}
		@Override
		public int getItemViewType(int position) {
			
			// Every position is its own view type, combined with the row kind, so holders are never
			// shared between positions or between kinds.
			HashMap<String, String> article = mArticleList.get(position);
			// For example, a separator at position 4 gives 4 * 3 + 1 = 13, and an ad at position 5
			// gives 5 * 3 + 2 = 17.
			int kind = article.containsKey("separator") ? 1 : (article.containsKey("AdsViewType") ? 2 : 0);
			return position * 3 + kind;
		}
	    
		/*
		 * ADs
		 */
		WeakReference<Context> mCtxt;
		/**
		 * Rebinds every row so a newly loaded ad is shown.
		 */
		private synchronized void onAdFetched(NativeExpressAdView adNative) {
			Log.i(TAG, "onAdFetched");
	       notifyDataSetChanged();
	    }
	    
		/**
		 * Installs a listener that logs failures and calls onAdFetched once the ad has loaded.
		 */
		protected synchronized void setupAd(final NativeExpressAdView adView) {
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int e) {
					Log.i(TAG, "onAdFailedToLoad "+e);
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();					
					onAdFetched(adView);
				   
				}
			});
		}
		
		/**
		 * Sets a listener that only logs and then starts the load, both in a runnable posted to
		 * the main looper of the weakly held context. The work therefore runs on the UI thread
		 * whichever thread calls this.
		 */
		protected synchronized  void fetchAd(final NativeExpressAdView adView) {
			Log.i(TAG, "Fetching Ad now");
	        Context context = mCtxt.get();
			Handler handler = new Handler(context.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {					
		        	adView.setAdListener(new AdListener() {
						@Override
						public void onAdFailedToLoad(int e) {
								Log.i("ADS", "onAdFailedToLoad "+e);
						}

						@Override
						public void onAdLoaded() {
							super.onAdLoaded();
							}
					});
			        AdRequest adRequest = getAdRequester();
					adView.loadAd(adRequest);
				}

			});
		}
	    

	    /**
	     * Inflates the ad layout for the parent without attaching it. The ad unit id is assigned
	     * only when the layout did not set one.
	     */
	    private NativeExpressAdView getExpressAdView(ViewGroup parent) {
	    	Context context = mCtxt.get();
	    	 context.getResources().getConfiguration();
		        NativeExpressAdView adView = (NativeExpressAdView)
		        		((LayoutInflater) parent.getContext()
				        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				        .inflate(R.layout.nativeads, parent, false);
		        	
		        if (adView.getAdUnitId() == null)
		        	adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		        return adView;
	    }
		/**
		 * Builds a request that registers two devices as test devices.
		 */
		protected synchronized AdRequest getAdRequester() {
			return new AdRequest.Builder()
				.addTestDevice("08DB7E0E7FB0E011A06FA00C755A750C")
				.addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3")
				.build();
		}
		
		/*
		 * Listener
		 */
		public interface ArticleClickListener {
			/**
			 * Receives the map of the tapped article; RelatedFeedAdapter is given the same
			 * listener.
			 */
			public void onClick(Map<String, String> article);
		}
		ArticleClickListener mOnClickList;

}
