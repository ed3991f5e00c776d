/*
 * Shows and edits the settings of one rich presence state, picked by the "status" argument: a
 * free-text note, a duration or end date, and unconditional call forwarding (an on/off switch plus
 * a target). onCreateView resolves the state and fills the header, then onResume sets the title
 * and calls displayStatusSettingsList, which builds the rows, the adapter and the click handlers.
 * Every dialog and the switch change the shared mRichPresenceState. For non-Teams states they also
 * write it through Data and UserInfo and send it with palSetOwnPresence; Teams states use
 * palSetTeamsPresenceForwarding instead. onDestroy pushes the final activity and target once more
 * when the network is available.
 */
package quatezo.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import quatezo.android.app.commmuni5.R;
import quatezo.android.contacts.PresenceInfo;
import quatezo.android.datamodel.Announcement;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.MyNumber;
import quatezo.android.datamodel.PresenceDefinitions;
import quatezo.android.datamodel.RichPresenceState;
import quatezo.android.service.PalServiceListener;
import quatezo.android.util.Utilities;

public class RichPresenceSettings extends Fragment {
	final static private String LOG_TAG = RichPresenceSettings.class.getSimpleName();
	
	/**
	 * Each row key is "label.a". The adapter and the item-click handler take the text before the
	 * first "." as the row label and tag, so the ".a" suffix guarantees there is a dot to cut at.
	 */
	private ArrayList<String> statusSettingsList = new ArrayList<String>();
	private View mRootView;
	/**
	 * Static, so it is shared by every instance. CustomTimePickerDialog's constructor sets it, and
	 * timeSetListener clears it after handling one callback.
	 */
	private static boolean timePickerSetFlag;
	/**
	 * Enforced twice, as an input filter on the note editor and as a length check when OK is
	 * pressed.
	 */
	private static final int STATUS_MAX_LENGTH = 254;

	/**
	 * Set through setPopupContainer. On tablets, when it is non-null, the title goes here instead
	 * of to the activity.
	 */
	private PopupContainer mPopupContainer = null;
	/**
	 * Null only when the "status" key is unknown, in which case onResume and onDestroy return
	 * early. Every handler reads and mutates this same object.
	 */
	private RichPresenceState mRichPresenceState = null;
	/**
	 * Recreated on each displayStatusSettingsList call and set to null in onDestroy; only
	 * hasChanged checks it for null.
	 */
	private  ArrayAdapter<String> statusSettingArrayAdapter;
	private  FeatureInterface mIFeatures = null;
   

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ClientLog.d(LOG_TAG, "onCreateView");
		
		setHasOptionsMenu(true);

		mRootView = inflater.inflate (R.layout.presence, container, false);
		mIFeatures = ModuleManager.getModuleManager().getFeatureInterface();
		Bundle bundle = getArguments();
		String key = bundle.getString("status");
		mRichPresenceState = Data.getRichPresenceState(key);
		if (mRichPresenceState == null) {
			ClientLog.e(LOG_TAG, "onActivityCreated: unknown activity " + key);
			this.getActivity().finish();
			return mRootView;
		}

		// For the Teams state, the forwarding flag and target are overwritten with the values held
		// in UserInfo before anything is shown.
		if (key.equals("TEAMS")) {
			mRichPresenceState.cfuIsActive = UserInfo.isTeamsPresenceCFUTargetActive();
			mRichPresenceState.cfuTarget = UserInfo.getTeamsPresenceCFUTarget();
		}

		View headerView = mRootView.findViewById(R.id.headerView);
		headerView.setVisibility(View.VISIBLE);
		ImageView imageView = (ImageView) mRootView.findViewById(R.id.headerImage);
		TextView textView = (TextView) mRootView.findViewById(R.id.headerText);
		imageView.setImageDrawable(mRichPresenceState.getDrawable());
		textView.setText(mRichPresenceState.getDescription());
		
