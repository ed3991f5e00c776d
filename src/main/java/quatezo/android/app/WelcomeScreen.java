/*
 * Works as the launch screen. It reads the starting intent and chooses a route: shared text or
 * files, a dial or view link, a notification action, or launch extras. For shared files it copies
 * each one into the local file cache. Many routes set mAction and attachment lists and go straight
 * to the phone or tablet main activity. Otherwise it shows the welcome layout and either requests
 * an attach or schedules the login screen. MyAttachListener is registered in onCreate and removed
 * in onDestroy, and it turns the attach result into opening the main activity, an alert, or the
 * login screen followed by a detach.
 */
package quatezo.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.databinding.Observable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.UUID;

import quatezo.android.app.commmuni5.R;
import quatezo.android.filecache.InstantMessagingFileCache;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.service.PalServiceListener;
import quatezo.android.util.Utilities;

public class WelcomeScreen extends Activity {
    private static final String LOG_TAG = "WelcomeScreen";
    private static final int DELAY_TO_LOGIN = 1200;    // ms before the login screen is shown
    /**
     * Milliseconds before the main activity opens when the attach step is skipped on the normal
     * welcome path (attachAndStartMainActivity with useDelay true).
     */
    private static final int DELAY_TO_MAIN = 50;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no welcome
     * screen is alive.
     */
    private static WelcomeScreen instance;
    /**
     * Kept in a field so onDestroy removes the same callback object it registered with the app
     * state machine.
     */
    private Observable.OnPropertyChangedCallback mAppStateListener;
    /**
     * Non-null only while the delayed login runnable is pending; the runnable clears it after it
     * starts the login screen.
     */
    private Handler mDelayedHandler = null;

    /**
     * Sent to the main activity as the "action" extra. Values set here are "default", "sms",
     * "uri", "dial-<number>", "missedCall", "chat-<jid>", or whatever the launch extras carry.
     */
    private String mAction = "default";
    /**
     * Parallel lists: entry i of mAttachments is text when mAttachmentTypes has "TEXT" at i, or an
     * absolute file path when it has "FILE". Both stay null unless the intent is a SEND action,
     * and then null extras are passed on.
     */
    private ArrayList<String> mAttachments = null;
    private ArrayList<String> mAttachmentTypes = null;

//region Activity method overrides

