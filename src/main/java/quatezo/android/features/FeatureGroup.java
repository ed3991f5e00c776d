/*
 * Fragment that hosts a FeaturePanel child fragment. onCreateView inflates the group layout, and
 * onActivityCreated creates the panel, hands it this fragment's own arguments and swaps it into
 * the featurepanelfragment container through the activity's fragment manager. The instance
 * publishes itself in the static featureGroup field on activity creation and on resume, and this
 * class clears that field only in onDestroy when the activity is finishing. The update methods
 * forward to the static FeatureDetailsFragment instance and do nothing when there is none.
 */
package quatezo.android.features;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.commmuni5.R;

public class FeatureGroup extends Fragment
{

    private static final String LOG_TAG = "FEATURE_GROUP";

    private Bundle mArgs;

    /**
     * Navigation history of views, replaced with a fresh empty list each time onActivityCreated
     * runs.
     */
    public ArrayList<View> featureHistory = new ArrayList<>();
    /**
     * True while the group is disabled. changeEnable keeps it as the inverse of the flag passed
     * in.
     */
    public boolean bUpdateInProgress = false;


    private FeaturePanel mFeaturePanelFragment = null;


    public static FeatureGroup featureGroup = null;

    public FeatureGroup()
    {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ClientLog.d(LOG_TAG, "onCreateView(): ");

        // Kept so onActivityCreated can pass the same arguments to the panel. When this is null
        // the panel gets no arguments.
        mArgs = getArguments();

        // Phones get an options menu and tablets do not.
        if (AppUtility.isTablet())
            setHasOptionsMenu(false);
        else
            setHasOptionsMenu(true);

        Activity activity = getActivity();
        if (activity == null)
        {
            ClientLog.e(LOG_TAG, "onCreateView: no activity");
            // With no activity there is no inflater, so the fragment gets no view.
            return null;
        }

        LayoutInflater localInflater = activity.getLayoutInflater();
        return localInflater.inflate(R.layout.featuregroupfragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        ClientLog.d(LOG_TAG, "onActivityCreated(): 1");

        // Create new Feature panel
        mFeaturePanelFragment = new FeaturePanel();

        if (mArgs != null)
            mFeaturePanelFragment.setArguments(mArgs);

        // Add into the view
        FragmentActivity activity = getActivity();
        if (activity != null)
        {
            // The panel goes into the activity's fragment manager, not the child manager.
            // commitAllowingStateLoss lets the commit go through after state has been saved, at
            // the cost that this replacement may be missing after a restore.
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.featurepanelfragment, mFeaturePanelFragment).commitAllowingStateLoss();
        }

        // Other classes, such as FeatureUtility, reach the live group through this static field.
        FeatureGroup.featureGroup = this;
        featureHistory = new ArrayList<>();

        ClientLog.v(LOG_TAG, "FeatureGroup onCreate();");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void onPageEntered()
    {
        if (mFeaturePanelFragment != null)
            mFeaturePanelFragment.refreshFeatures();
    }

    public void changeEnable(boolean enable)
    {
        ClientLog.v(LOG_TAG, "changeEnable(), getFeatureBackStackEntryCount() = " + getFeatureBackStackEntryCount());
        if (getFeatureBackStackEntryCount() < 0)
            return;
        // Example: changeEnable(false) sets bUpdateInProgress to true.
        bUpdateInProgress = !enable;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        ClientLog.v(LOG_TAG, "FeatureGroup onResume();");

        // Registered again on resume so the static field points at the instance now in front, even
        // if another instance set it meanwhile.
        FeatureGroup.featureGroup = this;

        ClientLog.v(LOG_TAG, "FeatureGroup onResume(): END ");
    }


    @Override
    public void onStop()
    {
        super.onStop();

        ClientLog.v(LOG_TAG, "onStop : " + "FeatureGroup");

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ClientLog.v(LOG_TAG, "onDestroy : " + "FeatureGroup");


        Activity activity = getActivity();
        // Cleanup runs only when the activity is really finishing. A destroy without finishing, as
        // on rotation, leaves the static reference, the history and the flag in place.
        if (activity != null && activity.isFinishing())
        {
            FeatureGroup.featureGroup = null;
            featureHistory.clear();
            bUpdateInProgress = false;
        }
    }

    public void updateFeatureDetailsUI()
    {
        if (null != FeatureDetailsFragment.featureDetailsFragmentInstance)
            FeatureDetailsFragment.featureDetailsFragmentInstance.updateUI();

    }

    public void updateFeatureDetailsList()
    {
        if (null != FeatureDetailsFragment.featureDetailsFragmentInstance)
            FeatureDetailsFragment.featureDetailsFragmentInstance.updateList();
    }

    int getFeatureBackStackEntryCount()
    {
        // Returns 0 while the fragment is detached, because getActivity() is then null.
        if (getActivity() != null)
            return getActivity().getSupportFragmentManager().getBackStackEntryCount();
        return 0;
    }


}
