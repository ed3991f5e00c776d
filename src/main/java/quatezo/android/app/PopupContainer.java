/*
 * Hosts one content fragment inside a translucent dialog with no title, chosen by the integer
 * "popupType" in its arguments. onCreateView reads that type, sizes the dialog window from screen
 * density and size, and on a fresh start creates the matching child fragment and commits it into
 * the popup body through loadFragment. The title bar's back and edit controls steer the presence
 * fragment's edit mode through one shared click listener. The main activity is dimmed when the
 * view is built and undimmed in onDestroy. A static reference lets other code close the most
 * recently created popup.
 */
package quatezo.android.app;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import quatezo.android.app.commmuni5.R;
import quatezo.android.contacts.ContactDetailsFragment;
import quatezo.android.contacts.ContactsSelectFragment;
import quatezo.android.dialer.DeviceSelectionFragment;
import quatezo.android.dialer.DialerFragment;
import quatezo.android.home.SpeeddialDetailsFragment;
import quatezo.android.im.ChatFragment;

public class PopupContainer extends DialogFragment {
    private static final String LOG_TAG = "PopupContainer";
    private static PopupContainer me;  // the current instance, used by dismissPopup()
    /**
     * Values of the "popupType" argument; onCreateView uses them to pick both the window size and
     * the child fragment, and the presence type also enables the title bar and the back and edit
     * handling.
     */
    public static final int popupDialer = 1;  // also see DialerFragment
    public static final int popupDialerDesktop = 2;  // also see DialerFragment
    public static final int popupPresence = 3;  // also see RichPresenceFragment
    public static final int popupContactDetailView = 4;  // also see ContactDetailsFragment
    public static final int popupSpeeddialDetailView = 5;  // also see SpeeddialDetailsFragment
    public static final int popupFavAddFromContacts = 6;  // also see ContactsSelectFragment
    public static final int popupChat = 7;  // also see ChatFragment
    public static final int popupChatAddFromContacts = 8;
    public static final int popupCallMode = 9;

    private ImageView mArrowUp;
    private ImageView mArrowDown;
    private LinearLayout floatingLayout;
    private TextView titlePopup;
    private ImageView leftImageView;
    private RelativeLayout titleBarContainer;
    private TextView optRightTextView;
    /**
     * Set from the arguments in onCreateView and read later by the click listener and the delayed
     * positioning task.
     */
    private int popupType;
    /**
     * The child shown in the popup; after a restore it is only looked up again for the presence
     * type, which is the only type whose casts in the click listener need it.
     */
    private Fragment fragment;

