/*
 * Application object that holds process-wide static state: the PalApi handle, service references,
 * registration flags, a shared tone generator and a lazily opened SQLite database. onCreate
 * initialises logging, reads user and server info, builds Data, registers listeners, runs the data
 * migrations around reading devices, sets up EmojiCompat and finally sends APP_STARTED to the
 * state machine. A push start records a timestamp and then either asks the state machine to attach
 * or calls initVoipService. initVoipService gates on VoIP mode and foreground or push state, then
 * initVoipService2 starts MobileClientService on a worker thread or starts its VoIP monitor. The
 * rest covers network-type checks, storage directories, content observers, chat navigation and
 * process shutdown through quit.
 */
package quatezo.android.app;

import SelbeBex.api.PalApi;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.emoji.bundled.BundledEmojiCompatConfig;
import androidx.emoji.text.EmojiCompat;
import androidx.fragment.app.FragmentManager;
import androidx.multidex.MultiDexApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import quatezo.android.app.commmuni5.R;
import quatezo.android.connectivity.NetworkSchedulerService;
import quatezo.android.datamodel.AddressBook;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.dialer.DialerUtility;
import quatezo.android.filecache.InstantMessagingFileCache;
import quatezo.android.im.ChatEngine;
import quatezo.android.im.ChatFragment;
import quatezo.android.navigation.HelperActivity;
import quatezo.android.navigation.MainActivity;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.service.ChatService;
import quatezo.android.service.PalService;
import quatezo.android.service.ServiceManager;
import quatezo.android.settings.LoggingSettings;
import quatezo.android.settings.SettingsView;

/**
 * One instance per process; the constructor stores itself in sMe, so every static accessor that
 * goes through getInstance relies on the constructor having already run.
 */
public class MobileClientApp extends MultiDexApplication {
	private static final String LOG_TAG = "MobileClientApp";

	/**
	 * Set in the constructor and returned by getInstance; static methods such as the network
	 * checks read it directly.
	 */
	private static MobileClientApp sMe;
	/**
	 * Read by initVoipService and doOpenChat; null means no main activity, so openChat logs and
	 * returns and initVoipService treats the app as backgrounded.
	 */
	public static MainActivity sMainActivity;

	/**
	 * Null until setPalApi is called.
	 */
	private static PalApi sPbx;
	// Quatezo service
	private static Intent sQuatezoServiceIntent;

	// VERSION NAME and VERSION NUMBER example: versionName = "2.0 (4)" gives
	// versionNumber = "2.0"
	private static String sVersionNumber;
	/**
	 * Both version strings stay empty until a getter triggers setApplicationVersionName; if the
	 * package lookup fails they stay empty, so the next getter tries again.
	 */
	private static String sVersionName;

	/**
	 * Changed only through setVoIPRegistrationStatus; the public TempSet companions are reset here
	 * only by the constructor.
	 */
	private static boolean bVoIPRegistrationStatus;
	public static boolean isVoIPRegistrationStatusTempSet;

	private static boolean bCTIRegistrationStatus;
	public static boolean isCTIRegistrationStatusTempSet;

	/**
	 * May be null if creation failed or after onTerminate released it, so callers of
	 * getToneGenerator must check for null.
	 */
	private static ToneGenerator sToneGenerator;

	/**
	 * The helper and database are created together on the first getMobileClientDB call, and
	 * closeDataBase nulls both.
	 */
	private SQLConnectionFactory mMControlDBHelper;
	private SQLiteDatabase mMControlDB;

	public static boolean bApplicationOnline;
	/**
	 * Wall-clock milliseconds of the last accepted push start; 0 means none, which makes
	 * wasStartedFromPushNotification return false.
	 */
	private long startedFromPushTimestamp;

	/**
	 * The no-argument Handler binds to the Looper of the thread running the constructor, which for
	 * an Application is the main thread.
	 */
	private Handler mHandler;

	public static PalService sPalService;
	private static ChatService sChatService;
	/**
	 * Receives APP_STARTED at the end of onCreate and ATTACH_REQUIRED from a push start.
	 */
	private AppStateMachine mAppStateMachine;

	/**
	 * Both observers are non-null only while registered; unregisterLocalContentObservers nulls
	 * them.
	 */
	static private LocalContactContentObserver sLocalContactContentObserver;
	static private LocalCallLogContentObserver sLocalCallLogContentObserver;
	/**
	 * Created on first getDeskphone call.
	 */
	private static Deskphone sDeskphone;
	/**
	 * Created on first getServiceManager call; quit stops PalService only if it already exists.
	 */
	private static ServiceManager sServiceManager;

