/*
 * Runs the login screen. onCreate builds the credential form. When a built-in server URI exists
 * and the intent did not ask for the server field, the form has no server field; otherwise it
 * does. The Enter key and the submit button both feed doLogin, which checks the input, saves the
 * credentials, shows a spinner, requests a token and sends ATTACH_REQUIRED to the app state
 * machine. MyAttachListener, added in onResume and removed in onDestroy, gets the attach result.
 * On failure it resets the form through startLoginActivityAgain; on success it opens the main
 * activity through startHomeActivityDelayed, or just finishes when onPause has cleared mIsVisible.
 * Two hidden gestures exist: six swipes reopen Login with the server field, and three quick taps
 * on the version text open a helper screen.
 */
package quatezo.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.databinding.Observable;

import quatezo.android.app.commmuni5.R;
import quatezo.android.auth.OAuth2;
import quatezo.android.navigation.HelperActivity;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.service.PalServiceListener;
import quatezo.android.util.Utilities;

/**
 * Shows the login dialog and lets the user connect the client to the server.
 * After a successful attach the main activity is started.
 */
public class Login extends Activity {

	private static final String LOG_TAG = "LOGIN";

	private GestureDetector gestureDetector;
	/**
	 * A fling counts as a swipe only if its horizontal travel exceeds SWIPE_MIN_DISTANCE, its
	 * vertical drift stays within SWIPE_MAX_OFF_PATH and its horizontal speed exceeds
	 * SWIPE_THRESHOLD_VELOCITY.
	 */
	private static final int SWIPE_MIN_DISTANCE   = 120;
	private static final int SWIPE_MAX_OFF_PATH   = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * A gap longer than this between two flings restarts the swipe sequence at step zero.
	 */
	private static final int SWIPE_THRESHOLD_TIME = 1500; // milliseconds

	/**
	 * These are static, so swipe progress is shared by all Login instances in the process and
	 * survives the relaunch of the activity. The initial zero timestamp makes the first fling's
	 * gap huge, so the sequence starts at step zero.
	 */
	private static Long   lastGestureTimestamp = (long)0;
	private static int    gestureStep          = 0;

    /**
     * Chooses in onCreate between the web view block and the classic username and password form.
     */
    private boolean webViewAvailable = false;

    /**
     * Created by doLogin and dismissed by the attach listener, startLoginActivityAgain or
     * onDestroy.
     */
    private ProgressDialog progressDialog = null;

	/**
	 * Kept so that onDestroy can cancel the timeout dialog if it is still showing.
	 */
	private AlertDialog timeoutAlert = null;
	/**
	 * Read from string resources in onCreate. An empty server URI forces the layout with a server
	 * field, and empty link URLs leave the reset and new user links hidden.
	 */
	private String oemServerUri = "";
	private String oemPasswordResetUri = "";
	private String oemNewUserUrl = "";

	/**
	 * Holds the intent extras. onCreate replaces null with an empty Bundle, so later reads of
	 * showServer, state and errorMessage simply return their defaults.
	 */
	Bundle bundle = null;

	/**
	 * One toast, created in onCreate, is reused through setText for every message this activity
	 * shows.
	 */
	Toast loginToast = null;
	/**
	 * Counts taps on the version text during the one second window that the first tap opens.
	 */
	int tapCount = 0;
	private AppInterface mIApp = null;

	// application State Machine listener
	private Observable.OnPropertyChangedCallback mAttachListener;
	/**
	 * Cleared in onPause and set in onResume. A successful attach opens the home screen only while
	 * this is true.
	 */
	private boolean mIsVisible = true;
	/**
	 * A non-null handler marks a pending delayed start of the home screen. onStop cancels it, and
	 * startHomeActivityDelayed refuses to post a second one.
	 */
	private Handler mDelayedHandler = null;
	private Runnable mStartHomeActivityRunnable = null;
	/**
	 * Set in onCreate and used to keep at least 500 ms between creation and leaving for the home
	 * screen.
	 */
	private Long mCreatedTimestamp;


	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ClientLog.v(LOG_TAG, "Login onCreate");

		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so that the inflated views use it.
		setTheme(AppUtility.getTheme());

