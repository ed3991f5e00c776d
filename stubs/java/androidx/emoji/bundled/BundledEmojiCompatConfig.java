// Stand-in for androidx.emoji.bundled.BundledEmojiCompatConfig (androidx.emoji:emoji-bundled, not
// served under this name): the configuration that MobileClientApp hands to EmojiCompat.init.
package androidx.emoji.bundled;

import android.content.Context;

import androidx.emoji.text.EmojiCompat;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {
	/**
	 * The context is ignored here, whereas the library's config uses it to load the emoji font
	 * bundled with the app.
	 */
	public BundledEmojiCompatConfig(Context context) {
	}
}
