/*
 * Runs the app's long-lived Android service, which starts the call module, launches VoIP and CSTA
 * monitoring when the user's state allows it, tracks screen on/off and Bluetooth headset
 * connection, and shows a status notification for VoIP or CTI registration. onCreate stores the
 * instance in a static field and takes its module interfaces from ModuleManager. onStartCommand
 * refreshes both status icons and registers the headset receiver. updateVoIPStatusIcon and
 * updateCTIStatusIcon either put the service in the foreground through changeStatusNotification or
 * take it out. Static flags for the instance, initialization, screen state and foreground state
 * are read by other code through static accessors, and unInitialize releases wakelocks, receivers
 * and modules and resets that state.
 */
package quatezo.android.app;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;

import quatezo.android.app.commmuni5.R;
import quatezo.android.dialer.DialerUtility;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.notifications.LocalNotificationManager;
import quatezo.android.util.AndroidSystem;
import quatezo.android.voip.NetworkAvailability;

public class MobileClientService extends Service {
    /**
     * Set at the start of onCreate and cleared in unInitialize. isReady and getInstance report it,
     * both status icon methods do nothing while it is null, and changeStatusNotification gets the
     * notification service through it.
     */
    private static MobileClientService sServiceInstance;
    /**
     * True only from the end of onCreate until unInitialize; onDestroy tears the service down only
     * while it is set.
     */
    private static boolean bIsInitialized = false;
    /**
     * Static and created only when null, so repeated onCreate calls register the screen receiver
     * once; unInitialize unregisters it and nulls it so the next onCreate registers it again.
     */
    private static BroadcastReceiver sScreenReceiver;
    private static AlarmWakelock sAlarmWakelock;
    private static CPUWakelock sCpuWakelock;
    /**
     * handler and thread belong to the looper thread that startVoipMonitor creates when it is
     * called from a thread without a Looper; later such calls post messages to it instead of
     * creating another thread.
     */
    private static Handler handler;
    private static Thread thread;
    /**
     * One ID serves both startForeground and the later cancel/notify calls, so every status update
     * replaces the same notification.
     */
    public static int MC_NOTIFICATION_ID = 1;
    public AppInterface appInterface = null;
    public FeatureInterface featureInterface = null;
    public VoipInterface voipInterface = null;
    public DialerInterface dialerInterface = null;
    public ModuleManager moduleManager = null;
    /**
     * Starts as true and changes only on SCREEN_OFF/SCREEN_ON broadcasts received after onCreate.
     */
    private static boolean bScreenOn = true;
    /**
     * Guards startForeground so it runs once, and stopForeground so it runs only while the service
     * is in the foreground.
     */
    private static boolean bServiceStartedInForeground = false;
    public static int INCALLSCREEN_NOTIFICATION_ID = 2;
    /**
     * Channel used for the status notification, created on Android O and later in
     * changeStatusNotification.
     */
    public static final String CALL_CHANNEL_ID = "UC1000-CallChannel";

    public static boolean isReady() {
        if (sServiceInstance != null) {
            return true;
        }
        return false;
    }

    public static boolean isInitialized() {
        return bIsInitialized;
    }

    public static MobileClientService getInstance() {
        return sServiceInstance;
    }

