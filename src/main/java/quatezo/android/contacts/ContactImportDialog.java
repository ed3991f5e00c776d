/*
 * A singleton copies the app's address book into the Android contacts store under one account
 * string, and keeps a second account for bulk test data. It shows a dialog with progress bars and
 * buttons for these jobs. Each job runs on one worker thread at a time, guarded by mThreadRunning,
 * and the worker posts view updates through mHandler. A repeating inexact alarm leads to
 * backgroundTask, which re-imports when isOutdated finds the counts differ. UserInfo's last-import
 * time is set to 0 while an import or removal runs and to the current time when an import
 * completes, and updateAndroidProgress and isOutdated both read it.
 */
package quatezo.android.contacts;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.receivers.AlarmReceiver;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;
import quatezo.android.util.AndroidContacts;
import quatezo.android.util.AndroidSystem;
import quatezo.android.util.GenericListener;
import quatezo.android.util.Utilities;

public class ContactImportDialog {
    private static final String LOG_TAG = ContactImportDialog.class.getSimpleName();
    private final static ContactImportDialog instance = new ContactImportDialog();
    /**
     * 1000 * 3600 * 48 = 172,800,000 ms, which still fits in an int before it is widened to long;
     * it is the repeat interval handed to the alarm manager.
     */
    private final long INTERVAL = 1000 * 3600 * 48;  // 48 hours
    private int mNumberContacts;
    private int mNumberImportedContacts;
    /**
     * The job the worker is running, or NONE once it has finished; it starts as null. closeDialog
     * reads it so that closing the dialog does not cancel a background import.
     */
    private Operation mCurrentOperation;
    /**
     * Set to true only through compareAndSet in startThread, so at most one worker runs. The
     * import and remove loops poll it, so clearing it cancels them at their next check.
     */
    private AtomicBoolean mThreadRunning = new AtomicBoolean(false);
    /**
     * Created in showWithListener, so posted runnables run on that caller's thread; every view
     * change made from the worker goes through it.
     */
    private Handler mHandler;
    private Button mButtonImport;
    private TextView mTextAvailableContacts;
    private TextView mTextImportName;
    private TextView mTextImportPercent;
    private ProgressBar progressBar;
    private TextView mTextImportedContacts;
    private ProgressBar mProgressBarAndroid;
    private AndroidContacts mAndroidContacts;
    private TextView mTextTestContacts;
    private AndroidContacts mAndroidTestContacts;
    private Context mContext;
    private Intent mAlarmReceiverIntent;
    /**
     * Non-null only between showWithListener and closeDialog; isDialogOpen relies on this to
     * decide whether the worker should post view updates.
     */
    private AlertDialog mAlertDialog;

    /**
     * Runs once, when the class initialises the static instance, so the first counts are read at
     * that moment and refreshed later by isOutdated and the other methods.
     */
    private ContactImportDialog() {
        mAndroidContacts = new AndroidContacts("com.teles.c5");
        mAndroidTestContacts = new AndroidContacts("com.teles.debug");
        mNumberContacts = Data.getAddressBook().getContactListRaw().size();
        mNumberImportedContacts = mAndroidContacts.getCount();
        mAlarmReceiverIntent = null;
        mAlertDialog = null;
        ClientLog.i(LOG_TAG, "Android contacts=" + mNumberImportedContacts + " App contacts=" + mNumberContacts);
    }

    public static ContactImportDialog getInstance() {
        return instance;
    }

    /**
     * Returns false when the import setting is off. Otherwise it refreshes both counts, and it
     * returns true only when the app has contacts, the Android count differs, and a day has passed
     * since the last import. Example: a last import at T checked at T+23h gives false, and at
     * T+24h gives true. A stored time of 0 always counts as a day old.
     */
    private boolean isOutdated() {
        if (!UserInfo.isContactImport()) {
            return false;
        }
        mNumberImportedContacts = mAndroidContacts.getCount();
        mNumberContacts = Data.getAddressBook().getContactListRaw().size();
        ClientLog.i(LOG_TAG, "isOutdated: " + mNumberContacts + " vs " + mNumberImportedContacts);
        if (mNumberContacts > 0 && (mNumberContacts != mNumberImportedContacts)) {
            ClientLog.i(LOG_TAG, "lastImport=" + UserInfo.getLastContactImport() + " currentTime=" + System.currentTimeMillis());
            return (UserInfo.getLastContactImport() + DateUtils.DAY_IN_MILLIS <= System.currentTimeMillis());
        }
        return false;
    }

