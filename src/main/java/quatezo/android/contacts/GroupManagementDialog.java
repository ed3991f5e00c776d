package quatezo.android.contacts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import java.util.ArrayList;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.ContactGroup;
import quatezo.android.datamodel.Data;
import quatezo.android.util.GenericListener;
import quatezo.android.util.Utilities;

/**
 * Dialogs to add, rename and delete a contact group. Each change is sent to the server and made
 * in the local groups at once. The server knows a group by its name, so a rename creates the
 * group under the new name with the same contacts and deletes the old one. The optional listener
 * gets the renamed group (invoke(Object)) or the outcome of a delete (invoke(boolean)).
 */
public class GroupManagementDialog {
    private static final String LOG_TAG = GroupManagementDialog.class.getSimpleName();

    private final Context mContext;
    private GenericListener mListener;

    public GroupManagementDialog(Context context) {
        mContext = context;
    }

    public GroupManagementDialog setListener(GenericListener listener) {
        mListener = listener;
        return this;
    }

    public void showAddDialog() {
        showNameDialog(R.string.contactgroup_add, "", new NameListener() {
            @Override
            public void onName(String name) {
                ContactGroup group = new ContactGroup("", name);
                ClientLog.i(LOG_TAG, "add group " + name);
                MobileClientApp.sPalService.palContactAddToGroup(null, group);
                Data.getContactGroups().addGroup(group);
                Data.writeContactGroup(group);
                Utilities.showToast(R.string.contactgroup_saved);
            }
        });
    }

    public void showEditDialog(final ContactGroup contactGroup) {
        if (contactGroup.isFavoritesGroup()) {
            // the favorites group has no name of its own
            ClientLog.e(LOG_TAG, "showEditDialog: the favorites group cannot be renamed");
            return;
        }
        showNameDialog(R.string.contactgroup_edit, contactGroup.getServerName(), new NameListener() {
            @Override
            public void onName(String name) {
                if (name.equals(contactGroup.getServerName())) {
                    return;
                }
                ClientLog.i(LOG_TAG, "rename group " + contactGroup.getServerName() + " to " + name);
                ContactGroup oldGroup = new ContactGroup(contactGroup.getServerId(), contactGroup.getServerName());
                ArrayList<Contact> contacts = contactGroup.getContactList();
                contactGroup.setName(name);
                MobileClientApp.sPalService.palModifyContactGroup(contactGroup, contacts, new ArrayList<Contact>());
                MobileClientApp.sPalService.palDeleteContactGroup(oldGroup);
                Data.writeContactGroup(contactGroup);
                Data.onContactGroupsChanged();
                Utilities.showToast(R.string.contactgroup_saved);
                if (mListener != null) {
                    mListener.invoke(contactGroup);
                }
            }
        });
    }

    public void showDeleteDialog(final ContactGroup contactGroup) {
        new AlertDialog.Builder(mContext, AppUtility.getDialogTheme())
                .setTitle(R.string.contactgroup_delete)
                .setMessage(contactGroup.getDisplayName())
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean deleted = false;
                        if (!AppUtility.canSendPalRequests()) {
                            Utilities.showToast(R.string.network_unavailable);
                        } else if (contactGroup.isFavoritesGroup()) {
                            Utilities.showToast(R.string.delete_error);
                        } else {
                            ClientLog.i(LOG_TAG, "delete group " + contactGroup.getServerName());
                            MobileClientApp.sPalService.palDeleteContactGroup(contactGroup);
                            Data.deleteContactGroup(contactGroup);
                            Data.getContactGroups().removeGroup(contactGroup.getServerName());
                            Utilities.showToast(R.string.deleted);
                            deleted = true;
                        }
                        if (mListener != null) {
                            mListener.invoke(deleted);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // a swiped row slides back when its list is redrawn
                        Data.onContactGroupsChanged();
                    }
                })
                .show();
    }

    private interface NameListener {
        void onName(String name);
    }

    /** Asks for a group name; an empty name or one another group has is refused. */
    private void showNameDialog(int titleId, String name, final NameListener nameListener) {
        final EditText editText = new EditText(mContext);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setSingleLine(true);
        editText.setText(name);
        editText.setSelection(name.length());
        final String oldName = name;

        new AlertDialog.Builder(mContext, AppUtility.getDialogTheme())
                .setTitle(titleId)
                .setView(editText)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = editText.getText().toString().trim();
                        if (newName.isEmpty()) {
                            Utilities.showToast(R.string.validation_err_field_empty);
                        } else if (!newName.equalsIgnoreCase(oldName) && Data.getContactGroups().groupExists(newName)) {
                            Utilities.showToast(R.string.validation_err_duplicate_description);
                        } else if (!AppUtility.canSendPalRequests()) {
                            Utilities.showToast(R.string.network_unavailable);
                        } else {
                            nameListener.onName(newName);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