    public void onCreate(Bundle savedInstanceState) {
        // Routes are tried in order: SEND, then DIAL or VIEW, then notification actions, then
        // extras, then the welcome layout. Each route that handles the launch returns early, so
        // the layout is inflated only when none of them did.
        ClientLog.v(LOG_TAG, "WelcomeScreen onCreate");
        super.onCreate(savedInstanceState);
        // Assigned before any early return, so getInstance still works for a screen that forwards
        // at once and finishes.
        instance = this;
        this.setTheme(AppUtility.getTheme());

        Utilities.setRequestedOrientation(this);

        // Registered before any ATTACH_REQUIRED event is sent below, so a fast attach result
        // cannot be missed.
        mAppStateListener = new MyAttachListener();
        MobileClientApp.getAppStateMachine().addOnPropertyChangedCallback(mAppStateListener);

        // Get intent and action
        Intent intent = getIntent();
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                mAttachments = new ArrayList<>();
                mAttachmentTypes = new ArrayList<>();
                ClientLog.i(LOG_TAG, "onCreate with SEND action=" + intent.getAction() + " data=" + intent.getData());
                String sms = null;
                ClipData uris = intent.getClipData();
                String completePathFileName = null;
                if (uris != null) {
                    for (int i = 0; i < uris.getItemCount(); i++) {
                        // An item that carries text is never also copied as a file. sms ends up
                        // holding the text of the last such item.
                        if (uris.getItemAt(i).getText() != null) {
                            sms = uris.getItemAt(i).getText().toString();
                            mAttachments.add(sms);
                            mAttachmentTypes.add("TEXT");
                        } else if (uris.getItemAt(i).getUri() != null && Permissions.canAccessStorage()) {
                            try {
                                // Every item uses the MIME type at index 0 of the clip
                                // description.
                                String contentType = uris.getDescription().getMimeType(0);

                                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
                                ClientLog.i(LOG_TAG, "action " + action + " index=" + i + " mimeType=" + contentType + " extension=" + extension);
                                // Fallback when the MIME type has no known extension. For example,
                                // "video/x" or "application/x" gets "mp4", and "image/x" gets
                                // "jpeg".
                                if (extension == null) {
                                    if (contentType.startsWith("video") || !contentType.startsWith("image")) {
                                        // default for video and other non-image content
                                        extension = "mp4";
                                    } else {
                                        // default for images
                                        extension = "jpeg";
                                    }
                                }
                                InputStream is = getContentResolver().openInputStream(uris.getItemAt(i).getUri());
                                // copy the shared content to a uniquely named local file
                                File file = new InstantMessagingFileCache(WelcomeScreen.this).createLocalFile(new File(UUID.randomUUID().toString() + "." + extension).getName());
                                completePathFileName = file.getAbsolutePath();

                                OutputStream output = new FileOutputStream(completePathFileName);

                                // Copies in 1024-byte chunks until read returns -1 at the end of
                                // the stream.
                                byte[] buffer = new byte[1024];
                                int bytesRead;
                                while ((bytesRead = is.read(buffer)) != -1) {
                                    output.write(buffer, 0, bytesRead);
                                }
                                output.flush();
                                output.close();
                                // The path is added to the lists only after the whole copy has
                                // been written and closed.
                                mAttachments.add(completePathFileName);
                                mAttachmentTypes.add("FILE");
                            } catch (FileNotFoundException e) {
                                // On failure the path is cleared and nothing is added to the
                                // lists. The "uri" route below therefore depends on whether the
                                // last attempted copy succeeded.
                                completePathFileName = null;
                                e.printStackTrace();
                            } catch (IOException e) {
                                completePathFileName = null;
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Text takes priority: if any text item was found, the action is "sms" even when
                // files were also copied, and both lists still carry everything. With neither,
                // control falls through to the extras handling below.
                if (sms != null) {
                    mAction = "sms";
                    // The VoIP service is initialised before the main activity opens, because
                    // these routes skip the attach flow.
                    MobileClientApp.initVoipService();
                    startMainActivity();
                    return;
                } else if (completePathFileName != null) {
                    mAction = "uri";
                    MobileClientApp.initVoipService();
                    startMainActivity();
                    return;
                }
            } else if (action.equals(Intent.ACTION_DIAL) || action.equals(Intent.ACTION_VIEW)) {
                ClientLog.i(LOG_TAG, "onCreate with DIAL/VIEW action=" + intent.getAction() + " data=" + intent.getData());
                String number;
                // The data string is URL-decoded and any leading "tel:" is removed. For example,
                // "tel:%2B4112" decodes to "tel:+4112" and becomes "+4112".
                String data = intent.getDataString();
                if (data != null) {
                    try {
                        number = URLDecoder.decode(data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        number = null;
                        ClientLog.e(LOG_TAG, "onCreate: unsupported encoding exception for " + number + e.getMessage());
                    } catch (NullPointerException e) {
                        number = null;
                        ClientLog.e(LOG_TAG, "onCreate: null pointer exception for " + number + e.getMessage());
                    }
                } else {
                    number = null;
                }
                if (number != null) {
                    number = number.replaceFirst("^tel:", "").trim();
                    ClientLog.i(LOG_TAG, "onCreate dial number " + number);
                    if (number.length() > 0) {
                        // The dial route is taken only when the account can attach and this is not
                        // the first attach. Otherwise the number is dropped and normal startup
                        // continues.
                        if (UserInfo.canAttach() && !ServerInfo.isFirstAttach()) {
                            mAction = "dial-" + number;
                            startMainActivity();
                            return;
                        }
                    }
                }
            } else {
                ClientLog.i(LOG_TAG, "onCreate with action=" + action + " data=" + intent.getData());
                // Uses substring matching, so any action name containing one of these tokens maps
                // to "missedCall".
                if (action.contains("NOTIFY_MISSED") || action.contains("NOTIFY_FAX") || action.contains("NOTIFY_VOICEMAIL")) {
                    mAction = "missedCall";
                    startMainActivity();
                    return;
                }
            }
        }

        // Reached after an intent action that was not handled, or when there is no action at all.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                ClientLog.i(LOG_TAG, "onCreate with key=" + key + " value=" + String.valueOf(bundle.get(key)));
            }
            // A non-empty "dial" extra places the call through the dialer module and finishes
            // without showing any screen.
            String dialNumber = bundle.getString("dial");
            if (dialNumber != null && !dialNumber.isEmpty()) {
                ModuleManager.getModuleManager().getDialerInterface().placeCall(dialNumber, false);
                finish();
                return;
            }
            // Replaces any mAction set earlier that did not return. A missing "action" extra
            // resets it to "default".
            mAction = bundle.getString("action");
            if (mAction == null) {
                mAction = "default";
            } else {
                ClientLog.v(LOG_TAG, "onCreate setting mAction=" + mAction);
                if (UserInfo.canAttach() && !ServerInfo.isFirstAttach()) {
                    // An attach is requested only when the app is neither attached nor pending and
                    // the network is up. The main activity opens straight away either way, without
                    // waiting for the result.
                    if (!MobileClientApp.getAppStateMachine().isAttachedOrPending() && UserInfo.isNetworkAvailable(this)) {
                        ClientLog.d(LOG_TAG, "onCreate start attach");
                        MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.ATTACH_REQUIRED);
                    }
                    startMainActivity();
                    return;
                }
            }

            // The chat route is reached only when there is no "action" extra or the account cannot
            // attach yet. It attaches without a progress bar and with no delay.
            if (bundle.getString("messageType", "").equalsIgnoreCase("chat")) {
                String jid = bundle.getString("fromJID", "");
                if (jid.length() > 0) {
                    ClientLog.i(LOG_TAG, "onCreate started from FCM chat notification");
                    mAction = "chat-" + jid;
                    attachAndStartMainActivity(null, false);
                    return;
                } else {
                    ClientLog.e(LOG_TAG, "onCreate got messageType chat without fromJID");
                }
            }
        } else {
            ClientLog.v(LOG_TAG, "onCreate without args");
        }

        setContentView(R.layout.welcomescreen);

        RelativeLayout layout;
        ImageView mImage;

        ProgressBar progressBar;
        // Picks the progress bar and background for each build flavour. The first two branches
        // only select the standard progress bar and leave the layout's default visibility as it
        // is.
        if (getString(R.string.oem_name).equals("telesag") ||
                getString(R.string.oem_name).equals("telesag_beta") ||
                AppUtility.isVTX() ||
                AppUtility.isVTXPhone() ||
                AppUtility.isYuutel() ||
                AppUtility.isJetnet() ||
                AppUtility.isOrakom() ||
                AppUtility.isTma() ||
                AppUtility.isAfinnaOne() ||
                AppUtility.isEcotel() ||
                AppUtility.isNetplus() ||
                AppUtility.isIpTelecom()) {
            progressBar = (ProgressBar) findViewById(R.id.welcomeProgressBar);
        } else if (getString(R.string.oem_name).equals("slc")) {
            progressBar = (ProgressBar) findViewById(R.id.welcomeProgressBar);
        } else if (AppUtility.isUC1000() || AppUtility.isTablet() || AppUtility.isOneNumber()) {
            progressBar = (ProgressBar) findViewById(R.id.dynamicWelcomeScreenProgressBar);
            layout = (RelativeLayout) (findViewById(R.id.dynamicWelcomeScreen));
            layout.setVisibility(View.VISIBLE);
            mImage = (ImageView) (findViewById(R.id.welcomeBackground));
            mImage.setVisibility(View.GONE);

            if (AppUtility.isOneNumber()) {
                layout.setBackgroundResource(R.drawable.welcomemcontrol);
            }

            if (AppUtility.isGrandstream()) {
                View greeting = findViewById(R.id.welcome_logo);
                if (greeting != null)
                    greeting.setVisibility(View.GONE);
            }
        } else {
            progressBar = (ProgressBar) findViewById(R.id.welcomeProgressBar);
            layout = (RelativeLayout) (findViewById(R.id.dynamicWelcomeScreen));
            layout.setVisibility(View.GONE);
            mImage = (ImageView) (findViewById(R.id.welcomeBackground));
            mImage.setVisibility(View.VISIBLE);
            // Landscape uses FIT_CENTER to keep the image's aspect ratio; portrait uses FIT_XY to
            // stretch it to fill the screen. onConfigurationChanged applies the same rule.
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                mImage.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }

        // For this build, a deskphone type other than 1 or 2 shows a non-cancelable dialog whose
        // OK quits the app. Returning here means neither attach nor login is started.
        if (getString(R.string.oem_name).equals("grandstream") &&
                MobileClientApp.getDeskphone().getType() != 1 &&
                MobileClientApp.getDeskphone().getType() != 2) {
            AlertDialog alert = new AlertDialog.Builder(this, AppUtility.getDialogTheme()).setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.grandstream_message))
                    .setCancelable(false).setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            MobileClientApp.quit();
                        }
                    }).setIcon(R.drawable.icon).create();
            alert.show();
            return;
        }

        // An attachable account with a previous attach goes to the attach path. Any other case
        // must log in first.
        if (UserInfo.canAttach() && !ServerInfo.isFirstAttach()) {
            attachAndStartMainActivity(progressBar, true);
        } else {
            ClientLog.d(LOG_TAG, "onCreate cannot attach, need to login first");

            // Stops a second login runnable from being scheduled while one is still pending.
            if (mDelayedHandler != null) {
                ClientLog.d(LOG_TAG, "onCreate delayed handler pending");
                return;
            }

            mDelayedHandler = new Handler();
            Runnable mRunnable = new Runnable() {
                public void run() {
                    ClientLog.d(LOG_TAG, "onCreate start login now");
                    startLoginActivity(null);
                    mDelayedHandler = null;
                }
            };

            // LOGIN_REQUIRED is sent at once, and the login screen follows after DELAY_TO_LOGIN.
            MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.LOGIN_REQUIRED);
            // Integer division, so 1200 / 1000 logs "1 second".
            ClientLog.d(LOG_TAG, "onCreate start login in " + (DELAY_TO_LOGIN) / 1000 + " second");
            mDelayedHandler.postDelayed(mRunnable, DELAY_TO_LOGIN);
        }
    }


    public void onConfigurationChanged(Configuration newConfig) {
        ClientLog.v(LOG_TAG, "WelcomeScreen onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // The builds matched first in onCreate never touch the background image, so they skip the
        // rescale.
        if (getString(R.string.oem_name).equals("telesag") || getString(R.string.oem_name).equals("telesag_beta"))
            return;

        ImageView mImage = (ImageView) (findViewById(R.id.welcomeBackground));
        // findViewById returns null when the welcome layout was never inflated.
        if (mImage == null)
            return;

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            mImage.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so the user cannot leave the launch screen with it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onResume() {
        super.onResume();
        ClientLog.d(LOG_TAG, "WelcomeScreen onResume");
    }

    public void onPause() {
        ClientLog.d(LOG_TAG, "WelcomeScreen onPause");
        super.onPause();
    }

    public void onDestroy() {
        ClientLog.d(LOG_TAG, "WelcomeScreen onDestroy");
        MobileClientApp.getAppStateMachine().removeOnPropertyChangedCallback(mAppStateListener);
        mAppStateListener = null;
        instance = null;
        super.onDestroy();
    }

    /**
     * Only logs the "action" extra and removes it from the bundle taken from the new intent. It
     * neither changes mAction nor reroutes.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ClientLog.i(LOG_TAG, "onNewIntent");
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }
        String action = bundle.getString("action");
        if (action == null) {
            return;
        }
        ClientLog.i(LOG_TAG, "onNewIntent action=" + action);
        bundle.remove("action");
    }
//endregion

    public static WelcomeScreen getInstance() {
        // May return null when no welcome screen exists.
        return instance;
    }

    /**
     * When not attached and the network is up, it shows the progress bar (if one is given) and
     * requests an attach; MyAttachListener handles the result. Otherwise, whether already attached
     * or offline, it initialises VoIP and opens the main activity, after DELAY_TO_MAIN when
     * useDelay is set.
     */
    private void attachAndStartMainActivity(ProgressBar bar, boolean useDelay) {
        ClientLog.i(LOG_TAG, "attachAndStartMainActivity");

        if (!MobileClientApp.getAppStateMachine().isAttached() && UserInfo.isNetworkAvailable(this)) {
            ClientLog.d(LOG_TAG, "onCreate start attach");
            if (bar != null)
                bar.setVisibility(View.VISIBLE);
            MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.ATTACH_REQUIRED);
        } else {
            ClientLog.d(LOG_TAG, "onCreate start home activity");

            MobileClientApp.initVoipService();

            if (useDelay)
                startMainActivityDelayed(DELAY_TO_MAIN);
            else
                startMainActivity();
        }
    }

    /**
     * Passes the stored user name, password and server URI, plus an optional error message, to the
     * login screen. It then finishes so the welcome screen leaves the back stack.
     */
    private void startLoginActivity(String errorMsg) {
        ClientLog.v(LOG_TAG, "WelcomeScreen startLoginActivity");
        Intent data = new Intent(this, Login.class);

        data.putExtra("state", "login");
        data.putExtra("userName", UserInfo.getUsername());
        data.putExtra("password", UserInfo.getPassword());
        data.putExtra("serverUri", ServerInfo.getServerUri());
        if (errorMsg != null) {
            data.putExtra("errorMessage", errorMsg);
        }

        startActivity(data);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    private void startMainActivity() {
        ClientLog.v(LOG_TAG, "WelcomeScreen startMainActivity");
        // Posted to the UI thread because MyAttachListener may call this from the state machine's
        // thread.
        WelcomeScreen.this.runOnUiThread(new Runnable() {
            public void run() {
                Intent data = null;
                // Chooses the tablet or phone main activity. CLEAR_TOP with SINGLE_TOP reuses a
                // running instance instead of stacking a new one.
                if (AppUtility.isTablet()) {
                    data = new Intent(WelcomeScreen.this, MainTabletActivity.class);
                } else {
                    data = new Intent(WelcomeScreen.this, MainPhoneActivity.class);
                }

                data.putExtra("parent", "Login");
                data.putExtra("action", mAction);
                data.putStringArrayListExtra("attachments", mAttachments);
                data.putStringArrayListExtra("attachmentTypes", mAttachmentTypes);
                data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                WelcomeScreen.this.startActivity(data);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }
        });
    }

    private void startMainActivityDelayed(int delay) {
        ClientLog.v(LOG_TAG, "WelcomeScreen startMainActivityDelayed delay=" + delay);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                startMainActivity();
            }
        };

        // The Handler is created on the calling thread's looper; here the caller is onCreate, so
        // the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(r, delay);
    }

    /**
     * Shows a non-cancelable alert from any thread. Its only button opens the login screen with
     * "PLEASE_LOGIN_AGAIN".
     */
    public void showAlert(final int title, final int message) {
        ClientLog.v(LOG_TAG, "Login showAlert");

        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(WelcomeScreen.this, AppUtility.getDialogTheme()).setMessage(getString(message)).setTitle(getString(title))
                        .setPositiveButton(getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface arg0, int arg1) {
                                        startLoginActivity("PLEASE_LOGIN_AGAIN");
                                    }
                                }).setCancelable(false).show();
            }
        });
    }

    /**
     * Bridges the app state machine's property changes to this screen's routing.
     */
    private class MyAttachListener extends Observable.OnPropertyChangedCallback {

        @Override
        public void onPropertyChanged(Observable observable, int i) {
            // Only property id 1 is handled; every other change is ignored.
            if (i != 1) return;
            // The cast holds because this callback is registered only on the app state machine in
            // onCreate.
            AppStateMachine stateMachine = (AppStateMachine) observable;
            // Read on the callback thread before posting, so the runnable works on a fixed copy of
            // the result.
            int attachResult = stateMachine.getAttachResult();
            ClientLog.v(LOG_TAG, "WelcomeScreen onAttachComplete result=" + attachResult);

            WelcomeScreen.this.runOnUiThread(new Runnable() {
                public void run() {
                    // Results 0, 1, 3, 6 and 100 open the main activity and return, which skips
                    // the detach at the end. Every other result falls through to it.
                    switch (attachResult) {
                        case 0:
                        case 1:
                        case 3:
                        case 6:
                        case 100:
                            startMainActivity();
                            return;

                        case 5:
                            showAlert(R.string.login_authentication_alert_title, R.string.login_authentication_failed);
                            break;

                        case 4:
                            // Result 4 shows a toast and opens the login screen at once, without
                            // an alert.
                            Utilities.showToast(R.string.login_web_account_locked);
                            startLoginActivity("PLEASE_LOGIN_AGAIN");
                            break;

                        case 9:
                            showAlert(R.string.login_authentication_alert_title, R.string.license_error_one_device);
                            break;

                        case 8:
                            showAlert(R.string.license_error_title, R.string.license_error_tablet);
                            break;

                        case 7:
                            showAlert(R.string.license_error_title, R.string.feature_warning_text);
                            break;

                        default:
                            ClientLog.e(LOG_TAG, "onAttachComplete: unhandled result=" + attachResult);
                            break;
                    }
                    // attach did not succeed
                    MobileClientApp.sPalService.palDetach(new PalServiceListener());
                }
            });
        }
    }
}