		// Record creation time
		mCreatedTimestamp = System.currentTimeMillis();

		loginToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);

		oemServerUri = getString(R.string.oem_server_uri);
		oemPasswordResetUri = getString(R.string.oem_password_reset_uri);
		oemNewUserUrl = getString(R.string.oem_new_user_link);

		// initialize application modules
		initializeModules();

		// Get the information passed to this intent
		bundle = getIntent().getExtras();

		// getExtras returns null when the activity starts without extras.
		if (bundle == null) {
			bundle = new Bundle();
		}

		// decide if login is possible without passing server URI
		boolean bAllowLogin = (oemServerUri != null && oemServerUri.length() > 0);

		// The gesture path sets showServer, which forces the layout with the server field even
		// when a built-in URI exists.
		if (bundle.getBoolean("showServer")) {
			bAllowLogin = false;
		}

		Utilities.setRequestedOrientation(this);
		RelativeLayout loginDialogRelativeLayout = null;

		// In the layout without a server field, touches on the dialog go to the gesture detector,
		// which watches for the swipe sequence that reveals the field.
		if (bAllowLogin) {

			setContentView(R.layout.loginnoserverdialog);

			View.OnTouchListener tmpOnTouch;
			// add gesture detector for server setup
			gestureDetector = new GestureDetector(this, new MyGestureDetector());
			tmpOnTouch = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			};

			loginDialogRelativeLayout = (RelativeLayout) findViewById(R.id.loginDialogRelativeLayout);
			loginDialogRelativeLayout.setOnTouchListener(tmpOnTouch);

		} else {
			setContentView(R.layout.logindialog);
			loginDialogRelativeLayout = (RelativeLayout) findViewById(R.id.loginDialogRelativeLayout);
		}

		// The links appear only when a URL is configured. The null checks cover a layout that
		// lacks the view, because findViewById then returns null.
		if (oemPasswordResetUri.length() > 0) {
			TextView tv_reset = (TextView) findViewById(R.id.password_reset_link);
			if (tv_reset != null) {
				tv_reset.setMovementMethod(LinkMovementMethod.getInstance());
				tv_reset.setText(Html.fromHtml("<a href=\"" + oemPasswordResetUri + "\">"
						+ getString(R.string.login_forgot_password) + "</a>"));
				tv_reset.setVisibility(View.VISIBLE);
			}
		}

		if (oemNewUserUrl.length() > 0) {
			TextView tv_new_user = (TextView) findViewById(R.id.new_user_link);
			if (tv_new_user != null) {
				tv_new_user.setMovementMethod(LinkMovementMethod.getInstance());
				tv_new_user.setText(Html.fromHtml("<a href=\"" + oemNewUserUrl + "\">" + getString(R.string.login_new_user) + "</a>"));
				tv_new_user.setVisibility(View.VISIBLE);
			}
		}

		ClientLog.v(LOG_TAG, " Login onCreate 1");

		RelativeLayout wvLayout = (RelativeLayout) findViewById(R.id.webview_view);
		RelativeLayout cvLayout = (RelativeLayout) findViewById(R.id.classicview_view);

		// if webview available show it instead of manual entry
		if (webViewAvailable ) {
			wvLayout.setVisibility(View.VISIBLE);
			cvLayout.setVisibility(View.GONE);

		} else {
			wvLayout.setVisibility(View.GONE);
			cvLayout.setVisibility(View.VISIBLE);
		}

		// get username and password from dialog
		EditText user_name_id = (EditText) findViewById(R.id.login_username);
		EditText password_id = (EditText) findViewById(R.id.login_password);
		EditText server_name_id = (EditText) findViewById(R.id.login_server);

        // The fields are prefilled from the stored user and server info. The server field exists
        // only in the server layout, hence the null check.
        user_name_id.setText(UserInfo.getUsername());
		password_id.setText(UserInfo.getPassword());
		if (server_name_id != null) {
			server_name_id.setText(ServerInfo.getServerUri());
		}

		// Captured so that the timer's anonymous class can start the helper activity from this
		// activity.
		final Login loginActivity = this;

		// initiate login process when user presses the done/enter key
		TextView.OnEditorActionListener returnKeyListener = new TextView.OnEditorActionListener(){ 

            @Override

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { 

			ClientLog.v(LOG_TAG, " Login onCreate onEditorAction()");
            	
            	// event is null for IME actions such as Done, so Enter is detected only for real
            	// key events.
            	boolean isEnterPress = (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ? true : false);

            	boolean isEnterUp = false;
            	boolean isEnterDown = false;
            	
            	if (isEnterPress) {	
            		isEnterUp = (event.getAction() == KeyEvent.ACTION_UP);
            		isEnterDown = (event.getAction() == KeyEvent.ACTION_DOWN); 
            	}
            	
            	// Login runs on the Done action or on the release of Enter. The key-down of Enter
            	// is consumed without acting, so a single press fires one login; other events
            	// return false.
            	if (actionId == EditorInfo.IME_ACTION_DONE || isEnterUp) {

					ClientLog.v(LOG_TAG, " Login onCreate onEditorAction 1");

					//hides the Keyboard
            		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    EditText user_name_id = (EditText)findViewById(R.id.login_username);
					EditText password_id = (EditText)findViewById(R.id.login_password);
					EditText server_name_id = (EditText)findViewById(R.id.login_server);

					enableSubmitButton(false);

					String tmp_username = user_name_id.getText().toString();
					String tmp_password = password_id.getText().toString();

					String tmp_server = "";
					if (server_name_id != null) {
						tmp_server = server_name_id.getText().toString();
					} else {
						// Without a server field, the built-in server URI is used.
						tmp_server = oemServerUri;
					}

					ClientLog.v(LOG_TAG, " Login onCreate onEditorAction 2");

					doLogin(tmp_username, tmp_password, tmp_server);
                    
                    return true; 

                } 

                return isEnterDown; 

            } 
            
        }; 

        // The listener goes on the last field of the form: the server field if present, otherwise
        // the password field.
        if (server_name_id != null)
        	server_name_id.setOnEditorActionListener(returnKeyListener);
        else
        	password_id.setOnEditorActionListener(returnKeyListener);

		String version = MobileClientApp.getMobileClientVersionName();
		// Only the part before the first space is kept, so "5.2.1 build 77" shows as "5.2.1". With
		// no space, or a space at index 0, the full name stays.
		int index = version.indexOf(" ");

		if (index > 0) {
			version = version.substring(0,index);
		}

		version = getString(R.string.version) + " " + version;

		TextView tv = (TextView) findViewById(R.id.homeVersionNumerText);

		tv.setText(version);
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first tap starts a one second timer and every tap, the first included,
				// raises tapCount. When the timer finishes, three or more taps open HelperActivity
				// with fragment 13, and the count resets either way.
				if (tapCount == 0) {
					// count the taps made within one second
					CountDownTimer timer = new CountDownTimer(1000, 2000) {

						@Override
						public void onTick(long millisUntilFinished) {

						}

						@Override
						public void onFinish(){
							if (tapCount >= 3) {
								Intent h = new Intent(loginActivity, HelperActivity.class);
								h.putExtra("fragment", 13);
								h.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(h);
								loginActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							}
							tapCount = 0;
						};

					};
					timer.start();
				}

				tapCount += 1;
			}
		});


		// The web view gets JavaScript and loads its page whether or not its layout is visible.
		WebView webView = (WebView)findViewById(R.id.webview);
		WebSettings webSettings= webView.getSettings(); 
		webSettings.setJavaScriptEnabled(true);
		String mwUri = "https://login.example/oidc/oauth/authorization-code?code_challenge=CODE_CHALLENGE_PLACEHOLDER&user=";

		webView.loadUrl(mwUri);
		// The state extra is only logged here.
		String state = bundle.getString("state");
		ClientLog.v(LOG_TAG, " Login onCreate state : " + state);

		// Enable submit button
		enableSubmitButton(true);

		// On tablets the dialog gets a fixed size of 750 by 1000 pixels and the logos become
		// visible.
		if(AppUtility.isTablet())
		{
			loginDialogRelativeLayout.getLayoutParams().height = 1000 ;
			loginDialogRelativeLayout.getLayoutParams().width = 750;
			ImageView loginLogo= (ImageView) findViewById(R.id.login_logo);
			RelativeLayout company_logo_id=(RelativeLayout) findViewById(R.id.company_logo_RelativeLayout);
			loginLogo.setVisibility(View.VISIBLE);
			company_logo_id.setVisibility(View.VISIBLE);
		}
		loginDialogRelativeLayout.setVisibility(View.VISIBLE);

		// Error codes passed by the caller become toasts. Any unknown code, for example "X", falls
		// back to the authentication failed text.
		String errmsg = bundle.getString("errorMessage");
		if (errmsg != null && errmsg.length() > 0) {

			if (errmsg.equals("USER_AUTHENTICATION_ERROR")) {
				loginToast.setText(getString(R.string.login_authentication_failed));
				loginToast.show();
			} else if (errmsg.equals("WEB_ACCOUNT_LOCKED")) {
				loginToast.setText(getString(R.string.login_web_account_locked));
				loginToast.show();
			} else if (errmsg.equals("PLEASE_LOGIN_AGAIN")) {
				loginToast.setText(getString(R.string.login_please_login_again));
				loginToast.show();
			} else {
				loginToast.setText(getString(R.string.login_authentication_failed));
				loginToast.show();
			}
		}

		Button loginButton = (Button)findViewById(R.id.login_submit_bn);

		// Marks the first login on the app interface, then reads the fields the same way as the
		// Enter handler. doLogin disables the button itself.
		loginButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				mIApp.setFirstLogin(true);
				EditText user_name_id = (EditText)findViewById(R.id.login_username);
				EditText password_id = (EditText)findViewById(R.id.login_password);
				EditText server_name_id = (EditText)findViewById(R.id.login_server);

				String tmp_server = "";
				if (server_name_id != null)
					tmp_server = server_name_id.getText().toString();
				else
					tmp_server = oemServerUri;

				String tmp_username = user_name_id.getText().toString();
				String tmp_password = password_id.getText().toString();
				doLogin(tmp_username,tmp_password, tmp_server);
			}
		});

		Button cancelButton = (Button)findViewById(R.id.login_cancel_bn);
		cancelButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		// add navigation bar padding if exists
		Utilities.addNavigationBarPaddingIfRequired(findViewById(R.id.loginMainLayout));


		// set for edit text
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		ClientLog.v(LOG_TAG, "onCreate end");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		ClientLog.v(LOG_TAG, "Login onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}


	@Override
	public void onPause() {
		ClientLog.v(LOG_TAG, "Login onPause");
		super.onPause();

		mIsVisible = false;

		// the Application State Machine listener stays attached until onDestroy
	}


	@Override
	public void onStop() {
		ClientLog.v(LOG_TAG, "Login onStop");
		super.onStop();

		// Cancelling here means that leaving the screen within the 500 ms window stops the pending
		// home start. Clearing the handler lets a later attach schedule it again.
		if (mDelayedHandler != null) {
			mDelayedHandler.removeCallbacks(mStartHomeActivityRunnable);
			mDelayedHandler = null;
		}
	}


	@Override
	protected void onResume() {
		ClientLog.v(LOG_TAG, "Login onResume");

		super.onResume();

		mIsVisible = true;

		// attach Application State Machine listener
		if (mAttachListener == null) {
			// The null check stops a resume after a pause from registering a second listener.
			mAttachListener = new MyAttachListener();
        	// One listener instance is kept until onDestroy, which removes it.
        	MobileClientApp.getAppStateMachine().addOnPropertyChangedCallback(mAttachListener);
		}
	}

	
	@Override
	protected void onStart() {
		ClientLog.v(LOG_TAG, "Login onStart");
		super.onStart();
	}
	

    @Override
    protected void onDestroy() {
    	ClientLog.v(LOG_TAG, "Login onDestroy");
        // The listener is removed and the dialogs are closed before the activity goes away, so no
        // callback or window outlives it.
        if (mAttachListener != null) {
        	MobileClientApp.getAppStateMachine().removeOnPropertyChangedCallback(mAttachListener);
        	mAttachListener = null;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
        	progressDialog.dismiss();
        }
		if (timeoutAlert != null && timeoutAlert.isShowing()) {
			timeoutAlert.cancel();
			timeoutAlert = null;
		}
        super.onDestroy();
    }

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Search is swallowed. Because bundle is never null after onCreate, every Back press takes
		// the second branch.
		if (keyCode == KeyEvent.KEYCODE_SEARCH){
			ClientLog.v(LOG_TAG, " KEYCODE_SEARCH Presses");
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && bundle != null) {
			ClientLog.i(LOG_TAG, "Clicked on BACK Key");
			// When running in the background is disabled, the process is killed and the following
			// lines do not run.
			if (UserInfo.getRunInBackground() == false) {
				ClientLog.i(LOG_TAG, "Run in background  is disabled killing the process!!");
				android.os.Process.killProcess(android.os.Process.myPid());
			} else
				ClientLog.v(LOG_TAG, "Run in back is active");
			
			// clear pending auto-dial number
			if (!Home.autoDialNumber.equals(""))
				Home.autoDialNumber = "";
			
			finish();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	
	private void initializeModules() {
		mIApp   = ModuleManager.getModuleManager().getAppInterface();
	}

	
	private void doLogin(String username_param, String password_param, String server_param) {

		ClientLog.v(LOG_TAG, "Login doLogin start");
		
		hideKeyboard();
		
		// The network check comes first. When it fails, a toast is shown and nothing is saved.
		boolean networkStatus = UserInfo.isNetworkAvailable(this);
		if(!networkStatus) {
			loginToast.setText(getString(R.string.network_unavailable));
			loginToast.show();
			return;
		}

		try {
			enableSubmitButton(false);

			String userName = username_param;
			String password = password_param;

			// Spaces are stripped only to test for emptiness and to store the username; the
			// password is stored as typed. For " bob " and "a b", the stored values are "bob" and
			// "a b". A password of "   " counts as empty. The server value is checked only for
			// length.
			String tmp_username = userName.replace(" ", "");
			String tmp_password = password.replace(" ", "");

			boolean credsAvailable = false;

			if (tmp_username.length() > 0 && tmp_password.length() > 0 && server_param.length() > 0)
				credsAvailable = true;

			if (credsAvailable) {
				UserInfo.setUsername(tmp_username);
				UserInfo.setPassword(password);
				UserInfo.setIsFirstLogin(true);
				UserInfo.makePersistant();

				ServerInfo.setServerUri(server_param);
				ServerInfo.setCertCheck(AppUtility.getOemCertCheck());
				ServerInfo.makePersistant();

				// The spinner cannot be dismissed by touch. The key listener below makes Back
				// finish the whole activity instead of only closing the dialog.
				progressDialog =
						ProgressDialog.show(Login.this, null, getString(R.string.login_signing),
								false, false,
								new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										finish();
									}
								});

				progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

						if (keyCode == KeyEvent.KEYCODE_BACK) {
							ClientLog.v(LOG_TAG, "Progress dialog Cancelled");
							finish();
							return true;
						} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
							ClientLog.v(LOG_TAG, "Pressed search key");
							return true;
						}
						return false;
					}
				});
				// The token request and the attach event are only started here. The outcome
				// arrives later through MyAttachListener.
				OAuth2.getToken(this);
				MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.ATTACH_REQUIRED);

				ClientLog.v(LOG_TAG, "Login doLogin end");
		} else {
					loginToast.setText(getString(R.string.login_required_field_empty));
					loginToast.show();

					enableSubmitButton(true);
				}

		} catch (Exception e) {
			// Exceptions are only logged.
			ClientLog.e(LOG_TAG, "doLogin Exception:" + e.getMessage());
		}
	}

	
	// disable/enable login submit button
	private void enableSubmitButton(boolean bEnable) {
		
		// The null check covers layouts without the button. Only clickability changes.
		Button submit_button = (Button) findViewById(R.id.login_submit_bn);		

		if (submit_button != null) {
			submit_button.setClickable(bEnable);
		}
	}


	/*
	 * The login process failed, so reset the login dialog for another attempt
	 */
	private void startLoginActivityAgain(boolean bClearPassword) {
		// Called with true only from the OK button of showAlert, which clears the password both on
		// screen and in storage. Every other failure path passes false and keeps it.
		ClientLog.v(LOG_TAG, "Login startLoginActivityAgain(" + bClearPassword + ")");

		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();

			progressDialog = null;
		}

		if (bClearPassword) {
			EditText pwText = findViewById(R.id.login_password);

			pwText.setText("");
			pwText.requestFocus();
			UserInfo.setPassword("");
			UserInfo.makePersistant();
		}
		// The client service is uninitialized only when it reports ready and an instance exists,
		// so the next attempt starts again.
		if (MobileClientService.isReady() && MobileClientService.getInstance() != null) {
			MobileClientService.getInstance().unInitialize();
		}

		enableSubmitButton(true);
	}

	/*
	 * Start Home activity no earlier than 500 ms after this activity was created
	 */
	private void startHomeActivityDelayed() {

		// Prevents the runnable from starting twice
		if (mDelayedHandler != null){
			ClientLog.d(LOG_TAG, "startHomeActivityDelayed: runnable already started");
			return;
		}

		// The start is delayed to keep 500 ms after creation. Created 200 ms ago, it posts with a
		// 300 ms delay; created 700 ms ago, it starts at once.
		Long elapsedMillisSinceCreation = System.currentTimeMillis() - mCreatedTimestamp;
		final long delayMillis = 500;
		ClientLog.d(LOG_TAG, "Starting Home with delay=" + (delayMillis - elapsedMillisSinceCreation));
		if (elapsedMillisSinceCreation < delayMillis) {
			mDelayedHandler = new Handler();
			mStartHomeActivityRunnable = new Runnable() {
				public void run() {
					startHomeActivity();
					finish();
					// Clearing the handler after the run allows a later call to schedule again.
					mDelayedHandler = null;
				}
			};
			mDelayedHandler.postDelayed(mStartHomeActivityRunnable, delayMillis - elapsedMillisSinceCreation);
		} else {
			startHomeActivity();
			finish();
		}
	}

	/*
	 * Start Home activity
	 */
	 @SuppressWarnings("deprecation")
	private void startHomeActivity() {

		ClientLog.v(LOG_TAG, "Login startHomeActivity");

		Class<?> cls;

		// The tablet or phone main activity is chosen, and CLEAR_TOP with the parent and action
		// extras tells it that it came from Login.
		if (AppUtility.isTablet())
			cls = MainTabletActivity.class;
		else
			cls = MainPhoneActivity.class;

		Intent mainActivity1 = new Intent(this, cls);

		mainActivity1.putExtra("parent", "Login");
		mainActivity1.putExtra("action", "default");
		mainActivity1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(mainActivity1);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

	}

	/**
	 * Runs only when the application instance exists. The dialog cannot be cancelled, so it closes
	 * only through its two buttons. It is stored in timeoutAlert so that onDestroy can close it.
	 */
	public void handleAttachTimeout() {

		ClientLog.v(LOG_TAG, "Login handleAttachTimeout");
		if (MobileClientApp.getInstance() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, AppUtility.getDialogTheme());
			builder.setMessage(getString(R.string.login_attach_timeout_expiry_text))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.login_attach_timeout_action_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					})
					.setNegativeButton(getString(R.string.login_attach_timeout_action_continue), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			timeoutAlert = builder.create();

			timeoutAlert.show();	

		}
	}
	 
	private void showAlert(final int title, final int msg) {
		ClientLog.v(LOG_TAG,"Login showAlert");
		
		// show the dialog on the UI thread
		runOnUiThread(new Runnable(){
		    public void run() {
		       new AlertDialog.Builder(Login.this, AppUtility.getDialogTheme())
		   		.setMessage(getString(msg))
				.setTitle(getString(title))
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startLoginActivityAgain(true);
					}
				})
				.setCancelable(false)
				.show();
		    }
		});
	}


	private void showWarning(final int title, final int msg) {
		ClientLog.v(LOG_TAG,"Login showWarning");

		// show the dialog on the UI thread
		runOnUiThread(new Runnable(){
			// A cancelable notice with no button. Unlike showAlert, it does not reset the form.
			public void run() {
				new AlertDialog.Builder(Login.this, AppUtility.getDialogTheme())
						.setMessage(getString(msg))
						.setTitle(getString(title))
						.setCancelable(true)
						.show();
			}
		});
	}
	 
	private void hideKeyboard() {
		// The keyboard is hidden only when a view has focus, because its window token is needed.
		if (getCurrentFocus() != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}


	private void showKeyboard() {
		if (getCurrentFocus() != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(getCurrentFocus(), 0);
		}
	}

	/**
	 * Maps attach results from the app state machine to UI actions: 0 means success, and each
	 * other code shows a message and resets the form.
	 */
	private class MyAttachListener extends Observable.OnPropertyChangedCallback {

		@Override
		public void onPropertyChanged(Observable observable, int i) {

			ClientLog.d(LOG_TAG, "onPropertyChanged id=" + i);

			// Only accept change to state machine attach results (property id 1)
			if (i != 1) return;

			AppStateMachine sm = (AppStateMachine)observable;
			int result = sm.getAttachResult();

			ClientLog.d(LOG_TAG, "Login onAttachResult result=" + result);

			// Stop waiting spinner
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}

			// 0 means the attach succeeded
			if(result != 0) {
				// attach failed
				switch(result) {
					// Although default is listed first, Java matches the numbered cases regardless
					// of their order. Unlisted codes show the login again toast and keep the
					// password.
					default:
						loginToast.setText(getString(R.string.login_please_login_again));
						loginToast.show();
						startLoginActivityAgain(false);
						break;

					case 2: // malformed server URL
						loginToast.setText(getString(R.string.login_malformed_server_url));
						loginToast.show();
						startLoginActivityAgain(false);
						break;

					case 6: // connection error
						MobileClientApp.sPalService.palDetach(new PalServiceListener());
						loginToast.setText(getString(R.string.login_connection_error));
						loginToast.show();
						startLoginActivityAgain(false);
						break;

					// After a timeout the password is kept and the login dialog is reset for
					// another attempt. Both buttons of the attach timeout dialog only close it.
					case 3: // timeout
						// For a timeout the form is reset before the dialog appears, so the user
						// can try again right after closing it.
						MobileClientApp.sPalService.palDetach(new PalServiceListener());
						startLoginActivityAgain(false);
						handleAttachTimeout();
						break;

					case 5: // authentication error
						MobileClientApp.sPalService.palDetach(new PalServiceListener());
						// Authentication and license errors use a modal alert. Its OK button
						// resets the form and clears the password, so the form is not reset until
						// then.
						showAlert(R.string.login_authentication_alert_title, R.string.login_authentication_failed);
						break;

					case 4: // web account locked
						MobileClientApp.sPalService.palDetach(new PalServiceListener());
						loginToast.setText(getString(R.string.login_web_account_locked));
						loginToast.show();
						startLoginActivityAgain(false);
						break;

					case 7: // license mismatch
						PalServiceListener attachListener1 = new PalServiceListener();
						MobileClientApp.sPalService.palDetach(attachListener1);
						showAlert(R.string.license_error_title, R.string.feature_warning_text);
						break;

					case 8: // invalid tablet license
						PalServiceListener tabLisListener = new PalServiceListener();
						MobileClientApp.sPalService.palDetach(tabLisListener);
						showAlert(R.string.license_error_title, R.string.license_error_tablet);
						break;
				}
				return;
			}

			// attach OK

			// Set default values
			MobileClientApp.getInstance().setAppDefaultValues();

			if (mIsVisible) {

				ClientLog.i(LOG_TAG, "Starting Home in online mode");

				//If user logged in  with a Phone Licence but trying to
				//access Tablet App give the Warning and access the App

				if (AppUtility.isTablet() && AppUtility.isLab()) {
					if (!ServerInfo.getTabletLicenseAvailability()) {
						showWarning(R.string.license_error_title, R.string.license_error_tablet_beta);
					}
				}

				startHomeActivityDelayed();

			}
			else {
				// If application is stopped, finish attempt to startup
				finish();
			}
		}
	}

	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true on down lets the detector, and the touch listener that returns its
			// result, keep receiving the gesture so that it can report flings.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// The secret sequence is three left-to-right swipes followed by three right-to-left
			// swipes, each within 1500 ms of the one before. A swipe in the wrong phase, a zigzag
			// or a fling that is too short or too slow resets the step to zero. Steps 0 to 2
			// accept only left-to-right swipes and steps 3 to 5 only right-to-left ones, so the
			// sixth accepted swipe brings the step to 6.
			Long now = System.currentTimeMillis();
			Long ellTime = now-lastGestureTimestamp;

			// After a long pause the current fling is still checked, as step zero.
			if (ellTime > SWIPE_THRESHOLD_TIME)
				gestureStep = 0;

			// check that we are not trying a zigzag
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
				gestureStep = 0;
				return false;
			}

			// left to right swipe: accepted for the first three steps
			if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				if (gestureStep >= 3) {
					gestureStep = 0;
					return false;
				}
			}
			else {
				// right to left swipe: accepted from the fourth step on
				if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (gestureStep < 3) {
						gestureStep = 0;
						return false;
					}
				}
				else {
					gestureStep = 0;
					return false;
				}
			}

			gestureStep = gestureStep + 1;
			// Adding the elapsed time sets the timestamp to now, which measures the gap to the
			// next fling.
			lastGestureTimestamp = lastGestureTimestamp + ellTime;

			if (gestureStep == 6) {

				ClientLog.v(LOG_TAG, "unveil server edit control");

				Intent intent = new Intent(Login.this, Login.class);
				String serverUri = getString(R.string.oem_server_uri);

				// The activity restarts with showServer only when a built-in server URI exists.
				// That URI is saved first so that the server field is prefilled with it.
				if (serverUri.length() > 0) {
					intent.putExtra("state", "login");
					intent.putExtra("showServer", true);
					intent.putExtra("serverUri", serverUri);
					intent.putExtra("userName", "");
					intent.putExtra("password", "");

					ServerInfo.setServerUri(serverUri);

					startActivity(intent);
					finish();
				}
			}

			// False is returned in every case, so a fling is never reported as consumed.
			return false;
		}
	}

}