    /**
     * Registered on both the back image and the right option in initUI; clicks do something only
     * while the popup shows the presence type.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    if(popupType ==popupPresence){
                        RichPresenceFragment rpf = (RichPresenceFragment) fragment;
                        ClientLog.d(LOG_TAG, "presenceFragment.isEditMode() "+rpf.isEditMode());
                        // Each loadFragment call adds a back stack entry, so the first content
                        // fragment alone gives a count of 1 and only deeper screens are popped
                        // here; the edit option reappears unless edit mode is still on.
                        if (getChildFragmentManager().getBackStackEntryCount() > 1){
                            getChildFragmentManager().popBackStack();
                            optRightTextView.setVisibility(rpf.isEditMode() ? View.INVISIBLE : View.VISIBLE);
                        }else{
                            // At the root screen, back first leaves edit mode and redraws the
                            // status list; only a press with edit mode already off closes the
                            // dialog.
                            if (rpf.isEditMode()){
                                //exit edit mode, back to presence list
                                rpf.setEditMode(false);
                                rpf.displayStatusList();
                                optRightTextView.setVisibility(View.VISIBLE);
                            }else{
                                //close the popup when at the status list
                                getDialog().dismiss();
                            }
                        }
                    }
                    break;
                // The edit option hides itself and switches the presence fragment into edit mode;
                // the back button's root branch makes it visible again.
                case R.id.opt_right:
                    if(popupType == popupPresence){
                        //only visible when at displayPresenceList
                        v.setVisibility(View.INVISIBLE);
                        RichPresenceFragment rpf = (RichPresenceFragment) fragment;
                        rpf.setEditMode(true);
                        rpf.displayStatusList();
                    }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run here, before the DialogFragment builds its Dialog, so that the
        // translucent theme and the missing title apply to the window.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
        ClientLog.d(LOG_TAG,"onCreate()");
        // Kept so the static dismissPopup can reach the popup created last; each newer popup
        // overwrites it.
        me = this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ClientLog.d(LOG_TAG, "onCreateDialog()");
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        ClientLog.d(LOG_TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.popup_container, container);

        // Paired with undimMainView in onDestroy, so the dimming lasts exactly as long as this
        // popup.
        MobileClientApp.sMainActivity.dimMainView();

        initUI(view);
        Bundle arguments = getArguments();
        // A missing "popupType" key reads as 0, which none of the constants use, so sizing falls
        // to the default branch.
        popupType = arguments.getInt("popupType");

        final DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();

        Configuration config = getActivity().getResources().getConfiguration();
        // Only landscape counts as rotated; every other orientation uses the portrait ratios
        // below.
        boolean isRotated = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        String s = "onCreateView: metrics width="+metrics.widthPixels+" height="+metrics.heightPixels;
        ClientLog.d(LOG_TAG, s);
        s = "onCreateView: metrics density="+metrics.density+" scaledDensity="+
                metrics.scaledDensity;
        ClientLog.d(LOG_TAG, s);

        // limit the popup size by a dpi based maximum and a share of the screen
        double width;
        double height;

        // Most branches take the smaller of a dpi-scaled pixel cap and a share of the screen.
        // Example, dialer in portrait with ydpi 320 on a 1920-pixel-tall screen: 320/160*800 =
        // 1600 against 1920*0.75 = 1440 gives height 1440; with xdpi 320 and 1080 pixels wide,
        // min(1080, 972) = 972, which is below 1440, so the width is 972.
        switch (popupType) {
            case popupDialer:
                height = Math.min(Math.round(metrics.ydpi / DisplayMetrics.DENSITY_DEFAULT * 800), metrics.heightPixels * (isRotated ? 0.95 : 0.75));
                // In landscape the dialer width follows its height at 3:4 instead of a share of
                // the screen width.
                width = isRotated ? height * 0.75 : Math.min(height, Math.min(Math.round(metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT * 540), metrics.widthPixels * 0.9));
                break;
            case popupDialerDesktop:
                width = Math.min(Math.round(metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT * 1200), metrics.widthPixels * (isRotated ? 0.8 : 0.95));
                // In landscape the desktop dialer's height is tied to its width at 0.7 instead of
                // a dpi cap.
                height = isRotated ? width * 0.7 : Math.min(Math.round(metrics.ydpi / DisplayMetrics.DENSITY_DEFAULT * 540), metrics.heightPixels * 0.8);
                break;
            case popupPresence:
                height = Math.min(Math.round(metrics.ydpi / DisplayMetrics.DENSITY_DEFAULT * 1200), metrics.heightPixels * (isRotated ? 0.9 : 0.75));
                width = Math.min(Math.round(metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT * 850), metrics.widthPixels * (isRotated ? 0.7 : 0.9));
                break;
            case popupContactDetailView:  // fall through
            case popupSpeeddialDetailView:
                height = Math.min(Math.round(metrics.ydpi / DisplayMetrics.DENSITY_DEFAULT * 1200), metrics.heightPixels * (isRotated ? 0.85 : 0.75));
                width = Math.min(Math.round(metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT * 800), metrics.widthPixels * (isRotated ? 0.6 : 0.9));
                break;
            case popupFavAddFromContacts: // fall through
            case popupChatAddFromContacts:
                height = Math.min(Math.round(metrics.ydpi / DisplayMetrics.DENSITY_DEFAULT * 1200), metrics.heightPixels * (isRotated? 0.85:0.75));
                width = Math.min(Math.round(metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT * 800), metrics.widthPixels * 0.9);
                break;
            case popupChat: // fall through
            case popupCallMode:
                height = Math.min(Math.round(metrics.ydpi / DisplayMetrics.DENSITY_DEFAULT * 1200), metrics.heightPixels * 0.85);
                width = Math.min(Math.round(metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT * 800), metrics.widthPixels * (isRotated? 0.6:0.9));
                break;
            default:
                // Unknown types get half the screen height, two thirds in landscape, and a width
                // of three quarters of that height.
                height = isRotated? metrics.heightPixels* 0.66:metrics.heightPixels* 0.5;
                width = height*0.75;
                break;
        }

        s = "onCreateView: use width="+width+" height="+height;
        ClientLog.d(LOG_TAG, s);

        // The int casts drop the fractions; setLayout sizes the dialog window itself, not the
        // inflated view.
        getDialog().getWindow().setLayout((int) width, (int) height);
        getDialog().setCanceledOnTouchOutside(true);

        // Copies are needed because the anonymous Runnable may only capture effectively final
        // locals, and width and height are assigned in branches.
        final double finalWidth = width;
        final double finalHeight = height;

        // After a restore the child fragment manager recreates the child fragment itself. Adding
        // it again here would stack a second copy. In that case the presence fragment is looked up
        // by its tag, so the casts in the click listener find it.
        if(savedInstanceState == null){
            setTitleBarVisibility(View.GONE,View.GONE);
            // The popup's own argument Bundle is extended and handed to the child as its
            // arguments, so the child sees everything the caller supplied plus the keys added
            // below.
            Bundle args = getArguments();
            switch (popupType){
                case popupDialer:  // fall through
                case popupDialerDesktop:
                    fragment = new DialerFragment();
                    break;
                // Presence, speed dial and device selection children get a reference back to this
                // container so they can call into it.
                case popupPresence:
                    fragment = new RichPresenceFragment();
                    ((RichPresenceFragment)fragment).setPopupContainer(this);
                    break;
                case popupContactDetailView:
                    fragment = new ContactDetailsFragment();
                    break;
                case popupSpeeddialDetailView:
                    fragment = new SpeeddialDetailsFragment();
                    ((SpeeddialDetailsFragment)fragment).setPopupContainer(this);
                    break;
                case popupFavAddFromContacts:
                    fragment = new ContactsSelectFragment();
                    break;
                case popupChat:
                    fragment = new ChatFragment();
                    // The chat fragment reads its id under "argJabberId", copied here from
                    // "jabberId", and is told not to draw a title bar of its own.
                    args.putString("argJabberId", args.getString("jabberId"));
                    args.putBoolean("hasTitleBar", false);
                    break;
                case popupChatAddFromContacts:
                    fragment = new ContactsSelectFragment();
                    // "isChat" tells the shared contacts picker that it serves the chat variant,
                    // not the favourites variant of type 6.
                    args.putBoolean("isChat", true);
                    break;
                case popupCallMode:
                    fragment = new DeviceSelectionFragment();
                    ((DeviceSelectionFragment)fragment).setPopupContainer(this);
                    break;
                default:
                    ClientLog.e(LOG_TAG, "unknown popupType="+popupType);
            }
            // Every child is marked as running inside a popup.
            args.putBoolean("isPopup", true);
            fragment.setArguments(args);
            loadFragment(fragment);
        } else if (popupType == popupPresence) {
            fragment = getChildFragmentManager().findFragmentByTag(RichPresenceFragment.class.getName());
        }

        // Runs on both fresh and restored starts, so for presence it overrides the GONE set above
        // and shows the title bar with its edit option.
        if(popupType == popupPresence){
            setTitleBarVisibility(View.VISIBLE, View.VISIBLE);
        }

        // Positioning is posted 50 ms later on a Handler for the current thread's Looper, so it
        // runs after onCreateView has returned; types other than the dialers, presence and call
        // mode keep the window's default placement.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //setting the position of the popup window
                switch (popupType) {
                    case popupDialer:  // fall through
                    case popupDialerDesktop:
                        setDialogPosition((int) finalHeight, (int) finalWidth, 0, 0, null);
                        break;
                    case popupPresence:
                        setDialogPosition((int) finalHeight, (int) finalWidth, 50, 0, null);
                        break;
                    case popupCallMode:
                        // Call mode is nudged 60 pixels to the right, presence 50.
                        final int margin = 60;
                        setDialogPosition((int) finalHeight, (int) finalWidth, margin, 0, null);
                        break;
                    default:
                        break;
                }
            }
        }, 50);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ClientLog.d(LOG_TAG,"onActivityCreated()");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ClientLog.d(LOG_TAG,"onViewCreated()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ClientLog.d(LOG_TAG, "onDestroy()");
        MobileClientApp.sMainActivity.undimMainView();
    }

    /**
     * Close the current popup
     */
    public static void dismissPopup() {
        // Acts on the instance stored in onCreate; before any popup has been created it does
        // nothing.
        if (me != null) {
            me.dismiss();
        }
    }

