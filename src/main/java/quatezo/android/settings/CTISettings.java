/*
 * Shows the CTI settings screen as a list fragment with two rows, the controlled device and the
 * CTI setting itself. Each onResume rebuilds the row list and a custom adapter that inflates a
 * layout per row. The device row reads the saved device index from the "MCVoIPSettings"
 * preferences and shows its name through SettingsView.cstaContolledDevices. Tapping that row opens
 * a single-choice dialog, where a choice is only logged before the dialog closes. The options menu
 * comes from R.menu.ctisettings, and the home item pops the fragment back stack.
 */
package quatezo.android.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;

import quatezo.android.app.ClientLog;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;

public class CTISettings extends ListFragment implements ActionBar.OnNavigationListener
{
    /* Define Tag for the class to be used in logs. */
    private static final String LOG_TAG = "CTISettings";


    /**
     * Backing data for the adapter; it is cleared before each refill, so repeated resumes do not
     * duplicate rows.
     */
    private ArrayList<String> ctiSettingsList = new ArrayList<>();

    public CTISettings()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        /**
         * Call this to enable fragment callbacks to be invoked for populating menu options.
         */
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.ctisettingslayout, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ClientLog.v(LOG_TAG, "onResume");
        getActivity().setTitle(R.string.title_cti_settings);

        // Rebuilding here on every resume makes the device description reflect the latest saved
        // preference.
        displayCTISettings();
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ClientLog.v(LOG_TAG, "onDestroy");
    }

    private void displayCTISettings()
    {
        ListView listView = getListView();
        // The list stays disabled while the adapter and click listener are replaced, and is
        // enabled again once both are set.
        listView.setEnabled(false);
        ctiSettingsList.clear();
        ctiSettingsList.add(getString(R.string.cti_settings_device));
        ctiSettingsList.add(getString(R.string.cti_settings));

        // getView ignores convertView and inflates a fresh row every time, choosing a header or
        // setting layout from the row's text.
        ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), R.layout.ctisettingsrawlayout, ctiSettingsList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View rowItem = null;
                String displayString = ctiSettingsList.get(position);

                // Any text containing "delimiter" becomes a section header with its click and
                // long-click handling switched off.
                if (displayString.contains("delimiter")) {
                    LayoutInflater vi = (LayoutInflater)getContext()
                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowItem = vi.inflate(R.layout.contactsectionheader,parent,false);
                    // Disable the click / long click listeners to prevent accidental events.
                    rowItem.setOnClickListener(null);
                    rowItem.setOnLongClickListener(null);
                    rowItem.setLongClickable(false);

                    final TextView sectionView = (TextView)rowItem.
                                                 findViewById(R.id.list_item_section_text);
                    // Drops the first nine characters, the length of "delimiter", so a text such
                    // as "delimiterDevices" shows as "Devices".
                    sectionView.setText(displayString.substring(9, displayString.length()));

                } else {
                    LayoutInflater vi = (LayoutInflater)getContext()
                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowItem = vi.inflate(R.layout.ctisettingsrawlayout,parent,false);
                    ImageView img = (ImageView) rowItem.findViewById(R.id.ctisettingsRowImage);

                    final TextView text = (TextView) rowItem.findViewById(R.id.ctisettingsItem);
                    final TextView desc = (TextView) rowItem.findViewById((R.id.ctisettingsDescription));

                    text.setText(displayString);
                    // Rows are matched against localized resource strings, so the list text and
                    // these checks must come from the same resources.
                    if (displayString.equals(getString(R.string.cti_settings))) {
                        desc.setText(getString(R.string.cti_settings_desc));
                        rowItem.setClickable(true);

                    } else if (displayString.equals(getString(R.string.cti_settings_device))) {
                        // The device row hides its icon and shows the current device name as its
                        // description.
                        img.setVisibility(View.GONE);

                        SharedPreferences settings = getActivity().getSharedPreferences("MCVoIPSettings",
                                                     Activity.MODE_PRIVATE);

                        // The key is prefixed with the SIP URI so each account keeps its own
                        // device index; 0 is used when none is stored.
                        int position2 = settings.getInt(UserInfo.getSipUri()+"cstaDevice", 0);

                        ClientLog.v(LOG_TAG,"ControlledDevice : "+position2);

                        desc.setText(SettingsView.cstaContolledDevices.getDeviceName(position2));
                    }
                }
                return rowItem;
            }
        };

        listView.setAdapter(adapter);

        listView.setEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The clicked row is identified by its displayed text rather than by its position.
                TextView selected = (TextView) view.findViewById(R.id.ctisettingsItem);
                String display_text = selected.getText().toString();

                if (display_text.equals(getString(R.string.cti_settings_device))) {
                    ClientLog.v(LOG_TAG, "onItemClick cti devices");
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.cti_settings_select_device));

                    // The dialog offers a single entry, the name of device index 0.
                    final CharSequence [] items = {SettingsView.cstaContolledDevices.getDeviceName(0)};

                    SharedPreferences settings = getActivity().getSharedPreferences("MCVoIPSettings",
                                                 Activity.MODE_PRIVATE);

                    // The preselected index comes from the plain "cstaDevice" key, defaulting to
                    // 0.
                    final int checkedItem = settings.getInt("cstaDevice", 0);

                    ClientLog.d(LOG_TAG, "Current controlled device:" + items[checkedItem]);

                    builder.setSingleChoiceItems(items, checkedItem,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int item)
                                {
                                    // A different choice is only logged; the dialog is dismissed
                                    // either way and no preference is written here.
                                    if (checkedItem != item) {
                                        ClientLog.d(LOG_TAG, "New Device :" + items[item]);
                                    }
                                    dialog.dismiss();
                                }
                            });

                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Cancel only logs; the dialog closes as usual for an AlertDialog
                            // button.
                            ClientLog.d(LOG_TAG, "Clicked on Cancel :");
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        ClientLog.v(LOG_TAG, "onCreateOptionsMenu");
        // The activity's inflater is used instead of the inflater parameter, and that same
        // inflater is passed on to super.
        MenuInflater menuInflater = getActivity().getMenuInflater();

        menuInflater.inflate(R.menu.ctisettings, menu);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        ClientLog.v(LOG_TAG, "onPrepareOptionsMenu");
        SharedPreferences settings = getActivity().getSharedPreferences("MCVoIPSettings",Activity.MODE_PRIVATE);

        // Reads the per-account "csta" flag, default false; it is only logged and does not change
        // the menu.
        boolean currentStatus = settings.getBoolean(UserInfo.getSipUri() + "csta", false);

        ClientLog.v(LOG_TAG,"CTI Current Status : " + currentStatus);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        ClientLog.v(LOG_TAG, "onOptionsItemSelected");
        super.onOptionsItemSelected(item);

        if (item.getItemId() == android.R.id.home)
        {
            // The home (up) item pops the back stack; the method returns true for every item, so
            // all items are reported as handled.
            getFragmentManager().popBackStack();
        }

        return true;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId)
    {
        // Returning false declines every action-bar navigation selection.
        return false;
    }
}
