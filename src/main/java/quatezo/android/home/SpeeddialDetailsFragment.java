/*
 * Shows one speed dial's name and number, with buttons to call it or delete it, and closes itself
 * when its data is unavailable. onCreateView looks the speed dial up by the bookId argument. If
 * there are no arguments or no match, it closes with a toast and returns no view. onResume repeats
 * that check unless mClosed shows that closing was already requested. Closing either dismisses a
 * PopupContainer set through setPopupContainer or pops the activity's fragment back stack.
 * Deleting asks for confirmation, removes the matching item from the named dashboard, deletes the
 * speed dial and writes both lists before closing.
 */
package quatezo.android.home;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.PopupContainer;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Dashboard;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Speeddial;

public class SpeeddialDetailsFragment extends Fragment {

    // arguments for fragment
    public static final String ARG_BOOKID   = "bookId";
    public static final String ARG_CALLLOGID = "callLogId";
    public static final String ARG_NAME     = "name";
    public static final String ARG_DASHBOARD = "dashboardName";

    private static final String LOG_TAG = "SpeeddialDetailsFragment";

    /**
     * Looked up once in onCreateView and left null after a failed lookup; onResume uses that null
     * to decide whether to close.
     */
    private Speeddial mSpeeddial;
    /**
     * Name of the dashboard to clean up on delete. When it is null, deleteSpeeddial removes only
     * the speed dial itself.
     */
    private String mDashboardName;
    private View mRoot;
    private ImageButton mDeleteButton;

    // container that utilizes this fragment as content
    private PopupContainer mPopupContainer;

    // set once closing has been requested, so it is not requested again
    private boolean mClosed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ClientLog.d(LOG_TAG, "onCreateView(): ");

        Bundle arguments = getArguments();
        if (arguments == null) {
            closeFragmentWithToast(R.string.contact_unavailable);
            return null;
        }

        String bookId = arguments.getString(ARG_BOOKID);
        // The bookId argument is used as the name key for Data.getSpeeddialByName. A missing key
        // skips the lookup and leads to the close path below.
        mSpeeddial = (bookId != null) ? Data.getSpeeddialByName(bookId) : null;

        if (mSpeeddial == null) {
            closeFragmentWithToast(R.string.contact_unavailable);
            // Returning null gives no view, and mRoot stays null on this path, so updateContent is
            // not reached.
            return null;
        }

        mDashboardName = arguments.getString(ARG_DASHBOARD);

        mRoot = inflater.inflate(R.layout.speeddial_details, container, false);