		return mRootView;
	}
	
  	@Override 
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ClientLog.d(LOG_TAG, "onActivityCreated");
	}

	@Override
	public void onResume () {
		super.onResume();
		ClientLog.v(LOG_TAG, "onResume() ");
		
		// Makes the root view focusable and focused so its key listener receives the back key. The
		// listener pops this fragment off the back stack and consumes the event.
		if (isAdded()) {
			this.getView().setFocusableInTouchMode(true);
			this.getView().requestFocus();
			this.getView().setOnKeyListener(new View.OnKeyListener() {			
				@Override
				public boolean onKey(View view, int i, KeyEvent event) {
					if (i == KeyEvent.KEYCODE_BACK) {
						getFragmentManager().popBackStack();
						return true;
					}
					return false;
				}
			});
		}


		if (mRichPresenceState == null) {
			return;
		}

		String title = mRichPresenceState.getDescription();
		
		// A non-empty label replaces the description as the title; for example, label "Lunch" wins
		// over the state's description.
		if (mRichPresenceState.label.length() > 0) {
			title = mRichPresenceState.label;
		}

		if (AppUtility.isTablet() && mPopupContainer != null) {
			mPopupContainer.setTitle(title, 4);
		} else {
			getActivity().setTitle(title);
		}

		// Rebuilt on every resume, so the rows reflect any change made while the fragment was
		// paused.
		displayStatusSettingsList();
		   
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ClientLog.d(LOG_TAG, "onPause() ");
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		ClientLog.v(LOG_TAG, "onDestroy");

        statusSettingsList.clear();
         statusSettingArrayAdapter = null;

		// Teams states return here; their forwarding changes were already sent through
		// palSetTeamsPresenceForwarding in the handlers.
		if (mRichPresenceState == null || PresenceDefinitions.isTeams(mRichPresenceState.activity)) {
			return;	
	   }
		if (UserInfo.isNetworkAvailable(this.getActivity())) {
			UserInfo.setPresenceState(mRichPresenceState.activity);
			UserInfo.makePersistant();
			PresenceInfo ownPI = Data.getPresence().getPresenceInfo(UserInfo.getUserId());
			if (ownPI != null) {
				ownPI.setActivity(mRichPresenceState.activity);
				// The cached entry gets the target only while forwarding is active. For example,
				// cfuIsActive false with target "mobile" stores "".
				ownPI.setCFUTarget(mRichPresenceState.cfuIsActive ? mRichPresenceState.cfuTarget : "");
				Data.getPresence().addPresenceUser(ownPI);
				ClientLog.v(LOG_TAG, "onDestroy: cfuIsActive="+mRichPresenceState.cfuIsActive + " cfuTarget=" + mRichPresenceState.cfuTarget);
			} else {
				ClientLog.v(LOG_TAG, "onDestroy no pi for " + UserInfo.getUserId());
			}

			MobileClientApp.sPalService.palSetOwnPresence(new PalServiceListener());
			
		} else {
			ClientLog.v(LOG_TAG, "onDestroy no network");			
		}

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch(item.getItemId()) {
			case android.R.id.home:
				getFragmentManager().popBackStack();
				return true;

			default:
				return true;
		}
    }
	
	void setPopupContainer(PopupContainer pc) {
		mPopupContainer = pc;
	}
	
	/**
	 * Needs the fragment's view to exist, because it looks up views through getView(); onResume
	 * calls it. It wires the note editor, fills statusSettingsList, creates the adapter and
	 * attaches the row click handler.
	 */
	void displayStatusSettingsList() {
		
		final TextView editText = (TextView) getView().findViewById(R.id.statusNoteEditText); 
		editText.setMovementMethod(new ScrollingMovementMethod());
		editText.setText(UserInfo.getPresenceNote());

		// Tapping the note opens an AlertDialog with an EditText that is prefilled with the
		// current note and capped at STATUS_MAX_LENGTH characters.
		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				getActivity().getLayoutInflater();
				final EditText input = new EditText(new ContextThemeWrapper(MobileClientApp.sMainActivity, AppUtility.getDialogTheme()));
				input.setText(UserInfo.getPresenceNote());
				input.setSelection(input.getText().length());
				InputFilter[] filterArray = new InputFilter[1];
				filterArray[0] = new InputFilter.LengthFilter(STATUS_MAX_LENGTH);
				input.setFilters(filterArray);

				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme());
				alert.setTitle(R.string.contact_presence_status_text);

				alert.setView(input);

				alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						ClientLog.v(LOG_TAG, "alert. onClick()... ");

						// When offline, only a toast is shown and the note stays unchanged; the
						// dialog still closes because it is the positive button.
						if (UserInfo.isNetworkAvailable(getActivity())) {

							 String value = input.getText().toString();

							// A second guard for the same limit the input filter already applies.
							if (value.length() > STATUS_MAX_LENGTH) {
								ClientLog.v(LOG_TAG, "limit exceeded. String lengh: " + value.length());
								Utilities.showToast((R.string.max_limit_reached));
								return;
							}

							ClientLog.v(LOG_TAG, "Length... : " + value.length());
							editText.setText(value);
							// The note is stored in UserInfo, copied into the own PresenceInfo if
							// the cache has one, and then sent; this path is the same for Teams
							// and non-Teams states.
							UserInfo.setPresenceNote(value);
							PresenceInfo ownPrsInfo = Data.getPresence().getPresenceInfo(UserInfo.getUserId());
							
							if (ownPrsInfo != null) {
								ownPrsInfo.setNote(value);
								Data.getPresence().addPresenceUser(ownPrsInfo);
							}

							MobileClientApp.sPalService.palSetOwnPresence(new PalServiceListener());
							statusSettingArrayAdapter.notifyDataSetChanged();
							RichPresenceFragment.isEditMode = false;
						} else {
							Utilities.showToast(R.string.network_unavailable);
						}
					}
				});

				alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

				alert.show();
			}
		});
		
		// The rows are, in order: help text, then ends/duration (only for non-Teams states on
		// servers with presence duration), then forward-all-calls and send-calls-to. That gives 3
		// or 4 rows; a Teams state always gets 3.
		statusSettingsList.clear();
		statusSettingsList.add("helptext" + "." + "a"); // the helptext row shows the help text instead of a label

		if (!mRichPresenceState.isTeamsActivity()) { //Duration is not available for teams activities
			if (ServerInfo.hasPresenceDuration()) {
				// End-date states show the "ends" row, which opens a date picker. All others show
				// "duration", which opens a time picker holding an interval.
				if (mRichPresenceState.isEndDateActivity()) {
					statusSettingsList.add(this.getResources().getString(R.string.contact_presence_status_ends) + "." + "a");
				} else {
					statusSettingsList.add(this.getResources().getString(R.string.contact_presence_status_duration) + "." + "a");
				}
			}
		}
		
		statusSettingsList.add(this.getResources().getString(R.string.contact_presence_status_forward_all_calls) + "." + "a");
		statusSettingsList.add(this.getResources().getString(R.string.contact_presence_status_send_calls_to) + "." + "a");
		
		
		ListView listView = (ListView) getView().findViewById(R.id.statusList);
		statusSettingArrayAdapter = new ArrayAdapter<String>(
				getActivity(), 
				R.layout.statusstettingsrowlayout, 
				statusSettingsList) {
			@Override 
			public View getView(final int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row view when one is given, so every visibility and listener
				// set below must be set again for each row.
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.statusstettingsrowlayout, parent, false);
				}

				String value  = statusSettingsList.get(position);
				if (value != null) {
					TextView tvLabel = (TextView) convertView.findViewById(R.id.statusSettingRowLabel);
					// setWidth takes pixels, so the label is fixed at 60 px.
					tvLabel.setWidth(60);
					tvLabel.setText(value.substring(0, value.indexOf(".")));
					TextView tvValue = (TextView) convertView.findViewById(R.id.statusSettingRowValue);
					tvValue.setVisibility(View.VISIBLE);
					SwitchCompat sc = (SwitchCompat) convertView.findViewById(R.id.statuscfSwitchButton);
					
					String settingname = value.substring(0, value.indexOf("."));
					
					// Rows are recycled, so the switch is hidden again on rows other than the
					// forwarding row.
					if (settingname.equals(getResources().getString(R.string.contact_presence_status_forward_all_calls))) {
						sc.setVisibility(View.VISIBLE);
					} else {
						sc.setVisibility(View.GONE);
					}
					TextView helpText = (TextView) convertView.findViewById(R.id.helptextTextView);
					
					// The row is enabled but not clickable, so taps reach the ListView's
					// OnItemClickListener instead of being consumed by the row.
					convertView.setEnabled(true);
					convertView.setClickable(false);	
					// The help text row hides its label and value and shows the help string
					// instead.
					if (tvLabel.getText().toString().equals("helptext")) {
						helpText.setVisibility(View.VISIBLE);
						helpText.setText(R.string.feature_rp_cfu_helptext);
						tvLabel.setVisibility(View.GONE);
						tvValue.setVisibility(View.GONE);
					}
			
					if (tvLabel.getText().toString().equals(getString(R.string.contact_presence_status_duration)) || tvLabel.getText().toString().equals(getString(R.string.contact_presence_status_ends))) {
						// Shows displayDuration only when calculateValidUntil is positive;
						// otherwise it shows the "no duration" string.
						tvValue.setText(mRichPresenceState.calculateValidUntil() > 0 ? mRichPresenceState.displayDuration() : getString(R.string.contact_presence_no_duration));
					} else if (tvLabel.getText().toString().equals(getString(R.string.contact_presence_status_send_calls_to))) {
						// Turns the stored target into display text. The symbolic keys are
						// compared ignoring case, so "vm" and "VoiceMail" both show the voicemail
						// label. A ".wav" name shows its announcement description, or "" if no
						// announcement matches. Anything else is treated as a number and shown as
						// is unless a MyNumber entry supplies a description.
						if (mRichPresenceState.cfuTarget.length() > 0) {
							String number = "";
							if (mRichPresenceState.cfuTarget.equalsIgnoreCase("mobile")) {
								number = getString(R.string.feature_mobile_phone);
							} else if (mRichPresenceState.cfuTarget.equalsIgnoreCase("mobile_2")) {
								number = getString(R.string.feature_mobile_phone2);
							} else if (mRichPresenceState.cfuTarget.equalsIgnoreCase("voicemail")
									   || mRichPresenceState.cfuTarget.equalsIgnoreCase("vm")) {
								number = getString(R.string.feature_voicemail);
							} else if (mRichPresenceState.cfuTarget.equalsIgnoreCase("announcement_voicemail")
									   || mRichPresenceState.cfuTarget.equalsIgnoreCase("im_vm")) {
								number = getString(R.string.contact_presence_announcement_voicemail);
							} else if (mRichPresenceState.cfuTarget.equalsIgnoreCase("announcement")
									   || mRichPresenceState.cfuTarget.equalsIgnoreCase("im")) {
								number = getString(R.string.contact_presence_announcement);
							} else if (mRichPresenceState.cfuTarget.endsWith(".wav")) {
								Announcement announcement = Data.getAnnouncementList().getByFilename(mRichPresenceState.cfuTarget);
								
								if (announcement != null) {
									number = announcement.getDescription();
								} else {
									number = "";
								}
							} else {
								number = mRichPresenceState.cfuTarget;
								MyNumber mn = Data.getMyNumberFromNumber(mRichPresenceState.cfuTarget);
								if (mn != null) {
									number = mn.getDescription();
								}
							}
							
							tvValue.setText(number);
						} else {
							tvValue.setText(getString(R.string.feature_no_number));
						}
					} else if (tvLabel.getText().toString().equals(getString(R.string.contact_presence_status_forward_all_calls))) {
						// Checked only when forwarding is active and the target is not "inactive"
						// in any letter case.
						sc.setChecked((mRichPresenceState.cfuIsActive && !mRichPresenceState.cfuTarget.equalsIgnoreCase("inactive")));
					}

					// Attached on every row, but it only matters on the forwarding row, where the
					// switch is visible. Offline, the switch is flipped back and a toast shown.
					// Switching on with an empty target is reverted with a request for a target.
					// Otherwise the new flag is sent: directly as Teams forwarding (target or
					// null), or by storing the state and UserInfo and sending the own presence.
					sc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							ClientLog.v(LOG_TAG, "onCheckedChanged()");

							if (UserInfo.isNetworkAvailable(getActivity())) {
								if (isChecked) {
									if (mRichPresenceState.cfuTarget.length() == 0) {
										buttonView.setChecked(false);
										Utilities.showToast((R.string.feature_target_number_required));
									} else {
										mRichPresenceState.cfuIsActive = true;
										if (mRichPresenceState.isTeamsActivity()) {
											MobileClientApp.sPalService.palSetTeamsPresenceForwarding(mRichPresenceState.cfuTarget, new PalServiceListener());
										} else {
											UserInfo.setPresenceState(mRichPresenceState.activity);
											UserInfo.setCFUTarget(mRichPresenceState.cfuTarget);
											Data.addRichPresenceState(mRichPresenceState);

											MobileClientApp.sPalService.palSetOwnPresence(new PalServiceListener());
										}
										statusSettingArrayAdapter.notifyDataSetChanged();
										RichPresenceFragment.isEditMode = false;
									}
								} else {
									mRichPresenceState.cfuIsActive = false;
									if (mRichPresenceState.isTeamsActivity()) {
										MobileClientApp.sPalService.palSetTeamsPresenceForwarding(null, new PalServiceListener());
									} else {
										UserInfo.setPresenceState(mRichPresenceState.activity);
										UserInfo.setCFUTarget("");
										Data.addRichPresenceState(mRichPresenceState);
										
										MobileClientApp.sPalService.palSetOwnPresence(new PalServiceListener());	
									}
									statusSettingArrayAdapter.notifyDataSetChanged();
									RichPresenceFragment.isEditMode = false;
								}
							} else {
								buttonView.setChecked(!isChecked);
								Utilities.showToast(R.string.network_unavailable);
							}
						}
					});
				}
				// The tag is the row label; onItemClick uses it to tell which row was tapped.
				convertView.setTag(value.substring(0, value.indexOf(".")));
				return convertView;
			}
		};
		listView.setAdapter(statusSettingArrayAdapter);
		// Captured so the date picker can reach this fragment's state and adapter.
		final RichPresenceSettings dateFragment = this;

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

				// Dispatches on the row tag. Any exception from the dialogs is logged and
				// swallowed.
				try {
					if (view.getTag().equals(getResources().getString(R.string.contact_presence_status_duration)) || view.getTag().equals(getString(R.string.contact_presence_status_ends))) {
			
						ClientLog.v(LOG_TAG, "Duration");
						if (mRichPresenceState.isEndDateActivity()) {
							DatePickerFragment newFragment = new DatePickerFragment(dateFragment);
							newFragment.show(getChildFragmentManager(), "datePicker");
						} else {
							int hourSeconds = 3600;
							int minuteSeconds = 60;
							int minute = 15;
							int hour = 0;

							if (mRichPresenceState.duration > 0) {
								// In order to calculate hour and minute from the duration in milliseconds,
								// first calculate minutes and discard the remainder of seconds
								// Then calculate hour and discard the reminder of minutes
								long durationSeconds = mRichPresenceState.duration / 1000;
								// Example: duration 5,400,000 ms gives 5400 s, so minute = 90 % 60
								// = 30 and hour = 1. Values of a day or more wrap, so 90,000 s
								// shows hour 1. With no duration the picker starts at 0:15.
								minute = (int) ((durationSeconds / minuteSeconds) % 60);
								hour = (int) ((durationSeconds / hourSeconds) % 24);
							}

							// Snaps the start minute to the 5-minute grid, for example 16 to 20
							// and 17 to 15.
							minute = CustomTimePickerDialog.getRoundedMinute(minute);

							CustomTimePickerDialog timePickerDialog = new CustomTimePickerDialog(getActivity(), timeSetListener, hour, minute, true);
							timePickerDialog.setTitle(getString(R.string.contact_presence_duration_title));
							timePickerDialog.show();
						}
					} else if (view.getTag().equals(getResources().getString(R.string.contact_presence_status_send_calls_to))) {
						// Passes the row's value view so the selection dialog can preselect the
						// current target and write the new text into it.
						TextView feature_value = (TextView) view.findViewById(R.id.statusSettingRowValue);
						displaySelectNumberAllFeature(feature_value);
					}
				} catch (Exception e) {
					ClientLog.e(LOG_TAG, "onItemClick() Exception : " + e.getMessage());
				}
			}
		});
		
	}
	
	
	/**
	 * A 24-hour-capable TimePickerDialog whose construction arms timePickerSetFlag, so only the
	 * first onTimeSet after it opens is applied. The duration title is reapplied after the base
	 * class handles each time change.
	 */
	static class CustomTimePickerDialog extends TimePickerDialog {
		private TimePicker timePicker;

		CustomTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay,int minute, boolean is24HourView){
			super(context,callBack,  hourOfDay, minute, is24HourView );
			timePickerSetFlag=true;
			String title = MobileClientApp.getInstance().getString(R.string.contact_presence_duration_title);
			setTitle(title);
		}

		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			super.onTimeChanged(view, hourOfDay, minute);
			String title = MobileClientApp.getInstance().getString(R.string.contact_presence_duration_title);
			setTitle(title);
		}

		static final int TIME_PICKER_INTERVAL = 5;
		/**
		 * Leaves multiples of 5 unchanged. Other values round down to a multiple of 5, except a
		 * value exactly one above a multiple, which rounds up. Examples: 16 becomes 20, 17 becomes
		 * 15, 59 becomes 55, and 56 becomes 60, which wraps to 0 without changing the hour.
		 */
		static int getRoundedMinute(int minute) {

			int mod = minute % TIME_PICKER_INTERVAL;
			if (mod != 0) {
				int roundedDown = minute - mod;
				minute = roundedDown + (minute == (roundedDown + 1) ? TIME_PICKER_INTERVAL : 0);
				if (minute == 60) {
					minute = 0;
				}
			}

			return minute;
		}
	}
	
	/**
	 * Used by DatePickerFragment to read and update the state being edited.
	 */
	private RichPresenceState getRichPresenceState() {
		return mRichPresenceState;
	}
	
	/**
	 * Dialog for picking the end date of end-date states. onDateSet only records the choice and
	 * onCancel discards it; onStop applies a recorded date, so nothing is saved until the dialog
	 * stops. The parent comes from the constructor, or from getParentFragment in onAttach when the
	 * framework recreates it through the no-argument constructor.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{

		RichPresenceSettings parentFragment;
		int year;
		int month;
		int day;
		boolean setDateFlage = false;

		public DatePickerFragment() {
		}

		/**
		 * Used when shown from a row click; it is shown with the child fragment manager, so
		 * getParentFragment leads back to the same fragment after recreation.
		 */
		DatePickerFragment(RichPresenceSettings pFragment) {
			this.parentFragment = pFragment;
		}

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			if (parentFragment == null && getParentFragment() instanceof RichPresenceSettings) {
				parentFragment = (RichPresenceSettings) getParentFragment();
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState){
			// Cleared each time the dialog is built, so a date from an earlier showing is never
			// applied.
			setDateFlage = false;
			
			final Calendar cal = Calendar.getInstance();
            int curYear = cal.get(Calendar.YEAR);
            int curMonth = cal.get(Calendar.MONTH);
            int curDay = cal.get(Calendar.DAY_OF_MONTH);
            
			// Preselects the current end date when calculateValidUntil is positive; otherwise
			// today's date.
			long validUntilDate = parentFragment.getRichPresenceState().calculateValidUntil();
			if (validUntilDate > 0) {
				cal.setTimeInMillis(validUntilDate);
				curYear = cal.get(Calendar.YEAR);
				curMonth = cal.get(Calendar.MONTH);
				curDay = cal.get(Calendar.DAY_OF_MONTH);
			}

			return new DatePickerDialog(
					getActivity(),
					this, curYear, curMonth, curDay);
		}

		/**
		 * The month is zero-based, as Calendar expects in onStop.
		 */
		public void onDateSet (DatePicker view, int year, int month, int day) {
			this.year = year;
			this.month = month;
			this.day = day;
			setDateFlage = true;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			ClientLog.d(LOG_TAG, "onCancel");
			setDateFlage = false;
		}

		@Override
		public void onStop() {
			super.onStop();
			ClientLog.d(LOG_TAG, "onStop");
			if (setDateFlage) {
				if(UserInfo.isNetworkAvailable(getActivity())) {
					Calendar cal = Calendar.getInstance();
					cal.setTimeZone(TimeZone.getTimeZone("UTC"));
					long now = cal.getTimeInMillis();
					cal.set(this.year, this.month, this.day, 23, 59, 59);
					long datemilli = cal.getTimeInMillis();
					if (datemilli <= now) {
						ClientLog.i(LOG_TAG, "set to unlimited duration");
						datemilli = 0;
					}
					ClientLog.v(LOG_TAG, "datemilli=" + datemilli);
					parentFragment.getRichPresenceState().duration = datemilli;
					Data.addRichPresenceState(parentFragment.getRichPresenceState());
					Data.writeRichPresenceStates();
					UserInfo.setPresenceState(parentFragment.getRichPresenceState().activity);
					UserInfo.makePersistant();
					MobileClientApp.sPalService.palSetOwnPresence(new PalServiceListener());
					parentFragment.hasChanged();
					RichPresenceFragment.isEditMode = false;
				} else {
					Utilities.showToast(R.string.network_unavailable);
				}
			}
		}
	}
	
	/**
	 * Shared by every time picker this fragment opens. It hands the picked hour and minute to
	 * handleDurationChange, which stores them as an interval.
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
       
		@Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
     		ClientLog.v(LOG_TAG, "onTimeSet()");
     		// only the first callback after the dialog was opened is handled
     		if (timePickerSetFlag) {
	     			handleDurationChange(hourOfDay, minute);
	     			timePickerSetFlag = false;
     		}
		}
 };
   
    /**
     * Null-checked because it can run from the date picker's onStop or from the number
     * normalization callback after onDestroy has set the adapter to null.
     */
    private void hasChanged() {
    	if (statusSettingArrayAdapter != null) {
    		statusSettingArrayAdapter.notifyDataSetChanged();
    	}
    }
	
   	/**
   	 * Lists the possible targets in this order: mobile and second mobile (when those numbers are
   	 * non-empty), voicemail (with VOICEMAIL_CFUTARGET), announcement and announcement plus
   	 * voicemail (with RICH_PRESENCE, the latter also needing VOICEMAIL_CFUTARGET), an announcement
   	 * picker entry (when any announcement exists), then each MyNumber description. Choosing an
   	 * entry sets the target; the neutral button opens free number entry.
   	 */
   	private void displaySelectNumberAllFeature(final View allfeaturesView) {
   		final TextView feature_value = (TextView) allfeaturesView;

 		ArrayList<String> alphaItems = new ArrayList<String>();
 		
 		if (!UserInfo.getMobileNumber().equals("")) {
 			alphaItems.add(MobileClientApp.getInstance().getResources().getString(R.string.mobile_phone));
 		}
 		if (!UserInfo.getMobileNumber2().equals("")) {
 			alphaItems.add(MobileClientApp.getInstance().getResources().getString(R.string.mobile_phone2));
 		}
 		if (ServerInfo.isServerFeatureAvailable("VOICEMAIL_CFUTARGET")) {
 			alphaItems.add(MobileClientApp.getInstance().getResources().getString(R.string.feature_voicemail));
 		}
 		if (ServerInfo.isServerFeatureAvailable("RICH_PRESENCE")) {
 			alphaItems.add(MobileClientApp.getInstance().getResources().getString(R.string.contact_presence_announcement));
 			if (ServerInfo.isServerFeatureAvailable("VOICEMAIL_CFUTARGET")) {
 				alphaItems.add(MobileClientApp.getInstance().getResources().getString(R.string.contact_presence_announcement_voicemail));
 			}
 		}
 		if (Data.getAnnouncementList().size() > 0) {
 			alphaItems.add(MobileClientApp.getInstance().getResources().getString(R.string.feature_announcement));
 		}
 		for (MyNumber alpha : Data.getMyNumberList()) {
 			alphaItems.add(alpha.getDescription());
 		}
 		
 		// Preselects the entry whose text equals the row text. If none matches: "no number"
 		// selects nothing; the plain announcement text or any other text selects the announcement
 		// picker entry when announcements exist. Other text selects the first entry when there are
 		// no announcements.
 		int checkedItem = alphaItems.indexOf(feature_value.getText().toString());
 		if (checkedItem == -1) {
 			if (feature_value.getText().toString().equals(getString(R.string.feature_no_number))) {
 				checkedItem = -1;
 			} else if (feature_value.getText().toString().equals(getString(R.string.contact_presence_announcement))) {
 				checkedItem = alphaItems.indexOf(getString(R.string.feature_announcement));
 			} else {
 				if (Data.getAnnouncementList().size() > 0) {
 					checkedItem = alphaItems.indexOf(getString(R.string.feature_announcement));
 				} else {
 					checkedItem = 0;
 				}
 			}
 		} 
 		
 		// Copied into an array because setSingleChoiceItems takes CharSequence[].
 		final CharSequence[] items = new String[alphaItems.size()];

 		for (int i = 0; i < alphaItems.size(); i++) {
 			items[i] = alphaItems.get(i);
 		}
 		
 		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme());
 		builder.setTitle(R.string.feature_select_target);

 		builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
 			public void onClick(final DialogInterface dialog, int item) {
 				try {
 					String number = "";
 					String oldValue = feature_value.getText().toString();

 					// The announcement entry opens a second list of visible announcements. The
 					// first list is dismissed after a 300 ms delay posted on a Handler.
 					if (items[item].toString().equals(getString(R.string.feature_announcement))) {
 						final Handler handler = new Handler();
 						handler.postDelayed(new Runnable() {
 						    @Override
 						    public void run() {
 						        dialog.dismiss();
 						    }
 						}, 300);

 						AlertDialog.Builder av = new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme());
 						av.setTitle(R.string.feature_select_announcement);
 						List<Announcement> ann = Data.getAnnouncementList().getAllVisible();
 						int checkAnnouncement = -1;
 						final CharSequence[] announcements = new String[ann.size()];
 						for (int i = 0; i < ann.size(); i++) {
 							announcements[i] = ann.get(i).getDescription();
 							// Preselects the announcement whose description equals the row's text
 							// from before the choice.
 							if (oldValue.equals(announcements[i])) {
 								checkAnnouncement = i;
 							}
 						}

 						av.setSingleChoiceItems(announcements, checkAnnouncement, new DialogInterface.OnClickListener() {
 							public void onClick(DialogInterface dialog, int item) {
 								try {
 									String cfuTarget = "";
 									// The plain announcement label maps to the key "announcement".
 									// Others resolve by description to their filename; an unknown
 									// one is logged and leaves the target empty.
 									if (announcements[item].toString().equals(getString(R.string.contact_presence_announcement))) {
 										cfuTarget = "announcement";
 									} else {
 										Announcement announcement = Data.getAnnouncementList().getByDescription(announcements[item].toString());
 										if (announcement != null) {
 											cfuTarget = announcement.getFilename();
 										} else {
 											ClientLog.e(LOG_TAG, "unknown announcement " + announcements[item].toString());
 										}
 									}
 									final Handler handler = new Handler();
 									handler.postDelayed(new Runnable() {
 										@Override
 										public void run() {
 											dialog.dismiss();
 										}
 									}, 300);
 									
 									// When offline, a toast is shown and the dialog dismissed
 									// without changes. Otherwise the row text and target are
 									// updated without touching cfuIsActive. Teams sends the target
 									// only while forwarding is active, else null; other states
 									// persist the state and UserInfo and send the own presence,
 									// with "" as target when inactive.
 									if (UserInfo.isNetworkAvailable(getActivity())) {
 										feature_value.setText(announcements[item].toString());
 										mRichPresenceState.cfuTarget = cfuTarget;
 										if (mRichPresenceState.isTeamsActivity()) {
 											MobileClientApp.sPalService.palSetTeamsPresenceForwarding(mRichPresenceState.cfuIsActive ? mRichPresenceState.cfuTarget : null, new PalServiceListener());
 										} else {
 											Data.addRichPresenceState(mRichPresenceState);
 											Data.writeRichPresenceStates();
 											UserInfo.setPresenceState(mRichPresenceState.activity);
 											UserInfo.setCFUTarget((mRichPresenceState.cfuIsActive ? mRichPresenceState.cfuTarget : ""));
 											UserInfo.makePersistant();
 											MobileClientApp.sPalService.palSetOwnPresence(new PalServiceListener());
 										}
 										statusSettingArrayAdapter.notifyDataSetChanged();
 										RichPresenceFragment.isEditMode = false;
 									} else {
 										Utilities.showToast(R.string.network_unavailable);
 										dialog.dismiss();
 									}
 								} catch (Exception e) {
 									ClientLog.e(LOG_TAG, "feature_select_announcement() Exception : " + e.getMessage());
 								}
 							}
 						});
 						av.setNegativeButton(getString(R.string.feature_cancel), new DialogInterface.OnClickListener() {
 							public void onClick(DialogInterface arg0, int arg1) {
 							}
 						});
 						AlertDialog display_announcements = av.create();
 						display_announcements.show();
 						// Restores the row text right away while the announcement list is still
 						// open; that list's own handler writes the new text once a choice is made.
 						feature_value.setText(oldValue);
 					} else {
 						// Maps the chosen label to a target key. For example, the voicemail label
 						// gives "voicemail", and a MyNumber description gives that entry's number.
 						// Unmatched text is used as the target unchanged.
 						if (items[item].toString().equals(getString(R.string.feature_mobile_phone))) {
 							number = "mobile";
 						} else if (items[item].toString().equals(getString(R.string.feature_mobile_phone2))) {
 							number = "mobile_2";
 						} else if (items[item].toString().equals(getString(R.string.feature_voicemail))) {
 							number = "voicemail";
 						} else if (items[item].toString().equals(getString(R.string.contact_presence_announcement))) {
 							number = "announcement";
 						} else if (items[item].toString().equals(getString(R.string.contact_presence_announcement_voicemail))) {
 							number = "announcement_voicemail";
 						} else {
 							number = items[item].toString();
 							MyNumber mynumberObj = Data.getMyNumberFromDescription(items[item].toString());
 							if (mynumberObj != null) {
 								number = mynumberObj.getNumber();
 							} 
 						}

 						// An empty mapping result only shows "number not available" and closes the
 						// list.
 						if (!number.equals("")){
 							final Handler handler = new Handler();
 							handler.postDelayed(new Runnable() {
 							    @Override
 							    public void run() {
 							        dialog.dismiss();
 							    }
 							}, 300);
 							try {
 								// Same apply path as the announcement choice: the row text and
 								// target are updated, and forwarding stays active or inactive as
 								// it was.
 								if (UserInfo.isNetworkAvailable(getActivity())) {
 									feature_value.setText(items[item]);
 									mRichPresenceState.cfuTarget = number;
 									if (mRichPresenceState.isTeamsActivity()) {
 										MobileClientApp.sPalService.palSetTeamsPresenceForwarding(mRichPresenceState.cfuIsActive ? mRichPresenceState.cfuTarget : null, new PalServiceListener());
 									} else {
 										Data.addRichPresenceState(mRichPresenceState);
 										Data.writeRichPresenceStates();
 										UserInfo.setPresenceState(mRichPresenceState.activity);
 										UserInfo.setCFUTarget((mRichPresenceState.cfuIsActive ? mRichPresenceState.cfuTarget : ""));
 										UserInfo.makePersistant();
 										MobileClientApp.sPalService.palSetOwnPresence(new PalServiceListener());
 									}
 									statusSettingArrayAdapter.notifyDataSetChanged();
 									RichPresenceFragment.isEditMode = false;
 								} else {
 									Utilities.showToast(R.string.network_unavailable);
 									dialog.dismiss();
 								} 
 								
 							} catch (Exception e) {
 								ClientLog.e(LOG_TAG, "setSingleChoiceItems() Exception : " + e.getMessage());
 							} 
 						} else {
 							Utilities.showToast(R.string.feature_number_not_available);
 							dialog.dismiss();
 						}
 					} 	   
 				} catch (Exception e) {
 					ClientLog.e(LOG_TAG, "displaySelectNumberAllFeature() Exception : " + e.getMessage());
 				} finally {
 					ClientLog.v(LOG_TAG, "displaySelectNumberAllFeature() Finally end ");
 				}
 			}
 		});
 		// Opens the free-entry dialog; the list closes because a button was pressed.
 		builder.setNeutralButton(getString(R.string.feature_enter_number), new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface arg0, int arg1) {
 				showEnterNumberDialog();
 			}
 		});

 		builder.setNegativeButton(getString(R.string.feature_cancel), new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface arg0, int arg1) {
 			}
 		});

 		AlertDialog display_numbers = builder.create();
 		display_numbers.show();
 		
 		ClientLog.v(LOG_TAG, "displaySelectNumberAllFeature() End");
 	}
   	
   	/**
   	 * Phone-style input capped at 50 characters. OK sends the typed text to palNormalizeNumber,
   	 * and the state changes only when onNormalizeNumber delivers the normalized number; Cancel
   	 * does nothing.
   	 */
   	private void showEnterNumberDialog() {
 		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme());
 		final EditText input = new EditText(new ContextThemeWrapper(MobileClientApp.sMainActivity, AppUtility.getTheme()));
 		input.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_CLASS_NUMBER);
 		input.setSelection(input.getText().length());
 		InputFilter[] filterArray = new InputFilter[1];
 		filterArray[0] = new InputFilter.LengthFilter(50);
 		input.setFilters(filterArray);
 		
 		alert.setTitle(getString(R.string.feature_enter_number));
 		alert.setCancelable(true);
 		alert.setView(input);
 		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int whichButton) {
 				String typedNumber = input.getText().toString();
		

				class LocalPalServiceListener extends PalServiceListener {
					/**
					 * Unlike choosing from the list, an entered number always turns forwarding on,
					 * so the target below is always sent rather than "". No network check is made
					 * here.
					 */
					public void onNormalizeNumber (String normalizedNumber) {
						ClientLog.d(LOG_TAG, "onNormalizeNumber: number=" + normalizedNumber);

						mRichPresenceState.cfuTarget = normalizedNumber;
						mRichPresenceState.cfuIsActive = true;
						if (mRichPresenceState.isTeamsActivity()) {
							MobileClientApp.sPalService.palSetTeamsPresenceForwarding(mRichPresenceState.cfuTarget, new PalServiceListener());
						} else {
							Data.addRichPresenceState(mRichPresenceState);
							Data.writeRichPresenceStates();
							UserInfo.setPresenceState(mRichPresenceState.activity);
							UserInfo.setCFUTarget((mRichPresenceState.cfuIsActive ? mRichPresenceState.cfuTarget : ""));
							UserInfo.makePersistant();
							MobileClientApp.sPalService.palSetOwnPresence(new PalServiceListener());
						}
						// The adapter refresh is posted to the UI thread and skipped when the
						// fragment has no activity any more.
						final Activity activity = getActivity();
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									hasChanged();
								}
							});
						}
						RichPresenceFragment.isEditMode = false;
					}
				}

				MobileClientApp.sPalService.palNormalizeNumber(typedNumber, new LocalPalServiceListener());
 		}});
 		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int whichButton) {       
 			}});

 		alert.show();
 	}
   	
    private void handleDurationChange(int hour, int minute) {
		// Converts the picked time into an interval in milliseconds. For example, 1 h 30 min gives
		// 3600 + 1800 = 5400 s, stored as 5,400,000 ms; 0:00 stores 0. The largest pick, 23:59, is
		// 86,340 s, which fits in int before the long multiplication. When offline, only a toast
		// is shown.
		if (UserInfo.isNetworkAvailable(getActivity())) {

			long intervalTime = (hour * 3600) + (minute * 60);
			intervalTime = intervalTime * 1000;

			ClientLog.v(LOG_TAG, "DurationMillis/value :" + intervalTime);

			mRichPresenceState.duration = intervalTime;
			Data.addRichPresenceState(mRichPresenceState);
			Data.writeRichPresenceStates();
			UserInfo.setPresenceState(mRichPresenceState.activity);
			UserInfo.setCFUTarget((mRichPresenceState.cfuIsActive ? mRichPresenceState.cfuTarget : ""));
			UserInfo.makePersistant();
			MobileClientApp.sPalService.palSetOwnPresence(new PalServiceListener());
			statusSettingArrayAdapter.notifyDataSetChanged();
			ClientLog.v(LOG_TAG, "timePicker.getCurrentMinute() :" + hour + ":" + minute);
			RichPresenceFragment.isEditMode = false;
		} else {
			Utilities.showToast(R.string.network_unavailable);
		}
	}
}
