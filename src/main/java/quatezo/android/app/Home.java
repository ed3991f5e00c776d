/*
 * Activity used as the app's home screen, keeping the "parent" and "action" extras of its
 * launching intent (defaults "Login" and "default") and the module interfaces it fetches from
 * ModuleManager. onCreate copies saved parent/action back into the intent before reading them,
 * then may prompt to allow VoIP over mobile data. onResume refetches the interfaces and consumes
 * one-shot notification launches marked by the "via" extra. onStop and onDestroy use isFinishing
 * to tell a final close from a recreation, and tear down the dialer only when the parent is
 * "Login". A static instance, an activity flag and a transaction counter are shared with other
 * classes.
 */
package quatezo.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import quatezo.android.app.commmuni5.R;
import quatezo.android.dialer.DialerUtility;
import quatezo.android.notifications.LocalNotificationManager;
import quatezo.android.settings.SettingsView;
import quatezo.android.voip.NetworkAvailability;
import quatezo.android.voip.VoipUtility;

public class Home extends AppCompatActivity 
{
	private static final String LOG_TAG = "HOME";

    /**
     * Set in onCreate and by setInstance, so getInstance returns the most recently created Home,
     * or null before the first one.
     */
    private static Home mHomeInstance;
    /**
     * Starts at 1; each getTransactionId call returns the current value and then increments it.
     */
    private static long sTransactionId = 1;

    /**
     * Extras captured in onCreate and onNewIntent. onStop, onDestroy and onSaveInstanceState read
     * "parent" from it and treat a null bundle or value as "Login".
     */
    Bundle bundle;
    public String myParent = "";
    public String myAction = "";
    
    public static int PAL_USER_ID = 1;
    public static String autoDialNumber = "";

    private ModuleManager    mModuleManager = null;
    private DialerInterface  mIDialer = null;
    private FeatureInterface mIFeatures = null;
    private AppInterface     mIApp = null;
	private VoipInterface    mIVoIP = null;
	
	/**
	 * True from onResume until onPause, and also cleared when a Home with parent "Login" is
	 * destroyed while finishing.
	 */
	public static boolean isHomeActive = false;

	/**
	 * Initialised true and read only in onStop, where it gates starting the call notification.
	 */
	private boolean bDisplayCallNotification = true;

	/**
	 * Set in onDestroy when the activity is destroyed without finishing (recreation), and cleared
	 * by uninitialize.
	 */
	static boolean bOrientationChanged = false;

    /**
     * When true, onDestroy resets it and returns before any teardown.
     */
    private boolean killAfterRecreate = false;

	// ////////////////////////////////////////////////////////////////
	// Overridden Operations
	// ////////////////////////////////////////////////////////////////

