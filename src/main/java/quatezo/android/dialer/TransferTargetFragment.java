/*
 * Lets the user pick the number a call is transferred to, either by tapping an address book match
 * or by submitting typed text, and passes the trimmed number to the listener. The header names the
 * call found by its id, or shows an unknown label when the call is gone. Every change to the
 * search text refilters the match list against dialable number types.
 */
package quatezo.android.dialer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quatezo.android.app.ClientLog;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GSMCalls;
import quatezo.android.datamodel.PhoneNumber;
import quatezo.android.util.Utilities;

/**
 * A fragment to allow the user to enter the target number to transfer a call to.
 * This fragment is strongly tied to TransferDialog. The listener
 * {@link TransferTargetFragmentListener} handles interaction events.
 */
public class TransferTargetFragment extends Fragment
{
	private static final String LOG_TAG = TransferTargetFragment.class.getSimpleName();

	/**
	 * Listener for selection events.
	 */
	public interface TransferTargetFragmentListener
	{
		void onNumberSelected(String target);
	}

	// the fragment initialization parameters
	private TransferTargetFragmentListener mListener; // Parent interaction listener

	/**
	 * Also stored in the arguments under ARG_CALL_ID, so it can be read back after recreation.
	 */
	private String mCallId;

	private static final String ARG_CALL_ID = "callId";

	/**
	 * Creates a new fragment instance with given listener.
	 *
	 * @param listener listener for user action
	 * @return fragment instance
	 */
	public static TransferTargetFragment newInstance(TransferTargetFragmentListener listener, String callId) {
		TransferTargetFragment fragment = new TransferTargetFragment();
		fragment.mListener = listener;
		fragment.mCallId = callId;
		Bundle args = new Bundle();
		args.putString(ARG_CALL_ID, callId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Public empty constructor, needed when the system recreates the fragment; use newInstance().
	 */
	public TransferTargetFragment() {
		// required empty constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fields set by newInstance are lost on recreation, so the call id is restored from the
		// arguments and the listener from the parent fragment.
		if (mCallId == null && getArguments() != null)
			mCallId = getArguments().getString(ARG_CALL_ID);
		if (mListener == null && getParentFragment() instanceof TransferTargetFragmentListener)
			mListener = (TransferTargetFragmentListener) getParentFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.transfer_target_fragment, container, false);
		GSMCalls.Call call = Data.getGSMCalls().getCallById(mCallId);
		TextView callData = (TextView) rootView.findViewById(R.id.text);
		callData.setText(getString(R.string.transfer_call_with,
				call != null ? call.getNameOrNumber() : getString(R.string.transfer_call_unknown)));
		RecyclerView contactRecyclerView = (RecyclerView) rootView.findViewById(R.id.contactRecyclerView);
		contactRecyclerView.setLayoutManager(new LinearLayoutManager(contactRecyclerView.getContext()));
		// Starts with the matches for an empty query; onQueryTextChange replaces the list as the
		// user types.
		DialerMatchListViewAdapter mAdapter = new DialerMatchListViewAdapter(false, Data.getAddressBook().getAddressBookMatches("", PhoneNumber.getDialableNumberTypes()));
		mAdapter.setItemOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String number = "";
				try {
					// The number is the tag of the view held in the clicked view's tag; on any
					// failure number stays empty, and TransferDialog then rejects the empty target
					// with an error toast.
					number = ((View) v.getTag()).getTag().toString();
				} catch (Exception e) {
					ClientLog.e(LOG_TAG, "could not retrieve tag for view " + v.toString());
				}

				ClientLog.i(LOG_TAG, "clicked on: " + number);
				gotInput(number);
			}
		});
		contactRecyclerView.setAdapter(mAdapter);
		SearchView searchView = (SearchView) rootView.findViewById(R.id.search);
		searchView.setIconifiedByDefault(false);
		searchView.setQueryHint(Utilities.getString(R.string.enter_name_or_number));
		searchView.clearFocus();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				gotInput(query);
				// Returning false leaves the SearchView's default submit handling in place.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				mAdapter.setFilter(newText);
				mAdapter.setListItems(Data.getAddressBook().getAddressBookMatches(newText,
						PhoneNumber.getDialableNumberTypes()));
				mAdapter.notifyDataSetChanged();
				// Returning true marks the text change as handled here.
				return true;
			}
		});
		return rootView;
	}

	private void gotInput(String number)
	{
		ClientLog.i(LOG_TAG, "doTransfer number=" + number);

		// trim only strips surrounding spaces, so " 0123 456 " becomes "0123 456"; without a
		// listener the input is dropped.
		if (mListener != null)
			mListener.onNumberSelected(number.trim());
	}
}
