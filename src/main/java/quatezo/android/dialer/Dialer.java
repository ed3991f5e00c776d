/*
 * Runs a phone dial pad: pressing a key inserts its digit into a digit field that has no soft
 * keyboard, by sending a synthetic key event, and plays a DTMF tone when the settings allow it.
 * Each text change resizes the field's font to fit the screen and either shows the best matching
 * contact inline or, in slider and desktop modes, passes the text to the companion DialerFragment
 * match list. Calls go through the DialerInterface taken from ModuleManager, and an empty field
 * first recalls the last dialed number instead of dialing. onActivityCreated must finish wiring
 * views before onResume, which uses the add-contact button and mIDialer; onResume and onPause
 * register and clear the desk phone hook listener.
 */
package quatezo.android.dialer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Stack;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.DialerInterface;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contacts.ContactsUtility;
import quatezo.android.contacts.PresenceInfo;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.PhoneNumber;
import quatezo.android.datamodel.PresenceDefinitions;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.settings.SettingsView;
import quatezo.android.util.GenericListener;

public class Dialer extends Fragment
        implements View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener, View.OnTouchListener {
    /**
     * Duration passed to startTone for each key press in playTone.
     */
    private static final int TONE_LENGTH_MS = 150;
    private static final int TONE_RELATIVE_VOLUME = 60;
    static final int CALL_FAILED = 3;
    static final int CALL_SUCCESS = 2;
    static final int CALL_NOT_ALLOWED = 1;
    private static final String LOG_TAG = "Dialer";
    /**
     * Guards the release of mToneGenerator, so that onPause and onDestroy never release it twice.
     */
    private final Object mToneGeneratorLock = new Object();
    /**
     * Static handle to the live instance, set in onActivityCreated; onDestroy clears it only when
     * the activity is finishing.
     */
    public static Dialer mDialer;
    /**
     * Set when a digit key's touch is cancelled after its digit was already inserted on
     * ACTION_DOWN; handleCancelledTouch reads and resets it.
     */
    public boolean bCancelTouch = false;
    /**
     * Layout modes, read from the "mode" fragment argument; slider and desktop hand matching to
     * mDialerFragment, tab shows the match inline.
     */
    public final static int MODE_TAB = 0;
    public final static int MODE_SLIDER = 1;
    public final static int MODE_DESKTOP = 2;
    private EditText mDigits;
    private TextView mContactNameTextView;
    RelativeLayout mPresenceImageRelativeLayout;
    private ImageButton mAddContactButton;
    /**
     * Digit counts at which the font was shrunk, one entry per 12 px step, so that deleting below
     * the last count undoes exactly one step.
     */
    private Stack<Integer> nTextCutoffLength = null;
    /**
     * Current font size of the digit field, in sp; nInitialTextSize is the value restored when the
     * field empties.
     */
    private float nTextSize;
    private float nInitialTextSize;
    private float nTextWidthActual; //editectext width
    /**
     * Width growth of the field measured when the text reaches two characters; it is used to
     * estimate the width after a deletion.
     */
    private float nTextWidthDiff;
    /**
     * Only released here; playTone plays through the application-wide generator instead.
     */
    private ToneGenerator mToneGenerator;
    private DialerInterface mIDialer = null;
    private boolean mDTMFToneEnabled;
    private View mRootView = null;
    private int mMode = MODE_TAB;
    /**
     * Companion match-list page set through setDialerFragment; while it is null, slider and
     * desktop modes show no matches.
     */
    private DialerFragment mDialerFragment = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ClientLog.d(LOG_TAG, "onCreateView(): ");
        // The arguments are optional; without a "mode" entry the dialer stays in tab mode.
        Bundle arg = getArguments();
        if (arg != null) {
            mMode = arg.getInt("mode", MODE_TAB);
        }
        mRootView = inflater.inflate(R.layout.dialer, container, false);
        // The slider hosts its own navigation, so the dialer's navibar is hidden.
        if (mMode == MODE_SLIDER) {
            View v = mRootView.findViewById(R.id.navibar);
            v.setVisibility(View.GONE);
        }
        // Only a desk phone in desktop mode gets the floating button; its click casts the main
        // activity to MainTabletActivity to close the dialer.
        if (mMode == MODE_DESKTOP && AppUtility.isDeskphone()) {
            FloatingActionButton fav = mRootView.findViewById(R.id.fav_button);
            fav.setVisibility(View.VISIBLE);
            fav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainTabletActivity maintabletactivity = (MainTabletActivity) MobileClientApp.sMainActivity;
                    maintabletactivity.closeDialer();
                }
            });
        }
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ClientLog.d(LOG_TAG, "onActivityCreated() ");
        mIDialer = ModuleManager.getModuleManager().getDialerInterface();
        // Any failure while wiring views is logged and swallowed, and the fields after the failing
        // step stay unset.
        try {
            mAddContactButton = (ImageButton) getView().findViewById(R.id.addContact);
            mContactNameTextView = (TextView) getView().findViewById(R.id.contactName);
            mPresenceImageRelativeLayout = (RelativeLayout) getView().findViewById(R.id.presenceImageRelativeLayout);
            mDigits = (EditText) getView().findViewById(R.id.digits);
            //assign click listeners for number pad
            mDigits.setOnClickListener(this);
            mDigits.setOnLongClickListener(this);
            mDigits.setOnFocusChangeListener(this);
            mDialer = this;
            // initialize mDigits font size and width
            nTextSize = mDigits.getTextSize(); // setting the intial size
            // getTextSize reports pixels; a negative value is clamped to 1 before being converted
            // to sp.
            if (nTextSize < 0) {
                nTextSize = 1;
            }
            // Enforces a floor of 46 px expressed in sp: at scaledDensity 2.0, a 40 px field (20
            // sp) is raised to 23 sp.
            nTextSize = pixelsToSp(nTextSize);
            if (nTextSize < pixelsToSp(46)) {
                nTextSize = pixelsToSp(46);
            }
            nInitialTextSize = nTextSize;
            mDigits.setTextSize(TypedValue.COMPLEX_UNIT_SP, nInitialTextSize);

            // Taken before layout, so this width can be 0; the text watcher re-measures on every
            // change.
            nTextWidthDiff = nTextWidthActual = mDigits.getWidth();
            nTextCutoffLength = new Stack<Integer>();

            mDigits.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The watcher can fire after the fragment is detached, and getResources needs
                    // an attached fragment.
                    if (!isAdded()) {
                        return;
                    }
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    // initialize mDigits size
                    if (s.length() == 2) {
                        nTextWidthDiff = mDigits.getWidth() - nTextWidthDiff;
                    }
                    // On deletion (before > 0) the measured width still includes the removed
                    // digit, so the recorded growth is subtracted; on insertion the live width is
                    // used.
                    if (before > 0) {
                        nTextWidthActual = mDigits.getWidth() - nTextWidthDiff;

                    } else {
                        nTextWidthActual = mDigits.getWidth();
                    }
                    // Shrinks by 12 px worth of sp once the text width plus a 70 px margin reaches
                    // the screen width. At scaledDensity 3 on a 1080 px screen: 1020 px gives 340
                    // + 23.3 = 363.3 sp, which is at least 360 sp, so the size drops by 4 sp and
                    // the length is pushed.
                    if ((pixelsToSp(nTextWidthActual) + pixelsToSp(70)) >= pixelsToSp(metrics.widthPixels)) {
                        nTextSize = nTextSize - pixelsToSp(12);
                        mDigits.setTextSize(TypedValue.COMPLEX_UNIT_SP, nTextSize);
                        nTextCutoffLength.push(mDigits.length()); //max character length visible
                    } else if (s.length() == 0) {
                        //resets font size/width to be default , clears stack
                        mDigits.setTextSize(nInitialTextSize);
                        nTextSize = nInitialTextSize;
                        nTextCutoffLength.removeAllElements();
                        nTextWidthActual = mDigits.getWidth();
                        nTextWidthDiff = 0;
                    } else if ((s.length() < (s.length() + before)) && (nTextCutoffLength.size() > 0)
                            && (mDigits.length() < nTextCutoffLength.lastElement())) {
                        nTextCutoffLength.pop();
                        nTextSize = nTextSize + pixelsToSp(12);
                        mDigits.setTextSize(TypedValue.COMPLEX_UNIT_SP, nTextSize);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count,
                        int after) {
                }

                // Runs after every edit, including programmatic ones such as the paste listener,
                // redial and clearing after a dial.
                public void afterTextChanged(Editable s) {
                    if (s == null) {
                        return;
                    }
                    // Empty text hides the contact name and restores the enabled add-contact icon.
                    if (s.length() == 0) {
                        mContactNameTextView.setText("");
                        mContactNameTextView.setVisibility(View.INVISIBLE);
                        mAddContactButton.setClickable(true);
                        mAddContactButton.setImageResource(R.drawable.add_contact);
                    }
                    // Slider and desktop modes delegate matching to the companion list; tab mode
                    // resolves the first matching contact itself.
                    if (MODE_SLIDER == mMode || MODE_DESKTOP == mMode) {
                        if (mDialerFragment != null) {
                            mDialerFragment.updateContactList(mDigits.getText().toString(), true);
                        }
                    } else {
                        //adding the contact name and picture to the display if mDigits is not empty
                        mPresenceImageRelativeLayout.setVisibility(View.INVISIBLE);
                        if (s.length() > 0) {
                            // Only the first match is shown; with more than one match, the "or
                            // other" string is appended to its name.
                            ArrayList<Contact> matchedList = Data.getAddressBook().getContactList(-1, s.toString());
                            if (matchedList.size() > 0) {
                                Contact matchedContact = matchedList.get(0);
                                if (matchedList.size() == 1) {
                                    mContactNameTextView.setText(matchedContact.getFullName());
                                } else {
                                    mContactNameTextView.setText(matchedContact.getFullName() + " " + getString(R.string.dialer_or_other));
                                }
                                mContactNameTextView.setVisibility(View.VISIBLE);
                                // The presence icon needs presence enabled and a network. The icon
                                // is chosen in this order: talking (unless rich presence is red)
                                // shows busy; activity "UNKNOWN" shows online or offline from the
                                // registered flag; any other non-empty activity shows its
                                // rich-presence drawable; otherwise the call-state presence is
                                // used if the presence-status setting is on.
                                if (SettingsView.isPresenceAvailable()) {
                                    if (UserInfo.isNetworkAvailable(getActivity())) {
                                        PresenceInfo presenceInfo = Data.getPresence().getPresenceInfo(matchedContact.userId);
                                        if (presenceInfo != null) {
                                            ImageView presenceImage = (ImageView) getView().findViewById(R.id.presenceImage);
                                            mPresenceImageRelativeLayout.setVisibility(View.VISIBLE);
                                            if (presenceInfo.getTalking() != null && presenceInfo.getTalking().equals("true")
                                                    && !(ContactsUtility.isRichPresenceRed(presenceInfo.getActivity()))) {
                                                presenceImage.setImageDrawable(PresenceDefinitions.getDrawable("BUSY"));
                                            } else if (presenceInfo.getActivity() != null && presenceInfo.getActivity().equals("UNKNOWN")) {
                                                if (presenceInfo.getRegistered() != null && presenceInfo.getRegistered().equals("true")) {
                                                    presenceImage.setImageDrawable(PresenceDefinitions.getDrawable("ONLINE"));
                                                } else {
                                                    presenceImage.setImageDrawable(PresenceDefinitions.getDrawable("OFFLINE"));
                                                }
                                            } else if (presenceInfo.getActivity() != null && !presenceInfo.getActivity().equals("")) {
                                                presenceImage.setImageDrawable(Data.getRichPresenceState(presenceInfo.getActivity()).getDrawable());
                                            } else if (presenceInfo.getCallStatePresence() != null
                                                    && !presenceInfo.getCallStatePresence().equals("")
                                                    && SettingsView.getPresenceStatus()) {
                                                presenceImage.setImageDrawable(PresenceDefinitions.getDrawable(presenceInfo.getCallStatePresence()));
                                            }
                                        }
                                    }
                                }
                            } else {
                                // With no match the name is hidden, and the two calls in a row
                                // leave the button clickable with the normal add-contact icon.
                                mContactNameTextView.setText("");
                                mContactNameTextView.setVisibility(View.INVISIBLE);
                                setContactAddButtonAttr(R.drawable.add_contact_disabled, false);
                                setContactAddButtonAttr(R.drawable.add_contact, true);
                            }
                        }
                    }
                }
            });
            // initialize mDigits. we do not want to show a soft keyboard if we click the dialer widget,
            //we need to prevent it our self here
            mDigits.setInputType(InputType.TYPE_NULL);
            registerControlsListeners();
            mDialer = this;
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "onActivityCreated exception: " + e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ClientLog.d(LOG_TAG, "onResume:" + this);
        // Re-checks the call mode against the current settings and reloads the system DTMF
        // preference on every resume.
        refreshDialer();
        mAddContactButton.setClickable(true);
        // Clears any call-state lock held by the dial interface, so that a new call can be placed
        // after returning to the dialer.
        mIDialer.resetCallStateLock();
        // Lifting the handset dials the typed number while the desk phone's dialer is shown; the
        // listener is cleared again in onPause.
        if (mMode == MODE_DESKTOP && AppUtility.isDeskphone()) {
            MobileClientApp.getDeskphone().setDialerListener(mHookListener);
        }
    }

    @Override
    public void onStop() {
        ClientLog.d(LOG_TAG, "onStop:" + this);
        super.onStop();
    }

    public void refreshDialer() {
        ClientLog.d(LOG_TAG, "IN refreshDialer()");
        DialerInterface idialer = ModuleManager.getModuleManager().getDialerInterface();
        try {
            //change the callmode if required
            int callMode;
            // callMode is read once, so the later checks still see the original value even after
            // setDefaultCallMode was called.
            callMode = UserInfo.getCallMode();
            // Callback mode (2) falls back to the default when its selected mobile-number callback
            // target is empty; each callback type is checked against its own number.
            if (callMode == 2) {
                if (UserInfo.getCallbackType() == UserInfo.CALLBACK_MOBILEPHONE && UserInfo.getMobileNumber().equals("")) {
                    idialer.setDefaultCallMode();
                }

            }
            if (callMode == 2) {
                if (UserInfo.getCallbackType() == UserInfo.CALLBACK_MOBILEPHONE2 && UserInfo.getMobileNumber2().equals("")) {
                    idialer.setDefaultCallMode();
                }
            }

            ClientLog.d(LOG_TAG, "refreshDialer() : callthrough initialize");
            try {
                // Call-through mode (3) falls back to the default when the server does not offer
                // CALL_THROUGH.
                if (!ServerInfo.isServerFeatureAvailable("CALL_THROUGH")) {
                    if (callMode == 3) {
                        idialer.setDefaultCallMode();
                    }
                }
            } catch (NumberFormatException ex) {
                ClientLog.e(LOG_TAG, "refreshDialer() : NumberFormatException : " + ServerInfo.getBuildNumber());
                idialer.setDefaultCallMode();
            }
            // A missing system setting counts as enabled because the default value is 1.
            mDTMFToneEnabled = Settings.System.getInt(this.getActivity().getContentResolver(),
                    Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "refreshDialer exception: " + e.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ClientLog.d(LOG_TAG, "onPause:" + this);
        // Clears the hook listener, so that lifting the handset no longer dials while the dialer
        // is hidden.
        if (mMode == MODE_DESKTOP && AppUtility.isDeskphone()) {
            MobileClientApp.getDeskphone().setDialerListener(null);
        }
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator != null) {
                mToneGenerator.release();
                mToneGenerator = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ClientLog.d(LOG_TAG, "onDestroy:" + this);
        // On a non-finishing destroy, such as a configuration change, the static handle and
        // generator are kept.
        if (getActivity().isFinishing()) {
            synchronized (mToneGeneratorLock) {
                if (mToneGenerator != null) {
                    mToneGenerator.release();
                    mToneGenerator = null;
                }
            }
            mDialer = null;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int id = view.getId();
        // Long presses handle three cases: '+' on zero, clear-all on backspace, and the video menu
        // on dial.
        switch (id) {
        case R.id.zero:
            // The touch-down already inserted '0', so a long press replaces the last character
            // with '+': "12340" becomes "1234+"; an empty field gets '+' appended.
            Editable digits = mDigits.getText();
            int digitsLength = digits.toString().length();
            if (digitsLength > 0) {
                digits.replace(digitsLength - 1, digitsLength, "+");
            } else {
                digits.append('+');
            }
            return true;
        case R.id.backspace: {
            mDigits.getText().clear();
            return true;
        }
        // Returns true even without the video popup, so a long press on dial never also fires the
        // voice dial in onClick.
        case R.id.dial: {

            // The video option appears only when the server offers VIDEO and the current call mode
            // is VoIP.
            if (ServerInfo.isServerFeatureAvailable("VIDEO") && Data.getDevices().getCallModeCurrent().isVoip()) {
                LayoutInflater inflate = getActivity().getLayoutInflater();
                View contentView = inflate.inflate(R.layout.dialer_dialbutton_menuitem, null);
                ImageButton btnVideo = (ImageButton) contentView.findViewById(R.id.dialbutton_video);

                final PopupWindow popupWindow = new PopupWindow(contentView, view.getWidth(), view.getHeight());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    popupWindow.setElevation(10);
                }
                popupWindow.setFocusable(true);
                btnVideo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                        String phoneNumber = mDigits.getText().toString();
                        doDial(phoneNumber, true);
                        mDigits.setText("");
                    }
                });
                // The popup is the size of the dial button, shifted right by 0.66 of its width and
                // up by about two heights.
                popupWindow.showAsDropDown(view, Math.round(view.getWidth() * 0.66f), Math.round(view.getHeight() * -2.02f));
                // The popup dismisses itself after 3000 ms if the video button is not tapped.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        popupWindow.dismiss();
                    }
                }, 3000);
            }
            return true;
        }

        default:
            ClientLog.w(LOG_TAG, "unknown long click event for id " + id);
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // The dial button and the digit field share one path: dial the text, then clear it.
        switch (view.getId()) {
        case R.id.dial:
        case R.id.digits: {
            String calledNumber = mDigits.getText().toString();
            // Only a tap on the digit field checks redial here; the dial button already did so on
            // touch-down, and consumed that touch when it filled the number.
            if (view.getId() == R.id.digits) {
                if (displayRedialNumber(calledNumber)) {
                    ClientLog.v(LOG_TAG, "Dial button onTouch : true : " + mDigits.getText().toString());
                    return;
                }
            }
            doDial(calledNumber, false);

            mDigits.setText("");
            break;
        }
        // The phone's own contacts app is opened for the typed number: edit if the number exists,
        // add otherwise.
        case R.id.addContact: {
            ClientLog.v(LOG_TAG, "Add dial number to Contact clicked ");
            try {
                // A blank field opens the insert screen with an empty phone value.
                if (!mDigits.getText().toString().trim().equals("")) {
                    Uri lookupUri = null;
                    String display_name;
                    String lookup_key;


                    // check if the contact already exist in the address book.
                    Cursor cur = getActivity().getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(mDigits.getText().toString())),
                            new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
                                ContactsContract.PhoneLookup._ID,
                                ContactsContract.PhoneLookup.LOOKUP_KEY },
                            null, null, null);
                    if (cur != null) {
                        while (cur.moveToNext()) {
                            display_name = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                            lookup_key = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
                            Long contactId = cur.getLong(cur.getColumnIndex(ContactsContract.PhoneLookup._ID));
                            ClientLog.d(LOG_TAG, "contactMatch id: " + contactId);
                            ClientLog.d(LOG_TAG, "contactMatch name: " + display_name);
                            lookupUri = ContactsContract.Contacts.getLookupUri(contactId, lookup_key);
                        }
                        cur.close();
                    }

                    if (lookupUri != null) {
                        //If contact already exists then edit contact screen should be opened
                        Intent intent = new Intent(Intent.ACTION_EDIT);
                        intent.setDataAndType(lookupUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                        intent.putExtra("finishActivityOnSaveCompleted", true);
                        startActivity(intent);
                    } else if (Data.getAddressBook().getAddressBookMatches(mDigits.getText().toString(),
                            PhoneNumber.getDialableNumberTypes()).size() > 0) {
                        Intent intent = new Intent(Intent.ACTION_INSERT); //always add new contact
                        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, mDigits.getText().toString());
                        intent.putExtra("finishActivityOnSaveCompleted", true);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_INSERT); //always add new contact
                    intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, mDigits.getText().toString());
                    intent.putExtra("finishActivityOnSaveCompleted", true);
                    startActivity(intent);
                }

            } catch (Exception e) {
                ClientLog.e(LOG_TAG, "Error in adding contacts");
                e.printStackTrace();
            }

            break;
        }
        }
    }

    /**
     * Keeps the enabled state, clickability and icon in step with one flag.
     */
    public void enableAddContactButton(boolean setVisible) {
        mAddContactButton.setEnabled(setVisible);
        mAddContactButton.setClickable(setVisible);
        mAddContactButton.setImageResource(setVisible ? R.drawable.add_contact : R.drawable.add_contact_disabled);
    }

    public void setDialerFragment(DialerFragment df) {
        mDialerFragment = df;
        // Pasted or selected text from the match list is written into the digit field, which
        // triggers the text watcher and refilters the list.
        df.setPasteListener(new DialerMatchListViewAdapter.DialerMatchListPasteListener() {
            @Override
            void onTextChanged(String filter) {
                if (mDigits != null) {
                    ClientLog.i(LOG_TAG, "onTextChanged filter=" + filter);
                    mDigits.setText(filter);
                }
            }
        });
    }

    /**
     * Has no effect until a companion fragment is set.
     */
    public void setCallScreenButton(boolean permit) {
        if (mDialerFragment != null) {
            mDialerFragment.setCallScreenButton(permit);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Backspace deletes on release rather than press, so that a long press can clear the whole
        // field without first removing a character.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            final int id = v.getId();
            if (id == R.id.backspace) {
                if (mDialerFragment != null && mDialerFragment.mAdapter != null) {
                    mDialerFragment.mAdapter.getFilter();
                }
                keyPressed(KeyEvent.KEYCODE_DEL);
                return false;
            }
        }
        // A cancelled digit touch is only flagged, since its digit was already inserted on press;
        // handleCancelledTouch can later remove it.
        if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            final int id = v.getId();
            if (id != R.id.backspace && id != R.id.dial) {
                bCancelTouch = true;
            }
            return false;
        }

        // Digits are inserted on press for immediate feedback; returning false lets the button
        // still handle its press state and long click.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            bCancelTouch = false;
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            final int id = v.getId();

            switch (id) {
            case R.id.one: {
                keyPressed(KeyEvent.KEYCODE_1);
                playTone(ToneGenerator.TONE_DTMF_1);
                return false;
            }
            case R.id.two: {
                keyPressed(KeyEvent.KEYCODE_2);
                playTone(ToneGenerator.TONE_DTMF_2);
                return false;
            }
            case R.id.three: {
                keyPressed(KeyEvent.KEYCODE_3);
                playTone(ToneGenerator.TONE_DTMF_3);
                return false;
            }
            case R.id.four: {
                keyPressed(KeyEvent.KEYCODE_4);
                playTone(ToneGenerator.TONE_DTMF_4);
                return false;
            }
            case R.id.five: {
                keyPressed(KeyEvent.KEYCODE_5);
                playTone(ToneGenerator.TONE_DTMF_5);
                return false;
            }
            case R.id.six: {
                keyPressed(KeyEvent.KEYCODE_6);
                playTone(ToneGenerator.TONE_DTMF_6);
                return false;
            }
            case R.id.seven: {
                keyPressed(KeyEvent.KEYCODE_7);
                playTone(ToneGenerator.TONE_DTMF_7);
                return false;
            }
            case R.id.eight: {
                keyPressed(KeyEvent.KEYCODE_8);
                playTone(ToneGenerator.TONE_DTMF_8);
                return false;
            }
            case R.id.nine: {
                keyPressed(KeyEvent.KEYCODE_9);
                playTone(ToneGenerator.TONE_DTMF_9);
                return false;
            }
            // Zero inserts '0' here; onLongClick may later turn it into '+'.
            case R.id.zero: {
                keyPressed(KeyEvent.KEYCODE_0);
                playTone(ToneGenerator.TONE_DTMF_0);
                return false;
            }
            case R.id.pound: {
                keyPressed(KeyEvent.KEYCODE_POUND);
                playTone(ToneGenerator.TONE_DTMF_P);
                return false;
            }
            case R.id.star: {
                keyPressed(KeyEvent.KEYCODE_STAR);
                playTone(ToneGenerator.TONE_DTMF_S);
                return false;
            }
            case R.id.backspace: {
                return false;
            }
            // Returning true after filling the redial number consumes the touch, so this press
            // does not also place a call through onClick.
            case R.id.dial: {
                String calledNumber = mDigits.getText().toString();
                if (displayRedialNumber(calledNumber)) {
                    ClientLog.v(LOG_TAG, "Dial button onTouch : true");
                    return true;
                }
                ClientLog.v(LOG_TAG, "Dial button onTouch : false");
                return false;
            }
            case R.id.digits: {
                mDigits.length();
                return true;
            }
            default: {
            }
            }
        }
        return false;
    }

    /**
     * The digit keys get only touch listeners, since they act on press; dial also gets click and
     * long click, and zero and backspace get long click.
     */
    private void registerControlsListeners() {
        View mView = getView();
        mView.findViewById(R.id.dial).setOnClickListener(this);
        mView.findViewById(R.id.addContact).setOnClickListener(this);
        mView.findViewById(R.id.zero).setOnTouchListener(this);
        mView.findViewById(R.id.one).setOnTouchListener(this);
        mView.findViewById(R.id.two).setOnTouchListener(this);
        mView.findViewById(R.id.three).setOnTouchListener(this);
        mView.findViewById(R.id.four).setOnTouchListener(this);
        mView.findViewById(R.id.five).setOnTouchListener(this);
        mView.findViewById(R.id.six).setOnTouchListener(this);
        mView.findViewById(R.id.seven).setOnTouchListener(this);
        mView.findViewById(R.id.eight).setOnTouchListener(this);
        mView.findViewById(R.id.nine).setOnTouchListener(this);
        mView.findViewById(R.id.star).setOnTouchListener(this);
        mView.findViewById(R.id.dial).setOnTouchListener(this);
        mView.findViewById(R.id.pound).setOnTouchListener(this);
        mView.findViewById(R.id.backspace).setOnTouchListener(this);
        mView.findViewById(R.id.digits).setOnTouchListener(this);
        mView.findViewById(R.id.dial).setOnLongClickListener(this);
        mView.findViewById(R.id.zero).setOnLongClickListener(this);
        mView.findViewById(R.id.backspace).setOnLongClickListener(this);
        mDigits.setOnFocusChangeListener(this);
    }

    /**
     * Feeds a synthetic key-down to the digit field, which inserts at its cursor or replaces the
     * selection and fires the text watcher.
     */
    private void keyPressed(int keyCode) {
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        // Only the slider page's match list has the header whose filter field saves the cursor.
        if (mMode == MODE_SLIDER && mDialerFragment != null && mDialerFragment.mAdapter != null) {
            // Save cursor selection in case the digits grow too big.
            int start = mDialerFragment.mAdapter.getSelectionStart();
            int end = mDialerFragment.mAdapter.getSelectionEnd();
            ClientLog.d(LOG_TAG, "keyPressed: start=" + start + " end=" + end + " keyCode=" + keyCode + " event=" + event);

            int len = mDigits.getEditableText().length();
            if (start <= len && end <= len) {
                // Cursor selection is OK, restore it.
                mDigits.setSelection(start, end);
            }
        }
        mDigits.onKeyDown(keyCode, event);

    }

    /**
     * Each check below stops the tone: the system DTMF setting, the app keypad-tone setting, the
     * device type checked by AppUtility, and a silent or vibrate ringer mode.
     */
    void playTone(int tone) {
        if (!mDTMFToneEnabled) {
            return;
        }
        if (!SettingsView.getKeypadToneState()) {
            return;
        }
        if (AppUtility.isGrandstream()) {
            ClientLog.e(LOG_TAG, "todo: grandstream dtmf tone playblack");
            return;
        }

        // Also do nothing if the phone is in silent mode
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        int nSilentMode = audioManager.getRingerMode();
        if (nSilentMode == AudioManager.RINGER_MODE_SILENT || nSilentMode == AudioManager.RINGER_MODE_VIBRATE) {
            return;
        }

        // Uses the application-wide generator; if none exists, no tone plays.
        if (MobileClientApp.getToneGenerator() != null) {
            MobileClientApp.getToneGenerator().startTone(tone, TONE_LENGTH_MS);
        }
    }

    /**
     * Keeps the cursor hidden whatever the focus state, since editing happens only through the
     * pad.
     */
    public void onFocusChange(View v, boolean hasFocus) {
        ClientLog.v(LOG_TAG, "onFocusChange mDigits");
        mDigits.setCursorVisible(false);
    }


    //dialer call
    private void doDial(String number, boolean callWithVideo) {
        // Emergency numbers on devices with GSM capability, and the two fixed numbers, skip the
        // dial interface's normal placement and go through makeDirectCall after clearing the
        // field.
        if ((ServerInfo.getEmergencyNumbers().contains(number) && AppUtility.getGSMCapability()) ||
                number.equals("5550100001") || number.equals("5550100002")) {
            clearDialerText();
            mIDialer.makeDirectCall(number);
        } else if (callWithVideo == true) {
            mIDialer.placeVideoCall(number);
        } else {
            mIDialer.placeCall(number, false);
        }
        // On tablets other than desk phones, a dialer shown as the "dialerPopup" fragment is
        // closed after dialing by popping both back stacks and removing it.
        if (AppUtility.isTablet() && !AppUtility.isDeskphone()) {
            Fragment dialerPopup = MobileClientApp.sMainActivity.getSupportFragmentManager().findFragmentByTag("dialerPopup");
            if (dialerPopup != null) {
                dialerPopup.getChildFragmentManager().popBackStackImmediate();
                dialerPopup.getFragmentManager().popBackStackImmediate();
                MobileClientApp.sMainActivity.getSupportFragmentManager().beginTransaction().remove(dialerPopup).commit();
            }
        }
        // Resets the companion page to its entry state after each dial.
        if (mDialerFragment != null) {
            mDialerFragment.onPageEntered();
        }

    }

    /**
     * Hook callback installed in onResume: going off hook dials, going on hook does nothing, and
     * the callback returns the hook state unchanged.
     */
    private final GenericListener mHookListener = new GenericListener() {
        @Override
        public boolean invoke(boolean offHook) {
            if (offHook) {
                onOffHook();
            }
            return offHook;
        }
    };

    /**
     * An empty field does nothing, so lifting the handset with no digits neither dials nor recalls
     * the last number.
     */
    public void onOffHook() {
        String number = mDigits.getText().toString();
        if (number.length() > 0) {
            doDial(number, false);
        }
    }

    /**
     * Returns true after filling an empty field with UserInfo's last dialed number, so the caller
     * skips dialing; the next press then dials that number.
     */
    boolean displayRedialNumber(String calledNumber) {
        //Process for redial button

        if (calledNumber.equals("")) {
            String diallednumber = UserInfo.getLastDialedNumber();
            if (diallednumber != "") {
                mDigits.append(diallednumber);
                return true;
            }
        }
        return false;
    }

    /**
     * nId 0 selects the light theme and any other value the dark theme; each branch sets the keys,
     * backgrounds and text colours.
     */
    public void changeTheme(int nId) {
        View v = getView();
        if (nId == 0) {

            // set attributes for all number id's
            v.findViewById(R.id.zero).setBackgroundResource(R.drawable.dial_num_0_lighttheme);
            v.findViewById(R.id.one).setBackgroundResource(R.drawable.dial_num_1_lighttheme);
            v.findViewById(R.id.two).setBackgroundResource(R.drawable.dial_num_2_lighttheme);
            v.findViewById(R.id.three).setBackgroundResource(R.drawable.dial_num_3_lighttheme);
            v.findViewById(R.id.four).setBackgroundResource(R.drawable.dial_num_4_lighttheme);
            v.findViewById(R.id.five).setBackgroundResource(R.drawable.dial_num_5_lighttheme);
            v.findViewById(R.id.six).setBackgroundResource(R.drawable.dial_num_6_lighttheme);
            v.findViewById(R.id.seven).setBackgroundResource(R.drawable.dial_num_7_lighttheme);
            v.findViewById(R.id.eight).setBackgroundResource(R.drawable.dial_num_8_lighttheme);
            v.findViewById(R.id.nine).setBackgroundResource(R.drawable.dial_num_9_lighttheme);

            //set attributes for star,pound and backspace
            v.findViewById(R.id.star).setBackgroundResource(R.drawable.dial_num_star_lighttheme);
            v.findViewById(R.id.dial).setBackgroundResource(R.drawable.dial_action_call_lighttheme);
            v.findViewById(R.id.pound).setBackgroundResource(R.drawable.dial_num_pound_lighttheme);
            v.findViewById(R.id.addContact).setBackgroundResource(R.drawable.dial_action_mode_lighttheme);
            v.findViewById(R.id.dial).setBackgroundResource(R.drawable.dial_action_call_lighttheme);
            v.findViewById(R.id.backspace).setBackgroundResource(R.drawable.dial_action_mode_lighttheme);

            //set attributes for dialerLayout,dialer number and text view.
            v.findViewById(R.id.dialerLayout).setBackgroundColor(ContextCompat.getColor(MobileClientApp.getInstance(), R.color.dialer_bg_light));
            ((EditText) v.findViewById(R.id.digits)).setTextColor(ContextCompat.getColor(MobileClientApp.getInstance(), R.color.text_black));
            ((TextView) v.findViewById(R.id.contactName)).setTextColor(ContextCompat.getColor(MobileClientApp.getInstance(), R.color.dialer_text_light));
        } else {
            //set attributes for all number id's
            v.findViewById(R.id.zero).setBackgroundResource(R.drawable.dial_num_0_darktheme);
            v.findViewById(R.id.one).setBackgroundResource(R.drawable.dial_num_1_darktheme);
            v.findViewById(R.id.two).setBackgroundResource(R.drawable.dial_num_2_darktheme);
            v.findViewById(R.id.three).setBackgroundResource(R.drawable.dial_num_3_darktheme);
            v.findViewById(R.id.four).setBackgroundResource(R.drawable.dial_num_4_darktheme);
            v.findViewById(R.id.five).setBackgroundResource(R.drawable.dial_num_5_darktheme);
            v.findViewById(R.id.six).setBackgroundResource(R.drawable.dial_num_6_darktheme);
            v.findViewById(R.id.seven).setBackgroundResource(R.drawable.dial_num_7_darktheme);
            v.findViewById(R.id.eight).setBackgroundResource(R.drawable.dial_num_8_darktheme);
            v.findViewById(R.id.nine).setBackgroundResource(R.drawable.dial_num_9_darktheme);

            //set attributes for star,pound and backspace
            v.findViewById(R.id.star).setBackgroundResource(R.drawable.dial_num_star_darktheme);
            v.findViewById(R.id.dial).setBackgroundResource(R.drawable.dial_action_call_darktheme);
            v.findViewById(R.id.pound).setBackgroundResource(R.drawable.dial_num_pound_darktheme);
            v.findViewById(R.id.addContact).setBackgroundResource(R.drawable.dial_action_mode_darktheme);
            v.findViewById(R.id.dial).setBackgroundResource(R.drawable.dial_action_call_darktheme);
            v.findViewById(R.id.backspace).setBackgroundResource(R.drawable.dial_action_mode_darktheme);

            //set attributes for dialerLayout,dialer number and text view.
            v.findViewById(R.id.dialerLayout).setBackgroundColor(ContextCompat.getColor(MobileClientApp.getInstance(), R.color.dialer_bg_dark));
            ((EditText) v.findViewById(R.id.digits)).setTextColor(ContextCompat.getColor(MobileClientApp.getInstance(), R.color.dialer_text_dark));
            ((TextView) v.findViewById(R.id.contactName)).setTextColor(ContextCompat.getColor(MobileClientApp.getInstance(), R.color.dialer_contactname_text));
        }
    }

    /**
     * Divides by scaledDensity, so the font-scale setting is included: 46 px at scaledDensity 2.0
     * gives 23 sp.
     */
    public float pixelsToSp(float px) { //used in text cut off
        final float scale = getResources().getDisplayMetrics().scaledDensity;
        return px / scale;

    }

    /**
     * Undoes the digit inserted by a cancelled touch: with the flag set and text present, one
     * backspace is sent and the flag is cleared.
     */
    public void handleCancelledTouch() {
        if (bCancelTouch) {
            bCancelTouch = false;
            if (mDigits.getText().toString().length() > 0) {
                keyPressed(KeyEvent.KEYCODE_DEL);
            }
        }
    }

    /**
     * Drops a pending cancellation, so the last inserted digit is kept.
     */
    public void cancelTouch() {
        bCancelTouch = false;
    }

    /**
     * Safe to call when detached or before onActivityCreated; clearing fires the text watcher's
     * empty-field reset.
     */
    public void clearDialerText() {
        if (isAdded()) {
            if (mDigits != null) {
                mDigits.getText().clear();
            }
        }
    }

    /**
     * Sets the icon and clickability independently; the enabled state is left unchanged, unlike
     * enableAddContactButton.
     */
    public void setContactAddButtonAttr(int nImageResource, boolean bVisibility) {

        mAddContactButton.setImageResource(nImageResource);
        mAddContactButton.setClickable(bVisibility);

    }

}
