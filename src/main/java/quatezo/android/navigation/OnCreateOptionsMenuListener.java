/*
 * Pairs the two callbacks a screen implements to supply the main activity's options menu: one
 * builds the items, the other reports whether it handled a selected one.
 */
package quatezo.android.navigation;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * A screen that fills the main activity's options menu: the current tab, or the listener last
 * pushed with MainActivity.pushMainOptionsMenuListener.
 */
public interface OnCreateOptionsMenuListener {

    void onCreateMainOptionsMenu(Menu menu, MenuInflater inflater);

    /**
     * @return true if the item was handled
     */
    boolean onMainOptionsItemSelected(MenuItem item);
}
