/*
 * Binds function keys to grid cells and turns user actions on them into local writes and PAL
 * service requests. Dragging a cell only animates moves through onItemMove; the list is reordered
 * once, in onItemDropped, which then sends each slot's new position to the service and reloads the
 * grid on success. Each cell's view holder handles taps: an empty slot, or a long press on a
 * filled one, opens a dialog to add, edit or delete, while a tap on a filled slot places a call.
 * Edits and deletes are written to Data before the request and the returned key is written back if
 * the service reports failure. The drag mode flag, read by view holders, and the fragment's dialog
 * flag keep the two gestures apart.
 */
package quatezo.android.funckeys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contacts.ContactsRecyclerViewAdapter;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.FunctionKey;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseData;
import quatezo.android.ui.ItemTouchHelperAdapter;
import quatezo.android.util.Utilities;

public class FunckeysRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ItemTouchHelperAdapter {

    private static final String LOG_TAG = "FunckeysRecyclerViewAdapter";
    public static final int VIEW_ID = 5329;

    /**
     * Shared with the fragment; replaced by setListItems and reordered in place by onItemDropped.
     */
    private List<FunctionKey> mListItems;
    private final FunckeysFragment mFunckeysFragment;
    private boolean mDragAndDropMode;
    private RecyclerView mRecyclerView;

    FunckeysRecyclerViewAdapter(List<FunctionKey> items, FunckeysFragment funckeysFragment) {
        mFunckeysFragment = funckeysFragment;
        mListItems = items;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {

        ClientLog.e(LOG_TAG, "onItemAttachedToRecyclerView");
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onItemDismiss(int position) {
        ClientLog.e(LOG_TAG, "onItemDismiss");
        // Removes the entry from the shared list and animates just that cell; no request is sent
        // to the service.
        mListItems.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        ClientLog.e(LOG_TAG, "onItemMove " + new Integer(fromPosition) + " " + new Integer(toPosition));

        // Only animates the move; the list stays as it was until onItemDropped reorders it using
        // the drag's start and end positions.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * Copies number, action and label from the entry now at index and sets its key number to
     * index, so after a reorder each key is sent with the slot it now occupies.
     */
    private FunctionKey newFunctionKeyItem(int index) {
        FunctionKey PFKItem = new FunctionKey();
        PFKItem.setKeyNum(index);
        PFKItem.setNum(mListItems.get(index).getNum());
        PFKItem.setAction(mListItems.get(index).getAction());
        PFKItem.setLabel(mListItems.get(index).getLabel());
        return PFKItem;
    }

    @Override
    public void onItemDropped(int fromPosition, int toPosition) {
        ClientLog.e(LOG_TAG, "onItemDropped " + new Integer(fromPosition) + " " + new Integer(toPosition));
        if (mFunckeysFragment.isAlertDialogOpened()) {
            // When the alert is opened ignore all the drop actions in the ItemTouchHelper
            return;
        }
        // Moving up shifts the entries from toPosition to fromPosition-1 one slot later and puts
        // the dragged item at toPosition; for 5 to 2, order 0,1,2,3,4,5 becomes 0,1,5,2,3,4.
        if (fromPosition > toPosition) {
            FunctionKey tempFromItem = mListItems.get(fromPosition);
            for (int i = fromPosition - 1; i >= toPosition; i--) {
                mListItems.set(i + 1, mListItems.get(i));
            }
            mListItems.set(toPosition, tempFromItem);
        } else {
            // Moving down shifts the entries after fromPosition, up to toPosition, one slot
            // earlier; for 1 to 3, order 0,1,2,3 becomes 0,2,3,1. Equal positions skip the loop
            // and leave the list unchanged.
            FunctionKey tempFromItem = mListItems.get(fromPosition);
            for (int i = fromPosition + 1; i <= toPosition; i++) {
                mListItems.set(i - 1, mListItems.get(i));
            }
            mListItems.set(toPosition, tempFromItem);
        }

        if (AppUtility.canSendPalRequests()) {
            ArrayList<FunctionKey> deleteList = new ArrayList<FunctionKey>();
            ArrayList<FunctionKey> modifyList = new ArrayList<FunctionKey>();
            // All of the first 32 slots are sent, not only the moved ones, so the list must hold
            // at least 32 entries. A slot with a null or empty number goes in the delete list, any
            // other in the modify list; the add list sent is always empty.
            for (int i = 0; i < 32; i++) {
                if ((mListItems.get(i).getNum() != null) && (!mListItems.get(i).getNum().equals(""))) {
                    modifyList.add(newFunctionKeyItem(i));
                } else {
                    deleteList.add(newFunctionKeyItem(i));
                }
            }

            MobileClientApp.sPalService.palModifyFunctionKeys(modifyList, new ArrayList<FunctionKey>(), deleteList, new PalServiceListener() {
                @Override
                public void onModifyFunctionKeys(ResponseData result) {
                    super.onModifyFunctionKeys(result);
                    // Only on SUCCESS is the grid reloaded from the service, on the UI thread; on
                    // any other result the reordered list stays as dropped and no message is
                    // shown.
                    if (result.result.equals("SUCCESS")) {
                        final Activity activity = mFunckeysFragment.getActivity();
                        if (activity != null) activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mFunckeysFragment.queryFunctionKeys(true);
                                mFunckeysFragment.queryFunctionKeys(true);

                            }
                        });
                    }

                }
            });
        } else {
            // Offline, the local reorder is kept and only a retry toast is shown; the service is
            // not told.
            Utilities.showToast(R.string.request_retry);
        }
    }


