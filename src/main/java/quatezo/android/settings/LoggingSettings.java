/*
 * Shows a list of logging options (target, level, export) plus a description row, and on phones an
 * action-bar switch that turns logging on or off. Each onResume rebuilds the rows through
 * displayLoggingSettings. Its click listener opens single-choice dialogs that store the choice,
 * call applyLogConfiguration and rebuild the list. Export zips the logging directory in an
 * AsyncTask and then starts a share chooser for the archive. The progress dialog, the reused toast
 * and checkedItem are fields shared across these callbacks.
 */
package quatezo.android.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import quatezo.android.app.AppInterface;
import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.commmuni5.R;

public class LoggingSettings extends ListFragment implements ActionBar.OnNavigationListener {

    private static final String LOG_TAG = "LOGGING_SETTINGS";


    /**
     * Menu id of the logging on/off switch; onPrepareOptionsMenu finds the item again by this id.
     */
    public static final int MENU_LOG_SWITCH = Menu.FIRST;

    private SwitchCompat mStatusSwitchButton;
    /**
     * Index of the current entry in whichever dialog was built last; both dialog loops overwrite
     * it, and it keeps its previous value if no entry matches the stored setting.
     */
    private int checkedItem;
    /**
     * Row labels backing the adapter; cleared and refilled on every displayLoggingSettings call,
     * so repeated resumes do not add duplicate rows.
     */
    private ArrayList<String> loggingSettingsList = new ArrayList<String>();
    ArrayAdapter<String> loggingSettingsArrayAdapter;
    private AppInterface mIApp = null;
    /**
     * Shown on the UI thread before the zip task starts; onPostExecute cancels it and sets it back
     * to null.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * The archive is written inside the logging directory itself, which is why compressDirectory
     * skips a file named fmcclog.zip so the archive is not added into itself.
     */
    public static final String zipFileName = ClientLog.getLoggingDir() + "/fmcclog.zip";
    /**
     * Name of a file in the logging directory that compressDirectory leaves out of the export
     * archive.
     */
    public static String LOG_PROPERTY_FILENAME = "log4j.properties";
    /**
     * Single toast created in onActivityCreated with empty text; each caller sets the text before
     * show, so repeated messages reuse one toast.
     */
    Toast logginToast = null;

