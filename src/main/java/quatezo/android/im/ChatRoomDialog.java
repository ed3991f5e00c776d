package quatezo.android.im;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.AddressBook;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.MucChat;
import quatezo.android.util.Utilities;

import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Dialog used to create, rename, leave or delete a chat room and to change its members. Also
 * handles asynchronous processing of chat api and calls back with the MucChat data.
 */
public class ChatRoomDialog {
    private static final String LOG_TAG = "ChatRoomDialog";

    /**
     * Supported dialog types.
     */
    public enum Type {
        ROOM_CREATE,
        ROOM_RENAME,
        ROOM_LEAVE,
        ROOM_DELETE,
        MEMBERS_INVITE,
        MEMBERS_UNINVITE,
    }

    private int mTitleId;
    /**
     * -1 marks "no string resource". The member dialogs set no message, so show() skips setMessage
     * for them, and onPostExecute checks the toast ids against the same value.
     */
    private int mMessageId = -1;
    private int mSuccessId = -1;
    private int mFailureId = -1;
    private Context mContext;
    private Type mType;
    private MucChat mMucChat;
    private boolean mIsYesNo;

    private EditText editText;

    private List<Contact> memberList;
    private boolean[] selectedArray;

    private Listener mListener;

    /**
     * Constructor, based on Type and context.
     *
     * @param type    the dialog type to build
     * @param context the context used to build the dialog
     */
    public ChatRoomDialog(Type type, Context context) {
        mType = type;
        mContext = context;
        mListener = null;
        mIsYesNo = false;

        switch (type) {
            case ROOM_CREATE:
                mTitleId = R.string.chat_group_create_title;
                mMessageId = R.string.chat_group_create_description;
                mSuccessId = R.string.chat_group_create_success;
                mFailureId = R.string.chat_group_create_failure;
                break;
            case ROOM_DELETE:
                mTitleId = R.string.chat_group_delete_title;
                mMessageId = R.string.chat_group_delete_description;
                mSuccessId = R.string.chat_group_delete_success;
                mFailureId = R.string.chat_group_delete_failure;
                mIsYesNo = true;
                break;
            case ROOM_RENAME:
                mTitleId = R.string.chat_group_rename_title;
                mMessageId = R.string.chat_group_rename_description;
                mSuccessId = R.string.chat_group_rename_success;
                mFailureId = R.string.chat_group_rename_failure;
                break;
            case ROOM_LEAVE:
                mTitleId = R.string.chat_group_leave_title;
                mMessageId = R.string.chat_group_leave_description;
                mSuccessId = R.string.chat_group_leave_success;
                mFailureId = R.string.chat_group_leave_failure;
                mIsYesNo = true;
                break;
            case MEMBERS_INVITE:
                mTitleId = R.string.chat_group_invite_title;
                mSuccessId = R.string.chat_group_invite_success;
                mFailureId = R.string.chat_group_invite_failure;
                break;
            case MEMBERS_UNINVITE:
                mTitleId = R.string.chat_group_uninvite_title;
                mSuccessId = R.string.chat_group_uninvite_success;
                mFailureId = R.string.chat_group_uninvite_failure;
                break;
            default:
                // Every enum value is handled above, so this only runs if a new Type is added
                // without a case. mTitleId then stays 0.
                ClientLog.e(LOG_TAG, "unhandled Type in constructor: " + type.toString());
                break;
        }
    }

    /**
     * Interface that declares the event listener.
     */
    public interface Listener {
        /**
         * Called when the dialog is complete.
         *
         * @param mucChat the mucChat that was used by the dialog
         * @param success the success or failure of the dialog operation
         */
        void onComplete(MucChat mucChat, boolean success);
    }

    /**
     * Sets the listener for this dialog.
     *
     * @param listener the object that implements the listener
     * @return the current ChatRoomDialog instance
     */
    public ChatRoomDialog setListener(Listener listener) {
        mListener = listener;

        return this;
    }

    /**
     * Sets the MUC chat object for this this dialog.
     *
     * @param mucChat a MucChat object
     * @return the current ChatRoomDialog instance
     */
    public ChatRoomDialog setMucChat(MucChat mucChat) {
        mMucChat = mucChat;

        return this;
    }

