/*
 * Shows the progress of a transfer or connect for the call ids given, and closes the owning dialog
 * once the first call reaches a final status. onCreateView fills a fixed description from the call
 * data and the address book. onResume registers a data listener that reruns updateViews on the UI
 * thread whenever the GSM calls change, and onPause removes it. A success or failure fills the
 * progress bar in green or red and dismisses the dialog two seconds later.
 */
package quatezo.android.dialer;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import quatezo.android.app.ClientLog;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GSMCalls;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.util.Utilities;

public class TransferStatusFragment extends Fragment
{
	private static final String LOG_TAG = TransferStatusFragment.class.getSimpleName();

	/**
	 * The dialog is kept in a field, not in the arguments; after the fragment is recreated it is
	 * taken from the parent fragment.
	 */
	private DialogFragment mDialog;
	private String mCallId;
	/**
	 * Expected to be non-null in onCreateView; an empty string selects the transfer wording, and a
	 * call id selects the connect wording.
	 */
	private String mCallId2;
	private String mTargetNumber;

	private TextView mStatusTextView;
	private ProgressBar mProgressBar;

	/**
	 * Keeps repeated status updates in a final state from scheduling more than one dismissal.
	 */
	private boolean mIsDismissPending = false;

	/**
	 * Creates a new fragment instance.
	 *
	 * @return fragment instance
	 */
	public static TransferStatusFragment newInstance(DialogFragment dialog, String callId, String callId2, String targetNumber) {
		TransferStatusFragment fragment = new TransferStatusFragment();
		fragment.mDialog = dialog;
		fragment.mCallId = callId;
		fragment.mCallId2 = callId2;
		fragment.mTargetNumber = targetNumber;
		Bundle args = new Bundle();
		args.putString("callId", callId);
		args.putString("callId2", callId2);
		args.putString("targetNumber", targetNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Public empty constructor required for fragment recreation; use newInstance().
	 */
	public TransferStatusFragment() {
		// required empty constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// The arguments are read again so the ids survive fragment recreation, when the fields set
		// by newInstance are lost.
		if (args != null && args.containsKey("callId")) {
			mCallId = args.getString("callId");
			mCallId2 = args.getString("callId2");
			mTargetNumber = args.getString("targetNumber");
		}
		// After recreation the dialog reference is gone, so it is taken from the parent fragment
		// when that is a DialogFragment.
		if (mDialog == null && getParentFragment() instanceof DialogFragment)
			mDialog = (DialogFragment) getParentFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.transfer_status_fragment, container, false);
		GSMCalls.Call callBlinking = Data.getGSMCalls().getCallById(mCallId);
		// If the call is gone, the dialog is closed and the status views are never looked up, so
		// updateViews later returns early.
		if (callBlinking == null) {
			// should not happen, but just in case...
			Utilities.showToast("Call not found");
			mDialog.dismiss();
			return rootView;
		}
		GSMCalls.Call callOther = null;
		if (!mCallId2.isEmpty()) {
			// for call connect, load other call
			callOther = Data.getGSMCalls().getCallById(mCallId2);
			if (callOther == null) {
				// should not happen, but just in case...
				Utilities.showToast("Call not found");
				mDialog.dismiss();
				return rootView;
			}
		}
		String text;
		// For a transfer, the target is shown as the contact's full name when the address book
		// knows the number, otherwise as the raw number.
		if (callOther == null) {
			Contact contact = Data.getAddressBook().getContactByNumber(mTargetNumber);
			String targetName = contact != null ? contact.getFullName() : mTargetNumber;
			text = getString(R.string.transfer_status_data, callBlinking.getNameOrNumber(), targetName);
		} else {
			text = getString(R.string.transfer_status_connect_data, callBlinking.getNameOrNumber(), callOther.getNameOrNumber());
		}
		TextView textView = (TextView) rootView.findViewById(R.id.text);
		textView.setText(text);
		mStatusTextView = (TextView) rootView.findViewById(R.id.status_text);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The listener is keyed by LOG_TAG, so removeListener in onPause drops this same entry;
		// updates are posted to the UI thread because they touch views, and getActivity is checked
		// in case the fragment was detached.
		Data.addListener(LOG_TAG, new GenericDataListener()
		{
			@Override
			public void onGSMCallsChange()
			{
				if (getActivity() != null)
					getActivity().runOnUiThread(() -> updateViews());
			}
		});
		// The immediate call shows any status change that happened while the fragment was paused.
		updateViews(); // make sure the current state is shown
	}

	@Override
	public void onPause()
	{
		super.onPause();

		Data.removeListener(LOG_TAG);
	}

	private void updateViews()
	{
		ClientLog.d(LOG_TAG, "updateViews");
		GSMCalls.Call call = Data.getGSMCalls().getCallById(mCallId);
		if (call == null)
		{
			ClientLog.d(LOG_TAG, "GSM call not found: callId=" + mCallId);
			return;
		}

		if (mStatusTextView == null || mProgressBar == null)
			return;

		mStatusTextView.setText(getString(call.getLocalizedStatusId()));
		boolean callSuccess = call.getStatus() == GSMCalls.Call.Status.SUCCESS;
		boolean callFailed = call.getStatus() == GSMCalls.Call.Status.FAILED;
		// Only SUCCESS and FAILED are final; any other status only updates the text and leaves the
		// bar as it is.
		if (callSuccess || callFailed) {
			// finished state: success or failed
			int color = callSuccess ? R.color.contacts_presence_status_green : R.color.swipe_delete_red;
			// The color resource id is replaced by the resolved color value used for the filter.
			color = getResources().getColor(color);
			mProgressBar.setIndeterminate(false);
			mProgressBar.setMax(100);
			mProgressBar.setProgress(100);
			mProgressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

			dismissWithDelay();
		}
	}

	private void dismissWithDelay()
	{
		if ( !mIsDismissPending )
		{
			mIsDismissPending = true;

			// The Handler binds to the calling thread's looper, here the UI thread via onResume or
			// runOnUiThread; dismissAllowingStateLoss lets the dismissal go ahead even if state
			// was saved during the two seconds.
			final Handler handler = new Handler();
			int delayMillis = 2000;
			handler.postDelayed(() -> {
				if (mDialog != null)
					mDialog.dismissAllowingStateLoss();
			}, delayMillis);
		}
	}
}
