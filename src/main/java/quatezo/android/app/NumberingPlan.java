/*
 * Shows a list screen of six numbering-plan settings. Each row shows its label and the value saved
 * in the "MCVoIPAccount" shared preferences, or a grey "optional" placeholder when nothing is
 * saved. Tapping a row opens a numeric input dialog. Saving a changed value stores it through
 * Profile. If Profile reports the account is ready, a running VoIP account is disabled and the
 * VoIP interface is fetched from ModuleManager. The list is then redrawn. An on/off switch in the
 * options menu flips the numbering plan status and runs the same disable-and-fetch step.
 */
package quatezo.android.app;

import SelbeBex.api.PalApi;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

import quatezo.android.app.commmuni5.R;

import org.w3c.dom.Document;

public class NumberingPlan extends ListActivity
{
	/**
	 * Public static handle to the most recently created instance, assigned in onCreate.
	 */
	public static NumberingPlan profile = null;
	public static final String LOG_TAG = "NUMBERING_PLAN";
	Bundle bundle;
	Document document;

	/** Global error message. */
	String GlobalError;
	private ToggleButton mStatusToggleButton;
	private CompoundButton mStatusSwitchButton;
	PalApi sPbx = null;
	private AlertDialog voipAccountAlertDialog;
	/**
	 * Backing list shared by the adapter and its getView. Row positions follow the order in which
	 * displayNumberingPlanPage adds the labels.
	 */
	private ArrayList<String> NumberingPlanList = new ArrayList<String>();
	/** Adapter for the numbering plan list. */
	ArrayAdapter<String> numberPlanArrayAdapter;
	public String contactPictureData = "";
	
	public AppInterface mIApp = null;
	String domainDescription;

