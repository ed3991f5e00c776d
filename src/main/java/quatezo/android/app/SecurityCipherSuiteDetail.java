/*
 * Shows a fixed, read-only list of two cipher suite labels inside a ListFragment. On phones,
 * onActivityCreated switches the support action bar to standard mode with an Up arrow. Each
 * onResume sets the title and rebuilds the list and its adapter from scratch. Selecting the Up
 * (home) item pops the fragment back stack.
 */
package quatezo.android.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;

import quatezo.android.app.commmuni5.R;

public class SecurityCipherSuiteDetail extends ListFragment implements
		ActionBar.OnNavigationListener {
	public static final String LOG_TAG = "SECURITY_CIPHERSUITE_DETAIL";
	/**
	 * Replaced with a new adapter on every onResume, so only the latest instance is attached to
	 * the list.
	 */
	ArrayAdapter<String> cipherSuiteSettingAdapter;
	final static String CIPHER_SUITE_1 = "AES-CM 128 (HMAC-SHA1 80)";
	final static String CIPHER_SUITE_2 = "AES-CM 128 (HMAC-SHA1 32)";

	/**
	 * Backs the adapter rows; it is cleared and refilled on each display so repeated resumes never
	 * duplicate entries.
	 */
	private ArrayList<String> cipherSuitelList = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		ClientLog.v(LOG_TAG, "onCreateView()");
		// Without this, the fragment would not receive menu callbacks, and the Up arrow would
		// never reach onOptionsItemSelected.
		setHasOptionsMenu(true);
		// ListFragment.getListView needs this layout to contain a ListView with the id
		// android.R.id.list.
		View view = inflater.inflate(R.layout.handoversettingslayout,
				container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ClientLog.v(LOG_TAG, "onActivityCreated()");
		try {
			// On tablets the action bar is left as the hosting activity configured it.
			if (!AppUtility.isTablet()) {
				if (((AppCompatActivity)getActivity()).getSupportActionBar() == null) {
					ClientLog.e(
							LOG_TAG,
									"CipherSuiteSettingsSettings oncreate : getSupportActionBar == null");
				} else {
					((AppCompatActivity)getActivity()).getSupportActionBar().setNavigationMode(
							ActionBar.NAVIGATION_MODE_STANDARD);
					((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
					((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(
							true);
				}
			}
		} catch (Exception ex) {
			// Exceptions can carry a null message, so the text is appended only when present.
			if (ex.getMessage() != null) {
				ClientLog.e(
						LOG_TAG,
						"Error in CipherSuiteSettings oncreate :"
								+ ex.getMessage());
			} else {
				ClientLog.e(
						LOG_TAG,
						"Error in CipherSuiteSettings oncreate");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ClientLog.v(LOG_TAG, "onResume");
		getActivity().setTitle(R.string.settings_cipher_suite_title);
		// Runs after onCreateView, so getListView inside finds the inflated list.
		displayCipherSuiteSettings();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ClientLog.v(LOG_TAG, "onDestroy");

	}

	private void displayCipherSuiteSettings() {
		ListView list = getListView();
		// The list stays disabled while its contents and adapter are swapped and is re-enabled at
		// the end.
		list.setEnabled(false);
		cipherSuitelList.clear();
		cipherSuitelList.add(CIPHER_SUITE_1);
		cipherSuitelList.add(CIPHER_SUITE_2);

		cipherSuiteSettingAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.handoversettingsrowlayout, cipherSuitelList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reads from the backing list directly; position 0 gives CIPHER_SUITE_1 and
				// position 1 gives CIPHER_SUITE_2.
				String cipherSuiteInputListItem = cipherSuitelList.get(position);
				View v = convertView;
				// A recycled row is reused and only inflated when the ListView has none to offer.
				if (v == null) {
					LayoutInflater vi;
					vi = (LayoutInflater) getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.handoversettingsrowlayout, null);
				}
				if (cipherSuiteInputListItem != null) {
					TextView codecItemName = (TextView) v
							.findViewById(R.id.settingsItem);
					// Entries are display-only, so the checkbox is hidden
					CheckBox invisible = (CheckBox)v.findViewById(R.id.settingsStatusCheckbox);
					codecItemName.setText(cipherSuiteInputListItem);
					// Rows take no clicks or focus, so tapping an entry does nothing.
					v.setClickable(false);
					v.setFocusable(false);
					v.setFocusableInTouchMode(false);
					// INVISIBLE keeps the checkbox's space in the row, so the label keeps the same
					// position as in other settings rows.
					invisible.setVisibility(View.INVISIBLE);
				}
				return v;
			}
		};

		list.setAdapter(cipherSuiteSettingAdapter);
		list.setEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ClientLog.v(LOG_TAG, "onOptionsItemSelected");
		// Returns true for every item, so the menu event counts as handled even when it is not the
		// home item.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case android.R.id.home:
				getFragmentManager().popBackStack();
				break;
		}
		return true;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Returning false leaves list-navigation selections unhandled.
		return false;
	}

}
