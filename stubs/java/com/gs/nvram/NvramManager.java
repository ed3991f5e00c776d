// Stand-in for the desk phone SDK's com.gs.nvram.NvramManager (not served by any registry): the
// phone's stored limits and account table. This host is a small desk phone with fixed values:
// six SIP accounts (ids 0-5), then one account of each other kind, six lines, a conference of up
// to five seats and one video line.
package com.gs.nvram;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class NvramManager {
	private static final int SIP_ACCOUNTS = 6;
	private static final String[] OTHER_ACCOUNTS = {
		"IPVideoTalk", "Bluetooth", "Multicast", "FXO", "H.323", "Skype", "Lync", "Hangouts", "BlueJeans"
	};
	private static final NvramManager INSTANCE = new NvramManager();

	private final AccountMap accountMap = new AccountMap();

	private NvramManager() {
		for (int id = 0; id < SIP_ACCOUNTS; id++) {
			accountMap.accounts.put(id, "SIP");
		}
		for (int i = 0; i < OTHER_ACCOUNTS.length; i++) {
			accountMap.accounts.put(SIP_ACCOUNTS + i, OTHER_ACCOUNTS[i]);
		}
	}

	public static NvramManager instance() {
		return INSTANCE;
	}

	public int getMaxSipAccountCount() {
		return SIP_ACCOUNTS;
	}

	public int getMaxExtAccountCount() {
		return OTHER_ACCOUNTS.length;
	}

	public int getMaxLineCount() {
		return 6;
	}

	public int getMaxConfSeatCount() {
		return 5;
	}

	public int getMaxVideoLineCount() {
		return 1;
	}

	/** The first account id of the given kind, or -1 if the phone has none. */
	public int getAccountId(String type) {
		for (Map.Entry<Integer, String> entry : accountMap.accounts.entrySet()) {
			if (entry.getValue().equals(type)) {
				return entry.getKey();
			}
		}
		return -1;
	}

	public AccountMap getAccountMap() {
		return accountMap;
	}

	/** The phone's accounts: id to kind ("SIP", "Bluetooth", ...). */
	public static class AccountMap {
		private final Map<Integer, String> accounts = new LinkedHashMap<>();

		public Map<Integer, String> getAllAccountMap() {
			return Collections.unmodifiableMap(accounts);
		}
	}
}
