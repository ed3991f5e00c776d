/*
 * Shows one telephony feature, such as a call forward, parallel ringing, call queue login or
 * do-not-disturb, as a short list of rows and sends the user's changes to the server. The
 * feature's parameters live in the static featureInfoLatest. updateFeatureOptionList turns them
 * into "category.choice" strings in featureDetailsList, and the adapter's getView draws each row
 * from its category. Row taps open dialogs that edit featureInfoLatest in place and call
 * changeFeatureSettings, which sends an enable or disable transaction and registers its id with
 * mIFeatures. palResultCallback accepts only registered ids, parses the XML reply, and posts a
 * result code to handler, which refreshes this list and the feature panels. onActivityCreated must
 * run before any tap or callback, because it sets mIFeatures, bundle and the adapter that the
 * later steps use.
 */
package quatezo.android.features;

import SelbeBex.api.PalApi;
import SelbeBex.api.PalCmd;
import SelbeBex.api.PalResult;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import quatezo.android.app.AppInterface;
import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.FeatureInterface;
import quatezo.android.app.Home;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Announcement;
import quatezo.android.datamodel.CallQueue;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Device;
import quatezo.android.datamodel.MyNumber;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseData;
import quatezo.android.service.ResponseDataList;
import quatezo.android.settings.SettingsView;
import quatezo.android.util.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Receives server replies through palResultCallback because every command it sends names this
 * fragment, or the static instance, as the result target. It also reacts to the swipe-to-refresh
 * gesture through onRefresh, which queries the current feature again.
 */
public class FeatureDetailsFragment extends ListFragment implements PalResult, SwipeRefreshLayout.OnRefreshListener {
    public static final String LOG_TAG = "FeatureDetailsFragment";
    private SwipeRefreshLayout mSwipeContainer;
    /**
     * Message.what codes that palResultCallback and the query listeners post to handler. Only
     * their distinctness matters: handleMessage compares them one by one, and any other value
     * passes through with only the spinner and group refresh applied.
     */
    private static final int RESPONSE_SUCCESS = 0;
    private static final int RESPONSE_FAILED_UPDATE_UI = 14;
    private static final int RESPONSE_FEATURE_CHANGED_FAILED = 11;
    private static final int RESPONSE_UNKNOWN_UPDATE_UI = 13;
    private static final int RESPONSE_EXPIRED = 15;
    private static final int RESPONSE_USER_AUTHENTICATION_ERROR = 16;
    private static final int RESPONSE_WEB_ACCOUNT_LOCKED = 17;
    public static String mFeatureUpdateResultCode = "";
	/**
	 * Re-read from MobileClientApp.getPalApi() before each query or change, so a null here only
	 * means the last lookup found no API; sends are skipped while it is null.
	 */
	private PalApi sPbx = null;
	public ModuleManager mModuleManager = null;
	public AppInterface mIApp = null;
	private FeatureInterface mIFeatures = null;
	/**
	 * Wraps the same featureDetailsList instance it was built with, so after
	 * updateFeatureOptionList clears and refills that list, calling setListAdapter with this
	 * adapter redraws the rows from the new contents.
	 */
	ArrayAdapter<String> arrayAdapter;
	/**
	 * Row view captured when row 1 is tapped for a plain target choice; it is handed to
	 * displaySelectNumberAllFeature, which writes the chosen label into its setting text.
	 */
	static View featureValueTextView;
	/**
	 * Each entry is "category.choice", split at the first dot by getView. For example "Select
	 * Number.Voicemail" gives category "Select Number" and choice "Voicemail". The category must
	 * not contain a dot, but the choice may contain dots, as in a ".wav" announcement name. The
	 * list is static, so every instance of this fragment shares it.
	 */
	static ArrayList<String> featureDetailsList = new ArrayList<String>();
	/**
	 * featureInfoLatest is the feature being edited, shared by the renderer, dialogs, server
	 * callbacks and handler; changes are written into it before sending. featureInfoOld takes a
	 * reference to it just before a business-number or unconditional forward is sent.
	 */
	static FeatureInfo featureInfoLatest, featureInfoOld;
	/**
	 * The fragment arguments. Its "featureInfo" entry holds the last state the server confirmed: a
	 * successful change or query writes featureInfoLatest back into it, and a failed change
	 * reloads featureInfoLatest from it, so the switch and rows fall back to that state.
	 */
	Bundle bundle;
	/**
	 * The changed-feature count goes up by one for every enable, disable, agent login or agent
	 * logout reply, whether it succeeded or failed; a failed reply also sets the status flag to
	 * false.
	 */
	int myNumberChangedFeatureCount = 0, myNumberTotalChangeFeatureCount = 0;
	boolean myNumberChangedFeatureStatus = true;
	/**
	 * Holds the raw result text of the last change or query reply, or an empty string after a
	 * successful change.
	 */
	String globalError = "";
	/**
	 * Kind of target last shown or chosen, such as "Voicemail", "TimePlanner" or "Number". The
	 * target dialog compares the previous value with "TimePlanner" so that picking the same
	 * destination again still sends a change when the user is switching off the time planner.
	 */
	String targetType = "";
	/**
	 * True from the moment an unconditional forward change is sent until a reply whose method
	 * starts with enableCFU or disableCFU arrives, whether that reply succeeded or not.
	 */
	public static boolean bCFUPending = false;
	/**
	 * Static handle to the live fragment. onActivityCreated and onResume set it, and onDestroy
	 * clears it only when the activity is finishing. Queries use it as their result target, and
	 * the handler uses it to re-enable the list.
	 */
	public static FeatureDetailsFragment featureDetailsFragmentInstance;
	/**
	 * Working copy of the parallel ringing destinations while the multi-choice dialog is open. It
	 * holds tokens such as "mobile" or plain numbers. The reference is final; only its contents
	 * are cleared, filled and trimmed.
	 */
	static final ArrayList<String> featureNumbersTemp = new ArrayList<String>();
    /**
     * Copy of the parallel ringing destinations taken just before a change is sent; a failed
     * parallel ringing reply empties it.
     */
    static ArrayList<String> featureNumbersFromServerSaved = new ArrayList<String>();
	/**
	 * Call-forward timer bounds in seconds, kept as strings. They are parsed for the NumberPicker
	 * range and used as the replacement text when a stored timeout falls outside 1 to 60.
	 */
	private static final String CF_TIMER_MIN = "1";
	private static final String CF_TIMER_MAX = "60";
	/**
	 * alertForPR holds whichever multi-choice dialog was built last: queues, devices or parallel
	 * ringing numbers. alertForAllFeatures holds the single-choice target dialog, so its
	 * long-click handler can dismiss it.
	 */
	AlertDialog alertForPR, alertForMyNumberAddType, alertForAllFeatures;
	/**
	 * When set, the next onResume clears it and fetches the feature from the server once.
	 */
	boolean bForceRefreshFeatureDetails = false;

	/**
	 * Inflates the panel and connects the swipe container to onRefresh. When the arguments ask for
	 * a title bar, it reads "featureInfo" from them early so the title can depend on the feature:
	 * names starting with CALL_FORWARD get the call forwarding title, and all others get the
	 * miscellaneous title. With hasTitleBar true, the arguments must carry "featureInfo", because
	 * getParameter is called on it without a null check.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup
			container, Bundle savedInstance){
		ClientLog.v(LOG_TAG, "onCreateView()");
		View view = inflater.inflate(R.layout.featurepanel, container, false);
        mSwipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeContainer.setOnRefreshListener(this);
        mSwipeContainer.setColorSchemeResources(R.color.app_blue);
        Bundle args = getArguments();
        if (args != null)
        {
            boolean hasTitleBar = args.getBoolean("hasTitleBar", false);
            if (hasTitleBar)
            {
                View titleBar = view.findViewById(R.id.titleBar);
                titleBar.setVisibility(View.VISIBLE);
                featureInfoLatest = (FeatureInfo) args.getSerializable("featureInfo");
                String featureName = featureInfoLatest.getParameter("featureName");
                TextView titleTextView = (TextView) view.findViewById(R.id.titleText);
                if (featureName.startsWith("CALL_FORWARD"))
                {
                       titleTextView.setText(getString(R.string.feature_section_call_forwarding));     
                }
                else
                {
                    titleTextView.setText(getString(R.string.feature_section_miscellaneous));     
                }
            }
        }
        return view;
	}

	/**
	 * Gathers the shared objects in the order the rest of the class needs them: the static
	 * instance, the arguments bundle, the feature and app interfaces, and the PAL API. It then
	 * loads featureInfoLatest, builds the rows, creates the adapter and attaches the click
	 * dispatcher. The arguments must be present and hold "featureInfo", because bundle is used
	 * without a null check here and later as the confirmed-state store.
	 */
	@Override
    public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		ClientLog.v(LOG_TAG, "onActivityCreated() ");
		featureDetailsFragmentInstance = this ;
		bundle = getArguments();
		mModuleManager = ModuleManager.getModuleManager();
		mIFeatures = mModuleManager.getFeatureInterface();  
		mIApp = mModuleManager.getAppInterface();
		sPbx = MobileClientApp.getPalApi();
        
		ListView listView = getListView();
		featureInfoLatest = (FeatureInfo)bundle.getSerializable("featureInfo");
		// Fills featureDetailsList before the adapter is attached, so the first layout already
		// shows the status, value and help rows.
		updateFeatureOptionList(featureInfoLatest);

