/*
 * Shows another user's public profile and lets the viewer open a zoomable preview of their avatar.
 * loadFragment takes a code and a serialized UserComment from the bundle it is given and asks
 * mFeedMan for the public profile. The answer arrives in mRemoteOperationListener, which hides the
 * loading box and hands the response map to loadProfileData. loadProfileData fills the text views,
 * stores the invitation count in mSettings, builds the avatar URL, gives it to the host activity,
 * and loads a blurred header and a bordered avatar. Tapping the avatar opens a dialog whose rotate
 * buttons and image callbacks share the mRotation field.
 */
package com.sellenor.afriquelive.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.ProfileActivity;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.uiutils.BlurTransformation;
import com.sellenor.afriquelive.utils.BitmapBorderTransformation;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.sellenor.afriquelive.utils.Utils;
import com.squareup.picasso.Callback;

import java.util.Locale;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ProfilFragment extends BaseFragment {

	/**
	 * Last avatar URL built by loadProfileData; null when the response had no avatar name. The
	 * preview dialog reads it for its small avatar image.
	 */
	String mAvatarUrl;

	ImageView mAvatarImageView;

	TextView mCountry;
	TextView mCity;
	TextView mProfileText;
	TextView mName;
	TextView mInvitations;

	/**
	 * Holds the most recently created preview dialog; each preview builds a new one.
	 */
	Dialog mPreviewDialog;

	/**
	 * The loading box shown by loadPublicProfile is hidden here before the response is rendered.
	 */
	OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl() {
		@Override
		public void onGetPublicProfile(final Map<?, ?> response) {
			hideLoadingBox();
			loadProfileData(response);
		}		
	};

	/**
	 * Preview rotation in degrees, changed in 45-degree steps by the rotate buttons and reset to 0
	 * when the preview image load ends. For example, two right taps then one left tap give 45.
	 */
	private float mRotation = 0.0f;

	public ProfilFragment() {
	}

	/**
	 * The title and icon are set on the fragment and also stored in the arguments under
	 * "param1_int" and "param2_int". The caller's bundle is nested under "param2".
	 */
	public static ProfilFragment newInstance(int title, int titleImageId, Bundle bundle) {
		ProfilFragment fragment = new ProfilFragment();

		Bundle args = new Bundle();
		fragment.setTitle(title);
		fragment.setTitleIcon(titleImageId);
		args.putInt("param1_int", title);
		args.putInt("param2_int", titleImageId);
		args.putBundle("param2", bundle);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setRootLayout(R.layout.fragment_profil);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void initViews() {
		// The view fields stay null until this runs, and loadProfileData dereferences them without
		// checks.
		mAvatarImageView = (ImageView) mainView.findViewById(R.id.avatar);

		mCountry = (TextView) mainView.findViewById(R.id.country);
		mCity = (TextView) mainView.findViewById(R.id.city);
		mProfileText = (TextView) mainView.findViewById(R.id.profileText);		
		mName = (TextView) mainView.findViewById(R.id.name);
		mInvitations = (TextView) mainView.findViewById(R.id.invitations);		
	}

	private void loadProfileData(Map<?, ?> res) {
		// A null or empty response leaves every view as it was.
		if(res == null || res.isEmpty())
			return;



		final String avatar = (String) res.get("AVATAR");	    	
		String nickname = (String) res.get("NICKNAME");	    	

		String country = (String) res.get("USER_COUNTRY");
		String city = (String) res.get("USER_CITY");
		String state = (String) res.get("USER_STATE");
		String profileText = (String) res.get("USER_DESC");

		// The count may come as an Integer or as a numeric String. A cast is tried first, then
		// parsing: "12" fails the cast and parses to 12. If both fail, the stored count is left
		// unchanged.
		if(res.containsKey("USER_INVITATIONS")) {
            try {
                int invitations = (Integer) res.get("USER_INVITATIONS");
                mSettings.setUserInvitations(invitations);
            }
            catch (Exception e) {
                try {
                    int invitations = Integer.parseInt((String) res.get("USER_INVITATIONS"));
                    mSettings.setUserInvitations(invitations);
                }
                catch (Exception e2) {
                }
			}
		}
		
		
		String feedUser = (String) res.get("feeduser");		
		
		if(country != null) {
			// The value is treated as a region code and turned into a country name in the default
			// locale. For example, "FR" becomes "France" under an English locale. A missing code
			// shows "...".
			country = new Locale("", country).getDisplayCountry();
		}
		
		if(country == null) {
			country = "...";
		}
		
		if(nickname == null || nickname.equals(""))
			nickname = "";
		
		if(city == null || city.equals(""))
			city = "...";

		if(state == null || city.equals(""))
			state = "";
		
		
		
		// A non-empty state gets a slash so the city line reads "state/city", e.g. "Lagos" and
		// "Ikeja" give "Lagos/Ikeja".
		if(!state.equals("")) {
			state = state + "/";
		}		
		
		if(profileText == null || profileText.equals(""))
			profileText = "...";
		
		// Both replacements act on the base address only, not on the avatar name. With no avatar
		// name the URL stays null.
		String avatar_url = (avatar == null || avatar.equals("")) ? null : "https://profiles.example/img/profs/".replace("https:", "http:").replace("444", "10444") + avatar;

		// A final copy is needed so the anonymous click listener can capture the URL.
		final String adapted_avatar_url = avatar_url;

		// The host gets the URL even when it is null.
		if(getActivity() instanceof BaseActivity ) {
			((BaseActivity) getActivity()).setAvatarUrl(adapted_avatar_url);
		}
		
		// showAvatar ignores a null URL, so tapping a profile without an avatar does nothing.
		mAvatarImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAvatar(adapted_avatar_url);
				
			}
		});
		
		mName.setText(Html.fromHtml("<strong>" +  nickname + "</strong>"));
		mCity.setText(Html.fromHtml("<strong>" +  state+city + "</strong>"));
		mCountry.setText(Html.fromHtml("<strong>" +  country + "</strong>"));
		
		try {
			// The count is read back from mSettings, so the stored value is shown even when this
			// response had none. Any exception leaves the text unchanged.
			mInvitations.setText(Html.fromHtml("<strong>" +  mSettings.getUserInvitations() + " " + getString(R.string.invitations) + "</strong>"));
		}
		catch (Exception e) {
		}
		
		mProfileText.setText(Html.fromHtml( profileText));

		mAvatarUrl = adapted_avatar_url;
		
		// Images load only for a non-null URL. The host is cast to ProfileActivity, and a detached
		// fragment (null activity) stops here.
		if(avatar_url != null && !avatar_url.equals("")) {
			ProfileActivity pActivity = (ProfileActivity) getActivity();

			if(pActivity == null)
				return;

			final ImageView headerIV = ((ProfileActivity) getActivity()).getHeaderBgImageView();
			
			// The header shows the avatar blurred with radius 30 and falls back to header_bg on
			// error.
			if(headerIV != null) {
				if(avatar != null && !avatar.equals("")) {
					ImageHandler.getSharedInstance(mContext)
					.load(adapted_avatar_url)					
					.transform(new BlurTransformation(mContext, 30))
					.into(headerIV, new Callback() {										
						@Override
						public void onSuccess() {
							
						}
						
						@Override
						public void onError() {								
							headerIV.setImageResource(R.mipmap.header_bg);
						}
					});
				}
			}
			
			// The avatar is resized to the two dimension resources in pixels, center-cropped and
			// given a white border. avatar_rounded_big is the placeholder while loading and the
			// image on error.
			ImageHandler.getSharedInstance(mContext)
			.load(adapted_avatar_url)
			.resize(dim2Px(R.dimen.avatarIconProfileWidth), dim2Px(R.dimen.avatarIconProfileHeight))
			.centerCrop()
			.placeholder(R.drawable.avatar_rounded_big)
			.transform(new BitmapBorderTransformation(10, 26 , Color.parseColor("#ffffff")))
			.into(mAvatarImageView, new Callback() {										
				@Override
				public void onSuccess() {
					
				}
				
				@Override
				public void onError() {
					mAvatarImageView.setImageResource(R.drawable.avatar_rounded_big);
				}
			});
		}
	}

	@Override
	protected void loadFragment(Bundle savedInstanceState) {
		// State comes only from this bundle; without it no profile request is sent.
		if(savedInstanceState == null)
			return;

		mCode = savedInstanceState.getString("code");

		mUComment = (UserComment)  savedInstanceState.getSerializable("UserComment");

		// Without a UserComment, the request_failed message is shown and nothing is requested.
		if(mUComment == null) {
			Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
			return;
		}		

		String feedUser = mUComment.getFeeduser();
		String nickName = mUComment.getName();

		loadPublicProfile(nickName, feedUser, mCode);
	}	

	private void loadPublicProfile(String nickName, String feedUser, String code) {		
		// The loading box stays up until onGetPublicProfile runs in mRemoteOperationListener.
		showLoadingBox();
		mFeedMan.get_public_profile(code, feedUser, nickName, mRemoteOperationListener);		
	}

	protected void showAvatar(String avatar_url) {
		if(avatar_url != null && !avatar_url.equals(""))
			previewImageFromUrl(avatar_url);
	}


	private void previewImageFromUrl(String avatar_url) {
		if(avatar_url == null || avatar_url.equals("")) {
			return;
		}

		// Builds a translucent dialog without a title from photoview_dialog; being cancelable, the
		// back key closes it.
		mPreviewDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);

		mPreviewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mPreviewDialog.setContentView(R.layout.photoview_dialog);
		mPreviewDialog.setCancelable(true);

		LinearLayout overlayLayout = (LinearLayout) mPreviewDialog.findViewById(R.id.overlayLayout);
		// Setting a listener makes the overlay clickable, so it consumes taps on itself.
		overlayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});

		TextView user_nick = (TextView) mPreviewDialog.findViewById(R.id.user_nickname);
		final PhotoView pv = (PhotoView) mPreviewDialog.findViewById(R.id.iv_photo);

		// The attacher adds zoom and rotation to the PhotoView; both rotate buttons drive it
		// through mRotation.
		final PhotoViewAttacher mAttacher = new PhotoViewAttacher(pv);		
		
		ImageView rotate_left = (ImageView) mPreviewDialog.findViewById(R.id.rotate_left);
		ImageView rotate_right = (ImageView) mPreviewDialog.findViewById(R.id.rotate_right);
		final ImageView ivAvatar = (ImageView) mPreviewDialog.findViewById(R.id.ivAvatar);
		
		rotate_left.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The angle accumulates without wrapping: eight left taps give -360.
				mRotation-=45.f;		
				mAttacher.setRotationTo(mRotation);				
			}
		});
		
		rotate_right.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {		
				mRotation+=45.f;
				mAttacher.setRotationTo(mRotation);				
			}
		});
		

		if(pv != null) {
			// The URL is loaded with https changed to http. After a successful load, update makes
			// the attacher recompute for the new image.
			ImageHandler.getSharedInstance(mContext).load(avatar_url.replace("https:", "http:")).into(pv ,new Callback() {
										
				@Override
				public void onSuccess() {
					mRotation = 0.f;
					mAttacher.update();				
				}
				
				@Override
				public void onError() {
					mRotation = 0.f;				
				}
			});

		}
		
		// The small avatar uses the field rather than the parameter. The two are equal when the
		// preview is opened by tapping the avatar.
		if(ivAvatar != null && mAvatarUrl != null) {
			ImageHandler.getSharedInstance(mContext)
			.load(mAvatarUrl.replace("https:", "http:")).into(ivAvatar);
		}		

		if(user_nick != null) {
			user_nick.setText("");
		}

		mPreviewDialog.show();		
	}	
}
