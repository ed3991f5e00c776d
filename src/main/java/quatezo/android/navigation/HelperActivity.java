package quatezo.android.navigation;

import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.Permissions;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contacts.ContactsSelectFragment;
import quatezo.android.contacts.GroupManagementFragment;
import quatezo.android.im.ChatFragment;
import quatezo.android.settings.LoggingSettings;

/**
 * Shows one screen above the main activity (or the login), chosen by the int extra "fragment":
 * 10 add favourites, 13 log settings, 15 new (group) chat, 16 a chat, 20 manage groups,
 * 21 add contacts to the group of the extra "contactGroup".
 */
public class HelperActivity extends AppCompatActivity {
    private static final String LOG_TAG = "HelperActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(AppUtility.getTheme());
        // the layout's toolbar is the action bar
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.helper_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
            Fragment fragment = createFragment(extras.getInt("fragment"), extras);
            if (fragment == null) {
                ClientLog.e(LOG_TAG, "onCreate: unknown fragment " + extras.getInt("fragment"));
                finish();
                return;
            }
            if (fragment instanceof ChatFragment) {
                // the chat shows its title in this activity's action bar
                ((ChatFragment) fragment).setActionBar(getSupportActionBar());
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.drawerItem, fragment).commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * @return the screen of the code with the extras turned into its arguments, null for an
     * unknown code
     */
    private static Fragment createFragment(int code, Bundle extras) {
        Bundle args = new Bundle();
        Fragment fragment;
        switch (code) {
            case 10:
                // favourites from the contacts
                fragment = new ContactsSelectFragment();
                break;
            case 13:
                return LoggingSettings.newInstance(args);
            case 15:
                fragment = new ContactsSelectFragment();
                args.putBoolean(ContactsSelectFragment.ARG_IS_CHAT, true);
                args.putBoolean(ContactsSelectFragment.ARG_IS_GROUPCHAT, extras.getBoolean("isGroupChat"));
                args.putStringArrayList(ContactsSelectFragment.ARG_ATTACHMENTS, extras.getStringArrayList("attachments"));
                args.putStringArrayList(ContactsSelectFragment.ARG_ATTACHMENT_TYPES, extras.getStringArrayList("attachmentTypes"));
                break;
            case 16:
                fragment = new ChatFragment();
                args.putString(ChatFragment.ARG_CONTACT_ID, extras.getString("contact_id"));
                args.putString(ChatFragment.ARG_JABBER_ID, extras.getString("jabber_id"));
                args.putStringArrayList(ChatFragment.ARG_ATTACHMENTS, extras.getStringArrayList("attchments"));
                args.putStringArrayList(ChatFragment.ARG_ATTACHMENT_TYPES, extras.getStringArrayList("attachment_types"));
                args.putBoolean(ChatFragment.ARG_WITH_INVITE_DIALOG, extras.getBoolean("withInviteDialog"));
                break;
            case 20:
                fragment = new GroupManagementFragment();
                break;
            case 21:
                fragment = new ContactsSelectFragment();
                args.putString("contactGroup", extras.getString("contactGroup"));
                break;
            default:
                return null;
        }
        fragment.setArguments(args);
        return fragment;
    }
}