        ImageButton btn = mRoot.findViewById(R.id.delete_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteSpeeddial();
            }
        });

        // The title bar is shown only when the caller sets "hasTitleBar" to true; the default
        // false keeps it hidden.
        if (arguments.getBoolean("hasTitleBar", false)) {
            mRoot.findViewById(R.id.titleBar).setVisibility(View.VISIBLE);
        }

        FloatingActionButton fab = mRoot.findViewById(R.id.call_button);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mSpeeddial is read when the button is clicked. It is non-null there, because the
                // button exists only after a successful lookup.
                ModuleManager.getModuleManager().getDialerInterface().placeCall(mSpeeddial.getNumber(), true);
            }
        });

        // This call must come after mRoot is inflated, because updateContent looks its views up in
        // mRoot.
        updateContent();

        return mRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ClientLog.v(LOG_TAG, "onActivityCreated();");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes when mSpeeddial is null, unless onCreateView has already closed the fragment.
        if (mSpeeddial == null && !mClosed) {
            closeFragmentWithToast(R.string.contact_unavailable);
            return;
        }
        ClientLog.v(LOG_TAG, "onResume:");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        ClientLog.v(LOG_TAG, "==================== ");
        ClientLog.v(LOG_TAG, "onSaveInstanceState() ");
        ClientLog.v(LOG_TAG, "====================");

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        ClientLog.d(LOG_TAG, "onPause()");
        super.onPause();
    }

    public void setPopupContainer(PopupContainer popupContainer) {
        mPopupContainer = popupContainer;
    }

    private void closeFragment() {
        // The flag is set before dismissing or popping, so onResume does not request closing a
        // second time.
        mClosed = true;
        if (mPopupContainer != null) {
            // I'm hosted by a popup, close the popup!
            mPopupContainer.dismiss();
        } else {
            // default is that I'm hosted by a FragmentHost, otherwise BackPress will call activity's backpress
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * The fragment closes first, then the toast is shown through the application context, so the
     * message still appears after the popup or back-stack entry is gone.
     */
    private void closeFragmentWithToast(int toastTextId) {
        closeFragment();
        Activity activity = getActivity();
        Context context = activity.getApplicationContext();
        Toast toast = Toast.makeText(context, getString(toastTextId), Toast.LENGTH_SHORT);
        toast.show();
    }

    /*
    ** Updates the content of the fragment to the data of the current speeddial
    */
    private void updateContent() {
        // Requires both mRoot and mSpeeddial to be non-null, which holds only on the successful
        // path of onCreateView.
        TextView nameView = mRoot.findViewById(R.id.speeddial_name);
        nameView.setText(mSpeeddial.getName());

        TextView speeddialnumberText = mRoot.findViewById(R.id.speeddial_number);
        speeddialnumberText.setText(mSpeeddial.getNumber());
    }

    /**
     * Sizes a ListView to fit all its rows. Each adapter row is measured at unspecified height,
     * and the row heights plus the dividers are summed. The height is then set to the larger of
     * that sum and the screen height in dp, plus 400. Example: 3 rows of 100 with divider 2 give
     * 300 + 2*2 = 304; a screen of 640 dp wins, so the height becomes 1040.
     */
    private static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Passing the previous row back as convertView lets the adapter reuse one view for
            // every row while measuring.
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                // Layout params are set only on the first row because the later iterations reuse
                // that same view.
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        int itemHeight = listView.getDividerHeight() * (listAdapter.getCount() - 1);

        // get the required height by the views
        int requiredHeight = totalHeight + itemHeight;

        // get the height of the complete screen
        DisplayMetrics displayMetrics = MobileClientApp.getInstance().getResources().getDisplayMetrics();
        // heightPixels divided by density gives the height in dp; for example, 1920 px at density
        // 3.0 gives 640.
        int screenHeight = (int) (displayMetrics.heightPixels / displayMetrics.density);

        // use the maximum of the sizes plus extra space
        int totalHeightPx = Math.max (screenHeight, requiredHeight) + 400;

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeightPx;
        listView.setLayoutParams(params);
    }

    private void deleteSpeeddial() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.speeddial_ask_delete)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        if(mDashboardName != null) {
                            Dashboard dashboard = Data.getDashboard(mDashboardName);
                            DashboardItem searchItem = null;

                            if(dashboard != null) {
                                // Items match on both name and number, and the loop stops at the
                                // first match, so only one dashboard item is removed even when
                                // duplicates exist.
                                for (DashboardItem iterItem : dashboard.getItems()) {
                                    if (iterItem.isSpeedDial()) {
                                        // The cast to DashboardItemSpeeddial is made only after
                                        // isSpeedDial returns true for the item.
                                        Speeddial speeddial = ((DashboardItemSpeeddial) iterItem).getSpeeddial();

                                        if (speeddial.getName().equals(mSpeeddial.getName()) &&
                                                speeddial.getNumber().equals(mSpeeddial.getNumber())) {
                                            searchItem = iterItem;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (searchItem != null) {
                                // The removal waits until after the loop, so the item list is not
                                // changed while it is being iterated.
                                dashboard.removeItem(searchItem);
                            }
                        }

                        // The speed dial is deleted from Data first, then both lists are
                        // persisted. The dashboard list is written even when no item was removed.
                        Data.deleteSpeeddial(mSpeeddial);
                        Data.writeSpeeddialList();
                        Data.writeDashboardList();

                        // The fragment closes only after both writes have been issued, and the
                        // toast confirms the deletion.
                        closeFragmentWithToast(R.string.speeddial_deleted);
                    }
                })
                .setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // User cancelled the dialog
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

}