	/**
	 * Called when the activity is first created. This is where you should
	 * initialize members of the activity
	 * 
	 * @param Bundle
	 *            savedInstanceState
	 * @return none
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ClientLog.v(LOG_TAG, "oem name:" + getString(R.string.oem_name));

		setContentView(R.layout.voipaccountnumberingplan);
		
		sPbx = MobileClientApp.getPalApi();
		
		// Publishes this activity through the static field only after the layout and PalApi are
		// set up.
		profile = this;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		setTitle(getString(R.string.title_numbering_plan));
		// The whole list is rebuilt on every resume, so values saved elsewhere show up when the
		// screen returns to the front.
		displayNumberingPlanPage();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		ClientLog.v(LOG_TAG, "onPause ");
	}
	
	private void displayNumberingPlanPage()
	{
		ClientLog.d(LOG_TAG,"Inside displayNumberingPlanPage");
		
		ListView listview = getListView();
		// The list stays disabled while its contents and adapter are replaced, and is enabled
		// again once the adapter and click listener are set.
		listview.setEnabled(false);
		
		// Clearing first keeps repeated calls (every resume and every save) from adding the six
		// rows again.
		NumberingPlanList.clear();
		NumberingPlanList.add(getString(R.string.voip_account_numplan_countrycode));
		NumberingPlanList.add(getString(R.string.voip_account_numplan_areacode));
		NumberingPlanList.add(getString(R.string.voip_account_numplan_outsideline));
		NumberingPlanList.add(getString(R.string.voip_account_numplan_exten_length));
		NumberingPlanList.add(getString(R.string.voip_account_numplan_nationalprefix));
		NumberingPlanList.add(getString(R.string.voip_account_numplan_internationalprefix));
		
		// The anonymous adapter inflates a new row on every getView call and does not reuse
		// convertView. A fresh row always starts with the layout's default text colour, so only
		// the placeholder case needs to set a colour.
		listview.setAdapter(numberPlanArrayAdapter = new ArrayAdapter<String>(
				this, R.layout.voipaccountnoplanrowlayout, NumberingPlanList) {
			
			public View getView(int position, View convertView, ViewGroup parent)
			{
				String s = NumberingPlanList.get(position);
				View v;
				TextView tv;
				TextView VoipAccountelementValueTextView;
				// A label containing "delimiter" is drawn as a section header. The header text
				// drops the first 9 characters, which is the length of "delimiter", so
				// "delimiterGeneral" would show "General".
				if (s.contains("delimiter")) {
					LayoutInflater vi = (LayoutInflater) getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.contactsectionheader, null);
					v.setOnClickListener(null);
					v.setOnLongClickListener(null);
					v.setLongClickable(false);
					tv = (TextView) v
							.findViewById(R.id.list_item_section_text);
					tv.setText(s.substring(9, s.length()));

				} else {
					LayoutInflater vi = (LayoutInflater) getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					v = vi.inflate(R.layout.voipaccountnoplanrowlayout, null);

					if (s != null) {

						String VoipAccountElement = s;
						TextView roomItemTextView = (TextView) v
								.findViewById(R.id.voipAccountnumplansettingsItem);
						VoipAccountelementValueTextView = (TextView) v
								.findViewById(R.id.voipAccountnumplansettingsItemValue);
						roomItemTextView.setText(VoipAccountElement);
						// The chain maps each label to its preference key: country code, area
						// code, outside line, extension length, national prefix and international
						// prefix. Each branch uses the same rule: an empty or missing value
						// becomes the optional placeholder in grey.
						if (VoipAccountElement
								.equals(getString(R.string.voip_account_numplan_countrycode))) 
						{
							SharedPreferences voipAccountSharedPref = getSharedPreferences(
									"MCVoIPAccount", MODE_PRIVATE);
							String savedValue = voipAccountSharedPref.getString(
									"voip_num_country_code", "");
							// With no stored value, getString returns the default "". The row then
							// shows the optional text in grey instead of a blank.
							if (savedValue.equals("")) {
								savedValue = getString(R.string.voip_account_optional);
								VoipAccountelementValueTextView
										.setTextColor(getResources().getColor(
												R.color.grey1));
							}

							VoipAccountelementValueTextView
									.setText(savedValue);

						} 
						else if (VoipAccountElement.equals(getString(R.string.voip_account_numplan_areacode))) 
						{
							SharedPreferences voipAccountSharedPref = getSharedPreferences(
									"MCVoIPAccount", MODE_PRIVATE);
							String savedValue = voipAccountSharedPref.getString(
									"voip_num_area_code", "");
							if (savedValue.equals("")) {
								savedValue = getString(R.string.voip_account_optional);
								VoipAccountelementValueTextView
										.setTextColor(getResources().getColor(
												R.color.grey1));
							}
							VoipAccountelementValueTextView
									.setText(savedValue);

						} 
						else if (VoipAccountElement.equals(getString(R.string.voip_account_numplan_outsideline))) 
						{
							SharedPreferences voipAccountSharedPref = getSharedPreferences(
									"MCVoIPAccount", MODE_PRIVATE);
							String savedValue = voipAccountSharedPref.getString(
									"voip_num_outside_line", "");
							if (savedValue.equals("")) {
								savedValue = getString(R.string.voip_account_optional);
								VoipAccountelementValueTextView
										.setTextColor(getResources().getColor(
												R.color.grey1));
							}
							VoipAccountelementValueTextView
									.setText(savedValue);

						} 
						else if (VoipAccountElement
								.equals(getString(R.string.voip_account_numplan_exten_length))) 
						{
							SharedPreferences voipAccountSharedPref = getSharedPreferences(
									"MCVoIPAccount", MODE_PRIVATE);
							String savedValue = voipAccountSharedPref.getString(
									"voip_num_ext_num_length", "");
							if (savedValue.equals("")) {
								savedValue = getString(R.string.voip_account_optional);
								VoipAccountelementValueTextView
										.setTextColor(getResources().getColor(
												R.color.grey1));
							}
							VoipAccountelementValueTextView
									.setText(savedValue);

						} 
						else if (VoipAccountElement
								.equals(getString(R.string.voip_account_numplan_nationalprefix))) 
						{
							SharedPreferences voipAccountSharedPref = getSharedPreferences(
									"MCVoIPAccount", MODE_PRIVATE);
							String savedValue = voipAccountSharedPref.getString(
									"voip_num_national_prefix", "");
							if (savedValue.equals("")) {
								savedValue = getString(R.string.voip_account_optional);
								VoipAccountelementValueTextView
										.setTextColor(getResources().getColor(
												R.color.grey1));
							}
							VoipAccountelementValueTextView
									.setText(savedValue);

						} 
						else if (VoipAccountElement
								.equals(getString(R.string.voip_account_numplan_internationalprefix))) 
						{
							SharedPreferences voipAccountSharedPref = getSharedPreferences(
									"MCVoIPAccount", MODE_PRIVATE);
							String savedValue = voipAccountSharedPref.getString(
									"voip_num_international_prefix", "");
							if (savedValue.equals("")) {
								savedValue = getString(R.string.voip_account_optional);
								VoipAccountelementValueTextView
										.setTextColor(getResources().getColor(
												R.color.grey1));
							}
							VoipAccountelementValueTextView
									.setText(savedValue);
						}
					}
				}
				return v;
			}	 
	
		});
		    listview.setEnabled(true);
			// The row's label and value are read back from its views rather than from
			// NumberingPlanList. The label becomes both the dialog title and the key given to
			// Profile.saveVoipAccountItem.
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View v,final int position, long arg3)
			{
				TextView tv_item = (TextView) v.findViewById(R.id.voipAccountnumplansettingsItem);
				String itemDescription = tv_item.getText().toString();
				TextView VoipAccountelementValueTextView = (TextView) v.findViewById(R.id.voipAccountnumplansettingsItemValue);
				String itemDescriptionValue = null;
				itemDescriptionValue = VoipAccountelementValueTextView.getText().toString();
				ClientLog.d(LOG_TAG, "onItemClick " + itemDescription);
				
				// The placeholder is turned back into "" so the dialog opens empty. It also means
				// the save check compares against "", so pressing Save on an empty field stores
				// nothing.
				if (itemDescriptionValue.equals(getString(R.string.voip_account_optional))) 
				{
                     itemDescriptionValue= "";
				} 
				// The dialog is kept in a field because the input's focus listener in
				// createAlertBox reaches the window through this field. The field must be set
				// before show() gives the input focus.
				voipAccountAlertDialog = createAlertBox(itemDescription,itemDescriptionValue, VoipAccountelementValueTextView);
				voipAccountAlertDialog.show();
			}
			});

	}
	
	/**
	 * Builds, but does not show, the edit dialog. The single-line field is prefilled with
	 * oldValue, asks for a numeric keyboard, and places the cursor at the end of the text.
	 */
	private AlertDialog createAlertBox(final String dialogTitle, final String oldValue,final TextView VoipAccountelementValueTextView) {
		AlertDialog.Builder alertBox;
		alertBox = new AlertDialog.Builder(this);
		alertBox.setTitle(dialogTitle);
		final EditText inputText = new EditText(this);
		inputText.setText(oldValue);
		inputText.setSingleLine(true);
		inputText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
		inputText.setSelection(inputText.getText().length());
												
		inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only a hardware Enter key event hides the keyboard. Returning false lets the
				// normal editor action still run.
				if (event != null&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(v.getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

				}

				return false;
			}
		});

		inputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					// Forces the soft keyboard to stay visible while the dialog's input has focus.
					voipAccountAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

				}
			}
		});

		alertBox.setView(inputText);
		alertBox.setPositiveButton(getString(R.string.save),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {
				String newValue = inputText.getEditableText().toString();
				                // An unchanged value does nothing; the dialog simply closes. For
				                // example, opening a row showing "49" and saving "49" triggers no
				                // save, no account change and no redraw.
				                if (!(newValue.equals(oldValue))) 
				{
					ClientLog.d(LOG_TAG, "Saving new value");
					Profile.saveVoipAccountItem(dialogTitle, newValue);

					// When Profile reports the account is ready, an enabled VoIP account is
					// disabled first. Then the VoIP interface is requested, which the log
					// describes as detaching and reattaching with the new values.
					if (Profile.isReadytoEnableVoipAccount()) 
					{
						if (Profile.getVoIPAccountStatus()) 
						{
							ClientLog.i(LOG_TAG,"Disabling VoIP Account");
							
							Profile.profile.disableVoIPAccount();
						}
						ModuleManager.getModuleManager().getVoipInterface();
						ClientLog.v(LOG_TAG, "Detaching User and attaching with new values");
					}

					setTitle(getString(R.string.title_numbering_plan));
					// Redraws the list so the edited row shows the newly saved value.
					displayNumberingPlanPage();
					
				}

			}
		});

		// Cancel only logs the old value. AlertDialog dismisses itself after either button.
		alertBox.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
			// the dialog closes on its own
			public void onClick(DialogInterface dialog,int whichButton) {
				ClientLog.d(LOG_TAG, "Clicked on Cancel :" + oldValue);
			}
		});

		return alertBox.create();
	}	
	
	/**
	 * Here a key has been pressed.
	 * 
	 * @param int keyCode
	 * @param KeyEvent
	 *            msg
	 * @return boolean
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		// Back closes the screen directly. The Menu key is reported as not handled here so it
		// reaches later key handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
        {
           finish();
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            ClientLog.v(LOG_TAG, "Menu Pressed");
            return false;
        }
        else
        {
            return super.onKeyDown(keyCode, msg);
        }
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		// Below API 14 the options menu is opened by hand when the Menu key is released.
		if ((msg.getAction() == KeyEvent.ACTION_UP)
				&& (keyCode == KeyEvent.KEYCODE_MENU)
				&& (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH))
		{
			openOptionsMenu();
			return true;
		}
		else
		{
			return super.onKeyUp(keyCode, msg);
		}
	}
	
    public boolean onCreateOptionsMenu(Menu menu)
	{
        super.onCreateOptionsMenu(menu);
        ClientLog.v(LOG_TAG, "onCreateOptionsMenu");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.numberingplanmenu, menu);
        return true;
	}
	
    /**
     * Runs each time the menu is prepared. It syncs the action-view switch with
     * Profile.getNumberingPlanStatus and attaches the listener that toggles it. API 14 and up use
     * a CompoundButton; older versions use a styled ToggleButton with empty on and off labels.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
	{
		ClientLog.v(LOG_TAG, "onPrepareOptionsMenu");
		boolean isEnabled = Profile.getNumberingPlanStatus();
		ClientLog.v(LOG_TAG, "Numbering plan previous Status : "+isEnabled);

		if(android.os.Build.VERSION.SDK_INT >= 14)
		{
			mStatusSwitchButton = (CompoundButton) menu.findItem(R.id.numberingplanSwitch) .getActionView();
		    mStatusSwitchButton.setChecked(isEnabled);	    
		    mStatusSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		    {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					ClientLog.d(LOG_TAG, "isChecked: " + isChecked);
					boolean isEnabled = Profile.getNumberingPlanStatus();
					ClientLog.v(LOG_TAG, "Setting numbering plan status to: "+ !isEnabled);
					// The new status is the inverse of the stored status, not isChecked. Each
					// change event flips whatever Profile currently holds.
					Profile.setNumberingPlanStatus(!isEnabled);					
					// Same step as after a save: a ready and enabled account is disabled, then the
					// VoIP interface is requested.
					if (Profile.isReadytoEnableVoipAccount()) {
                     												
						if (Profile.getVoIPAccountStatus()) 
						{
							ClientLog.i(LOG_TAG,"Disabling VoIP Account");

							Profile.profile.disableVoIPAccount();
						}
						
						ModuleManager.getModuleManager().getVoipInterface();
						ClientLog.v(LOG_TAG, "Detaching User and attaching with new values");
						
					}	
				}
			});
		}
		else
		{
			mStatusToggleButton = (ToggleButton) menu.findItem(R.id.numberingplanSwitch).getActionView();
			mStatusToggleButton.setBackgroundResource(R.drawable.bgtoggle); 
			// Empty on and off labels leave only the bgtoggle background to show the state.
			mStatusToggleButton.setTextOff("");
			mStatusToggleButton.setTextOn("");
			mStatusToggleButton.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			mStatusToggleButton.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);				
			mStatusToggleButton.setChecked(isEnabled);
			mStatusToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					boolean isEnabled = Profile.getNumberingPlanStatus();
					ClientLog.v(LOG_TAG, "Setting numbering plan status to: "+ !isEnabled);
					Profile.setNumberingPlanStatus(!isEnabled);
					
				    if (Profile.isReadytoEnableVoipAccount()) {
                     												
						if (Profile.getVoIPAccountStatus()) 
						{
							ClientLog.i(LOG_TAG,"Disabling VoIP Account");

							Profile.profile.disableVoIPAccount();
						}
						
						ModuleManager.getModuleManager().getVoipInterface();
						ClientLog.v(LOG_TAG, "Detaching User and attaching with new values");
						
					}	
					
				}
			});
		}
		
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem mi)
	{
		// The home (up) button closes the screen. Every selection returns true, and any exception
		// is only logged.
		super.onOptionsItemSelected(mi);
			
		try 
		{
			final int selectedKey = mi.getItemId();
			if (selectedKey == android.R.id.home){
	               finish();
	            }
		}
		catch (Exception e) 
		{
			if (e != null && e.getMessage() != null) 
			{
				ClientLog.e(LOG_TAG, "Logout Exception : " + e.getMessage());
			}
			else 
			{
				ClientLog.e(LOG_TAG, "Logout Exception");
			}
		}
		
		return true;
	}
	
}