    public int readNumberImportedContacts() {
        mNumberImportedContacts = mAndroidContacts.getCount();   // update value from the Android contacts
        return mNumberImportedContacts;
    }

    public void show(Context context) {
        showWithListener(context, null);
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must be called from
     * such a thread, normally the UI thread. It inflates the layout, wires the buttons to one
     * shared listener and shows the dialog. The listener is invoked from closeDialog only when the
     * close also cancels the worker.
     */
    public void showWithListener(Context context, final GenericListener listener) {
        ClientLog.d(LOG_TAG, "showWithListener: context=" + context + " listener=" + listener);
        mContext = context;
        mHandler = new Handler();
        mNumberContacts = Data.getAddressBook().getContactListRaw().size();
        ClientLog.i(LOG_TAG, "show: Android contacts=" + mAndroidContacts.getCount() + " App contacts=" + mNumberContacts);

        LayoutInflater inflater = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View layout = inflater.inflate(R.layout.contact_import, null);
        progressBar = layout.findViewById(R.id.progressBar);
        progressBar.setIndeterminate(false);
        // Both bars are scaled against the app's contact count, so progress values are contact
        // counts, not percentages.
        progressBar.setMax(mNumberContacts);
        mTextAvailableContacts = layout.findViewById(R.id.textAvailableContacts);
        mTextImportName = layout.findViewById(R.id.textImportName);
        mTextImportPercent = layout.findViewById(R.id.textImportPercent);
        mProgressBarAndroid = layout.findViewById(R.id.progressBarAndroid);
        mProgressBarAndroid.setIndeterminate(false);
        mProgressBarAndroid.setMax(mNumberContacts);
        mTextImportedContacts = layout.findViewById(R.id.textImportedContacts);
        mTextTestContacts = layout.findViewById(R.id.textTestContacts);

        ImportDialogButtonListener buttonListener = new ImportDialogButtonListener();
        mButtonImport = layout.findViewById(R.id.buttonImport);
        mButtonImport.setOnClickListener(buttonListener);
        layout.findViewById(R.id.buttonSync).setOnClickListener(buttonListener);
        layout.findViewById(R.id.buttonDelete).setOnClickListener(buttonListener);
        // The debug row with the test-account buttons and count only appears when this device
        // check passes.
        if (AppUtility.isUC1000()) {
            layout.findViewById(R.id.layoutDebug).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.buttonDump).setOnClickListener(buttonListener);
            layout.findViewById(R.id.buttonAdd1000).setOnClickListener(buttonListener);
            layout.findViewById(R.id.buttonRemove1000).setOnClickListener(buttonListener);
            mTextTestContacts.setText("" + mAndroidTestContacts.getCount());
        }
        // These calls need the views found above and mContext set, so they must stay after the
        // findViewById block and before the dialog is built.
        updateAndroidProgress();  // initialise with 1st iteration
        updateProgress();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AppUtility.getDialogTheme());
        builder.setTitle(mContext.getString(R.string.settings_android_import_contacts));
        builder.setMessage(mContext.getString(R.string.settings_android_import_desc));
        builder.setCancelable(true);
        builder.setView(layout);

