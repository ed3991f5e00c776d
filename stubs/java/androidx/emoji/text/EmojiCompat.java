// Stand-in for androidx.emoji.text.EmojiCompat (androidx.emoji:emoji, not served under this name).
// The platform's own font draws emoji here, so process() hands the text back unchanged.
package androidx.emoji.text;

public class EmojiCompat {
	private static volatile EmojiCompat sInstance;

	private EmojiCompat() {
	}

	/**
	 * The config is ignored here, whereas the library keeps it and starts loading the emoji
	 * metadata that process() then uses.
	 */
	public static EmojiCompat init(Config config) {
		synchronized (EmojiCompat.class) {
			if (sInstance == null) {
				sInstance = new EmojiCompat();
			}
			return sInstance;
		}
	}

	public static EmojiCompat get() {
		EmojiCompat instance = sInstance;
		if (instance == null) {
			throw new IllegalStateException("EmojiCompat is not initialized. Please call EmojiCompat.init() first");
		}
		return instance;
	}

	public CharSequence process(CharSequence text) {
		return text;
	}

	public abstract static class Config {
		protected Config() {
		}
	}
}