		// Draws each row by its category instead of one fixed layout, showing or hiding the
		// headline, switch, value and help views. Because convertView is reused, every branch sets
		// the visibility of all the views it uses, so a recycled row never keeps another
		// category's parts.
		arrayAdapter = new ArrayAdapter<String>(getActivity(),R.layout.featurepanelsettingrowlayoutchild,featureDetailsList){

			@Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String category = "";
				String choice = "";
				View view = null;

				try {
                    // Every entry must contain a dot; updateFeatureOptionList always adds one.
                    // Without a dot, substring(0, -1) throws, the catch only logs, and the method
                    // returns whatever view was assigned before the failure.
                    category = featureDetailsList.get(position);
					choice = category.substring(category.indexOf(".")+1);
					category = category.substring(0, category.indexOf("."));
					
					if(convertView == null){
						LayoutInflater layoutInflater = (LayoutInflater)getContext().
                                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						view = layoutInflater.inflate(R.layout.featurepanelsettingrowlayoutchild, parent, false);
					} else{
						view = convertView;
					}

                    // The feature name and status come from the static featureInfoLatest, not from
                    // the row text, so every row of one bind shows the same feature state.
                    FeatureInfo featureInfo = featureInfoLatest;
					String featureName = featureInfo.getParameter("featureName");
                    String featureStatus = featureInfo.getParameter("status");

                    if(category.equals("statusView")){
						view.setClickable(true);
						view.setFocusable(false);
						boolean on = false;	//initialization

						// The switch follows the stored status: only the exact text "ACTIVE" turns
						// it on, and any other value, including "INACTIVE", turns it off.
						if (featureStatus.equals("ACTIVE"))
						{
							on = true;
						}
						else
						{
							on = false;
						}
						
						TextView headline = (TextView)view.findViewById(R.id.featureNameTextView);
						headline.setVisibility(View.VISIBLE);
						TextView choiceTextView = (TextView)view.findViewById(R.id.featureSettingTextView);
						TextView helptextTextView = (TextView)view.findViewById(R.id.helptextTextView);
						choiceTextView.setVisibility(View.GONE);
						helptextTextView.setVisibility(View.GONE);

						if(featureName.equals( "CALL_FORWARD_BUSY")){
							headline.setText(R.string.feature_call_forward_busy);
						}else if(featureName.equals( "CALL_FORWARD_NOT_REACHABLE")){
							headline.setText(R.string.feature_call_forward_not_reachable);
						}else if(featureName.equals( "CALL_FORWARD_SELECTIVE")){
							headline.setText(R.string.feature_call_forward_selective);
						}else if(featureName.equals( "CALL_FORWARD_BUSINESS_NUMBER")){
							headline.setText(R.string.feature_call_forward_business_number);
						}else if(featureName.equals( "CALL_FORWARD_UNCONDITIONAL")){
							headline.setText(R.string.feature_call_forward_unconditional);
						}else if(featureName.equals( "CALL_BACK_NUMBER")){
							headline.setText(R.string.feature_callback_number);
						} else if(featureName.equals( "SERVICE_NUMBER")){
							headline.setText(R.string.feature_service_number);
						} else if (featureName.equals("CALLING_LINE_IDENTIFICATION_RESTRICTION")) {
							headline.setText(R.string.feature_calling_line_identification_restriction);
						} else if (featureName.equals("CENTRALDND")) {
							// In client DND mode the switch shows whether this device is in the
							// DND device set, not the server-wide status; with no active device it
							// keeps the status-based value.
							if (UserInfo.isDndModeClient()) {
								Device activeDevice = Data.getDevices().getActive();
								if (activeDevice != null)
									on = UserInfo.getDndDevices().contains(activeDevice.getDeviceId());
								headline.setText(R.string.feature_client_dnd);
							} else {
								headline.setText(R.string.feature_centraldnd);
							}
						}
						else if (featureName.equals("CALL_COMPLETION_NOT_REACHABLE"))
						{
							headline.setText(R.string.feature_call_completion_not_reachable);
						}
						else if (featureName.equals("CALL_COMPLETION_BUSY_SUBSCRIBER"))
						{
							headline.setText(R.string.feature_call_completion_busy_subscriber);
						}
						else if (featureName.equals("PARALLEL_RINGING"))
						{
							headline.setText(R.string.feature_parallel_ringing);
						}
						else if (featureName.equals("CALL_QUEUE"))
						{
							headline.setText(R.string.feature_call_queuing);
						}
						else if (featureName.equals("NIGHT_MODE"))
						{
							headline.setText(R.string.feature_night_mode);
						}
						else if (featureName.equals("MS_365_PRESENCE")) {
							headline.setText(R.string.contact_presence_state_teams);
						}

						SwitchCompat statusOnOff = (SwitchCompat) view.findViewById(R.id.statusSwitchButton);
						statusOnOff.setVisibility(View.VISIBLE);
						statusOnOff.setChecked(on);
						statusOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									// onStatusViewCLicked returns false when a check rejected the
									// toggle or the network was down. In that case
									// featureInfoLatest is unchanged, and rebuilding the rows
									// redraws the switch back to the stored status.
									boolean changedWithoutRestart = onStatusViewCLicked();
									if (!changedWithoutRestart && arrayAdapter != null && featureInfoLatest != null)
									{
										updateFeatureOptionList(featureInfoLatest);
										setListAdapter(arrayAdapter);
									}
								}
						});
					}else if (category.equals("helptextView")) {
						TextView help = (TextView)view.findViewById(R.id.helptextTextView);
						help.setVisibility(View.VISIBLE);
						TextView headline = (TextView)view.findViewById(R.id.featureNameTextView);
						SwitchCompat statusOnOff = (SwitchCompat) view.findViewById(R.id.statusSwitchButton);
						TextView choiceTextView = (TextView)view.findViewById(R.id.featureSettingTextView);

						headline.setVisibility(View.GONE);
						choiceTextView.setVisibility(View.GONE);
						statusOnOff.setVisibility(View.GONE);

						if(featureName.equals( "CALL_FORWARD_BUSY")){
							help.setText(R.string.feature_call_forward_busy_helptext);
						}else if(featureName.equals( "CALL_FORWARD_NOT_REACHABLE")){
							help.setText(R.string.feature_call_forward_not_reachable_helptext);
						}else if(featureName.equals( "CALL_FORWARD_SELECTIVE")){
							help.setText(R.string.feature_call_forward_selective_helptext);
						}else if(featureName.equals( "CALL_FORWARD_BUSINESS_NUMBER")){
							help.setText(R.string.feature_call_forward_business_number_helptext);
						}else if(featureName.equals( "CALL_FORWARD_UNCONDITIONAL")){
							help.setText(R.string.feature_call_forward_unconditional_helptext);
						}else if(featureName.equals( "CALL_BACK_NUMBER")){
							help.setText(R.string.feature_callback_number_helptext);
						} else if(featureName.equals( "SERVICE_NUMBER")){
							help.setText(R.string.feature_service_number_helptext);
						} else if (featureName.equals("CALLING_LINE_IDENTIFICATION_RESTRICTION")) {
							help.setText(R.string.feature_calling_line_identification_restriction_helptext);
						} else if (featureName.equals("CENTRALDND")) {
							if (UserInfo.isDndModeClient()) {
								help.setText(R.string.feature_client_dnd_helptext);
							} else {
								help.setText(R.string.feature_centraldnd_helptext);
							}
						} else if (featureName.equals("CALL_COMPLETION_NOT_REACHABLE")) {
							help.setText(R.string.feature_call_completion_not_reachable_helptext);
						} else if (featureName.equals("CALL_COMPLETION_BUSY_SUBSCRIBER")) {
							help.setText(R.string.feature_call_completion_busy_subscriber_helptext);
						} else if (featureName.equals("PARALLEL_RINGING")) {
							help.setText(R.string.feature_parallel_ringing_helptext);
						} else if (featureName.equals("CALL_QUEUE")) {
							help.setText(R.string.feature_call_queue_helptext);
						} else if (featureName.equals("NIGHT_MODE")) {
							help.setText(R.string.feature_night_mode_helptext);
						} else if (featureName.equals("MS_365_PRESENCE")) {
							help.setText(R.string.feature_teams_presence_helptext);
						}

						view.setClickable(true);
						view.setFocusable(false);
					}else {
						TextView help = (TextView)view.findViewById(R.id.helptextTextView);
						help.setVisibility(View.GONE);
						SwitchCompat statusOnOff = (SwitchCompat) view.findViewById(R.id.statusSwitchButton);
						statusOnOff.setVisibility(View.GONE);

						if (category != null){
							TextView headline = (TextView)view.findViewById(R.id.featureNameTextView);
							headline.setVisibility(View.VISIBLE);
							if (category.equals("Select Number")){
								if (featureName.equals("CALL_QUEUE")){
									headline.setText(R.string.feature_select_queue);
								}
								else if (featureName.equals("CENTRALDND"))
								{
									headline.setText(R.string.feature_device);
								}
								else
								{
									headline.setText(R.string.feature_select_number);
								}
							}else if (category.equals("Status")){
								headline.setText(R.string.feature_status);
							}else if (category.equals("Caller")){
								headline.setText(R.string.feature_caller);
							}else if (category.equals("Timer")){
								headline.setText(R.string.feature_cf_timer);
							}else if (category.equals("WhiteList")) {
								headline.setText(R.string.feature_feature_call_forward_business_number_white_list);
							}else if (category.equals("Number")) {
								headline.setText(R.string.feature_number);
							}

							TextView choiceTextView = (TextView)view.findViewById(R.id.featureSettingTextView);
							choiceTextView.setVisibility(View.VISIBLE);

							// An empty choice shows a placeholder, with a queue-specific text for
							// CALL_QUEUE. Otherwise the choice is looked up as a saved number so
							// its description is shown. Html.fromHtml is needed because the
							// CENTRALDND entry carries <br> and <b> markup built in
							// updateFeatureOptionList.
							if (category.equals("Select Number")){
								if(choice.trim().equals("") && featureName.equals("CALL_QUEUE")){
									choiceTextView.setText(R.string.feature_no_logged_in_queues);
								}
								else if(choice.trim().equals("")){
									choiceTextView.setText(R.string.feature_no_number);
								}
								else{
									MyNumber myNumber = Data.getMyNumberFromNumber(choice);
				                    if(myNumber != null)
				                    {                        
				                    	choiceTextView.setText(Html.fromHtml(myNumber.getDescription()));
				                    }
				                    else {
				                        choiceTextView.setText(Html.fromHtml(choice));
				                    }
								}
								//save the targetType to avoid setting the same target URI again for CF
									if ((featureDetailsList.get(position).substring(featureDetailsList.get(position).indexOf(".")+1)).equals(getString(R.string.feature_mobile_phone))){
										targetType = "Mobile Phone";
									} else if ((featureDetailsList.get(position).substring(featureDetailsList.get(position).indexOf(".")+1)).equals(getString(R.string.feature_mobile_phone2))) {
										targetType = "Mobile Phone2";
								} else if ((featureDetailsList.get(position).substring(featureDetailsList.get(position).indexOf(".") + 1)).equals(getString(R.string.feature_voicemail))) {
										targetType = "Voicemail";
								} else if ((featureDetailsList.get(position).substring(featureDetailsList.get(position).indexOf(".") + 1)).equals(getString(R.string.feature_fallback))) {
										targetType = "Fallback";
								} else if ((featureDetailsList.get(position).substring(featureDetailsList.get(position).indexOf(".") + 1)).equals(getString(R.string.feature_busy))) {
										targetType = "Busy";
								} else if ((featureDetailsList.get(position).substring(featureDetailsList.get(position).indexOf(".")+1)).equals(getString(R.string.feature_time_planner))){
										targetType = "TimePlanner";
									}else{
										targetType = "Number";
									}
								}
							// The timer choice is already "N unit", for example "20 s", built from
							// the timeout in updateFeatureOptionList; row 2's click handler reads
							// the number back from this text.
							if (category.equals("Timer")){
								choiceTextView.setText(choice);
							}

							// For caller and number rows, the visible sibling rows are scanned,
							// and any whose value text equals the caller label is greyed and made
							// clickable when this choice is empty, or turned black and not
							// clickable otherwise. Only rows currently attached to the parent are
							// checked.
							if (category.equals("Caller")||category.equals("Number")){
								choiceTextView.setText(choice);
								
								if (choice.equals("")){
									for (int i=0;i<parent.getChildCount();i++){
										TextView tempView = (TextView)parent.getChildAt(i).findViewById(R.id.featureSettingTextView);
										if (tempView == null){continue;}
										
									if (tempView.getText().toString().equals(getString(R.string.feature_caller))){
										TextView setting = (TextView)parent.getChildAt(i).findViewById(R.id.featureSettingTextView);
										setting.setTextColor(ContextCompat.getColor(MobileClientApp.getInstance(),R.color.grey));
										parent.getChildAt(i).setClickable(true);
										}
									}
								}else{
									for (int i=0;i<parent.getChildCount();i++){
										TextView tempView = (TextView)parent.getChildAt(i).findViewById(R.id.featureSettingTextView);
										if (tempView == null){continue;}
									if (tempView.getText().toString().equals(getString(R.string.feature_caller))){
										TextView setting = (TextView)parent.getChildAt(i).findViewById(R.id.featureSettingTextView);
										setting.setTextColor(Color.BLACK);
										parent.getChildAt(i).setClickable(false);
										}
									}
									
								}

								view.setClickable(true);
								TextView setting = (TextView)view.findViewById(R.id.featureSettingTextView);
								setting.setTextColor(ContextCompat.getColor(MobileClientApp.getInstance(),R.color.grey));
							}
							
							// The whitelist row shows the comma-joined numbers, or the no-number
							// text when the list is blank.
							if (category.equals("WhiteList")){
								if (choice.trim().equals("")){
									choiceTextView.setText(R.string.feature_no_number);
								}
								else{
									choiceTextView.setText(choice);
								}

								view.setClickable(true);
								TextView setting = (TextView)view.findViewById(R.id.featureSettingTextView);
								setting.setTextColor(ContextCompat.getColor(MobileClientApp.getInstance(),R.color.grey));
							}
						}
					}
				}catch(Exception e){
					if (e.getMessage()==null)
                    {
                        ClientLog.e(LOG_TAG, "mArrayAdapter getView() Exception : NULL");
                    }
                    else {
                        ClientLog.e(LOG_TAG, "mArrayAdapter getView() Exception : " + e.getMessage());
                    }
				}
				return view;
			}
		};
		// A feature always shows its rows here, so the empty-state text and separator are hidden
		// and the list is made visible.
		TextView emptyTextView = (TextView)getView().findViewById(R.id.emptyTextView);
		View seperatorLine = getView().findViewById(R.id.seperatorLine);
		emptyTextView.setVisibility(View.GONE);
		seperatorLine.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		// Taps are dispatched by position, which matches the order updateFeatureOptionList writes:
		// 0 is the status row, 1 the target or number row, and 2 the row that opens the timer
		// dialog.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int pos,
					long id) {
				ClientLog.v(LOG_TAG, "onItemClick() pos :"+pos);
				
				switch(pos){
				case 0: // statusView clicked

						onStatusViewCLicked();
					break;
				case 1:
                    // Row 1 opens a different picker per feature: the parallel ringing
                    // multi-choice list, the queue list, the DND device list, a notice for Teams
                    // presence, or the general single-choice target list for every other feature.
                    String featureName = featureInfoLatest.getParameter("featureName");
                    if (featureName.equals("PARALLEL_RINGING"))
                    {
                        // The working list and status map are refreshed from the feature each
                        // time, so edits left in a cancelled dialog are not carried into the new
                        // one.
                        featureNumbersTemp.clear();
                        featureNumbersTemp.addAll(mIFeatures.getDestinationNumbersByFeature(featureInfoLatest));

                        HashMap<String, Boolean> status;
                        status = mIFeatures.getDestinationNumbersStatus(featureInfoLatest);

                        displaySelectNumbersPR(status);
                    }
                    else if (featureName.equals("CALL_QUEUE"))
                    {
                        // With no queues known there is nothing to choose, so only a toast is
                        // shown.
                        if (Data.getCallQueues().size() > 0)
                        {
                            displaySelectQueuesCQ();
                        }
                        else
                        {
                            Utilities.showToast(R.string.feature_no_queues_available);
                        }
                    }
                    else if (featureName.equals("CENTRALDND"))
                    {
                        displaySelectDevices();
                    }
                    else if (featureName.equals("MS_365_PRESENCE"))
                    {
                        new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme())
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.rich_presence_no_cfu)
                            .setCancelable(true)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                    }
                    else
                    {
                        featureValueTextView = view;
                        displaySelectNumberAllFeature(featureValueTextView);
                    }
					break;
				case 2:
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),AppUtility.getDialogTheme());
					TextView alertTextView = (TextView)view.findViewById(R.id.featureSettingTextView);
                    // Reads the seconds from the timer text "N unit" by taking everything before
                    // the first space. For example "20 s" gives "20". Text without a space gives
                    // an empty string, and parseInt then throws.
                    String timerValue = ((alertTextView.getText().toString().indexOf(" ")) > 0 ? alertTextView.getText().toString().substring(0,alertTextView.getText().toString().indexOf(" ")) : "") ;
                    timerValue.trim();
                    LayoutInflater linflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View layout = linflater.inflate(R.layout.feature_timeout_dialog, parent, false);

                    final NumberPicker maxnp = (NumberPicker) layout.findViewById(R.id.number_picker);
                    // The picker is limited to 1 to 60 seconds and does not wrap, so scrolling
                    // stops at the ends instead of jumping from 60 back to 1.
                    maxnp.setMinValue(Integer.valueOf(CF_TIMER_MIN));
                    maxnp.setMaxValue(Integer.valueOf(CF_TIMER_MAX));
                    int defValue = Integer.parseInt(timerValue);
                    maxnp.setValue(defValue);
                    maxnp.setWrapSelectorWheel(false);
                    builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (UserInfo.isNetworkAvailable(getActivity()))
                            {
                                int in = maxnp.getValue();
                                alertTextView.setText(in + " " + getString(R.string.feature_cf_timer_unit));
                                FeatureInfo featureInfo = featureInfoLatest;
                                // The server value is in milliseconds, made by appending three
                                // zeros. For example 20 becomes "20000", which
                                // updateFeatureOptionList divides by 1000 to show 20 again.
                                featureInfo.putParameter("timeout", in + "000");

                                changeFeatureSettings(featureInfo);
                            }
                            else
                            {
                                Utilities.showToast(R.string.network_unavailable);
                            }
						}

					});

					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});

					builder.setTitle(R.string.feature_cf_timer_title);
                    builder.setView(layout);
					AlertDialog alert = builder.create();
					alert.show();
					break;
				default:
                    break;
				}
			}
		});
		listView.setAdapter(arrayAdapter);
	}   //onActivityCreated() ends


	/**
	 * Runs its checks only while the activity is finishing. If a reply for a different feature
	 * arrived during this screen, the feature panel is told to start a refresh; in every finishing
	 * case it is also told to stop its current refresh.
	 */
	@Override
    public void onPause() {
        super.onPause();
        ClientLog.v(LOG_TAG, "onPause() ");
        if (getActivity().isFinishing()) {
            if (bOldResponseArrived) {
                FeaturePanel.bForceStartRefresh = true;
                bOldResponseArrived = false;
            }
            FeaturePanel.bForceStopRefresh = true;
        }
    }

    /**
     * Returns the instance stored by the lifecycle methods; it can be null after a finishing
     * onDestroy or before onActivityCreated.
     */
    public static FeatureDetailsFragment getInstance (){
		return featureDetailsFragmentInstance;
	}

	/**
	 * Re-registers this fragment as the static instance, since a recreated fragment must replace
	 * the older one as query target, then runs a pending forced refresh once.
	 */
	@Override
    public void onResume(){  
		super.onResume();
		ClientLog.v(LOG_TAG, "onResume() ");
		featureDetailsFragmentInstance = this ;

		if (bForceRefreshFeatureDetails)
		{
			bForceRefreshFeatureDetails = false;
			fetchFeatureDetails();
		}
	} //onResume() ends

	/**
	 * Clears the progress drawable and the static instance only when the activity is finishing.
	 * During a configuration change the instance stays registered, so callbacks still find a
	 * fragment until the new one registers itself.
	 */
	@Override
    public void onDestroy(){
		super.onDestroy();
		ClientLog.v(LOG_TAG, "onDestroy() ");
		if( getActivity().isFinishing() ){
			if(getView() != null){
				ProgressBar mProgressBar = (ProgressBar)getView().findViewById(R.id.FeatureTitleBarProgressBar);
				mProgressBar.setIndeterminateDrawable(null);
			}
			featureDetailsFragmentInstance = null ;
		} else {
			ClientLog.v(LOG_TAG, "onDestroy(); orientation change ");
		}
	}

    /**
     * A swipe gesture queries the current feature again; handler stops the spinner when the reply
     * is processed.
     */
    @Override
    public void onRefresh() {
        ClientLog.v(LOG_TAG, "onRefresh");
        fetchFeatureDetails();
    }

    /**
     * Set when a successful change reply belongs to a feature other than the one now shown;
     * onPause turns it into a forced panel refresh.
     */
    static boolean bOldResponseArrived = false;

    /**
     * Runs for every command sent with this fragment as the result target. A reply is dropped
     * unless its transaction id was registered by the sender, and the id is removed first, so a
     * second reply with the same id is ignored. The XML answer is read for its <result> and
     * <method> texts. The outcome is then posted to handler as a code, or, on a successful change,
     * applied through updateFeatureList.
     */
    @Override
    public void palResultCallback(int userid, long transid, String answer) {
        if (!mIFeatures.containsTransIds(transid))
        {
            ClientLog.i(LOG_TAG, "Got palResultCallback after unInit of Features Module.");
            return;
        }
        mIFeatures.removeTransIds(transid);
        if (MobileClientApp.getAppStateMachine().isAttached() == false)
        {
            ClientLog.i(LOG_TAG, "Got palResultCallback after detach.");
            return;
        }
        try {
            ClientLog.i(LOG_TAG, "================================================================= ");
            ClientLog.i(LOG_TAG, "palResultCallback Result TransId = " + transid + ", Result: " + answer);
            ClientLog.i(LOG_TAG, "================================================================= ");

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(answer)));

            String resultValue = "";
            NodeList nodeList = document.getElementsByTagName("result");

            // Only the first <result> element's first child text is used. For example
            // "<result>SUCCESS</result>" gives "SUCCESS", and a missing or empty element leaves
            // the value empty.
            if ((nodeList != null) && (nodeList.getLength() > 0) && (nodeList.item(0).hasChildNodes())) {
                resultValue = resultValue + nodeList.item(0).getFirstChild().getNodeValue();
            }

            String resultMethod = "";
            nodeList = document.getElementsByTagName("method");

            if ((nodeList != null) && (nodeList.getLength() > 0) && (nodeList.item(0).hasChildNodes())){

                resultMethod = resultMethod + nodeList.item(0).getFirstChild().getNodeValue();
            }

            // Authentication and lock errors win over everything else: they post a logout code and
            // return before the method is looked at.
            if (resultValue.equals("USER_AUTHENTICATION_ERROR") || resultValue.equals("USER_AUTHENTICATION_FAILED") || resultValue.equalsIgnoreCase("401 Unauthorized"))
            {
                handler.sendEmptyMessage(RESPONSE_USER_AUTHENTICATION_ERROR);
                return;
            }
            if (resultValue.equals("WEB_ACCOUNT_LOCKED"))
            {
                handler.sendEmptyMessage(RESPONSE_WEB_ACCOUNT_LOCKED);
                return;
            }

            // Change replies. The startsWith tests on enableCF and disableCF cover the busy, not
            // reachable, selective, unconditional and business-number forwards, so those method
            // names need no separate entries here.
            if (resultMethod.startsWith("enableCF") ||
                resultMethod.startsWith("disableCF") ||
                resultMethod.equals("enableParallelRinging") ||
                resultMethod.equals("disableParallelRinging") ||
                resultMethod.equals("enableCallbackNumber") ||
                resultMethod.equals("disableCallbackNumber") ||
                resultMethod.equals("enableServiceNumber") ||
                resultMethod.equals("disableServiceNumber") ||
                resultMethod.equals("enableCLIR") ||
                resultMethod.equals("disableCLIR") ||
                resultMethod.equals("enableCDND") ||
                resultMethod.equals("disableCDND") ||
                resultMethod.equals("enableCCNR") ||
                resultMethod.equals("disableCCNR") ||
                resultMethod.equals("enableCCB") ||
                resultMethod.equals("disableCCB") ||
                resultMethod.equals("agentLogin") ||
                resultMethod.equals("agentLogout") ||
                resultMethod.equals("enableNightMode") ||
                resultMethod.equals("disableNightMode"))
            {
                ClientLog.v(LOG_TAG, "palResultCallback() resultValue point 3");
                if (resultValue.equals("SUCCESS")) {
                    ClientLog.v(LOG_TAG, "palResultCallback() 1");
                    globalError = "";
                    // A success counts only if the reply's method maps, through
                    // getFeatureNameFromQuery, to the feature now shown. For example "enableCFU"
                    // maps to "CALL_FORWARD_UNCONDITIONAL". Any other result means the user moved
                    // on, so the reply is treated as expired.
                    if ((featureInfoLatest.getParameter("featureName")).equals(getFeatureNameFromQuery(resultMethod)) == true) {
                        if (bCFUPending) {
                            ClientLog.v(LOG_TAG, "palResultCallback() 1.2");
                        } else {
                            ClientLog.v(LOG_TAG, "palResultCallback() 1.21");
                        }
                        // The edited feature becomes the new confirmed state in the bundle before
                        // updateFeatureList writes the final status and the panels refresh.
                        bundle.putSerializable("featureInfo", featureInfoLatest);
                        updateFeatureList(resultMethod);
                        if (FeaturePanel.featurePanelInstance != null) {
                            ClientLog.d(LOG_TAG, "update featurepanel");
                            FeaturePanel.featurePanelInstance.updateUI();
                            FeaturePanel.featurePanelInstance.updateList();
                        }
                    } else {
                        bOldResponseArrived = true;
                        ClientLog.v(LOG_TAG, "palResultCallback() 1.3");
                        handler.sendEmptyMessage(RESPONSE_EXPIRED);
                    }
                } else {
                    ClientLog.v(LOG_TAG, "palResultCallback() 2");
                    myNumberChangedFeatureStatus = false;
                    // A failed change reloads the confirmed state from the bundle, dropping the
                    // edits made before sending, and the parallel ringing copy is emptied.
                    featureInfoLatest = ((FeatureInfo) bundle.getSerializable("featureInfo"));
                    if((featureInfoLatest.getParameter("featureName")).equals("PARALLEL_RINGING") == true)
                    {
                        featureNumbersFromServerSaved.clear();
                    }
                    globalError = resultValue;
                    handler.sendEmptyMessage(RESPONSE_FEATURE_CHANGED_FAILED);
                }
                // The pending flag is cleared on any unconditional forward reply, success or
                // failure.
                if (resultMethod.startsWith("enableCFU") || resultMethod.startsWith("disableCFU"))
                    bCFUPending = false;  //change of CFU done
                myNumberChangedFeatureCount = myNumberChangedFeatureCount + 1;
            } else if (resultMethod.contains("query")) {
                ClientLog.v(LOG_TAG, "palResultCallback() resultValue point 4");
                if (resultValue.equals("SUCCESS")) {
                    // trigger cf panel list refresh
                    if (parseFeatureDocument(resultMethod, document)) {
                        globalError = resultValue;
                        handler.sendEmptyMessage(RESPONSE_SUCCESS);
                    } else {
                        globalError = resultValue;
                        handler.sendEmptyMessage(RESPONSE_FAILED_UPDATE_UI);
                    }
                } else {
                    globalError = resultValue;
                    handler.sendEmptyMessage(RESPONSE_UNKNOWN_UPDATE_UI);
                }
            } else
                handler.sendEmptyMessage(RESPONSE_UNKNOWN_UPDATE_UI);
        } catch (Exception e) {
            handler.sendEmptyMessage(RESPONSE_UNKNOWN_UPDATE_UI);
            if (e.getMessage()==null)
            {
                ClientLog.e(LOG_TAG, "palResultCallback() Exception");
            }
            else {
                ClientLog.e(LOG_TAG, "palResultCallback() Exception : " + e.getMessage());
            }
        }

    }

    /**
     * The handler is created with the no-argument constructor, so it runs on the looper of the
     * thread that constructs this fragment. The callbacks post here so that toasts, list changes
     * and finishing the activity run there.
     */
    private Handler handler = new Handler(){
		@Override
        public void handleMessage(Message msg) {
			Home mainActivity = null ;
			try {
				mainActivity = Home.getInstance();
				// With neither main activity reference set, the client is treated as closed. Only
				// the list and its selected row are re-enabled, and the message is otherwise
				// ignored.
				if( mainActivity == null && MobileClientApp.sMainActivity == null ){
					ClientLog.v(LOG_TAG, " Thread ended safely : client is closed");
					// client is closed; simply handle the pending internal message;
					if( isAdded() && getListView() != null ){
						FeatureDetailsFragment featureDetailsFragment = FeatureDetailsFragment.getInstance();
						ListView listView = featureDetailsFragment.getListView();
						listView.setEnabled(true);
						if (listView.getSelectedView()!= null){
							listView.getSelectedView().setEnabled(true);
						}
					}
					return;
				}

                // Every handled code first stops the swipe spinner and lets the feature group
                // refresh its details view.
                mSwipeContainer.setRefreshing(false);

                if (FeatureGroup.featureGroup != null)
                    FeatureGroup.featureGroup.updateFeatureDetailsUI();

                if(msg.what == RESPONSE_SUCCESS){
                    ClientLog.v(LOG_TAG, "update msg.what==0");
                    if (FeatureGroup.featureGroup != null)
                        FeatureGroup.featureGroup.updateFeatureDetailsList();
                    ClientLog.v(LOG_TAG, "update msg.what==0 : 1");
                } else if (msg.what == RESPONSE_FEATURE_CHANGED_FAILED){
                    ClientLog.v(LOG_TAG, "update msg.what==11");
                    if((FeatureDetailsFragment.featureInfoLatest) != null){
						Utilities.showToast(R.string.feature_change_feature_failed);						
						if (FeatureGroup.featureGroup != null)
                            FeatureGroup.featureGroup.updateFeatureDetailsList();
					}
				}else if (msg.what == RESPONSE_UNKNOWN_UPDATE_UI) {
					ClientLog.v(LOG_TAG,"update msg.what==13");
					Utilities.showToast(R.string.feature_please_try_again);
					if (arrayAdapter != null && featureInfoLatest != null){
						updateFeatureOptionList(featureInfoLatest);
						setListAdapter(arrayAdapter);
					}
				} else if (msg.what == RESPONSE_FAILED_UPDATE_UI) {
					if (FeaturePanel.featurePanelInstance != null && FeatureGroup.featureGroup != null && !FeatureGroup.featureGroup.bUpdateInProgress) {
                        FeaturePanel.featurePanelInstance.onRefreshFeaturePanel();
					}
					getActivity().finish();
				} else if (msg.what == RESPONSE_EXPIRED) {
					ClientLog.v(LOG_TAG, "update msg.what==15");
				} else if (msg.what == RESPONSE_USER_AUTHENTICATION_ERROR)
                {
                    ClientLog.v(LOG_TAG, "Calling logout from FeatureDetails : USER_AUTHENTICATION_ERROR ");
                    if (mainActivity != null)
                    {
                        mainActivity.logout("USER_AUTHENTICATION_ERROR");
                    }
                } else if (msg.what == RESPONSE_WEB_ACCOUNT_LOCKED)
                {
                    ClientLog.v(LOG_TAG, "Calling logout from FeatureDetails : WEB_ACCOUNT_LOCKED ");
                    if (mainActivity != null)
                    {
                        mainActivity.logout("WEB_ACCOUNT_LOCKED");
                    }
                }
			} catch( Exception e ){
				if (e.getMessage()==null)
                {
                    ClientLog.e(LOG_TAG, "Handler exception");
                }
                else {
                    ClientLog.e(LOG_TAG, "Handler exception : " + e.getMessage());
                }
				if( isAdded() && getListView() != null ){
					FeatureDetailsFragment featureDetailsFragment = FeatureDetailsFragment.getInstance();
					ListView listView = featureDetailsFragment.getListView();
					listView.setEnabled(true);
					Utilities.showToast(R.string.feature_please_try_again);
				}
			}
		}
	   //handleMessage() ends
	};  

	/**
	 * Sends the query that matches the feature name. The transaction id is registered before the
	 * call so palResultCallback accepts the reply, which goes to the static instance. Call queues
	 * and Teams presence use listeners of the PAL service instead: they write the status into
	 * featureInfoLatest themselves and post the success code. A name with no branch sends nothing,
	 * and nothing is sent while the API or the feature is missing.
	 */
	void refreshFeatureFromServer(String featureName) {

		sPbx = MobileClientApp.getPalApi();
		if ((sPbx != null) && (featureInfoLatest != null)) {
			long transId = Home.getTransactionId();
			mIFeatures.addTransIds(transId);
			if (featureName.equals("CALL_FORWARD_BUSY")) {
				sPbx.invokeCommand(Home.PAL_USER_ID, transId,
						PalCmd.transaction("queryCFB"), featureDetailsFragmentInstance);
			} else if(featureName.equals("CALL_FORWARD_NOT_REACHABLE")){
				sPbx.invokeCommand(Home.PAL_USER_ID, transId,
						PalCmd.transaction("queryCFNR"), featureDetailsFragmentInstance);
			}else if(featureName.equals("CALL_FORWARD_SELECTIVE")){
				sPbx.invokeCommand(Home.PAL_USER_ID, transId,
						PalCmd.transaction("queryCFS"), featureDetailsFragmentInstance);
			}else if(featureName.equals("CALL_FORWARD_UNCONDITIONAL")){
				sPbx.invokeCommand(Home.PAL_USER_ID, transId,
						PalCmd.transaction("queryCFU"), featureDetailsFragmentInstance);
	        }else if(featureName.equals("PARALLEL_RINGING")){
				sPbx.invokeCommand(Home.PAL_USER_ID, transId,
						PalCmd.transaction("queryParallelRinging"), featureDetailsFragmentInstance);
			} else if (featureName.equals("CALL_BACK_NUMBER")) {
				sPbx.invokeCommand(Home.PAL_USER_ID, transId,
					PalCmd.transaction("queryCallbackNumber"), featureDetailsFragmentInstance);
			} else if (featureName.equals("SERVICE_NUMBER")) {
				sPbx.invokeCommand(Home.PAL_USER_ID, transId,
					PalCmd.transaction("queryServiceNumber"), featureDetailsFragmentInstance);
			} else if (featureName.equals("CALLING_LINE_IDENTIFICATION_RESTRICTION")) {
				sPbx.invokeCommand(Home.PAL_USER_ID, transId,
					PalCmd.transaction("queryCLIR"), featureDetailsFragmentInstance);
			} else if (featureName.equals("CENTRALDND")) {
				sPbx.invokeCommand(Home.PAL_USER_ID, transId,
						PalCmd.transaction("queryCDND"), featureDetailsFragmentInstance);
			} else if (featureName.equals("CALL_FORWARD_BUSINESS_NUMBER")) {
				sPbx.invokeCommand(Home.PAL_USER_ID, transId,
								PalCmd.transaction("queryCFBN"), featureDetailsFragmentInstance);
			} else if (featureName.equals("CALL_QUEUE")) {
				MobileClientApp.sPalService.palQueryCallQueues(new PalServiceListener() {
					@Override
					public void onQueryCallQueues(ResponseDataList response) {
						super.onQueryCallQueues(response);

						// The queue feature counts as active when at least one queue whose state
						// may be changed is logged in.
						if (featureInfoLatest != null)
							featureInfoLatest.putParameter("status", Data.getCallQueues().getChangeableLoggedInCount() > 0 ? "ACTIVE" : "INACTIVE");

						handler.sendEmptyMessage(RESPONSE_SUCCESS);
						if (FeatureGroup.featureGroup != null) {
	                        FeatureGroup.featureGroup.updateFeatureDetailsList();
						}
					}
				});
			} else if (featureName.equals("NIGHT_MODE")) {
				sPbx.invokeCommand(Home.PAL_USER_ID, transId,
								PalCmd.transaction("queryNightMode"), featureDetailsFragmentInstance);
			} else if (featureName.equals("MS_365_PRESENCE")) {
				MobileClientApp.sPalService.palQueryTeamsPresenceForwarding(new PalServiceListener() {
					@Override
					public void onQueryTeamsPresenceForwardingResponse(ResponseData response) {
						super.onQueryTeamsPresenceForwardingResponse(response);

						if (featureInfoLatest != null) {
							featureInfoLatest.putParameter("status", UserInfo.isTeamsPresenceCFUTargetActive() ?
	                                "ACTIVE" : "INACTIVE");
	                        featureInfoLatest.putParameter("destinationUri", UserInfo.getTeamsPresenceCFUTarget());
						}

						handler.sendEmptyMessage(RESPONSE_SUCCESS);
						if (FeatureGroup.featureGroup != null)
						{
	                        FeatureGroup.featureGroup.updateFeatureDetailsList();
						}
					}
				});
			}
		}
		ClientLog.v(LOG_TAG, "Query_Feature().. " + featureName);
	}

	/**
	 * Turns the feature's parameters into one transaction and sends it with this fragment as
	 * result target. The "status" parameter chooses between enable and disable, and a status that
	 * is neither leaves the transaction name empty. Callers change featureInfoLatest first and
	 * pass it in, so the sent values and the shown state are the same object. Each branch
	 * registers its transaction id before sending, so the reply is accepted.
	 */
	void changeFeatureSettings(FeatureInfo featureInfo){

		FeatureInfo featureInfoChild = featureInfo; //temporary featureInfo
		String featureName = featureInfoChild.getParameter("featureName");	
		String timeTableActive = featureInfoChild.getParameter("timeTableActive");
		sPbx = MobileClientApp.getPalApi();

		if(featureName.equals("CALL_FORWARD_BUSINESS_NUMBER")){
			String state = featureInfoChild.getParameter("status");
            String number = featureInfoChild.getParameter("destinationUri");
            HashMap<String, String> params = new HashMap<String, String>();

            // A destination is sent as a full address by adding "@" and the domain. For example
            // "1234" becomes "1234@" followed by the domain, while an empty destination stays
            // empty so the server clears it.
            if (number.equals(""))
                params.put("destinationUri", "");
            else
                params.put("destinationUri", number + "@" + ServerInfo.getDomainName());
            // A missing or empty time-table flag is sent as "false".
            if (timeTableActive == null || timeTableActive.equals(""))
                timeTableActive = "false";
            params.put("timeTableActive", timeTableActive);

            String sParameters = getTransactionParams(params);
			ClientLog.d(LOG_TAG, "Sending PalCmd.CFBN: " + sParameters);
			String transaction = "";
			if(state.equals("ACTIVE")){
				transaction = "enableCFBN";
			}else if(state.equals("INACTIVE")){
				transaction = "disableCFBN";
			}
			if (sPbx != null){
				featureInfoOld = featureInfoLatest;
				long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);
				sPbx.invokeCommand(Home.PAL_USER_ID, transId,
						PalCmd.transaction(transaction, sParameters), this);
			}
		}
		else if (featureName.equals("CALL_FORWARD_UNCONDITIONAL")){
            String state = featureInfoChild.getParameter("status");
            String number = featureInfoChild.getParameter("destinationUri");
            HashMap<String, String> params = new HashMap<String, String>();

            if (number.equals(""))
                params.put("destinationUri", "");
            else
                params.put("destinationUri", number + "@" + ServerInfo.getDomainName());
            if (timeTableActive == null || timeTableActive.equals(""))
                timeTableActive = "false";
            params.put("timeTableActive", timeTableActive);

            String sParameters = getTransactionParams(params);
            ClientLog.d(LOG_TAG, "Sending PalCmd.CFU: " + sParameters);
            String transaction = "";
			if(state.equals("ACTIVE")){
				transaction = "enableCFU";
			}else if(state.equals("INACTIVE")){
				transaction = "disableCFU";
			}
			if(sPbx != null){
				// The pending flag is raised before the send, so it is already true if the reply
				// arrives quickly.
				bCFUPending = true;
				featureInfoOld = featureInfoLatest;
				long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);
				sPbx.invokeCommand(Home.PAL_USER_ID, transId,
						PalCmd.transaction(transaction, sParameters), this);
			}
		}
		else if(featureName.equals("CALL_FORWARD_BUSY")){
            String state = featureInfoChild.getParameter("status");
            String number = featureInfoChild.getParameter("destinationUri");
            HashMap<String, String> params = new HashMap<String, String>();

            if (number.equals(""))
                params.put("destinationUri", "");
            else
                params.put("destinationUri", number + "@" + ServerInfo.getDomainName());
            if (timeTableActive == null || timeTableActive.equals(""))
                timeTableActive = "false";
            params.put("timeTableActive", timeTableActive);

            String sParameters = getTransactionParams(params);
            ClientLog.d(LOG_TAG, "Sending PalCmd.CFB: " + sParameters);
            String transaction = "";
			if(state.equals("ACTIVE")){
				transaction = "enableCFB";
			}else if(state.equals("INACTIVE")){
				transaction = "disableCFB";
			}
            if (sPbx != null)
            {
				long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);

				sPbx.invokeCommand(Home.PAL_USER_ID, transId,
						PalCmd.transaction(transaction, sParameters), this);
			}
		}
		else if(featureName.equals("CALL_FORWARD_NOT_REACHABLE")){
            String state = featureInfoChild.getParameter("status");
            String number = featureInfoChild.getParameter("destinationUri");
            String timer = featureInfoChild.getParameter("timeout");
            HashMap<String, String> params = new HashMap<String, String>();
			
			// The not-reachable forward also sends its timeout, in milliseconds, when one is set.
			// The timeout parameter must not be null here, because equals is called on it
			// directly.
			if(number!=null){
                if (number.equals(""))
                    params.put("destinationUri", "");
                else
                    params.put("destinationUri", number + "@" + ServerInfo.getDomainName());
			}
			if(!timer.equals("")){
                params.put("timeout", timer);
			}

            if (timeTableActive == null || timeTableActive.equals(""))
                timeTableActive = "false";
            params.put("timeTableActive", timeTableActive);

            String sParameters = getTransactionParams(params);
            ClientLog.d(LOG_TAG, "Sending PalCmd.CFNR: " + sParameters);
            String transaction = "";
			if(state.equals("ACTIVE")){
				transaction = "enableCFNR";
			}else if(state.equals("INACTIVE")){
				transaction = "disableCFNR";
			}
            if (sPbx != null)
            {
				long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);

				sPbx.invokeCommand(Home.PAL_USER_ID, transId,
						PalCmd.transaction(transaction, sParameters), this);
			}
		}
		else if(featureName.equals("CALL_FORWARD_SELECTIVE")){
            String state = featureInfoChild.getParameter("status");
            String number = featureInfoChild.getParameter("destinationUri");
            String caller = featureInfoChild.getParameter("originatingUri");
            HashMap<String, String> params = new HashMap<String, String>();

            // The caller pattern for the selective forward is sent unchanged; the shown form
            // strips its ".*@" tail only for display.
            params.put("originatingUri", caller);
            if (number.equals(""))
                params.put("destinationUri", "");
            else
                params.put("destinationUri", number + "@" + ServerInfo.getDomainName());
            if (timeTableActive == null || timeTableActive.equals(""))
                timeTableActive = "false";
            params.put("timeTableActive", timeTableActive);

            String sParameters = getTransactionParams(params);
            ClientLog.d(LOG_TAG, "Sending PalCmd.CFS: " + sParameters);
            String transaction = "";
			if(state.equals("ACTIVE")){
				transaction = "enableCFS";
			}else if(state.equals("INACTIVE")){
				transaction = "disableCFS";
			}
            if (sPbx != null)
            {
				long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);

				sPbx.invokeCommand(Home.PAL_USER_ID, transId,
						PalCmd.transaction(transaction, sParameters), this);
			}
		}
		else if(featureName.equals("PARALLEL_RINGING")){
            String state = featureInfoChild.getParameter("status");
            HashMap<String, String> params = new HashMap<String, String>();
	 		ArrayList<String> tempFeatureParameters = mIFeatures.getDestinationNumbersByFeature(featureInfoLatest);
	    	
			// Checks slots destinationUri0 to destinationUri20. The tokens mobile, mobile_2 and
			// voicemail, like plain numbers, are each sent with "@" and the domain, and every
			// filled slot also sends its destinationActive flag with the same index.
			for(int i=0; i<21; i++){
                String numberTemp = featureInfoLatest.getParameter("destinationUri" + i);
                if (numberTemp != null && !numberTemp.isEmpty())
                {
                    if (numberTemp.equals("mobile"))
                        params.put("destinationUri" + i, "mobile@" + ServerInfo.getDomainName());
                    else if (numberTemp.equals("mobile_2"))
                        params.put("destinationUri" + i, "mobile_2@" + ServerInfo.getDomainName());
                    else if (numberTemp.equals("voicemail"))
                        params.put("destinationUri" + i, "voicemail@" + ServerInfo.getDomainName());
                    else
                        params.put("destinationUri" + i, numberTemp + "@" + ServerInfo.getDomainName());
                    params.put("destinationActive" + i, featureInfoLatest.getParameter("destinationActive" + i));
				}
			}
            String sParameters = getTransactionParams(params);
            ClientLog.v(LOG_TAG, "PARALLEL_RINGING sParameters: " + sParameters);
            String transaction = "";
			if(state.equals("ACTIVE")){
				transaction = "enableParallelRinging";
			}else if(state.equals("INACTIVE")){
				transaction = "disableParallelRinging";
			}
            if (sPbx != null)
            {
				long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);

				sPbx.invokeCommand(Home.PAL_USER_ID, transId,
						PalCmd.transaction(transaction, sParameters), this);
			}
		}

		else if(featureName.equals("CALL_BACK_NUMBER")){
            String state = featureInfoChild.getParameter("status");
            String transaction = "";
			ClientLog.d(LOG_TAG, "Sending PalCmd.CallbackNumber: " + state);
			if(state.equals("ACTIVE")){
				transaction = "enableCallbackNumber";
			}else if(state.equals("INACTIVE")){
				transaction = "disableCallbackNumber";
			}
            if (sPbx != null)
            {
				long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);

				sPbx.invokeCommand(Home.PAL_USER_ID, transId,
					PalCmd.transaction(transaction), this);
			}
		} else if(featureName.equals("SERVICE_NUMBER")) {
            String state = featureInfoChild.getParameter("status");
            String transaction = "";
            ClientLog.d(LOG_TAG, "Sending PalCmd.ServiceNumber: " + state);
            if (state.equals("ACTIVE")) {
                transaction = "enableServiceNumber";
            } else if (state.equals("INACTIVE")) {
                transaction = "disableServiceNumber";
            }
            if (sPbx != null) {
                long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);

                sPbx.invokeCommand(Home.PAL_USER_ID, transId,
                        PalCmd.transaction(transaction), this);
            }
        } else if(featureName.equals("CALLING_LINE_IDENTIFICATION_RESTRICTION")){
            String state = featureInfoChild.getParameter("status");
            String transaction = "";
			ClientLog.d(LOG_TAG, "Sending PalCmd.CLIR: " + state);
			if(state.equals("ACTIVE")){
				transaction = "enableCLIR";
			}else if(state.equals("INACTIVE")){
				transaction = "disableCLIR";
			}
            if (sPbx != null)
            {
				long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);

				sPbx.invokeCommand(Home.PAL_USER_ID, transId,
						PalCmd.transaction(transaction), this);
			}
		}else if(featureName.equals("CENTRALDND")){
            String state = featureInfoChild.getParameter("status");
			ClientLog.d(LOG_TAG, "Sending PalCmd.CDND: " + state);
			String transaction = "";

			// Chooses enable or disable from the status. In client DND mode the command is
			// replaced by a device list. With "absolute" set, the whole local DND device set is
			// sent. Otherwise only the active device is inserted or deleted, for example
			// "<dndDevIds><insert>ID</insert></dndDevIds>", and the local set is updated to match.
			// "absolute" is removed after being read, so the next toggle is incremental again.
			transaction = (state.equals("ACTIVE")) ? "enableCDND":"disableCDND";
            boolean enable = (state.equals("ACTIVE"));
            String params = "";
            if (sPbx != null)
            {
				long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);

                if (UserInfo.isDndModeClient())
                {
                    String absoluteValue = featureInfoChild.getParameter("absolute");
                    boolean absolute = absoluteValue != null && absoluteValue.equalsIgnoreCase("true");
                    featureInfoChild.removeParameter("absolute");
                    params = "<dndDevIds>";
                    if (absolute)
                    {
                        for (String devId: UserInfo.getDndDevices())
                        {
                            params += "<devId>" + devId + "</devId>";
                        }
                    }
                    else
                    {
                        Device device = Data.getDevices().getActive();
                        // Returns without sending when there is no active device; the transaction
                        // id registered just before is then never answered.
                        if (device == null)
                        {
                            ClientLog.e(LOG_TAG, "changeFeatureSettings: no active device");
                            return;
                        }
                        String tag = (enable) ? "insert" : "delete";
                        params = "<dndDevIds><" + tag + ">";
                        params += device.getDeviceId();
                        params += "</" + tag + ">";
                        if (enable)
                            UserInfo.addDndDevice(device.getDeviceId());
                        else
                            UserInfo.removeDndDevice(device.getDeviceId());
                    }
                    params += "</dndDevIds>";
                    // in client mode the change is carried by the device list, the command is always enableCDND
                    transaction = "enableCDND";
                }

				sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(transaction, params), this);
            }
		}
		else if (featureName.equals("CALL_COMPLETION_NOT_REACHABLE")) {
            String transaction = "";
            String state = featureInfoChild.getParameter("status");
			ClientLog.d(LOG_TAG, "Sending PalCmd.CCNR: " + state);
			if(state.equals("ACTIVE")){
				transaction = "enableCCNR";
			}else if(state.equals("INACTIVE")){
				transaction = "disableCCNR";
			}
            if (sPbx != null)
            {
				long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);

				sPbx.invokeCommand(Home.PAL_USER_ID, transId,
						PalCmd.transaction(transaction), this);
			}
		}
		else if (featureName.equals("CALL_COMPLETION_BUSY_SUBSCRIBER")) {
            String transaction = "";
            String state = featureInfoChild.getParameter("status");
			ClientLog.d(LOG_TAG, "Sending PalCmd.CCBS: " + state);
			if(state.equals("ACTIVE")){
				transaction = "enableCCB";
			}else if(state.equals("INACTIVE")){
				transaction = "disableCCB"; 
			}
            if (sPbx != null)
            {
				long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);
				sPbx.invokeCommand(Home.PAL_USER_ID, transId,
						PalCmd.transaction(transaction), this);
			}
		} 
		else if (featureName.equals("CALL_QUEUE")) {
            ClientLog.d(LOG_TAG, "Sending PalCmd.CQ : " + featureInfoChild.getParameter("status"));
            String transaction = "";
            // The queue change depends on the flag set by its caller. "false", set by the queue
            // dialog, or "true" with status ACTIVE, set by the switch, pushes the stored queue
            // states to the server through the feature interface. "true" with status INACTIVE
            // sends agentLogout, because the switch has already written the logged-out states
            // locally.
            String cacheLocalValues = featureInfoChild.getParametersAll().get("cacheLocalValues");
			if (cacheLocalValues == null)
				cacheLocalValues = "";

            if (sPbx != null) {
				if (cacheLocalValues.equals("false")) {
					mIFeatures.updateServerCallQueueFromDB(featureInfoChild.getParameter("status").equals("ACTIVE"), this);
                } else {
                    if (featureInfoChild.getParameter("status").equals("ACTIVE"))
                    {
						mIFeatures.updateServerCallQueueFromDB(featureInfoChild.getParameter("status").equals("ACTIVE"), this);
                    } else if (featureInfoChild.getParameter("status").equals("INACTIVE")) {
                        // cacheLocalValues == true means we already have changed the states in DB
                        transaction = "agentLogout";
						long transId = Home.getTransactionId();
						mIFeatures.addTransIds(transId);
						sPbx.invokeCommand(Home.PAL_USER_ID, transId,
								PalCmd.transaction(transaction), this);
					}
				}
			}
		}
        else if(featureName.equals("NIGHT_MODE")) {
            String state = featureInfoChild.getParameter("status");
            String transaction = "";
            ClientLog.d(LOG_TAG, "Sending PalCmd.NIGHT_MODE: " + state);
            if(state.equals("ACTIVE")) {
                transaction = "enableNightMode";
            } else if(state.equals("INACTIVE")) {
                transaction = "disableNightMode";
            }
            if (sPbx != null)
            {
                long transId = Home.getTransactionId();
				mIFeatures.addTransIds(transId);

                sPbx.invokeCommand(Home.PAL_USER_ID, transId,
                        PalCmd.transaction(transaction), this);
            }
        }
        else if (featureName.equals("MS_365_PRESENCE"))
        {
            // Teams presence goes through the PAL service with the target number, or "inactive" to
            // turn it off; no transaction id is registered, so palResultCallback does not handle
            // its reply.
            String state = featureInfoChild.getParameter("status");
            String number = featureInfoChild.getParameter("destinationUri");
            if (state.equals("INACTIVE"))
                number = "inactive";
            MobileClientApp.sPalService.palSetTeamsPresenceForwarding(number, new PalServiceListener());
        }
	}

    /**
     * Joins each entry as <key>value</key> in HashMap iteration order, which is unspecified, so
     * the order of elements may vary. For example {timeout=20000} gives
     * "<timeout>20000</timeout>". Values are inserted without XML escaping, and a null value
     * becomes the text "null" through string concatenation.
     */
    public String getTransactionParams(HashMap<String, String> params)
    {
        String sParameters = "";
        for (Map.Entry<String, String> entry : params.entrySet())
            sParameters += "<" + entry.getKey() + ">" + entry.getValue() + "</" + entry.getKey() + ">";
        return sParameters;
    }

    /**
     * Applies a successful change: when the reply's method maps to the feature now shown, the
     * status becomes ACTIVE if the method name contains "enable" and INACTIVE otherwise. Agent
     * login and logout are skipped, because queue status is worked out from the queue list
     * elsewhere. A success code is posted in every case, so the rows are refreshed.
     */
    synchronized void updateFeatureList(String transaction){
        String featureName = getFeatureNameFromQuery(transaction);
		if(((featureInfoLatest.getParameter("featureName") != null)) && (featureInfoLatest.getParameter("featureName").equals(featureName))){
			// Update Feature List here
			if(((featureInfoLatest.getParameter("status") != null)) && (!transaction.equals("agentLogin")) && (!transaction.equals("agentLogout"))){
				if (transaction.contains("enable"))
                {
					featureInfoLatest.putParameter("status", "ACTIVE");
				}
				else
				{
					featureInfoLatest.putParameter("status", "INACTIVE");
				}
			}
			ClientLog.v(LOG_TAG, "updateFeatureList() new feature status "+featureInfoLatest.getParameter("status"));
			
		}
		handler.sendEmptyMessage(RESPONSE_SUCCESS);
	}

	/**
	 * Rebuilds featureDetailsList from the feature. A feature without status leaves the list
	 * empty, which hides every row. Otherwise the list always starts with "statusView." and ends
	 * with "helptextView.", and the rows in between depend on the feature. Call forwards other
	 * than parallel ringing, together with Teams presence, get a target row, plus a caller, timer
	 * or whitelist row where the feature has one.
	 */
	private void updateFeatureOptionList(FeatureInfo featureInfo){
		featureDetailsList.clear();
		String featureStatus = featureInfo.getParameter("status");
        FeatureInfo featureInfoChild = featureInfo;
		String featureName = featureInfoChild.getParameter("featureName");
		if(featureStatus == null){
			ClientLog.v(LOG_TAG, "featureStatus : null");
			return;
		}

		featureDetailsList.add("statusView.");
		if ((!(featureName.equals("PARALLEL_RINGING"))) && (featureName.startsWith("CALL_FORWARD") || featureName.equals("MS_365_PRESENCE"))){

			// While the time planner is active, the target row shows the planner label if a
			// destination exists and is empty otherwise.
			if((featureInfoChild.getParameter("timeTableActive")!= null) && (featureInfoChild.getParameter("timeTableActive").equals("true"))){
				if((featureInfoChild.getParameter("destinationUri")!= null) && !(featureInfoChild.getParameter("destinationUri").equals(""))) {
					featureDetailsList.add("Select Number." + getString(R.string.feature_time_planner));
				} else {
					featureDetailsList.add("Select Number.");
				}
			}else{
				// Server tokens are shown as labels, with aliases: "voicemail" or "vm" both give
				// the voicemail label, "im" counts as announcement and "im_vm" as announcement
				// with voicemail. "busy" is only given a label for Teams presence.
				if((featureInfoChild.getParameter("destinationUri")!= null) && featureInfoChild.getParameter("destinationUri").equals("mobile")){
					featureDetailsList.add("Select Number." + getString(R.string.feature_mobile_phone));
				}else if((featureInfoChild.getParameter("destinationUri")!= null) && featureInfoChild.getParameter("destinationUri").equals("mobile_2")){
					featureDetailsList.add("Select Number." + getString(R.string.feature_mobile_phone2));
				} else if ((featureInfoChild.getParameter("destinationUri") != null) && (featureInfoChild.getParameter("destinationUri").equals("voicemail") ||
													featureInfoChild.getParameter("destinationUri").equals("vm"))){
					featureDetailsList.add("Select Number." + getString(R.string.feature_voicemail));
				} else if((featureInfoChild.getParameter("destinationUri")!= null) && featureInfoChild.getParameter("destinationUri").equals("fallback")){
					featureDetailsList.add("Select Number." + getString(R.string.feature_fallback));
				} else if (featureName.equals("MS_365_PRESENCE") && (featureInfoChild.getParameter("destinationUri") != null)
						&& featureInfoChild.getParameter("destinationUri").equals("busy")) {
					featureDetailsList.add("Select Number." + getString(R.string.feature_busy));
				}
				else if((featureInfoChild.getParameter("destinationUri")!= null) && (featureInfoChild.getParameter("destinationUri").equalsIgnoreCase("announcement_voicemail")
						|| featureInfoChild.getParameter("destinationUri").equalsIgnoreCase("im_vm"))){
					featureDetailsList.add("Select Number." + getString(R.string.contact_presence_announcement_voicemail));
				}
				else if((featureInfoChild.getParameter("destinationUri")!= null) && (featureInfoChild.getParameter("destinationUri").equalsIgnoreCase("announcement")
						|| featureInfoChild.getParameter("destinationUri").equalsIgnoreCase("im"))){
					featureDetailsList.add("Select Number." + getString(R.string.contact_presence_announcement));
				}
				else if((featureInfoChild.getParameter("destinationUri")!= null) && (featureInfoChild.getParameter("destinationUri").endsWith(".wav"))){
					Announcement announcement = Data.getAnnouncementList().getByFilename(featureInfoChild.getParameter("destinationUri"));
					String text = (announcement != null) ? announcement.getDescription() : featureInfoChild.getParameter("destinationUri");
					featureDetailsList.add("Select Number." + text);
				}
				else if((featureInfoChild.getParameter("destinationUri")!= null)) {
					String destURI = "";
					destURI = ((featureInfoChild.getParameter("destinationUri")!= null) && !featureInfoChild.getParameter("destinationUri").equals("")) ?
							featureInfoChild.getParameter("destinationUri") : "";
					featureDetailsList.add("Select Number."+destURI);
				}
				else if((featureInfoChild.getParameter("destinationUri") == null)) {
					String destURI = ((featureInfoChild.getParameter("destinationUri") != null) && !featureInfoChild.getParameter("destinationUri").equals("")) ?
						featureInfoChild.getParameter("destinationUri") : "";
					featureDetailsList.add("Select Number."+destURI);
				}
			}
			
			// The caller pattern is shown up to its last ".*@". For example "0123.*@host" gives
			// "0123". A match at index 0 or no match leaves the text unchanged.
			if(featureName.equals("CALL_FORWARD_SELECTIVE")){
				String destURI = (featureInfoChild.getParameter("originatingUri") != null) ? featureInfoChild.getParameter("originatingUri") : "";
				int regexIndex = destURI.lastIndexOf(".*@");
				if (regexIndex > 0){
					destURI = destURI.substring(0, regexIndex); 
				}				
				featureDetailsList.add("Caller."+destURI);
			}else if(featureName.equals("CALL_FORWARD_NOT_REACHABLE")){
                // The stored timeout is in milliseconds and is shown in seconds, clamped to the
                // timer bounds. For example "25000" gives 25, "500" gives 0 and shows "1", and
                // "90000" gives 90 and shows "60". A non-numeric timeout throws
                // NumberFormatException.
                String timer = (featureInfoChild.getParameter("timeout") != null) ? featureInfoChild.getParameter("timeout") : "";
				if(timer.equals("")==false){
                    int timeOut = Integer.parseInt(timer) / 1000;
					if (timeOut >= 1 && timeOut <= 60)
						timer = timeOut+"";
					else if (timeOut < 1)
						timer = CF_TIMER_MIN;
					else if (timeOut > 60)
						timer = CF_TIMER_MAX;
					featureDetailsList.add("Timer."+timer+" "+getString(R.string.feature_cf_timer_unit));
				}	
			}
			else if(featureName.equals("CALL_FORWARD_BUSINESS_NUMBER")){  //This is Call Forward Business Number feature
				// Reads number1, number2 and so on until one is missing, joining them with ", ". A
				// gap in the numbering ends the list at the gap.
				String whiteListNumber;
				int i = 1;
				whiteListNumber = featureInfoChild.getParameter("number"+i);
				String whiteList = "";
				while(whiteListNumber != null){
					if (whiteList.equals("")) {
						whiteList = whiteListNumber;
					} else {
						whiteList = whiteList + ", " + whiteListNumber;
					}
					
					i++;
					whiteListNumber = featureInfoChild.getParameter("number"+i);					
				}

				featureDetailsList.add("WhiteList."+whiteList);					
			}				
		}else if(featureName.equals("PARALLEL_RINGING")){
			String parameterName;
            ArrayList<String> tempFeatureParameters = mIFeatures.getDestinationNumbersByFeature(featureInfoLatest);
	        HashMap<String, Boolean> status = mIFeatures.getDestinationNumbersStatus(featureInfoLatest);
			String RingingNumberList = "";
			for(int i=0;i<tempFeatureParameters.size();i++){
				parameterName = tempFeatureParameters.get(i);
				if ( parameterName.equals("mobile") && status.get("mobile") ){
					if (RingingNumberList.equals("")){
						RingingNumberList = getString(R.string.feature_mobile_phone);
					}
					else{
						RingingNumberList = RingingNumberList + ", " + getString(R.string.feature_mobile_phone);
					}
				} else if (parameterName.equals("mobile_2") && status.get("mobile_2") ) {
					if (RingingNumberList.equals("")) {
						RingingNumberList = getString(R.string.feature_mobile_phone2);
					} else {
						RingingNumberList = RingingNumberList + ", " + getString(R.string.feature_mobile_phone2);
					}
				} else if (parameterName.equals("voicemail") && status.get("voicemail") ) {
					if (RingingNumberList.equals("")) {
						RingingNumberList = getString(R.string.feature_voicemail);
					} else {
						RingingNumberList = RingingNumberList + ", " + getString(R.string.feature_voicemail);
					}
				} else {
					String key = tempFeatureParameters.get(i);
					Boolean enable = status.get(key);
					if ( enable )
					{
						if (RingingNumberList.equals("")){
							RingingNumberList = key;
						}
						else{
							RingingNumberList = RingingNumberList + ", " + key;
						}
					}
				}
			}
			featureDetailsList.add("Select Number."+RingingNumberList);
		}else if(featureName.equals("CALL_QUEUE")){
			String selectedQueueNames = Data.getCallQueues().getNamesLoggedInSelected();
			featureDetailsList.add("Select Number."+selectedQueueNames);
		} else if (featureName.equals("CENTRALDND")) {
            if (UserInfo.isDndModeClient())
            {
                String selectedDevices = "";
                Device activeDevice = Data.getDevices().getActive();
                if (activeDevice != null) {
                    String dndDeviceString = UserInfo.getDndDevicesString();
                    if (!dndDeviceString.isEmpty()) {
                        selectedDevices = "<br><br><b>" + getString(R.string.feature_current_dnd_devices) + ": </b>" + dndDeviceString;
                    }
                    featureDetailsList.add("Select Number." + activeDevice.getName() + selectedDevices);
                }
            }
        } else if (featureName.equals("CALL_BACK_NUMBER")) {
			String destinationNumber = featureInfoChild.getParameter("destinationNumber");
			String normalizedNumber = featureInfoChild.getParameter("normalizedNumber");
			String callbackNumberString = FeaturePanel.getCallbackNumberString(destinationNumber, normalizedNumber);
			featureDetailsList.add("Number."+callbackNumberString);
		} else if (featureName.equals("SERVICE_NUMBER")) {
			String normalizedNumber = featureInfoChild.getParameter("normalizedNumber");
			String callbackNumberString = FeaturePanel.getServiceNumberString(normalizedNumber);
			featureDetailsList.add("Number."+callbackNumberString);
		}
	    
		featureDetailsList.add("helptextView.");
	}

	/**
	 * Builds the single-choice target list: mobile numbers (not in mobile UC mode), time planner,
	 * voicemail, fallback or busy, the announcement entries, saved numbers, and finally the
	 * current custom number. Picking an entry maps it back to a server destination and sends the
	 * change. The neutral button opens manual entry, and a long press offers to delete a saved
	 * number.
	 */
	public void displaySelectNumberAllFeature(final View view){
        boolean timePlannerAvailibility = false;
        int selected_index_temp = -1;
		//create the alert dialog
		final TextView featureValueTextView = (TextView)view.findViewById(R.id.featureSettingTextView);
		ClientLog.v(LOG_TAG, "announcementList.size() : "+Data.getAnnouncementList().size());
		timePlannerAvailibility = checkFeatureTimePlannerAvailibility();
		ArrayList<String> targets = new ArrayList<String>();
		java.util.List<MyNumber>  myNumbersList = Data.getMyNumberList();

        if (!UserInfo.getMobileNumber().equals("") && !ServerInfo.isMobileUC())
            targets.add(MobileClientApp.getInstance().getResources().getString(R.string.mobile_phone));
        if (!UserInfo.getMobileNumber2().equals("") && !ServerInfo.isMobileUC())
            targets.add(MobileClientApp.getInstance().getResources().getString(R.string.mobile_phone2));
		if(timePlannerAvailibility)
            targets.add(MobileClientApp.getInstance().getResources().getString(R.string.feature_time_planner));
		if (ServerInfo.isServerFeatureAvailable("VOICEMAIL_CFUTARGET"))
			targets.add(MobileClientApp.getInstance().getResources().getString(R.string.feature_voicemail));
		if (ServerInfo.hasFallbackNumber() && !featureInfoLatest.getParameter("featureName").equals("MS_365_PRESENCE"))
			targets.add(MobileClientApp.getInstance().getResources().getString(R.string.feature_fallback));
		if (ServerInfo.hasTeamsBusyTarget() && featureInfoLatest.getParameter("featureName").equals("MS_365_PRESENCE"))
			targets.add(MobileClientApp.getInstance().getResources().getString(R.string.feature_busy));
		if ((featureInfoLatest.getParameter("featureName").equals("CALL_FORWARD_UNCONDITIONAL")
				|| featureInfoLatest.getParameter("featureName").equals("MS_365_PRESENCE"))
				&& SettingsView.getRichPresenceStatus())
		{
			targets.add(MobileClientApp.getInstance().getResources().getString(R.string.contact_presence_announcement));
			if (ServerInfo.isServerFeatureAvailable("VOICEMAIL_CFUTARGET"))
				targets.add(MobileClientApp.getInstance().getResources().getString(R.string.contact_presence_announcement_voicemail));
		}
		if (Data.getAnnouncementList().getAllVisible().size() > 0)
			targets.add(MobileClientApp.getInstance().getString(R.string.feature_announcement));

		for (MyNumber number : myNumbersList) {
            targets.add(number.getDescription());
		}

		// option to enter number manually
		String editNumber = "";
		String newNumber = featureValueTextView.getText().toString();
		// A current destination that is not a saved number, not already listed and not an
		// announcement is added as its own entry and also offered for editing.
		if(featureInfoLatest.getParameter("destinationUri") != null && (!featureInfoLatest.getParameter("destinationUri").equals("")))
		{
			if (!mIApp.validateMyNumber(newNumber) && !targets.contains(newNumber) && Data.getAnnouncementList().getByDescription(newNumber) == null) {
				editNumber = newNumber;
                targets.add(newNumber);
            }
		}

		// Preselects the entry whose text matches the row. If none matches, the no-number text
		// selects nothing, and otherwise the announcement entry is selected when announcements
		// exist, else the first entry.
		selected_index_temp = targets.indexOf(featureValueTextView.getText().toString());

		if (selected_index_temp == -1){
			if ( featureValueTextView.getText().toString().equals(getString(R.string.feature_no_number))){
				selected_index_temp = -1;//None
			}
            else if (Data.getAnnouncementList().getAllVisible().size() > 0)
            {
                selected_index_temp = targets.indexOf(getString(R.string.feature_announcement));
            }
            else
            {
				selected_index_temp = 0;
			}
		}

		final CharSequence[] items = new CharSequence[targets.size()];
		for (int i=0;i<targets.size();i++){
			items[i] = targets.get(i);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme());
		builder.setTitle(R.string.feature_select_target);

		builder.setSingleChoiceItems(items, selected_index_temp, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialogLocal, int item) {
				String targetTypeTemp;
				String uri;
				String tempName = featureValueTextView.getText().toString(); 
				featureValueTextView.setText(items[item]);

				// Choosing "announcement" opens a second list of announcement descriptions and
				// closes this one after 300 ms. The row text is reset to its previous value,
				// because the real choice happens in the second list.
				if (items[item].toString().equals(getString(R.string.feature_announcement))) {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							dialogLocal.dismiss();
						}
					}, 300L);

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme());
					builder.setTitle(R.string.feature_select_announcement);

					ArrayList<String> announcementList = Data.getAnnouncementList().getDescriptions();
					final CharSequence[] itemsInner = new CharSequence[announcementList.size()];
					int selected_index = -1;
					for (int i=0;i<announcementList.size();i++){
						itemsInner[i] = announcementList.get(i);
						if (tempName.equals(announcementList.get(i))) {
                            selected_index = i;
                        }
					}

					builder.setSingleChoiceItems(itemsInner, selected_index, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, int item) {
							final String targetUriTemp;
							// The previous target type is kept before resetting it to "Number", so
							// the no-change test below can still see whether the time planner was
							// active.
							final String targetTypeTemp = targetType;
							targetType = "Number";
                            String uri;
                            Announcement announce = Data.getAnnouncementList().getByDescription(itemsInner[item].toString());
                            if (announce != null)
                                uri = announce.getFilename();
                            else
                                uri = itemsInner[item].toString();
                            targetUriTemp = uri;
                            featureValueTextView.setText(itemsInner[item].toString());
							new Handler().postDelayed(new Runnable() {
								public void run() {
									dialog.dismiss();
								}
							}, 300L);

							// Re-picking the current announcement sends nothing unless the time
							// planner was the active target, because then the same file still
							// replaces the planner.
							if (featureInfoLatest.getParameter("destinationUri") != null && (featureInfoLatest.getParameter("destinationUri").equals(targetUriTemp) && !targetTypeTemp.equals("TimePlanner"))){
								dialog.dismiss();
								return;
							}							

							try {
                                if (UserInfo.isNetworkAvailable(getActivity()))
                                {
                                    FeatureInfo featureInfoChild = featureInfoLatest;
                                    featureInfoChild.putParameter("destinationUri", targetUriTemp);
                                    changeFeatureSettings(featureInfoChild);
                                }
                                else
                                {
                                    featureValueTextView.setText(tempName);
                                    Utilities.showToast(R.string.network_unavailable);
                                }
                            } catch (Exception e) {
								if (e.getMessage()==null)
                                {
                                    ClientLog.e(LOG_TAG, "feature_select_announcement() Exception : NULL");
                                }
                                else {
                                    ClientLog.e(LOG_TAG, "feature_select_announcement() Exception : " + e.getMessage());
                                }
							}
						}
					});

					builder.setNegativeButton(getString(R.string.feature_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1)
                        {
                        }
					});

					AlertDialog alert = builder.create();
					alert.show();
					featureValueTextView.setText(tempName);
					return;
				}
				else if (items[item].toString().equals(getString(R.string.feature_mobile_phone))) {
					// Each fixed target maps its label to the server token and returns early when
					// that token is already the destination and the time planner is not being
					// replaced.
					targetTypeTemp = targetType;
					targetType = "Mobile Phone";
                    uri = "mobile";
					if (featureInfoLatest.getParameter("destinationUri") != null && (featureInfoLatest.getParameter("destinationUri").equals(uri) && !targetTypeTemp.equals("TimePlanner"))){
						dialogLocal.dismiss();
						return;
					}
				}
				else if (items[item].toString().equals(getString(R.string.feature_mobile_phone2))) {
                    targetTypeTemp = targetType;
					targetType = "Mobile Phone2";
					uri = "mobile_2";
					if (featureInfoLatest.getParameter("destinationUri") != null && (featureInfoLatest.getParameter("destinationUri").equals(uri) && !targetTypeTemp.equals("TimePlanner"))) {
						dialogLocal.dismiss();
						return;
					}
				} else if (items[item].toString().equals(getString(R.string.feature_voicemail))) {
					targetTypeTemp = targetType;
					targetType = "Voicemail";
					uri = "voicemail";
					if (featureInfoLatest.getParameter("destinationUri") != null
							&& (featureInfoLatest.getParameter("destinationUri").equals(uri) || featureInfoLatest.getParameter("destinationUri").equals("vm"))
							&& !targetTypeTemp.equals("TimePlanner")) {
						dialogLocal.dismiss();
						return;
					}
				} else if (items[item].toString().equals(getString(R.string.feature_fallback))) {
					targetTypeTemp = targetType;
					targetType = "Fallback";
					uri = "fallback";
					if (featureInfoLatest.getParameter("destinationUri") != null && (featureInfoLatest.getParameter("destinationUri").equals(uri) && !targetTypeTemp.equals("TimePlanner"))) {
						dialogLocal.dismiss();
						return;
					}
				}
                else if (items[item].toString().equals(getString(R.string.feature_busy))) {
					targetTypeTemp = targetType;
					targetType = "Busy";
					uri = "busy";
					if (featureInfoLatest.getParameter("destinationUri") != null && (featureInfoLatest.getParameter("destinationUri").equals(uri) && !targetTypeTemp.equals("TimePlanner"))) {
						dialogLocal.dismiss();
						return;
					}
				}
                else if (items[item].toString().equals(getString(R.string.contact_presence_announcement))) {
                    targetTypeTemp = targetType;
					targetType = "Announcement";
					uri = "announcement";
					if (featureInfoLatest.getParameter("destinationUri") != null && (featureInfoLatest.getParameter("destinationUri").equals(uri) || featureInfoLatest.getParameter("destinationUri").equals("im")) && !targetTypeTemp.equals("TimePlanner")) {
						dialogLocal.dismiss();
						return;
					}
				}
                else if (items[item].toString().equals(getString(R.string.contact_presence_announcement_voicemail))) {
                    targetTypeTemp = targetType;
					targetType = "Announcement_Voicemail";
					uri = "announcement_voicemail";
					if (featureInfoLatest.getParameter("destinationUri") != null && (featureInfoLatest.getParameter("destinationUri").equals(uri) || featureInfoLatest.getParameter("destinationUri").equals("im_vm")) && !targetTypeTemp.equals("TimePlanner")) {
						dialogLocal.dismiss();
						return;
					}
				}
                else if (items[item].toString().equals(getString(R.string.feature_time_planner))) {
					targetTypeTemp = targetType;
					targetType = "TimePlanner";
				uri = "timePlanner";

				if (featureInfoLatest.getParameter("timeTableActive") != null &&
						featureInfoLatest.getParameter("timeTableActive").equals("true")) {
					dialogLocal.dismiss();
					return;
				}
				}
                else {
					//Custom Number is Saved...
					targetTypeTemp = targetType;
					// Any other entry is a saved number's description or a custom number; a
					// description is turned back into its number before comparing and sending.
					targetType = "Number";
                    String number = items[item].toString();
					MyNumber myNumber = Data.getMyNumberFromDescription(number);
                    if (myNumber != null)
                        uri = myNumber.getNumber();
                    else
                        uri = number;
                    if (featureInfoLatest.getParameter("destinationUri") != null && (featureInfoLatest.getParameter("destinationUri").equals(uri) && !targetTypeTemp.equals("TimePlanner"))) {
						dialogLocal.dismiss();
						return;
					}				
				}

				// An empty destination cannot be sent, so the target type is cleared and the rows
				// are rebuilt from the unchanged feature.
				if (uri.equals("")) {
					Utilities.showToast(R.string.feature_number_not_available);
					targetType = "";
                    if (arrayAdapter != null && featureInfoLatest != null)
                    {
                        updateFeatureOptionList(featureInfoLatest);
                        setListAdapter(arrayAdapter);
                    }
					dialogLocal.dismiss();
				}
				else { 
					final String uriTemp = uri;

					new Handler().postDelayed(new Runnable() {
						public void run() {
							dialogLocal.dismiss();
						}
					}, 300L);
					  
					try {
						if (UserInfo.isNetworkAvailable(getActivity())) 
                        {
                            // For parallel ringing, entries of the feature's destination list that
                            // are not predefined tokens and match a saved number's description are
                            // replaced by that number.
                            if ((featureInfoLatest.getParameter("featureName")).equals("PARALLEL_RINGING") == true) {
                                ArrayList<String> temp = mIFeatures.getDestinationNumbersByFeature(featureInfoLatest);
                                ArrayList<String> temp1 = FeaturePanel.predefinedDestinationUris;
                                for (int i = 0; i < temp.size(); i++) {
                                    if (!temp1.contains(temp.get(i))){
                                        String number = temp.get(i);
                                        MyNumber myNumber = Data.getMyNumberFromDescription(number);
                                        if (myNumber != null)
                                            temp.set(i, myNumber.getNumber());
                                    }
                                }
                            }
							ClientLog.v(LOG_TAG, "startProcessingUpdate() calling...");
							FeatureInfo featureInfoChildTemp = featureInfoLatest;
							// The time planner only switches the time-table flag on, and only if
							// the feature already has that key. Other targets set the destination
							// and switch the flag off when the key exists.
							if(targetType.equals("TimePlanner")){
								if(featureInfoChildTemp.getParameter("timeTableActive") != null){
									featureInfoChildTemp.putParameter("timeTableActive", "true");
								}
							}else{
								featureInfoChildTemp.putParameter("destinationUri", uriTemp);
								if(featureInfoChildTemp.getParameter("timeTableActive") != null){
									featureInfoChildTemp.putParameter("timeTableActive", "false");
								}
							}

							changeFeatureSettings(featureInfoChildTemp);
						} else {
                            if (arrayAdapter != null && featureInfoLatest != null)
                            {
                                updateFeatureOptionList(featureInfoLatest);
                                setListAdapter(arrayAdapter);
                            }
                            Utilities.showToast(R.string.network_unavailable);
							dialogLocal.dismiss();
						}
					} catch (Exception e) {
						if (e.getMessage()==null)
                        {
                            ClientLog.e(LOG_TAG, "setSingleChoiceItems() Exception : NULL");
                        }
                        else {
                            ClientLog.e(LOG_TAG, "setSingleChoiceItems() Exception : " + e.getMessage());
                        }
					}
				}
			}
		});

		builder.setNegativeButton(getString(R.string.feature_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});

		final String numberToEdit = editNumber;
		builder.setNeutralButton(getString(R.string.feature_enter_number), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				showEnterNumberDialog(numberToEdit);
			}
		});
		alertForAllFeatures = builder.create();
		// The long-click handler is added once the dialog is shown, when its list view can be
		// looked up. A long press on a saved number, found by number or by description, closes
		// this dialog and asks whether to delete it.
		alertForAllFeatures.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				ListView listView = alertForAllFeatures.getListView();
				if (listView != null) {
					listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
							if (items.length >= position + 1) {
								MyNumber myNumber = Data.getMyNumberFromNumber(items[position].toString());
								if (myNumber == null)
									myNumber = Data.getMyNumberFromDescription(items[position].toString());
								if (myNumber != null) {
									alertForAllFeatures.dismiss();
									showDeleteNumberDialog(myNumber);
								}
							}
							return true;
						}
					});
				}
				else {
					ClientLog.e(LOG_TAG, "cannot set longClick listener on alert dialog");
				}
			}
		});
		alertForAllFeatures.show();
	}	//displaySelectNumberAllFeature ends

    /**
     * Asks for a name and a number. The number is sent to the PAL service to be normalized, and
     * the reply hands the normalized number and the name to the feature interface's
     * updateFeatureWithNewNumber. Without network nothing is sent.
     */
    private void showEnterNumberDialog(String editNumber) {
        Context ctx = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, AppUtility.getDialogTheme());
        LayoutInflater layoutInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.mynumber_add, null);
        final EditText nameEditText = (EditText) view.findViewById(R.id.name);
        final EditText numberEditText = (EditText) view.findViewById(R.id.number);

        builder.setTitle(getString(R.string.feature_enter_number));
        builder.setCancelable(true);
        builder.setView(view);

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                String number = numberEditText.getText().toString().trim();
                final String desc = nameEditText.getText().toString().trim();
                if (UserInfo.isNetworkAvailable(getActivity())) {
                    MobileClientApp.sPalService.palNormalizeNumber(number, new PalServiceListener() {
                        @Override
                        public void onNormalizeNumber(String number) {
                            ClientLog.d(LOG_TAG, "onNormalizeNumber: number=" + number);
                            ModuleManager.getModuleManager().getFeatureInterface().updateFeatureWithNewNumber(number, desc);
                        }
                    });
                } else {
                    Utilities.showToast(R.string.network_unavailable);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
    }


    /**
     * Multi-choice list of queue names, starting from the queues that are logged in. On Done each
     * queue's selected flag and agent state are set and passed through the feature interface. The
     * change is sent only if the feature was ACTIVE when Done was pressed; otherwise the new
     * selection is only applied locally and shown.
     */
    void displaySelectQueuesCQ(){
        final ArrayList<String> callQueueSelectedNamesTmp;
        final ArrayList<String> callQueueNameList = Data.getCallQueues().getNamesList();
        callQueueSelectedNamesTmp = Data.getCallQueues().getCallQueueLoggedInNames(true);
        final CharSequence[] items = new CharSequence[callQueueNameList.size()];
        for (int i=0;i<callQueueNameList.size();i++){
            items[i] = callQueueNameList.get(i);
        }
        boolean[] itemsSelected = new boolean[items.length];

        for (int i=0; i<items.length; i++) {
            if (callQueueSelectedNamesTmp.contains(items[i].toString()))
                itemsSelected[i] = true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme());
        builder.setTitle(R.string.feature_select_queue);

        builder.setMultiChoiceItems(items, itemsSelected, new DialogInterface.OnMultiChoiceClickListener() {

            public void onClick(DialogInterface arg0, int arg1, boolean arg2) {

                if (arg2 == true) {
                    callQueueSelectedNamesTmp.add(items[arg1].toString());
                } else if (arg2 == false) {
                    // Unchecking removes the name by index, so the name must be in the working
                    // list; it was added when it was first shown checked or when it was checked
                    // later.
                    callQueueSelectedNamesTmp.remove(callQueueSelectedNamesTmp.indexOf(items[arg1].toString()));
                }

                final ArrayList<String> callQueueLoggedInNames = Data.getCallQueues().getCallQueueLoggedInNames(false);
                ClientLog.d(LOG_TAG, "callQueueLoggedInNames.size() : " +callQueueLoggedInNames.size());
                ClientLog.d(LOG_TAG, "callQueueSelectedNamesTmp.size() : " +callQueueSelectedNamesTmp.size());

                Button yes = ((AlertDialog) arg0).getButton(AlertDialog.BUTTON_POSITIVE);
                yes.setEnabled(true);
            }
        });

        builder.setPositiveButton(getString(R.string.feature_done), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                try {
                    if (UserInfo.isNetworkAvailable(getActivity()))
                    {
                        FeatureInfo featureInfoChild = featureInfoLatest;
                        String initialStatus = featureInfoChild.getParameter("status");
                        // Deselecting every queue also switches the feature off.
                        if( callQueueSelectedNamesTmp.isEmpty() )
                            featureInfoChild.putParameter("status", "INACTIVE");

                        for (String queueName : callQueueNameList) {
                            CallQueue queue = Data.getCallQueues().getByName(queueName);
                            if (queue == null) {
                                ClientLog.e(LOG_TAG, "queue not found: " + queueName);
                                continue;
                            }
                            if (callQueueSelectedNamesTmp.contains(queue.getName())) {
                                queue.setSelected(true);
                                if (initialStatus.equals("ACTIVE"))
                                    queue.setAgentState(CallQueue.AgentState.LOGGED_IN);
                                else
                                    queue.setAgentState(CallQueue.AgentState.LOGGED_OUT);
                            } else {
                                queue.setSelected(false);
                                queue.setAgentState(CallQueue.AgentState.LOGGED_OUT);
                            }
                            featureInfoChild = mIFeatures.changeCallQueuesAgentState(
                                    queue.getAgentState(), queue.isSelected(),
                                    featureInfoChild, queue.getQueueId());
                        }
                        // "false" makes changeFeatureSettings push the stored queue states rather
                        // than send a plain logout.
                        featureInfoChild.getParametersAll().put("cacheLocalValues", "false");
                        featureInfoLatest = featureInfoChild;
                        if (initialStatus.equals("ACTIVE")) {
                            changeFeatureSettings(featureInfoChild);
                        } else {
                            if (arrayAdapter != null && featureInfoLatest != null)
                            {
                                updateFeatureWithNewSettings();
                                bundle.putSerializable("featureInfo", featureInfoLatest);
                                updateFeatureOptionList(featureInfoLatest);
                                setListAdapter(arrayAdapter);
                            }
                        }
                    }
                    else
                    {
                        if (arrayAdapter != null && featureInfoLatest != null)
                        {
                            updateFeatureOptionList(featureInfoLatest);
                            setListAdapter(arrayAdapter);
                        }
                        Utilities.showToast(R.string.network_unavailable);
                    }
                } catch (Exception e) {

                }
            }
        });

        builder.setNegativeButton(getString(R.string.feature_cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                callQueueSelectedNamesTmp.clear();
                if (arrayAdapter != null && featureInfoLatest != null)
                {
                    updateFeatureOptionList(featureInfoLatest);
                    setListAdapter(arrayAdapter);
                }
            }
        });

        alertForPR = builder.create();
        alertForPR.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                return false;
            }
        });

        // As rows are added to the dialog's list, rows for queues whose state cannot be changed
        // are disabled and lose their click listener.
        alertForPR.getListView().setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (!(child instanceof AppCompatCheckedTextView)) {
                    return;
                }

                CharSequence text = ((AppCompatCheckedTextView) child).getText();
                CallQueue queue = Data.getCallQueues().getByName(text.toString());

                if (queue != null) {
                    child.setEnabled(queue.canChangeState());
                    if (!queue.canChangeState()) {
                        child.setOnClickListener(null);
                    }
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });

        alertForPR.show();

        // Done starts disabled when featureNumbersTemp holds exactly the entries of the feature's
        // destination list, in any order. For example [mobile, 1234] against [1234, mobile] gives
        // equal size and full containment. A checkbox change enables it again.
        ArrayList<String> tempFeatureParameters = mIFeatures.getDestinationNumbersByFeature(featureInfoLatest);
        ArrayList<String> RingingNumbers = featureNumbersTemp;
        if(tempFeatureParameters.containsAll(RingingNumbers)){  //Check if all the values of PRNG exist in temp array
            if(tempFeatureParameters.size() == RingingNumbers.size()){ //if tempFeatureParameters have all same values of PRNG but in different order
                Button yes = alertForPR.getButton(AlertDialog.BUTTON_POSITIVE);
                yes.setEnabled(false);
            }else{
                Button yes = alertForPR.getButton(AlertDialog.BUTTON_POSITIVE);
                yes.setEnabled(true);
            }
        }else{
            Button yes = alertForPR.getButton(AlertDialog.BUTTON_POSITIVE);
            yes.setEnabled(true);
        }
    }

    /**
     * Multi-choice list of devices that can take DND, checked from the local DND set. The built-in
     * multi-choice dialog writes each check into itemsFlags, so Done can rebuild the set from that
     * array. Done persists the set and sends it as a full list through the "absolute" parameter.
     */
    void displaySelectDevices()
    {
        final ArrayList<Device> deviceList = Data.getDevices().getDnDDevices();

        final CharSequence[] items = new CharSequence[deviceList.size()];
        final boolean[] itemsFlags = new boolean[deviceList.size()];

        for (int i=0 ; i < deviceList.size(); i++) {
            Device device = deviceList.get(i);
            items[i] = device.getName();
            itemsFlags[i] = UserInfo.isDndDevice(device.getDeviceId());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme());
        builder.setTitle(R.string.feature_select_devices);

        builder.setMultiChoiceItems(items, itemsFlags, new DialogInterface.OnMultiChoiceClickListener() {

            public void onClick(DialogInterface arg0, int arg1, boolean arg2) {

            }
        });

        builder.setPositiveButton(getString(R.string.feature_done), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                try
                {
                    if (UserInfo.isNetworkAvailable(getActivity()))
                    {
                        UserInfo.clearDndDevices();

                        for (int i = 0; i < items.length; i++) {
                            if (itemsFlags[i]) {
                                UserInfo.addDndDevice(deviceList.get(i).getDeviceId());
                            }
                        }
                        UserInfo.makePersistant();

                        FeatureInfo featureInfoChild = featureInfoLatest;
                        featureInfoChild.putParameter("absolute", "true");
                        featureInfoLatest = featureInfoChild;
                        changeFeatureSettings(featureInfoChild);
                    }
                    else
                    {
                        if (arrayAdapter != null && featureInfoLatest != null)
                        {
                            updateFeatureOptionList(featureInfoLatest);
                            setListAdapter(arrayAdapter);
                        }
                        Utilities.showToast(R.string.network_unavailable);
                    }
                } catch (Exception e) {
                    ClientLog.e(LOG_TAG, "displaySelectDevices: exception " + e.getMessage());
                }
            }
        });

        builder.setNegativeButton(getString(R.string.feature_cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                if (arrayAdapter != null && featureInfoLatest != null)
                {
                    updateFeatureOptionList(featureInfoLatest);
                    setListAdapter(arrayAdapter);
                }
            }
        });

        alertForPR = builder.create();
        alertForPR.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                return false;
            }
        });

        alertForPR.show();
        // The buttons are made single-line and set to size 13 so long labels fit.
        Button yes = alertForPR.getButton(AlertDialog.BUTTON_POSITIVE);
        yes.setHorizontallyScrolling(true);
        Button no = alertForPR.getButton(AlertDialog.BUTTON_NEGATIVE);
        no.setHorizontallyScrolling(true);
        Button neutral = alertForPR.getButton(AlertDialog.BUTTON_NEUTRAL);
        neutral.setHorizontallyScrolling(true);
        yes.setTextSize(13);
        no.setTextSize(13);
        neutral.setTextSize(13);
    }

    /**
     * Multi-choice list for parallel ringing: mobile numbers first (outside mobile UC mode), then
     * every custom entry from featureNumbersTemp that is not a predefined token. The initial
     * checks come from the status map, looked up by token, by entry text or by the number behind a
     * saved description.
     */
    void displaySelectNumbersPR(HashMap<String, Boolean> status){ //--> classic alert for PRNG
        AlertDialog.Builder builder;
        ArrayList<String> targets = new ArrayList<String>();

        if (!UserInfo.getMobileNumber().equals("") && !ServerInfo.isMobileUC())
            targets.add(MobileClientApp.getInstance().getResources().getString(R.string.mobile_phone));

        if (!UserInfo.getMobileNumber2().equals("") && !ServerInfo.isMobileUC())
            targets.add(MobileClientApp.getInstance().getResources().getString(R.string.mobile_phone2));

        for ( int i = 0; i < featureNumbersTemp.size(); i++ ) {
            if (!featureNumbersTemp.get(i).equals("mobile") &&
                    !featureNumbersTemp.get(i).equals("mobile_2") &&
                    !featureNumbersTemp.get(i).equals("voicemail") &&
                    !featureNumbersTemp.get(i).equals("fallback") &&
                    !featureNumbersTemp.get(i).equals("busy") ) {
                targets.add(featureNumbersTemp.get(i));
            }
        }

        final CharSequence[] items = new CharSequence[targets.size()];

        for (int i=0; i<targets.size(); i++){
            items[i] = targets.get(i);
        }

        boolean[] itemsSelected = new boolean[items.length];
        for (int i=0; i<items.length; i++) {
            if (items[i].equals( getString(R.string.feature_mobile_phone)) && featureNumbersTemp.contains("mobile") && status.get("mobile")) {
                itemsSelected[i] = true;
            } else if (items[i].equals( getString(R.string.feature_mobile_phone2)) && featureNumbersTemp.contains("mobile_2") && status.get("mobile_2")) {
                itemsSelected[i] = true;
            } else if (items[i].equals( getString(R.string.feature_voicemail)) && featureNumbersTemp.contains("voicemail") && status.get("voicemail")) {
                itemsSelected[i] = true;
            } else{
                if ( featureNumbersTemp.contains(items[i]) && status.get(items[i])) {
                    itemsSelected[i] = true;
                }
                MyNumber myNumber = Data.getMyNumberFromDescription(items[i].toString());
                if (myNumber != null && featureNumbersTemp.contains(myNumber.getNumber()) && status.get(myNumber.getNumber()))
                    itemsSelected[i] = true;
            }
        }

        builder = new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme());
        builder.setTitle(R.string.feature_select_target);

        // With no targets the dialog shows only a notice and returns, so no Done or Cancel handler
        // is attached.
        if (targets.size() == 0) {
            builder.setMessage(R.string.feature_parallel_ringing_no_custom_number_allowed);
            builder.create().show();
            return;
        }

        builder.setMultiChoiceItems(items, itemsSelected, new DialogInterface.OnMultiChoiceClickListener() {

            public void onClick(DialogInterface arg0, int arg1, boolean arg2) {

                // Checking an entry sets its flag and adds its token or number to the working
                // list. For custom entries the status key is the shown text, while the list gets
                // the saved number behind a description. Unchecking reverses this by index, so the
                // entry must be in the list.
                if (arg2 == true) {
                    if (items[arg1].toString().equals( getString(R.string.feature_mobile_phone)))
                    {
                        status.put("mobile", true);
                        featureNumbersTemp.add("mobile");
                    }
                    else if (items[arg1].toString().equals( getString(R.string.feature_mobile_phone2)))
                    {
                        status.put("mobile_2", true);
                        featureNumbersTemp.add("mobile_2");
                    }
                    else if (items[arg1].toString().equals( getString(R.string.feature_voicemail)))
                    {
                        status.put("voicemail", true);
                        featureNumbersTemp.add("voicemail");
                    }
                    else
                    {
                        String number = items[arg1].toString();
                        status.put(number, true);
                        MyNumber myNumber = Data.getMyNumberFromDescription(number);
                        if (myNumber != null)
                            number = myNumber.getNumber();
                        featureNumbersTemp.add(number);
                    }
                } else if (arg2 == false) {
                    if (items[arg1].toString().equals( getString(R.string.feature_mobile_phone)))
                    {
                        status.put("mobile", false);
                        featureNumbersTemp.remove(featureNumbersTemp.indexOf("mobile"));
                    }
                    else if (items[arg1].toString().equals( getString(R.string.feature_mobile_phone2)))
                    {
                        status.put("mobile_2", false);
                        featureNumbersTemp.remove(featureNumbersTemp.indexOf("mobile_2"));
                    }
                    else if (items[arg1].toString().equals( getString(R.string.feature_voicemail)))
                    {
                        status.put("voicemail", false);
                        featureNumbersTemp.remove(featureNumbersTemp.indexOf("voicemail"));
                    }
                    else
                    {
                        String number = items[arg1].toString();
                        status.put(number, false);
                        MyNumber myNumber = Data.getMyNumberFromDescription(number);
                        if (myNumber != null)
                            number = myNumber.getNumber();
                        featureNumbersTemp.remove(featureNumbersTemp.indexOf(number));
                    }
                }
                ((AlertDialog)arg0).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        });

        builder.setPositiveButton(getString(R.string.feature_done), new DialogInterface.OnClickListener() {

            // Done copies the server's destination list as the saved snapshot, removes blank
            // entries from the working list, stores the flags through the feature interface and
            // sends the change. An empty selection switches the feature off first.
            public void onClick(DialogInterface arg0, int arg1) {
                try
                {
                    if (UserInfo.isNetworkAvailable(getActivity()))
                    {
                        ArrayList<String> tempFeatureParameters = mIFeatures.getDestinationNumbersByFeature(featureInfoLatest);
                        featureNumbersFromServerSaved.clear();
                        featureNumbersFromServerSaved.addAll(tempFeatureParameters);
                        tempFeatureParameters.clear();

                        for( int i = 0; i < featureNumbersTemp.size(); i++ ) {
                            if (featureNumbersTemp.get(i).trim().equals("")) {
                                featureNumbersTemp.remove(i);
                            }
                        }

                        tempFeatureParameters.addAll(featureNumbersTemp);
                        mIFeatures.putDestinationNumbersPRNG(featureInfoLatest, status);
                        FeatureInfo featureInfoChild = featureInfoLatest;
                        if( tempFeatureParameters.isEmpty() )
                            featureInfoChild.putParameter("status", "INACTIVE");
                        changeFeatureSettings(featureInfoChild);
                    }
                    else
                    {
                        if (arrayAdapter != null && featureInfoLatest != null)
                        {
                            updateFeatureOptionList(featureInfoLatest);
                            setListAdapter(arrayAdapter);
                        }
                        Utilities.showToast(R.string.network_unavailable);
                    }
                } catch (Exception e) {

                }
            }
        });

        builder.setNegativeButton(getString(R.string.feature_cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                // Cancel drops the edits held in the working list and redraws the rows from the
                // unchanged feature.
                featureNumbersTemp.clear();
                if (arrayAdapter != null && featureInfoLatest != null)
                {
                    updateFeatureOptionList(featureInfoLatest);
                    setListAdapter(arrayAdapter);
                }
            }
        });

        alertForPR = builder.create();
        alertForPR.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                return false;
            }
        });
        alertForPR.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ListView listView = alertForPR.getListView();
                if (listView != null) {
                    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                            // A long press on a saved number's description closes this dialog and
                            // asks whether to delete that number.
                            if (items.length >= position + 1) {
                                MyNumber myNumber = Data.getMyNumberFromDescription(items[position].toString());
                                if (myNumber != null) {
                                    alertForPR.dismiss();
                                    showDeleteNumberDialog(myNumber);
                                }
                            }
                            return true;
                        }
                    });
                }
                else {
                    ClientLog.e(LOG_TAG, "cannot set longClick listener on alert dialog");
                }
            }
        });
        alertForPR.show();
        ArrayList<String> tempFeatureParameters = mIFeatures.getDestinationNumbersByFeature(featureInfoLatest);
        ArrayList<String> RingingNumbers = featureNumbersTemp;

        // Done starts disabled when the working list holds exactly the feature's current
        // destinations in any order, so an unchanged selection cannot be sent.
        if (tempFeatureParameters.containsAll(RingingNumbers)){  //Check if all the values of PRNG exist in temp array
            if (tempFeatureParameters.size() == RingingNumbers.size()){ //if tempFeatureParameters have all same values of PRNG but in different order
                Button yes = alertForPR.getButton(AlertDialog.BUTTON_POSITIVE);
                yes.setEnabled(false);
            }else{
                Button yes = alertForPR.getButton(AlertDialog.BUTTON_POSITIVE);
                yes.setEnabled(true);
            }
        }else{
            Button yes = alertForPR.getButton(AlertDialog.BUTTON_POSITIVE);
            yes.setEnabled(true);
        }
        Button yes = alertForPR.getButton(AlertDialog.BUTTON_POSITIVE);
        yes.setHorizontallyScrolling(true);
        Button no = alertForPR.getButton(AlertDialog.BUTTON_NEGATIVE);
        no.setHorizontallyScrolling(true);
        Button neutral = alertForPR.getButton(AlertDialog.BUTTON_NEUTRAL);
        neutral.setHorizontallyScrolling(true);
        yes.setTextSize(13);
        no.setTextSize(13);
        neutral.setTextSize(13);
    }


    /**
     * Deleting removes the saved number and writes the list first. updateFeatureRemoveNumber then
     * clears the destination and switches the feature off, except for parallel ringing, and sends
     * the result.
     */
    private void showDeleteNumberDialog(final MyNumber myNumber)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme());
        builder.setTitle(getString(R.string.mynumber_deleting));
        builder.setMessage(getString(R.string.number_delete_with_feature_alertmessage));
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                Data.removeMyNumber(myNumber);
                Data.writeMyNumberList();
                updateFeatureRemoveNumber(myNumber.getNumber());
                Utilities.showToast(R.string.deleted);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
    }

	/**
	 * The time planner is offered only when "timeTableEntry" is "true" and a non-empty destination
	 * exists; a missing parameter counts as false.
	 */
	private boolean checkFeatureTimePlannerAvailibility(){
		FeatureInfo featureInfo = featureInfoLatest;
		boolean timePlannerEntryFile = false;
		boolean timePlannerAvailable = false;
        String tmp = featureInfo.getParameter("timeTableEntry");
        if (tmp != null)
		timePlannerEntryFile = tmp.equals("true");
        tmp = featureInfo.getParameter("destinationUri");
        if (tmp != null && tmp.length() > 0)
            timePlannerAvailable = timePlannerEntryFile;
		return timePlannerAvailable;
	}

	/**
	 * Merges a query answer's <answer> children into featureInfoLatest, first clearing the values
	 * the answer replaces so stale ones do not remain. It returns whether the merged feature can
	 * be shown, and the caller turns false into closing the screen. The merged feature is stored
	 * in the bundle as the confirmed state in every case.
	 */
	private boolean parseFeatureDocument(String methodSent, Document serverResponse) {
		boolean modify = false;

		int i;
		NodeList nodeList = null, nodeList_number = null;

		nodeList = serverResponse.getElementsByTagName("answer");

        if (methodSent.equals("queryParallelRinging")) {
            nodeList_number = nodeList.item(0).getChildNodes();

            //Remove previously stored PRNG numbers of this feature
            for (int j = 1; j <= 20; j++) {
                // Only slots 1 to 20 are cleared before the new destination slots are copied in.
                if (featureInfoLatest.getParameter("destinationUri" + j) != null)
                    featureInfoLatest.removeParameter("destinationUri" + j);
            }

            for( i = 0; i < nodeList_number.getLength(); i++) {
                if (nodeList_number.item(i).hasChildNodes() && nodeList_number.item(i).getFirstChild() != null ){
					String nodeValue = "";
					if (nodeList_number.item(i).getNodeName().startsWith("destinationUri"))
					{
						if (nodeList_number.item(i).hasChildNodes())
							nodeValue = nodeList_number.item(i).getFirstChild().getNodeValue();
                        else
                            nodeValue = "";
						// The domain is cut at the last "@". For example "1234@host" gives "1234",
						// while a value starting with "@" or without one is kept whole.
						int regexIndex = nodeValue.lastIndexOf("@");
						if (regexIndex > 0) {
							nodeValue = nodeValue.substring(0, regexIndex); 
						}
                        featureInfoLatest.putParameter(nodeList_number.item(i).getNodeName(), nodeValue);
					}
					else
					{						
                        featureInfoLatest.putParameter(nodeList_number.item(i).getNodeName(), nodeList_number.item(i).getFirstChild().getNodeValue());
					}				    
			    }
			}
			modify = true;
		}else if (methodSent.equals("queryCallQueue")) {
			ClientLog.e(LOG_TAG, "JDOE: ignore queryCallQueue result");
			featureInfoLatest = null;
		} else { 
			nodeList_number = nodeList.item(0).getChildNodes();

            //Remove destinationUri tag from featureInfoLatest
            if (featureInfoLatest.getParameter("destinationUri") != null)
                featureInfoLatest.removeParameter("destinationUri");
			//Remove originatingUri tag from featureInfoLatest
            if (featureInfoLatest.getParameter("originatingUri") != null)
                featureInfoLatest.removeParameter("originatingUri");
			String parameter = "";
			int j = 1;
			//Remove whitelist number (all numbers) from featureInfoLatest
            parameter = featureInfoLatest.getParameter("number"+j);
			while(parameter != null){
                featureInfoLatest.removeParameter("number"+j);
				j++;
                parameter = featureInfoLatest.getParameter("number"+j);
			}


			for( i = 0; i < nodeList_number.getLength(); i++) {
				if (nodeList_number.item(i).getNodeName().equals("destinationUri")){
					String destinationUriValue = "";
					if (nodeList_number.item(i).hasChildNodes())
						destinationUriValue = nodeList_number.item(i).getFirstChild().getNodeValue();
                    else
                        destinationUriValue = "";
					//Remove the string after the last occurence of @
					int regexIndex = destinationUriValue.lastIndexOf("@");
					if (regexIndex > 0){
						destinationUriValue = destinationUriValue.substring(0, regexIndex);	 	
					}					
                    featureInfoLatest.putParameter(nodeList_number.item(i).getNodeName(), destinationUriValue);
				}else{
					if (nodeList_number.item(i).getNodeName().equals("whiteList")){
						// Whitelist numbers are taken from every <number> element in the whole
						// reply and stored as number1, number2 and so on, matching the loop that
						// shows them.
						NodeList whiteListNumber = serverResponse.getElementsByTagName("number");
						for (int k=0;k<whiteListNumber.getLength();k++){
							String number = whiteListNumber.item(k).getFirstChild().getNodeValue();
							ClientLog.v(LOG_TAG, "whiteListNumber() "+k+":"+number);
                            featureInfoLatest.putParameter("number"+(k+1), number);
						}		
					}else{
						if(nodeList_number.item(i).hasChildNodes() && nodeList_number.item(i).getFirstChild() != null ){
                            featureInfoLatest.putParameter(nodeList_number.item(i).getNodeName(), nodeList_number.item(i).getFirstChild().getNodeValue());
						}
					}
				}

				// For a DND query the local device set is replaced with the <devId> values under
				// <dndDevIds>, skipping empty ones.
				if (methodSent.equals("queryCDND") && nodeList_number.item(i).getNodeName().equalsIgnoreCase("dndDevIds"))
				{
					UserInfo.clearDndDevices();
					NodeList devIdsNode = nodeList_number.item(i).getChildNodes();
					for (int di = 0; di < devIdsNode.getLength(); di++) {
						if (devIdsNode.item(di).getNodeName().equalsIgnoreCase("devId")) {
							String devId = devIdsNode.item(di).getFirstChild().getNodeValue();
							if (devId != null && !devId.isEmpty()) {
								UserInfo.addDndDevice(devId);
							}
						}
					}
				}
			}

            if (methodSent.equals("queryCDND"))
            {
                UserInfo.setDndMode(featureInfoLatest.getParameter("mode"));
            }

			// A selective forward without a caller pattern cannot be shown, so false is returned
			// and the screen closes; every other feature counts as applied.
			if (featureInfoLatest.getParameter("featureName").equals("CALL_FORWARD_SELECTIVE") == true){
				String destinationUriValue = featureInfoLatest.getParameter("originatingUri");
				if (destinationUriValue == null){
					modify = false;
				}else{
					modify = true;
				}
			}else{
				modify = true;
			}
		}
        bundle.putSerializable("featureInfo", featureInfoLatest);
		return modify;
	}		

    /**
     * Sets the new number as destination, except for parallel ringing, where the request is only
     * logged. It records the name for the number through the app interface and sends the change;
     * without network only a toast is shown.
     */
    public void updateFeatureWithNewNumber(String newNumber, String desc) {
        if (UserInfo.isNetworkAvailable(getActivity()))
        {
            FeatureInfo featureInfoChild = featureInfoLatest;
            if ((featureInfoChild.getParameter("featureName")).equals("PARALLEL_RINGING") == true) {
                ClientLog.e(LOG_TAG, "updateFeatureWithNewNumber called for PRNG: newNumber=" + newNumber + " desc=" + desc);
            } else {
                featureInfoChild.putParameter("destinationUri", newNumber);
            }
            mIApp.getDescFromNumberOrAdd(newNumber, desc);
            changeFeatureSettings(featureInfoChild);
        }
        else
            Utilities.showToast(R.string.network_unavailable);
    }

    /**
     * Clears the destination and switches the feature off, except for parallel ringing, then sends
     * the change; without network only a toast is shown.
     */
    public void updateFeatureRemoveNumber(String removeNumber) {
        if (UserInfo.isNetworkAvailable(getActivity()))
        {
            FeatureInfo featureInfoChild = featureInfoLatest;
            if ((featureInfoChild.getParameter("featureName")).equals("PARALLEL_RINGING") == true) {
                ClientLog.e(LOG_TAG, "updateFeatureRemoveNumber called. number=" + removeNumber);
            } else {
                featureInfoChild.putParameter("destinationUri", "");
                featureInfoChild.putParameter("status", "INACTIVE");
            }

            changeFeatureSettings(featureInfoChild);
        }
        else
            Utilities.showToast(R.string.network_unavailable);
    }

    /**
     * Hands the current feature and its destination list to the feature panel, unless the feature
     * group is in the middle of an update.
     */
    public void updateFeatureWithNewSettings() {
        if (FeaturePanel.featurePanelInstance != null && FeatureGroup.featureGroup != null && !FeatureGroup.featureGroup.bUpdateInProgress)
        {
            FeaturePanel.featurePanelInstance.updateFeatureWithNewSettings(featureInfoLatest, mIFeatures.getDestinationNumbersByFeature(featureInfoLatest));
        }
    }

    /**
     * Posted to the UI thread so it can be called from a server callback.
     */
    public void updateUI() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSwipeContainer.setRefreshing(false);
            }
        });
    }


    /**
     * On the UI thread, forwards the new settings to the panel and then rebuilds the rows,
     * skipping the rebuild when there is no adapter or feature yet.
     */
    public void updateList() {
        getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
                        updateFeatureWithNewSettings();
					ClientLog.v(LOG_TAG, "updateList 1");
					if (arrayAdapter != null && featureInfoLatest != null) 
					{
						updateFeatureOptionList(featureInfoLatest);
						setListAdapter(arrayAdapter);
						ClientLog.v(LOG_TAG, "updateList 2");
					}
					else
						ClientLog.v(LOG_TAG, "updateList 3");
				}
			});
	}

	/**
	 * Maps an enable, disable or agent method name back to its feature name. Anything else returns
	 * an empty string, which never equals a feature name, so palResultCallback treats such a reply
	 * as expired.
	 */
	public String getFeatureNameFromQuery(String transactionName) {
		if(transactionName.equals("enableCDND") || transactionName.equals("disableCDND"))
			return "CENTRALDND";
		if(transactionName.equals("enableCCNR") || transactionName.equals("disableCCNR"))
			return "CALL_COMPLETION_NOT_REACHABLE";
		if(transactionName.equals("enableCCB") || transactionName.equals("disableCCB"))
			return "CALL_COMPLETION_BUSY_SUBSCRIBER";
		if(transactionName.equals("enableCFB") || transactionName.equals("disableCFB"))
			return "CALL_FORWARD_BUSY";
		if(transactionName.equals("enableCFNR") || transactionName.equals("disableCFNR"))
			return "CALL_FORWARD_NOT_REACHABLE";
		if(transactionName.equals("enableCFS") || transactionName.equals("disableCFS"))
			return "CALL_FORWARD_SELECTIVE";
		if(transactionName.equals("enableCFU") || transactionName.equals("disableCFU"))
			return "CALL_FORWARD_UNCONDITIONAL";
        if(transactionName.equals("enableCallbackNumber") || transactionName.equals("disableCallbackNumber"))
            return "CALL_BACK_NUMBER";
        if(transactionName.equals("enableServiceNumber") || transactionName.equals("disableServiceNumber"))
            return "SERVICE_NUMBER";
		if(transactionName.equals("enableCLIR") || transactionName.equals("disableCLIR"))
			return "CALLING_LINE_IDENTIFICATION_RESTRICTION";
		if (transactionName.equals("enableParallelRinging") || transactionName.equals("disableParallelRinging"))
			return "PARALLEL_RINGING";
		if (transactionName.equals("enableCFBN") || transactionName.equals("disableCFBN")) {
			return "CALL_FORWARD_BUSINESS_NUMBER";
		}
		if (transactionName.equals("agentLogin") || transactionName.equals("agentLogout"))
		{
			return "CALL_QUEUE";
		}
		if (transactionName.equals("enableNightMode") || transactionName.equals("disableNightMode")) {
			return "NIGHT_MODE";
		}
		return "";		
	}

	/**
	 * Toggles the feature after checks: switching on needs a caller pattern for the selective
	 * forward, at least one destination for parallel ringing, and a destination for any call
	 * forward; queues need a logged-in queue in every case. It returns true only when a change was
	 * sent, so the switch listener redraws the rows when the toggle was refused.
	 */
	private boolean  onStatusViewCLicked(){
		FeatureInfo featureInfoChild = featureInfoLatest;
		boolean changedWithoutRestart = false;

		if(featureInfoChild == null)
			return false;

		String featureStatusLocal = featureInfoChild.getParameter("status");
		ClientLog.e(LOG_TAG, "JDOE: onStatusViewClicked: featureStatusLocal=" + featureStatusLocal);
		String newStatus = featureStatusLocal.equals("ACTIVE") ? "INACTIVE" : "ACTIVE";

		String featureName = featureInfoChild.getParameter("featureName");
		String destinationUri = featureInfoChild.getParameter("destinationUri");
		String originatingUri = featureInfoChild.getParameter("originatingUri");

		if( featureName.equals("CALL_FORWARD_SELECTIVE") && newStatus.equals("ACTIVE")
				&& (originatingUri == null || originatingUri.trim().equals(""))){ //check if originatingUri is existing
			Utilities.showToast(R.string.feature_caller_number_required);
		} 
		else if (featureName.equals("PARALLEL_RINGING") && mIFeatures.getDestinationNumbersByFeature(featureInfoLatest).size()<1 && newStatus.equals("ACTIVE")){
			Utilities.showToast(R.string.feature_target_number_required);
		}
		else if ((featureName.contains("CALL_FORWARD")) && (newStatus.equals("ACTIVE")) && (destinationUri == null || destinationUri.trim().equals(""))){
			Utilities.showToast(R.string.feature_target_number_required);			
		}
		else if(featureName.equals("CALL_QUEUE") && Data.getCallQueues().getCallQueueLoggedInQueueIds(true).size() == 0)
		{
			Utilities.showToast(R.string.feature_queue_required);			
		}
		else{
			if (UserInfo.isNetworkAvailable(getActivity()))
            {
                featureStatusLocal = featureInfoChild.getParameter("status");
                ClientLog.e(LOG_TAG, "JDOE: onStatusViewClicked: 2 featureStatusLocal=" + featureStatusLocal);
                boolean onOffState = featureStatusLocal.equals("ACTIVE");
                // In client DND mode the current state is whether this device is in the DND set,
                // so the toggle adds or removes this device rather than following the server
                // status.
                if (featureName.equals("CENTRALDND") && UserInfo.isDndModeClient())
                {
                    Device activeDevice = Data.getDevices().getActive();
                    if (activeDevice != null)
                        onOffState = UserInfo.getDndDevices().contains(activeDevice.getDeviceId());
                }

                if (onOffState) {
                    featureInfoChild.putParameter("status", "INACTIVE");
                } else {
                    featureInfoChild.putParameter("status", "ACTIVE");
                }
                if (featureName.equals("PARALLEL_RINGING")) {
                    featureNumbersFromServerSaved.clear();
                    featureNumbersFromServerSaved.addAll(mIFeatures.getDestinationNumbersByFeature(featureInfoLatest));
                }
                else if (featureName.equals("CALL_QUEUE"))
                {
                    // Queue toggles write the new agent state to all selected queues and store
                    // them before sending, and the "true" flag tells changeFeatureSettings that
                    // local state is already updated.
                    boolean newState = featureInfoChild.getParameter("status").equals("ACTIVE");
                    Data.getCallQueues().setSelectedState(newState ? CallQueue.AgentState.LOGGED_IN : CallQueue.AgentState.LOGGED_OUT);
                    Data.getCallQueues().write();
                    featureInfoChild.getParametersAll().put("cacheLocalValues", "true");
                }
                ClientLog.v(LOG_TAG, "featureImage.setOnClickListener() 3");
                featureInfoLatest = featureInfoChild;
                changeFeatureSettings(featureInfoChild);
                ClientLog.v(LOG_TAG, "featureImage.setOnClickListener() 4");
                changedWithoutRestart = true;
            }
            else {
				changedWithoutRestart = false;
				Utilities.showToast(R.string.network_unavailable);
			}
		}

		return changedWithoutRestart;
	}

	/**
	 * Queries the feature only while PAL requests can be sent and the list is enabled; when
	 * requests cannot be sent, the user is told the network is unavailable.
	 */
	public void fetchFeatureDetails(){
		if (AppUtility.canSendPalRequests())
		{
			String featureName = featureInfoLatest.getParameter("featureName");
			if (featureName != null && getListView().isEnabled()) {
                refreshFeatureFromServer(featureName);
			}
		}
		else
		{
			Utilities.showToast(R.string.network_unavailable);
		}
	}

	/**
	 * Has no body: attach results are not acted on by this fragment.
	 */
	@Override
	public void palAttachCallback(int userid, int status, String answer) {

	}

}