    private void initUI(View view) {
        mArrowUp = (ImageView) view.findViewById(R.id.arrow_up);
        mArrowDown = (ImageView) view.findViewById(R.id.arrow_down);
        floatingLayout = (LinearLayout) view.findViewById(R.id.floatingLayout);
        titlePopup = (TextView) view.findViewById(R.id.title_popup);
        titleBarContainer = (RelativeLayout) view.findViewById(R.id.popup_optionmenu);
        optRightTextView = (TextView) view.findViewById(R.id.opt_right);
        leftImageView = (ImageView) view.findViewById(R.id.back);
        leftImageView.setOnClickListener(itemClickListener);
        optRightTextView.setOnClickListener(itemClickListener);
    }

    /**
    * Loads the given fragment, replacing the old one(s) in the popup
    * @param fragment the fragment to show
    */
    void loadFragment(Fragment fragment){
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace swaps out whatever child sits in popup_item and tags the new one with its class
        // name, the tag used to find the presence fragment after a restore; addToBackStack makes
        // each load an entry counted by the back handler.
        ft.replace(R.id.popup_item, fragment, fragment.getClass().getName());
        ft.addToBackStack(null);
        // Commit the transaction
        ft.commit();
    }

    /**
     * Set the popup position next to the given view
     * @param popupHeight
     * @param popupWidth
     * @param xOffset  for fine tuning of the popup position
     * @param yOffset  for fine tuning of the popup position
     * @param clickedView  the view to place the popup at; nothing happens if null
     */
    private void setDialogPosition(int popupHeight, int popupWidth, int xOffset, int yOffset, View clickedView) {
        // Without an anchor view the method returns before touching the window, leaving its
        // gravity and position unchanged.
        if (clickedView == null) return;

        int[] location = new int[2];
        // location[0] = x, location[1] = y.
        clickedView.getLocationInWindow(location);

        // Global values relative to the given view
        Rect globalRect = new Rect(location[0], location[1],
                location[0]+clickedView.getWidth(), location[1]+clickedView.getHeight());
        // directly use the popup's window manager for fine tuning
        Window popupWindow = getDialog().getWindow();
        // With TOP|LEFT gravity, lp.x and lp.y set at the end are offsets from the window area's
        // top-left corner, the same space as the anchor rectangle.
        popupWindow.setGravity(Gravity.TOP|Gravity.LEFT);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int bottom = dm.heightPixels;
        int distanceToTop = globalRect.top;
        int distanceToBottom = bottom - globalRect.bottom;
        int x,y;
        int arrowLeft;
        // Example: anchor at left 900 and width 100, popup width 400, screen 1080 wide; 900+400 >
        // 1080, so x = 900-(400-100) = 600, aligning right edges, and arrowLeft = 950-(600+30) =
        // 320. x is clamped to 0 when the popup is wider than the room left of the anchor's right
        // edge.
        final boolean needShiftLeft = globalRect.left + popupWidth > dm.widthPixels;
        final boolean needSqueezeWidth = globalRect.width() > popupWidth;
        if(needShiftLeft){  // does not fit to the right
            x = globalRect.left - (popupWidth - globalRect.width());
            if (x < 0) x = 0;
            arrowLeft = globalRect.centerX() - (x + 30);
        }else {
            // An anchor no wider than the popup puts the popup at the anchor's left edge; a wider
            // one centres the popup on it, for example centre 500 and width 300 give x 350. In
            // both cases arrowLeft is the anchor's centre relative to the popup.
            if (!needSqueezeWidth) {
                x = globalRect.left;
            } else {
                x = globalRect.centerX() - (popupWidth / 2);
            }
            arrowLeft = globalRect.centerX() - x;
        }

        // The popup goes on the side with more room; above, a popup taller than the space is
        // pinned at y 15 and floatingLayout's height is cut to the anchor's top minus its height.
        if(distanceToTop > distanceToBottom){  // above
            if(globalRect.top - popupHeight < 0){
                y= 15;
                final ViewGroup.LayoutParams floatLayoutParams = floatingLayout.getLayoutParams();
                floatLayoutParams.height =  globalRect.top -clickedView.getHeight();
            }else{
                y = globalRect.top - popupHeight;
            }
        }else {  // below
            // Below, the popup starts at the anchor's bottom edge and its content height is capped
            // to the space left down to the screen bottom.
            y = globalRect.bottom;
            final int availableHeightBelowClickView = distanceToBottom;
            if(popupHeight > availableHeightBelowClickView){
                floatingLayout.getLayoutParams().height = availableHeightBelowClickView;
            }
        }
        // The upward arrow is shown whichever side the popup ends up on.
        showArrow(R.id.arrow_up, arrowLeft);
        final WindowManager.LayoutParams lp = popupWindow.getAttributes();
        // The fine-tuning offsets are added after the clamping above, so they can move the popup
        // past the clamped position.
        lp.x = x+xOffset;
        lp.y = y+yOffset;
        popupWindow.setAttributes(lp);
    }

