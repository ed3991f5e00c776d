// Stand-in for the desk phone SDK's com.gs.core.language.LanguageManager (not served by any
// registry): looks up a text of the phone's language table by its id. This host has no such
// table, so every id gives an empty text.
package com.gs.core.language;

public class LanguageManager {
	private static final LanguageManager INSTANCE = new LanguageManager();

	public static LanguageManager instance() {
		return INSTANCE;
	}

	public String getValue(int id) {
		return "";
	}
}
