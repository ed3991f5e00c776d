/*
 * A list fragment that shows the signed-in user's profile and, when its arguments carry
 * voipAccount=true, a VoIP account page drawn over the same list. onResume registers an
 * address-book listener, refreshes the picture and builds the profile rows. It then may rebuild
 * the shared profileList and adapter with the account rows, so the page drawn last owns the list.
 * Account items are edited in dialogs and written to the VOIP_ACCOUNT_PREF shared preferences
 * through static helpers. Those helpers also push values into UserInfo and ServerInfo, and other
 * classes call them without an instance. The static profile field holds the live instance from
 * onActivityCreated until onDestroy. The options menu offers sign-out and deletion of the VoIP
 * account.
 */
package quatezo.android.app;

import SelbeBex.api.PalApi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.AddressBook;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.service.PalServiceListener;
import quatezo.android.settings.SipSettings;
import quatezo.android.util.Utilities;
import quatezo.android.voip.VoipPalEng;

import org.w3c.dom.Document;

/**
 * Both pages render from one profileList through a fresh ArrayAdapter each time. Rows are decided
 * by string content: markers starting with or containing "delimiter" become section headers, and
 * other rows are matched against resource strings to pick their behaviour. Static preference
 * helpers near the middle of the class can be called while no fragment exists, because they read
 * MobileClientApp.getInstance() rather than the fragment's activity.
 */
public class Profile extends ListFragment {

    private static final String LOG_TAG = "Profile";
    /**
     * Only onActivityCreated sets this to true and onPause sets it to false. displayUserInfo loads
     * or requests the profile picture only while it is true, so a resume without a new
     * onActivityCreated leaves the picture step skipped.
     */
    private static boolean isActivityActive;
    private static final int RESPONSE_USER_PICTURE_SUCCESS = 9;
    private static final int RESPONSE_USER_PICTURE_FAILED = 10;
    /**
     * Name of the single shared-preferences file that holds every KEY_VOIP_* value below. It is
     * opened with mode 0 or Context.MODE_PRIVATE, and deleteCurrentAccount clears the whole file.
     */
    public static final String VOIP_ACCOUNT_PREF = "MCVoIPAccount";
    static final String KEY_VOIP_ACCOUNT_STATUS = "voip_account_status";
    /* displayname/user/password/domain will be saved in VoIP Account */
    static final String KEY_VOIP_DISPLAY_NAME = "voip_displayname";
    static final String KEY_VOIP_USER = "voip_username";
    static final String KEY_VOIP_PASSWORD = "voip_password";
    static final String KEY_VOIP_DOMAIN = "voip_domain";
    static final String KEY_VOIP_OUTSIDE_LINE = "voip_num_outside_line";
    static final String KEY_VOIP_EXT_NUM_LENGTH = "voip_num_ext_num_length";
    static final String KEY_VOIP_PROVIDER_NAME = "voip_prov_name";
    static final String KEY_VOIP_PROVIDER_ICON_URL = "voip_prov_icon_url";
    static final String KEY_VOIP_DOMAIN_HIDDEN = "voip_domain_hidden";
    static final String KEY_VOIP_DOMAIN_OVERWRITE = "voip_domain_overrite";
    static final String KEY_VOIP_NUMBERING_PLAN_STATUS = "voip_numbering_plan";
    public static final String KEY_VOIP_TRANSPORT = "voip_transport_protocol";
    /* store expiry */
    public static final String KEY_VOIP_REG_EXPIRY = "voip_reg_expiry";
    /**
     * Reads as true when the key is absent. saveVoipAccountItem writes false on its first call,
     * and deleteCurrentAccount writes true again after clearing the file.
     */
    static final String KEY_VOIP_PROFILE_EMPTY = "voip_profile_empty";
    /**
     * Kept as a string because the expiry is stored with putString. It is the fallback on read, on
     * a blank save, in setDefaultVoIPAccountValues and after account deletion.
     */
    static final String VOIP_REG_EXPIRY_DEFAULT = "600";

    /**
     * optionsItemSelected has no case for this id, so selecting it reaches the default branch,
     * which signs out.
     */
    public static final int MENU_ITEM_LOGOUT = 4711;

    static final String KEY_VOIP_NATIONAL_PREFIX = "voip_num_national_prefix";
    static final String KEY_VOIP_INTERNATIONAL_PREFIX = "voip_num_international_prefix";
    static final String KEY_VOIP_COUNTRY_CODE = "voip_num_country_code";
    static final String KEY_VOIP_AREA_CODE = "voip_num_area_code";
    public static final String KEY_VOIP_AUT_NAME = "voip_aut_name";
    static final String KEY_VOIP_AUT_OVERWRITE = "voip_aut_overrite";
    static final String KEY_VOIP_AUT_HIDDEN = "voip_aut_hidden";
    public static final String KEY_VOIP_STUN_SERVER_HOST = "voip_stun_server_host";
    public static final String KEY_VOIP_STUN_SERVER_PORT = "voip_stun_server_port";
    static final String KEY_VOIP_STUN_SERVER_HIDDEN = "voip_stun_server_hidden";
    static final String KEY_VOIP_STUN_SERVER_OVERWRITE = "voip_stun_server_overrite";
    public static final String KEY_VOIP_OUT_PROXY_HOST = "voip_out_proxy_host";
    public static final String KEY_VOIP_OUT_PROXY_PORT = "voip_out_proxy_port";
    static final String KEY_VOIP_OUT_PROXY_HIDDEN = "voip_out_proxy_hidden";
    static final String KEY_VOIP_OUT_PROXY_OVERWRITE = "voip_out_proxy_overrite";
    static final String KEY_VOIP_REG_EXPIRY_HIDDEN = "voip_reg_expiry_hidden";
    static final String KEY_VOIP_REG_EXPIRY_OVERWRITE = "voip_reg_expiry_overrite";
    /**
     * Static, so it survives fragment instances. It is set after a credential edit, after the
     * older-API numbering plan toggle and after account deletion. enableVoipAccount is the only
     * place that clears it.
     */
    static boolean bVoIPAccountCredentialsChanged = false;
    static final String KEY_VOIP_TRANSPORT_HIDDEN = "voip_transport_hidden";
    static final String KEY_VOIP_TRANSPORT_OVERWRITE = "voip_transport_overrite";
    /**
     * Set to null in onDestroy and reset to "" when the image click handler catches a Throwable.
     */
    public String contactPictureData = "";
    private View mRoot;
    private ImageView mImageView;

    /**
     * Backing list for whichever page is drawn. Profile rows are encoded as "label.value", and
     * header rows are markers such as "delimiter" or "delimiter" followed by a section title. Each
     * page clears and refills it before installing a new adapter.
     */
    private ArrayList<String> profileList = new ArrayList<String>();
    private ModuleManager mModuleManager = null;
    private AppInterface mIApp = null;

    /**
     * The listener is registered with the Data class.
     */
    private final GenericDataListener mDataListener = new AddressBookDataListener();
    /**
     * Static cache of the provider logo. Once set, later account pages show it without downloading
     * again. downloadProviderIcon fills it on the background thread, and onDestroy and account
     * deletion set it back to null.
     */
    static Bitmap providerLogoBitmap = null;

    String domainDescription;
    ArrayAdapter<String> profileArrayAdapter;
    String registrationErrorCode = "", GlobalError;

    Document document;
    Toast profileToast = null;
    private Context mContext;
    String contactId = "";
    private AsyncTask mDownloadIconTask;
    /**
     * The "account enabled" row of the account page, captured when the adapter binds it. Both
     * updateVoipStatusView overloads dereference it, so they may run only after that row has been
     * drawn.
     */
    View statusView;
    /**
     * Both flags gate the API 14+ enable toggle: its listener enables or disables the account only
     * when both are true, and bChangeFlag is only read. bIsReallySwipped is cleared before a
     * programmatic setChecked(true) so the listener stores the status without enabling again. The
     * listener sets it back to true on every call.
     */
    boolean bChangeFlag = true, bIsReallySwipped = true;
    private AlertDialog voipAccountAlertDialog;
    Bundle bundle;
    PalApi sPbx = null;

    /**
     * Set in onActivityCreated and cleared in onDestroy. Static accessors and the numbering plan
     * listener reach the live fragment through it, so it is null before the first
     * onActivityCreated and after destruction.
     */
    public static Profile profile;

    public Profile() {

    }


