package quatezo.android.features;

import SelbeBex.api.PalApi;
import SelbeBex.api.PalCmd;
import SelbeBex.api.PalResult;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import quatezo.android.app.AppInterface;
import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.FeatureInterface;
import quatezo.android.app.Home;
import quatezo.android.app.Login;
import quatezo.android.app.MD5;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contacts.PresenceInfo;
import quatezo.android.datamodel.Announcement;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.Device;
import quatezo.android.datamodel.Feature;
import quatezo.android.datamodel.Features;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.datamodel.MyNumber;
import quatezo.android.dialer.DialerUtility;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.receivers.AndroidOutgoingCallReceiver;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseData;
import quatezo.android.service.ResponseDataList;
import quatezo.android.util.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * As a PalResult it receives the answers to transactions sent through sPbx.invokeCommand, and as a
 * refresh listener it handles the swipe-down gesture on the list.
 */
public class FeaturePanel extends ListFragment implements PalResult, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Handler code posted by updateFeatureList instead of RESPONSE_SUCCESS while a number rewrite
     * from updateFeaturesWithNumber is running. The handler then copies the server list into the
     * displayed list without rebuilding the sections.
     */
    private static final int RESPONSE_FEATURE_CHANGED = 91;
    /**
     * Handler code for a missing or inactive MOBILE_CONTROL feature. The handler shows a
     * non-cancelable dialog whose only button logs the user out and returns to Login.
     */
    private static final int RESPONSE_FEATURE_MOBILE_CONTROL_INACTIVE = 92;
    public static final String LOG_TAG = "FeaturePanel";

    /**
     * Adapter over the static featureInfoList, created once in defineFeatureAdapter and
     * re-attached whenever the online list is rebuilt or restored.
     */
    private ArrayAdapter<FeatureInfo> arrayAdapter;
    /**
     * Adapter for the offline list; displayOfflineFeatures replaces it on each call, and it never
     * touches featureInfoList.
     */
    private ArrayAdapter<FeatureInfo> aaForOfflineFeatures;
    /**
     * Fetched from the ListFragment in onActivityCreated; most methods return early or skip their
     * view work while it is null.
     */
    private ListView listView;

    /**
     * Static handle to the panel that last ran onActivityCreated, cleared in onDestroy; onRefresh
     * and outside callers reach the live panel through it.
     */
    public static FeaturePanel featurePanelInstance = null;
    /**
     * Handler code for "feature data ready": the handler calls updateList, which rebuilds the
     * displayed list from featureInfoListFromServer.
     */
    private static final int RESPONSE_SUCCESS = 0;
    /**
     * Handler code that only re-enables the list and the feature group, without touching the data.
     */
    private static final int RESPONSE_UNKNOWN_UPDATE_UI = 7;
    /**
     * Handler code for a failed refresh or change: it shows a "try again" toast, re-attaches
     * arrayAdapter so restored statuses are redrawn, and re-enables input.
     */
    private static final int RESPONSE_FAILED_UPDATE_UI = 11;
    /**
     * Server result text of the last failed enable or disable command, or empty after a success;
     * RESPONSE_FEATURE_CHANGED checks it to choose between a failure toast and a list copy.
     */
    private String globalError = "";
    /**
     * Handler codes that make Home log out, passing the reason string as it stands.
     */
    private static final int RESPONSE_USER_AUTHENTICATION_ERROR = 93;
    private static final int RESPONSE_WEB_ACCOUNT_LOCKED = 94;
    public static boolean bCSTAThirdPartyControlFeature = false;

    /**
     * PAL API handle, fetched again from MobileClientApp before each command is sent; while it is
     * null, every invokeCommand branch is skipped.
     */
    private PalApi sPbx = null;
    /**
     * Return values of updateFeaturesWithNumber, stored in mFeatureUpdateResultCode.
     */
    public static final String UPDATE_FEATURE_SUCCESS = "SUCESS";
    public static final String UPDATE_FEATURE_FAILED = "FAILED";
    /**
     * Shared result code: updateFeaturesWithNumber sets success or failure, and updateList sets
     * success after each non-empty rebuild.
     */
    public static String mFeatureUpdateResultCode = "";
    /**
     * Kept so the warning dialog can be built and shown from the handler; onDestroy clears it.
     */
    private AlertDialog.Builder alertbox;
    /**
     * Number of displayed features that use the old number during updateFeaturesWithNumber, reset
     * to 0 when that method ends. While it is non-zero, updateFeatureList posts
     * RESPONSE_FEATURE_CHANGED, and refreshFeatures does not re-attach the cached adapter.
     */
    private int myNumberTotalChangeFeatureCount = 0;
    /**
     * Set to true at the start of updateFeaturesWithNumber and to false by any failed command
     * result; its value when the rewrite loop ends picks the result code.
     */
    private boolean myNumberChangedFeatureStatus = true;
    /**
     * Set to true after a number rewrite; onResume only clears it again, and the refresh runs
     * either way.
     */
    private boolean bForceRefreshFeatures = false; //Used during resume
    /**
     * First visible list position, saved when a toggle icon is tapped. updateList scrolls back to
     * it when it is still inside the list, then resets it to -1 so the scroll happens only once.
     */
    public static int previousListViewIndex = -1;
    /**
     * Module interfaces, fetched in onCreateView. mIFeatures keeps the set of outstanding
     * transaction ids and the destination numbers used by each feature.
     */
    public ModuleManager mModuleManager = null;
    public AppInterface mIApp = null;
    private FeatureInterface mIFeatures = null;
    /**
     * Status and name of the feature just toggled locally, kept for rollback if the server rejects
     * the change. Both are cleared on success or after a restore, and an empty value means there
     * is nothing to roll back.
     */
    private String featureStatusSaved = "";
    private String featureNameSaved = "";

    /**
     * Minimum gap in milliseconds (one minute) between two server fetches started by
     * refreshFeatures, unless a flag forces one.
     */
    private static final int REFRESH_TIME_INTERVAL = 60000;

    /**
     * Swipe container found in onCreateView; its spinner is stopped by the handler, by updateUI
     * or, when offline, by onRefreshFeaturePanel.
     */
    private SwipeRefreshLayout mSwipeContainer;

    /**
     * Destination keywords that are not real phone numbers; updateMyNumberList skips them,
     * together with .wav announcement files, when it registers the user's numbers.
     */
    public static final ArrayList<String> predefinedDestinationUris = new ArrayList<String>() {{
        add("mobile");
        add("mobile_2");
        add("voicemail");
        add("vm");
        add("announcement_voicemail");
        add("im_vm");
        add("announcement");
        add("im");
        add("fallback");
        add("busy");
    }};

    /**
     * Static timestamps in milliseconds. prevTime is moved forward only when refreshFeatures
     * actually starts a refresh, so the one-minute window counts from the last started fetch.
     */
    private static long prevTime=0;
    private static long currTime=0;

    /**
     * Displayed list: section headers plus feature rows, sorted by feature position, and the
     * backing list of arrayAdapter. Row clicks and icon taps index into it by list position.
     */
    static ArrayList<FeatureInfo> featureInfoList = new ArrayList<FeatureInfo>();
    /**
     * Flat, header-free list of feature data. setFeatureInfos builds it, result callbacks change
     * single entries in it, and updateList copies it into featureInfoList.
     */
    static ArrayList<FeatureInfo> featureInfoListFromServer = new ArrayList<FeatureInfo>();
    /**
     * When true, the next refreshFeatures fetches even inside the one-minute window; number
     * rewrites and call queue changes set it, and a started refresh clears it.
     */
    private static boolean bMyNumberChanged = false;
    /**
     * True from the first refreshFeatures after resume until onPause.
     */
    static boolean isFeaturePanelActive = false;
    /**
     * While true, refreshFeatures fetches only if bForceStartRefresh is also set, and it consumes
     * that flag by doing so.
     */
    static boolean bForceStopRefresh = false;
    static boolean bForceStartRefresh = false;
    /**
     * True while a features request chain is outstanding. It stops
     * getFeaturesAndAnnouncementFromServer from starting a second chain and keeps the list fully
     * disabled in refreshFeatures.
     */
    private static boolean bFeatureRefreshOngoing = false;

    /**
     * Inflates the panel and wires up the swipe container. It also fetches the module interfaces
     * that palResultCallback, changeFeatureSettings and the adapters use later, so those paths
     * depend on this having run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ClientLog.d(LOG_TAG, "onCreateView() Start ");
        View view = inflater.inflate(R.layout.featurepanel, container, false);
        // The panel adds no options menu items.
        setHasOptionsMenu(false);

        mSwipeContainer = view.findViewById(R.id.swipe_container);
        // The fragment itself is the refresh listener, so a swipe-down calls onRefresh.
        mSwipeContainer.setOnRefreshListener(this);
        mSwipeContainer.setColorSchemeResources(R.color.app_blue);

        mModuleManager = ModuleManager.getModuleManager();
        mIFeatures = mModuleManager.getFeatureInterface();
        mIApp = mModuleManager.getAppInterface();

        Bundle bundle = this.getArguments();
        // The title bar is shown only when the arguments ask for it; with no arguments it keeps
        // the visibility set in the layout.
        if (bundle != null && bundle.getBoolean("hasTitleBar", false))
            view.findViewById(R.id.titleBar).setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * Swipe entry point. It goes through the static instance, so it does nothing once onDestroy
     * has cleared that handle.
     */
    @Override
    public void onRefresh() {
        ClientLog.v(LOG_TAG, "onRefresh");
        if (featurePanelInstance != null) featurePanelInstance.onRefreshFeaturePanel();
    }

    //handler used to update the list view after the set and get features
    private Handler handler = new Handler() {

        // Handler bound to the Looper of the thread that builds the fragment. palResultCallback
        // and the PAL listeners post result codes here. Every message first stops the spinner and
        // schedules a list re-enable, then does its code-specific work; any exception is logged
        // and swallowed.
        @Override
        public void handleMessage(Message msg) {
            // Looked up once for the two logout branches; when Home has no instance, those
            // branches do nothing.
            Home instance = Home.getInstance();
            ClientLog.d(LOG_TAG, "handleMessage what=" + msg.what);
            try {
                mSwipeContainer.setRefreshing(false);
                updateUI();
                // Success rebuilds the whole displayed list from featureInfoListFromServer.
                if (msg.what == RESPONSE_SUCCESS) {
                    updateList();
                }
                else if(msg.what == RESPONSE_UNKNOWN_UPDATE_UI) {
                    // An unknown outcome leaves the data alone and only re-enables input.
                    enableExpandableList();
                    if (isAdded() && listView != null) {
                        listView.setEnabled(true);
                        if (listView.getSelectedView() != null)
                            listView.getSelectedView().setEnabled(true);
                    }
                    if (FeatureGroup.featureGroup != null)
                        FeatureGroup.featureGroup.changeEnable(true);
                }
                else if (msg.what == RESPONSE_FAILED_UPDATE_UI) {
                    ClientLog.v(LOG_TAG,"hanlder 11 : Refresh failed!");
                    if (isAdded()) {
                        Utilities.showToast(R.string.feature_please_try_again);
                        // palResultCallback has already restored the rolled-back status inside
                        // featureInfoList, so re-attaching the adapter redraws the rows with the
                        // old state.
                        if (featureInfoList.size() > 0)
                            setListAdapter(arrayAdapter);
                        if (listView != null) {
                            listView.setEnabled(true);
                            if (listView.getSelectedView() != null)
                                listView.getSelectedView().setEnabled(true);
                        }
                        if (FeatureGroup.featureGroup != null) FeatureGroup.featureGroup.changeEnable(true);
                    }
                }
                else if (msg.what == RESPONSE_FEATURE_CHANGED) {
                    ClientLog.v(LOG_TAG, "update msg.what==91");
                    // A non-empty globalError means the last command failed.
                    if (globalError.length() > 0) {
                        Utilities.showToast(R.string.feature_change_feature_failed);
                    }
                    else {
                        // The copy is made in place because featureInfoList backs arrayAdapter;
                        // the section headers and sorting from updateList are not reapplied here.
                        featureInfoList.clear();
                        featureInfoList.addAll(featureInfoListFromServer);
                        arrayAdapter.notifyDataSetChanged();
                    }
                    if (FeatureGroup.featureGroup != null)
                        FeatureGroup.featureGroup.changeEnable(true);
                }
                else if (msg.what == RESPONSE_FEATURE_MOBILE_CONTROL_INACTIVE) {
                    ClientLog.v(LOG_TAG, "msg.what == 92");
                    // The dialog cannot be cancelled, so the user has to go through the logout
                    // path.
                    alertbox = new AlertDialog.Builder(MobileClientApp.getInstance(), AppUtility.getDialogTheme());
                    alertbox.setMessage(getResources().getString(R.string.feature_warning_text));
                    alertbox.setTitle(getString(R.string.feature_warning_title));
                    alertbox.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        // Logout order: uninitialize the app, log out, detach the PAL user, then
                        // open Login in "loginAgain" mode with the stored user name, password and
                        // server. SINGLE_TOP reuses a Login already at the top of the stack.
                        public void onClick(DialogInterface arg0, int arg1) {
                            mIApp.uninitialize();
                            mIApp.logout("");
                            sPbx.detachUser(Home.PAL_USER_ID, null);
                            Intent login = new Intent(FeaturePanel.this.getActivity(), Login.class);
                            login.putExtra("state", "loginAgain");
                            login.putExtra("userName", UserInfo.getUsername());
                            login.putExtra("password", UserInfo.getPassword());
                            login.putExtra("serverUri", ServerInfo.getServerUri());
                            login.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(login);
                        }
                    });
                    alertbox.setCancelable(false);
                    ClientLog.v(LOG_TAG, "calling alertbox.show();");
                    alertbox.show();
                }
                else if (msg.what == RESPONSE_USER_AUTHENTICATION_ERROR) {
                    ClientLog.v(LOG_TAG, "Calling logout from Features : USER_AUTHENTICATION_ERROR ");
                    // Logout is delegated to Home with the error name as its reason.
                    if (instance != null)
                        instance.logout("USER_AUTHENTICATION_ERROR");
                }
                else if (msg.what == RESPONSE_WEB_ACCOUNT_LOCKED) {
                    ClientLog.v(LOG_TAG, "Calling logout from Features : WEB_ACCOUNT_LOCKED ");
                    if (instance != null)
                        instance.logout("WEB_ACCOUNT_LOCKED");
                }
            }
            catch (Exception e) {
                if (e.getMessage() != null)
                    ClientLog.e(LOG_TAG, "Handler exception : " + e.getMessage());
                else
                    ClientLog.e(LOG_TAG, "Handler exception");
                // Exception fallback: it re-enables the list only while a layout pass is running.
                if(isInLayout()) listView.setEnabled(true);
            }
        }

    };

    /**
     * getListView is valid only once the view exists, so the instance handle, the PAL API, the
     * online adapter and the item click listener are all set up here. The adapter must exist
     * before onResume's refresh reaches updateList or the cached-adapter path.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final String LOGTAG = "onActivityCreated()";
        ClientLog.d(LOG_TAG, LOGTAG + " start");

        listView = getListView();
        // From here on, onRefresh and outside callers reach this panel.
        featurePanelInstance = this;

        sPbx = MobileClientApp.getPalApi();

        defineFeatureAdapter();
        setItemClickListener();

        ClientLog.d(LOG_TAG, LOGTAG + " end");
    }

    /**
     * Clears the forced-refresh flag, runs the refresh decision, then registers for data changes
     * under the class's simple name, the same key onPause removes.
     */
    @Override
    public void onResume() {
        super.onResume();
        ClientLog.d(LOG_TAG, "onResume() start");
        if (bForceRefreshFeatures) bForceRefreshFeatures = false;
        refreshFeatures();
        Data.addListener(getClass().getSimpleName(), new LocalDataChangeListener());
        ClientLog.d(LOG_TAG, "onResume() end");
    }

    /**
     * Picks one of four paths. A refresh that is due goes online or offline. When no refresh is
     * due but the app is online, the cached list is re-attached, or a fetch starts if the cache is
     * empty. With nothing due and no connection, the offline list is shown. Example: last fetch at
     * prevTime=0, now 30000 ms, no flags, so no fetch is due; at 70000 ms one is due.
     */
    public void refreshFeatures() {
        final String LOGTAG = "refreshFeatures()";
        ClientLog.d(LOG_TAG, LOGTAG + " start");
        // Marked active even when the guard below returns early.
        isFeaturePanelActive = true;

        // Called from onResume and from the data listener, possibly before the ListView exists.
        if (!isAdded() || listView == null) {
            // nothing to do
            return;
        }

        boolean needsUpdate;
        boolean gotOnline;
        currTime = System.currentTimeMillis();
        // Inside the window with no number change, or with refresh stopped, a fetch happens only
        // if bForceStartRefresh is set, and it is consumed here.
        if ((((currTime - prevTime) <= REFRESH_TIME_INTERVAL) && !bMyNumberChanged) || bForceStopRefresh) {
            if(!bForceStartRefresh){
                ClientLog.v(LOG_TAG, "onResume 3");
                needsUpdate = false;
            }
            else{
                bForceStartRefresh = false;
                ClientLog.v(LOG_TAG, "onResume 2");
                needsUpdate = true;
            }
        }
        else {
            bForceStopRefresh = false;
            ClientLog.v(LOG_TAG, "onResume 1");
            needsUpdate = true;
        }
        // Online means the network is available and the app state machine reports an attached
        // session.
        if (UserInfo.isNetworkAvailable(MobileClientApp.getInstance()) && MobileClientApp.getAppStateMachine().isAttached())
            gotOnline = true;
        else
            gotOnline = false;

        if (needsUpdate) {
            // Timestamp and number-change flag are consumed only when a refresh is actually
            // started.
            prevTime = currTime;
            bMyNumberChanged = false;
            if (gotOnline)
                refreshFeatureListOnline();
            else
                refreshFeatureListOffline();
        }

        else if(gotOnline) {
            // The fetch was skipped but cached data exists, so the cached list is shown instead.
            if(featureInfoList.size() > 0) {
                ClientLog.v(LOG_TAG, "Refresing CANCELLED.");
                // While a number rewrite is in progress, the adapter is not re-attached, to avoid
                // redrawing mid-update.
                if(myNumberTotalChangeFeatureCount == 0){
                    TextView emptyTextView = (TextView)getView().findViewById(R.id.emptyTextView);
                    View sp = getView().findViewById(R.id.seperatorLine);
                    emptyTextView.setVisibility(View.GONE);
                    sp.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    listView.setAdapter(arrayAdapter);
                    listView.setEnabled(true);
                    listView.setFocusable(true);
                    listView.setClickable(false);
                }
            }
            else{
                // An empty cache is fetched even inside the one-minute window.
                refreshFeatureListOnline();
            }
            listView.setEnabled(true);
            if (listView.getSelectedView() != null)
                listView.getSelectedView().setEnabled(true);
            if (FeatureGroup.featureGroup != null)
                FeatureGroup.featureGroup.changeEnable(true);
        }

        else {
            refreshFeatureListOffline();
        }

        // An outstanding request keeps the whole list and its rows disabled until the handler
        // re-enables them.
        if (bFeatureRefreshOngoing) {
            disableExpandableList(true);
        }

        ClientLog.d(LOG_TAG, LOGTAG + " end");
    }


    /**
     * Unregisters the data listener so call queue changes do not trigger refreshes while the panel
     * is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        ClientLog.v(LOG_TAG, "onPause()");
        isFeaturePanelActive = false;
        Data.removeListener(getClass().getSimpleName());
    }

    /**
     * Clearing the static handle makes onRefresh a no-op and drops the reference to this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ClientLog.v(LOG_TAG, "onDestroy()");
        featurePanelInstance = null;
        alertbox = null;
    }

    /**
     * Receives the XML answers to queryNightMode and to the enable and disable commands. It takes
     * the text of the first result and method elements, handles authentication and lock errors
     * first, then updates the server list or rolls back the local toggle. All view work is handed
     * to the handler.
     */
    @Override
    public void palResultCallback(int palInstanceId, long transId, String result) {

        // Results whose transaction id the features module no longer holds are dropped, for
        // example after the module was uninitialized and its ids cleared.
        if (!mIFeatures.containsTransIds(transId)) {
            ClientLog.i(LOG_TAG, "Got palResultCallback after unInit of Features Module.");
            return;
        }

        // The id is removed before any other work, so a second callback with the same id is
        // ignored by the check above.
        mIFeatures.removeTransIds(transId);

        // After a detach, the in-flight flag is cleared so the next attach can start a fetch.
        if (!MobileClientApp.getAppStateMachine().isAttached()) {
            ClientLog.i(LOG_TAG, "Got palResultCallback after detach.");
            bFeatureRefreshOngoing = false;
            return;
        }
        try {
            ClientLog.i(LOG_TAG, "================================================================= ");
            ClientLog.i(LOG_TAG, "palResultCallback Result TransId = " + transId + ", Result: " + result);
            ClientLog.i(LOG_TAG, "================================================================= ");
            // The whole result string is parsed as XML; malformed input ends in the SAXException
            // catch below, which only logs.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(result)));
            NodeList nl = doc.getElementsByTagName("result");
            String response = "";

            // Only the first child text of the first result element is taken; if the element is
            // missing or has no children, response stays empty.
            if ((nl != null) && (nl.getLength() > 0)) {
                if (nl.item(0).hasChildNodes())
                    response += nl.item(0).getFirstChild().getNodeValue();
            }

            // The method name is extracted the same way and selects the branch below.
            nl = doc.getElementsByTagName("method");
            String method = "";
            if ((nl != null) && (nl.getLength() > 0)) {
                if (nl.item(0).hasChildNodes())
                    method += nl.item(0).getFirstChild().getNodeValue();
            }

            // Without an application instance, only an input re-enable is posted.
            if (MobileClientApp.getInstance() == null) {
                handler.sendEmptyMessage(RESPONSE_UNKNOWN_UPDATE_UI);
                return;
            }

            // Authentication and lock responses are checked before the method name, so they lead
            // to logout whichever command produced them.
            if (response.equals("USER_AUTHENTICATION_ERROR")
                    || response.equals("USER_AUTHENTICATION_FAILED")
                    || response.equalsIgnoreCase("401 Unauthorized")) {
                handler.sendEmptyMessage(RESPONSE_USER_AUTHENTICATION_ERROR);
                return;
            }
            if (response.equals("WEB_ACCOUNT_LOCKED")) {
                handler.sendEmptyMessage(RESPONSE_WEB_ACCOUNT_LOCKED);
                return;
            }

            // Features are fetched through the palService listener in getAllFeaturesFromServer,
            // not through this callback.
            if (method.equals("getFeaturesForUser")) {
                ClientLog.e(LOG_TAG, "getFeature callback: should never be called!");
            }
            else if (method.equals("queryNightMode")) {
                // On success, a NIGHT_MODE entry with the returned status and position 17 replaces
                // any existing one in the server list. RESPONSE_SUCCESS is posted after this block
                // whether or not the query succeeded, so the list is rebuilt either way.
                if (response.equals("SUCCESS")) {
                    final ResponseData data = new ResponseData(result);
                    FeatureInfo featureInfo = new FeatureInfo();
                    featureInfo.putParameter("featureName", "NIGHT_MODE");
                    featureInfo.putParameter("status", data.getValue("status"));
                    featureInfo.setFeaturePosition(17);
                    ClientLog.d(LOG_TAG, "queried night mode status: " + featureInfo.getParameter("status"));

                    // update feature info list to be displayed
                    Iterator<FeatureInfo> iterator = featureInfoListFromServer.iterator();

                    // Removing through the iterator avoids a ConcurrentModificationException;
                    // every earlier NIGHT_MODE entry goes, so exactly one remains after the add.
                    while (iterator.hasNext()) {
                        FeatureInfo featureInfoFromServer = iterator.next();
                        String featureName = featureInfoFromServer.getParameter("featureName");
                        if (featureName != null && featureName.equals("NIGHT_MODE")) {
                            iterator.remove();
                        }
                    }

                    featureInfoListFromServer.add(featureInfo);
                }
                // update the feature list
                handler.sendEmptyMessage(RESPONSE_SUCCESS);
            }
            else if (method.startsWith("enableCF") || method.startsWith("disableCF")
                    || method.equals("enableParallelRinging") || method.equals("disableParallelRinging")
                    || method.equals("enableCallbackNumber") || method.equals("disableCallbackNumber")
                    || method.equals("enableServiceNumber") || method.equals("disableServiceNumber")
                    || method.equals("enableCLIR") || method.equals("disableCLIR")
                    || method.equals("enableCDND") || method.equals("disableCDND")
                    || method.equals("enableCCNR") || method.equals("disableCCNR")
                    || method.equals("enableCCB") || method.equals("disableCCB")
                    || method.equals("agentLogin") || method.equals("agentLogout")
                    || method.equals("enableNightMode") || method.equals("disableNightMode")) {
                // Branch for the commands sent by changeFeatureSettings; startsWith covers
                // enableCFBN, enableCFU, enableCFB, enableCFNR and enableCFS and their disable
                // forms. On success, the rollback state is cleared and updateFeatureList marks the
                // new status.
                if (response.equals("SUCCESS")) {
                    globalError = "";
                    featureStatusSaved = "";
                    featureNameSaved = "";
                    // update the feature list
                    updateFeatureList(method);
                }
                else {
                    // The failure is recorded for the number rewrite result and for the
                    // RESPONSE_FEATURE_CHANGED toast.
                    myNumberChangedFeatureStatus = false;
                    globalError = response;
                    // restore the status the feature had before the failed change
                    if (!featureNameSaved.equals("") && !featureStatusSaved.equals("")) {
                        // Restores only the tapped feature; number rewrites do not save a name or
                        // status, so nothing is restored for them.
                        for (int i = 0; i < featureInfoList.size(); i++) {
                            FeatureInfo featureInfo = featureInfoList.get(i);
                            // Section headers carry no featureName, so they are skipped before the
                            // equals call.
                            if (featureInfo.isSectionHeader()) continue;
                            String featureNameCurr = featureInfo.getParameter("featureName");
                            if (featureNameCurr.equals(featureNameSaved)) {
                                featureInfo.putParameter("status", featureStatusSaved);
                                break;
                            }
                        }
                        featureStatusSaved = "";
                        featureNameSaved = "";
                    }
                    // Failure toast; the handler's re-attach redraws the restored status.
                    handler.sendEmptyMessage(RESPONSE_FAILED_UPDATE_UI);
                }
            }
            else {
                // Any other method name is treated as a failed update.
                handler.sendEmptyMessage(RESPONSE_FAILED_UPDATE_UI);
            }

        }
        catch (ParserConfigurationException e) {
            // Only a parser configuration error posts a re-enable; IO and parse errors below are
            // logged and post nothing.
            handler.sendEmptyMessage(RESPONSE_UNKNOWN_UPDATE_UI);
            ClientLog.e(LOG_TAG, "palResultCallback() Exception : " + e.getMessage() + e.getStackTrace());
        }
        catch (IOException e) {
            ClientLog.e(LOG_TAG, "palResultCallback() Exception2 : " + e.getMessage());
        }
        catch (SAXException e) {
            ClientLog.e(LOG_TAG, "palResultCallback() Exception3 : " + e.getMessage());
        }
        ClientLog.v(LOG_TAG, "palResultCallback done.");
    }

    /**
     * Checks the network again with the activity's context. If it is down, it shows a toast and
     * switches to the offline list instead of fetching.
     */
    public void refreshFeatureListOnline(){

        if (UserInfo.isNetworkAvailable(getActivity())) {
            listView.setVisibility(View.VISIBLE);
            getFeaturesAndAnnouncementFromServer();
        }
        else {
            final String LOGTAG = "refreshFeatureListOnline";
            ClientLog.v(LOG_TAG, LOGTAG + " 9");
            Utilities.showToast(R.string.network_unavailable);
            changeModeTo("OFFLINE");
            ClientLog.v(LOG_TAG, LOGTAG + " 10");
        }
    }


    /**
     * Starts the announcements request, and its response sends the features request, so features
     * are asked for only after the announcement list has answered. Teams presence forwarding is
     * queried separately when the server offers MS_365_PRESENCE and the CFU row is enabled.
     */
    private void getFeaturesAndAnnouncementFromServer() {
        ClientLog.i(LOG_TAG, "getFeaturesAndAnnouncementFromServer refresh=" + bFeatureRefreshOngoing);
        // Nothing is sent while the app does not allow PAL requests.
        if (AppUtility.canSendPalRequests() == false) {
            return;
        }

        // The in-flight flag is set before sending, so a second call cannot start a parallel
        // chain; getAllFeaturesFromServer's response clears it.
        if (!bFeatureRefreshOngoing) {
            bFeatureRefreshOngoing=true;
            MobileClientApp.sPalService.palGetAnnoucements(new PalServiceListener(){
                @Override
                public void onGetAnnoucementsResponse(ResponseDataList responseList) {
                    super.onGetAnnoucementsResponse(responseList);
                    getAllFeaturesFromServer();
                }
            });

        }
        // This query does not check the in-flight flag; its response rebuilds the list from Data,
        // and updateList moves that work to the UI thread.
        if(ServerInfo.isServerFeatureAvailable("MS_365_PRESENCE") && ServerInfo.getShowRichPresenceCFU()){
            MobileClientApp.sPalService.palQueryTeamsPresenceForwarding(new PalServiceListener(){
                @Override
                public void onQueryTeamsPresenceForwardingResponse(ResponseData response) {
                    super.onQueryTeamsPresenceForwardingResponse(response);
                    setFeatureInfos();
                    updateList();
                }
            });
        }
    }

    /**
     * Re-enables the list and every touchable child. Children are made non-clickable so that row
     * taps reach the ListView's item click listener again instead of being consumed by the row.
     */
    public void enableExpandableList(){
        if (isAdded() && listView != null) {
            listView.setEnabled(true);
            listView.setFocusable(true);
            listView.setClickable(false);

            ArrayList<View> viewlist = listView.getTouchables();
            for (int i = 0; i < viewlist.size(); i++) {
                viewlist.get(i).setClickable(false);
                viewlist.get(i).setEnabled(true);
                viewlist.get(i).setFocusable(true);
            }
            if (listView.getSelectedView() != null)
                listView.getSelectedView().setEnabled(true);
            if (FeatureGroup.featureGroup != null)
                FeatureGroup.featureGroup.changeEnable(true);
        }
    }

    /**
     * Disables the list and the feature group. With disableAll, every touchable child is also made
     * clickable, disabled and unfocusable, so taps are absorbed by the rows and never fire item
     * clicks. Without it, only the ListView and the selected row are disabled.
     */
    public void disableExpandableList(boolean disableAll)
    {
        if (isAdded() && listView != null) {
            listView.setEnabled(false);
            if (disableAll) {
                listView.setFocusable(false);
                listView.setClickable(true);

                ArrayList<View> viewlist = listView.getTouchables();
                for (int i = 0; i < viewlist.size(); i++) {
                    viewlist.get(i).setClickable(true);
                    viewlist.get(i).setEnabled(false);
                    viewlist.get(i).setFocusable(false);
                }
            }
            if (listView.getSelectedView() != null) {
                if (disableAll)
                    listView.getSelectedView().setEnabled(false);
                else
                    listView.getSelectedView().setEnabled(false);
            }
            if (FeatureGroup.featureGroup != null)
                FeatureGroup.featureGroup.changeEnable(false);
        }
    }

    /**
     * Requests the full feature list. On success it copies the data into the server list, checks
     * the MOBILE_CONTROL licence, starts the night mode query if available, and queries call
     * queues, whose answer sets the CALL_QUEUE status and posts RESPONSE_SUCCESS.
     */
    void getAllFeaturesFromServer() {
        // Used only to check that a PAL connection exists before sending.
        sPbx = MobileClientApp.getPalApi();
        if (sPbx == null) {
            return;
        }

        bFeatureRefreshOngoing = true;
        ClientLog.i(LOG_TAG, "------------------------------------------------------------------\nSending getFeaturesForUser\n------------------------------------------------------------------");

        // The id is registered with the features module before the request is sent.
        long transId = Home.getTransactionId();
        mIFeatures.addTransIds(transId);

        MobileClientApp.sPalService.palGetFeatures(new PalServiceListener(){
            @Override
            public void onGetFeaturesResponse(final ResponseDataList responseList) {
                ClientLog.i(LOG_TAG,"onGetFeaturesResponse");
                super.onGetFeaturesResponse(responseList);
                bFeatureRefreshOngoing=false;
                // A failed response, or one arriving when requests are no longer allowed, posts
                // the failure code.
                if(responseList.isSuccess()){
                    setFeatureInfos();
                    Feature feature =Data.getFeatures().getFeatureByName("MOBILE_CONTROL");
                    // A missing or inactive MOBILE_CONTROL feature stops the chain and leads to
                    // the logout dialog; the list is not rebuilt.
                    if(feature ==null || (feature != null && !feature.isActive())){
                        ClientLog.e(LOG_TAG,"no MOBILE_CONTROL license");
                        handler.sendEmptyMessage(RESPONSE_FEATURE_MOBILE_CONTROL_INACTIVE);
                        return;
                    }
                    if(AppUtility.canSendPalRequests()){
                        // The night mode answer arrives separately in palResultCallback and
                        // triggers its own rebuild.
                        if (ServerInfo.getNightModeAvailability()) {
                            queryNightModeFeatureFromServer();
                        }
                        MobileClientApp.sPalService.palQueryCallQueues(new PalServiceListener(){
                            @Override
                            public void onQueryCallQueues(ResponseDataList responseList) {
                                super.onQueryCallQueues(responseList);
                                bFeatureRefreshOngoing=false;
                                // Only the first CALL_QUEUE entry is updated; setFeatureInfos adds
                                // at most one.
                                ListIterator<FeatureInfo> it = featureInfoListFromServer.listIterator();
                                while (it.hasNext()) {
                                    FeatureInfo featureInfoFromServer = it.next();
                                    String featureName = featureInfoFromServer.getParameter("featureName");
                                    if (featureName.equals("CALL_QUEUE")) {
                                        // Example: a changeable logged-in count of 2 gives ACTIVE,
                                        // and 0 gives INACTIVE.
                                        String status = (Data.getCallQueues().getChangeableLoggedInCount() > 0) ? "ACTIVE" : "INACTIVE";
                                        featureInfoFromServer.putParameter("status", status);
                                        break;
                                    }
                                }
                                handler.sendEmptyMessage(RESPONSE_SUCCESS);
                            }
                        });
                    }
                    else
                        handler.sendEmptyMessage(RESPONSE_FAILED_UPDATE_UI);
                }
                else
                    handler.sendEmptyMessage(RESPONSE_FAILED_UPDATE_UI);
            }
        });
    }

    /**
     * Sends the queryNightMode transaction and registers its id so palResultCallback accepts the
     * answer. It returns false without sending when there is no PAL API. In the features chain,
     * the call queue response that follows clears the in-flight flag it sets.
     */
    boolean queryNightModeFeatureFromServer() {
        sPbx = MobileClientApp.getPalApi();
        if (sPbx == null) {
            return false;
        }

        bFeatureRefreshOngoing = true;
        ClientLog.i(LOG_TAG, "------------------------------------------------------------------\nSending queryNightMode\n------------------------------------------------------------------");

        long transId = Home.getTransactionId();
        mIFeatures.addTransIds(transId);

        sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction("queryNightMode"), this);

        return true;
    }

    /**
     * Rebuilds featureInfoListFromServer from the features cached in Data, turning each feature's
     * data map into FeatureInfo parameters. It also derives several ServerInfo availability flags.
     * The list is cleared first, so repeated calls do not duplicate entries.
     */
    synchronized void setFeatureInfos() {
        final String LOGTAG = "parseFeatureDocument()";
        ClientLog.d(LOG_TAG, LOGTAG + " start");

        //reset feature info list
        featureInfoListFromServer.clear();

        //restore the callQueue if available
        if (hasCallQueueFeature()) {
            // The CALL_QUEUE entry is built from Data's call queues instead of the feature list;
            // the loop below skips the feature's own CALL_QUEUE entry.
            ClientLog.d(LOG_TAG, "parseFeatureDocumet: hasCallQueue");
            // update feature info list to be displayed
            boolean active = Data.getCallQueues().getChangeableLoggedInCount() > 0;
            final FeatureInfo featureInfo = new FeatureInfo();
            featureInfo.putParameter("featureName", "CALL_QUEUE");
            featureInfo.putParameter("status", active ? "ACTIVE" : "INACTIVE");
            featureInfoListFromServer.add(featureInfo);
        }
        // Availability flags start false and only active features with these names set them true;
        // absent or inactive features leave them false.
        boolean mobileOffice = false;
        boolean presenceAvailable= false;
        boolean gotRichPresence= false;
        boolean nightModeAvailable = false;

        // Each cached feature becomes one FeatureInfo, whether or not it is active.
        for(Feature f:Data.getFeatures().getAll()) {
            FeatureInfo featureInfo = new FeatureInfo();
            if (f.isActive() == true) {
                if (f.getFeatureName().equals("MOBILE_OFFICE")) {
                    mobileOffice = true;
                }
                else if (f.getFeatureName().equals("RICH_PRESENCE")) {
                    gotRichPresence = true;
                }
                else if (f.getFeatureName().equals("PRESENCE")) {
                    presenceAvailable = true;
                }
                else if (f.getFeatureName().equals("NIGHT_MODE")) {
                    nightModeAvailable = true;
                }
            }

            // Name and status are always set; MS_365_PRESENCE then takes its status and target
            // from UserInfo instead of the feature data.
            featureInfo.putParameter("featureName", f.getFeatureName());
            featureInfo.putParameter("status", f.getStatusString());
            if(f.getFeatureName().equals("MS_365_PRESENCE")){
                featureInfo.putParameter("status", UserInfo.isTeamsPresenceCFUTargetActive() ? "ACTIVE" : "INACTIVE");
                featureInfo.putParameter("destinationUri", UserInfo.getTeamsPresenceCFUTarget());
            }
            ClientLog.d(LOG_TAG, "parseFeatureDocument: feature=" + f.getFeatureName() + " status=" +f.getStatusString());
            // Each data key is copied as a parameter, except whiteList, which is split on commas
            // into number1, number2 and so on. Example: "100,200" gives number1=100 and
            // number2=200.
            for(String k: f.getFeatureData().keySet()) {
                ClientLog.d(LOG_TAG, "parseFeatureDocument: data " + k + "=" +f.getFeatureData(k));
                if (k.equals("whiteList")) { // special handling for whitelist - is returned as comma separated list
                    int i = 1;
                    for (String value : Arrays.asList(f.getFeatureData(k).split(","))) {
                        featureInfo.putParameter("number" + String.valueOf(i), value);
                        i++;
                    }
                }
                else {
                    featureInfo.putParameter(k, f.getFeatureData(k));
                }
            }

            //Force to remove @ServerDomain
            for (String key : featureInfo.getParametersAll().keySet()) {
                // Domain stripping for every destinationUri-style key. The value is read again
                // from the feature's own data, and an empty value leaves the parameter as it was.
                if (key.startsWith("destinationUri")) {
                    String data = f.getFeatureData(key);
                    ClientLog.d(LOG_TAG, "parseFeatureDocument: destinationUri=" + data);
                    if (!data.isEmpty()) {
                        // Cuts at the last '@', so "1234@host" becomes "1234". A value that starts
                        // with '@' gives index 0 and is kept whole.
                        int idxAt = data.lastIndexOf("@");
                        if (idxAt > 0)
                            data = data.substring(0, idxAt);
                        featureInfo.putParameter(key, data);
                        ClientLog.d(LOG_TAG, "parseFeatureDocument: -> destinationUri=" + data);
                    }
                }
            }
            // CALL_QUEUE is already added above, and NIGHT_MODE is added by the queryNightMode
            // result, so neither is listed twice.
            if (!f.getFeatureName().equals("CALL_QUEUE") && !f.getFeatureName().equals("NIGHT_MODE")) {
                ClientLog.d(LOG_TAG, "parseFeatureDocument: add to list");
                featureInfoListFromServer.add(featureInfo);
            }
            // MOBILE_CONTROL data also drives two ServerInfo settings: gsmHandover equal to
            // "false" in any case disables pickup from the office phone.
            if ( f.getFeatureName().equals("MOBILE_CONTROL")) {
                boolean disable = f.getFeatureData("gsmHandover").equalsIgnoreCase("false");
                ServerInfo.setPickupFromOfficePhoneDisabled(disable);

                // An empty callThrough value counts as "false"; only "true" in any case turns
                // residential call-through on.
                String data = f.getFeatureData("callThrough");
                if (data.isEmpty())
                    data = "false";
                ClientLog.v(LOG_TAG, "MOBILE_CONTROL callThrough: " + data);
                ServerInfo.setCallThroughResidential(data.equalsIgnoreCase("true"));
            }
        }//end of for (featureList)
        ClientLog.v(LOG_TAG, LOGTAG + " featureInfoListInThread.size() : " + featureInfoListFromServer.size());

        // Reset on every rebuild; updateList sets it to true again when a
        // CSTA_THIRD_PARTY_CALL_CONTROL entry is found.
        ServerInfo.setCSTAThirdPartyControlFeatureAvailibility(false); // will be enabled if feature is found
        // Availability flags derived in the loop above; ServerInfo.getNightModeAvailability later
        // decides whether night mode is queried and shown.
        ServerInfo.setMobileofficeAvailability(mobileOffice);
        ServerInfo.setPresenceAvailability(presenceAvailable);
        ServerInfo.setRichPresenceAvailability(gotRichPresence);
        ServerInfo.setNightModeAvailability(nightModeAvailable);
    }

    /**
     * Only "ONLINE" and "OFFLINE" are recognised; any other string does nothing.
     */
    public void changeModeTo(String mode) {
        if(mode.equals("ONLINE")) {
            ClientLog.v(LOG_TAG, "Changed to Online");
            refreshFeatureListOnline();
        }
        else if(mode.equals("OFFLINE")) {
            ClientLog.v(LOG_TAG, "Changed to Offline");
            refreshFeatureListOffline();
        }
    }

    /**
     * The offline list is built from cached Data alone, with no server traffic.
     */
    public void refreshFeatureListOffline() {
        displayOfflineFeatures();
    }

    /**
     * Builds the offline list from cached features without contacting the server. Features are
     * placed at fixed positions: forwarding 2 to 7, misc 8 to 11 and 16. Headers sit at 1 and 7,
     * and a help text row is added at index 0. Each feature row's tag holds the feature code that
     * onClickFeatureList dials.
     */
    private void displayOfflineFeatures() {
        final String LOGTAG = "displayOfflineFeatures";
        ClientLog.v(LOG_TAG, LOGTAG + " start");

        // Name-to-code map in insertion order; a repeated feature name keeps one entry, holding
        // the last code seen.
        LinkedHashMap<String, String> _feature_CallForwarding = new LinkedHashMap<String, String>();
        ArrayList<FeatureInfo> featureInfoListCFTemp = new ArrayList<FeatureInfo>();
        ArrayList<FeatureInfo> miscList = new ArrayList<FeatureInfo>();
        ArrayList<FeatureInfo> callCompletionList = new ArrayList<FeatureInfo>();
        ArrayList<FeatureInfo> callQueueList = new ArrayList<FeatureInfo>();

        // Requires the fragment's view; this method is only reached after the refresh guards.
        TextView emptyTextView = (TextView) getView().findViewById(R.id.emptyTextView);
        View sp = getView().findViewById(R.id.seperatorLine);

        Features features = Data.getFeatures();
        // An empty feature cache shows the empty-text view instead of the list.
        if (features.getFeatureNameList().size() < 1) {
            listView.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
            sp.setVisibility(View.VISIBLE);
            return;
        }
        emptyTextView.setVisibility(View.GONE);
        sp.setVisibility(View.GONE);

        // Feature codes are stored here and read back through Data in getView.
        for (Feature f: features.getAll()) {
            _feature_CallForwarding.put(f.getFeatureName(), f.getFeatureCode());
        }
        // sort the features into the section lists
        for (Map.Entry<String, String> entry : _feature_CallForwarding.entrySet()) {
            FeatureInfo f = new FeatureInfo();
            // Positions match updateList's forwarding order so online and offline lists line up,
            // except that misc positions are numbered differently.
            if (entry.getKey().equals("CALL_FORWARD_BUSINESS_NUMBER")) {
                f.setFeaturePosition(2);
                f.putParameter("featureName", "CALL_FORWARD_BUSINESS_NUMBER");
                featureInfoListCFTemp.add(f);
            }
            else if (entry.getKey().equals("CALL_FORWARD_UNCONDITIONAL")) {
                f.setFeaturePosition(3);
                f.putParameter("featureName", "CALL_FORWARD_UNCONDITIONAL");
                featureInfoListCFTemp.add(f);
            }
            else if (entry.getKey().equals("CALL_FORWARD_NOT_REACHABLE")) {
                f.setFeaturePosition(4);
                f.putParameter("featureName", "CALL_FORWARD_NOT_REACHABLE");
                featureInfoListCFTemp.add(f);
            }
            else if (entry.getKey().equals("CALL_FORWARD_BUSY")) {
                f.setFeaturePosition(5);
                f.putParameter("featureName", "CALL_FORWARD_BUSY");
                featureInfoListCFTemp.add(f);
            }
            else if (entry.getKey().equals("CALL_FORWARD_SELECTIVE")) {
                f.setFeaturePosition(6);
                f.putParameter("featureName", "CALL_FORWARD_SELECTIVE");
                featureInfoListCFTemp.add(f);
            }
            else if (entry.getKey().equals("MS_365_PRESENCE") && ServerInfo.getShowRichPresenceCFU()) {
                    f.setFeaturePosition(7);
                    f.putParameter("featureName", "MS_365_PRESENCE");
                    featureInfoListCFTemp.add(f);
            }
            else if (entry.getKey().equals("PARALLEL_RINGING")) {
                f.setFeaturePosition(8);
                f.putParameter("featureName", "PARALLEL_RINGING");
                miscList.add(f);
            }
            else if (entry.getKey().equals("CALLING_LINE_IDENTIFICATION_RESTRICTION")) {
                f.setFeaturePosition(9);
                f.putParameter("featureName", "CALLING_LINE_IDENTIFICATION_RESTRICTION");
                miscList.add(f);
            }
            else if (entry.getKey().equals("CALL_BACK_NUMBER") || entry.getKey().equals("SERVICE_NUMBER")) {
                f.setFeaturePosition(10);
                f.putParameter("featureName", entry.getKey());
                miscList.add(f);
            }
            else if (entry.getKey().equals("CENTRALDND")) {
                f.setFeaturePosition(11);
                f.putParameter("featureName", "CENTRALDND");
                miscList.add(f);
            }
            else if (entry.getKey().equals("CALL_QUEUE")) {
                f.setFeaturePosition(16);
                f.putParameter("featureName", "CALL_QUEUE");
                String featureCodeValue = FeatureInfo.getFeatureCodeParameterValue("CALL_QUEUE");
                if (featureCodeValue != null && !featureCodeValue.isEmpty()) {
                }
                miscList.add(f);
                continue;
            }
        }
        // NIGHT_MODE comes from the ServerInfo availability flag rather than the feature map, so
        // it is listed whenever night mode is reported available.
        if (ServerInfo.getNightModeAvailability()) {
            FeatureInfo f = new FeatureInfo();
            f.setFeaturePosition(16);
            f.putParameter("featureName", "NIGHT_MODE");
            miscList.add(f);
        }
        // Header position 1 sorts ahead of forwarding rows 2 to 7.
        if (featureInfoListCFTemp.size() > 0) {
            FeatureInfo f = new FeatureInfo();
            f.setSectionHeader(true);
            f.setSectionHeaderText(getString(R.string.feature_section_call_forwarding).toUpperCase());
            f.setFeaturePosition(1);
            featureInfoListCFTemp.add(0, f);
        }
        // Misc rows are merged into the forwarding list; header position 7 places the misc header
        // ahead of rows 8 to 16.
        if (miscList.size() > 0) {
            FeatureInfo f = new FeatureInfo();
            f.setSectionHeader(true);
            f.setSectionHeaderText(getString(R.string.feature_section_miscellaneous).toUpperCase());
            f.setFeaturePosition(7);
            miscList.add(0, f);
            featureInfoListCFTemp.addAll(miscList);
        }
        if (callCompletionList.size() > 0) {
            FeatureInfo f = new FeatureInfo();
            f.setSectionHeader(true);
            f.setSectionHeaderText(getString(R.string.feature_section_call_completion).toUpperCase());
            f.setFeaturePosition(12);
            callCompletionList.add(0, f);
            featureInfoListCFTemp.addAll(callCompletionList);
        }
        if (callQueueList.size() > 0) {
            FeatureInfo f = new FeatureInfo();
            f.setSectionHeader(true);
            f.setSectionHeaderText(getString(R.string.feature_section_call_queue).toUpperCase());
            f.setFeaturePosition(15);
            callQueueList.add(0, f);
            featureInfoListCFTemp.addAll(callQueueList);
        }
        // Sorts the merged list by ascending feature position, putting headers in front of their
        // rows.
        Collections.sort(featureInfoListCFTemp, new Comparator<FeatureInfo>() {
            public int compare(FeatureInfo f1, FeatureInfo f2) {
                return f1.getFeaturePosition() < f2.getFeaturePosition() ? -1 : 1;
            }
        });
        // Added after sorting so it stays at index 0, where getView renders it as the offline help
        // text row.
        if (featureInfoListCFTemp.size() > 0) {
            FeatureInfo f = new FeatureInfo();
            f.setSectionHeader(true);
            f.setSectionHeaderText("");
            featureInfoListCFTemp.add(0, f);
        }
        // The feature group is enabled for offline use as well.
        if (FeatureGroup.featureGroup != null) {
            FeatureGroup.featureGroup.changeEnable(true);
        }
        // Adapter over the local offline list. getView inflates a fresh row for each position
        // instead of reusing convertView.
        aaForOfflineFeatures = new ArrayAdapter<FeatureInfo>(getActivity(), R.layout.featurepanelofflinerowlayout, featureInfoListCFTemp) {
            @Override
            public View getView(final int pos, View view, ViewGroup parent) {
                LayoutInflater li = (LayoutInflater)getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View row = li.inflate(R.layout.featurepanelofflinerowlayout, parent, false);
                TextView textView = (TextView) row.findViewById(R.id.featureOfflineRowText);
                ImageView imageView = (ImageView) row.findViewById(R.id.featureOfflineRowImage);

                // Guards against positions beyond the list.
                if (pos >= featureInfoListCFTemp.size()) {
                    return row;
                }

                FeatureInfo f = featureInfoListCFTemp.get(pos);

                // A header at index 0 becomes the help text row, and any other header becomes a
                // section title; both have their click handlers removed.
                if (f.isSectionHeader()) {
                    if (pos == 0) {
                        View offlineHelpTextRow = li.inflate(R.layout.featurepanelofflinehelptextrowlayout, parent, false);
                        TextView offlineHelpTextValue = (TextView) offlineHelpTextRow.findViewById(R.id.helptextRowValue);
                        offlineHelpTextValue.setText(getString(R.string.feature_offline_helptext));
                        offlineHelpTextRow.setOnClickListener(null);
                        offlineHelpTextRow.setOnLongClickListener(null);
                        offlineHelpTextRow.setLongClickable(false);
                        return offlineHelpTextRow;
                    }
                    else {
                        View sectionHeaderRow = li.inflate(R.layout.featuresectionheader, parent, false);
                        TextView sectionText = (TextView) sectionHeaderRow.findViewById(R.id.list_item_section_text);
                        sectionText.setText(f.getSectionHeaderText());
                        sectionHeaderRow.setOnClickListener(null);
                        sectionHeaderRow.setOnLongClickListener(null);
                        sectionHeaderRow.setLongClickable(false);
                        return sectionHeaderRow;
                    }

                }

                // Features known in Data get their name, offline icon and feature code; unknown
                // names keep an empty code.
                String featureName = f.getParameter("featureName");
                String featureCode = "";
                Feature feature = Data.getFeatures().getFeatureByName(featureName);
                if (feature != null) {
                    textView.setText(feature.getNameResource());
                    imageView.setImageResource(feature.getDrawableOffline());
                    featureCode = feature.getFeatureCode();
                }

                // The tag is read by onClickFeatureList as "" + view.getTag(); an empty code shows
                // "offline not possible".
                row.setTag(featureCode);
                return row;
            }

        };
        // The offline adapter replaces the current one, while arrayAdapter and featureInfoList
        // stay intact for the next online rebuild.
        listView.setAdapter(aaForOfflineFeatures);
        listView.setEnabled(true);
        listView.setFocusable(true);
        listView.setClickable(false);
        listView.setVisibility(View.VISIBLE);

        ClientLog.v(LOG_TAG, LOGTAG + " end");
    }

    /**
     * Registers every real destination number used by any feature with the app, passing the stored
     * My number description or an empty one. Example: ["mobile", "0123", "greeting.wav"] registers
     * only "0123".
     */
    private void updateMyNumberList() {
        ArrayList<String> destinationNumbersFromFeatures = mIFeatures.getDestinationNumbers(""); //get all numbers
        if (destinationNumbersFromFeatures.size() > 0) {
            for (int i = 0; i < destinationNumbersFromFeatures.size(); i++) {
                String myNumber = destinationNumbersFromFeatures.get(i);
                // Keywords and announcement files are not phone numbers and are skipped.
                if (!predefinedDestinationUris.contains(myNumber) && !myNumber.endsWith(".wav")) {
                    MyNumber myNumberObject = Data.getMyNumberFromNumber(myNumber);
                    mIApp.getDescFromNumberOrAdd(myNumber, myNumberObject != null ? myNumberObject.getDescription() : "");
                }
            }
        }//end of if
    }

    /**
     * Swipe handler. Online, the spinner keeps turning until a handler message stops it; offline,
     * it is stopped right away after the offline list is built.
     */
    public void onRefreshFeaturePanel() {
        if (UserInfo.isNetworkAvailable(getActivity()) && MobileClientApp.getAppStateMachine().isAttached())
            changeModeTo("ONLINE");
        else {
            changeModeTo("OFFLINE");
            mSwipeContainer.setRefreshing(false);
        }
    }

    /**
     * Sends the PAL command matching the feature's current status: ACTIVE sends enable, INACTIVE
     * sends disable, and any other value sends nothing. Parameters are built as XML fragments by
     * getTransactionParams. Each command's transaction id is registered with the features module
     * first, so palResultCallback accepts the answer. MS_365_PRESENCE goes through palService with
     * its own callback.
     */
    void changeFeatureSettings(FeatureInfo f) {
        final String LOGTAG = "changeFeatureSettings";
        // The feature name must be present, because each branch calls equals on it.
        String featureName = f.getParameter("featureName");
        String timeTableActive = f.getParameter("timeTableActive");

        // Fetched again on each call; with no PAL API, only the MS_365_PRESENCE path still sends.
        sPbx = MobileClientApp.getPalApi();
        if(featureName.equals("CALL_FORWARD_BUSINESS_NUMBER")) {
            String status = f.getParameter("status");
            String destinationUri = f.getParameter("destinationUri");
            HashMap<String, String> sParameters = new HashMap<String, String>();
            // Call forward business number and unconditional allow a missing destinationUri, in
            // which case the parameter is left out. The busy, not-reachable and selective branches
            // call equals on it directly, so they need it set.
            if (destinationUri != null) {
                // An empty target is sent as an empty value and the parameter is also removed from
                // the local FeatureInfo.
                if(destinationUri.equals("")){
                    sParameters.put("destinationUri", "");
                    f.removeParameter("destinationUri");
                }
                else
                    sParameters.put("destinationUri", destinationUri + "@" + ServerInfo.getDomainName());
            }
            // A missing or empty time table flag is sent as "false".
            if (timeTableActive == null || timeTableActive.equals(""))
                timeTableActive = "false";

            sParameters.put("timeTableActive", timeTableActive);
            String transParam = getTransactionParams(sParameters);
            ClientLog.d(LOG_TAG, "Sending PalCmd.CFBN: " + transParam);
            if( sPbx !=null) {
                long transId = Home.getTransactionId();
                mIFeatures.addTransIds(transId);
                // For a status other than ACTIVE or INACTIVE, the id is registered but no command
                // is sent.
                if(status.equals("ACTIVE"))
                    sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(  "enableCFBN", transParam), this);
                else if(status.equals("INACTIVE"))
                    sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(  "disableCFBN", transParam), this);
            }
        }
        else if (featureName.equals("CALL_FORWARD_UNCONDITIONAL")) {
            String status = f.getParameter("status");
            String destinationUri = f.getParameter("destinationUri");
            HashMap<String, String> sParameters = new HashMap<String, String>();
            if (destinationUri != null) {
                if (destinationUri.equals("")) {
                    sParameters.put("destinationUri","");
                    f.removeParameter("destinationUri");
                } else {
                    sParameters.put("destinationUri", destinationUri + "@" + ServerInfo.getDomainName());
                }
            }
            if (timeTableActive == null || timeTableActive.equals(""))
                timeTableActive = "false";

            sParameters.put("timeTableActive", timeTableActive);
            String transParam = getTransactionParams(sParameters);
            ClientLog.d(LOG_TAG, "Sending PalCmd.CFU: " + transParam);
            if (sPbx != null) {
                long transId = Home.getTransactionId();
                mIFeatures.addTransIds(transId);
                if(status.equals("ACTIVE"))
                    sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(  "enableCFU", transParam), this);
                else if(status.equals("INACTIVE"))
                    sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(  "disableCFU", transParam), this);
            }
        } else if (featureName.equals("CALL_FORWARD_BUSY")) {
            String status = f.getParameter("status");
            String destinationUri = f.getParameter("destinationUri");

            HashMap<String, String> sParameters = new HashMap<String, String>();
            // destinationUri is dereferenced here without a null check.
            if (destinationUri.equals("")) {
                sParameters.put("destinationUri","");
                f.removeParameter("destinationUri");
            }else {
                sParameters.put("destinationUri", destinationUri + "@" + ServerInfo.getDomainName());
            }
            if (timeTableActive == null || timeTableActive.equals(""))
                timeTableActive = "false";

            sParameters.put("timeTableActive", timeTableActive);
            String transParam = getTransactionParams(sParameters);
            ClientLog.d(LOG_TAG, "Sending PalCmd.CFB: " + transParam);
            if (sPbx != null) {
                long transId = Home.getTransactionId();
                mIFeatures.addTransIds(transId);
                if(status.equals("ACTIVE"))
                    sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(  "enableCFB", transParam), this);
                else if(status.equals("INACTIVE"))
                    sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(  "disableCFB", transParam), this);
            }
        }
        else if (featureName.equals("MS_365_PRESENCE")) {
            // Active sends the stored target; inactive sends a null target. The answer does not go
            // through palResultCallback and needs no transaction id.
            String status = f.getParameter("status");
            String cfuTarget = f.getParameter("destinationUri");

            String newTarget;
            if(status.equalsIgnoreCase("active"))
                newTarget=cfuTarget;
            else
                newTarget=null;
            final String target = newTarget;
            MobileClientApp.sPalService.palSetTeamsPresenceForwarding(target, new PalServiceListener() {
                @Override
                public void onSetTeamsPresenceForwardingResponse(ResponseData response) {
                    super.onSetTeamsPresenceForwardingResponse(response);
                    // UserInfo is updated from the sent target, then the list is rebuilt from Data
                    // on the UI thread.
                    UserInfo.setTeamsPresenceCFUTargetActive(target!=null);
                    UserInfo.setTeamsPresenceCFUTarget(cfuTarget);
                    // The fragment may have been detached by the time the answer arrives; the
                    // rebuild is then skipped.
                    if(getActivity()==null) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setFeatureInfos();
                            updateList();
                        }
                    });
                }
            });
        }

        else if (featureName.equals("CALL_FORWARD_NOT_REACHABLE")) {
            String status = f.getParameter("status");
            String destinationUri = f.getParameter("destinationUri");
            // The timeout parameter is sent only when it is non-empty.
            String timeoutValue = f.getParameter("timeout");

            HashMap<String, String> sParameters = new HashMap<String, String>();
            if (destinationUri.equals("")) {
                sParameters.put("destinationUri","");
                f.removeParameter("destinationUri");
            }
            else{
                sParameters.put("destinationUri", destinationUri + "@" + ServerInfo.getDomainName());
            }
            if (timeoutValue != null && !timeoutValue.equals(""))
                sParameters.put("timeout", timeoutValue);
            if (timeTableActive == null || timeTableActive.equals(""))
                timeTableActive = "false";

            sParameters.put("timeTableActive", timeTableActive);
            String transParam = getTransactionParams(sParameters);
            ClientLog.d(LOG_TAG, "Sending PalCmd.CFNR: " + transParam);
            if (sPbx != null) {
                long transId = Home.getTransactionId();
                mIFeatures.addTransIds(transId);
                if(status.equals("ACTIVE"))
                    sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(  "enableCFNR", transParam), this);
                else if(status.equals("INACTIVE"))
                    sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(  "disableCFNR", transParam), this);
            }
        } else if (featureName.equals("CALL_FORWARD_SELECTIVE")) {
            String status = f.getParameter("status");
            String destinationUri = f.getParameter("destinationUri");
            String originatingUri = f.getParameter("originatingUri");

            HashMap<String, String> sParameters = new HashMap<String, String>();
            // The originating number is always put into the parameters, whatever its value.
            sParameters.put("originatingUri", originatingUri);
            if (destinationUri.equals("")) {
                sParameters.put("destinationUri","");
                f.removeParameter("destinationUri");
            }
            else{
                sParameters.put("destinationUri", destinationUri + "@" + ServerInfo.getDomainName());
            }
            if (timeTableActive == null || timeTableActive.equals(""))
                timeTableActive = "false";

            sParameters.put("timeTableActive", timeTableActive);
            String transParam = getTransactionParams(sParameters);
            ClientLog.d(LOG_TAG,"Sending PalCmd.CFS: " + transParam);
            if (sPbx != null) {
                long transId = Home.getTransactionId();
                mIFeatures.addTransIds(transId);
                if(status.equals("ACTIVE"))
                    sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(  "enableCFS", transParam), this);
                else if(status.equals("INACTIVE"))
                    sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(  "disableCFS", transParam), this);
            }
        } else if (featureName.equals("PARALLEL_RINGING")) {
            String status = f.getParameter("status");
            // Parallel ringing commands carry no parameters; the target numbers are not part of
            // this call.
            String sParameters = "";

            ClientLog.v(LOG_TAG,"PARALLEL_RINGING sParameters: " + sParameters);
            if (sPbx != null)
            {
                long transId = Home.getTransactionId();
                mIFeatures.addTransIds(transId);

                if(status.equals("ACTIVE"))
                    sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(  "enableParallelRinging", sParameters), this);
                else if(status.equals("INACTIVE"))
                    sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(  "disableParallelRinging", sParameters), this);
            }
        }
        else if (featureName.equals("CALL_BACK_NUMBER")) {
            // Callback number, service number, CLIR, night mode and call completion commands carry
            // no parameters, only enable or disable.
            String status = f.getParameter("status");

            ClientLog.d(LOG_TAG,"Sending PalCmd.CallbackNumber: " + status);
            if (sPbx != null)
            {
                long transId = Home.getTransactionId();
                mIFeatures.addTransIds(transId);
                if(status.equals("ACTIVE"))
                    sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(  "enableCallbackNumber"), this);
                else if(status.equals("INACTIVE"))
                    sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(  "disableCallbackNumber"), this);
            }
        }
        else if (featureName.equals("SERVICE_NUMBER")) {
            String status = f.getParameter("status");

            ClientLog.d(LOG_TAG,"Sending PalCmd.ServiceNumber: " + status);
            if (sPbx != null)
            {
                long transId = Home.getTransactionId();
                mIFeatures.addTransIds(transId);
                if(status.equals("ACTIVE"))
                    sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(  "enableServiceNumber"), this);
                else if(status.equals("INACTIVE"))
                    sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(  "disableServiceNumber"), this);
            }
        }
        else if (featureName.equals("CALLING_LINE_IDENTIFICATION_RESTRICTION")) {
            String status = f.getParameter("status");

            ClientLog.d(LOG_TAG,"Sending PalCmd.CLIR: " + status);
            if (sPbx != null) {
                long transId = Home.getTransactionId();
                mIFeatures.addTransIds(transId);
                if(status.equals("ACTIVE"))
                    sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(  "enableCLIR"), this);
                else if(status.equals("INACTIVE"))
                    sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(  "disableCLIR"), this);
            }
        }
        else if (featureName.equals("NIGHT_MODE")) {
            String status = f.getParameter("status");

            ClientLog.d(LOG_TAG,"Sending PalCmd.NIGHT_MODE: " + status);
            if (sPbx != null) {
                long transId = Home.getTransactionId();
                mIFeatures.addTransIds(transId);
                if(status.equals("ACTIVE"))
                    sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(  "enableNightMode"), this);
                else if(status.equals("INACTIVE"))
                    sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(  "disableNightMode"), this);
            }
        }
        else if (featureName.equals("CENTRALDND")) {
            String status = f.getParameter("status");
            String command = "";
            String sParameters = "";

            ClientLog.d(LOG_TAG,"Sending PalCmd.CDND: " + status);
            // In user mode the central DND feature itself is switched on or off.
            boolean bEnable = status.equals("ACTIVE");
            if (bEnable)
                command = "enableCDND";
            else
                command = "disableCDND";

            if (sPbx != null)
            {
                long transId = Home.getTransactionId();
                mIFeatures.addTransIds(transId);

                // In client mode, the active device is added to or removed from the DND device
                // list and the command is always enableCDND. Example: device "d1" not in the list
                // sends <dndDevIds><insert>d1</insert></dndDevIds> and adds d1 locally.
                if (UserInfo.isDndModeClient()) {
                    Device actDevice = Data.getDevices().getActive();
                    // Without an active device, nothing is sent.
                    if (actDevice == null) {
                        ClientLog.e(LOG_TAG, LOGTAG + ": no active device");
                        return;
                    }
                    String deviceId = actDevice.getDeviceId();
                    // The action is decided by whether the device is already in the stored DND
                    // list.
                    boolean active = UserInfo.getDndDevices().contains(deviceId);
                    // send update with current settings - opposite of current state
                    String echoAction = (!active) ? "insert" : "delete";
                    sParameters = "<dndDevIds>" + "<" + echoAction + ">" + deviceId + "</" + echoAction + ">" + "</dndDevIds>";
                    // The local device list is changed before the server answers.
                    if (!active)
                        UserInfo.addDndDevice(deviceId);
                    else
                        UserInfo.removeDndDevice(deviceId);
                    // in client mode the device list is changed, the feature itself stays enabled
                    command = "enableCDND";
                }
                // One send covers both modes, with the command and parameters chosen above.
                sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(  command, sParameters), this);

            }
        }
        else if (featureName.equals("CALL_COMPLETION_NOT_REACHABLE")) {
            String status = f.getParameter("status");

            ClientLog.d(LOG_TAG,"Sending PalCmd.CCNR: " + status);
            if (sPbx != null)
            {
                long transId = Home.getTransactionId();
                mIFeatures.addTransIds(transId);
                if(status.equals("ACTIVE"))
                    sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(  "enableCCNR"), this);
                else if(status.equals("INACTIVE"))
                    sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(  "disableCCNR"), this);
            }
        }
        else if (featureName.equals("CALL_COMPLETION_BUSY_SUBSCRIBER")) {
            String status = f.getParameter("status");

            ClientLog.d(LOG_TAG,"Sending PalCmd.CCBS: " + status);
            if (sPbx != null)
            {
                long transId = Home.getTransactionId();
                mIFeatures.addTransIds(transId);
                if(status.equals("ACTIVE"))
                    sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(  "enableCCB"), this);
                else if(status.equals("INACTIVE"))
                    sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(  "disableCCB"), this);
            }

        }
        else if (featureName.equals("CALL_QUEUE")) {
            String status = f.getParameter("status");
            ClientLog.d(LOG_TAG,"Sending PalCmd.CQ : " + status);
            if (sPbx != null)
            {
                // Switching the call queue on asks the features module to push the app's queue
                // login states to the server, with this panel as result receiver.
                if(status.equals("ACTIVE")) {
                    //Set the login state of the queue(s) on the server to the state of the app
                    mIFeatures.updateServerCallQueueFromDB(true, this);
                }
                else if(status.equals("INACTIVE")) {
                    // Switching it off logs the agent out with an agentLogout transaction.
                    long transId = Home.getTransactionId();
                    mIFeatures.addTransIds(transId);
                    sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(  "agentLogout"), this);
                }
            }

        }
        else if (featureName.equals("NIGHT_MODE")) {

        }
    }

    /**
     * Concatenates one <key>value</key> pair per entry, in the HashMap's iteration order. Values
     * are inserted as they are, and a null value becomes the text "null" through string
     * concatenation. Example: {timeTableActive=false} gives
     * "<timeTableActive>false</timeTableActive>".
     */
    public String getTransactionParams(HashMap<String, String> sParameters){
        String sParam = "";
        for (Map.Entry<String, String> entry : sParameters.entrySet()) {
            sParam += "<" + entry.getKey() +">" + entry.getValue() + "</" + entry.getKey() + ">";
        }
        return sParam;
    }

    //used to update the status of one feature after a successful change
    synchronized void updateFeatureList(String method) {
        // Maps the method name back to its feature name. A method not listed leaves the name
        // empty, so no entry matches.
        String featureName = "";
        if (method.equals("enableCDND") || method.equals("disableCDND"))
            featureName = "CENTRALDND";
        else if (method.equals("enableCCNR") || method.equals("disableCCNR"))
            featureName = "CALL_COMPLETION_NOT_REACHABLE";
        else if (method.equals("enableCCB") || method.equals("disableCCB"))
            featureName = "CALL_COMPLETION_BUSY_SUBSCRIBER";
        else if (method.equals("enableCFB") || method.equals("disableCFB"))
            featureName = "CALL_FORWARD_BUSY";
        else if (method.equals("enableCFNR") || method.equals("disableCFNR"))
            featureName = "CALL_FORWARD_NOT_REACHABLE";
        else if (method.equals("enableCFS") || method.equals("disableCFS"))
            featureName = "CALL_FORWARD_SELECTIVE";
        else if (method.equals("enableCFU") || method.equals("disableCFU"))
            featureName = "CALL_FORWARD_UNCONDITIONAL";
        else if (method.equals("enableCallbackNumber") || method.equals("disableCallbackNumber"))
            featureName = "CALL_BACK_NUMBER";
        else if (method.equals("enableServiceNumber") || method.equals("disableServiceNumber"))
            featureName = "SERVICE_NUMBER";
        else if (method.equals("enableCLIR") || method.equals("disableCLIR"))
            featureName = "CALLING_LINE_IDENTIFICATION_RESTRICTION";
        else if (method.equals("enableParallelRinging") || method.equals("disableParallelRinging"))
            featureName = "PARALLEL_RINGING";
        else if (method.equals("enableCFBN") || method.equals("disableCFBN"))
            featureName = "CALL_FORWARD_BUSINESS_NUMBER";
        else if (method.equals("agentLogin") || method.equals("agentLogout"))
            featureName = "CALL_QUEUE";
        else if (method.equals("enableNightMode") || method.equals("disableNightMode"))
            featureName = "NIGHT_MODE";

        // Runs for every feature except parallel ringing. The first matching entry gets ACTIVE or
        // INACTIVE depending on whether the method name contains "enable". Example: "disableCFU"
        // sets CALL_FORWARD_UNCONDITIONAL to INACTIVE.
        for (int i=0; (!featureName.equals("PARALLEL_RINGING") && i<featureInfoListFromServer.size()) ;i++) {
            final FeatureInfo featureInfo = featureInfoListFromServer.get(i);
            if ((featureInfo.getParameter("featureName") != null) &&
                    (featureInfo.getParameter("featureName").equals(featureName))) {
                // agentLogin and agentLogout leave the call queue status as it is; it is derived
                // from the logged-in queues instead.
                if ((featureInfo.getParameter("status") != null) && !method.equals("agentLogin") && !method.equals("agentLogout")) {
                    if (method.contains("enable"))
                        featureInfo.putParameter("status", "ACTIVE");
                    else
                        featureInfo.putParameter("status", "INACTIVE");
                }
                ClientLog.v(LOG_TAG, "updateFeatureList() new feature status " + featureInfo.getParameter("status"));
                featureInfoListFromServer.set(i, featureInfo);
                break;
            }
        }
        // Separate pass used only for PARALLEL_RINGING; exactly one of the two loops can match.
        for (int i=0; (featureName.equals("PARALLEL_RINGING") && i<featureInfoListFromServer.size()); i++) {
            final FeatureInfo featureInfo = featureInfoListFromServer.get(i);
            if ((featureInfo.getParameter("featureName") != null) &&
                    (featureInfo.getParameter("featureName").equals(featureName)) ) {
                if ((featureInfo.getParameter("status") != null)) {
                    if (method.contains("enable"))
                        featureInfo.putParameter("status", "ACTIVE");
                    else
                        featureInfo.putParameter("status", "INACTIVE");
                }
                ClientLog.v(LOG_TAG, "updateFeatureList() new feature status " + featureInfo.getParameter("status"));
                featureInfoListFromServer.set(i, featureInfo);
                break;
            }
        }

        // A plain toggle rebuilds the whole list. During a number rewrite, only the server list is
        // copied into the display list.
        if (myNumberTotalChangeFeatureCount==0) {
            handler.sendEmptyMessage(RESPONSE_SUCCESS);
        } else {
            globalError = "";
            handler.sendEmptyMessage(RESPONSE_FEATURE_CHANGED);
        }
    }

    //update local lists with the new settings of a feature
    public void updateFeatureWithNewSettings(FeatureInfo newFeatureInfo, ArrayList<String> newfeatureNumbers){
        // Replaces the entry with the same featureName in both lists, first match only.
        // newFeatureInfo must carry a featureName, because equals is called on it.
        for(int i=0;i<featureInfoListFromServer.size();i++) {
            final FeatureInfo f = featureInfoListFromServer.get(i);
            if(newFeatureInfo.getParameter("featureName").equals(f.getParameter("featureName"))){
                featureInfoListFromServer.set(i, newFeatureInfo);
                break;
            }
        }
        // Display list entries, including headers, are compared by featureName too; a header's
        // null name never matches.
        for(int i=0;i<featureInfoList.size();i++) {
            final FeatureInfo f = featureInfoList.get(i);
            if(newFeatureInfo.getParameter("featureName").equals(f.getParameter("featureName"))){
                featureInfoList.set(i, newFeatureInfo);
                break;
            }
        }

        // Re-attaching the adapter redraws the rows with the new settings.
        if (featureInfoList.size()>0) {
            setListAdapter(arrayAdapter);
        }
    }

    //returns the names of the features in which the destination uri is used
    public ArrayList<String> getFeaturesWithNumber(String number) {
        // Collects each feature that uses the number, once. It checks the single destinationUri
        // first, then destinationUri1, destinationUri2 and so on until a missing or empty entry.
        ArrayList<String> featuresWithSameNumber = new ArrayList<String>();
        for (int i=0;i < featureInfoList.size();i++) {
            String tempFeatureName = null;
            final FeatureInfo f = featureInfoList.get(i);
            // A match on the single destination skips the numbered scan for that feature.
            if ((f.getParameter("destinationUri") != null) && (f.getParameter("destinationUri").equals(number))) {
                featuresWithSameNumber.add(f.getParameter("featureName"));
            } else {
                // Example: destinationUri1="0123", destinationUri2="0456", destinationUri3
                // missing; a search for "0456" matches on the second step.
                int endIndex = 1;
                tempFeatureName = f.getParameter("destinationUri" + endIndex);
                while ((tempFeatureName != null) && (! tempFeatureName.equals(""))) {
                    if (tempFeatureName.equals(number)) {
                        featuresWithSameNumber.add(f.getParameter("featureName"));
                        break;
                    }
                    tempFeatureName = f.getParameter("destinationUri" + ++endIndex);
                }
            }
        }
        return featuresWithSameNumber;
    }

    /**
     * Same scan as getFeaturesWithNumber but stops at the first hit. It then checks whether the
     * dialer's call mode uses the number: mode 40 with the custom callback number, 20 with
     * "mobile" and 30 with "mobile2".
     */
    public boolean isFeaturesAffected(String number) {
        for (int i=0;i < featureInfoList.size();i++) {
            String tempFeatureName = null;
            final FeatureInfo f = featureInfoList.get(i);
            if ((f.getParameter("destinationUri") != null) && (f.getParameter("destinationUri").equals(number))) {
                return true;
            } else {
                int endIndex = 1;
                tempFeatureName = f.getParameter("destinationUri" + endIndex);
                while ((tempFeatureName != null) && (! tempFeatureName.equals(""))) {
                    if (tempFeatureName.equals(number)) {
                        return true;
                    }
                    tempFeatureName = f.getParameter("destinationUri" + ++endIndex);
                }
            }
        }
        // Call mode values are compared as they are; any other mode is never treated as using the
        // number.
        if ((UserInfo.getCallMode() == 40) &&
                UserInfo.getCallbackCustomNumber().equals(number)) {
            ClientLog.d(LOG_TAG, number + " used in dialer");
            return true;
        } else if ((UserInfo.getCallMode() == 20) && number.equals("mobile")) {
            ClientLog.d(LOG_TAG, "mobile number is used in dialer");
            return true;
        } else if ((UserInfo.getCallMode() == 30) && number.equals("mobile2")) {
            ClientLog.d(LOG_TAG, "mobile number 2 is used in dialer");
            return true;
        }

        return false;
    }

    //replace old number with new number if updated from My number panel
    public String updateFeaturesWithNumber(String oldNumber, String newNumber) {
        // Rewrites oldNumber to newNumber in every displayed feature and sends each changed
        // feature back to the server. An empty newNumber removes the number and switches
        // single-target features off. The result code reflects myNumberChangedFeatureStatus when
        // the loop ends; palResultCallback sets it to false on failure.
        final String LOGTAG = "updateFeaturesWithNumber()";
        // The count is set before the loop so result callbacks see a rewrite in progress; it is
        // reset to 0 after the loop.
        myNumberTotalChangeFeatureCount = getFeaturesWithNumber(oldNumber).size();
        myNumberChangedFeatureStatus = true;
        mFeatureUpdateResultCode = "";
        String featureName = "";
        final String destinationUri = "destinationUri";

        try {
            // Works on the displayed list, so only features currently shown are rewritten.
            for (int i=0;i < featureInfoList.size();i++) {
                boolean bChangedForFeature = false;
                final FeatureInfo f = featureInfoList.get(i);
                // Headers have no featureName and are skipped.
                if (f.isSectionHeader()) continue;

                featureName = f.getParameter("featureName");
                //parallel ringing
                if(featureName.equals("PARALLEL_RINGING")) {
                    // Parallel ringing targets come from the features module, are edited in a
                    // copy, and are written back into the list object that getDestinationNumbers
                    // returned.
                    ArrayList<String> destinationNumbers = new ArrayList<String>();
                    destinationNumbers = mIFeatures.getDestinationNumbers("PARALLEL_RINGING");
                    ArrayList<String> destinationNumbersTemp = new ArrayList<String>();
                    destinationNumbersTemp.addAll(destinationNumbers);
                    // Every position holding the old number is replaced, and each hit marks the
                    // feature as changed.
                    for(int j=0;j<destinationNumbers.size();j++) {
                        if(destinationNumbers.get(j).equals(oldNumber)) {
                            destinationNumbersTemp.set(j, newNumber);
                            bChangedForFeature=true;
                        }
                    }
                    // The numbered parameters destinationUri1 to destinationUri20 are rewritten in
                    // the FeatureInfo too, or removed when the new number is empty; this loop
                    // alone does not mark the feature as changed.
                    for(int j=1;j<=20;j++){
                        if((f.getParameter(destinationUri+j) != null) && (f.getParameter(destinationUri+j).equals(oldNumber))) {
                            if(newNumber.equals("")){
                                f.removeParameter(destinationUri+ j);
                            }
                            else
                                f.putParameter(destinationUri+j, newNumber);
                        }
                    }
                    if(bChangedForFeature){
                        // Removing the number leaves an empty string in its place, which is then
                        // dropped. Example: ["0123"] with old "0123" and new "" becomes [""], then
                        // [], and the feature is set to INACTIVE.
                        if(newNumber.equals("")){
                            ArrayList<String> emptyString = new ArrayList<String>();
                            emptyString.add("");
                            destinationNumbersTemp.removeAll(emptyString);
                        }
                        if(destinationNumbersTemp.size() == 0){
                            f.putParameter("status", "INACTIVE");
                        }
                        destinationNumbers.clear();
                        destinationNumbers.addAll(destinationNumbersTemp);
                    }
                }
                else if ((f.getParameter(destinationUri) != null) && (f.getParameter(destinationUri).equals(oldNumber))) {
                    bChangedForFeature = true;
                    f.putParameter(destinationUri, newNumber);
                    if (newNumber.equals("")) {
                        f.putParameter("status", "INACTIVE");
                    }
                }

                // Each changed feature forces the next refresh to fetch, and is sent right away.
                if (bChangedForFeature) {
                    bMyNumberChanged = true;
                    changeFeatureSettings(f);
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop, so the features after the failing one are left
            // unchanged; the new number and feature name are logged.
            ClientLog.v(LOG_TAG, LOGTAG + " Excpetion : " + e.getMessage());
            ClientLog.v(LOG_TAG, LOGTAG + " Excpetion NewNumber: " + newNumber);
            ClientLog.v(LOG_TAG, LOGTAG + " Excpetion featureName: " + featureName);
        }
        myNumberTotalChangeFeatureCount = 0;
        // Success is reported unless a failed result already arrived during the loop.
        if(myNumberChangedFeatureStatus)
            mFeatureUpdateResultCode = UPDATE_FEATURE_SUCCESS;
        else
            mFeatureUpdateResultCode = UPDATE_FEATURE_FAILED;
        // Also flags the details fragment so it reloads its own data.
        bForceRefreshFeatures = true;
        if (FeatureDetailsFragment.featureDetailsFragmentInstance != null)
            FeatureDetailsFragment.featureDetailsFragmentInstance.bForceRefreshFeatureDetails = true;

        return mFeatureUpdateResultCode;
    }

    /**
     * Safe to call from any thread: the spinner stop and list re-enable are posted to the UI
     * thread, and nothing happens once the activity is gone.
     */
    public void updateUI() {

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSwipeContainer.setRefreshing(false);
                    enableExpandableList();
                }
            });
        }
    }

    /**
     * On the UI thread, copies the server list and sorts each feature into a section by fixed
     * position. Forwarding: business number 2, unconditional 3, not reachable 4, busy 5, selective
     * 6, Teams presence 7. Misc: parallel ringing 8, callback or service number 9, CLIR 10, DND
     * 11, call queue 16, night mode 17. Headers are added at 1 and 7, and the CSTA monitor and
     * voicemail status are updated on the way.
     */
    public void updateList() {
        ClientLog.v(LOG_TAG, "updateList");
        // A detached fragment has no activity to run on; the rebuild is then skipped.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClientLog.v(LOG_TAG, "updateList run");
                // The call completion and call queue lists are handled the same way as the other
                // two when the display list is assembled below.
                ArrayList<FeatureInfo> callForwardingList = new ArrayList<FeatureInfo>();
                ArrayList<FeatureInfo> miscList = new ArrayList<FeatureInfo>();
                ArrayList<FeatureInfo> callCompletionList = new ArrayList<FeatureInfo>();
                ArrayList<FeatureInfo> callQueueList = new ArrayList<FeatureInfo>();
                ClientLog.v(LOG_TAG, "handler == " + RESPONSE_SUCCESS + " : featureInfoListInThread.size() 1 : " + featureInfoListFromServer.size());
                // This copy is only iterated; the list is cleared again below and refilled from
                // the section lists.
                featureInfoList.clear();
                featureInfoList.addAll(featureInfoListFromServer);
                ClientLog.v(LOG_TAG, "handler == " + RESPONSE_SUCCESS + " : featureInfoListInThread.size() 2 : " + featureInfoListFromServer.size());
                ClientLog.v(LOG_TAG, "handler == " + RESPONSE_SUCCESS + " : featureInfoList.size() 2 : " + featureInfoList.size());
                // Features with no matching branch, such as VOICE_MAIL or
                // CSTA_THIRD_PARTY_CALL_CONTROL, do not appear in the list.
                for (int i = 0; i < featureInfoList.size(); i++) {
                    final FeatureInfo f = featureInfoList.get(i);
                    String featureName = f.getParameter("featureName");
                    ClientLog.d(LOG_TAG, "got feature " + featureName);

                    if ((featureName != null) && !featureName.equals("")) {
                        // Each displayed FeatureInfo gets the position that the later sort uses.
                        if (featureName.equals("CALL_FORWARD_BUSINESS_NUMBER")) {
                            f.setFeaturePosition(2);
                            callForwardingList.add(f);
                        }
                        else if (featureName.equals("CALL_FORWARD_UNCONDITIONAL")) {
                            f.setFeaturePosition(3);
                            callForwardingList.add(f);
                        }
                        else if (featureName.equals("CALL_FORWARD_NOT_REACHABLE")) {
                            f.setFeaturePosition(4);
                            callForwardingList.add(f);
                        }
                        else if (featureName.equals("CALL_FORWARD_BUSY")) {
                            f.setFeaturePosition(5);
                            callForwardingList.add(f);
                        }
                        else if (featureName.equals("MS_365_PRESENCE") && ServerInfo.getShowRichPresenceCFU()) {
                            f.setFeaturePosition(7);
                            callForwardingList.add(f);
                        }
                        else if (featureName.equals("CALL_FORWARD_SELECTIVE")) {
                            // Selective forwarding is listed only when an originating number is
                            // configured.
                            String originatingUri = f.getParameter("originatingUri");
                            if (originatingUri != null && originatingUri.length() > 0) {
                                f.setFeaturePosition(6);
                                callForwardingList.add(f);
                            }
                        }
                        else if (featureName.equals("PARALLEL_RINGING")) {
                            f.setFeaturePosition(8);
                            miscList.add(f);

                        }
                        else if (featureName.equals("CALL_BACK_NUMBER") || featureName.equals("SERVICE_NUMBER")) {
                            f.setFeaturePosition(9);
                            miscList.add(f);
                        }
                        else if (featureName.equals("CALLING_LINE_IDENTIFICATION_RESTRICTION")) {
                            f.setFeaturePosition(10);
                            miscList.add(f);
                        } else if (featureName.equals("CENTRALDND")) {
                            // DND is listed when there is no presence activity or no DND rich
                            // presence state, and then only in USER mode, or in CLIENT mode when
                            // the server has DND devices and the feature is ACTIVE. Example:
                            // CLIENT mode with status INACTIVE is hidden.
                            boolean dnd = UserInfo.isDndModeUser() &&
                                    Data.countRichPresenceStates() > 0 &&
                                    Data.getRichPresenceState("DND") != null;
                            PresenceInfo presinfo = Data.getPresence().getPresenceInfo(UserInfo.getUserId());
                            if ((presinfo == null || presinfo.getActivity() == null) || !dnd) {
                                String mode = f.getParameter("mode");
                                if (mode != null && mode.length() > 0) {
                                    if (mode.equalsIgnoreCase("USER") ||
                                            (ServerInfo.hasDndDevices() && mode.equalsIgnoreCase("CLIENT") &&
                                                    f.getParameter("status").equalsIgnoreCase("ACTIVE"))) {
                                        f.setFeaturePosition(11);
                                        miscList.add(f);
                                    }
                                }
                            }
                        }
                        else if (featureName.equals("CALL_QUEUE")) {
                            // Call queue and night mode go at the end of the misc section; night
                            // mode also needs the availability flag.
                            f.setFeaturePosition(16);
                            miscList.add(f);
                        } else if (featureName.equals("NIGHT_MODE") && ServerInfo.getNightModeAvailability()) {
                            f.setFeaturePosition(17);
                            miscList.add(f);
                        }
                        // Voicemail is not displayed, but its status is copied into Data's
                        // feature.
                        if (featureName.equals("VOICE_MAIL")) {
                            ClientLog.v(LOG_TAG, "set voicemail status");
                            Feature voicemail = Data.getFeatures().getFeatureByName("VOICE_MAIL");
                            if (voicemail != null)
                                voicemail.setStatus(Feature.Status.fromString(f.getParameter("status")));
                        }
                        // A CSTA entry marks the feature available and starts the CSTA monitor
                        // when CTI mode is ready, the CSTA call mode is active and the monitor is
                        // not yet running.
                        if (featureName.equals("CSTA_THIRD_PARTY_CALL_CONTROL")) {

                            ClientLog.v(LOG_TAG, "setCSTAThirdPartyControlFeatureAvailibility to true");
                            ClientLog.v(LOG_TAG, "Monitor status:"+ModuleManager.getModuleManager().getVoipInterface().isCSTAMonitorStarted());
                            ServerInfo.setCSTAThirdPartyControlFeatureAvailibility(true);

                            if(ModuleManager.getModuleManager().getAppInterface().isReadyForCTIMode() && DialerUtility.isCSTACallModeActive() && !ModuleManager.getModuleManager().getVoipInterface().isCSTAMonitorStarted())
                            {
                                ClientLog.v(LOG_TAG, "CTI is allowed for the user");
                                ClientLog.v(LOG_TAG, "Calling startCSTAMonitor");
                                ModuleManager.getModuleManager().getVoipInterface().startCSTAMonitor();
                            }
                        }

                    }
                }
                //if after the features update no CSTA call control feature is present.
                if(ModuleManager.getModuleManager().getVoipInterface().isCSTAMonitorStarted() && !ServerInfo.getCSTAThirdPartyControlFeatureAvailibility())
                {
                    // The monitor is stopped when it is running but this rebuild found no CSTA
                    // entry; setFeatureInfos reset the flag to false.
                    ClientLog.v(LOG_TAG, "CTI is not allowed for the user");
                    ClientLog.v(LOG_TAG, "Calling stopCSTAMonitor");
                    ModuleManager.getModuleManager().getVoipInterface().stopCSTAMonitor();
                }

                // Rebuilt from the section lists so that headers come in front of their features.
                featureInfoList.clear();

                // Each non-empty section gets a header row positioned just ahead of its features.
                if (callForwardingList.size() > 0) {
                    FeatureInfo f = new FeatureInfo();
                    f.setSectionHeader(true);
                    f.setSectionHeaderText(getString(R.string.feature_section_call_forwarding).toUpperCase());
                    f.setFeaturePosition(1);
                    callForwardingList.add(0, f);
                    featureInfoList.addAll(callForwardingList);
                }
                if (miscList.size() > 0) {
                    FeatureInfo f = new FeatureInfo();
                    f.setSectionHeader(true);
                    f.setSectionHeaderText(getString(R.string.feature_section_miscellaneous).toUpperCase());
                    f.setFeaturePosition(7);
                    miscList.add(0, f);
                    featureInfoList.addAll(miscList);
                }
                if (callCompletionList.size() > 0) {
                    FeatureInfo f = new FeatureInfo();
                    f.setSectionHeader(true);
                    f.setSectionHeaderText(getString(R.string.feature_section_call_completion).toUpperCase());
                    f.setFeaturePosition(12);
                    callCompletionList.add(0, f);
                    featureInfoList.addAll(callCompletionList);
                }
                if (callQueueList.size() > 0) {
                    FeatureInfo f = new FeatureInfo();
                    f.setSectionHeader(true);
                    f.setSectionHeaderText(getString(R.string.feature_section_call_queue).toUpperCase());
                    f.setFeaturePosition(15);
                    callQueueList.add(0, f);
                    featureInfoList.addAll(callQueueList);
                }

                // Ascending feature position puts each header in front of its rows.
                Collections.sort(featureInfoList, new Comparator<FeatureInfo>() {
                    public int compare(FeatureInfo o1, FeatureInfo o2) {
                        return o1.getFeaturePosition() < o2.getFeaturePosition() ? -1 : 1;
                    }
                });

                // Views are touched only while the fragment is attached and has a view.
                if (isAdded() && listView != null && getView() != null) {
                    TextView emptyTextView = (TextView) getView().findViewById(R.id.emptyTextView);
                    View sp = getView().findViewById(R.id.seperatorLine);
                    // An empty result shows the empty-text view and hides the list.
                    if (featureInfoList.size() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyTextView.setVisibility(View.VISIBLE);
                        sp.setVisibility(View.VISIBLE);
                        ClientLog.v(LOG_TAG, "featureInfoList.size() == 0");

                        if (FeatureGroup.featureGroup != null) FeatureGroup.featureGroup.changeEnable(true);
                        arrayAdapter.notifyDataSetChanged();
                    }
                    else {
                        emptyTextView.setVisibility(View.GONE);
                        sp.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        ClientLog.v(LOG_TAG, "featureInfoList.size() == " + featureInfoList.size());
                        // The user's numbers are registered before the adapter is re-attached.
                        updateMyNumberList();
                        setListAdapter(arrayAdapter);
                        // Every non-empty rebuild reports success to number rewrite callers.
                        mFeatureUpdateResultCode = UPDATE_FEATURE_SUCCESS;

                        listView.setEnabled(true);
                        if (listView.getSelectedView() != null)
                            listView.getSelectedView().setEnabled(true);
                        if (FeatureGroup.featureGroup != null) {
                            ClientLog.v(LOG_TAG, "changeEnable calling..");
                            FeatureGroup.featureGroup.changeEnable(true);
                        }

                        ClientLog.v(LOG_TAG, "previousListViewIndex : " + previousListViewIndex);
                        // Restores the scroll position saved by a toggle tap if it is still inside
                        // the list, then forgets it.
                        if (previousListViewIndex >= 0 && listView != null && previousListViewIndex < listView.getCount()) {
                            listView.setSelection(previousListViewIndex);
                            listView.requestFocus();
                            previousListViewIndex = -1;
                        }
                    }
                }
                // Clears the app's offline feature states once the online list is in place.
                if (mIApp != null)
                    mIApp.resetFeatureOfflineStates();
            }
        });
    }

    /**
     * Row clicks mark the row as selected and hand the view and position to onClickFeatureList;
     * the same listener serves both the online and the offline adapter.
     */
    private void setItemClickListener() {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    final int pos, long id) {
                view.setSelected(true);
                onClickFeatureList(view, pos);
            }
        });//end of setup click on listView
    }

    /**
     * Builds the online adapter over the static featureInfoList. getView reuses convertView, so
     * every branch must set the visibility of both the header part and the feature part of the
     * row.
     */
    private void defineFeatureAdapter(){
        arrayAdapter = new ArrayAdapter<FeatureInfo>(getActivity(),
                R.layout.featurepanelrowlayout,
                featureInfoList) {

            // The inflater is taken from the activity once, when the adapter is created.
            LayoutInflater li = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            @Override
            public View getView(final int pos, View view, ViewGroup parent) {
                // Reused rows keep their previous contents until they are overwritten below.
                View row = view;

                if (row == null) {

                    row = li.inflate(R.layout.featurepanelrowlayout, parent, false);
                }

                // The row is read from featureInfoList by position, so the adapter always shows
                // the current static list.
                FeatureInfo f = featureInfoList.get(pos);
                TextView sectionView = row.findViewById(R.id.list_item_section_text);
                RelativeLayout rl = row.findViewById(R.id.relativeLayoutMultiLineFeature);

                // Header rows show only their title and have no click handlers.
                if (f.isSectionHeader()) {
                    sectionView.setText(f.getSectionHeaderText());
                    row.setOnClickListener(null);
                    row.setOnLongClickListener(null);
                    row.setLongClickable(false);
                    sectionView.setVisibility(View.VISIBLE);
                    rl.setVisibility(View.GONE);
                    return row;
                }

                // Feature rows hide the header title that a reused header row might still show.
                sectionView.setVisibility(View.GONE);
                rl.setVisibility(View.VISIBLE);

                TextView textView = (TextView) row.findViewById(R.id.featureRowText);
                TextView settingInfo = row.findViewById(R.id.featureRowSettingInfo);
                ImageView featureImage = (ImageView) row.findViewById(R.id.featureRowImage);

                // The click listener reads the position back from this tag to find the feature at
                // the time of the tap.
                featureImage.setTag(pos);

                String featureName = f.getParameter("featureName");
                String featureStatus = f.getParameter("status");

                if(textView!=null){
                    // These features show no setting line, only the name and the toggle icon.
                    if (featureName.equals("CALLING_LINE_IDENTIFICATION_RESTRICTION") ||
                            (featureName.equals("CENTRALDND") && UserInfo.isDndModeUser()) ||
                            featureName.equals("CALL_COMPLETION_NOT_REACHABLE") ||
                            featureName.equals("CALL_COMPLETION_BUSY_SUBSCRIBER")||
                            featureName.equals("NIGHT_MODE")) {
                        rl.setVisibility(View.VISIBLE);
                        settingInfo.setVisibility(View.GONE);
                    }
                    else{
                        rl.setVisibility(View.VISIBLE);
                        settingInfo.setVisibility(View.VISIBLE);
                    }

                    textView = (TextView) row.findViewById(R.id.featureRowText);
                }

                // The setting line is chosen from the destination: time planner first, then
                // keyword targets, announcements, features without a target, and finally plain
                // numbers.
                String destinationUri = f.getParameter("destinationUri");
                String timeTableActive = f.getParameter("timeTableActive");

                // With the time table active, the line shows the time planner text, or "no number"
                // when no target is set.
                if((timeTableActive != null) && (f.getParameter("timeTableActive").equals("true"))){
                    if (destinationUri == null || destinationUri.equals("")) {
                        settingInfo.setText(R.string.feature_no_number);
                    }
                    else {
                        settingInfo.setText(R.string.feature_time_planner);
                    }
                }
                else if(destinationUri != null && destinationUri.equals("mobile")) {
                    // Destination keywords are shown as their localized names.
                    settingInfo.setText(R.string.feature_mobile_phone);
                }
                else if(destinationUri != null && destinationUri.equals("mobile_2")){
                    settingInfo.setText(R.string.feature_mobile_phone2);
                }
                else if(destinationUri != null && (destinationUri.equals("voicemail") || f.getParameter("destinationUri").equals("vm"))) {
                    settingInfo.setText(R.string.feature_voicemail);
                }
                else if (destinationUri != null && destinationUri.equals("fallback")) {
                    settingInfo.setText(R.string.feature_fallback);
                }
                else if (destinationUri != null && destinationUri.equals("busy")) {
                    settingInfo.setText(R.string.feature_busy);
                }
                else if(destinationUri != null && (destinationUri.equalsIgnoreCase("announcement_voicemail") || f.getParameter("destinationUri").equalsIgnoreCase("im_vm"))) {
                    settingInfo.setText(R.string.contact_presence_announcement_voicemail);
                }
                else if(destinationUri != null && (destinationUri.equalsIgnoreCase("announcement") || f.getParameter("destinationUri").equalsIgnoreCase("im"))) {
                    settingInfo.setText(R.string.contact_presence_announcement);
                }
                else if(destinationUri != null && destinationUri.endsWith(".wav")) {
                    // An announcement file shows its description, or the file name when the
                    // announcement is not in the list.
                    Announcement a = Data.getAnnouncementList().getByFilename(destinationUri);
                    settingInfo.setText(a != null ? a.getDescription() : destinationUri);
                }
                else if (destinationUri == null || destinationUri.isEmpty()) {
                    // Without a target, parallel ringing, call queue and client-mode DND show
                    // their own summaries; other features show "no number".
                    settingInfo.setText(R.string.feature_no_number);
                    if (featureName.equals("PARALLEL_RINGING")) {
                        // Parallel ringing keeps its targets in the features module, so the
                        // display entry is looked up and passed there.
                        final FeatureInfo prFeatureInfo = getPRFeatureInfo();
                        ArrayList<String> destNumbers = mIFeatures.getDestinationNumbersByFeature(prFeatureInfo);
                        HashMap<String, Boolean> activeStatus = mIFeatures.getDestinationNumbersStatus(prFeatureInfo);
                        // Example: targets ["mobile", "0123"], both active, with "0123" described
                        // as "Office", give the mobile phone string followed by ", Office".
                        String str = "";
                        for (int parallelRingingPos = 0; parallelRingingPos < destNumbers.size(); parallelRingingPos++) {
                            String displayTxt = "";
                            String separator;
                            if (str.isEmpty())
                                separator = "";
                            else
                                separator = ", ";
                            if (destNumbers.get(parallelRingingPos).equals("mobile") && activeStatus.get("mobile") == true)
                                str += (separator + getString(R.string.feature_mobile_phone));
                            else if(destNumbers.get(parallelRingingPos).equals("mobile_2")  && activeStatus.get("mobile_2") == true)
                                str += (separator + getString(R.string.feature_mobile_phone2));
                            else if (destNumbers.get(parallelRingingPos).equals("voicemail") && activeStatus.get("voicemail") == true)
                                str += (separator + getString(R.string.feature_voicemail));
                            else {
                                String parallelRingingNumber = destNumbers.get(parallelRingingPos);
                                // Other numbers are listed only when marked active, using their My
                                // number description when there is one.
                                if (activeStatus.containsKey(parallelRingingNumber) && activeStatus.get(parallelRingingNumber) == true) {
                                    MyNumber myNumberObject = Data.getMyNumberFromNumber(parallelRingingNumber);
                                    displayTxt = (myNumberObject != null ? myNumberObject.getDescription() : parallelRingingNumber);
                                    str += (separator + displayTxt);
                                }
                            }
                        }

                        if (str.equals("")) {
                            settingInfo.setText(R.string.feature_no_number);
                        }
                        else {
                            settingInfo.setText(str);
                        }
                    } else if (featureName.equals("CALL_QUEUE")) {
                        // Call queue shows the names of the logged-in queues joined by ", ", or a
                        // "no logged in queues" text.
                        ArrayList<String> names = Data.getCallQueues().getCallQueueLoggedInNames(true);
                        if (names.size() == 0) {
                            settingInfo.setText(R.string.feature_no_logged_in_queues);
                        } else {
                            String callQueueText = "";
                            for (int i=0; i<names.size(); i++) {
                                if (i == 0)
                                    callQueueText = names.get(i);
                                else
                                    callQueueText +=  ", " + names.get(i);
                            }
                            settingInfo.setText(callQueueText);
                        }
                    } else if (featureName.equals("CENTRALDND") && UserInfo.isDndModeClient()) {
                        // Client-mode DND shows the active device name, or "-" when there is no
                        // active device.
                        Device activeDevice = Data.getDevices().getActive();
                        settingInfo.setText(activeDevice != null ? activeDevice.getName() : "-");
                    }
                }
                else {
                    // Plain numbers show their My number description, or the raw number.
                    if (!f.getParameter("destinationUri").equals("")) {
                        destinationUri = f.getParameter("destinationUri");
                        MyNumber myNumberObject = Data.getMyNumberFromNumber(destinationUri);
                        settingInfo.setText(myNumberObject != null ? myNumberObject.getDescription() : destinationUri);
                    }
                }

                // Callback and service numbers override the line set above with their own number
                // text.
                if (featureName.equals("CALL_BACK_NUMBER")) {
                    settingInfo.setText(getCallbackNumberString(f.getParameter("destinationNumber"), f.getParameter("normalizedNumber")));
                } else if (featureName.equals("SERVICE_NUMBER")) {
                    settingInfo.setText(getServiceNumberString(f.getParameter("normalizedNumber")));
                }

                // Only features known in Data get a name, an icon and a toggle handler.
                Feature feature = Data.getFeatures().getFeatureByName(featureName);
                if (feature != null) {
                    textView.setText(feature.getNameResource());
                    // The icon reflects the status; in client-mode DND it reflects whether the
                    // active device is in the DND list.
                    boolean active = featureStatus.equals("ACTIVE");
                    if (featureName.equals("CENTRALDND") && UserInfo.isDndModeClient()) {
                        Device activeDevice = Data.getDevices().getActive();
                        active = activeDevice != null ? UserInfo.getDndDevices().contains(activeDevice.getDeviceId()) : false;
                    }
                    featureImage.setImageResource(active ? feature.getDrawableOn() : feature.getDrawableOff());

                    // The tap handler reads the feature at tap time, works out the new status,
                    // checks required fields, and then hands the toggled feature to
                    // changeFeatureSettings.
                    featureImage.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Saved so updateList can scroll back after the rebuild that follows.
                            previousListViewIndex = listView.getFirstVisiblePosition();
                            // Rows are reused, so the position comes from the tag set during the
                            // last getView for this icon.
                            int featurePos = (int) v.getTag();
                            if (featurePos >= featureInfoList.size()) {
                                ClientLog.e(LOG_TAG, "featureImage.setOnClickListener() returning... pos > size");
                                return;
                            }
                            FeatureInfo f = featureInfoList.get(featurePos);
                            ClientLog.v(LOG_TAG, "featureImage.setOnClickListener() 1");
                            if (f != null) {
                                ClientLog.v(LOG_TAG, "featureImage.setOnClickListener() 2");
                                String featureName = f.getParameter("featureName");
                                // The status parameter must be present; equals is called on it.
                                boolean active = f.getParameter("status").equals("ACTIVE");
                                if (featureName.equals("CENTRALDND") && UserInfo.isDndModeClient()) {
                                    Device activeDevice = Data.getDevices().getActive();
                                    if (activeDevice != null)
                                        active = UserInfo.getDndDevices().contains(activeDevice.getDeviceId());
                                }

                                // The new status is the inverse of the effective state worked out
                                // above.
                                String newStatus = active ? "INACTIVE" : "ACTIVE";
                                String destinationUri = f.getParameter("destinationUri");
                                String originatingUri = f.getParameter("originatingUri");
                                // Before the tap is sent, the feature is toggled locally and the
                                // previous state is saved for restore on failure. Taps that would
                                // switch a feature on with a required field empty only show a toast.
                                if (featureName.equals("CALL_FORWARD_SELECTIVE") && newStatus.equals("ACTIVE") &&
                                        (originatingUri == null || originatingUri.trim().equals(""))) {
                                    Utilities.showToast(R.string.feature_caller_number_required);
                                }
                                else if (featureName.equals("PARALLEL_RINGING") &&
                                        mIFeatures.getDestinationNumbers("PARALLEL_RINGING").size() < 1 && newStatus.equals("ACTIVE")) {
                                    Utilities.showToast(R.string.feature_target_number_required);
                                }
                                else if (featureName.contains("CALL_FORWARD") && newStatus.equals("ACTIVE") &&
                                        (destinationUri == null || destinationUri.trim().equals(""))) {
                                    Utilities.showToast(R.string.feature_target_number_required);
                                }
                                else if (featureName.equals("CALL_QUEUE") && Data.getCallQueues().getCallQueueLoggedInQueueIds(true).size() == 0) {
                                    // The call queue can be toggled only when at least one queue
                                    // is logged in, whichever way the toggle goes.
                                    Utilities.showToast(R.string.feature_queue_required);
                                }
                                else {
                                    if (featureName.equalsIgnoreCase("MS_365_PRESENCE")){

                                    }
                                    // The stored status is flipped and the old value saved, so
                                    // palResultCallback can restore it if the server rejects the
                                    // change.
                                    String currentStatus = f.getParameter("status");
                                    featureStatusSaved = currentStatus;
                                    featureNameSaved = f.getParameter("featureName");

                                    if (currentStatus.equals("ACTIVE"))
                                        f.putParameter("status", "INACTIVE");
                                    else
                                        f.putParameter("status", "ACTIVE");

                                    ClientLog.v(LOG_TAG, "featureImage.setOnClickListener() 3");
                                    // Only the ListView is disabled until a handler message
                                    // re-enables it.
                                    disableExpandableList(false); //disable only listview
                                    ClientLog.v(LOG_TAG, "featureImage.setOnClickListener() 3.1 : " + previousListViewIndex);

                                    // The toggled FeatureInfo decides which enable or disable
                                    // command is sent.
                                    changeFeatureSettings(f);
                                    ClientLog.v(LOG_TAG, "featureImage.setOnClickListener() 4");
                                }
                            }
                        }
                    });
                }
                // The icon takes no focus, and the row is not clickable, so row taps still reach
                // the ListView's item click listener.
                featureImage.setFocusable(false);
                featureImage.setFocusableInTouchMode(false);
                row.setClickable(false);
                return row;
            }

        };
    }

    void onClickFeatureList(final View view, final int position) {

        // The click may arrive after the fragment was detached; then nothing is done.
        if (!isAdded() || getResources() == null) {
            ClientLog.e(LOG_TAG, "onClickFeatureList but notAdded");
            return;
        }

        // Online, the click opens the feature details. Offline, it dials a call-through number
        // with the feature code as DTMF, if the server supports DTMF.
        if (UserInfo.isNetworkAvailable(MobileClientApp.getInstance()) && MobileClientApp.getAppStateMachine().isAttached()) {
            // Guards against a position beyond the displayed list.
            if (position >= featureInfoList.size()) {
                ClientLog.v(LOG_TAG, "listView.setOnItemClickListener() returning... pos > size");
                return;
            }
            FeatureInfo f = featureInfoList.get(position);
            ClientLog.v(LOG_TAG, "listView.setOnItemClickListener() Feature Name : " + f.getParameter("featureName"));

            // Details receive the FeatureInfo itself, the parent tag "FEATURE" and its list index.
            Bundle bundle = new Bundle();
            bundle.putSerializable("featureInfo", f);
            bundle.putString("parent", "FEATURE");
            bundle.putInt("index", position);
            FeatureDetailsFragment fgmFeatureDetails = new FeatureDetailsFragment();

            // On tablets, the details show in the detail pane with a title bar; on phones, they
            // replace this panel's container and are added to the back stack.
            if (AppUtility.isTablet()) {
                bundle.putBoolean("hasTitleBar", true);
            }
            fgmFeatureDetails.setArguments(bundle);
            if (AppUtility.isTablet()) {
                ((MainTabletActivity) MobileClientApp.sMainActivity).showDetailFragment(fgmFeatureDetails);
            }
            else {
                getFragmentManager().beginTransaction().replace(R.id.featurepanelfragment, fgmFeatureDetails).addToBackStack(null).commit();
            }
        }
        else { // no network
            try {
                // offline call feature
                if (ServerInfo.isServerFeatureAvailable("DTMF")) {
                    // The tag holds the feature code from the offline adapter; a missing tag turns
                    // into the text "null".
                    String featureCode = "" + view.getTag();
                    if (featureCode.equals("null") || featureCode.trim().equals("")) {
                        ClientLog.v(LOG_TAG,"OFFLINE setOnItemClickListener() featureCode : Empty");
                        Utilities.showToast(R.string.feature_offline_not_possible);
                    }
                    else {
                        // A stored hash is used when present; otherwise it is computed with
                        // MD5.encrypt from the SIP URI, with '@' replaced by ':', followed by ':'
                        // and the password.
                        String hash = UserInfo.getHash();
                        if (hash.length() <= 0) {
                            String username = UserInfo.getSipUri();
                            String password = UserInfo.getPassword();
                            username = username.replace("@", ":");
                            hash = MD5.encrypt(username + ":" + password);
                        }

                        // The checksum is appended to the dialed code.
                        String checksum = ServerInfo.calculateChecksum(featureCode, hash);

                        // A checksum of "-1" means none could be built, and nothing is dialed.
                        if (checksum.equals("-1")) {
                            ClientLog.v(LOG_TAG,"OFFLINE setOnItemClickListener() checksumNormalized: -1");
                        }
                        else {
                            // DTMF digits are "1", then the feature code, then the checksum.
                            // Example: code "42" and checksum "7" give "1427".
                            String tempString = "1";
                            tempString = tempString + featureCode + checksum;
                            String callthroughNumber = ServerInfo.getCallthroughNumber();
                            callthroughNumber = "tel://" + callthroughNumber;
                            // The receiver's pass flag is set just before the call is started.
                            AndroidOutgoingCallReceiver.pass = true;
                            // ACTION_CALL places the call directly instead of opening the dialer.
                            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(callthroughNumber + "," + tempString + "#")));
                            ClientLog.v(LOG_TAG,"OFFLINE setOnItemClickListener() MobileOfficeCallThroughNumber : " + ServerInfo.getCallthroughNumber());
                            ClientLog.v(LOG_TAG,"OFFLINE setOnItemClickListener() Called number : " + callthroughNumber);
                        }
                    }
                }
            }
            catch (NumberFormatException nfe) {
                ClientLog.e(LOG_TAG, "OFFLINE OfflineFeaturesOnClick() : NumberFormatException");
            }
            catch (Exception e) {
                ClientLog.e(LOG_TAG, "OFFLINE OfflineFeaturesOnClick()  Exception");
            }
        }
    }

    /**
     * Joins the internal and external numbers with localized labels and ", ". A null part is left
     * out, so both null gives "". Example: dest "100" and norm "+49 1" give the internal label ":
     * 100, " followed by the external label ": +49 1".
     */
    protected static String getCallbackNumberString(String dest, String norm) {
        String res = "";
        if (dest != null)
            res += MobileClientApp.getInstance().getResources().getString(R.string.feature_number_internal) + ": " + dest;

        if (norm != null) {
            if (!res.isEmpty())
                res += ", ";
            res += MobileClientApp.getInstance().getResources().getString(R.string.feature_number_external) + ": " + norm;
        }
        return res;
    }

    /**
     * Shows the normalized service number, or the "no number" text when it is null.
     */
    protected static String getServiceNumberString(String norm) {
        if (norm != null)
            return norm;
        else
            return MobileClientApp.getInstance().getResources().getString(R.string.feature_no_number);
    }

    /**
     * Returns the first PARALLEL_RINGING entry of the displayed list, or null when there is none.
     */
    private FeatureInfo getPRFeatureInfo() {
        FeatureInfo info = null;
        for (int i=0; i < featureInfoList.size(); i++) {
            info = featureInfoList.get(i);
            String parameter = info.getParameter("featureName");
            if (parameter != null && parameter.equals("PARALLEL_RINGING")) {
                break;
            }
            else info = null;
        }
        return info;
    }

    /**
     * True whenever Data holds at least one call queue, whatever its login state.
     */
    private boolean hasCallQueueFeature() {
        boolean exists = Data.getCallQueues().size() > 0;
        ClientLog.i(LOG_TAG, "hasCallQueuefeature: " + exists);
        return exists;
    }

    /**
     * Registered in onResume and removed in onPause under the class's simple name.
     */
    private class LocalDataChangeListener extends GenericDataListener implements DataListener {

        /**
         * Device changes are only logged.
         */
        public void onDevicesChange() {
            ClientLog.v(LOG_TAG, "onDevicesChange");
        }

        /**
         * Call queue changes force a fresh fetch so the CALL_QUEUE status and summary follow the
         * new login state.
         */
        public void onCallqueuesChange() {
            ClientLog.v(LOG_TAG,"onCallqueueChange");

            // The refresh runs on the UI thread and only while the fragment is attached.
            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                            // Setting this flag bypasses the one-minute refresh window.
                            bMyNumberChanged=true;
                            refreshFeatures();
                    }
                });
            }
        }
    }

    /**
     * Required by PalResult; attach results are not handled here.
     */
    @Override
    public void palAttachCallback(int palInstanceId, int errorCode, String message) {
        // not used
    }
}
