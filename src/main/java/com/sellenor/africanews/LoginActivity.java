/*
 * Lets the user sign in to the app's own account service with e-mail and password, register, sign
 * out, and sync the saved channel list with the server. onCreate reads the stored credentials from
 * Settings to choose between the login panel and the after-login panel. Button clicks are routed
 * through onClick, while login and register arrive through the Cloudlogin callbacks. Each network
 * call runs in an AsyncTask whose background step fills a response map; onPostExecute then reads
 * that map on the UI thread to update Settings, the views and the activity result. The flags
 * loginWithSync, loginForComment, ManualSync and registering are set at start or before each task
 * and decide how each response is handled.
 */
package com.sellenor.africanews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sellenor.africanews.adapters.FeedManager;
import com.sellenor.africanews.config.Messages;
import com.sellenor.africanews.config.Settings;
import com.sellenor.africanews.interfaces.Cloudlogin;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.africanews.viewutils.FeedBoardUtils;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends AppCompatActivity 
	implements 
	View.OnClickListener,
	Cloudlogin {
	
	private Context mContext;
    FeedManager mFman;
    Settings mSettings;
    private FeedBoardUtils mBoardUtils;
    
    AlertDialog mLoginDialog, mRegisterDialog;
    
    /**
     * loginWithSync and loginForComment come from the launching intent. ManualSync or
     * loginWithSync must be true for either sync task to apply a server reply at all.
     */
    boolean loginWithSync=false, ManualSync=false, loginForComment=false,
    		isLogIn=false, isLogInCloud = false;
    View mLoginView=null, mAfterLoginView=null, 
    mSyncingProgressBar=null, mSyncingBox=null;
    TextView mSyncingText=null, mLoginText=null, mLoginTextTitle=null;
    boolean logOut=false;
    boolean registering=false;
    /**
     * Set together with the delayed finish in the comment-login paths, so an activity that is
     * paused and then resumed before the delay runs still closes in onResume.
     */
    boolean finishAfterResume=false;
    
    private Handler handler;
    
    /**
     * Closes the activity 100 ms after a login for commenting succeeds.
     */
    private Runnable runnable = new Runnable() {

       public void run() {
          finish();
       }
    };
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// When there are no extras both flags keep their false defaults, and getBoolean also
		// yields false for an absent key.
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	loginWithSync = extras.getBoolean("login_with_sync");
        	loginForComment = extras.getBoolean("login_for_comment");     	
        }
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        handler = new Handler();
        // This is reported to the caller unless a later success replaces it with RESULT_OK or
        // 4000, so leaving by back or home counts as cancelled.
        setResult(RESULT_CANCELED);
        
		mContext = this;
		mSettings = new Settings(mContext);
	    mFman = new FeedManager(mContext);
	    mBoardUtils = new FeedBoardUtils(mContext);
	    
	    mLoginView = findViewById(R.id.content_login);
	    mAfterLoginView = findViewById(R.id.content_after_login);
	    mSyncingProgressBar = findViewById(R.id.progressBarSyncing);
	    mSyncingBox = findViewById(R.id.syncingBox);
	    if (mSyncingBox != null) mSyncingBox.setVisibility(View.GONE);
	    mSyncingText = (TextView) findViewById(R.id.syncingText);
	    mLoginText = (TextView) findViewById(R.id.login_text);
	    mLoginTextTitle = (TextView) findViewById(R.id.login_text_title);
	    // Restore mode swaps the heading and body text for the restore strings.
	    if(loginWithSync)
		    {
	    		mLoginTextTitle.setText(R.string.cloud_text_restore);
	    		mLoginText.setText(R.string.cloud_login_restore);
		    }
	    
	    String user_email = mSettings.getUserEmail();
	    String user_password = mSettings.getUserPassword();
	    String social_auth_prov = mSettings.getSocialAuthProvider();
	    
	    Button buttonGP = (Button) findViewById(R.id.btnGplus);
	    buttonGP.setOnClickListener(this);
	    Button buttonCloud = (Button) findViewById(R.id.btnCloud);
	    buttonCloud.setOnClickListener(this);
	    Button buttonFb = (Button) findViewById(R.id.btnFb);
	    buttonFb.setOnClickListener(this);
	    Button buttonTW = (Button) findViewById(R.id.btnTwitter);
	    buttonTW.setOnClickListener(this);
	    Button buttonLogout = (Button) findViewById(R.id.btnSignout);
	    buttonLogout.setOnClickListener(this);
	    // The label is the logout string with the stored provider appended, for example the logout
	    // text followed by Sellenor after an e-mail login.
	    buttonLogout.setText(getString(R.string.cloud_logout)+social_auth_prov);
	    
	    // A non-empty e-mail plus a provider counts as a social login. Only without that does a
	    // non-empty e-mail plus password count as a cloud login. Either one shows the after-login
	    // panel.
	    if((user_email!= null)&&(!user_email.equals("")) &&
	       (social_auth_prov!= null)&&(!social_auth_prov.equals("")))
	    	isLogIn = true;
	    if(!isLogIn && (user_email!= null) && (!user_email.equals("")) &&
	    		(user_password!= null) && (!user_password.equals("")))
	    		isLogInCloud = true;
	    if(isLogIn||isLogInCloud)
	    	showAfterLogin();
	    else
	    	showLogin();
	    
	    // Looks up the platform's own action bar title id; the custom font is applied only if a
	    // view with that id exists in this window.
	    int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView actionBarTitleView = (TextView) getWindow().findViewById(actionBarTitle);
        final Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Light.ttf");

        if (actionBarTitleView != null) {
            actionBarTitleView.setTypeface(tf);
        }
	}
	
	@Override
    protected void onResume() 
	{	
		super.onResume();
		
		if (finishAfterResume) {
        	finish();
        }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		// Up navigation behaves like back, and false is returned in every case, including home.
		return false;
	}
    
    public void showLogin()
    {
    	mLoginView.setVisibility(View.VISIBLE);
    	mAfterLoginView.setVisibility(View.GONE);
    }
    
    public void showAfterLogin()
    {
    	// The sync button is hidden first and shown again with its listener only outside restore
    	// mode, because in restore mode login starts the sync on its own.
    	Button sync = (Button) findViewById(R.id.btnSynch);
    	sync.setVisibility(View.GONE);
    	mLoginView.setVisibility(View.GONE);
    	mAfterLoginView.setVisibility(View.VISIBLE);
    	if(!loginWithSync)
    	{
    		sync.setOnClickListener(this);
    		sync = (Button) findViewById(R.id.btnSynch);
    		sync.setVisibility(View.VISIBLE);
    	}
    }
	
    /**
     * Ends the activity, reporting RESULT_OK with an empty intent; called after a successful sync
     * in restore mode.
     */
    public void suideMe()
    {
    	Intent intent  = new Intent();
    	setResult(RESULT_OK,  intent);
    	finish();
    }
	public void btnCloudLogin_Click(View v)
    {
    	String userEmail = mSettings.getUserEmail();
    	String userPassword = "";
    	if((userEmail != null)&&(!userEmail.equals(""))&&
           (mSettings.getUserPassword() != null) && (!mSettings.getUserPassword().equals("")))
    		{
    			userPassword = mSettings.getUserPassword();
    		}
    	
    	
    	// The dialog is kept so that a successful login can dismiss it and opening registration
    	// can hide it.
    	mLoginDialog = mBoardUtils.showLoginDialog(this, this);
    }
	public void btnCloudRegister_Click(View v)
	{
		// The login dialog is hidden rather than dismissed; the registration dialog is kept so a
		// successful registration can dismiss it.
		if(mLoginDialog!=null)
			mLoginDialog.hide();
		
		mRegisterDialog = mBoardUtils.showRegistrationDialog(this);
	}
	
	public void btnFB_Click(View v)
	{		
		// The three social buttons only clear the stored user through Settings.logOutUser; no
		// sign-in starts here.
		mSettings.logOutUser();
	}
	
	public void btnTW_Click(View v)
	{		
		mSettings.logOutUser();
	}
	
	public void btnGOOGLE_Click(View v)
	{
		mSettings.logOutUser();
	}
	
	public void synchSettings()
	{
		String user_email = mSettings.getUserEmail();
		String firstname = mSettings.getUserFirstname();
		String lastname = mSettings.getUserLastname();
		String password = mSettings.getUserPassword();
	    String social_auth_prov = mSettings.getSocialAuthProvider();
	    String social_auth_access_token = mSettings.getSocialAuthAccessToken();
	    
		// Password accounts take precedence. With an e-mail and password stored, the password task
		// pushes the profile under provider Sellenor; otherwise a social login with a non-null
		// token pushes it under its own provider. Both send an empty settings string, unlike
		// register, which uploads the local channel list. With neither set, nothing happens.
		if((user_email!= null)&&(!user_email.equals("")) &&
		   (password!= null)&&(!password.equals("")))
		{
			ManualSync = true;
			// Cleared so that a failed sync does not show the registration-failed message.
			registering = false;
			new UpdateUserDataPwAsync(user_email, firstname, lastname, password, "Sellenor", "")
				.execute();
		}
		else
		if((user_email!= null)&&(!user_email.equals("")) &&
		   (social_auth_prov!= null)&&(!social_auth_prov.equals("")) &&
		   (social_auth_access_token!= null))
		{
			ManualSync = true;
			new UpdateUserDataAsync(user_email, firstname, lastname, mSettings.getSocialAuthProvider(), "")
				.execute();
		}
	}
	
	/**
	 * Pushes the profile of a social login and, when a sync was requested, imports the channel
	 * list that the server returns.
	 */
	private class UpdateUserDataAsync extends AsyncTask<String, Integer, Integer>
	{
		String mEmail, mFirstname, mLastname, mProvider, mUserSettings;
		HashMap<String, Object> mRet;
		 
		public UpdateUserDataAsync(String email, String fisrtname, 
				String lastname, String provider, String settings)
		{mFirstname = fisrtname; mLastname=lastname; 
		mEmail = email; 
		mProvider = provider; mUserSettings=settings;}
		
		@Override
	    protected void onPreExecute()
	    {
	    	// Shows the syncing box and spinner, which onPostExecute hides and relabels once the
	    	// push returns.
	    	mSyncingProgressBar.setVisibility(View.VISIBLE);
	    	if(mSyncingBox!=null)
	    		mSyncingBox.setVisibility(View.VISIBLE);
	    	showAfterLogin();
	    	super.onPreExecute();
	    }

	    @Override
		protected Integer doInBackground(String... params) 
	    {
	    	// sync with cloud  
	    	mRet = mFman.pushUserData(mEmail, mFirstname, 
	    			mLastname, mProvider, mUserSettings);
		    // The result value is unused; the server reply is kept in mRet, which onPostExecute
		    // reads on the UI thread.
		    return null;
		}
		
		@Override
		protected void onPostExecute(Integer result) 
		{
			if((loginWithSync)||(ManualSync))
			{
				if(mRet != null)
				 {					
					 String resp = "";
					 String settings = null;
					 long count=-1;
					 if(mRet.containsKey("RESP"))
							 resp = (String)mRet.get("RESP");
					 if(mRet.containsKey("SETTINGS"))
						 settings = (String)mRet.get("SETTINGS");
					 // Channels are replaced only when the reply is OK and carries non-empty
					 // settings. Otherwise count stays -1 and no message appears. For example, a
					 // reply holding five channels shows 5 followed by the synced text.
					 if((resp.equals("OK"))&&																										  
						(settings != null)&&(!settings.equals(""))) 
					 	count = mSettings.jsonToChannels(settings);
					 if(count>0)
							Utils.showInfo(mContext, count+getString(R.string.channels_synch));
					 // In restore mode the activity closes with RESULT_OK only for an account
					 // whose provider is Sellenor.
					 if((loginWithSync)&&(mSettings.getSocialAuthProvider().equals("Sellenor")))
						 suideMe();
				 }
			}
			
			// Runs on every outcome and also refreshes the sign-out label in case the provider
			// changed.
			mSyncingText.setText(R.string.syncing_finished);
			mSyncingProgressBar.setVisibility(View.GONE);
			Button buttonLogout = (Button) findViewById(R.id.btnSignout);
	        String social_auth_prov = mSettings.getSocialAuthProvider();
		    buttonLogout.setText(getString(R.string.cloud_logout)+social_auth_prov);
			super.onPostExecute(result);
		}
	}
	
	public void logOut()
	{
		// Signs out only when there is no complete social login (a missing e-mail, a missing
		// provider or a null token) and both an e-mail and a password are stored. In every other
		// case the click does nothing.
		String user_email = mSettings.getUserEmail();
	    String social_auth_prov = mSettings.getSocialAuthProvider();
	    String social_auth_access_token = mSettings.getSocialAuthAccessToken();
	    String user_password = mSettings.getUserPassword();
		// Only users logged in with e-mail and password are logged out here
        if ((user_email== null)||(user_email.equals(""))||
        	(social_auth_prov== null)||(social_auth_prov.equals(""))||
   		    (social_auth_access_token== null))
        {
        	if((user_email!=null)&&(!user_email.equals(""))
              &&(user_password!=null)&&(!user_password.equals("")))
        	{
	        	mSettings.logOutUser();
	        	showLogin();
        	}
        }
	}
	
	/**
	 * Pushes the profile together with a password; used both for registration and for the manual
	 * sync of password accounts.
	 */
	private class UpdateUserDataPwAsync extends AsyncTask<String, Integer, Integer>
	{
		String mEmail, mFirstname, mLastname, mProvider, mUserSettings, mPassword;
		HashMap<String, Object> mRet;
		 
		public UpdateUserDataPwAsync(String email, String fisrtname, 
				String lastname, String password, String provider, String settings)
		{mFirstname = fisrtname; mLastname=lastname; mPassword = password; 
		mEmail = email; 
		mProvider = provider; mUserSettings=settings;}
		
		@Override
	    protected void onPreExecute()
	    {
			showAfterLogin();
			// A progress dialog takes the place of the syncing box used by the social task, and it
			// is hidden first thing in onPostExecute.
			Utils.showProgessDialog(mContext, "",
		          mContext.getString(R.string.please_wait));
	    	super.onPreExecute();
	    }

	    @Override
		protected Integer doInBackground(String... params) 
	    {
	    	// sync with cloud  
	    	mRet = mFman.pushUserDataWithPassword(mEmail, mFirstname, 
	    			mLastname, mPassword, mProvider, mUserSettings);
		    return null;
		}
		
		@Override
		protected void onPostExecute(Integer result) 
		{
			Utils.hideProgessDialog();
			if((loginWithSync)||(ManualSync))
			{
				if(mRet != null)
				 {					
					 String resp = "";
					 String settings = null;
					 long count=-1;
					 if(mRet.containsKey("RESP"))
							 resp = (String)mRet.get("RESP");
					 if(mRet.containsKey("SETTINGS"))
						 settings = (String)mRet.get("SETTINGS");
					 // On OK the local profile is overwritten with the values that were sent, so
					 // after registration the hashed password and provider Sellenor are stored.
					 if(resp.equals("OK"))
					 {		
						mSettings.setUserFirstname(mFirstname);mSettings.setUserLastname(mLastname);
						mSettings.setUserEmail(mEmail); mSettings.setUserPassword(mPassword);
						mSettings.setSocialAuthProvider("Sellenor");
						if((settings != null)&&(!settings.equals(""))) 
					 		count = mSettings.jsonToChannels(settings);
					 	if(count>0)
							Utils.showInfo(mContext, count+getString(R.string.channels_synch));
					 	// Outside restore mode, if the main handler is registered, it is sent a
					 	// reload-menu message.
					 	if(loginWithSync)
						 		suideMe();
					 	else
					 	{
					 		Handler currentHandler = Settings.getMainHandler();
							 if(currentHandler!=null)
							 {
							     Bundle b = new Bundle();
							     b.putInt("MSG_ID", Messages.MSG_RELOAD_MENU);
							     Settings.sendMessageToCurrenHandler(b);
							 }
					 	}
					 	if(mRegisterDialog!=null)
					 		mRegisterDialog.dismiss();
					 	// Comment logins end with result code 4000 and close after 100 ms. Both
					 	// this branch and the one below return early, which skips the
					 	// syncing-finished updates at the end.
					 	if(loginForComment)
						{
							Intent intent  = new Intent();
					        intent.putExtra("response_id", 4000);
					        setResult(4000,  intent);
					        handler.postDelayed(runnable, 100);
					        finishAfterResume = true;
					        return;
						}
					 	super.onPostExecute(result);
					 	return;
					}
				}
				// Reached on a null reply or a non-OK response; the failure message is shown only
				// during registration.
				if(registering)
					Utils.showInfo(mContext, getString(R.string.registration_failed_text));
			}
			
			mSyncingText.setText(R.string.syncing_finished);
			mSyncingProgressBar.setVisibility(View.GONE);
			Button buttonLogout = (Button) findViewById(R.id.btnSignout);
	        String social_auth_prov = mSettings.getSocialAuthProvider();
		    buttonLogout.setText(getString(R.string.cloud_logout)+social_auth_prov);
			super.onPostExecute(result);
		}
	}
	
	public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

	@Override
	public void onClick(View v) {
	    // Dispatches by view id; any id not listed is ignored.
	    switch (v.getId()) {
	    case R.id.btnCloud:
	    	btnCloudLogin_Click(v);
	      break;
	    case R.id.link_to_register:
	    	btnCloudRegister_Click(v);
	      break;
	    case R.id.btnFb:
	      	btnFB_Click(v);
		      break;
	    case R.id.btnGplus:
	      	btnGOOGLE_Click(v);
		      break;
	    case R.id.btnTwitter:
	      	btnTW_Click(v);
		      break;
	    case R.id.btnSignout:
	    	logOut();
	      break;
	    case R.id.btnSynch:
	    	synchSettings();
		  break;
	    default:
	      break;
	    }
	}

	@Override
	public void login(String email, String password) 
	{
		// The e-mail is stored before the request, so it stays saved even if the login fails. The
		// password is passed through Utils.getSHA1 before it is sent.
		mSettings.setUserEmail(email);
		AsyncTask<String, Integer, Integer> loger = 
        new AsyncTask<String, Integer, Integer>()
        {
                HashMap<String, Object> mRet;
                
                @Override
                protected void onPreExecute()
                {
                        Utils.showProgessDialog(mContext, "",
                                        mContext.getString(R.string.please_wait));
                        super.onPreExecute();
                }

                @Override
                protected void onPostExecute(Integer result) 
                {
                        Utils.hideProgessDialog();
                        if(mRet != null)
                        {
	                        String resp = "";
	                        if(mRet.containsKey("RESP"))
	                            resp = (String)mRet.get("RESP");
	                        // An OK reply sets provider Sellenor, which the USER map may then
	                        // override while its fields are copied into Settings. A missing or
	                        // empty USER map falls through to the login-failed message, as does a
	                        // non-OK reply, while a null reply shows nothing.
	                        if(resp.equals("OK"))
	                        {
	                        	mSettings.setSocialAuthProvider("Sellenor");
	                        	if(mRet.containsKey("USER"))
	                        	{
		                        	try
		                        	{
		                        		// If USER is not a map, or it holds non-string values, a
		                        		// ClassCastException is thrown; it is caught below, so the
		                        		// attempt is reported as a failed login.
		                        		Map<String,String> data = (Map)mRet.get("USER");
			                            if((data!=null)&&(!data.isEmpty()))
			                            {
			                            	if(data.containsKey("Firstname"))
			                            		mSettings.setUserFirstname(data.get("Firstname"));
			                            	if(data.containsKey("Lastname"))
			                            		mSettings.setUserLastname(data.get("Lastname"));
			                            	if(data.containsKey("password"))
			                            		mSettings.setUserPassword(data.get("password"));
			                            	if(data.containsKey("social_provider"))
			                            		mSettings.setSocialAuthProvider(data.get("social_provider"));
			                            	if(mLoginDialog!=null)
			                            		mLoginDialog.dismiss();
			                            	// For comment logins the result is 4000, the activity
			                            	// closes after 100 ms, and the sync is skipped.
			                            	if(loginForComment)
			                            	{
			                            		Intent intent  = new Intent();
			                            		intent.putExtra("response_id", 4000);
			                            		setResult(4000,  intent);
			                            		handler.postDelayed(runnable, 100);
			                            		finishAfterResume = true;
			                            		return;
			                            	}
			                            	// In restore mode a successful login goes straight on
			                            	// to synchSettings, which picks its task from the
			                            	// credentials just stored.
			                            	if(loginWithSync)
			                            		synchSettings();
			                            	else
			                            		showAfterLogin();
			                            	super.onPostExecute(result);
			                            	return;
			                            }
		                        	}
		                        	catch(java.lang.ClassCastException e){}
	                        	}
	                        }
	                        Utils.showInfo(mContext, getString(
	        		        		R.string.login_faild_text));
                        }
                        super.onPostExecute(result);
                }

                @Override
                protected Integer doInBackground(String... params)
                {
                        mRet = mFman.pullUserDataPw(email, 
                        		Utils.getSHA1(password), "Sellenor");
                        return null;
                }

        };
        loger.execute();
	}

	@Override
	public void register(String email, String firstname, String lastname, String password) 
	{
		// Registration is a profile push with ManualSync and registering set. The password task
		// then stores the account on success or shows the registration-failed message, and the
		// local channel list is uploaded as the settings.
		ManualSync = true;
		registering = true;
		mSettings.setUserEmail(email);
		new UpdateUserDataPwAsync(email, firstname, lastname, 
				Utils.getSHA1(password), "Sellenor", mSettings.getChannelsListAsJson()).execute();	
	}
}