	@Override
    protected void onNewIntent(Intent intent ) 
    {
        super.onNewIntent(intent);
        ClientLog.v(LOG_TAG, "onNewIntent()");
        
        // Extras are read from the activity's current intent. The new intent replaces it only when
        // that parent resolves to "Login", including when the extra is missing.
        bundle = getIntent().getExtras();
        myParent = bundle.getString("parent");
        if (myParent == null) { myParent = "Login"; }
        
        if (myParent.equals("Login"))
        	setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Saved values go into the intent before super.onCreate and before the extras are read
        // below, so a recreated Home sees the same parent and action as before.
        if (savedInstanceState != null) { // restore parent/action into the intent after recreation
            ClientLog.v(LOG_TAG, "OnCreate() : Retriving bundle data from savedInstanceState");

            getIntent().putExtra("parent",savedInstanceState.getString("parent"));
            getIntent().putExtra("action",savedInstanceState.getString("action"));

            ClientLog.v(LOG_TAG, "myParent :" + savedInstanceState.getString("parent"));
            ClientLog.v(LOG_TAG, "myAction :" + savedInstanceState.getString("action"));
        }

        super.onCreate(savedInstanceState);

        ClientLog.v(LOG_TAG, "Home onCreate");
        
        // Must run before the prompt check below, which calls mIApp.
        InitializeManagers();
        
        setGUI();
        
        bundle = this.getIntent().getExtras();
        myParent = bundle.getString("parent");
        if (myParent == null) { myParent = "Login"; }
        myAction = bundle.getString("action");
        if(myAction == null) {myAction = "default";}

        mHomeInstance = this;

        try {
            if(myParent == null)
                myParent = "Login";

            // The prompt is shown only when all six hold: first login, server offers VOIP, VoIP
            // call mode on, VoIP over mobile data off, on a mobile network and not on Wi-Fi.
            if(mIApp.isFirstLogin()
                    && ServerInfo.isServerFeatureAvailable("VOIP")
                    && DialerUtility.isVoIPCallModeActive()
                    && !SettingsView.isVoipfor3gActive()
                    && MobileClientApp.isMobileNetwork()
                    && !MobileClientApp.isWiFiNetwork()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.settings_alertbox_mobile_data_desc))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.settings_alertbox_mobile_data_enable), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String SHAREDPREFMCVOIPSETTINGS = "MCVoIPSettings";
                                SharedPreferences pb = getSharedPreferences(SHAREDPREFMCVOIPSETTINGS, MODE_PRIVATE);
                                // The setting is stored per user under the SIP URI plus
                                // "voipin3g". The button flips the stored value (false becomes
                                // true) and then has the app interface apply the change.
                                boolean voipIn3gStatusPreviously = pb.getBoolean(UserInfo.getSipUri()+"voipin3g", false);
                                ClientLog.v(LOG_TAG, "voip in mobile data previous Status : "+voipIn3gStatusPreviously);
                                SharedPreferences.Editor pe = pb.edit();
                                pe.putBoolean(UserInfo.getSipUri()+"voipin3g", !voipIn3gStatusPreviously);
                                pe.apply();