    /**
     * Builds the dialog and shows it to the user.
     */
    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mTitleId);

        if (mMessageId != -1) {
            builder.setMessage(mMessageId);
        }

        switch (mType) {
            case ROOM_CREATE:
                editText = new EditText(mContext);
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(editText);
                break;
            case ROOM_DELETE:
                // Returning here means no dialog is shown, no task runs and the listener is never
                // called.
                if (mMucChat == null) {
                    ClientLog.e(LOG_TAG, "show called without setting parameters. type=" +
                            mType.toString());
                    return;
                }
                break;
            case ROOM_RENAME:
                if (mMucChat == null) {
                    ClientLog.e(LOG_TAG, "show called without setting parameters. type=" +
                            mType.toString());
                    return;
                }

                String origChatRoomName = mMucChat.getContact().getFullName();

                editText = new EditText(mContext);
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setText(origChatRoomName);
                // Puts the cursor after the current name so the user can edit it directly.
                editText.setSelection(origChatRoomName.length());
                builder.setView(editText);
                break;
            case ROOM_LEAVE:
                if (mMucChat == null) {
                    ClientLog.e(LOG_TAG, "show called without setting parameters. type=" +
                            mType.toString());
                    return;
                }
                break;
            case MEMBERS_INVITE:
            case MEMBERS_UNINVITE: {
                if (mMucChat == null) {
                    ClientLog.e(LOG_TAG, "show called without setting parameters. type=" +
                            mType.toString());
                    return;
                }

                // Java evaluates arguments left to right, so setupMultipleChoiceArrays() runs
                // before selectedArray is read. That call rebuilds memberList and assigns a fresh
                // selectedArray of the same length. Swapping the argument order would pass the
                // previous array, or null on first show.
                builder.setMultiChoiceItems(setupMultipleChoiceArrays(), selectedArray,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // Indexes in selectedArray line up with memberList and the
                                // displayed names, so this flag later maps back to
                                // memberList.get(which).
                                selectedArray[which] = isChecked;
                            }
                        });
                break;
            }
            default:
                ClientLog.e(LOG_TAG, "show: unknown dialog type " + mType);
                break;
        }

        // Delete and leave are confirmations and get Yes/No. All other types get OK/Cancel.
        int positiveId = mIsYesNo ? R.string.alert_yes : R.string.alert_ok;
        final ChatRoomDialog reference = this;

        builder.setPositiveButton(positiveId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chat engine work runs off the UI thread. The task reads the dialog's fields,
                // such as editText and the selection, at that time.
                new ChatDialogAsyncTask(reference).execute();
            }
        });

        int negativeId = mIsYesNo ? R.string.alert_no : R.string.alert_cancel;

        builder.setNegativeButton(negativeId, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog. No task runs and the listener is not called.
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Set up selection items for members popup.
     *
     * @return String[] the strings for each selectable item
     */
    private String[] setupMultipleChoiceArrays() {
        List<String> tmpList = new ArrayList<String>();
        memberList = new ArrayList<Contact>();

        // For invite dialog, build an array that contains all chat peers.
        // For uninvite dialog, build an array that contains only room members
        switch (mType) {
            case MEMBERS_INVITE:
                tmpList = new ArrayList<String>(Data.getChatPeers().getAsList());

                // Don't allow members to be added twice.  Remove anything already in the room.
                for (String member : mMucChat.getChatRoom().getMembersJabberIdList()) {
                    tmpList.remove(member);
                }

                break;
            case MEMBERS_UNINVITE:
                tmpList = new ArrayList<String>(mMucChat.getChatRoom().getMembersJabberIdList());
                break;
            default:
                break;
        }

        // Remove self; can't invite or uninvite from popup
        tmpList.remove(UserInfo.getJabberId());

        // Convert Jabber Id's to contacts, remove if they aren't valid contacts
        for (String jabberId : tmpList) {
            Contact contact = Data.getAddressBook().getContactByJabberId(jabberId);
            // Jabber ids without an address book contact are dropped silently and cannot be
            // selected. With no matches, the dialog shows an empty list and OK sends an empty
            // selection.
            if (contact != null) {
                memberList.add(contact);
            }
        }

        // Sort member list
        Collections.sort(memberList, new AddressBook.NameComparator());

        // Create an array for the Dialog
        String[] memberArray = new String[memberList.size()];

        for (int i = 0; i < memberList.size(); i++) {
            memberArray[i] = memberList.get(i).getFullName();
        }

        selectedArray = new boolean[memberList.size()];
        // Every entry starts unchecked, so only explicit clicks count as selected.
        Arrays.fill(selectedArray, false);

        return memberArray;
    }

    private List<String> getMultipleChoiceSelection() {
        List<String> list = new ArrayList<String>();

        // Depends on selectedArray and memberList being built together in
        // setupMultipleChoiceArrays. Both have the same length and order, so index i in one is the
        // same contact in the other.
        for (int i = 0; i < selectedArray.length; i++) {
            if (selectedArray[i]) {
                list.add(memberList.get(i).getJabberId());
            }
        }

        return list;
    }

    private static class ChatDialogAsyncTask extends AsyncTask<String, Void, Boolean> {
        private ChatRoomDialog mChatRoomDialog;

        /**
         * Constructor for ChatDialogAsyncTask.
         *
         * @param reference ChatRoomDialog passes itself in
         */
        ChatDialogAsyncTask(ChatRoomDialog reference) {
            mChatRoomDialog = reference;
        }

        /**
         * Runs as background process.
         *
         * @param strings no args are supplied
         * @return boolean success of the chat room operation
         */
        @Override
        protected synchronized Boolean doInBackground(String... strings) {
            ChatEngine chatEngine = MobileClientApp.getChatEngine();

            // Without an engine the result is failure, so the failure toast is shown and the
            // listener gets false.
            if (chatEngine == null) {
                ClientLog.e(LOG_TAG, "doInBackground: no chat engine");
                return false;
            }

            boolean success = false;

            switch (mChatRoomDialog.mType) {
                case ROOM_CREATE: {
                    // The typed name is trimmed but not checked for emptiness here, so an empty
                    // name still goes to createRoom.
                    String roomJabberId = chatEngine.createRoom(
                            mChatRoomDialog.editText.getText().toString().trim());
                    // A null or empty room id counts as failure.
                    success = roomJabberId != null && !roomJabberId.isEmpty();
                    if (success) {
                        // On success, mMucChat is replaced with the entry for the new room, so the
                        // listener receives the created room rather than the unset value.
                        mChatRoomDialog.mMucChat = Data.getChats().getByRoomJabberId(roomJabberId);

                        try {
                            // A failed join is only logged. success stays true, so the create
                            // still reports success.
                            chatEngine.getC5GroupChatManager().join(JidCreate.entityBareFrom(roomJabberId));
                        } catch (XmppStringprepException e) {
                            ClientLog.e(LOG_TAG, "error joining room: " + e.getMessage());
                        }
                    }
                    break;
                }

                case ROOM_DELETE:
                    // Delete, rename and leave rely on show() having refused to open without
                    // mMucChat, so mMucChat is non-null here.
                    success = chatEngine.deleteRoom(mChatRoomDialog.mMucChat.getJabberId());
                    break;

                case ROOM_RENAME: {
                    String name = mChatRoomDialog.editText.getText().toString().trim();
                    success = chatEngine.renameRoom(mChatRoomDialog.mMucChat.getJabberId(), name, "");
                    break;
                }

                case ROOM_LEAVE:
                    success = chatEngine.leaveRoom(mChatRoomDialog.mMucChat.getJabberId());
                    break;

                case MEMBERS_INVITE:
                case MEMBERS_UNINVITE:
                    // The invite flag is true only for MEMBERS_INVITE and false for
                    // MEMBERS_UNINVITE. The same changeRoom call handles both.
                    boolean invite = false;
                    if (mChatRoomDialog.mType == Type.MEMBERS_INVITE) {
                        invite = true;
                    }

                    success = chatEngine.changeRoom(mChatRoomDialog.mMucChat.getJabberId(),
                            mChatRoomDialog.getMultipleChoiceSelection(), invite);
                    break;
                default:
                    break;
            }

            return success;
        }

        /**
         * Called after the chat room operation has finished. Shows the result and calls the
         * listener.
         *
         * @param result success of the chat room operation
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // Every type sets both ids in the constructor, so a toast appears whenever a task
            // completes. The check only skips the toast if an id stays -1.
            if (mChatRoomDialog.mSuccessId != -1 && mChatRoomDialog.mFailureId != -1) {
                int messageId = (result ? mChatRoomDialog.mSuccessId : mChatRoomDialog.mFailureId);

                Utilities.showToast(messageId);
            }

            if (mChatRoomDialog.mListener != null) {
                // Runs on the UI thread after the toast. For ROOM_CREATE the listener gets the
                // room looked up after creation, and for other types it gets the MucChat set on
                // the dialog.
                mChatRoomDialog.mListener.onComplete(mChatRoomDialog.mMucChat, result);
            }
        }
    }
}