    /**
     * Set arrow position.
     */
    private void showArrow(int whichArrow,  int requestArrowX) {

        // Any id other than arrow_up selects the down arrow; the other arrow is hidden with
        // INVISIBLE, so it keeps its space in the layout.
        final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp : mArrowDown;
        final View hideArrow = (whichArrow == R.id.arrow_up) ?
                mArrowDown : mArrowUp;

        // The up arrow's measured width is used for either arrow.
        final int arrowWidth = mArrowUp.getMeasuredWidth();


        showArrow.setVisibility(View.VISIBLE);

        // The left margin is the requested x minus half the arrow width, which centres the arrow
        // on that point: 320 with a 40-pixel arrow gives 300.
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();

        //Set arrow's left margin.
        param.leftMargin = requestArrowX - arrowWidth / 2;

        hideArrow.setVisibility(View.INVISIBLE);
    }

    /**
     * Set the visibility of the title bar and of the edit option
     * @param visibile visibility of the title bar
     * @param editVisibility visibility of the edit symbol
     */
    private void setTitleBarVisibility(int visibile, int editVisibility){
        // Both arguments are View visibility constants.
        titleBarContainer.setVisibility(visibile);
        optRightTextView.setVisibility(editVisibility);
    }

    void setTitle(String title, int editOptVisibility){
        // The title bar is always shown here; only the edit option's visibility is left to the
        // caller.
        setTitleBarVisibility(View.VISIBLE, editOptVisibility);
        titlePopup.setText(title);
    }

    public void setOptionMenu(int popupType){
        // The back image is shown for every type; only the two contact-picker types swap in the
        // back icon and hide the right option, and the tag records the type on the back view.
        leftImageView.setVisibility(View.VISIBLE);
        if (popupType == popupFavAddFromContacts || popupType == popupChatAddFromContacts) {
            leftImageView.setImageResource(R.drawable.ic_menu_back);
            optRightTextView.setVisibility(View.INVISIBLE);
        }

        leftImageView.setTag(popupType);
    }

    private View getPopupPositionView(int view_id){
        View view = null;
        // Looks the id up in the support action bar's custom view, so the host must be an
        // AppCompatActivity whose action bar has a custom view set; otherwise the cast or the
        // lookup throws.
        AppCompatActivity a = (AppCompatActivity)getActivity();
        androidx.appcompat.app.ActionBar ab = a.getSupportActionBar();
        View v = ab.getCustomView();
        view  = v.findViewById(view_id);
        return view;
    }
}