                                boolean voipIn3gStatus = !voipIn3gStatusPreviously;
                                ClientLog.v(LOG_TAG, "voip in mobile data current Status : "+voipIn3gStatus);
                                mIApp.handleVoipFor3GSettingChange();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }

        }catch (Exception e) {
            if (e.getMessage() != null) {
                ClientLog.e(LOG_TAG, "Home onCreate() exception :" + e.getMessage());
            } else {
                ClientLog.e(LOG_TAG, "Home onCreate() Exception ");
            }
        }
        ClientLog.v(LOG_TAG, "OnCreate end");
	}
    
    private void setGUI() {
			/* Orientation changes are allowed for tablets */
        if (AppUtility.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            	/* Orientation must be locked for phones to portrait always */
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }
        AppUtility.isTablet();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ClientLog.v(LOG_TAG, "onPause");
		
		// Network propagation stops only when the service is initialised, no VoIP call is active
		// and no GSM call is present, so it keeps running during calls.
		isHomeActive = false;
		if (MobileClientService.isInitialized() && mIVoIP!= null) {
			if (!mIVoIP.isCallActive()) {
				if (!VoipUtility.isGsmCallPresent()){
					NetworkAvailability.stopPropagate();
					ClientLog.v(LOG_TAG, "HOME TEST: onPause stopPropagate()");
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        ClientLog.d(LOG_TAG, "OnResume start");

        // Refetched on every resume because uninitialize may have nulled the interfaces.
        InitializeManagers();

        isHomeActive = true;
		
		// Read from the current intent rather than the bundle field, so an intent set in
		// onNewIntent is picked up.
		Bundle bundle = this.getIntent().getExtras();
        myParent = bundle.getString("parent");
        myAction = bundle.getString("action");
        ClientLog.v(LOG_TAG, "myParent :" + myParent);
		ClientLog.v(LOG_TAG, "myAction :" + myAction);
		
		String openedVia = bundle.getString("via");
		ClientLog.v(LOG_TAG, "openedVia :" + openedVia);
  		ClientLog.v(LOG_TAG, "backFrom :" + bundle.getString("BACKFROM"));
  		
  		if (openedVia != null){
  			
  			// A notification launch is handled once. "via" is removed and parent/action are reset,
  			// so later resumes behave as if Home was opened from Login.
  			if (openedVia.equals("Fax_notification")||openedVia.equals("Voicemail_notification")){
  				
  				ClientLog.v(LOG_TAG, "OnResume openedVia eee:" + openedVia);
				getIntent().removeExtra("via");
				getIntent().putExtra("parent", "Login");
		        getIntent().putExtra("action", "default");
				ClientLog.v(LOG_TAG, "OnResume openedVia via after removing : " + getIntent().getStringExtra("via"));

  			}
  			else if (openedVia.equals("GSMHandover_notification")) {
  				
  				ClientLog.v(LOG_TAG, "OnResume openedVia eee:" + openedVia);
				getIntent().removeExtra("via");
				getIntent().putExtra("parent", "Login");
		        getIntent().putExtra("action", "default");
				ClientLog.v(LOG_TAG,"OnResume openedVia via after removing : "+getIntent().getStringExtra("via"));

				// The handover call is placed only with a GSM call present, VoIP mode active and
				// Wi-Fi status OK. The handover notification is then disabled.
				if (VoipUtility.isGsmCallPresent() && DialerUtility.isVoIPCallModeActive() && NetworkAvailability.getWifiConnectionStatus().equals(NetworkAvailability.CONNECTION_STATUS_OK) ) {

					mIDialer.placeGSMHandoverCall();
                    LocalNotificationManager.getInstance().disableGSMHandover();
				}
  			}
  		}

        ClientLog.v(LOG_TAG, "OnResume end");

	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
    	// False when the stop is part of a recreation, such as an orientation change, and then
    	// nothing is torn down.
    	if(isFinishing())
        {
        	ClientLog.v(LOG_TAG, "onStop");
            Bundle bundle = this.bundle;
            String mParent = null;
            if(bundle != null)
            {
                mParent = bundle.getString("parent");
                if(mParent == null)
                    mParent = "Login";
            }
            else
                mParent = "Login";

            ClientLog.v(LOG_TAG, "onStop myParent:"+mParent);

            // Only Homes opened from a parent other than "Login" finish themselves here. mIVoIP is
            // fetched lazily in case it was cleared by uninitialize.
            if(!mParent.equals("Login"))
            {
            	if (mIVoIP==null){
            		mIVoIP = ModuleManager.getModuleManager().getVoipInterface();
            	}
            	
                if(mIVoIP.isCallActive() && bDisplayCallNotification)
                {
                    if(!isFinishing())
                    {
                        mIVoIP.startNotification();
                        ClientLog.d(LOG_TAG, "onStop() : Home with 2 tabs ");
                    }
                    else
                        ClientLog.d(LOG_TAG, "onStop() : Home with 2 tabs : goin to finish.. ");
                }

                finish();
            }
        }
        else
        {
        	/* orientation change event called here */
        	ClientLog.v(LOG_TAG, "onStop(): Orientation change");
        }
		
	}
	
	@Override
    protected void onDestroy() 
    {
		super.onDestroy();

        ClientLog.v(LOG_TAG, "HOME TEST: onDestroy start");
        try{
            if(isFinishing())
            {
                ClientLog.v(LOG_TAG, "onDestroy");

                // A restart by the platform skips the dialer teardown and the first-login reset
                // below.
                if (killAfterRecreate) {
                    ClientLog.v(LOG_TAG, "onDestroy() : Platform closed the app; app is restarting now");
                    killAfterRecreate = false;
                    return;
                }

                String mParent;
                if (bundle != null) {
                    mParent = bundle.getString("parent");
                    if (mParent == null)
                        mParent = "Login";
                    bundle.getString("action");
                } else {
                    mParent = "Login";
                }

                // Only a Home reached from Login uninitialises the dialer and clears the
                // first-login flag, so Homes with other parents leave the dialer running.
                if (mParent.equals("Login")) {
                    if (mIDialer != null)
                        mIDialer.uninitialize();

                    if (mIApp != null)
                        mIApp.setFirstLogin(false);

                    isHomeActive = false;
                }

            }else
            {
				/* orientation change event called here */
                ClientLog.v(LOG_TAG, "onDestroy(): Orientation change");

                bOrientationChanged = true;
            }
        } catch(Exception e) {
            if (e.getMessage() != null) {
                ClientLog.e(LOG_TAG, "Home onDestroy() exception :" + e.getMessage());
            } else {
                ClientLog.e(LOG_TAG, "Home onDestroy() Exception ");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        ClientLog.v(LOG_TAG, "==================== ");
        ClientLog.v(LOG_TAG, "onSaveInstanceState() ");
        ClientLog.v(LOG_TAG, "====================");

        // Marker read back in onRestoreInstanceState only to log whether Home was recreated.
        outState.putString("recreated", "true");


        // Same defaults as onCreate uses. onCreate copies these values back into the intent on
        // recreation.
        String parent = "Login";
        String action = "default";
        if(bundle != null)
        {
            String par = bundle.getString("parent");
            if(par != null)
                parent = par;

            String act = bundle.getString("action");
            if(act != null)
                action = act;
        }

        outState.putString("parent", parent);
        outState.putString("action", action);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        ClientLog.v(LOG_TAG, "====================== ");
        ClientLog.v(LOG_TAG, "onRestoreInstanceState() ");
        ClientLog.v(LOG_TAG, "======================");

        String recreated = savedInstanceState.getString("recreated");
        if(recreated != null && recreated.equals("true"))
        {
            ClientLog.v(LOG_TAG, "onRestoreInstanceState(): Home is reCreated");
        }else
            ClientLog.v(LOG_TAG, "onRestoreInstanceState(): Home is Created");
    }


    // ////////////////////////////////////////////////////////////////
	// Operations
	// ////////////////////////////////////////////////////////////////

	public static Home getInstance() { return mHomeInstance; }

    public static void setInstance(Home instance) { mHomeInstance = instance; }

    public static long getTransactionId() { return sTransactionId++; }
	
	/**
	 * Overwrites all five interface fields from ModuleManager; called from both onCreate and
	 * onResume.
	 */
	private void InitializeManagers() {
		ClientLog.v(LOG_TAG, "InitializeManagers");
		mModuleManager = ModuleManager.getModuleManager();
		mIDialer = mModuleManager.getDialerInterface();
		mIFeatures = mModuleManager.getFeatureInterface();
		mIApp = mModuleManager.getAppInterface();
		mIVoIP = mModuleManager.getVoipInterface();
	}
	
	public void logout(String message) {
		// Does nothing if mIApp is null, as after uninitialize. Otherwise it logs out, opens Login
		// with the stored credentials and the message, and finishes Home.
		synchronized (this) {
			if (mIApp != null) {

				mIApp.logout(message);
				
				Intent intent = new Intent(Home.this, Login.class);
				intent.putExtra("state", "loginAgain");
				intent.putExtra("userName", UserInfo.getUsername());
				intent.putExtra("password", UserInfo.getPassword());
				intent.putExtra("serverUri", ServerInfo.getServerUri());
				intent.putExtra("errorMessage", message);
				// With SINGLE_TOP, an existing Login at the top of the task receives the intent
				// instead of a new instance being created.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
				startActivity(intent);
				
				finish();
				ClientLog.v(LOG_TAG, "Logout exit finish()");
			}
		}
	}
	

	// ////////////////////////////////////////////////////////////////
	// Override methods for Activity class
	// ////////////////////////////////////////////////////////////////
	@Override
	protected void onActivityResult(final int requestCode,
            						final int resultCode, 
            						Intent data) 
	{
		// Results are only logged, never acted on.
		ClientLog.e(LOG_TAG,"onActivityResult() should not be used. requestCode: " + requestCode);
	}

	/**
	 * Clears the cached interfaces until the next onResume calls InitializeManagers, and resets
	 * the orientation flag.
	 */
	public void uninitialize()
	{
		mModuleManager = null;
		mIDialer = null;
		mIFeatures = null;
		mIApp = null;
		mIVoIP = null;

		bOrientationChanged = false;
		ClientLog.v(LOG_TAG, "bOrientationChanged = false");
	}

}