    private RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public boolean getDragAndDropMode() {
        return (mDragAndDropMode);
    }

    /**
     * Rebinds every item so each cell is drawn again under the new mode.
     */
    public void setDragAndDropMode(boolean inDragAndDropMode) {
        ClientLog.i(LOG_TAG, "setDragAndDropMode " + inDragAndDropMode + " " + this);
        mDragAndDropMode = inDragAndDropMode;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mListItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ClientLog.v(LOG_TAG, "onCreateViewHolder");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.funckey_item, parent, false);
        ItemViewHolder vh = new ItemViewHolder(view, this, mFunckeysFragment);
        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ClientLog.v(LOG_TAG, "onBindViewHolder pos=" + position);

        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

        FunctionKey functionKeyItem = null;
        if (mListItems.size() >= position) {
            functionKeyItem = mListItems.get(position);
        } else {
            ClientLog.e(LOG_TAG, "onBindViewHolder at invalid position " + position);
            return;
        }

        itemViewHolder.functionKey = functionKeyItem;

        itemViewHolder.mNumText.setText(functionKeyItem.getNum());
        itemViewHolder.mLabelText.setText(functionKeyItem.getLabel());
        // The key number and action are kept on the views' tags; the dialogs read them back to
        // build the key sent to the service, so the key number tag must parse as an integer.
        itemViewHolder.mNumText.setTag(Integer.valueOf(functionKeyItem.getKeyNum()));
        itemViewHolder.mLabelText.setTag(functionKeyItem.getAction());


    }

    /**
     * For updating FunkeysFragment requests
     *
     * @param funckeyItemList
     */
    void setListItems(List<FunctionKey> funckeyItemList) {
        ClientLog.d(LOG_TAG, "setListItems");
        // Keeps the passed reference rather than copying it, so later changes to that list show up
        // on the next rebind.
        mListItems = funckeyItemList;
        notifyDataSetChanged();
    }


    /**
     * ItemViewHolder class
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements
            quatezo.android.funckeys.ItemViewHolder {

        final TextView mNumText;
        final TextView mLabelText;
        final RelativeLayout mFunctionKeyItemLayout;
        private FunckeysRecyclerViewAdapter mAdapter;
        final FunckeysFragment mFunckeysFragment;
        ContactsRecyclerViewAdapter.UpdateImageAsyncTask loadImageTask;
        final View mView;
        FunctionKey functionKey;

        ItemViewHolder(View view, FunckeysRecyclerViewAdapter adapter, FunckeysFragment funckeysFragment) {
            super(view);
            mFunckeysFragment = funckeysFragment;
            mAdapter = adapter;
            loadImageTask = null;
            mView = view;
            mNumText = (TextView) view.findViewById(R.id.numText);
            mLabelText = (TextView) view.findViewById(R.id.labelText);
            mFunctionKeyItemLayout = (RelativeLayout) view.findViewById(R.id.funckeylist_item);
            mFunctionKeyItemLayout.setOnClickListener(mClickListener);
            //checking long click vs drag
            mFunctionKeyItemLayout.setOnLongClickListener(mLongClickListener);
            functionKey = null;
        }

        private DialogInterface.OnClickListener mDeleteListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Cleared first so drops are accepted again whatever follows.
                mFunckeysFragment.setAlertDialogOpened(false);
                // Deletion needs a non-empty shown number and requests that can be sent; otherwise
                // only a retry toast is shown.
                if (!mNumText.getText().toString().equals("") && AppUtility.canSendPalRequests()) {
                    ArrayList<FunctionKey> deleteFuncKeys = new ArrayList<FunctionKey>();
                    FunctionKey PFKTemp = new FunctionKey();
                    PFKTemp.setKeyNum(new Integer(mNumText.getTag().toString()));     // Keynum is the key index in this case
                    deleteFuncKeys.add(PFKTemp);
                    // Written locally before the request so the change shows at once; the returned
                    // key is written back if the service answers with anything but SUCCESS.
                    final FunctionKey fOld = Data.writeFunctionKey(PFKTemp);
                    MobileClientApp.sPalService.palModifyFunctionKeys(new ArrayList<FunctionKey>(), new ArrayList<FunctionKey>(), deleteFuncKeys, new PalServiceListener() {
                        @Override
                        public void onModifyFunctionKeys(ResponseData result) {
                            super.onModifyFunctionKeys(result);
                            // The failure toast is posted to the UI thread and skipped once the
                            // fragment has no activity; on success the stored keys are reread into
                            // the grid.
                            if (!result.result.equals("SUCCESS")) {
                                Data.writeFunctionKey(fOld);
                                final Activity activity = mFunckeysFragment.getActivity();
                                if (activity != null) activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utilities.showToast(R.string.request_retry);
                                    }
                                });
                            } else {
                                mFunckeysFragment.queryFunctionKeys(false);
                            }
                        }
                    });
                } else {
                    Utilities.showToast(R.string.request_retry);
                }
            }


        };


        private View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // In drag mode the long press is not consumed, leaving it for the drag; otherwise
                // it is consumed, and only a filled slot opens the dialog, or shows a retry toast
                // when offline.
                if (mAdapter.mDragAndDropMode) {
                    return false;
                }
                if (mNumText.getText().toString().length() != 0) {
                    if (AppUtility.canSendPalRequests()) {
                        openAlertDialog();
                    } else {
                        Utilities.showToast(R.string.request_retry);
                    }

                }
                return true;
            }
        };
        private View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shown number decides the action: empty opens the add dialog when requests
                // can be sent, anything else is dialled.
                final String number = mNumText.getText().toString();
                if (number.length() == 0) {
                    if (AppUtility.canSendPalRequests()) {
                        openAlertDialog();
                    } else {
                        Utilities.showToast(R.string.request_retry);
                    }
                } else {
                    ModuleManager.getModuleManager().getDialerInterface().placeCall(number, false);
                }

            }
        };

        private void openAlertDialog() {
            AlertDialog.Builder alert = new AlertDialog.Builder(mFunckeysFragment.getContext(),
                    AppUtility.getDialogTheme());
            // The later setTitle replaces this one, so the dialog shows the enter-number title.
            alert.setTitle(MobileClientApp.getInstance().getString(R.string.settings_defaulttab));
            // Decided from the shown number: an empty slot opens with blank fields and is later
            // sent as an addition, a filled one is prefilled and sent as a change.
            final boolean isEmptyFunctionKey = (mNumText.getText().toString().equals("")) ? true : false;
            alert.setTitle(MobileClientApp.getInstance().getString(R.string.feature_enter_number));
            alert.setCancelable(true);
            LayoutInflater inflater1 = MobileClientApp.sMainActivity.getLayoutInflater();
            final View dialogLayout = inflater1.inflate(R.layout.funckey_dialog, null);
            alert.setView(dialogLayout);
            final EditText numTxt = (EditText) dialogLayout.findViewById(R.id.numTxt);
            final EditText labelTxt = (EditText) dialogLayout.findViewById(R.id.labelTxt);
            String text = "";
            if (!isEmptyFunctionKey) {
                text = mNumText.getText().toString();
            }
            numTxt.setText(text);
            numTxt.setInputType(InputType.TYPE_CLASS_PHONE);
            // Puts the cursor after the prefilled number; the filter caps input at 50 characters.
            numTxt.setSelection(numTxt.getText().length());
            numTxt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
            text = "";
            if (!isEmptyFunctionKey) {
                text = mLabelText.getText().toString();
            }
            labelTxt.setText(text);
            // Focus starts in the label field, not the number field.
            labelTxt.requestFocus();
            alert.setPositiveButton(MobileClientApp.getInstance().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                    mFunckeysFragment.setAlertDialogOpened(false);
                    if (AppUtility.canSendPalRequests()) {
                        ArrayList<FunctionKey> addFuncKeys = new ArrayList<FunctionKey>();
                        ArrayList<FunctionKey> changeFuncKeys = new ArrayList<FunctionKey>();
                        FunctionKey PFKTemp = new FunctionKey();
                        PFKTemp.setKeyNum(new Integer(mNumText.getTag().toString()));     // Keynum is the key index in this case
                        // The slot's stored action is kept; when the tag is null or empty,
                        // SPEED_DIAL is used instead.
                        PFKTemp.setAction((mLabelText.getTag() != null) && !mLabelText.getTag().toString().equals("") ? mLabelText.getTag().toString() : "SPEED_DIAL");
                        PFKTemp.setLabel(labelTxt.getText().toString());
                        PFKTemp.setNum(numTxt.getText().toString());

                        if (isEmptyFunctionKey) {
                            addFuncKeys.add(PFKTemp);
                        } else {
                            changeFuncKeys.add(PFKTemp);
                        }
                        // Same write-then-request pattern as delete: local write first, returned
                        // key written back and a retry toast on any result but SUCCESS, stored
                        // keys reread on success.
                        final FunctionKey fOld = Data.writeFunctionKey(PFKTemp);
                        MobileClientApp.sPalService.palModifyFunctionKeys(addFuncKeys, changeFuncKeys, new ArrayList<FunctionKey>(), new PalServiceListener() {
                            @Override
                            public void onModifyFunctionKeys(ResponseData result) {
                                super.onModifyFunctionKeys(result);
                                if (!result.result.equals("SUCCESS")) {
                                    Data.writeFunctionKey(fOld);
                                    final Activity activity = mFunckeysFragment.getActivity();
                                    if (activity != null) activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Utilities.showToast(R.string.request_retry);
                                        }
                                    });
                                } else {
                                    mFunckeysFragment.queryFunctionKeys(false);
                                }
                            }
                        });
                    } else {
                        Utilities.showToast(R.string.request_retry);
                    }
                }
            });
            alert.setNegativeButton(MobileClientApp.getInstance().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mFunckeysFragment.setAlertDialogOpened(false);
                    return;

                }
            });
            // Delete is offered unless the action tag is an empty string; a null tag still shows
            // it.
            if ((mLabelText.getTag() == null) || (!mLabelText.getTag().toString().equals(""))) {
                alert.setNeutralButton(R.string.delete, mDeleteListener);
            }
            // Set before show(), so drops made while the dialog is up are ignored; every button
            // handler clears it again, and the cancel listener clears it when the dialog is
            // cancelled by back or outside touch.
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mFunckeysFragment.setAlertDialogOpened(false);
                }
            });
            mFunckeysFragment.setAlertDialogOpened(true);
            alert.create().show();
        }

    }
}