	/**
	 * Background task whose work returns 0 and whose completion only writes a log line.
	 */
	private static class StartupThread extends AsyncTask<Boolean, Long, Integer> {
		@Override
		protected Integer doInBackground(Boolean... readLocal) {
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			ClientLog.v(LOG_TAG, "readCallLogsAsync: onPostExecute");
		}
	}

	/**
	 * Resets every static field, so a new instance starts with empty version strings, cleared
	 * flags and no service references.
	 */
	public MobileClientApp() {
		Log.v(LOG_TAG, "MOBILECLIENTAPP: CONSTRUCTOR CREATED");
		sMe = this;
		sPbx = null;

		sQuatezoServiceIntent = null;
		sVersionNumber = "";
		sVersionName = "";

		bVoIPRegistrationStatus = false;
		isVoIPRegistrationStatusTempSet = false;
		bCTIRegistrationStatus = false;
		isCTIRegistrationStatusTempSet = false;

		mMControlDBHelper = null;
		mMControlDB = null;

		bApplicationOnline = false;
		startedFromPushTimestamp = 0;

		mHandler = new Handler();
		try {
			// Volume 60 on the 0–100 scale, on the music stream; a failure leaves the shared
			// generator null instead of aborting app creation.
			sToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
		} catch (Exception e) {
			ClientLog.w(LOG_TAG, "Exception caught while creating local tone generator: " + e);
			sToneGenerator = null;
		}

		mAppStateMachine = new AppStateMachine();

		Log.v(LOG_TAG, "MOBILECLIENTAPP: INIT DONE");
	}

	public static MobileClientApp getInstance() {
		return sMe;
	}

	public Handler getHandler() {
		return mHandler;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(LOG_TAG, "onCreate");
		AppUtility.strictMode();

		// ClientLog is initialised before the log configuration is applied and before any
		// ClientLog call below.
		ClientLog.init();
		ModuleManager.getModuleManager().getAppInterface().applyLogConfiguration();
		ClientLog.i(LOG_TAG, "MobileClientApp onCreate (" + getString(R.string.app_name) + " "
				+ MobileClientApp.getMobileClientVersionName() + ")");

		// UserInfo is read before the listeners are built, because the MyUserInfoListener
		// constructor captures the stored IM push and dialer integration flags as its baseline.
		UserInfo.read();
		ServerInfo.read();

		// initial creation of the data objects (address book, devices list,
		// ...)
		new Data(getInstance().getApplicationContext());
		// The data listener is registered under LOG_TAG as its key.
		Data.addListener(LOG_TAG, getInstance().getDataListener());
		UserInfo.addListener(getInstance().getUserInfoListener());

		ClientLog.i(LOG_TAG, "doInit 4");
		// migrateFromOld runs before devices are read and migrateFromNew after the empty-device
		// check, so both migrations see the state they need.
		Data.migrateFromOld();
		ClientLog.i(LOG_TAG, "doInit 5");
		Data.readDevices();

		// With no stored devices, the user is flagged as needing this device to be added.
		if (Data.getDevices().getAll().isEmpty()) {
			UserInfo.setNeedsThisDevice(true);
		}

		ClientLog.i(LOG_TAG, "MobileClientApp onCreate 11");
		Data.migrateFromNew();
		ClientLog.i(LOG_TAG, "MobileClientApp onCreate 12");


		EmojiCompat.Config config = new BundledEmojiCompatConfig(
				getInstance());
		EmojiCompat.init(config);
		// Sent last so the state machine starts only after data, listeners and emoji support are
		// ready.
		getAppStateMachine().sendEvent(AppStateMachine.Event.APP_STARTED);
		ClientLog.d(LOG_TAG, "onCreate done");
	}

