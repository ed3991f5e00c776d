// Stand-in for android-transcoder's net.ypresto.androidtranscoder.format.MediaFormatPresets (was on
// JCenter only, not served now): the 960x540 export format for a video of the given size.
package net.ypresto.androidtranscoder.format;

import android.media.MediaFormat;

public class MediaFormatPresets {
	/**
	 * An H.264 format whose longer side is 960 and whose shorter side keeps the input's aspect ratio
	 * (540 for 16:9), in the input's orientation.
	 */
	public static MediaFormat getExportPreset960x540(int originalWidth, int originalHeight) {
		int longer = Math.max(originalWidth, originalHeight);
		int shorter = Math.min(originalWidth, originalHeight);
		int scaledShorter = longer > 0 ? Math.round(shorter * 960f / longer / 2) * 2 : 540;
		boolean landscape = originalWidth >= originalHeight;
		return MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
				landscape ? 960 : scaledShorter, landscape ? scaledShorter : 960);
	}
}
