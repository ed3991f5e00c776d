// Stand-in for android-transcoder's net.ypresto.androidtranscoder.format.MediaFormatStrategy (was on
// JCenter only, not served now): chooses the output format of each track from its input format.
package net.ypresto.androidtranscoder.format;

import android.media.MediaFormat;

public interface MediaFormatStrategy {
	MediaFormat createVideoOutputFormat(MediaFormat inputFormat);

	MediaFormat createAudioOutputFormat(MediaFormat inputFormat);
}