	@Override
	public void onTerminate() {
		ClientLog.v(LOG_TAG, "MobileClientApp onTerminate");
		super.onTerminate();
		// Close the Database connection
		if (mMControlDB != null && mMControlDB.isOpen()) {
			mMControlDB.close();
			ClientLog.v(LOG_TAG, "onTerminate: bd closed");
		}
		if (sToneGenerator!=null) {
			sToneGenerator.release();
			sToneGenerator = null;
		}
		unregisterLocalContentObservers();
		stopNetworkSchedulerService();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		ClientLog.v(LOG_TAG, "MobileClientApp onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		ClientLog.e(LOG_TAG, "MobileClientApp onLowMemory");
		super.onLowMemory();
		// Clear all caches
		Data.getContactImageStore().clearCache();
	}

	@Override
	public void onTrimMemory(int level) {
		ClientLog.e(LOG_TAG, "MobileClientApp onTrimMemory: level=" + level);
		super.onTrimMemory(level);
		// Clear all caches
		if (Data.getContactImageStore() != null) {
			// Every trim level clears the cache; the level is only logged.
			Data.getContactImageStore().clearCache();
		}
	}

	public static PalApi getPalApi() {
		return sPbx;
	}

	public static AppStateMachine getAppStateMachine(){
		return getInstance().mAppStateMachine;
	}

	public static void setPalApi(PalApi pal) {
		ClientLog.i(LOG_TAG, "setPalApi " + pal);
		sPbx = pal;
	}

	public static Intent getQuatezoServiceIntent() {
		return sQuatezoServiceIntent;
	}

	/**
	 * Only logs whether the intent is null, not its content.
	 */
	public static void setQuatezoServiceIntent(Intent service) {
		if (service == null) {
			ClientLog.v(LOG_TAG, "setQuatezoServiceIntent to " + "NULL");
		} else {
			ClientLog.v(LOG_TAG, "setQuatezoServiceIntent to " + "intent");
		}
		// A non-null intent makes initVoipService2 take its monitor branch instead of starting the
		// service.
		sQuatezoServiceIntent = service;

	}

	public static void setPalService(PalService pal) {
		ClientLog.i(LOG_TAG, "setPalService " + pal);
		sPalService = pal;
	}

	public static void setChatService(ChatService cs) {
		sChatService = cs;
	}
	public static ChatService getChatService() {
		return sChatService;
	}
	public static ChatEngine getChatEngine() {
		// Returns null when no chat service is set instead of failing.
		return (sChatService == null) ? null : sChatService.getChatEngine();
	}

	public static Deskphone getDeskphone(){
		if(sDeskphone == null){
			sDeskphone = new Deskphone();
		}
		return sDeskphone;
	}

	/**
	 * versionName "2.0 (4)" has its first space at index 3, so substring(0, 3) gives "2.0".
	 */
	private static void setApplicationVersionName() {
		try {
			sVersionName = getInstance().getPackageManager().getPackageInfo(getInstance().getPackageName(), 0).versionName;
			sVersionNumber = sVersionName.substring(0, sVersionName.indexOf(" "));
		} catch (PackageManager.NameNotFoundException e) {
			ClientLog.e(LOG_TAG, "Error in setApplicationVersionName");
		}
	}

	/**
	 * Does nothing while MobileClientService reports itself initialised; it also stores the
	 * intent, which later steers initVoipService2 toward the monitor branch.
	 */
	public void startService() {
		if (!MobileClientService.isInitialized()) {
			if (sQuatezoServiceIntent == null) {
				sQuatezoServiceIntent = new Intent(this, MobileClientService.class);
			}

			ClientLog.v(LOG_TAG, "starting mc service");
			// From API 26 a service started this way must promote itself to the foreground, which
			// is why this path uses startForegroundService.
			if (Build.VERSION.SDK_INT >= 26) {
				this.startForegroundService(sQuatezoServiceIntent);
			} else {
				this.startService(sQuatezoServiceIntent);
			}
		}
		ClientLog.v(LOG_TAG, "startService() END");
	}

	public boolean wasStartedFromPushNotification() {
		// 20 seconds threshold for service intent start
		return new Date().getTime() - startedFromPushTimestamp < 20000;
	}

	/**
	 * Returns early when offline or when the current call mode is not VoIP, so those pushes leave
	 * the timestamp unchanged.
	 */
	public void startFromPushNotifcation() {
		if (!UserInfo.isNetworkAvailable(getInstance())) {
			ClientLog.i(LOG_TAG, "startFromPushNotification: no network");
			return;
		}
		if (Data.getDevices().getCallModeCurrent() != CallMode.Type.VOIP) {
			ClientLog.i(LOG_TAG, "startFromPushNotification: call mode is not VoIP");
			return;
		}
		// Holds the CPU awake while the VoIP path starts up.
		MobileClientService.getCpuWakeLock().acquire();
		// Stamped before either branch runs, so initVoipService passes its background check within
		// the next 20 seconds.
		startedFromPushTimestamp = new Date().getTime();
		ClientLog.i(LOG_TAG, "startFromPushNotifications: attached? " + getAppStateMachine().isAttachedOrPending());
		if (!getAppStateMachine().isAttachedOrPending()){
			getAppStateMachine().sendEvent(AppStateMachine.Event.ATTACH_REQUIRED);
		} else {
			MobileClientApp.initVoipService();
		}
	}

	public static boolean getVoIPRegistrationStatus() {
		return bVoIPRegistrationStatus;
	}

	public static boolean getCTIRegistrationStatus() {
		return bCTIRegistrationStatus;
	}

	public static void setVoIPRegistrationStatus(boolean bVoIPRegistrationStatusLocal) {
		 bVoIPRegistrationStatus = bVoIPRegistrationStatusLocal;
	}

	public static void setCTIRegistrationStatus(boolean bCTIRegistrationStatusLocal) {

		ClientLog.v(LOG_TAG, "setCTIRegistrationStatus:" + bCTIRegistrationStatusLocal);
		 bCTIRegistrationStatus = bCTIRegistrationStatusLocal;
	}

	/**
	 * obtain the version (name) configured for this build.
	 */
	static public String getMobileClientVersionName() {
		if (sVersionName.isEmpty()) {
			setApplicationVersionName();
		}

		return sVersionName;
	}

	/**
	 * get the version (number) configured for this build.
	 */
	static public String getMobileClientVersionNumber() {
		if (sVersionNumber.isEmpty()) {
			setApplicationVersionName();
		}
		return sVersionNumber;
	}

	/**
	 * get the global, shared tone generator
	 */
	public static ToneGenerator getToneGenerator() {
		return sToneGenerator;
	}

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}