    @SuppressLint("NewApi")
    public void onCreate() {
        ClientLog.v(LOG_TAG, " QuateZoService onCreate");
        super.onCreate();
        // Stored before any module calls so the status icon methods, which check this field, can
        // act during startup.
        sServiceInstance = this;
        moduleManager = ModuleManager.getModuleManager();
        voipInterface = moduleManager.getVoipInterface();
        dialerInterface = moduleManager.getDialerInterface();
        featureInterface = moduleManager.getFeatureInterface();
        appInterface = moduleManager.getAppInterface();
        sAlarmWakelock = new AlarmWakelock(MobileClientApp.getInstance());
        // The call module is started before the VoIP monitor, which startVoipMonitor launches
        // next.
        voipInterface.startCallModule();
        startVoipMonitor();
        // The CSTA monitor starts only when CTI mode is ready, CSTA call mode is active, the app
        // state machine is attached and the network is available; otherwise it is not started
        // here.
        if (appInterface.isReadyForCTIMode() && DialerUtility.isCSTACallModeActive() && MobileClientApp.getAppStateMachine().isAttached()) {
            ClientLog.v(LOG_TAG, "CTI is allowed for the user");
            if (UserInfo.isNetworkAvailable(this)) {
                ClientLog.v(LOG_TAG, "Calling startCSTAMonitor from service");
                voipInterface.startCSTAMonitor();
            }
        }
        if (null == sScreenReceiver) {
            sScreenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        ClientLog.v(LOG_TAG, "ACTION_SCREEN_OFF");
                        bScreenOn = false;
                    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                        ClientLog.v(LOG_TAG, "ACTION_SCREEN_ON");
                        bScreenOn = true;
                    }
                }
            };
            IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(sScreenReceiver, screenFilter);
        }
        // Set last, so isInitialized reports true only after every setup step above has run.
        bIsInitialized = true;
        ClientLog.v(LOG_TAG, " QuateZoService:: onCreate()... END");
    }

    public int onStartCommand(Intent intent, int flag, int startId) {
        ClientLog.v(LOG_TAG, "MobileClientService onStartCommand: startId=" + startId);
        // With the PAL API available, both icons are drawn with a status of false, i.e. the
        // offline variants, until registration reports otherwise; without it the service stops
        // itself and leaves the foreground.
        if (MobileClientApp.getPalApi() != null) {
            updateVoIPStatusIcon(false);
            updateCTIStatusIcon(false);
        } else {
            ClientLog.v(LOG_TAG, "VoipService::onStartCommand()... Notification not started: MobileClientApp.getPalApi() == null 1");
            stopService(intent);
            stopForeground(true);
            ClientLog.v(LOG_TAG, "MobileClientApp.getPalApi() == null 3");
            ClientLog.v(LOG_TAG, "VoipService::onStartCommand()... Notification not started: MobileClientApp.getPalApi() == null 2");
        }
        // Listens for Bluetooth headset connection changes; the receiver is unregistered in
        // unInitialize.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(bluetoothTurnedOnOff, intentFilter);
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start request arrives.
        return START_NOT_STICKY;
    }

    public void startVoipMonitor() {
        ClientLog.d(LOG_TAG, "startVoipMonitor");
        // An empty SIP URI skips monitoring entirely. Otherwise the monitor starts only when the
        // state machine is attached, VoIP call mode is active, the network suits VoIP and the
        // server offers the VOIP feature.
        if (UserInfo.getSipUri().length() > 0) {
            ClientLog.v(LOG_TAG, "Checking VoIP feasibility");
            if (MobileClientApp.getAppStateMachine().isAttached() && DialerUtility.isVoIPCallModeActive() && MobileClientApp.isNetworkStateValidForVoIP() && ServerInfo.isServerFeatureAvailable("VOIP")) {
                ClientLog.v(LOG_TAG, " startVoipMonitor");
                // A thread without a Looper cannot host a Handler. The first such call creates a
                // looper thread that starts the monitor at once, and later calls send it a message
                // keyed START_VOIP_MONITOR.
                if (null == Looper.myLooper()) {
                    ClientLog.w(LOG_TAG, "startVoipMonitor: not running in UI thread oe looping thread");
                    if (null == handler) {
                        thread = new Thread(LOG_TAG) {
                            public void run() {
                                Looper.prepare();
                                ModuleManager.getModuleManager().getVoipInterface().startVoipMonitor();
                                handler = new Handler(Looper.myLooper()) {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        if (msg.getData().containsKey("START_VOIP_MONITOR")) {
                                            ModuleManager.getModuleManager().getVoipInterface().startVoipMonitor();
                                        }
                                    }
                                };
                                Looper.loop();
                                // Reached only after the loop returns, i.e. once this thread's
                                // Looper quits.
                                thread = null;
                            }
                        };
                        thread.start();
                    } else {
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        // handleMessage checks only that the key is present; the value is not
                        // read.
                        b.putString("START_VOIP_MONITOR", "true");
                        msg.setData(b);
                        handler.sendMessage(msg);
                    }
                    return;
                }
                // On a thread that already has a Looper the monitor is started directly on the
                // calling thread.
                voipInterface.startVoipMonitor();
            }
        } else {
            ClientLog.w(LOG_TAG, " QuateZoService:: Not registering user");
        }
        return;
    }

    /**
     * onTransact only delegates to Binder's default, so bound clients receive a binder with no
     * service-specific transactions.
     */
    private final IBinder mBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };

    // implements onBind
    public IBinder onBind(Intent intent) {
        // return a reference of this service
        return mBinder;
    }

    /**
     * Created in onCreate and nulled in unInitialize, so this returns null outside that window.
     */
    public static AlarmWakelock getAlarmWakeLock() {
        return sAlarmWakelock;
    }

    /**
     * Created on first request with the application context and released and nulled in
     * unInitialize; the next call creates a fresh one.
     */
    public static CPUWakelock getCpuWakeLock() {
        if (null == sCpuWakelock) {
            sCpuWakelock = new CPUWakelock(MobileClientApp.getInstance());
        }
        return sCpuWakelock;
    }

    public static boolean isScreenOn() {
        return bScreenOn;
    }

    /**
     * EXTRA_STATE is read with a default of -1, so an intent without it matches neither branch.
     * voipInterface is fetched again from ModuleManager when unInitialize has nulled it.
     */
    private final BroadcastReceiver bluetoothTurnedOnOff = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            ClientLog.v(LOG_TAG, "BroadcastReceiver... onReceive  : intent " + intent.getAction());
            if (intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1) == BluetoothHeadset.STATE_CONNECTED) {
                ClientLog.v(LOG_TAG, "bt headset connection state : Connected");
                if (voipInterface == null) {
                    voipInterface = ModuleManager.getModuleManager().getVoipInterface();
                }
                voipInterface.setBtStatus(true);
            } else if (intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1) == BluetoothHeadset.STATE_DISCONNECTED) {
                ClientLog.v(LOG_TAG, "bt headset connection state : Disconnected");
                if (voipInterface == null) {
                    voipInterface = ModuleManager.getModuleManager().getVoipInterface();
                }
                voipInterface.setBtStatus(false);
            }
        }
    };

    /**
     * This method updates the current user status icon according to the VoIP connection status
     * 
     * @param voipStatusNew
     *            : VoIP server connection status
     */
    @SuppressLint("NewApi")
    public void updateVoIPStatusIcon(final boolean voipStatusNew) {
        // The stored registration status is read before any change, so the connection-changed flag
        // below compares the old value with voipStatusNew.
        boolean isVoipConnected = false;
        isVoipConnected = MobileClientApp.getVoIPRegistrationStatus();
        ClientLog.v(LOG_TAG, "Inside updateStatusIcon, voipStatusNew:" + voipStatusNew);
        ClientLog.v(LOG_TAG, "Inside updateStatusIcon, voipStatusOld:" + isVoipConnected);
        if (sServiceInstance != null) {
            // The temporary flag is consumed once. If VoIP mode is no longer active the service
            // leaves the foreground, and when CSTA mode is active the CTI icon takes over.
            if (true == MobileClientApp.isVoIPRegistrationStatusTempSet) {
                MobileClientApp.isVoIPRegistrationStatusTempSet = false;
                if (!DialerUtility.isVoIPCallModeActive()) {
                    ClientLog.v(LOG_TAG, "Removing status icon1");
                    if (true == bServiceStartedInForeground) {
                        stopForeground(true);
                        ClientLog.v(LOG_TAG, "stopped foreground");
                    }
                    bServiceStartedInForeground = false;
                    if (DialerUtility.isCSTACallModeActive()) {
                        updateCTIStatusIcon(false);
                    }
                }
            } else if (DialerUtility.isVoIPCallModeActive() && Profile.getVoIPAccountStatus()) {
                if (!voipStatusNew) {
                    ClientLog.v(LOG_TAG, "changing status icon to voip_off ");
                    // The via extra "default" is attached only to the offline notification; the
                    // online one carries none.
                    this.changeStatusNotification(R.drawable.ic_stat_notify_voip_off, R.string.app_offline_mode, "default", (voipStatusNew != isVoipConnected));
                } else {
                    ClientLog.v(LOG_TAG, "changing status icon to voip_on ");
                    this.changeStatusNotification(R.drawable.ic_stat_notify_voip_on, R.string.app_online_mode, null, (voipStatusNew != isVoipConnected));
                }
            } else if ((!DialerUtility.isVoIPCallModeActive() || !Profile.getVoIPAccountStatus()) && (!DialerUtility.isCSTACallModeActive())) {
                ClientLog.v(LOG_TAG, "Removing status icon2");
                if (true == bServiceStartedInForeground) {
                    stopForeground(true);
                    ClientLog.v(LOG_TAG, "stopped foreground");
                }
                bServiceStartedInForeground = false;
            }
        }
    }

    /**
     * This method updates the current user status icon according to the CTI connection status
     * 
     * @param ctiStatusNew
     *            : CTI connection status
     */
    @SuppressLint("NewApi")
    public void updateCTIStatusIcon(final boolean ctiStatusNew) {
        boolean ctiConnected = false;
        ctiConnected = MobileClientApp.getCTIRegistrationStatus();
        ClientLog.v(LOG_TAG, "Inside updateStatusIcon, ctiStatusNew:" + ctiStatusNew);
        ClientLog.v(LOG_TAG, "Inside updateStatusIcon, ctiStatusOld:" + ctiConnected);
        if (sServiceInstance != null) {
            // Mirrors the VoIP branch: the temporary flag is consumed once, and when CSTA mode is
            // off the service leaves the foreground and redraws the VoIP icon if VoIP mode is
            // active.
            if (true == MobileClientApp.isCTIRegistrationStatusTempSet) {
                MobileClientApp.isCTIRegistrationStatusTempSet = false;
                if (!DialerUtility.isCSTACallModeActive()) {
                    ClientLog.v(LOG_TAG, "Removing status icon3");
                    if (true == bServiceStartedInForeground) {
                        stopForeground(true);
                        ClientLog.v(LOG_TAG, "stopped foreground");
                    }
                    bServiceStartedInForeground = false;
                    if (DialerUtility.isVoIPCallModeActive()) {
                        updateVoIPStatusIcon(false);
                    }
                }
            } else if (DialerUtility.isCSTACallModeActive()) {
                if (!ctiStatusNew) {
                    ClientLog.v(LOG_TAG, "changing status icon to CTI off ");
                    // The connection-changed flag compares ctiStatusNew with the stored CTI
                    // status, as in the VoIP method.
                    this.changeStatusNotification(R.drawable.ic_stat_notify_voip_off, R.string.app_cti_offline_mode, "default", (ctiStatusNew != ctiConnected));
                } else {
                    ClientLog.v(LOG_TAG, "changing status icon to CTI on ");
                    this.changeStatusNotification(R.drawable.ic_stat_notify_voip_on, R.string.app_cti_online_mode, null, (ctiStatusNew != ctiConnected));
                }
            } else if ((!appInterface.isReadyForCTIMode() || !DialerUtility.isCSTACallModeActive()) && (!DialerUtility.isVoIPCallModeActive())) {
                ClientLog.v(LOG_TAG, "Removing status icon4");
                if (true == bServiceStartedInForeground) {
                    stopForeground(true);
                    ClientLog.v(LOG_TAG, "stopped foreground");
                }
                bServiceStartedInForeground = false;
            }
        }
    }

    public void onDestroy() {
        ClientLog.i(LOG_TAG, "MobileClientService onDestroy");
        // Teardown runs only when onCreate finished and a VoIP interface is still held; the stored
        // service intent is cleared in every case.
        if (bIsInitialized) {
            if (voipInterface != null) {
                if (voipInterface.getActiveCall() == null) {
                    unInitialize();
                } else {
                    unInitialize();
                }
            }
        }
        MobileClientApp.setQuatezoServiceIntent(null);
    }

    /**
     * Steps run in a fixed order: release wakelocks, mark VoIP and CTI unregistered, stop the call
     * module, stop network propagation, close the database, cancel notifications, leave the
     * foreground, unregister receivers, clear features, reset static state, clean modules, stop
     * the service and interrupt the monitor thread. An exception skips all remaining steps and is
     * only logged.
     */
    public void unInitialize() {
        try {
            ClientLog.v(LOG_TAG, "unInitialize Start...");
            if (null != sAlarmWakelock) {
                sAlarmWakelock.release();
                sAlarmWakelock = null;
            }
            if (null != sCpuWakelock) {
                sCpuWakelock.release();
                sCpuWakelock = null;
            }
            MobileClientApp.setVoIPRegistrationStatus(false);
            MobileClientApp.setCTIRegistrationStatus(false);
            ClientLog.v(LOG_TAG, "Calling stopCallModule");
            // voipInterface must still be set here; it is nulled further down.
            voipInterface.stopCallModule();
            NetworkAvailability.stopPropagate();
            MobileClientApp.getInstance().closeDataBase();
            LocalNotificationManager localNotificationManager = LocalNotificationManager.getInstance();
            localNotificationManager.cancelAll();
            if (true == bServiceStartedInForeground) {
                stopForeground(true);
                bServiceStartedInForeground = false;
                ClientLog.v(LOG_TAG, "stopped foreground on destoy");
            }
            if (sScreenReceiver != null) {
                unregisterReceiver(sScreenReceiver);
                sScreenReceiver = null;
            }
            if (null != bluetoothTurnedOnOff) {
                unregisterReceiver(bluetoothTurnedOnOff);
            }
            featureInterface.clearUserFeatureAvailabilities();
            // Once cleared, isReady returns false and both status icon methods stop acting.
            sServiceInstance = null;
            voipInterface = null;
            sAlarmWakelock = null;
            bIsInitialized = false;
            // cleanAllModules also drops the singleton, so the next getModuleManager builds new
            // interface instances.
            moduleManager = ModuleManager.getModuleManager();
            if (null != moduleManager) {
                moduleManager.cleanAllModules();
            }
            moduleManager = null;
            if (null != MobileClientApp.getQuatezoServiceIntent()) {
                ClientLog.v(LOG_TAG, "Stop Service..");
                stopService(MobileClientApp.getQuatezoServiceIntent());
            }
            // Interrupts the looper thread created by startVoipMonitor and clears the field.
            if (thread != null) {
                thread.interrupt();
                thread = null;
            }
            ClientLog.v(LOG_TAG, "unInitialize Stop...");
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "Error in unInitialize");
            ClientLog.e(LOG_TAG, "" + e.getMessage());
        }
        return;
    }

    private static final String LOG_TAG = MobileClientService.class.getSimpleName();

    @SuppressLint("NewApi")
    private void changeStatusNotification(final int drawableResource, final int textResource, final String via, final boolean bConnectionChanged) {
        // The notification service is obtained through the static instance, which must be set;
        // otherwise the method returns after logging.
        MobileClientService mobileClientService = MobileClientService.getInstance();
        NotificationManager notificationManager = (NotificationManager) mobileClientService.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null == notificationManager) {
            ClientLog.e(LOG_TAG, "cannot get NOTIFICATION_SERVICE");
            return;
        }
        String channelId = CALL_CHANNEL_ID;
        // On Android O and later the channel is created on each call with low importance, no sound
        // and no badge; creating a channel whose ID already exists does not replace its settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String appName = mobileClientService.getString(R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_DEFAULT);
            // Configure the notification channel.
            notificationChannel.setDescription(appName + " call channel");
            notificationChannel.setSound(null, null);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        String sTitle = getString(R.string.app_name);
        String sStatus = getString(textResource);
        // The tap target is the tablet or phone main activity, chosen by AppUtility.isTablet.
        Class<?> intentClass = AppUtility.isTablet() ? MainTabletActivity.class : MainPhoneActivity.class;
        Intent killIntent = new Intent(this, intentClass);
        if (via!=null) {
            killIntent.putExtra("via", via);
        }
        killIntent.putExtra("parent", "Login");
        killIntent.putExtra("action", "default");
        // CLEAR_TOP brings an existing instance of the activity forward and finishes the
        // activities above it.
        killIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // on each call.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, killIntent, AndroidSystem.addMutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        Notification notification = new NotificationCompat.Builder(this).setContentTitle(getString(R.string.app_name)).setContentText(getString(textResource)).setSmallIcon(drawableResource).setBadgeIconType(Notification.BADGE_ICON_NONE).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setContentIntent(contentIntent).setChannelId(channelId).build();
        // The first notification puts the service in the foreground. Later calls only re-post it,
        // and only when the connection status changed, so the same status is not re-announced.
        if (false == bServiceStartedInForeground) {
            startForeground(MC_NOTIFICATION_ID, notification);
            ClientLog.v(LOG_TAG, "started in foreground");
            bServiceStartedInForeground = true;
        } else {
            if (bConnectionChanged) {
                notificationManager.cancel(MC_NOTIFICATION_ID);
                notificationManager.notify(MC_NOTIFICATION_ID, notification);
            }
        }
    }
}
