package quatezo.android.dialer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quatezo.android.app.ClientLog;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GSMCalls;

/**
 * A fragment to allow the user to select the call on the blinking line that should be used to transfer a call
 * and if (optional) a 2nd call should be connected.
 * This fragment is strongly tied to TransferDialog. The listener
 * {@link TransferSelectListener} handles interaction events.
 */
public class TransferSelectFragment extends Fragment
{
	private static final String LOG_TAG = TransferSelectFragment.class.getSimpleName();

	/**
	 * Listener for selection events.
	 */
	public interface TransferSelectListener
	{
		void onCallSelected(String blinkingCallId);
		void onConnectSelected(GSMCalls.Call call0, GSMCalls.Call call1);
	}

	// the fragment initialization parameters
	private TransferSelectListener mListener; // Parent interaction listener

	/**
	 * Set as a side effect of getItemCount(); onBindViewHolder relies on it being current.
	 */
	private boolean hasConnectButton = false;

	/**
	 * Creates a new fragment instance with given listener.
	 *
	 * @param listener listener for user action
	 * @return fragment instance
	 */
	public static TransferSelectFragment newInstance(TransferSelectListener listener) {
		TransferSelectFragment fragment = new TransferSelectFragment();
		fragment.mListener = listener;
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Public empty constructor needed for fragment restoration; use newInstance() to create instances.
	 */
	public TransferSelectFragment() {
		// required empty constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.transfer_select_fragment, container, false);
		RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
		recyclerView.setAdapter(new SelectionViewAdapter());
		return rootView;
	}

	/**
	 * GUI RecyclerView adapter.
	 */
	private class SelectionViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final String LOG_TAG = SelectionViewAdapter.class.getSimpleName();
		@Override
		public int getItemCount() {
			// With exactly two calls an extra row for connecting them is added, e.g. two calls
			// give three rows.
			int count = Data.getGSMCalls().size();
			hasConnectButton = count == 2;
			return count + (hasConnectButton ? 1 : 0);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			ClientLog.v(LOG_TAG, "onCreateViewHolder: type=" + viewType);
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.transfer_select_item, parent, false);
			return new ItemViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			ClientLog.v(LOG_TAG, "onBindViewHolder: position=" + position);
			ItemViewHolder itemHolder = (ItemViewHolder) holder;
			// Only with the connect row present is position 2 not a call; rows 0 and 1 are always
			// calls.
			final boolean isCall = !hasConnectButton || position < 2;
			GSMCalls.Call call = null;
			if (isCall) {
				call = Data.getGSMCalls().getCallByPos(position);
				if (call == null) {
					ClientLog.e(LOG_TAG, "no call found at position " + position);
					// Returning early leaves a recycled holder showing its previous text and click
					// listener.
					return;
				}
			}
			itemHolder.mTextView.setText(isCall ? getString(R.string.transfer_call_label, call.getNameOrNumber()) : "");
			itemHolder.mButton.setText(isCall ? R.string.transfer_button : R.string.transfer_attended_button);
			itemHolder.mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is held only in a field, so after recreation it is null and
					// clicks do nothing.
					if (mListener != null) {
						if (isCall) {
							// The call is looked up again at click time, since the call list may
							// have changed since binding.
							GSMCalls.Call call = Data.getGSMCalls().getCallByPos(position);
							if (call != null) {
								mListener.onCallSelected(call.getCallId());
							}
						} else {
							GSMCalls.Call call0 = Data.getGSMCalls().getCallByPos(0);
							GSMCalls.Call call1 = Data.getGSMCalls().getCallByPos(1);
							if (call0 != null && call1 != null) {
								mListener.onConnectSelected(call0, call1);
							}
						}
					}
				}
			});
			// getItemCount() also refreshes hasConnectButton here; the last row hides its divider.
			boolean hideDivider = getItemCount() == position + 1; // last one
			itemHolder.mDividerLine.setVisibility(hideDivider ? View.INVISIBLE : View.VISIBLE);
		}

		private class ItemViewHolder  extends RecyclerView.ViewHolder {
			final TextView mTextView;
			final Button mButton;
			final View mDividerLine;
			ItemViewHolder(View itemView) {
				super(itemView);
				mTextView = itemView.findViewById(R.id.text);
				mButton = itemView.findViewById(R.id.button);
				mDividerLine = itemView.findViewById(R.id.divider_line);
			}

			@Override
			public String toString() {
				return super.toString() + " '" + mTextView.getText();
			}
		}
	}
}
