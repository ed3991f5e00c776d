/*
 * Supplies the phone layout to MainActivity, which runs otherwise unchanged on single-pane phones.
 */
package quatezo.android.navigation;

import quatezo.android.app.commmuni5.R;

/**
 * The main activity of phones: one pane, details open above the tab's screen.
 */
public class MainPhoneActivity extends MainActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.main_phone_activity;
    }
}