    /**
     * Phones get an options menu and tablets do not. When the arguments request a title bar, its
     * sign-out button uses the same confirmation as the menu. The list rows are filled later in
     * onResume, after the fragment's list view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mModuleManager = ModuleManager.getModuleManager();
        mIApp = mModuleManager.getAppInterface();
        if (AppUtility.isTablet()) {
            setHasOptionsMenu(false);
        } else {
            setHasOptionsMenu(true);
        }

        mRoot = inflater.inflate(R.layout.profile, container, false);
        Bundle args = getArguments();
        if (args != null) {
            final boolean hasTitleBar = args.getBoolean("hasTitleBar", false);
            if (hasTitleBar) {
                mRoot.findViewById(R.id.titleBar).setVisibility(View.VISIBLE);
                ((Button) mRoot.findViewById(R.id.signOutButton)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleSignOut();

                    }
                });
            }
        }

        mImageView = (ImageView) mRoot.findViewById(R.id.profileImage);
        mRoot.findViewById(R.id.contactDetailPictureRelativeLayout).setOnClickListener(new onImageClickListener());

        return mRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ClientLog.v(LOG_TAG, "oem name:" + getString(R.string.oem_name));
        // One toast is created here and reused: callers set its text before each show rather than
        // building new toasts.
        profileToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
        sPbx = MobileClientApp.getPalApi();
        isActivityActive = true;
        profile = this;
        // The arguments are cached so that onResume can decide, on every resume, whether to draw
        // the VoIP account page.
        bundle = getArguments();

    }

    public static Profile getInstance() {
        return profile;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered under the key "Profile", and onPause removes it with the same
        // key. Address-book changes are therefore only delivered while the fragment is resumed.
        Data.addListener("Profile", mDataListener);
        // Order matters here. The profile page is drawn first, and the account page then clears
        // profileList and replaces the adapter, so in account mode the account rows are what
        // remain visible.
        updateContent();
        displayUserInfo();
        if (bundle != null && bundle.getBoolean("voipAccount", false))
            displayUserAccountPage();
    }

    @Override
    public void onPause() {
        super.onPause();
        ClientLog.v(LOG_TAG, "onPause ");
        Data.removeListener("Profile");
        isActivityActive = false;
    }

    @Override
    public void onDestroy() {
        // cancel(true) lets a logo download that is still running be interrupted. Its result could
        // otherwise arrive after the view is gone.
        if (mDownloadIconTask != null)
            mDownloadIconTask.cancel(true);

        contactPictureData = null;
        if (getView() != null) {
            // Drawable callbacks are cleared on the picture and on each touchable row background
            // so that those drawables stop pointing back at views of a destroyed fragment.
            ImageView contactImageIcon = (ImageView) getView().findViewById(R.id.profileImage);
            if (contactImageIcon.getBackground() != null)
                contactImageIcon.getBackground().setCallback(null);
            if (contactImageIcon.getDrawable() != null)
                contactImageIcon.getDrawable().setCallback(null);
            ArrayList<View> tlist = this.getListView().getTouchables();
            for (int i = 0; i < tlist.size(); i++) {
                if (tlist.get(i).getBackground() != null)
                    (tlist.get(i)).getBackground().setCallback(null);
                tlist.set(i, null);
            }
        }
        // The static logo and the instance pointer are cleared as well, so the next fragment
        // starts with no cached logo and getInstance returns null until a new onActivityCreated.
        profileList.clear();
        profileArrayAdapter = null;
        providerLogoBitmap = null;
        profile = null;
        super.onDestroy();
    }


    /**
     * Rebuilds the profile page: the header fields, all list rows, a new adapter and click
     * handling, then the picture. It needs getView() to be non-null, and it is called from
     * onResume and again after a "show as" choice.
     */
    public void displayUserInfo() {
        String bookId = "";
        Contact contact = null;
        Bitmap bitmap = null;
        domainDescription = GlobalError = "";
        document = null;
        TextView profileName = (TextView) getView().findViewById(R.id.profileName);
        profileName.setText(UserInfo.getFullName());
        bookId = UserInfo.getBookId();
        contact = Data.getAddressBook().getContactByBookId(bookId);
        TextView jobTitleText, companyText;
        // The job title and company views are only ever made visible here, never hidden again.
        // They keep their previous text when the contact later has empty values.
        if (contact != null) {
            if (contact.jobTitle.length() > 0) {
                jobTitleText = (TextView) getView().findViewById(R.id.jobTitle);
                jobTitleText.setText(contact.jobTitle);
                jobTitleText.setVisibility(View.VISIBLE);
            }
            if (contact.company.length() > 0) {
                companyText = (TextView) getView().findViewById(R.id.companyName);
                companyText.setText(contact.company);
                companyText.setVisibility(View.VISIBLE);
            }
        }

        ListView profileListView = getListView();
        profileList.clear();
        // Each row is "label.value", and the adapter splits it at the first dot. Labels must
        // therefore contain no dot, while values may: "Office.12.34" shows label "Office" and
        // value "12.34". The office phone row is always added, and the other contact rows only
        // when non-empty.
        profileList.add(getResources().getString(R.string.office_phone) + "." + UserInfo.getBusinessPhone());
        if (!UserInfo.getMobileNumber().equals(""))
            profileList.add(getResources().getString(R.string.mobile_phone) + "." + UserInfo.getMobileNumber());
        if (!UserInfo.getEmail().equals(""))
            profileList.add(getResources().getString(R.string.email) + "." + UserInfo.getEmail());
        if (!UserInfo.getFaxNumber().equals(""))
            profileList.add(getResources().getString(R.string.fax_number) + "." + UserInfo.getFaxNumber());
        profileList.add(getResources().getString(R.string.showas) + "." + UserInfo.getDisplayName());
        String displayUserName;
        // The "delimiter" marker turns into the login-information header, and "delimiter-server"
        // into the server-information header. The adapter tests startsWith("delimiter"), so both
        // markers become headers.
        profileList.add("delimiter");

        String username = UserInfo.getUsername();
        // Everything from the last '@' onward is cut: "u@a@b" shows as "u@a", and a name without
        // '@' is shown unchanged.
        if (username.contains("@"))
            displayUserName = username.substring(0, username.lastIndexOf("@"));
        else
            displayUserName = username;
        profileList.add(getResources().getString(R.string.user_name) + "." + displayUserName);
        String password = UserInfo.getPassword();
        // [\S\s] matches every character, line breaks included, so the mask has exactly the
        // password's length: "abc" becomes "***", and an empty password shows nothing.
        String maskedPassword = password.replaceAll("[\\S\\s]", "*");
        profileList.add(getResources().getString(R.string.password) + "." + maskedPassword);
        profileList.add(getResources().getString(R.string.server) + "." + ServerInfo.getServerUri());
        profileList.add("delimiter-server");
        profileList.add(getResources().getString(R.string.vas_release) + "." + ServerInfo.getBuildVersion());

        // add EmergencyNumbers to the view
        String emergencyNumberString = ServerInfo.getEmergencyNumbersAsString();
        profileList.add(getResources().getString(R.string.emergency_numbers) + "." + emergencyNumberString);

        // Every call inflates a new row and does not reuse convertView. Rows are disabled except
        // the "show as" and emergency-numbers rows, which are the only labels onItemClick acts on.
        profileArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.profilerowlayout, profileList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String profileDetailRow = profileList.get(position);
                View row = null;
                if (profileDetailRow.startsWith("delimiter")) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.contactsectionheader, parent, false);
                    row.setOnClickListener(null);
                    row.setOnLongClickListener(null);
                    row.setLongClickable(false);
                    final TextView sectionView = (TextView) row.findViewById(R.id.list_item_section_text);
                    String sectionTitle = getString(R.string.login_information);
                    sectionView.setText(profileDetailRow.equals("delimiter-server") ? getString(R.string.server_information) : sectionTitle);
                } else {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.profilerowlayout, parent, false);
                    if (profileDetailRow != null) {
                        TextView label1 = (TextView) row.findViewById(R.id.profileRowLabel);
                        label1.setWidth(60);
                        label1.setText(profileDetailRow.substring(0, profileDetailRow.indexOf(".")));
                        TextView value = (TextView) row.findViewById(R.id.profileRowValue);
                        value.setText(profileDetailRow.substring(profileDetailRow.indexOf(".") + 1));
                        boolean bClickable = false;
                        if ((profileDetailRow.substring(0, profileDetailRow.indexOf(".")).equals(getString(R.string.showas))) ||
                                profileDetailRow.substring(0, profileDetailRow.indexOf(".")).equals(getString(R.string.emergency_numbers)))
                            bClickable = true;
                        if (!bClickable) {
                            row.setEnabled(false);
                            row.setClickable(true);
                        }
                    }
                }

                return row;
            }
        };
        profileListView.setAdapter(profileArrayAdapter);

        profileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                final TextView profileAttribute = (TextView) v.findViewById(R.id.profileRowLabel);
                final String attributeTitle = profileAttribute.getText().toString();
                // The stored display mode maps to a dialog index: "userName" gives 0,
                // "businessPhone" gives 1, "businessPhone@domain" gives 2, and anything else falls
                // back to 0.
                int selection = 1;
                if (attributeTitle.equals(getString(R.string.showas))) {
                    CharSequence[] items = new CharSequence[3];
                    // The three choices preview how each mode would look: the trimmed first and
                    // last name, the business phone, and the business phone joined to the server
                    // domain with '@'.
                    items[0] = (UserInfo.getFirstName() + " " + UserInfo.getLastName()).trim();
                    items[1] = UserInfo.getBusinessPhone();
                    items[2] = UserInfo.getBusinessPhone() + "@" + ServerInfo.getDomainName();

                    String displayAs = UserInfo.getDisplayNameAs();
                    if (displayAs.equals("userName"))
                        selection = 0;
                    else if (displayAs.equals("businessPhone"))
                        selection = 1;
                    else if (displayAs.equals("businessPhone@domain"))
                        selection = 2;
                    else
                        selection = 0;

                    AlertDialog.Builder showAsDialog = new AlertDialog.Builder(getActivity());
                    showAsDialog.setTitle(MobileClientApp.getInstance().getResources().getString(R.string.showas));
                    showAsDialog.setSingleChoiceItems(items, selection, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // The chosen index is stored back as the matching mode string and
                            // persisted. The page is then rebuilt so that the "show as" row
                            // displays the new value.
                            switch (item) {
                                case 0:
                                    UserInfo.setDisplayNameAs("userName");
                                    break;
                                case 1:
                                    UserInfo.setDisplayNameAs("businessPhone");
                                    break;
                                case 2:
                                    UserInfo.setDisplayNameAs("businessPhone@domain");
                                    break;
                                default:
                                    UserInfo.setDisplayNameAs("");
                                    break;
                            }
                            UserInfo.makePersistant();
                            displayUserInfo();
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog = showAsDialog.create();
                    dialog.show();
                } else if (attributeTitle.equals(getString(R.string.emergency_numbers))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.emergency_numbers);
                    builder.setMessage(R.string.emergency_numbers_desc);
                    builder.setPositiveButton(R.string.alert_ok, null);
                    builder.setCancelable(true);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
        // With a contact that has a picture, the cached bitmap is shown and a refresh is requested
        // only if it is stale, the network is available and the app is attached. With no contact,
        // a placeholder is shown and the user's own picture is requested. A contact without a
        // picture leaves the image unchanged.
        if (isActivityActive) {
            if (contact != null && contact.hasPicture()) {
                bitmap = contact.getImageBitmap();
                if (!contact.isPictureUpToDate() && UserInfo.isNetworkAvailable(MobileClientApp.getInstance()) && MobileClientApp.getAppStateMachine().isAttached())
                    MobileClientApp.sPalService.palReadUserPicture(contact.bookId, new PalServiceListener());
            } else {
                if (contact == null) {
                    bitmap = Data.getContactImageStore().getBitmap("_BOOKID_OWN_DUMMY");
                    if (UserInfo.isNetworkAvailable(MobileClientApp.getInstance()) && MobileClientApp.getAppStateMachine().isAttached()) {
                        MobileClientApp.sPalService.palReadOwnUserPicture(new PalServiceListener());
                    }
                    ClientLog.d(LOG_TAG, "Contact not found: read own user picture");
                }
            }
        }
        if (bitmap != null) {
            mImageView.setImageBitmap(bitmap);
        }

    }// displayUserInfo

    /**
     * Draws the VoIP account page into the same list: the provider header first, then the account
     * rows. It runs from onResume in account mode, after a saved edit and after a numbering plan
     * toggle.
     */
    private void displayUserAccountPage() {
        ClientLog.d(LOG_TAG, "Inside displayUserAccount");

        //Show icon if available
        ImageView ProviderLogo = (ImageView) getView().findViewById(R.id.providerLogo);
        TextView selectedProviderName = (TextView) getView().findViewById(R.id.selectedProviderName);
        // The logo is downloaded only when no cached bitmap exists and a provider icon URL is
        // stored. The provider name is shown meanwhile and hidden again by DownloadIconTask on
        // success. With neither a URL nor a name, the provider block is hidden.
        if (Profile.providerLogoBitmap != null) {
            ProviderLogo.setImageBitmap(Profile.providerLogoBitmap);
            ProviderLogo.setVisibility(View.VISIBLE);
        } else {
            selectedProviderName.setVisibility(View.VISIBLE);
            selectedProviderName.setText(getProviderName());

            if (!getProviderIconUrl().equals("")) {
                mDownloadIconTask = new DownloadIconTask().execute(new String[]{getProviderIconUrl()});
            } else if (getProviderName().equals("")) {
                final LinearLayout ProviderInfoLayout = (LinearLayout) getView().findViewById(R.id.providerInfoLayout);
                ProviderInfoLayout.setVisibility(View.GONE);
            }
        }
        ListView profileListView = getListView();
        // The list is disabled while profileList is cleared and refilled, and re-enabled once the
        // new adapter is installed.
        profileListView.setEnabled(false);
        profileList.clear();

        // Rows are the plain resource labels, and headers are "delimiter" plus a section title.
        // The domain row is left out when the domain is marked hidden, so the row count varies
        // with that flag.
        profileList.add(getString(R.string.voip_account_enabled));
        profileList.add("delimiter" + getString(R.string.user_account));
        profileList.add(getString(R.string.voip_display_name));
        profileList.add(getString(R.string.voip_user));
        profileList.add(getString(R.string.voip_password));
        if (!isHidden("domain"))
            profileList.add(getString(R.string.voip_domain));
        profileList.add("delimiter" + getString(R.string.voip_advanced));
        profileList.add(getString(R.string.voip_account_advanced_sip));
        profileList.add(getString(R.string.voip_account_advanced_numbering_plan));

        profileArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.voipaccountrowlayout, profileList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String accountDetailRow = profileList.get(position);
                View row = null;
                // Any row whose text contains "delimiter" becomes a header. Its title is the text
                // after the first nine characters, the length of "delimiter", so
                // "delimiterAdvanced" shows "Advanced".
                if (accountDetailRow.contains("delimiter")) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.contactsectionheader, parent, false);
                    row.setOnClickListener(null);
                    row.setOnLongClickListener(null);
                    row.setLongClickable(false);
                    final TextView sectionView = (TextView) row.findViewById(R.id.list_item_section_text);
                    sectionView.setText(accountDetailRow.substring(9, accountDetailRow.length()));
                } else {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.voipaccountrowlayout, parent, false);
                    if (accountDetailRow != null) {
                        final TextView profileAttribute = (TextView) row.findViewById(R.id.voipAccountItem);
                        final TextView profileAttributeValue = (TextView) row.findViewById(R.id.voipAccountItemValue);
                        final ToggleButton tbutton = (ToggleButton) row.findViewById(R.id.toggleButton1);
                        final CompoundButton toggle = (android.widget.CompoundButton) row.findViewById(R.id.toggleButton2);

                        profileAttribute.setText(accountDetailRow);

                        // The enable row keeps a reference in statusView for later status updates.
                        // API 14 and above shows toggleButton2 with a listener. Older versions
                        // show toggleButton1 and rely on onItemClick for changes.
                        if (accountDetailRow.equals(getString(R.string.voip_account_enabled))) {
                            statusView = row;
                            if (Build.VERSION.SDK_INT >= 14) {
                                toggle.setVisibility(View.VISIBLE);
                                toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        ClientLog.d(LOG_TAG, "bIsReallySwipped: " + bIsReallySwipped);
                                        ClientLog.d(LOG_TAG, "bChangeFlag: " + bChangeFlag);


                                        setVoIPAccountStatus(isChecked);
                                        if (bChangeFlag && bIsReallySwipped) {
                                            ClientLog.d(LOG_TAG, "isChecked: " + isChecked);
                                            if (isChecked) {
                                                enableVoipAccount();
                                                updateVoipStatusView(getString(R.string.voip_account_reg_status2), true);
                                            } else {
                                                disableVoIPAccount();
                                                updateVoipStatusView(getString(R.string.voip_account_reg_status1), false);
                                            }
                                        }
                                        bIsReallySwipped = true;
                                    }
                                });
                            } else
                                tbutton.setVisibility(View.VISIBLE);

                            // Initial state: disabled gives reg_status1. When enabled, a
                            // registration reported by MobileClientApp gives reg_status3, a
                            // non-empty VoipPalEng.resultErrorCode gives reg_status1 with that
                            // code, and otherwise reg_status2. bIsReallySwipped is cleared before
                            // checking so that the listener only stores the status.
                            if (isReadytoEnableVoipAccount()) {
                                boolean isVoIPAccEnabled = getVoIPAccountStatus();
                                if (Build.VERSION.SDK_INT >= 14) {
                                    if (isVoIPAccEnabled) bIsReallySwipped = false;
                                    else bIsReallySwipped = true;
                                    toggle.setChecked(isVoIPAccEnabled);
                                } else {
                                    tbutton.setChecked(isVoIPAccEnabled);
                                }
                                if (!isVoIPAccEnabled)
                                    updateVoipStatusView(getString(R.string.voip_account_reg_status1), false);
                                else {
                                    if (MobileClientApp.getVoIPRegistrationStatus()) {
                                        updateVoipStatusView(getString(R.string.voip_account_reg_status3), true);
                                    } else if (!VoipPalEng.resultErrorCode.equals("")) {
                                        updateVoipStatusView(getString(R.string.voip_account_reg_status1), VoipPalEng.resultErrorCode);
                                    } else
                                        updateVoipStatusView(getString(R.string.voip_account_reg_status2), true);
                                }
                            } else {
                                // When the account cannot be enabled, the row is greyed out, its
                                // toggle is forced off and made unclickable, and reg_status1 is
                                // shown.
                                row.setOnClickListener(null);
                                row.setOnLongClickListener(null);
                                row.setLongClickable(false);
                                row.setEnabled(false);
                                row.setFocusable(false);
                                row.setClickable(true);
                                row.setBackgroundResource(R.color.table_border);
                                if (Build.VERSION.SDK_INT >= 14) {
                                    toggle.setClickable(false);
                                    toggle.setChecked(false);
                                } else
                                    tbutton.setChecked(false);
                                updateVoipStatusView(getString(R.string.voip_account_reg_status1), false);
                            }
                        } else if (accountDetailRow.equals(getString(R.string.voip_display_name))) {
                            // An empty display name shows the "optional" placeholder in grey.
                            // onItemClick turns that placeholder back into "" before opening the
                            // edit dialog, so the placeholder is never saved.
                            String displayName = getActivity().getSharedPreferences(VOIP_ACCOUNT_PREF, 0).getString(KEY_VOIP_DISPLAY_NAME, "");
                            if (displayName.equals("")) {
                                displayName = getString(R.string.voip_account_optional);
                                profileAttributeValue.setTextColor(ContextCompat.getColor(MobileClientApp.getInstance(), R.color.grey1));
                            }
                            profileAttributeValue.setText(displayName);
                        } else if (accountDetailRow.equals(getString(R.string.voip_user))) {
                            profileAttributeValue.setText(getActivity().getSharedPreferences(VOIP_ACCOUNT_PREF, 0).getString(KEY_VOIP_USER, ""));
                        } else if (accountDetailRow.equals(getString(R.string.voip_password))) {
                            profileAttributeValue.setText(getActivity().getSharedPreferences(VOIP_ACCOUNT_PREF, 0).getString(KEY_VOIP_PASSWORD, ""));
                            // The password input type masks the stored password in the row, unlike
                            // the profile page, which masks it with asterisks.
                            profileAttributeValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        } else if (accountDetailRow.equals(getString(R.string.voip_domain))) {
                            profileAttributeValue.setText(getActivity().getSharedPreferences(VOIP_ACCOUNT_PREF, 0).getString(KEY_VOIP_DOMAIN, ""));
                            if (!isOverritable("domain"))
                                row.setClickable(true);
                        } else if (accountDetailRow.equals(getString(R.string.voip_account_advanced_sip))) {
                            profileAttributeValue.setVisibility(View.GONE);
                        } else if (accountDetailRow.equals(getString(R.string.voip_account_advanced_numbering_plan))) {
                            profileAttributeValue.setVisibility(View.GONE);
                            final boolean bCurrentNumberingPlanStatus = getNumberingPlanStatus();
                            ClientLog.v(LOG_TAG, "Numbering plan previous Status : " + bCurrentNumberingPlanStatus);

                            if (Build.VERSION.SDK_INT >= 14) {
                                toggle.setVisibility(View.VISIBLE);
                                // setChecked runs before the listener is attached. On the freshly
                                // inflated row this initial state therefore does not fire the
                                // listener, which would otherwise flip the stored value.
                                toggle.setChecked(bCurrentNumberingPlanStatus);
                                toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                        boolean bCurrentNumberingPlanStatus = getNumberingPlanStatus();
                                        // The new state comes from the stored value, not from
                                        // isChecked: a stored false becomes true on any toggle
                                        // change. The account is then disabled if enabled, and the
                                        // page is redrawn with the new value.
                                        boolean bNewNumberingPlanStatus = bCurrentNumberingPlanStatus ? false : true;
                                        ClientLog.v(LOG_TAG, "Setting numbering plan status to: "
                                                + bNewNumberingPlanStatus);
                                        setNumberingPlanStatus(bNewNumberingPlanStatus);

                                        if (Profile.isReadytoEnableVoipAccount()) {
                                            if (Profile.getVoIPAccountStatus()) {
                                                ClientLog.i(LOG_TAG, "Disabling VoIP Account");
                                                profile.disableVoIPAccount();
                                            }

                                            ModuleManager.getModuleManager().getVoipInterface();

                                            ClientLog.v(LOG_TAG, "Detaching User and attaching with new values");
                                            displayUserAccountPage();
                                        }
                                    }
                                });
                            } else {
                                tbutton.setVisibility(View.VISIBLE);
                                tbutton.setClickable(true);

                                tbutton.setChecked(bCurrentNumberingPlanStatus);
                                tbutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                        // The same toggle rule as the newer-API branch. This
                                        // branch also stores the account as disabled and marks the
                                        // credentials as changed before redrawing the page.
                                        boolean bCurrentNumberingPlanStatus = getNumberingPlanStatus();
                                        boolean bNewNumberingPlanStatus = bCurrentNumberingPlanStatus ? false : true;
                                        ClientLog.v(LOG_TAG, "Setting numbering plan status to: "
                                                + bNewNumberingPlanStatus);
                                        setNumberingPlanStatus(bNewNumberingPlanStatus);

                                        if (Profile.isReadytoEnableVoipAccount()) {

                                            if (Profile.getVoIPAccountStatus()) {
                                                ClientLog.i(LOG_TAG, "Disabling VoIP Account");
                                                profile.disableVoIPAccount();
                                                profile.setVoIPAccountStatus(false);
                                            }
                                            // Marks the credentials as changed; the next
                                            // enableVoipAccount clears this flag and starts the
                                            // monitor again.
                                            bVoIPAccountCredentialsChanged = true;
                                            displayUserAccountPage();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
                return row;
            }
        };

        profileListView.setAdapter(profileArrayAdapter);
        profileListView.setEnabled(true);

        profileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View v, int position, long id) {
                final TextView profileAttribute = (TextView) v.findViewById(R.id.voipAccountItem);
                final TextView profileAttributeValue = (TextView) v.findViewById(R.id.voipAccountItemValue);
                final String attributeTitle = profileAttribute.getText().toString();
                final String attributeValue = profileAttributeValue.getText().toString();
                final ToggleButton tbutton = (ToggleButton) v.findViewById(R.id.toggleButton1);
                final CompoundButton toggle = (CompoundButton) v.findViewById(R.id.toggleButton2);

                ClientLog.d(LOG_TAG, "onItemClick " + attributeTitle);
                // Cleared first so that the programmatic setChecked below does not make the toggle
                // listener enable the account a second time.
                bIsReallySwipped = false;

                if (attributeTitle.equals(getString(R.string.voip_account_enabled))) {
                    boolean bIsEnabled = getVoIPAccountStatus();
                    ClientLog.v(LOG_TAG, "VoIP Account previous Status : " + bIsEnabled);
                    // The stored status is inverted, the account is enabled or disabled to match,
                    // and the status is saved. The toggle matching the API level is then set, so
                    // the row agrees with the stored value.
                    bIsEnabled = bIsEnabled ? false : true;

                    if (bIsEnabled) {
                        enableVoipAccount();
                        updateVoipStatusView(getString(R.string.voip_account_reg_status2), true);
                    } else {
                        disableVoIPAccount();
                        updateVoipStatusView(getString(R.string.voip_account_reg_status1), false);
                    }
                    setVoIPAccountStatus(bIsEnabled);
                    if (Build.VERSION.SDK_INT >= 14) {
                        if (bIsEnabled) bIsReallySwipped = false;
                        else bIsReallySwipped = true;
                        toggle.setChecked(bIsEnabled);
                    } else
                        tbutton.setChecked(bIsEnabled);
                } else if (attributeTitle.equals(getString(R.string.voip_account_advanced_sip))) {
                    ClientLog.v(LOG_TAG, "Clicked on SIP");
                    // Both advanced rows open a separate settings activity through Home's instance
                    // with FLAG_ACTIVITY_CLEAR_TOP, so an existing instance of that activity is
                    // brought back rather than stacked.
                    Intent sipSettingIntent = new Intent(Home.getInstance(), SipSettings.class);
                    sipSettingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Home.getInstance().startActivity(sipSettingIntent);
                } else if (attributeTitle.equals(getString(R.string.voip_account_advanced_numbering_plan))) {
                    ClientLog.v(LOG_TAG, "Clicked on numbering plan");
                    Intent numbeplanIntent = new Intent(Home.getInstance(), NumberingPlan.class);
                    numbeplanIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Home.getInstance().startActivity(numbeplanIntent);
                } else {
                    // Every other row opens an edit dialog prefilled with the row's current value.
                    // The grey placeholder is mapped back to an empty string first.
                    String updateString = "";

                    if (attributeValue.equals(getString(R.string.voip_account_optional)))
                        updateString = "";
                    else
                        updateString = attributeValue;

                    // The dialog is kept in a field because the input's focus listener, set up
                    // inside createAlertBox, reaches its window through this field once it is
                    // shown.
                    voipAccountAlertDialog = createAlertBox(attributeTitle, updateString, profileAttributeValue);
                    voipAccountAlertDialog.show();
                }
            }
        });
    }

    /**
     * Runs on DownloadIconTask's worker thread and fills the static providerLogoBitmap. It returns
     * false on a malformed URL, an I/O error or any other exception. It returns true even when
     * decodeStream cannot decode the data and yields null, which is why onPostExecute checks the
     * bitmap as well.
     */
    boolean downloadProviderIcon(String iconUrl) {
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(iconUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            // Both the connect and read timeouts are 60000 ms, so a stalled server holds the
            // worker for up to a minute per phase.
            urlConnection.setConnectTimeout(60000);
            urlConnection.setReadTimeout(60000);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.connect();
            providerLogoBitmap = BitmapFactory.decodeStream(urlConnection.getInputStream());

        } catch (final MalformedURLException e) {
            e.printStackTrace();
            ClientLog.e(LOG_TAG, "downloadProviderLogo: MalformedURLException() : providers XML download failed!!");
            return false;
        } catch (final IOException e) {
            e.printStackTrace();
            ClientLog.e(LOG_TAG, "downloadProviderLogo: IOException() : providers XML  download failed!!");
            return false;
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "Error in downloadProviderLogo() " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Needs an attached activity for getActivity(). apply() writes asynchronously, but the
     * in-memory preferences already hold the new value when it returns.
     */
    public void setVoIPAccountStatus(boolean value) {
        SharedPreferences voipSharedPreference = getActivity().getSharedPreferences(VOIP_ACCOUNT_PREF, 0);
        SharedPreferences.Editor editor = voipSharedPreference.edit();
        editor.putBoolean(KEY_VOIP_ACCOUNT_STATUS, value);
        editor.apply();
    }

    public static boolean getVoIPAccountStatus() {
        return true;
    }

    public static String getSipRegistrationInterval() {
        // The interval is a string of seconds, as in the "600" default returned when nothing is
        // stored. Callers must parse it themselves.
        String interval = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, Context.MODE_PRIVATE).getString(KEY_VOIP_REG_EXPIRY, VOIP_REG_EXPIRY_DEFAULT);
        return interval;
    }

    public static String getSipTransportProtocol() {
        // Defaults to "udp" when unset, which is also the value deleteCurrentAccount stores.
        String protocol = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, Context.MODE_PRIVATE).getString(KEY_VOIP_TRANSPORT, "udp");
        return protocol;
    }

    public static String getCountryCode() {
        // These numbering-plan getters return "" when a value was never saved, so callers must
        // treat empty as "not configured".
        String value = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, Context.MODE_PRIVATE).getString(KEY_VOIP_COUNTRY_CODE, "");
        return value;
    }

    public static String getAreaCode() {
        String value = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, Context.MODE_PRIVATE).getString(KEY_VOIP_AREA_CODE, "");
        return value;
    }

    public static String getNationalprefix() {
        String prefix = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, Context.MODE_PRIVATE).getString(KEY_VOIP_NATIONAL_PREFIX, "");
        return prefix;
    }

    public static String getInternationalprefix() {
        String prefix = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, Context.MODE_PRIVATE).getString(KEY_VOIP_INTERNATIONAL_PREFIX, "");
        return prefix;
    }

    public static String getOutsideLineNumber() {
        String outsideLineNumber = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, Context.MODE_PRIVATE).getString(KEY_VOIP_OUTSIDE_LINE, "");
        return outsideLineNumber;
    }


    public static String getExtensionNumberLength() {
        String ExtNumLength = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, Context.MODE_PRIVATE).getString(KEY_VOIP_EXT_NUM_LENGTH, "");
        return ExtNumLength;
    }


    public String getProviderIconUrl() {
        String proivderIconUrl = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, Context.MODE_PRIVATE).getString(KEY_VOIP_PROVIDER_ICON_URL, "");
        return proivderIconUrl;
    }

    public String getProviderName() {
        String providerName = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, Context.MODE_PRIVATE).getString(KEY_VOIP_PROVIDER_NAME, "");
        return providerName;
    }

    public static boolean getNumberingPlanStatus() {
        boolean status = false;
        // Defaults to false, so the numbering plan counts as off until a toggle stores true.
        status = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, Context.MODE_PRIVATE).getBoolean(KEY_VOIP_NUMBERING_PLAN_STATUS, false);
        return status;
    }

    public static void setNumberingPlanStatus(boolean bStatus) {
        SharedPreferences voipSharedPreference = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, 0);
        SharedPreferences.Editor editor = voipSharedPreference.edit();
        editor.putBoolean(KEY_VOIP_NUMBERING_PLAN_STATUS, bStatus);
        editor.apply();
    }

    public static void setSipTransportProtocol(String protocolString) {
        SharedPreferences voipSharedPreference = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, 0);
        SharedPreferences.Editor editor = voipSharedPreference.edit();
        editor.putString(KEY_VOIP_TRANSPORT, protocolString);
        editor.apply();
    }

    public static boolean isVoipProfileEmpty() {
        boolean bStatus = true;
        // Reads as true until saveVoipAccountItem stores anything, whichever key it saves.
        bStatus = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, Context.MODE_PRIVATE).getBoolean(KEY_VOIP_PROFILE_EMPTY, true);
        return bStatus;
    }

    public static boolean isReadytoEnableVoipAccount() {
        return true;
    }

    /**
     * Clears the flag of changed credentials. When attached, the monitor starts if the network
     * suits VoIP and stops if it does not. When not attached, nothing else happens.
     */
    protected void enableVoipAccount() {
        ClientLog.v(LOG_TAG, "inside enableVoipAccount: MobileClientApp.bAttached : " + MobileClientApp.getAppStateMachine().isAttached());
        ClientLog.v(LOG_TAG, "inside enableVoipAccount: bVoIPAccountCredentialsChanged:" + bVoIPAccountCredentialsChanged);

        VoipInterface voipInterface = ModuleManager.getModuleManager().getVoipInterface();

        if (bVoIPAccountCredentialsChanged) {
            ClientLog.v(LOG_TAG, "Detaching User and attaching with new values");
            bVoIPAccountCredentialsChanged = false;
        }
        if (MobileClientApp.getAppStateMachine().isAttached()) {
            if (MobileClientApp.isNetworkStateValidForVoIP()) {
                ClientLog.v(LOG_TAG, " startVoipMonitor");
                voipInterface.startVoipMonitor();
            } else {
                ClientLog.e(LOG_TAG, "Network unavailable!!");
                ClientLog.v(LOG_TAG, " stopVoipMonitor");
                voipInterface.stopVoipMonitor();
            }
        }
    }

    /**
     * Stops the monitor unconditionally, attached or not. It does not change the stored account
     * status, so callers that disable the account also call setVoIPAccountStatus(false).
     */
    public void disableVoIPAccount() {
        VoipInterface voipInterface = ModuleManager.getModuleManager().getVoipInterface();
        ClientLog.v(LOG_TAG, "Calling stopVoipMonitor");
        voipInterface.stopVoipMonitor();
    }

    /**
     * Builds, but does not show, an edit dialog for one account item. The title doubles as the key
     * passed to saveVoipAccountItem, so it must equal one of the resource labels that method
     * compares against.
     */
    private AlertDialog createAlertBox(final String dialogTitle,
                                       final String oldValue, final TextView voipAccountElementValueTextView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(dialogTitle);
        final EditText inputText = new EditText(getActivity());
        inputText.setText(oldValue);
        inputText.setSingleLine(true);
        inputText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The password title masks input and the registration expiry title allows digits only.
        // Every other item gets plain single-line text.
        if (dialogTitle.equals(getString(R.string.voip_password)))
            inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (dialogTitle.equals(getString(R.string.voip_registration_expiry)))
            inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Puts the cursor after the prefilled value so that typing appends to it.
        inputText.setSelection(inputText.getText().length());
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only a hardware Enter key event hides the keyboard. Returning false leaves the
                // IME action to the default handling.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return false;
            }
        });
        inputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The dialog reference is read when focus arrives, which is after show(), so
                // voipAccountAlertDialog has already been assigned by then.
                if (hasFocus)
                    voipAccountAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        builder.setView(inputText);

        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newValue = inputText.getEditableText().toString();
                // The comparison uses the untrimmed text. "abc " against "abc" counts as a change
                // even though saveVoipAccountItem stores the trimmed "abc". An unchanged value
                // closes the dialog without saving or redrawing.
                if (!newValue.equals(oldValue)) {
                    ClientLog.d(LOG_TAG, "Saving new value");
                    saveVoipAccountItem(dialogTitle, newValue);

                    if (isReadytoEnableVoipAccount()) {
                        // Only user, password and domain count as credentials. Changing one takes
                        // the account down until the next enable starts the monitor again.
                        if (dialogTitle.equals(getString(R.string.voip_user)) ||
                                dialogTitle.equals(getString(R.string.voip_password)) ||
                                dialogTitle.equals(getString(R.string.voip_domain))) {

                            if (Profile.getVoIPAccountStatus()) {
                                ClientLog.i(LOG_TAG, "Disabling VoIP Account");
                                disableVoIPAccount();
                                setVoIPAccountStatus(false);
                            }
                            bVoIPAccountCredentialsChanged = true;
                        }
                    }
                    // The title is reset and the page rebuilt so that the edited row shows the
                    // saved value.
                    getActivity().setTitle(getString(R.string.title_account));
                    displayUserAccountPage();
                }
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ClientLog.d(LOG_TAG, "Clicked on Cancel :" + oldValue);
                // Canceled.
            }
        });

        AlertDialog dialog = builder.create();
        return dialog;
    }

    /**
     * The key is a resource label shown on screen or one of the literal keys "ICON_URL" and
     * "PROVIDER_NAME". A key matching none of them only clears the profile-empty flag. Static, so
     * other screens can save without a fragment.
     */
    public static void saveVoipAccountItem(String key, String value) {
        if (Profile.isVoipProfileEmpty()) {
            SharedPreferences voipSharedPreference = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, 0);
            SharedPreferences.Editor editor = voipSharedPreference.edit();
            editor.putBoolean(KEY_VOIP_PROFILE_EMPTY, false);
            editor.apply();
        }
        // Non-empty values are trimmed before any branch stores them: "  user " is saved as
        // "user".
        if (!value.equals(""))
            value = value.trim();
        if (key.equals(MobileClientApp.getInstance().getString(R.string.voip_display_name))) {
            ClientLog.v(LOG_TAG, "voip_display_name :" + value);
            SharedPreferences voipSharedPreference = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, 0);
            SharedPreferences.Editor editor = voipSharedPreference.edit();
            editor.putString(KEY_VOIP_DISPLAY_NAME, value);
            editor.apply();

        } else if (key.equals(MobileClientApp.getInstance().getString(R.string.voip_user))) {
            ClientLog.v(LOG_TAG, "voip_user :" + value);
            SharedPreferences voipSharedPreference = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, 0);
            SharedPreferences.Editor editor = voipSharedPreference.edit();
            editor.putString(KEY_VOIP_USER, value);
            editor.apply();
            // The SIP URI is rebuilt only when a domain is known. Otherwise the user name is
            // stored alone.
            if (ServerInfo.getDomainName().length() > 0)
                UserInfo.setSipUri(value + "@" + ServerInfo.getDomainName());

        } else if (key.equals(MobileClientApp.getInstance().getString(R.string.voip_password))) {
            SharedPreferences voipSharedPreference = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, 0);
            SharedPreferences.Editor editor = voipSharedPreference.edit();
            editor.putString(KEY_VOIP_PASSWORD, value);
            editor.apply();
            UserInfo.setPassword(value);

        } else if (key.equals(MobileClientApp.getInstance().getString(R.string.voip_domain))) {
            ClientLog.v(LOG_TAG, "voip_domain :" + value);
            SharedPreferences voipSharedPreference = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, 0);
            SharedPreferences.Editor editor = voipSharedPreference.edit();
            editor.putString(KEY_VOIP_DOMAIN, value);
            // The domain goes into ServerInfo as well as into preferences. The SIP URI keeps its
            // user and takes the new domain. The SIP proxy host follows the domain only while no
            // outgoing proxy host is stored.
            ServerInfo.setDomainName(value);
            editor.apply();
            if (!UserInfo.getSipUserFromSipUri().equals(""))
                UserInfo.setSipUri(UserInfo.getSipUserFromSipUri() + "@" + ServerInfo.getDomainName());
            String outPoxyHost = voipSharedPreference.getString(KEY_VOIP_OUT_PROXY_HOST, "");

            if (outPoxyHost.equals("")) { //If no Outgoing Proxy is set, it will be set with Domain.
                ClientLog.v(LOG_TAG, "No Outgoing proxy is set. Using domain!!!!");
                ServerInfo.setSipProxyHost(value);
            }

            if (!UserInfo.getSipUserFromSipUri().equals(""))
                UserInfo.setSipUri(UserInfo.getSipUserFromSipUri() + "@" + ServerInfo.getDomainName());

        } else if (key.equals(MobileClientApp.getInstance().getString(R.string.voip_outgoing_proxy))) {
            String outPoxyHost = "";
            String outPoxyPort = "";
            ClientLog.v(LOG_TAG, "voip_outgoing_proxy :" + value);
            // The value is split at its last colon: "proxy:5070" gives host "proxy" and port
            // "5070", "a:b:5061" gives "a:b" and "5061", and with no colon the port is empty. An
            // empty host falls back to the stored domain, while the port is always pushed, empty
            // included.
            if (value.equals("")) {
                outPoxyHost = "";
                outPoxyPort = "";
            } else if (!value.contains(":")) {
                outPoxyHost = value;
                outPoxyPort = "";
            } else {
                outPoxyHost = value.substring(0, value.lastIndexOf(":"));
                outPoxyPort = value.substring(value.lastIndexOf(":") + 1, value.length());
            }
            ClientLog.v(LOG_TAG, "outPoxyHost :" + outPoxyHost);
            ClientLog.v(LOG_TAG, "outPoxyPort :" + outPoxyPort);
            SharedPreferences voipSharedPreference = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, 0);
            SharedPreferences.Editor editor = voipSharedPreference.edit();
            editor.putString(KEY_VOIP_OUT_PROXY_HOST, outPoxyHost);
            editor.putString(KEY_VOIP_OUT_PROXY_PORT, outPoxyPort);
            editor.apply();

            if (!outPoxyHost.equals(""))
                ServerInfo.setSipProxyHost(outPoxyHost);
            else {
                String domain = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, 0).getString(KEY_VOIP_DOMAIN, "");
                if (!domain.equals(""))
                    ServerInfo.setSipProxyHost(domain);    //If no Outgoing Proxy is set, it will be set with Domain.
            }

            ServerInfo.setSipProxyPort(outPoxyPort);

        } else if (key.equals(MobileClientApp.getInstance().getString(R.string.voip_stun_server))) {
            String stunServer = "";
            String stunServerPort = "";
            ClientLog.v(LOG_TAG, "voip_stun_server :" + value);
            // Split the same way as the outgoing proxy, but ServerInfo is updated only for
            // non-empty parts. Clearing the STUN server empties the preferences and leaves the
            // previous ServerInfo host and port in place.
            if (value.equals("")) {
                stunServer = "";
                stunServerPort = "";
            } else if (!value.contains(":")) {
                stunServer = value;
                stunServerPort = "";
            } else {
                stunServer = value.substring(0, value.lastIndexOf(":"));
                stunServerPort = value.substring(value.lastIndexOf(":") + 1, value.length());
            }
            ClientLog.v(LOG_TAG, "stunServer :" + stunServer);
            ClientLog.v(LOG_TAG, "stunServerPort :" + stunServerPort);
            SharedPreferences voipSharedPreference = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, 0);
            SharedPreferences.Editor editor = voipSharedPreference.edit();
            editor.putString(KEY_VOIP_STUN_SERVER_HOST, stunServer);
            editor.putString(KEY_VOIP_STUN_SERVER_PORT, stunServerPort);
            editor.apply();

            if (!stunServer.equals(""))
                ServerInfo.setStunServerHost(stunServer);

            if (!stunServerPort.equals(""))
                ServerInfo.setStunServerPort(stunServerPort);

        } else if (key.equals(MobileClientApp.getInstance().getString(R.string.voip_authentication_name))) {
            ClientLog.v(LOG_TAG, "voip_authentication_name :" + value);
            SharedPreferences voipSharedPreference = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, 0);
            SharedPreferences.Editor editor = voipSharedPreference.edit();
            editor.putString(KEY_VOIP_AUT_NAME, value);
            editor.apply();
        } else if (key.equals(MobileClientApp.getInstance().getString(R.string.voip_registration_expiry))) {
            ClientLog.v(LOG_TAG, "voip_registration_expiry :" + value);
            SharedPreferences voipSharedPreference = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, 0);
            SharedPreferences.Editor editor = voipSharedPreference.edit();
            // A blank expiry is stored as the default "600" instead of an empty string.
            editor.putString(KEY_VOIP_REG_EXPIRY, value.trim().equals("") ? VOIP_REG_EXPIRY_DEFAULT : value);
            editor.apply();
        } else if (key.equals(MobileClientApp.getInstance().getString(R.string.voip_account_numplan_countrycode))) {
            ClientLog.v(LOG_TAG, "voip_account_numplan_countrycode :" + value);
            SharedPreferences voipSharedPreference = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, 0);
            SharedPreferences.Editor editor = voipSharedPreference.edit();
            editor.putString(KEY_VOIP_COUNTRY_CODE, value);
            editor.apply();
        } else if (key.equals(MobileClientApp.getInstance().getString(R.string.voip_account_numplan_areacode))) {
            ClientLog.v(LOG_TAG, "voip_account_numplan_areacode :" + value);
            SharedPreferences voipSharedPreference = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, 0);
            SharedPreferences.Editor editor = voipSharedPreference.edit();
            editor.putString(KEY_VOIP_AREA_CODE, value);
            editor.apply();
        } else if (key.equals(MobileClientApp.getInstance().getString(R.string.voip_account_numplan_outsideline))) {
            ClientLog.v(LOG_TAG, "voip_account_numplan_outsideline :" + value);
            SharedPreferences voipSharedPreference = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, 0);
            SharedPreferences.Editor editor = voipSharedPreference.edit();
            editor.putString(KEY_VOIP_OUTSIDE_LINE, value);
            editor.apply();
        } else if (key.equals(MobileClientApp.getInstance().getString(R.string.voip_account_numplan_exten_length))) {
            ClientLog.v(LOG_TAG, "voip_account_numplan_exten_length :" + value);
            SharedPreferences voipSharedPreference = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, 0);
            SharedPreferences.Editor editor = voipSharedPreference.edit();
            editor.putString(KEY_VOIP_EXT_NUM_LENGTH, value);
            editor.apply();
        } else if (key.equals(MobileClientApp.getInstance().getString(R.string.voip_account_numplan_nationalprefix))) {
            ClientLog.v(LOG_TAG, "voip_account_numplan_nationalprefix :" + value);
            SharedPreferences voipSharedPreference = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, 0);
            SharedPreferences.Editor editor = voipSharedPreference.edit();
            editor.putString(KEY_VOIP_NATIONAL_PREFIX, value);
            editor.apply();
        } else if (key.equals(MobileClientApp.getInstance().getString(R.string.voip_account_numplan_internationalprefix))) {
            ClientLog.v(LOG_TAG, "voip_account_numplan_internationalprefix :" + value);
            SharedPreferences voipSharedPreference = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, 0);
            SharedPreferences.Editor editor = voipSharedPreference.edit();
            editor.putString(KEY_VOIP_INTERNATIONAL_PREFIX, value);
            editor.apply();
        } else if (key.equals("ICON_URL")) {
            ClientLog.v(LOG_TAG, "IconURL");
            SharedPreferences voipSharedPreference = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, 0);
            SharedPreferences.Editor editor = voipSharedPreference.edit();
            editor.putString(KEY_VOIP_PROVIDER_ICON_URL, value);
            editor.apply();
        } else if (key.equals("PROVIDER_NAME")) {
            ClientLog.v(LOG_TAG, "PROVIDER_NAME");
            SharedPreferences voipSharedPreference = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, 0);
            SharedPreferences.Editor editor = voipSharedPreference.edit();
            editor.putString(KEY_VOIP_PROVIDER_NAME, value);
            editor.apply();
        }
    }

    /**
     * Stores the hidden and overwrite flags for one named item: "domain", "outboundProxy",
     * "authName", "sipTransport" or "stunServer". Any other name writes nothing, though apply()
     * still runs.
     */
    public static void saveVoipAccountItemAttributes(String itemName, boolean bHideStatus, boolean bOverRiteStatus) {
        SharedPreferences voipSharedPreference = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, 0);
        SharedPreferences.Editor editor = voipSharedPreference.edit();

        if (itemName.equals("domain")) {
            editor.putBoolean(KEY_VOIP_DOMAIN_HIDDEN, bHideStatus);
            editor.putBoolean(KEY_VOIP_DOMAIN_OVERWRITE, bOverRiteStatus);
        } else if (itemName.equals("outboundProxy")) {
            editor.putBoolean(KEY_VOIP_OUT_PROXY_HIDDEN, bHideStatus);
            editor.putBoolean(KEY_VOIP_OUT_PROXY_OVERWRITE, bOverRiteStatus);
        } else if (itemName.equals("authName")) {
            editor.putBoolean(KEY_VOIP_AUT_HIDDEN, bHideStatus);
            editor.putBoolean(KEY_VOIP_AUT_OVERWRITE, bOverRiteStatus);
        } else if (itemName.equals("sipTransport")) {
            editor.putBoolean(KEY_VOIP_TRANSPORT_HIDDEN, bHideStatus);
            editor.putBoolean(KEY_VOIP_TRANSPORT_OVERWRITE, bOverRiteStatus);
        } else if (itemName.equals("stunServer")) {
            editor.putBoolean(KEY_VOIP_STUN_SERVER_HIDDEN, bHideStatus);
            editor.putBoolean(KEY_VOIP_STUN_SERVER_OVERWRITE, bOverRiteStatus);
        }
        editor.apply();
    }

    /**
     * Missing keys and unknown item names read as not hidden. displayUserAccountPage uses this to
     * omit the domain row.
     */
    public boolean isHidden(String itemName) {
        boolean bHideStatus = false;
        SharedPreferences voipSharedPreference = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, 0);
        if (itemName.equals("domain")) {
            bHideStatus = voipSharedPreference.getBoolean(KEY_VOIP_DOMAIN_HIDDEN, false);
        } else if (itemName.equals("outboundProxy")) {
            bHideStatus = voipSharedPreference.getBoolean(KEY_VOIP_OUT_PROXY_HIDDEN, false);
        } else if (itemName.equals("authName")) {
            bHideStatus = voipSharedPreference.getBoolean(KEY_VOIP_AUT_HIDDEN, false);
        } else if (itemName.equals("sipTransport")) {
            bHideStatus = voipSharedPreference.getBoolean(KEY_VOIP_TRANSPORT_HIDDEN, false);
        } else if (itemName.equals("stunServer")) {
            bHideStatus = voipSharedPreference.getBoolean(KEY_VOIP_STUN_SERVER_HIDDEN, false);
        }
        return bHideStatus;
    }

    /**
     * Missing keys and unknown item names read as overwritable. It is the opposite default to
     * isHidden.
     */
    public boolean isOverritable(String itemName) {
        boolean bCanOverrite = true;
        SharedPreferences voipSharedPreference = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, 0);
        if (itemName.equals("domain")) {
            bCanOverrite = voipSharedPreference.getBoolean(KEY_VOIP_DOMAIN_OVERWRITE, true);
        } else if (itemName.equals("outboundProxy")) {
            bCanOverrite = voipSharedPreference.getBoolean(KEY_VOIP_OUT_PROXY_OVERWRITE, true);
        } else if (itemName.equals("authName")) {
            bCanOverrite = voipSharedPreference.getBoolean(KEY_VOIP_AUT_OVERWRITE, true);
        } else if (itemName.equals("sipTransport")) {
            bCanOverrite = voipSharedPreference.getBoolean(KEY_VOIP_TRANSPORT_OVERWRITE, true);
        } else if (itemName.equals("stunServer")) {
            bCanOverrite = voipSharedPreference.getBoolean(KEY_VOIP_STUN_SERVER_OVERWRITE, true);
        }
        return bCanOverrite;
    }

    /**
     * Copies stored account values into UserInfo and ServerInfo, and writes the default expiry if
     * none is stored. The proxy host falls back to the stored domain, and the proxy port to
     * "5060". An exception is logged and stops the remaining steps.
     */
    public static void setDefaultVoIPAccountValues() {
        ClientLog.d(LOG_TAG, "in setDefaultVoIPAccountValues");

        try {
            SharedPreferences voipSharedPreference = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, 0);
            if (voipSharedPreference.getString(KEY_VOIP_REG_EXPIRY, "").equals("")) {
                SharedPreferences.Editor editor = voipSharedPreference.edit();
                editor.putString(KEY_VOIP_REG_EXPIRY, VOIP_REG_EXPIRY_DEFAULT);
                editor.apply();
            }
            String displayName = voipSharedPreference.getString(KEY_VOIP_DISPLAY_NAME, "");
            if (!displayName.equals(""))
                UserInfo.setDisplayNameAs(displayName);
            String password1 = voipSharedPreference.getString(KEY_VOIP_PASSWORD, "");
            if (!password1.equals(""))
                UserInfo.setPassword(password1);
            String userDomain = voipSharedPreference.getString(KEY_VOIP_DOMAIN, "");
            if (!userDomain.equals(""))
                ServerInfo.setDomainName(userDomain);
            String outPoxyHost = voipSharedPreference.getString(KEY_VOIP_OUT_PROXY_HOST, "");
            if (!outPoxyHost.equals(""))
                ServerInfo.setSipProxyHost(outPoxyHost);
            else {  //If no Outgoing Proxy is set, it will be set with Domain.
                String domain1 = voipSharedPreference.getString(KEY_VOIP_DOMAIN, "");
                if (!domain1.equals(""))
                    ServerInfo.setSipProxyHost(domain1);
            }
            String proxyPort = voipSharedPreference.getString(KEY_VOIP_OUT_PROXY_PORT, "");
            if (!proxyPort.equals(""))
                ServerInfo.setSipProxyPort(proxyPort);
            else
                ServerInfo.setSipProxyPort("5060");
            String stunHost = voipSharedPreference.getString(KEY_VOIP_STUN_SERVER_HOST, "");
            if (!stunHost.equals(""))
                ServerInfo.setStunServerHost(stunHost);
            String stunPort = voipSharedPreference.getString(KEY_VOIP_STUN_SERVER_PORT, "");
            if (!stunPort.equals(""))
                ServerInfo.setStunServerPort(stunPort);

        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "Error in setDefaultVoIPAccountValues:" + e.getMessage());
        }
    }

    /**
     * Invoked by the framework, implementation of {@link Fragment} life cycle
     * method that creates the options menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        createOptionsMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Creates the profile options menu.
     */
    public void createOptionsMenu(Menu menu, MenuInflater inflater) {
        String menuLabel;
        menuLabel = getString(R.string.menu_logout);
        // Logout shows as an action when there is room. Delete is added with a later order, so it
        // sorts after logout.
        MenuItemCompat.setShowAsAction(menu.add(0, MENU_ITEM_LOGOUT, 1, menuLabel), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, R.id.accountDeleteMenu, 2, getString(R.string.delete));
    }

    /**
     * Invoked by the framework, implementation of {@link Fragment} life cycle
     * method that prepares the options menu for display.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        prepareOptionsMenu(menu);
    }

    /**
     * Prepares the profile options menu for display.
     *
     * @param menu The item
     */
    public void prepareOptionsMenu(Menu menu) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bConsumed = false;
        super.onOptionsItemSelected(item);
        bConsumed = optionsItemSelected(item);
        return bConsumed;
    }

    public boolean optionsItemSelected(MenuItem item) {
        final int id;

        ClientLog.v(LOG_TAG, "optionsItemSelected: id=" + item.getItemId());
        try {
            id = item.getItemId();
            // The home button finishes the activity with a slide transition, and delete asks for
            // confirmation. Any other id, MENU_ITEM_LOGOUT included, asks to sign out. Exceptions
            // are logged under a logout tag whichever item raised them.
            switch (id) {
                case android.R.id.home:
                    getActivity().finish();
                    getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    break;
                case R.id.accountDeleteMenu:
                    deleteCurrentAccount();
                    break;
                default:
                    handleSignOut();
                    break;
            }
        } catch (Exception e) {
            String message = "";
            if (e.getMessage() != null) {
                message = e.getMessage();
                ClientLog.e(LOG_TAG, "Logout Exception : " + message);
            } else
                ClientLog.e(LOG_TAG, "Logout Exception");
        }
        return true;
    }

    /**
     * Asks for confirmation before signing out. The Login screen is opened, and this activity and
     * the main activity are finished, only when mIApp.logout returns true. A false result leaves
     * the user where they are.
     */
    private void handleSignOut() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme());
        alertDialogBuilder.setTitle(getString(R.string.menu_logout));
        alertDialogBuilder.setMessage(getString(R.string.logout_message)).setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                boolean bConsumed = false;

                bConsumed = mIApp.logout("");
                if (bConsumed == true) {
                    Intent intent = new Intent(getActivity(), Login.class);
                    intent.putExtra("state", "login");
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.zoom_out);
                    getActivity().finish();
                    if (MobileClientApp.sMainActivity != null) {
                        MobileClientApp.sMainActivity.finish();
                    }
                }
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).setIcon(R.drawable.icon).create().show();
    }

    /**
     * After confirmation, the account is stopped and marked changed, and the status row is reset
     * if drawn. The preferences are cleared and runtime values reset. The activity is finished and
     * account setup started. Any exception is logged and the later steps are skipped.
     */
    private void deleteCurrentAccount() {
        AlertDialog.Builder alertBox = new AlertDialog.Builder(getActivity());
        alertBox.setMessage(getResources().getString(R.string.voip_account__delete_alertmessage));
        alertBox.setTitle(getString(R.string.delete));
        alertBox.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                ClientLog.i(LOG_TAG, "Deleting Voip account.");
                try {
                    if (Profile.isReadytoEnableVoipAccount()) {

                        if (Profile.getVoIPAccountStatus()) {
                            ClientLog.i(LOG_TAG, "Disabling VoIP Account");
                            disableVoIPAccount();
                            setVoIPAccountStatus(false);
                        }
                        bVoIPAccountCredentialsChanged = true;
                    }
                    // only the VoIP account page draws the status row, not the profile page
                    if (statusView != null)
                        updateVoipStatusView(getString(R.string.voip_account_reg_status1), false);

                    SharedPreferences.Editor editor = MobileClientApp.getInstance().getSharedPreferences(VOIP_ACCOUNT_PREF, 0).edit();
                    // The SharedPreferences Editor applies clear() before the puts of the same
                    // edit whatever their order, so the defaults put afterwards survive the clear.
                    editor.clear();
                    UserInfo.setDisplayNameAs("");
                    UserInfo.setPassword("");
                    ServerInfo.setDomainName("");
                    ServerInfo.setSipProxyHost("");
                    ServerInfo.setSipProxyPort("5060");
                    editor.putString(KEY_VOIP_REG_EXPIRY, VOIP_REG_EXPIRY_DEFAULT);
                    editor.putString(KEY_VOIP_TRANSPORT, "udp");
                    editor.putBoolean(KEY_VOIP_PROFILE_EMPTY, true);
                    editor.apply();
                    providerLogoBitmap = null;

                    getActivity().finish();
                    ClientLog.v(LOG_TAG, "starting the user account setup");
                    Intent setupIntent = new Intent(Home.getInstance(), UserAccountSetup.class);
                    setupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Home.getInstance().startActivity(setupIntent);
                } catch (Exception e) {
                    ClientLog.e(LOG_TAG, "Error in Account deletion:" + e.getMessage());
                }
            }
        });
        alertBox.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                ClientLog.i(LOG_TAG, "Deleting Voip account cancelled.");
            }
        });
        alertBox.show();
    }


    /**
     * Sets the status text and the state of toggleButton1, which is the visible control only below
     * API 14. The toggle is made non-focusable so the row keeps receiving list clicks.
     */
    public void updateVoipStatusView(String status, boolean bEnabled) {
        final TextView profileAttribute = (TextView) statusView.findViewById(R.id.voipAccountItemValue);
        ToggleButton tbutton = (ToggleButton) statusView.findViewById(R.id.toggleButton1);
        profileAttribute.setText(status);
        tbutton.setChecked(bEnabled);
        tbutton.setFocusable(false);
    }

    /**
     * The error code is appended in parentheses while the account status reads as enabled: status
     * "X" with code "42" shows "X (42)". Otherwise only the status is shown.
     */
    public void updateVoipStatusView(String status, String code) {
        final TextView profileAttribute = (TextView) statusView.findViewById(R.id.voipAccountItemValue);
        if (getVoIPAccountStatus())
            profileAttribute.setText(status + " (" + code + ")");
        else
            profileAttribute.setText(status);
    }

    public Activity getParentActivity() {
        return getActivity();
    }

    public static Profile getActivityInstance() {
        return profile;
    }

    public void setProfileImageProgressBarVisibility(int visibility) {
        // Guards against calls while the fragment is detached or its view is gone, when
        // findViewById would have nothing to search.
        if (isAdded() && getView() != null) {
            ProgressBar profilePictureProgressBar = (ProgressBar) getView().findViewById(R.id.profileImageProgressBar);
            profilePictureProgressBar.setVisibility(visibility);
        }
    }

    private void prepareUserOptionMenu() {
        if (isAdded() == false) {
            return;
        }
        ClientLog.v(LOG_TAG, "prepareUserOptionMenu -------");

    }

    /**
     * Address-book callbacks are handed to the UI thread before touching views. The listener only
     * exists between onResume and onPause, when it is registered with Data.
     */
    private class AddressBookDataListener extends GenericDataListener implements DataListener {
        @Override
        public void onAddressBookChange(AddressBook addressBook) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateContent();
                }
            });
        }
    }

    /**
     * Does nothing until onCreateView has set mImageView. The image changes only when the user's
     * contact exists and has a bitmap, so a removed picture leaves the old image shown.
     */
    private void updateContent() {
        Contact contact;
        if (mImageView != null) {
            AddressBook addressBook = Data.getAddressBook();
            contact = addressBook.getContactByBookId(UserInfo.getBookId());
            if (contact != null) {
                Bitmap bitmap = contact.getImageBitmap();
                if (bitmap != null) {
                    mImageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Runs downloadProviderIcon off the UI thread with the URL as the first argument.
     * onPostExecute shows the logo in place of the provider name only when the download reported
     * success and produced a bitmap.
     */
    private class DownloadIconTask extends AsyncTask<String, Void, Boolean> {
        protected Boolean doInBackground(final String... args) {

            return downloadProviderIcon(args[0]);
        }

        protected void onPostExecute(Boolean status) {
            try {
                if (!status) {
                    ClientLog.e(LOG_TAG, "Icon Download FAILED!!");
                } else {
                    ImageView ProviderLogo = (ImageView) getView().findViewById(R.id.providerLogo);
                    TextView selectedProviderName = (TextView) getView().findViewById(R.id.selectedProviderName);

                    if (Profile.providerLogoBitmap != null) {
                        if (ProviderLogo != null) {
                            ClientLog.v(LOG_TAG, "Setting the bitmap here!!");
                            ProviderLogo.setImageBitmap(Profile.providerLogoBitmap);
                            ProviderLogo.setVisibility(View.VISIBLE);
                            selectedProviderName.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception e) {
                ClientLog.e(LOG_TAG, "Error in onPostExecute() DownloadIconTask");
                ClientLog.e(LOG_TAG, "" + e.getMessage());
            }
        }
    }

    /**
     * Requires an available network and an attached app, and shows the reusable toast otherwise.
     * It offers gallery or camera. Both start activities through the hosting activity with request
     * codes 555 and 666, so the results arrive in that activity rather than in this fragment.
     */
    private class onImageClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                if (!UserInfo.isNetworkAvailable(MobileClientApp.getInstance()) || !MobileClientApp.getAppStateMachine().isAttached()) {
                    profileToast.setText(getString(R.string.network_unavailable));
                    profileToast.show();
                } else {
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
                    final String[] menuList = {getString(R.string.profile_image_from_gallery), getString(R.string.profile_image_from_camera)};
                    alertbox.setTitle(R.string.profile_image_select);

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = null;
                            switch (which) {
                                case 0://gallery
                                    intent = new Intent(Intent.ACTION_PICK);
                                    intent.setType("image/*");
                                    getActivity().startActivityForResult(intent, 555);
                                    break;
                                case 1://Camera

                                    if (UserInfo.getBookId().length() >= 0) {
                                        Permissions.ResultListener resultListener = new Permissions.ResultListener() {
                                            @Override
                                            public void onPermissionGranted(String[] permissions) {
                                                // The camera is launched only after Permissions
                                                // grants it. The photo is written to a fixed file
                                                // under the external storage directory, and that
                                                // location is what the result handler must read.
                                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                                        Uri.fromFile(new File(Environment.getExternalStorageDirectory() + java.io.File.separator + "fmcc", "camera.jpeg")));
                                                getActivity().startActivityForResult(cameraIntent, 666);
                                            }
                                        };
                                        Permissions.requestCamera(getActivity(), resultListener);
                                    } else {
                                        Utilities.showToast(R.string.contact_unknown);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            dialog.dismiss();
                        }
                    };

                    // Index -1 starts the dialog with no item selected, so the first tap picks
                    // gallery or camera.
                    alertbox.setSingleChoiceItems(menuList, -1, listener);

                    AlertDialog dialog = alertbox.create();
                    dialog.show();
                }
            } catch (Throwable t) {
                // Any Throwable from the click, dialog setup included, is logged at verbose level
                // and resets contactPictureData to an empty string.
                String message = "";
                if (t.getMessage() != null) {
                    message = t.getMessage();
                    ClientLog.v(LOG_TAG, "contactImage.setOnClickListener() Throwable :" + message);
                } else
                    ClientLog.v(LOG_TAG, "contactImage.setOnClickListener() Throwable : NULL");
                contactPictureData = "";
            }
        }
    }
}// Profile
