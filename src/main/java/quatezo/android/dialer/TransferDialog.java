/*
 * Bottom sheet that runs a GSM call transfer in steps, each shown as a child fragment in the
 * content view: choosing a call, entering a target number, then watching the status. onCreate
 * picks the step from the GSM call data and from the fields filled by the setters, so the setters
 * must be called before the dialog is shown. Each finished step dismisses this dialog and shows a
 * fresh TransferDialog preset for the next step, then starts the transfer or connect through
 * DialerUtility.
 */
package quatezo.android.dialer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GSMCalls;
import quatezo.android.util.Utilities;

/**
 * Client side implementation of assisted transfer dialog.
 */
public class TransferDialog extends BottomSheetDialogFragment implements
        TransferTargetFragment.TransferTargetFragmentListener, TransferSelectFragment.TransferSelectListener
{
	private final static String LOG_TAG = TransferDialog.class.getSimpleName();

	/**
	 * Determines selected fragment.
	 */
	private enum DialogMode
	{
		SELECT_CALL,
		SELECT_TRANSFER_TARGET,
		SHOW_STATUS
	}

	private DialogMode mDialogMode;
	/**
	 * An empty string means unset; onCreate tests these with isEmpty, so they must not be null.
	 */
	private String mCallId = "";
	private String mCallId2 = "";
	private String mTargetNumber = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		GSMCalls gsmCalls = Data.getGSMCalls();

		GSMCalls.Call callPendingTransfer = gsmCalls.getCallPendingTransfer();
		List<GSMCalls.Call> callsPendingConnect = gsmCalls.getCallListPendingConnect();

		// Two calls pending connect take precedence over a pending transfer, which takes
		// precedence over a single call; in these cases, values given through the setters are
		// overwritten.
		if (callsPendingConnect.size() == 2)
		{
			mCallId = callsPendingConnect.get(0).getCallId();
			mCallId2 = callsPendingConnect.get(1).getCallId();
		} else if (callPendingTransfer != null)
		{
			// A pending transfer means the status step, so a placeholder target is set to reach
			// SHOW_STATUS even without a known number.
			mCallId = callPendingTransfer.getCallId();
			// if there is a call pending transfer, we have a target number
			if (mTargetNumber.isEmpty())
				mTargetNumber = "unknown";
		} else if (gsmCalls.size() == 1)
		{
			// only one call: use it
			GSMCalls.Call call = gsmCalls.getCallByPos(0);

			if (call != null)
				mCallId = call.getCallId();
		}

		// No call id gives SELECT_CALL, a call id alone gives SELECT_TRANSFER_TARGET, and a call
		// id plus a target or second id gives SHOW_STATUS; two pending-connect calls, for example,
		// set both ids and land on status.
		mDialogMode = DialogMode.SELECT_CALL;

		if ( !mCallId.isEmpty() )
		{
			mDialogMode = DialogMode.SELECT_TRANSFER_TARGET;
			if ( !mTargetNumber.isEmpty() || !mCallId2.isEmpty() )
				mDialogMode = DialogMode.SHOW_STATUS;
		}

		// On recreation the child fragment manager restores the earlier child, so a new one is
		// made only on first creation.
		if (savedInstanceState == null)
		{
			Fragment f;
			// show first fragment when dialog opens
			switch (mDialogMode)
			{
				case SELECT_CALL:
					f = TransferSelectFragment.newInstance(this);
					break;
				case SELECT_TRANSFER_TARGET:
					f = TransferTargetFragment.newInstance(this, mCallId);
					break;
				case SHOW_STATUS:
					f = TransferStatusFragment.newInstance(this, mCallId, mCallId2, mTargetNumber);
					break;
				default:
					ClientLog.e(LOG_TAG, "unknown dialog mode " + mDialogMode);
					return;
			}
			getChildFragmentManager()
					.beginTransaction()
					.replace(R.id.content, f)
					.commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(quatezo.android.app.commmuni5.R.layout.generic_bottom_sheet, null);

		return v;
	}

	/**
	 * These only take effect before onCreate runs, because onCreate reads the fields once to
	 * choose the mode.
	 */
	void setCallId(String callId)
	{
		mCallId = callId;
	}

	void setCallId2(String callId2)
	{
		mCallId2 = callId2;
	}

	void setTargetNumber(String targetNumber)
	{
		mTargetNumber = targetNumber;
	}

	@Override
	public void onNumberSelected(String target)
	{
		dismiss();
		doTransfer(target);
	}

	@Override
	public void onCallSelected(String callId)
	{
		// Only the call id is preset, so the new dialog opens on the target step unless the call
		// data selects another mode.
		dismiss();

		// open a new dialog for the 2nd transfer step
		TransferDialog newFragment = new TransferDialog();
		newFragment.setCallId(callId);
		newFragment.show(getParentFragmentManager(), "gsm_transfer_2nd");
	}

	@Override
	public void onConnectSelected(GSMCalls.Call call0, GSMCalls.Call call1)
	{
		dismiss();

		doConnect(call0, call1);
	}

	private void doTransfer(String target)
	{
		// get the call from the blinking (selected) line
		GSMCalls.Call currentCall = Data.getGSMCalls().getCallById(mCallId);

		// Rejects an unknown call id, an empty target, or a target made only of letters; "abc"
		// fails but "0123 456" passes, because matches must cover the whole string.
		if (currentCall == null || target.isEmpty() || target.matches("[a-zA-Z]+"))
		{
			// this could happen if the call went away since the app was opened
			ClientLog.e(LOG_TAG, "doTransfer: call not found anymore");
			Utilities.showToast(quatezo.android.app.commmuni5.R.string.transfer_error_no_call);
			return;
		} else if ( !AppUtility.canSendPalRequests() )
		{
			ClientLog.e(LOG_TAG, "doTransfer: no network");
			Utilities.showToast(quatezo.android.app.commmuni5.R.string.network_unavailable);
			return;
		}

		// at this stage, the error should be reported via generic call status later
		TransferDialog newFragment = new TransferDialog();
		// The status dialog is shown before the transfer starts, so it can follow the call status
		// changes that the transfer produces.
		newFragment.setCallId(mCallId);
		newFragment.setTargetNumber(target);
		newFragment.show(getParentFragmentManager(), "gsm_transfer_2nd");

		// start transfer process
		DialerUtility.getInstance().doGSMTransfer(currentCall, target);
	}

	private void doConnect(GSMCalls.Call call0, GSMCalls.Call call1)
	{
		if ( !AppUtility.canSendPalRequests() )
		{
			ClientLog.e(LOG_TAG, "doTransfer: no network");
			Utilities.showToast(quatezo.android.app.commmuni5.R.string.network_unavailable);
			return;
		}

		// at this stage, the error should be reported via generic call status later
		TransferDialog newFragment = new TransferDialog();
		// Setting both ids makes the new dialog open on the status step with the connect wording.
		newFragment.setCallId(call0.getCallId());
		newFragment.setCallId2(call1.getCallId());
		newFragment.show(getParentFragmentManager(), "gsm_transfer_2nd");

		// start connect process
		DialerUtility.getInstance().doGSMConnect(call0, call1);
	}
}