    /**
     * Attaches the given bundle as the fragment arguments before returning the new instance.
     */
    public static LoggingSettings newInstance(Bundle bundle) {
        LoggingSettings loggingSettings = new LoggingSettings();
        loggingSettings.setArguments(bundle);
        return loggingSettings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ClientLog.d(LOG_TAG, "onCreateView()");
        // App interface used later by the dialog handlers and setLogging to re-apply the logging
        // configuration after a change.
        mIApp = ModuleManager.getModuleManager().getAppInterface();

        // Only non-tablet layouts get the action-bar switch menu; on tablets onActivityCreated
        // calls prepareLoggingOptionMenu instead.
        if (AppUtility.isTablet()) {
            setHasOptionsMenu(false);
        } else {
            setHasOptionsMenu(true);
        }

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.title_logging_settings);
        }

        return inflater.inflate(R.layout.loggingsettingslayout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ClientLog.d(LOG_TAG, "onActivityCreated()");

        try {


            // On phones the up arrow is enabled; onOptionsItemSelected handles the home press by
            // popping the fragment back stack.
            if (!AppUtility.isTablet()) {
               ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar == null) {
                    ClientLog.e(LOG_TAG, "LoggingSettings oncreate : getSupportActionBar == null");
                } else {
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                    actionBar.setHomeButtonEnabled(true);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
                getActivity().setTitle(R.string.title_logging_settings);
            }

            else
            {
                prepareLoggingOptionMenu();
            }

            logginToast = Toast.makeText(getActivity().getApplicationContext(), "", Toast.LENGTH_SHORT);


        }
        catch (Exception e)
        {
            // Any setup exception is logged and swallowed, so the fragment still shows its list.
            ClientLog.e(LOG_TAG, "Error in LoggingSettings oncreate :" + e.getMessage());
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        ClientLog.v(LOG_TAG, "onResume");
        // Rebuilding on each resume makes the descriptions reflect settings changed while the
        // fragment was in the background.
        displayLoggingSettings();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ClientLog.d(LOG_TAG, "onDestroy");
    }

    private void displayLoggingSettings() {
        ListView lv = getListView();
        // The list is disabled while its adapter is replaced and re-enabled right after
        // setAdapter.
        lv.setEnabled(false);
        SettingsView.Logging.setLoggingLevelList(false);

        // Insertion order is row order: target, level, export, then a description row that reuses
        // the screen-title string as its label.
        loggingSettingsList.clear();
        loggingSettingsList.add(getString(R.string.logging_settings_target));
        loggingSettingsList.add(getString(R.string.logging_settings_level));
        loggingSettingsList.add(getString(R.string.logging_settings_export));
        loggingSettingsList.add(getString(R.string.title_logging_settings));
        // getView inflates a fresh view for every row and ignores convertView, so no state from
        // one row's view can carry into another.
        loggingSettingsArrayAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.loggingsettingsrawlayout, loggingSettingsList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                String addressText = loggingSettingsList.get(position);
                View mView = null;
                // Labels containing "delimiter" are drawn as section headers with their click and
                // long-click handling removed.
                if (addressText.contains("delimiter")) {
                    LayoutInflater li = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    mView = li.inflate(R.layout.contactsectionheader, null);
                    mView.setOnClickListener(null);
                    mView.setOnLongClickListener(null);
                    mView.setLongClickable(false);

                    final TextView sectionView = (TextView) mView
                            .findViewById(R.id.list_item_section_text);

                    // Section headers show the text after the 9-character "delimiter" prefix
                    sectionView.setText(addressText.substring(9, addressText.length()));

                } else {
                    LayoutInflater li = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    mView = li.inflate(R.layout.loggingsettingsrawlayout, null);
                    // Each normal row hides its image and shows the label with a description
                    // chosen by matching the label text.
                    if (addressText != null) {
                        ImageView img = (ImageView) mView
                                .findViewById(R.id.loggingsettingsRowImage);
                        img.setVisibility(View.GONE);

                        final TextView item = (TextView) mView
                                .findViewById(R.id.loggingsettingsItem);
                        final TextView description = (TextView) mView
                                .findViewById(R.id.loggingsettingsDescription);

                        item.setText(addressText);

                        // The row labelled with the screen title shows only the description text;
                        // its label is hidden, and it is marked clickable so the row handles its
                        // own touches.
                        if(addressText.equals(getString(R.string.title_logging_settings))){
                            item.setVisibility(View.GONE);
                            description.setText(getString(R.string.logging_settings_desc));
                            mView.setClickable(true);
                        }
                        else if (addressText.equals(getString(R.string.logging_settings_target))) {
                            // Target and level descriptions are read from SettingsView each time
                            // the row is bound, so they show the stored values.
                            int iLoggingTarget = SettingsView.getLoggingTarget();
                            ClientLog.v(LOG_TAG, "iLoggingTarget : " + iLoggingTarget);
                            description.setText(SettingsView.Logging
                                    .getLoggingTargetString(iLoggingTarget));
                        } else if (addressText.equals(getString(R.string.logging_settings_level))) {
                            int iLoggingLevel = SettingsView.getLoggingLevel();
                            ClientLog.v(LOG_TAG, "iLoggingLevel : " + iLoggingLevel);
                            description.setText(SettingsView.Logging.getLoggingLevelString(iLoggingLevel));
                        } else if (addressText.equals(getString(R.string.logging_settings_export))) {
                            // The export row has no description line.
                            description.setVisibility(View.GONE);
                        }
                    }

                }
                return mView;
            }
        };
        lv.setAdapter(loggingSettingsArrayAdapter);

        lv.setEnabled(true);
        // The handler reads the row's item TextView text and matches it against the string
        // resources, so actions follow the displayed label rather than the position.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                TextView tview = (TextView) view.findViewById(R.id.loggingsettingsItem);
                String item_logging = tview.getText().toString();
                if (item_logging.equals(LoggingSettings.this
                        .getString(R.string.logging_settings_target))) {
                    ClientLog.v(LOG_TAG, "onItemClick logging_settings_target");
                    FragmentActivity activity =getActivity();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(getString(R.string.logging_settings_targets));

                    // Builds one display string per target id and sets checkedItem to the index
                    // whose id equals the stored target; for example, with three ids where the
                    // second is stored, checkedItem becomes 1.
                    CharSequence[] loggingTargets = new String[SettingsView.Logging.loggingTargetList
                            .size()];
                    for (int i = 0; i < SettingsView.Logging.loggingTargetList.size(); i++) {
                        loggingTargets[i] = SettingsView.Logging
                                .getLoggingTargetString(SettingsView.Logging.loggingTargetList
                                        .get(i));
                        if (SettingsView.Logging.loggingTargetList.get(i) == SettingsView
                                .getLoggingTarget()) {
                            checkedItem = i;
                        }
                    }

                    ClientLog.d(LOG_TAG,
                            "Current logging target:" + loggingTargets[checkedItem]);

                    // Picking a different entry stores the new target, re-applies log
                    // configuration and rebuilds the list; picking the current entry only
                    // dismisses the dialog.
                    builder.setSingleChoiceItems(loggingTargets, checkedItem,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (checkedItem != which) {
                                        ClientLog.d(LOG_TAG,
                                                "New logging target :" + loggingTargets[which]);
                                        SettingsView.setLoggingTarget(SettingsView.Logging.loggingTargetList
                                                .get(which));
                                        mIApp.applyLogConfiguration();
                                        displayLoggingSettings();
                                    }
                                    dialog.dismiss();
                                }
                            });

                    // Cancel only logs; the builder's negative button dismisses the dialog itself.
                    builder.setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ClientLog.d(LOG_TAG, "Clicked on Cancel :");
                                }
                            });

                    AlertDialog alert11 = builder.create();
                    alert11.show();
                } else if (item_logging.equals(LoggingSettings.this
                        .getString(R.string.logging_settings_level))) {
                    ClientLog.v(LOG_TAG, "onItemClick logging_settings_levels");
                    FragmentActivity activity = getActivity();

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(getString(R.string.logging_settings_levels));

                    // Same pattern as the target dialog: one string per level id, with checkedItem
                    // set to the index of the stored level.
                    CharSequence[] loggingLevels = new String[SettingsView.Logging.loggingLevelList
                            .size()];
                    for (int i = 0; i < SettingsView.Logging.loggingLevelList.size(); i++) {
                        loggingLevels[i] = SettingsView.Logging
                                .getLoggingLevelString(SettingsView.Logging.loggingLevelList
                                        .get(i));
                        if (SettingsView.Logging.loggingLevelList.get(i) == SettingsView
                                .getLoggingLevel()) {
                            checkedItem = i;
                        }
                    }

                    ClientLog.d(LOG_TAG,
                            "Current logging level:" + loggingLevels[checkedItem]);

                    builder.setSingleChoiceItems(loggingLevels, checkedItem,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (checkedItem != which) {
                                        ClientLog.d(LOG_TAG,
                                                "New logging level :" + loggingLevels[which]);
                                        // The level is written straight into the "MCVoIPSettings"
                                        // preferences under "loggingLevel"; apply() updates the
                                        // in-memory values at once and writes to disk in the
                                        // background, before applyLogConfiguration and the redraw
                                        // run.
                                        Context context = getActivity();
                                        SharedPreferences sharedPreferences = context
                                                .getSharedPreferences("MCVoIPSettings",
                                                        Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sharedPreferences
                                                .edit();
                                        editor.putInt("loggingLevel",
                                                SettingsView.Logging.loggingLevelList
                                                        .get(which));
                                        editor.apply();
                                        mIApp.applyLogConfiguration();
                                        displayLoggingSettings();
                                    }
                                    dialog.dismiss();
                                }
                            });

                    builder.setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ClientLog.d(LOG_TAG, "Clicked on Cancel :");
                                }
                            });

                    AlertDialog alert11 = builder.create();
                    alert11.show();
                } else if (item_logging.equals(LoggingSettings.this
                        .getString(R.string.logging_settings_export))) {
                    try {
                        // Export starts only when the logging directory exists; otherwise nothing
                        // happens and no message is shown.
                        File f = ClientLog.getLoggingDirFile();
                        if(f.exists()) {
                            // Cancelable progress dialog shown on the UI thread; AsyncCompressTask
                            // dismisses it in onPostExecute.
                            mProgressDialog = ProgressDialog.show(
                                    getActivity(), null, getString(R.string.logging_wait), false, true,
                                    null);
                            // Use AsyncTask to execute the compression in background
                            new AsyncCompressTask().execute(f);
                        }
                    } catch (Exception e) {
                        // Failures while starting the export are logged, with a stack trace when a
                        // message exists, and reported to the user by toast.
                        if (e.getMessage() != null)  {
                            ClientLog.e(LOG_TAG, "Error in zipping :" + e.getMessage());
                            e.printStackTrace();
                        }
                        else {
                            ClientLog.e(LOG_TAG, "Error in zipping");
                        }
                        logginToast.setText(getString(R.string.logging_export_failure));
                        logginToast.show();
                    }
                }
            }
        });
    }

    /**
     * Compresses the log directory in the background and offers the archive for sharing.
     */
    private class AsyncCompressTask extends AsyncTask<File, Void, Boolean> {

        /**
         * Runs off the UI thread: zips the directory and, only on success, builds a content URI
         * for the archive and launches the share chooser from the activity context.
         */
        @Override
        protected synchronized Boolean doInBackground(File... srcDir) {
            ClientLog.i(LOG_TAG, "compress dir " + srcDir[0] + " to file " + zipFileName);

            final Context context = getActivity();
            Boolean success = compressDirectory(srcDir[0], zipFileName);
            if (success) {
                String authority = context.getString(R.string.file_provider);
                String zipPathToReplace = zipFileName.replace(ClientLog.getLoggingDir(), "");

                String newName = "logs" +  zipPathToReplace;
                Uri fileUri = Uri
                        .parse("content://" + authority + "/" + newName);

                // ACTION_SEND with a read-URI grant lets the receiving app open the archive
                // through the content provider; NEW_TASK is set on the inner intent, which the
                // chooser wraps.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("vnd.android.cursor.dir/email");
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        context.getString(R.string.logging_settings_export_log_subject));
                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("finishActivityOnSaveCompleted", true);
                context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.logging_settings_export_via)));

                // True means the archive was written and the chooser started; false makes
                // onPostExecute show the logging_files_are_empty toast.
                return true;
            } else {
                ClientLog.e(LOG_TAG, "Error creating zip file!!");
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread after doInBackground: closes the progress dialog if still
            // present and shows a toast only when the result is false.
            ClientLog.i(LOG_TAG, "zip in background success=" + result);
            if (mProgressDialog != null) {
                mProgressDialog.cancel();
                mProgressDialog = null;
            }

            if (!result) {
                logginToast.setText(MobileClientApp.getInstance().getString(R.string.logging_files_are_empty));
                logginToast.show();
            }
        }
    }

    /**
     * Writes every regular file directly inside srcDir (subdirectories are not descended) as a
     * flat zip entry, skipping the properties file and the archive itself, copying in 1 KB chunks.
     * An existing archive is deleted first; if deletion fails it is only logged and
     * FileOutputStream truncates the file. Returns true once the stream closes, even if no entries
     * were added; any exception, including a null listing, yields false.
     */
    private static boolean compressDirectory(File srcDir, String destZipFile) {
        byte[] buffer = new byte[1024];
        try {
            File file = new File(destZipFile);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (!deleted) {
                    ClientLog.e(LOG_TAG, "could not be deleted");
                }
            }
            String zipFileName = destZipFile;
            FileOutputStream out = new FileOutputStream(zipFileName);
            ZipOutputStream zos = new ZipOutputStream(out);
            File[] files = srcDir.listFiles();
            for (int i = 0; i < files.length; i++) {

                // Both exclusions compare exact file names, so a file named log4j.properties or
                // fmcclog.zip is skipped.
                if (files[i].isFile() && !(files[i].getName().equals(LOG_PROPERTY_FILENAME)
                        || files[i].getName().equals("fmcclog.zip"))) {
                    ClientLog.d(LOG_TAG, "Adding file: " + files[i].getName());
                    FileInputStream in = new FileInputStream(files[i]);
                    zos.putNextEntry(new ZipEntry(files[i].getName()));
                    int len;
                    // read returns -1 at end of file, which ends the loop; only the bytes read in
                    // each pass are written.
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                    zos.closeEntry();
                    in.close();
                }
            }
            zos.close();
            return true;
        } catch (IOException e) {
            ClientLog.d(LOG_TAG, "Error creating zip file : " + e);
            e.printStackTrace();
        } catch (Exception e) {
            if (e.getMessage() != null) {
                ClientLog.e(LOG_TAG, "Error in LoggingSettings zip :" + e.getMessage());
                e.printStackTrace();
            } else {
                ClientLog.e(LOG_TAG, "Error in LoggingSettings zip");
            }
        }
        return false;
    }

    /**
     * The navigation-list callback is not handled here; returning false reports the selection as
     * not consumed.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ClientLog.v(LOG_TAG, "onCreateOptionsMenu");

        // The switch uses the action bar's themed context so it is styled to match the action bar.
        mStatusSwitchButton = new SwitchCompat(((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext());

        // The switch becomes the action view of the MENU_LOG_SWITCH item and is always shown in
        // the action bar.
        MenuItem item = menu.add(Menu.NONE, MENU_LOG_SWITCH, Menu.FIRST + 0, "");
        MenuItemCompat.setActionView(item, mStatusSwitchButton);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        ClientLog.v(LOG_TAG, "onPrepareOptionsMenu");

        // Fetches the switch back from the menu item and re-syncs its state each time the menu is
        // prepared.
        final MenuItem settingOption = menu.findItem(MENU_LOG_SWITCH);
        SwitchCompat loggingSwitch = (SwitchCompat) MenuItemCompat.getActionView(settingOption);
        mStatusSwitchButton = loggingSwitch;
        prepareOptionsMenu(loggingSwitch);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Prepare the option menu.
     *
     * @param loggingSwitch 'SwitchCompat' view.
     */
    public void prepareOptionsMenu(SwitchCompat loggingSwitch) {

        // The checked state is set before the new listener is attached. On the first call no
        // listener exists yet, so the initial setChecked does not reach setLogging; on later calls
        // the previous listener is still attached while setChecked runs.
        final boolean loggingStatus = SettingsView.getLoggingStatus();
        ClientLog.v(LOG_TAG, "Logging Current Status : " + loggingStatus);
        loggingSwitch.setChecked(loggingStatus);
        loggingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                ClientLog.d(LOG_TAG, "isChecked: " + isChecked);
                setLogging(isChecked);
            }
        });
    }

    /**
     * This method is to make log on and off
     *
     * @param enable True will turn on Logging
     */
    private void setLogging(boolean enable) {
        // Stores the flag in the "MCVoIPSettings" preferences. Turning logging on calls deleteLogs
        // before applyLogConfiguration; turning it off leaves the log files untouched here.
        SharedPreferences sharedPreferences = MobileClientApp.getInstance().getSharedPreferences(
                "MCVoIPSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("logging", enable);
        editor.apply();

        if (enable) {
            MobileClientApp.getInstance().deleteLogs();
        }
        mIApp.applyLogConfiguration();

    }

    /**
     * Method is to handle the Options Item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always returns true, so every item is reported as consumed; only the home item acts, by
        // popping the back stack.
        ClientLog.v(LOG_TAG, "onOptionsItemSelected");
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                getFragmentManager().popBackStack();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Prepare update the option menu for tablet.
     */
    private void prepareLoggingOptionMenu() {

        // Returns early when the fragment is not attached; otherwise it only logs.
        if (!isAdded()) {
            return;
        }

        ClientLog.v(LOG_TAG, "prepareLoggingOptionMenu -------");
    }

}