	// initializes Voip Service
	public static void initVoipService() {
		// VERSION_CODES.O is API 26, the same threshold startService uses for foreground services.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// do not start if there is no voip active
			if(!DialerUtility.isVoIPCallModeActive()){
				ClientLog.i(LOG_TAG, "initVoipService: not required without voip");
				return;
			}
			// do not start in background unless a push started it
			if (!getInstance().wasStartedFromPushNotification() && WelcomeScreen.getInstance() == null && (sMainActivity == null || (sMainActivity != null && sMainActivity.isInBackground()))) {
				ClientLog.i(LOG_TAG, "initVoipService: do nothing in background! " + sMainActivity);
				return;
			}
		}
		initVoipService2();
	}

	// initializes Voip Service regardless of pending activity
	public static void initVoipService2() {
		ClientLog.i(LOG_TAG, "initVoipService: do it");
		if (getQuatezoServiceIntent() == null) {
			ClientLog.i(LOG_TAG, "initVoipService Starting application service in online mode");
			// A null intent is taken to mean the service has not been started; startService runs
			// on its own thread and fills in the intent.
			new Thread("service_online") {
				@Override
				public void run() {
					getInstance().startService();
				}
			}.start();
		} else {
			ClientLog.i(LOG_TAG, "initVoipService Did not start service == NULL");
			// With the intent set, the service is taken as running, and the VoIP monitor starts
			// only if there is a dialer interface, VoIP mode, an allowed network and the server
			// VOIP feature.
			if (ModuleManager.getModuleManager().getDialerInterface() != null
					&& DialerUtility.isVoIPCallModeActive() == true
					&& isNetworkStateValidForVoIP() == true
					&& ServerInfo.isServerFeatureAvailable("VOIP")) {

				ClientLog.i(LOG_TAG, "Start Monitor");
				if (MobileClientService.getInstance() != null) {
					MobileClientService.getInstance().startVoipMonitor();
				}

			}

		}
	}

	/**
	 * Returns false only when online on a mobile network with VoIP over 3G turned off; offline and
	 * non-mobile connections count as valid.
	 */
	public static boolean isNetworkStateValidForVoIP() {
		boolean returnVal = true;
		if (UserInfo.isNetworkAvailable(sMe)) {
			ClientLog.v(LOG_TAG, "ONLINE");
			if (isMobileNetwork()) // MOBILE NETWORK
			{
				returnVal = SettingsView.isVoipfor3gActive();
			} else // WIFI TYPE_WIFI, TYPE_ETHERNET
			{
				returnVal = true;
			}
		} else {
			returnVal = true;
		}

		ClientLog.v(LOG_TAG, "isNetworkStateValidForVoIP: returnVal=" + returnVal);

		return returnVal;
	}

	/**
	 * Offline gives false; online with no ConnectivityManager or no active NetworkInfo gives true,
	 * so an unknown type is treated as mobile.
	 */
	public static boolean isMobileNetwork() {
		if (UserInfo.isNetworkAvailable(sMe)) {
			ConnectivityManager cm = (ConnectivityManager) sMe.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni != null) {
					return (ni.getType() == ConnectivityManager.TYPE_MOBILE);
				}
			}
			return true;
		}
		return false;

	}

	/**
	 * True only when online with a known non-mobile active network; an unknown type gives false
	 * here but true in isMobileNetwork.
	 */
	public static boolean isWiFiNetwork() {
		boolean returnVal = false;
		if (UserInfo.isNetworkAvailable(sMe)) {
			ClientLog.v(LOG_TAG, "ONLINE");
			ConnectivityManager cm = (ConnectivityManager) sMe.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni != null) {
					if (ni.getType() != ConnectivityManager.TYPE_MOBILE) // TYPE_WIFI,
					// TYPE_ETHERNET
					{
						ClientLog.v(LOG_TAG, "in TYPE_WIFI|TYPE_ETHERNET");
						returnVal = true;
					}
				}
			}

		}
		ClientLog.v(LOG_TAG, "returnVal: " + returnVal);
		return returnVal;
	}

	/**
	 * Method which actually closes the DatabBase.
	 * 
	 */
	public void closeDataBase() {
		// Nulling the helper makes the next getMobileClientDB build a new SQLConnectionFactory
		// instead of reopening the old one.
		if (mMControlDB != null && mMControlDB.isOpen()) {
			mMControlDB.close();
			mMControlDBHelper = null;
			mMControlDB = null;
			ClientLog.v(LOG_TAG, "closeDataBase() : DB Closed");
		}
	}

	/**
	 * Method which opens the DatabBase.
	 * 
	 */
	public SQLiteDatabase getMobileClientDB() {
		// First call builds the helper and opens the database; later calls reopen it only if it
		// was closed and otherwise return the open handle.
		if (null == mMControlDBHelper) {
			mMControlDBHelper = new SQLConnectionFactory(this);
			mMControlDB = mMControlDBHelper.getWritableDatabase();
		} else if (null != mMControlDB && !mMControlDB.isOpen()) {
			mMControlDB = mMControlDBHelper.getWritableDatabase();
		}
		return mMControlDB;
	}

	/**
	 * Creates the fmcc application directory on external storage and removes
	 * the old Sounds directory.
	 */
	public void createApplicationDirectories() {

		// FMCC Direrecirtory
		String state = Environment.getExternalStorageState();
		// The fmcc directory is created only when external storage is mounted; the Sounds cleanup
		// below runs whatever the mount state.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File directoryFmcc = new File(Environment.getExternalStorageDirectory() + File.separator + "fmcc");

			if (!directoryFmcc.exists()) {
				ClientLog.d(LOG_TAG, "Creating application Fax directory");
				if (directoryFmcc.mkdirs()) {
					ClientLog.d(LOG_TAG, "Application directory for Fax created successfuly ");
				} else {
					ClientLog.e(LOG_TAG, "Error creating application Fax directory");
				}
			} else {
				ClientLog.i(LOG_TAG, "Application directory Fax already exists");
			}
		} else {
			ClientLog.e(LOG_TAG, "SDCARD not ready!!");
		}

		// APPName Directory on /StorageCard directory for saving Sound
		// recording: delete its content and the directory itself

		File storageDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name) + File.separator
				+ "Sounds");
		// File.delete removes only files and empty directories, so the children go first; anything
		// that cannot be deleted keeps the directory in place.
		if (storageDirectory.isDirectory()) {
			String[] children = storageDirectory.list();
			for (int i = 0; i < children.length; i++) {
				new File(storageDirectory, children[i]).delete();
			}
		}
		storageDirectory.delete();
	}

	/**
	 * Method to create fmcc folder on SDCARD
	 * 
	 * @return the fmcc directory, or null if it is not available
	 */
	public File _getFmccDirectory() {

		String state = Environment.getExternalStorageState();
		File fmccDirectory = null;

		// Returns null when storage is not mounted or mkdirs fails; an existing directory is
		// returned unchanged.
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			fmccDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "fmcc" + File.separator);

			if (!fmccDirectory.exists()) {
				ClientLog.d(LOG_TAG, "Creating application fmcc directory");
				if (fmccDirectory.mkdirs()) {
					ClientLog.d(LOG_TAG, "Application directory for fmcc created successfuly ");
				} else {
					fmccDirectory = null;
					ClientLog.e(LOG_TAG, "Error creating application fmcc directory");
				}
			}

		} else {
			fmccDirectory = null;
			ClientLog.e(LOG_TAG, "SDCARD not ready!!");
		}

		return fmccDirectory;
	}

	public File getHOCISAudioDirectory() {
		// Mode 0 is MODE_PRIVATE, so the directory is app-private internal storage.
		File storageDirectory = getDir("sounds", 0);
		if (!storageDirectory.exists()) {
			storageDirectory.mkdirs();
			ClientLog.d(LOG_TAG, "Application directory for HOCISAudio created successfuly ");
		}
		return storageDirectory;
	}
	/**
	 * @return the path to the HOCISAudio folder
	 */
	public String getHOCISAudioDirectoryPath() {
		File storageDirectory = getDir("sounds", 0);
		if (!storageDirectory.exists()) {
			storageDirectory.mkdirs();
			ClientLog.d(LOG_TAG, "Application directory for HOCISAudio created successfuly ");
		}

		// The trailing separator lets callers append a file name directly.
		return (storageDirectory.getAbsolutePath() + File.separator);
	}

	/**
	 * Deletes all local copies of user files
	 */
	public void deleteUserFiles() {
		ClientLog.i(LOG_TAG, "deleteUserFiles");
		// Clears the contact images, IM file cache, faxes, voicemails and recordings; the database
		// and settings are not touched.
		Data.getContactImageStore().deleteFiles();
		new InstantMessagingFileCache(MobileClientApp.getInstance()).deleteFiles();
		Data.getFaxStore().deleteFiles();
		Data.getVoicemailStore().deleteFiles();
		Data.getRecordingStore().deleteFiles();
	}

	public void deleteLogs()
	{
		ClientLog.d(LOG_TAG,"deleteLogs() Entry");
		// Same fmcc path as createApplicationDirectories and _getFmccDirectory.
		File directoryLogs = new File(Environment.getExternalStorageDirectory() + File.separator + "fmcc" + File.separator);

		if(directoryLogs.exists())
		{
			File [] files1=directoryLogs.listFiles();
			if(files1!=null) {
				for (File file:files1)
				{
					// Keeps any entry whose name contains the logging property file name and
					// deletes everything else; non-empty subdirectories are not removed.
					if(!file.getName().contains(LoggingSettings.LOG_PROPERTY_FILENAME)){
						ClientLog.d(LOG_TAG,"deleteLogs() File deleted : " + file.getName());
						file.delete();
					}

				}
			}
		}
		else
		{
			ClientLog.d(LOG_TAG,"deleteLogs() directoryLogs does not exists");
		}

		ClientLog.d(LOG_TAG,"deleteLogs() Exit");
	}

	/**
	 * Method which sets the application defualt values when application loades
	 * for the first time.
	 */
	public void setAppDefaultValues() {
		// First time application loading
		if (UserInfo.getFallbackModes().size() == 0) {
			ClientLog.v(LOG_TAG, "Calling setDefaultSettingsValues");
			// Set default values of settings menu
			SettingsView.setDefaultSettingsValues();
		}

		// The call mode is checked against server features before the directories are prepared.
		validateCurrentCallMode();
		createApplicationDirectories();

	}

	/**
	 * Only modes 1, 2, 3 and 5 are checked; any other value is left alone. Example: mode 2 with no
	 * CALL_BACK on the server resets to the default call mode.
	 */
	void validateCurrentCallMode() {
		boolean setDefault = false;
		boolean featureAvailable = false;
		switch (UserInfo.getCallMode()) {
			case 1: // VoIP
				featureAvailable = ServerInfo.isServerFeatureAvailable("VOIP");
				if (!featureAvailable) setDefault = true;
				break;

			case 2: // call back
				featureAvailable = ServerInfo.isServerFeatureAvailable("CALL_BACK");
				if (!featureAvailable) setDefault = true;
				break;

			case 3: // call through
				featureAvailable = ServerInfo.isServerFeatureAvailable("CALL_THROUGH");
				if (!featureAvailable) setDefault = true;
				break;

			case 5: // desk phone
				featureAvailable = ServerInfo.isServerFeatureAvailable("CTI");
				if (!featureAvailable) setDefault = true;
				break;
		}
		if (setDefault) {
			DialerUtility.getInstance().setDefaultCallMode();
		}
	}

	/**
	 * Each observer is registered only when its read permission is granted and is created with no
	 * Handler; observing descendants too means changes to any contact or call entry fire it.
	 */
	static public void registerLocalContentObservers() {
		Context ctx = getInstance();
		if(Permissions.canReadContacts()) {
			sLocalContactContentObserver = new LocalContactContentObserver(null);
			ctx.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, sLocalContactContentObserver);
		}

		// the call log observer is only registered when call logs may be read
		ClientLog.w(LOG_TAG, "call log content observer disabled due to Google Play Policy");
		if(Permissions.canReadCallLogs()) {
			sLocalCallLogContentObserver = new LocalCallLogContentObserver(null);
			ctx.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, sLocalCallLogContentObserver);
		}
	}

	/**
	 * Nulling each reference makes a second call a no-op.
	 */
	static public void unregisterLocalContentObservers() {
		Context ctx = getInstance();
		if (sLocalContactContentObserver != null) {
			ctx.getContentResolver().unregisterContentObserver(sLocalContactContentObserver);
			sLocalContactContentObserver = null;
		}
		if (sLocalCallLogContentObserver != null) {
			ctx.getContentResolver().unregisterContentObserver(sLocalCallLogContentObserver);
			sLocalCallLogContentObserver = null;
		}
	}

	/**
	 * Shuts down the service, PalService, chat and the connectivity receiver, then System.exit
	 * ends the process, so nothing after it runs.
	 */
	public static void quit() {
		setAndroidOutgoingCallReceiver(false);

		if (MobileClientService.getInstance() != null) {
			ClientLog.i(LOG_TAG, "here 8");
			MobileClientService.getInstance().unInitialize();
		}
		if (sServiceManager != null) {
			sServiceManager.stopService(PalService.class);
		}


		stopChatService();

		getInstance().stopNetworkSchedulerService();
		System.exit(0);
	}

	/**
	 * Empty body, so both quit and the dialer-integration listener reach no behaviour here.
	 */
	public static void setAndroidOutgoingCallReceiver(boolean bEnable) {
	}

	public static ServiceManager getServiceManager() {
		if (sServiceManager == null) {
			sServiceManager = new ServiceManager();
		}
		return sServiceManager;
	}

	static class MyServiceManagerListener extends ServiceManager.ServiceManagerListener {
		@Override
		public void onServiceStarted(String serviceName) {
			ClientLog.d(LOG_TAG, "onServiceStarted: name=" + serviceName);
		}

		@Override
		public void onServiceStopped(String serviceName) {
			ClientLog.d(LOG_TAG, "onServiceStopped: name=" + serviceName);
			if (serviceName.equals(ChatService.class.getName())) {

			}
		}
	}

	/**
	 * Detaches chat before the service manager stops the service; nothing happens when no chat
	 * service is set.
	 */
	public static void stopChatService() {
		if (sChatService != null) {
			sChatService.chatDetach();
			getServiceManager().stopService(ChatService.class);
		}
	}

	public static void startChatService() {
		ClientLog.i(LOG_TAG, "startChatService");
		getServiceManager().startService(ChatService.class);
	}

	/**
	 * Tablets show ChatFragment inside the current MainTabletActivity; phones launch
	 * HelperActivity with fragment code 16. The two paths use different extra keys ("attachments"
	 * and "attachmentTypes" against "attchments" and "attachment_types"), which the receiving
	 * screens must match.
	 */
	private static void doOpenChat(Contact contact, FragmentManager fragmentManager, boolean withInviteDialog, ArrayList<String> attachments, ArrayList<String> attachmentTypes) {
		if (sMainActivity == null) {
			ClientLog.e(LOG_TAG, "openChat without mainActivity");
			return;
		}
		if (AppUtility.isTablet()) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("hasTitleBar", false);
			bundle.putString("argContactId", contact.bookId);
			bundle.putString("argJabberId", contact.getJabberId());
			bundle.putBoolean("argWithInviteDialog", withInviteDialog);
			if (attachments != null) {
				bundle.putStringArrayList("attachments", attachments);
			}
			if (attachmentTypes != null) {
				bundle.putStringArrayList("attachmentTypes", attachmentTypes);
			}
			ChatFragment openChatFragment = new ChatFragment();
			openChatFragment.setArguments(bundle);
			// The cast assumes that on a tablet sMainActivity is a MainTabletActivity.
			MainTabletActivity mainActivity = (MainTabletActivity) sMainActivity;
			mainActivity.showDetailFragment(openChatFragment);
			mainActivity.openChat();
			PopupContainer.dismissPopup();
		} else {
			Intent intent = new Intent(sMainActivity, HelperActivity.class);
			intent.putExtra("fragment", 16);
			intent.putExtra("contact_id", contact.bookId);
			intent.putExtra("jabber_id", contact.getJabberId());
			if (attachments != null) {
				intent.putExtra("attchments", attachments);
			}
			if (attachmentTypes != null) {
				intent.putExtra("attachment_types", attachmentTypes);
			}
			intent.putExtra("withInviteDialog", withInviteDialog);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			intent.setFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
			sMainActivity.startActivity(intent);

			int i0 = android.R.anim.fade_in;
			int i1 = android.R.anim.fade_out;
			// Applied right after startActivity so the new screen fades in.
			sMainActivity.overridePendingTransition(i0, i1);
		}
	}

	/**
	 * Constructs chat view fragment and pass contact id as argument
	 */
	public static void openChat(Contact contact, FragmentManager fragmentManager, ArrayList<String> attachments, ArrayList<String> attachmentTypes) {
		boolean withInviteDialog = false;
		doOpenChat(contact, fragmentManager, withInviteDialog, attachments, attachmentTypes);
	}

	public static void openChat(Contact contact, FragmentManager fragmentManager) {
		boolean withInviteDialog = false;
		doOpenChat(contact, fragmentManager, withInviteDialog, null, null);
	}

	/**
	 * Constructs chat view fragment and pass contact id as argument with invitation dialog
	 */
	public static void openChatWithInviteDialog(Contact contact, FragmentManager fragmentManager) {
		boolean withInviteDialog = true;
		doOpenChat(contact, fragmentManager, withInviteDialog, null, null);
	}

	/**
	 * Each call returns a new listener whose baseline flags are read at creation time.
	 */
	MyUserInfoListener getUserInfoListener() {
		return new MyUserInfoListener();
	}

	MyDataListener getDataListener() {
		return new MyDataListener();
	}

	/**
	 * Keeps the user's address book id in step with address book changes; with an empty user id or
	 * no matching contact, the id stays as it was.
	 */
	private class MyDataListener extends GenericDataListener implements DataListener {

		@Override
		public void onAddressBookChange(AddressBook newAddressBook) {
			// The user name can change through an address book change signal
			if (UserInfo.getUserId().length() > 0) {
				Contact contact = newAddressBook.getContactByUserId(UserInfo.getUserId());
				if (contact != null) {
					UserInfo.setBookId(contact.bookId);
				}
			}
		}
	}

	/**
	 * Caches the IM push and dialer integration flags and compares them on each persist to react
	 * only to changes.
	 */
	private class MyUserInfoListener extends UserInfo.UserInfoListener {
		boolean mIsIntegratedWithAndroid;
		boolean mIsIMPush;

		MyUserInfoListener() {
			mIsIMPush = UserInfo.isIMPush();
			mIsIntegratedWithAndroid = UserInfo.isIntegratedWithAndroidDialer();
		}

		@Override
		public void onMakePersistant() {
			ClientLog.d(LOG_TAG, "onMakePersistant: check push token updates: " + UserInfo.isIMPush());
			if (mIsIMPush != UserInfo.isIMPush()) {
				// The cached flag updates even when no PalService is set, so a change made before
				// the service exists does not upload tokens later.
				mIsIMPush = UserInfo.isIMPush();
				if (sPalService != null) {
					ClientLog.i(LOG_TAG, "update tokens");
					AppUtility.getAndUploadPushToken();
				}
			}
			// register receiver in case of Android Dialer Integration is on
			if (mIsIntegratedWithAndroid != UserInfo.isIntegratedWithAndroidDialer()) {
				mIsIntegratedWithAndroid = UserInfo.isIntegratedWithAndroidDialer();
				setAndroidOutgoingCallReceiver(mIsIntegratedWithAndroid);
			}
		}
	}

	/**
	 * Job id 0 runs between 1 and 2 seconds after scheduling, only while charging and on any
	 * network, and is persisted across reboots; scheduling the same id again replaces the earlier
	 * job.
	 */
	private void scheduleJob() {
		JobInfo myJob = new JobInfo.Builder(0, new ComponentName(this, NetworkSchedulerService.class))
				.setRequiresCharging(true)
				.setMinimumLatency(1000)
				.setOverrideDeadline(2000)
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.setPersisted(true)
				.build();

		JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
		jobScheduler.schedule(myJob);
	}

	protected void stopNetworkSchedulerService() {
		// Unregisters the same singleton receiver that startNetworkSchedulerService registers.
		unregisterReceiver(ConnectionStatusBroadcastReceiver.getInstance());
	}

	void startNetworkSchedulerService() {
		// Listens for system connectivity change broadcasts.
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(ConnectionStatusBroadcastReceiver.getInstance(), filter);
	}

	/**
	 * Same values as the TelephonyManager network type constants of these names.
	 */
	public static final int NETWORK_TYPE_EHRPD = 14;
	public static final int NETWORK_TYPE_EVDO_B = 12;
	public static final int NETWORK_TYPE_HSPAP = 15;
	public static final int NETWORK_TYPE_LTE = 13;
}