        builder.setNegativeButton(context.getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ClientLog.d(LOG_TAG, "onClose");
                        closeDialog(listener);
                    }
                });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                ClientLog.d(LOG_TAG, "onCancel");
                closeDialog(listener);
            }
        });

        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    private boolean isDialogOpen() {
        return mAlertDialog != null;
    }

    /**
     * A background import keeps running after the dialog goes away, while any other job is
     * cancelled by clearing the running flag. The import setting is then derived from the last
     * imported count, so if every contact was removed (count 0) the setting turns off and
     * isOutdated stops requesting imports.
     */
    private void closeDialog(GenericListener listener) {
        if (mCurrentOperation != Operation.IMPORT_BACKGROUND) {
            terminateThread(listener);
        }
        mAlertDialog = null;
        UserInfo.setContactImport(mNumberImportedContacts != 0);
        UserInfo.makePersistant();
        ClientLog.i(LOG_TAG, "closeDialog: import setting " + UserInfo.isContactImport());
    }


    /**
     * mAlarmReceiverIntent doubles as the started flag, so repeated calls are ignored. If Android
     * already holds imported contacts, the import setting is switched on. The first alarm fires 15
     * minutes of elapsed realtime from now, then about every 48 hours. ELAPSED_REALTIME does not
     * wake the device, so a delivery can wait until it is awake.
     */
    public void startBackgroundMonitor() {   // monitor address book changes in the background
        ClientLog.i(LOG_TAG, "startBackgroundMonitor");
        if (mAlarmReceiverIntent != null) {
            ClientLog.w(LOG_TAG, "startBackgroundMonitor: already running");
            return;
        }
        if (mAndroidContacts.getCount() > 0) {
            UserInfo.setContactImport(true);
            UserInfo.makePersistant();
        }
        mAlarmReceiverIntent = new Intent(MobileClientApp.getInstance(), AlarmReceiver.class);
        // The broadcast PendingIntent targets AlarmReceiver with request code 0 and the helper's
        // immutable flag.
        PendingIntent receiver = PendingIntent.getBroadcast(MobileClientApp.getInstance(), 0, mAlarmReceiverIntent, AndroidSystem.addImmutableFlag(0));

        AlarmManager alarmManager = (AlarmManager) MobileClientApp.getInstance().getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 15 * DateUtils.MINUTE_IN_MILLIS, INTERVAL, receiver);
    }

    /**
     * When requests can be sent, the decision waits for LocalPalServiceListener, which gets a
     * fresh address book first; otherwise it decides from the cached one. Stamping the current
     * time when nothing is needed makes isOutdated wait at least another day.
     */
    public void backgroundTask() {  // called from the broadcast receiver
        if (AppUtility.canSendPalRequests()) {
            ClientLog.d(LOG_TAG, "background monitor request address book");
            MobileClientApp.sPalService.palGetAddressBookComplete(new LocalPalServiceListener());
        } else if (isOutdated()) {
            ClientLog.d(LOG_TAG, "background monitor needs import");
            startThread(Operation.IMPORT_BACKGROUND);
        } else {
            ClientLog.d(LOG_TAG, "background monitor nothing to do");
            UserInfo.setLastContactImport(System.currentTimeMillis());
            UserInfo.makePersistant();
        }
    }

    public void startBackgroundThread() {
        startThread(Operation.IMPORT_BACKGROUND);
    }

    public void startSyncThread() {
        startThread(Operation.SYNC);
    }

    public void startDeleteThread() {
        startThread(Operation.REMOVE);
    }

    /**
     * A second call while a worker runs is only logged. The negative button is relabelled on the
     * UI thread because closing the dialog now cancels the job.
     */
    private void startThread(Operation op) {
        if (mThreadRunning.compareAndSet(false, true)) {
            ClientLog.i(LOG_TAG, "start thread");
            if (isDialogOpen() && (mCurrentOperation != Operation.IMPORT_BACKGROUND)) {  // change text to cancel
                mHandler.post(new Runnable() {
                    public void run() {
                        mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(mContext.getString(R.string.cancel));
                    }
                });
            }
            mCurrentOperation = op;
            new Thread(new ImportRunnable(op)).start();
        } else {
            ClientLog.i(LOG_TAG, "thread already running");
        }
    }

    /**
     * Only clears the flag; the worker stops at its next check in the import or remove loop, then
     * still runs its own cleanup at the end of run.
     */
    private void terminateThread(final GenericListener onClose) {
        mThreadRunning.set(false);
        ClientLog.i(LOG_TAG, "terminate thread");
        if (onClose != null) {
            onClose.invoke();
        }
    }

    public boolean isRunning() {
        return mThreadRunning.get();
    }

    private void showImportProgress() {
        mTextAvailableContacts.setVisibility(View.GONE);
        mTextImportName.setVisibility(View.VISIBLE);
        mTextImportPercent.setVisibility(View.VISIBLE);
    }

    private void hideImportProgress() {
        mTextAvailableContacts.setVisibility(View.VISIBLE);
        mTextImportName.setVisibility(View.GONE);
        mTextImportPercent.setVisibility(View.GONE);
    }

    /**
     * Sets the bar to its maximum, since both come from the same app contact count.
     */
    private void updateProgress() {
        progressBar.setProgress(mNumberContacts);
        mTextAvailableContacts.setText(mNumberContacts + " " + mContext.getString(R.string.settings_android_available_contacts));
    }

    /**
     * A positive last-import time means an import finished, so the app count is shown as imported.
     * A time of 0 (import or removal in progress, or cancelled) shows the live
     * mNumberImportedContacts. The button reads re-import once any contact exists in Android.
     */
    private void updateAndroidProgress() {
        if (UserInfo.getLastContactImport() > 0) { // progress after import
            mProgressBarAndroid.setProgress(mNumberContacts);
            mTextImportedContacts.setText(mNumberContacts + " " + mContext.getString(R.string.settings_android_imported_contacts));
        } else {
            mProgressBarAndroid.setProgress(mNumberImportedContacts);
            mTextImportedContacts.setText(mNumberImportedContacts + " " + mContext.getString(R.string.settings_android_imported_contacts));
        }
        mButtonImport.setText(mNumberImportedContacts > 0 ? mContext.getString(R.string.settings_android_reimport) : mContext.getString(R.string.settings_android_import));
    }

    /**
     * Receives the address book requested by backgroundTask and calls the parent first. With the
     * import setting off it does nothing, not even update the timestamp, so a later call
     * re-checks.
     */
    private class LocalPalServiceListener extends PalServiceListener { // intermediate listener call from broadcast
        @Override
        public void onGetAddressBookResponse(ResponseDataList response, boolean complete) {
            super.onGetAddressBookResponse(response, complete);
            ClientLog.d(LOG_TAG, "address book retrieved");
            if (!UserInfo.isContactImport()) {
                return;
            }
            if (isOutdated()) {
                ClientLog.d(LOG_TAG, "background monitor needs import");
                startThread(Operation.IMPORT_BACKGROUND);
            } else {
                ClientLog.d(LOG_TAG, "no import needed");
                UserInfo.setLastContactImport(System.currentTimeMillis());
                UserInfo.makePersistant();
            }
        }
    };

    /**
     * Every button, including dump, is ignored with a toast while any worker runs, background
     * imports included.
     */
    private class ImportDialogButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mThreadRunning.get()) {
                ClientLog.i(LOG_TAG, "button clicked while background import running");
                Utilities.showToast(R.string.settings_android_import_contacts_in_progress);
                return;
            }
            switch (v.getId()) {
                case R.id.buttonImport:
                    startThread(Operation.IMPORT);
                    break;
                case R.id.buttonSync:
                    startThread(Operation.SYNC);
                    break;
                case R.id.buttonDelete:
                    startThread(Operation.REMOVE);
                    break;
                case R.id.buttonDump:
                    AndroidContacts.dump();
                    break;
                case R.id.buttonAdd1000:
                    startThread(Operation.ADDTEST);
                    break;
                case R.id.buttonRemove1000:
                    startThread(Operation.REMOVETEST);
                    break;
                default:
                    ClientLog.e(LOG_TAG, "ImportDialogButtonListener: unknown id=" + v.getId());
            }
        }
    }

    /**
     * NONE marks the idle state that run restores after each job.
     */
    private enum Operation {NONE, SYNC, IMPORT, IMPORT_BACKGROUND, REMOVE, ADDTEST, REMOVETEST};

    private class ImportRunnable implements Runnable {
        private final Operation mOperation;
        private ImportRunnable(Operation op) {
            mOperation = op;
        }

        /**
         * Content observers are unregistered for the whole job, so the bulk writes to Android
         * contacts do not come back as address book change reports; they are registered again
         * after any operation.
         */
        public void run() {
            ClientLog.d(LOG_TAG, "ImportRunnable run started");
            // no address book change reports during import
            MobileClientApp.unregisterLocalContentObservers();
            switch (mOperation) {
                case SYNC:
                    doSync();
                    break;
                case IMPORT:
                case IMPORT_BACKGROUND:
                    // An import replaces rather than merges. Existing imported contacts, judged by
                    // the count cached before the thread started, are removed first.
                    if (mNumberImportedContacts > 0) {
                        doRemove();  // remove old contacts
                    }
                    doImport();
                    break;
                case REMOVE:
                    doRemove();
                    break;
                case ADDTEST:
                    doAddTestContacts();
                    break;
                case REMOVETEST:
                    doRemoveTestContacts();
                    break;
                default:
                    ClientLog.e(LOG_TAG, "unknown operation " + mOperation);
                    break;
            }
            MobileClientApp.registerLocalContentObservers();    // reenable content observers
            // The flag is cleared before the count is refreshed and the views are posted, so
            // isRunning already reads false when the dialog shows the final numbers.
            mThreadRunning.set(false);
            mCurrentOperation = Operation.NONE;
            mNumberImportedContacts = mAndroidContacts.getCount();
            if (isDialogOpen()) {
                mHandler.post(new Runnable() {
                    public void run() {
                        // Checked again inside the runnable because the dialog may close between
                        // posting and running.
                        if (isDialogOpen()) {
                            mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(mContext.getString(R.string.close));
                            updateAndroidProgress();
                        }
                    }
                });
            }
            ClientLog.d(LOG_TAG, "ImportRunnable run ended");
        }

        private void doImport() {
            ClientLog.d(LOG_TAG, "doImport");
            doImportList(Data.getAddressBook().getContactListRaw());
        }

        /**
         * The batch size is max(min(n/20, 50), 20), so it always lies between 20 and 50. For
         * example, n=100 gives min(5,50)=5, raised to 20; n=600 gives 30; n=2000 gives
         * min(100,50)=50. A batch is written when it is full or at the last contact, and the
         * thread pauses 20 ms after each contact that does not trigger a write.
         */
        private void doImportList(List<Contact> contactList) {
            final int listSize = contactList.size();
            ClientLog.d(LOG_TAG, "doImportList size=" + listSize);
            int bulkSize = Math.max(Math.min(listSize/20,50),20);
            ClientLog.d(LOG_TAG, "listSize="+listSize+" bulkSize="+bulkSize);
            // Progress starts at the current Android count, so a sync's additions continue from
            // the contacts already present; after the removal step of an import this is near zero.
            int displaycount = mAndroidContacts.getCount();
            ArrayList<Contact> bulk = new ArrayList<>();
            if (isDialogOpen()) {
                mHandler.post (new Runnable() {
                    public void run () {
                        showImportProgress();
                    }
                });
            }
            // While this is 0, updateAndroidProgress shows the live count and isOutdated treats
            // the import as stale.
            UserInfo.setLastContactImport(0);  // flag import in progress
            UserInfo.makePersistant();
            int listCount = 0;
            for (Contact contact : contactList) {
                // On cancel, the loop stops before the next contact, and contacts gathered in an
                // unwritten batch stay out of Android.
                if (!mThreadRunning.get()) {
                    break;
                }
                displaycount++;
                listCount++;
                final String name = contact.getFullName();
                bulk.add(contact);
                if (bulk.size() == bulkSize || listCount == contactList.size()) {
                    mAndroidContacts.add(bulk);
                    bulk.clear();
                } else {
                    yieldThread(20);
                }
                if (isDialogOpen()) {
                    // A final copy for the posted runnable. Example: 50 shown of 200 app contacts
                    // gives round(0.25 * 100) = 25%.
                    final int showProgress = displaycount;
                    mHandler.post(new Runnable() {
                        public void run() {
                            progressBar.setProgress(showProgress);
                            mTextImportName.setText(name);
                            int percent = Math.round((float) showProgress / mNumberContacts * 100.0F);
                            mTextImportPercent.setText(percent + "%");
                            mNumberImportedContacts = showProgress;
                            updateAndroidProgress();
                        }
                    });
                }
            }
            if (isDialogOpen()) {
                mHandler.post(new Runnable() {
                    public void run() {
                        hideImportProgress();
                        mNumberImportedContacts = mAndroidContacts.getCount();
                        updateAndroidProgress();
                    }
                });
            }
            // Only an import that ran to the end records its time; a cancelled one leaves 0, so a
            // later isOutdated check treats it as due.
            if (mThreadRunning.get()) {
                ClientLog.i(LOG_TAG, "Contact Import finished!");
                UserInfo.setLastContactImport(System.currentTimeMillis());
                UserInfo.makePersistant();
            } else {
                ClientLog.i(LOG_TAG, "Contact Import canceled");
            }
        }

        /**
         * AndroidContacts computes the differences; stale entries are deleted before the missing
         * ones are added through the same batched import path.
         */
        private void doSync() {
            ClientLog.d(LOG_TAG, "doSync: "+mAndroidContacts.getCount());
            AndroidContacts.SyncLists list = mAndroidContacts.calculateSyncLists();
            doRemove(list.delList);
            ClientLog.d(LOG_TAG, "doSync after delete: "+mAndroidContacts.getCount());
            doImportList(list.addList);
            ClientLog.d(LOG_TAG, "doSync after import: "+mAndroidContacts.getCount());
        }

        private void doRemove(ArrayList<String> list) {
            ClientLog.d(LOG_TAG, "doRemove list_size="+list.size());
            mAndroidContacts.removeList(list);
        }

        /**
         * Clears the last-import time, then removes in batches of a tenth of the count taken once
         * at the start; for example, 250 contacts gives a limit of 25, about ten passes. The loop
         * ends when a pass removes nothing or the job is cancelled, and the 20 ms pause only
         * happens while the dialog is open.
         */
        private void doRemove() {
            ClientLog.d(LOG_TAG, "doRemove");
            UserInfo.setLastContactImport(0);
            UserInfo.makePersistant();
            int limit = mAndroidContacts.getCount() / 10;
            while (true) {
                int listCount = mAndroidContacts.removeWithLimit(limit);
                if (listCount <= 0 || !mThreadRunning.get()) {
                    break;
                }
                if (isDialogOpen()) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            mNumberImportedContacts = mAndroidContacts.getCount();
                            updateAndroidProgress();
                        }
                    });
                    yieldThread(20);
                }
            }
            if (isDialogOpen()) {
                mHandler.post(new Runnable() {
                    public void run() {
                        mNumberImportedContacts = mAndroidContacts.getCount();
                        updateAndroidProgress();
                    }
                });
            }
        }
        
        /**
         * Adds a fixed 1000 entries to the test account, then posts the new count to the debug
         * label.
         */
        private void doAddTestContacts() {
            ClientLog.e(LOG_TAG, "doAddTestContacts");
            mAndroidTestContacts.addTests(1000);
            mHandler.post(new Runnable() {
                public void run() {
                    mTextTestContacts.setText(""+mAndroidTestContacts.getCount());
                }
            });
        }

        /**
         * Removes up to 1000 test-account entries through the same limited removal call, then
         * refreshes the debug label.
         */
        private void doRemoveTestContacts() {
            ClientLog.e(LOG_TAG, "doRemoveTestContacts");
            mAndroidTestContacts.removeWithLimit(1000);
            mHandler.post(new Runnable() {
                public void run() {
                    mTextTestContacts.setText(""+mAndroidTestContacts.getCount());
                }
            });
        }

        /**
         * An interrupt only shortens the pause; it is logged and the caller's loop goes on.
         */
        private void yieldThread(int milliseconds) {
            try {
                Thread.sleep(milliseconds);
            } catch (InterruptedException ex) {
                ClientLog.e(LOG_TAG, "sleep interrupted");
            }
        }
    }
}
