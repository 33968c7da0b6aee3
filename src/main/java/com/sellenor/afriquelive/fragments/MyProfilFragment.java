/*
 * Loads a profile and shows its nickname, location, description and avatar, and opens the avatar
 * full-screen when tapped. loadFragment or reload sends get_profile through mFeedMan. The reply
 * reaches mRemoteOperationListener, which hides the loading box and passes the map to
 * loadProfileData. loadProfileData fills in the text fields with "..." fallbacks, loads a blurred
 * copy of the avatar into the ProfileActivity header and a bordered copy into the avatar view,
 * using a Picasso instance that is kept until onDestroy shuts it down. Tapping the avatar runs
 * previewImageFromUrl, which opens a dialog with zoom and 45-degree rotation.
 */
package com.sellenor.afriquelive.fragments;

import com.sellenor.afriquelive.net.OkHttp3Downloader_2;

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
import com.sellenor.afriquelive.ProfileActivity;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.net.APIClient;
import com.sellenor.afriquelive.uiutils.BlurTransformation;
import com.sellenor.afriquelive.utils.BitmapBorderTransformation;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.sellenor.afriquelive.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Locale;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class MyProfilFragment extends BaseFragment {

    /**
     * Same argument layout as the other profile fragments: title and icon ids under "param1_int"
     * and "param2_int", and the caller's bundle under "param2".
     */
    public static MyProfilFragment newInstance(int title, int titleIcon, Bundle args) {

        MyProfilFragment fragment = new MyProfilFragment();
        Bundle bundle = new Bundle();
        fragment.setTitle(title);
        fragment.setTitleIcon(titleIcon);
        bundle.putInt("param1_int", title);
        bundle.putInt("param2_int", titleIcon);
        bundle.putBundle("param2", args);
        fragment.setArguments(bundle);

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setRootLayout(R.layout.fragment_profil);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    ///////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////

    ImageView mAvatarImageView;
    TextView mCountry;
    TextView mCity;
    TextView mName;
    TextView mProfileText;

    /**
     * Built lazily by loadProfileData with its own OkHttp client, and released in onDestroy so its
     * resources do not outlive the fragment.
     */
    private com.squareup.picasso.Picasso mPicasso;

    @Override
    public void onDestroy() {
        if (mPicasso != null) {
            mPicasso.shutdown();
            mPicasso = null;
        }
        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////

    @Override
    protected void initViews() {

        // Does not call super.initViews(). It only looks up the views that loadProfileData fills
        // in.
        mAvatarImageView            = mainView.findViewById(R.id.avatar);
        mCountry                    = mainView.findViewById(R.id.country);
        mCity                       = mainView.findViewById(R.id.city);
        mProfileText                = mainView.findViewById(R.id.profileText);
        mName                       = mainView.findViewById(R.id.name);
    }


    /**
     * Each field falls back to a placeholder: "..." for country, city and description, and an
     * empty string for the nickname and state.
     */
    private void loadProfileData(Map<?, ?> json) {

        if (json == null || json.isEmpty()) {
            return;
        }

        String avatar       = (String) json.get("AVATAR");
        String nickname     = (String) json.get("NICKNAME");
        String country      = (String) json.get("USER_COUNTRY");
        String city         = (String) json.get("USER_CITY");
        String state        = (String) json.get("USER_STATE");
        String profileText  = (String) json.get("USER_DESC");
        String feeduser     = (String) json.get("feeduser");

        String iCountry  = "...";
        if (country != null) {
            // The country value is treated as a region code, and Locale maps it to a display name
            // in the device language.
            Locale loc = new Locale("", country);
            iCountry =  loc.getDisplayCountry();
            if (iCountry == null) iCountry = "...";
        }

        String iName  = "";
        if (nickname != null && !nickname.equals("")) {
            iName = nickname;
        }

        String iCity  = "...";
        if (city != null && !city.equals("")) {
            iCity = city;
        }

        String iState  = state;
        if (state == null || state.equals("")) {
            iState = "";
        }
        // A non-empty state gets a slash, so state "Lagos" and city "Ikeja" show as "Lagos/Ikeja",
        // and an empty state shows just "Ikeja".
        iState = iState.equals("") ? iState : iState+"/";

        String iDesc  = "...";
        if (profileText != null && !profileText.equals("")) {
            iDesc = profileText;
        }

        // Every "444" in the combined URL becomes "10444". A null avatar is joined as the text
        // "null", so fAvatar is never null or empty.
        final String fAvatar = ("https://media-host.example/img/profs/"+avatar).replace("444", "10444");

        mAvatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatar(fAvatar);
            }
        });
        // The name, city and country are wrapped in bold tags, while the description itself is
        // interpreted as HTML.
        mName.setText(Html.fromHtml("<strong>"+iName+"</strong>"));
        mCity.setText(Html.fromHtml("<strong>"+iState+iCity+"</strong>"));
        mCountry.setText(Html.fromHtml("<strong>"+iCountry+"</strong>"));
        mProfileText.setText(Html.fromHtml(iDesc));

        // Because fAvatar is always a non-empty URL, this only checks that the fragment is still
        // attached to an activity.
        if (fAvatar != null && !fAvatar.equals("") && getActivity() != null) {

            try {

                // A Picasso instance with its own OkHttp client is built on the first profile
                // load and reused afterwards.
                if (mPicasso == null) {
                    mPicasso = new com.squareup.picasso.Picasso.Builder(getActivity())
                            .downloader(new OkHttp3Downloader_2(new okhttp3.OkHttpClient()))
                            .build();
                }
                com.squareup.picasso.Picasso picasso = mPicasso;

                // Assumes the host is a ProfileActivity. The blurred header image is loaded only
                // when the raw avatar value is non-empty, and load errors fall back to the default
                // header drawable.
                final ImageView headerIV = ((ProfileActivity)getActivity()).getHeaderBgImageView();
                if (headerIV != null && avatar != null && !avatar.equals("")) {
                    picasso.load(fAvatar).transform(new BlurTransformation(mContext, 60, 4))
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


                // The avatar is resized to the dimension resources, center-cropped and given a
                // white border; it shows the rounded placeholder while loading and again on error.
                picasso.load(fAvatar)
                        .resize(dim2Px(R.dimen.avatarIconProfileWidth),
                                dim2Px(R.dimen.avatarIconProfileHeight))
                        .centerCrop()
                        .placeholder(R.drawable.avatar_rounded_big)
                        .transform(new BitmapBorderTransformation(10, 26, Color.parseColor("#ffffff")))
                        .into(mAvatarImageView, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError() {
                                mAvatarImageView.setImageResource(R.drawable.avatar_rounded_big);
                            }
                        });

            } catch (Exception e) {

            }

        }

    }


    /**
     * Does not check the bundle for null. A missing UserComment shows "request failed" and stops
     * the load; otherwise the profile is always requested with the account email from settings as
     * the user.
     */
    protected void loadFragment(Bundle params) {

        mCode = params.getString("code");
        mUComment = (UserComment) params.getSerializable("UserComment");
        if (mUComment == null) {
            Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
            return;
        }
        loadProfile(mCode, mSettings.getUserEmail());

    }


    @Override
    public void reload() {
        reloadProfile();
    }



    /**
     * Needs both a UserComment and a code from an earlier loadFragment; if either is missing it
     * shows "request failed" instead of sending a request.
     */
    public void reloadProfile() {

        if (mUComment == null || mCode == null) {
            Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
            return;
        }

        loadProfile(mCode, mSettings.getUserEmail());
    }



    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////



    private void loadProfile(String code, String feeduser) {

        showLoadingBox();
        mFeedMan.get_profile(code, feeduser, mRemoteOperationListener);
    }


    /**
     * Only onGetProfile is overridden, and loadProfileData ignores null or empty replies after the
     * loading box is hidden.
     */
    OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl() {


        @Override
        public void onGetProfile(Map<?, ?> json) {

            hideLoadingBox();
            loadProfileData(json);
        }
    };


    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////

    protected void showAvatar(String avatarUrl) {

        if (avatarUrl == null || avatarUrl.equals(""))
            return;

        previewImageFromUrl(avatarUrl);
    }


    ///////////////////////////////////////////
    ///////////////////////////////////////////
    ///////////////////////////////////////////

    Dialog mPreviewDialog;
    /**
     * Shared by every preview dialog: left and right taps add -45 or +45 degrees, so two left taps
     * and one right tap end at -45. It returns to 0 whenever an image load succeeds or fails.
     */
    private float mRotation = 0.0f;


    /**
     * Each call builds a new Dialog and overwrites mPreviewDialog; the dialog can be closed with
     * back because it is cancelable.
     */
    private void previewImageFromUrl(String url) {

        if (url == null || url.equals(""))
            return;

        // custom dialog
        mPreviewDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
        mPreviewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mPreviewDialog.setContentView(R.layout.photoview_dialog);
        mPreviewDialog.setCancelable(true);

        final LinearLayout overlayLayout = (LinearLayout) mPreviewDialog.findViewById(R.id.overlayLayout);

        // Any click listener makes the overlay clickable, so taps on it are consumed without doing
        // anything.
        overlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        TextView nicknameView = (TextView) mPreviewDialog.findViewById(R.id.user_nickname);
        PhotoView image = (PhotoView) mPreviewDialog.findViewById(R.id.iv_photo);
        final PhotoViewAttacher mAttacher = new PhotoViewAttacher(image);

        ImageView rotateLeft = (ImageView) mPreviewDialog.findViewById(R.id.rotate_left);
        ImageView rotateRight = (ImageView) mPreviewDialog.findViewById(R.id.rotate_right);

        rotateLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mRotation -= 45.0f;
                mAttacher.setRotationTo(mRotation);
            }
        });

        rotateRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mRotation += 45.0f;
                mAttacher.setRotationTo(mRotation);
            }
        });

        if (image != null) {

            // The URL's https scheme is switched to http before loading through the shared
            // ImageHandler. On success, PhotoViewAttacher is updated so zoom and rotation match
            // the new image.
            ImageHandler.getSharedInstance(mContext).load(url.replace("https:", "http:"))
                    .into(image, new Callback() {

                        @Override
                        public void onSuccess() {
                            mRotation = 0.0f;
                            mAttacher.update();
                        }

                        @Override
                        public void onError() {
                            mRotation = 0.0f;
                        }
                    });
        }
        if (nicknameView != null) {
            // The nickname row in the dialog is always cleared.
            nicknameView.setText("");
        }

        // show dialog on screen
        mPreviewDialog.show();
    }



}
