/*
 * Shows the VoIP account's allowed SIP transports as a single-choice list and saves the tapped one
 * as the account's protocol. setNewTransportProtocolList stores the allowed list as one
 * comma-joined string in the VoIP account preferences, and getTransportProtocolList splits it
 * back. onResume rereads it each time the screen returns, so a list changed meanwhile is shown,
 * and mTransportList keeps the order that list positions index into.
 */
package quatezo.android.settings;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.Profile;
import quatezo.android.app.commmuni5.R;

/**
 * The SIP settings of the VoIP account: the transport protocol to use, chosen from those the
 * provider allows (set by the provider set-up; udp and tcp until then).
 */
public class SipSettings extends ListActivity {
	private static final String LOG_TAG = "SipSettings";
	private static final String KEY_TRANSPORT_LIST = "sip_transport_list";
	private static final String DEFAULT_TRANSPORT_LIST = "udp,tcp";

	private List<String> mTransportList = new ArrayList<>();

	/**
	 * Replaces the transport protocols the user may choose from, e.g. ["udp"] when the provider
	 * allows only UDP; an empty list leaves nothing to choose.
	 */
	public static void setNewTransportProtocolList(List<String> transportProtocols) {
		ClientLog.d(LOG_TAG, "setNewTransportProtocolList " + transportProtocols);
		// apply writes asynchronously; an empty list is stored as an empty string, not removed, so
		// the udp,tcp default no longer applies.
		MobileClientApp.getInstance().getSharedPreferences(Profile.VOIP_ACCOUNT_PREF, Context.MODE_PRIVATE).edit()
				.putString(KEY_TRANSPORT_LIST, TextUtils.join(",", transportProtocols)).apply();
	}

	private static List<String> getTransportProtocolList() {
		String list = MobileClientApp.getInstance().getSharedPreferences(Profile.VOIP_ACCOUNT_PREF, Context.MODE_PRIVATE)
				.getString(KEY_TRANSPORT_LIST, DEFAULT_TRANSPORT_LIST);
		List<String> protocols = new ArrayList<>();
		// Guards the empty string, whose split would yield one empty protocol; "udp,tcp" gives
		// [udp, tcp].
		if (!list.isEmpty()) {
			protocols.addAll(Arrays.asList(list.split(",")));
		}
		return protocols;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(AppUtility.getTheme());
		super.onCreate(savedInstanceState);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setTitle(getString(R.string.voip_account_advanced_sip));
		mTransportList = getTransportProtocolList();

		List<String> labels = new ArrayList<>();
		for (String protocol : mTransportList) {
			// Only the labels are upper-cased; mTransportList keeps the stored spelling, which the
			// saved-protocol lookup and the click handler use.
			labels.add(protocol.toUpperCase());
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, labels));

		// No row is checked when the saved protocol is missing from the allowed list or differs in
		// case, as indexOf then returns -1.
		int selected = mTransportList.indexOf(Profile.getSipTransportProtocol());
		if (selected >= 0) {
			getListView().setItemChecked(selected, true);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String protocol = mTransportList.get(position);
		ClientLog.i(LOG_TAG, "SIP transport set to " + protocol);
		Profile.setSipTransportProtocol(protocol);
		getListView().setItemChecked(position, true);
	}
}
